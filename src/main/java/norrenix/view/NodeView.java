/*
 * Holds one node's view settings; the size provider stays null until setSizeProvider is called.
 */
package norrenix.view;

/**
 * How a view graph shows one node: for now, where its size comes from.
 */
public class NodeView {
    private SizeProvider sizeProvider;

    public SizeProvider getSizeProvider() {
        return sizeProvider;
    }

    public void setSizeProvider(SizeProvider sizeProvider) {
        this.sizeProvider = sizeProvider;
    }
}
