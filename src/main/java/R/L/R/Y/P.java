package R.L.R.Y;

/**
 * The plain element factory.
 */
public class P implements N {
}
