/*
 * Declares the one callback that a segment store receives for each component bound to its context.
 */
package R.R;

/**
 * The segment store of a route context; RouterRegistry.bind attaches the bound component to it.
 */
public interface yI {
    void attach(ClassLookup component);
}
