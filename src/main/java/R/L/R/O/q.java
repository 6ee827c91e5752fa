package R.L.R.O;

/**
 * The element factory of a hierarchy-aware read.
 */
public class q implements R.L.R.Y.N {
}
