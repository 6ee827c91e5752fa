package R.L.R.Y;

/**
 * An input handler that a read context holds.
 */
public interface D {
}
