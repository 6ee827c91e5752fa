package R.L.R.O;

/**
 * A deserializer that RU registers at construction.
 */
public class R0 implements R.L.R.Y.T {
}
