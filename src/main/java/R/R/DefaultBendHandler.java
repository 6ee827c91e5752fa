package R.R;

/**
 * The bend handler that every default context and defaultHandlers start with.
 */
public class DefaultBendHandler implements Lk {
}
