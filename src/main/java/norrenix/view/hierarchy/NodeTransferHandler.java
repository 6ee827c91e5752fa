/*
 * Lets a JTree move graph nodes within a GroupHierarchy by drag and drop. createTransferable packs
 * the selected tree paths. importData unpacks them, keeps the path ends that are GraphNodes, and
 * resolves the drop target from the tree's current selection. It then asks moveNodes to place the
 * nodes under a group or inner-graph node, or passes null when the target is a graph. After a
 * successful import, the root graph and the inner graphs of the collected nodes are refreshed.
 */
package norrenix.view.hierarchy;

import norrenix.graph.BaseGraph;
import norrenix.graph.GraphNode;
import norrenix.graph.NodeCollection;
import norrenix.graph.NodeTraversal;
import norrenix.view.ViewGraph;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Moves nodes of the hierarchy by drag and drop within a tree component.
 */
public class NodeTransferHandler extends TransferHandler {
    private GroupHierarchy hierarchy;

    public NodeTransferHandler(GroupHierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    protected Transferable createTransferable(JComponent c) {
        // The component is cast to JTree, so this handler only works on trees. A null selection is
        // passed to the transferable as it is.
        JTree t = (JTree)c;
        TreePath[] paths = t.getSelectionPaths();
        return new TreePathTransferable(paths);
    }

    public int getSourceActions(JComponent c) {
        // Only moves are offered; copy and link are never advertised.
        return MOVE;
    }

    public boolean importData(JComponent c, Transferable t) {
        if (canImport(c, t.getTransferDataFlavors())) {
            try {
                TreePath[] sourcePaths = (TreePath[])t.getTransferData(TreePathTransferable.FLAVOR);
                // The drop target is read from the tree's selection at import time, not from a
                // drop location.
                TreePath targetPath = ((JTree)c).getSelectionPath();

                if (targetPath != null) {
                    NodeCollection nodesToMove = new NodeCollection();
                    for(int i = 0; i < sourcePaths.length; i++) {
                        Object sourceObject = sourcePaths[i].getLastPathComponent();
                        // Path ends that are not GraphNodes, such as a graph shown as the root,
                        // are left out of the move.
                        if(sourceObject instanceof GraphNode) {
                            nodesToMove.add(sourceObject);
                        }
                    }
                    Object targetObject = targetPath.getLastPathComponent();
                    if (targetObject instanceof GraphNode) {
                        GraphNode targetNode = (GraphNode)targetObject;
                        // A proxy node stands in for its proxied node. When it proxies nothing,
                        // the target falls back to the graph that holds the proxy, which the
                        // BaseGraph check below turns into a move with a null target.
                        if(hierarchy.isProxyNode(targetNode)) {
                            GraphNode newTarget = hierarchy.getProxiedNode(targetNode);
                            if(newTarget == null) {
                                targetObject = targetNode.getGraph();
                            } else {
                                targetNode = newTarget;
                            }
                        }
                        // Only a node that owns an inner graph or is a group node accepts the
                        // move; dropping on any other node moves nothing.
                        if ((hierarchy.hasInnerGraph(targetNode)) || hierarchy.isGroupNode(targetNode)) {
                            hierarchy.moveNodes(nodesToMove, targetNode);
                        }
                    }
                    // Dropping on a graph object passes null as the target to moveNodes.
                    if (targetObject instanceof BaseGraph) {
                        hierarchy.moveNodes(nodesToMove, null);
                    }
                }

                // The refresh and true return happen even when no target was selected or nothing
                // was moved.
                resetNodes();
                return true;
            } catch(UnsupportedFlavorException ignore) {
            } catch(IOException ignore) {
            }
        }
        // Reached when the flavor is not accepted, or when reading the data throws
        // UnsupportedFlavorException or IOException; in that case nothing is refreshed.
        return false;
    }

    /**
     * Refreshes the root graph first, then the inner graph of each node that collectNodes yields
     * for the root with the flag true. Both casts assume ViewGraph instances.
     */
    private void resetNodes() {
        ((ViewGraph)hierarchy.getRootGraph()).refresh();
        for(NodeTraversal ec = hierarchy.collectNodes(hierarchy.getRootGraph(), true).cursor();
            ec.hasCurrent();
            ec.advance()) {
            GraphNode node = ec.current();
            ((ViewGraph)hierarchy.getInnerGraph(node)).refresh();
        }
    }

    public boolean canImport(JComponent c, DataFlavor[] flavors) {
        // The transfer is accepted as soon as any offered flavor equals
        // TreePathTransferable.FLAVOR.
        for (int i = 0; i < flavors.length; i++) {
            if (TreePathTransferable.FLAVOR.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }
}
