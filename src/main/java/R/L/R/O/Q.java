package R.L.R.O;

/**
 * A lookup key that RU fills in a context.
 */
public interface Q {
}
