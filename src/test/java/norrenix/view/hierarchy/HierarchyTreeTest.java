/*
 * Tests a Swing tree model over a group hierarchy of graph nodes, together with the drag and drop
 * handler, the cell renderer and the node size map. The fields build a root graph holding the
 * group G, the node F whose inner graph holds C, and the plain nodes D and E, in that child order.
 * A listener records each tree model event as a string of its kind, path, child indices and
 * children. The tests then compare the exact events a change produces.
 */
package norrenix.view.hierarchy;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;
import norrenix.geom.Size;
import norrenix.graph.GraphNode;
import norrenix.graph.NodeCollection;
import norrenix.view.ViewGraph;
import org.junit.jupiter.api.Test;

class HierarchyTreeTest {
    private final ViewGraph root = new ViewGraph();
    private final GroupHierarchy hierarchy = new GroupHierarchy(root);
    private final GraphNode group = hierarchy.createGroupNode(root, "G");
    private final GraphNode folder = hierarchy.createInnerGraphNode(root, "F");
    private final GraphNode inner = hierarchy.createNode(hierarchy.getInnerGraph(folder), "C");
    private final GraphNode d = hierarchy.createNode(root, "D");
    private final GraphNode e = hierarchy.createNode(root, "E");
    private final GraphTreeModel model = new GraphTreeModel(hierarchy);
    private final List<String> events = new ArrayList<>();

    HierarchyTreeTest() {
        model.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent ev) {
                events.add("changed " + describe(ev));
            }

            public void treeNodesInserted(TreeModelEvent ev) {
                events.add("inserted " + describe(ev));
            }

            public void treeNodesRemoved(TreeModelEvent ev) {
                events.add("removed " + describe(ev));
            }

            public void treeStructureChanged(TreeModelEvent ev) {
                events.add("structure " + describe(ev));
            }
        });
    }

    /**
     * A structure event has no child indices and no children, so it prints as [] and then null
     * after its path.
     */
    private static String describe(TreeModelEvent ev) {
        return Arrays.toString(ev.getPath()) + Arrays.toString(ev.getChildIndices()) + Arrays.toString(ev.getChildren());
    }

    private static NodeCollection nodes(GraphNode... nodes) {
        NodeCollection c = new NodeCollection();
        c.addAll(Arrays.asList(nodes));
        return c;
    }

    @Test
    void aMoveIsToldAsRemovalAndInsertionAndABatchAsOneStructureEvent() {
        assertEquals(List.of(group, folder, d, e), hierarchy.getChildren(model.getRoot()));
        // E sits at index 3 of the root and lands at index 1 in F, after C, which is told as a
        // removal and then an insertion.
        hierarchy.moveNodes(nodes(e), folder);
        assertEquals(List.of("removed [" + root + "][3][E]", "inserted [" + root + ", F][1][E]"), events);
        assertEquals(List.of(inner, e), hierarchy.getChildren(folder));

        GraphNode from = hierarchy.createGroupNode(hierarchy.getInnerGraph(folder), "H");
        GraphNode to = hierarchy.createGroupNode(hierarchy.getInnerGraph(folder), "H2");
        hierarchy.moveNodes(nodes(inner, e), from);
        events.clear();
        // Moving two nodes between groups inside F gives one structure event on F's path rather
        // than a pair per node.
        hierarchy.moveNodes(nodes(inner, e), to);
        assertEquals(List.of("structure [" + root + ", F][]null"), events);
        assertEquals(List.of(inner, e), hierarchy.getChildren(to));
        // The path runs through F itself, not through its inner graph.
        assertArrayEquals(new Object[] {root, folder, to}, hierarchy.getPath(e));
    }

    @Test
    void aGroupMovesWithItsMembersAndNestedGroups() {
        GraphNode nested = hierarchy.createGroupNode(root, "N");
        hierarchy.moveNodes(nodes(d, nested), group);
        hierarchy.moveNodes(nodes(e), nested);
        events.clear();
        // The group moves as one node. Its members and nested groups keep their places, and E's
        // graph becomes F's inner graph, the graph that now holds the group.
        hierarchy.moveNodes(nodes(group), folder);
        assertEquals(List.of("removed [" + root + "][0][G]", "inserted [" + root + ", F][1][G]"), events);
        assertEquals(List.of(d, nested), hierarchy.getChildren(group));
        assertEquals(List.of(e), hierarchy.getChildren(nested));
        assertSame(hierarchy.getInnerGraph(folder), e.getGraph());
        // Removing the group removes every node below it, clearing their graphs.
        hierarchy.removeNode(group);
        assertNull(d.getGraph());
        assertNull(e.getGraph());
        assertEquals(List.of(inner), hierarchy.getChildren(folder));
    }

    @Test
    void aDropMovesTheDraggedNodesIntoTheSelectedGroup() {
        JTree tree = new JTree(model);
        NodeTransferHandler handler = new NodeTransferHandler(hierarchy);
        // The selection is captured as the drag payload before it changes to the drop target.
        tree.setSelectionPaths(new TreePath[] {new TreePath(hierarchy.getPath(d, true)), new TreePath(hierarchy.getPath(e, true))});
        java.awt.datatransfer.Transferable dragged = new TreePathTransferable(tree.getSelectionPaths());
        assertEquals(NodeTransferHandler.MOVE, handler.getSourceActions(tree));

        tree.setSelectionPath(new TreePath(hierarchy.getPath(group, true)));
        assertTrue(handler.importData(tree, dragged));
        assertEquals(List.of(d, e), hierarchy.getChildren(group));

        // Dropping on the root moves D and E back, to the end of the root's children.
        tree.setSelectionPath(new TreePath(root));
        assertTrue(handler.importData(tree, dragged));
        assertEquals(List.of(group, folder, d, e), hierarchy.getChildren(root));

        // With a proxy of F as the target, the node goes into F's inner graph, after C.
        GraphNode proxy = hierarchy.createProxyNode(root, folder);
        tree.setSelectionPath(new TreePath(hierarchy.getPath(proxy, true)));
        assertTrue(handler.importData(tree, new TreePathTransferable(new TreePath[] {new TreePath(hierarchy.getPath(d, true))})));
        assertEquals(List.of(inner, d), hierarchy.getChildren(folder));
        // Data without tree paths is refused.
        assertFalse(handler.importData(tree, new java.awt.datatransfer.StringSelection("x")));
    }

    /** A real drag under the display: Swing copies what it carries unless its flavour is JVM-local. */
    @Test
    void aMouseDragInTheWindowDropsTheNodeOntoTheGroup() throws Exception {
        JTree tree = new JTree(model);
        tree.setTransferHandler(new NodeTransferHandler(hierarchy));
        tree.setDragEnabled(true);
        javax.swing.JFrame frame = new javax.swing.JFrame();
        frame.add(tree);
        frame.setSize(200, 200);
        javax.swing.SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        try {
            java.awt.Robot robot = new java.awt.Robot();
            robot.setAutoDelay(20);
            robot.waitForIdle();
            java.awt.Point at = tree.getLocationOnScreen();
            // With the root at row 0 and F collapsed, row 3 is D and row 1 is G, the drop target.
            Rectangle from = tree.getRowBounds(3), to = tree.getRowBounds(1);
            robot.mouseMove(at.x + from.x + 5, at.y + from.y + from.height / 2);
            robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            // Ten small steps give Swing a drag gesture rather than a jump.
            for (int i = 1; i <= 10; i++) {
                robot.mouseMove(at.x + from.x + 5, at.y + from.y + from.height / 2 + (to.y - from.y) * i / 10);
                robot.delay(50);
            }
            robot.waitForIdle();
            robot.delay(300);
            robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            // The drop may complete later on the event thread, so the test polls for up to five
            // seconds.
            for (int i = 0; i < 50 && hierarchy.getChildren(group).isEmpty(); i++) Thread.sleep(100);
            assertEquals(List.of(d), hierarchy.getChildren(group));
        } finally {
            frame.dispose();
        }
    }

    @Test
    void graphValuesRenderAsTheRootLabel() {
        RootAwareCellRenderer renderer = new RootAwareCellRenderer();
        JTree tree = new JTree(model);
        // A graph value renders as Root, and a node renders as its name.
        Component c = renderer.getTreeCellRendererComponent(tree, hierarchy.getInnerGraph(folder), false, false, false, 0, false);
        assertEquals("Root", ((JLabel) c).getText());
        c = renderer.getTreeCellRendererComponent(tree, d, false, false, true, 1, false);
        assertEquals("D", ((JLabel) c).getText());
    }

    @Test
    void theSizeMapGivesANodesSize() {
        Size size = new Size(30, 20);
        root.getNodeView(d).setSizeProvider(() -> size);
        NodeSizeMap sizes = new NodeSizeMap(root);
        assertSame(size, sizes.get(d));
        // A node without a provider gets a zero size, and every such node, including a group, gets
        // the same instance.
        Object none = sizes.get(e);
        assertEquals(0.0, ((Size) none).getWidth());
        assertSame(none, sizes.get(group));
    }

    @Test
    void removingANodeTakesItsDescendantsAndUnlinksProxies() {
        hierarchy.moveNodes(nodes(d), group);
        GraphNode proxy = hierarchy.createProxyNode(root, folder);
        events.clear();
        // Each removal gives one structure event on the root. The proxy stays a proxy but points
        // at nothing.
        hierarchy.removeNode(folder);
        hierarchy.removeNode(group);
        assertEquals(List.of(e, proxy), hierarchy.getChildren(root));
        assertNull(inner.getGraph());
        assertNull(d.getGraph());
        assertTrue(hierarchy.isProxyNode(proxy));
        assertNull(hierarchy.getProxiedNode(proxy));
        assertEquals(List.of("structure [" + root + "][]null", "structure [" + root + "][]null"), events);
    }

    @Test
    void aBatchOverFiveHundredEventsRefreshesFromTheRoot() {
        ViewGraph deep = (ViewGraph) hierarchy.getInnerGraph(folder);
        NodeCollection many = new NodeCollection();
        for (int i = 0; i < 300; i++) many.add(hierarchy.createNode(deep, "n" + i));
        GraphNode sub = hierarchy.createInnerGraphNode(deep, "S");
        events.clear();
        // Told per node as a removal plus an insertion, these 300 moves would make 600 events.
        // Instead the batch comes as one structure event from the root.
        hierarchy.moveNodes(many, sub);
        assertEquals(List.of("structure [" + root + "][]null"), events);
        assertEquals(300, model.getChildCount(sub));
    }

    @Test
    void aRemovalIndexIsTheOneTheTreeSawBeforeTheChange() {
        GraphNode f = hierarchy.createNode(root, "X");
        events.clear();
        // The children are G, F, D, E, X. D is removed at index 2, then X, which started at 4, is
        // reported at 3, its index just before its own removal.
        hierarchy.removeNode(d);
        hierarchy.removeNode(f);
        assertEquals(List.of("removed [" + root + "][2][D]", "removed [" + root + "][3][X]"), events);
    }
}
