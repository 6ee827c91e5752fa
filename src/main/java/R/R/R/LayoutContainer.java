/*
 * Lets a layout container be told that an item's size changed: sizeChanged forwards the call to
 * the container's own updateSizes, which each subclass implements. The class also shares one zero
 * padding for callers that give none.
 */
package R.R.R;

import norrenix.geom.Padding;

/**
 * Holds layout items and what depends on their sizes; told by sizeChanged when an item's size
 * changes.
 */
abstract class LayoutContainer
{
    /**
     * A global switch; nothing sets it, so it stays 0.
     */
    static int guardFlag;

    /**
     * A single instance that every call of defaultPadding returns.
     */
    private static final Padding DEFAULT_PADDING = new Padding(0, 0, 0, 0);

    /**
     * The padding used when none is given: no insets.
     */
    static Padding defaultPadding() {
        return DEFAULT_PADDING;
    }

    static void sizeChanged(LayoutContainer container) {
        container.updateSizes();
    }

    /**
     * Updates what depends on the sizes of this container's items.
     */
    abstract void updateSizes();
}
