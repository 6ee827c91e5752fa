package R.L.R.Y;

/**
 * A deserializer that a read context holds.
 */
public interface T {
}
