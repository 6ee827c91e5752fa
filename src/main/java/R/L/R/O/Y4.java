package R.L.R.O;

/**
 * A deserializer that RU registers at construction.
 */
public class Y4 implements R.L.R.Y.T {
}
