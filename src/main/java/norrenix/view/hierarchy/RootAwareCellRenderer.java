/*
 * Wraps another TreeCellRenderer and swaps any BaseGraph value for a settable root label before
 * delegating. Graph entries therefore show that label, while all other values and the selection,
 * expansion, leaf, row and focus arguments pass through unchanged.
 */
package norrenix.view.hierarchy;

import norrenix.graph.BaseGraph;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders graph values with a configurable root label, "Root" by default.
 */
public class RootAwareCellRenderer implements TreeCellRenderer {
    private Object rootLabel;
    private TreeCellRenderer delegate;

    public RootAwareCellRenderer() {
        this(new DefaultTreeCellRenderer());
    }

    /**
     * Decorates the specified delegate, replacing graph values with the
     * root label.
     */
    public RootAwareCellRenderer(TreeCellRenderer delegate) {
        this.delegate = delegate;
        this.rootLabel = "Root";
    }

    public Object getRootLabel() {
        return rootLabel;
    }

    /**
     * The label may be any object, and the delegate decides how to show it; a
     * DefaultTreeCellRenderer shows its string form.
     */
    public void setRootLabel(Object rootLabel) {
        this.rootLabel = rootLabel;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, 
            boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Every BaseGraph value is replaced, not only the tree's root, so nested graph values get
        // the same label.
        if(value instanceof BaseGraph)
            value = rootLabel;

        return delegate.getTreeCellRendererComponent(tree, value, selected,
                expanded, leaf, row, hasFocus);
    }

}
