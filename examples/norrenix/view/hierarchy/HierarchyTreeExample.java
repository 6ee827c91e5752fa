/*
 * Builds a small group hierarchy and shows it in a draggable JTree whose model, renderer and
 * transfer handler all work over the same GroupHierarchy. The root holds the group "Group" with A
 * and B, the node "Inner graph" whose inner graph holds C, and the nodes D and E.
 */
package norrenix.view.hierarchy;

import norrenix.graph.GraphNode;
import norrenix.graph.NodeCollection;
import norrenix.view.ViewGraph;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Start of the group hierarchy tree: a window whose tree shows a small hierarchy; drag nodes onto a
 * group, onto the node with an inner graph, or onto the root.
 */
public class HierarchyTreeExample {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            ViewGraph root = new ViewGraph();
            GroupHierarchy hierarchy = new GroupHierarchy(root);
            GraphNode group = hierarchy.createGroupNode(root, "Group");
            NodeCollection members = new NodeCollection();
            members.add(hierarchy.createNode(root, "A"));
            members.add(hierarchy.createNode(root, "B"));
            // A and B are created in the root first and then moved into the group together.
            hierarchy.moveNodes(members, group);
            GraphNode outer = hierarchy.createInnerGraphNode(root, "Inner graph");
            hierarchy.createNode(hierarchy.getInnerGraph(outer), "C");
            hierarchy.createNode(root, "D");
            hierarchy.createNode(root, "E");

            JTree tree = new JTree(new GraphTreeModel(hierarchy));
            tree.setCellRenderer(new RootAwareCellRenderer());
            tree.setTransferHandler(new NodeTransferHandler(hierarchy));
            tree.setDragEnabled(true);
            // getRowCount grows as rows expand, so the loop also reaches the rows that earlier
            // expansions uncover and opens every level.
            for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);

            JFrame frame = new JFrame("Group hierarchy");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new JScrollPane(tree));
            frame.setSize(320, 360);
            frame.setVisible(true);
        });
    }
}
