package R.L.R.R;

/**
 * The lookup key of the writer of a graph's hierarchy.
 */
public interface S {
}
