package R.L.R.O;

/**
 * A deserializer that RU registers at construction.
 */
public class v implements R.L.R.Y.T {
}
