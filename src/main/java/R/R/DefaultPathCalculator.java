package R.R;

/**
 * The path calculator that every default context and defaultHandlers start with.
 */
public class DefaultPathCalculator implements U3 {
}
