package R.L.R.O;

/**
 * The element factory of a read without hierarchy context.
 */
public class Yx implements R.L.R.Y.N {
}
