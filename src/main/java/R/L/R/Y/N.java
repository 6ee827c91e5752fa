package R.L.R.Y;

/**
 * Makes the elements of a graph that is read.
 */
public interface N {
}
