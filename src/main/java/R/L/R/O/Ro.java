package R.L.R.O;

/**
 * A deserializer that RU registers at construction.
 */
public class Ro implements R.L.R.Y.T {
}
