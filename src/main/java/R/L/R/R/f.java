package R.L.R.R;

/**
 * An output handler that a write context holds.
 */
public interface f {
}
