/*
 * Wraps an array of tree paths as a Transferable with a single flavour, so a drag inside the
 * program hands the same array object to the drop side. A receiver asks for FLAVOR, and
 * getTransferData returns the stored array or refuses any other flavour.
 */
package norrenix.view.hierarchy;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.tree.TreePath;

/**
 * Carries the dragged tree paths within this program.
 */
class TreePathTransferable implements Transferable
{
    // A JVM-local flavour: Swing hands the paths over as they are instead of serialising them.
    static final DataFlavor FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + TreePath[].class.getName() + "\"", "Tree paths");

    /**
     * Stored as given, not copied, so later changes to the caller's array are seen by the
     * receiver.
     */
    private final TreePath[] paths;

    TreePathTransferable(TreePath[] paths) {
        this.paths = paths;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {FLAVOR};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return FLAVOR.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Checked first so a request for any other flavour fails with the standard exception
        // instead of returning the paths.
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return paths;
    }
}
