/*
 * Presents a GroupHierarchy as a Swing TreeModel. Queries for children, counts and indices read
 * the hierarchy live. seenChildren and trackedNodes remember the tree as listeners last saw it, so
 * a removed node's old index can still be reported after the hierarchy has dropped it. The
 * constructor fills that cache and subscribes a TreeEventFirer. During changes, getInsertionIndex,
 * getRemovalIndex and detachNode edit the cache step by step, and commitUpdate rebuilds it whole.
 */
package norrenix.view.hierarchy;

import norrenix.graph.GraphNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree over a GroupHierarchy: the root graph is the root, and a graph or node's children are the
 * nodes whose tree parent it is. A cache of the children the tree last saw gives removal indices.
 */
public class GraphTreeModel implements TreeModel
{
    final GroupHierarchy hierarchy;
    final List listeners = new ArrayList();
    /**
     * Each node the tree has seen, with the tree parent it was seen under.
     */
    final Map trackedNodes = new HashMap();
    /**
     * Holds each parent's children as last seen. The lists come from getChildren, which builds a
     * new list per call, so editing them leaves the hierarchy untouched.
     */
    private final Map<Object, List> seenChildren = new HashMap<>();

    public GraphTreeModel(GroupHierarchy hierarchy) {
        this.hierarchy = hierarchy;
        updateCache();
        hierarchy.addHierarchyListener(new TreeEventFirer(this));
    }

    public Object getRoot() {
        return hierarchy.getRootGraph();
    }

    public Object getChild(Object parent, int index) {
        return hierarchy.getChildren(parent).get(index);
    }

    public int getChildCount(Object parent) {
        return hierarchy.getChildren(parent).size();
    }

    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    public int getIndexOfChild(Object parent, Object child) {
        return hierarchy.getChildren(parent).indexOf(child);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        // the tree does not edit nodes
    }

    public void addTreeModelListener(TreeModelListener listener) {
        listeners.add(listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Moves are shown as a removal and a reinsertion.
     */
    boolean isStructureSensitive() {
        return true;
    }

    /**
     * Takes the current hierarchy as what the tree has seen.
     */
    void updateCache() {
        seenChildren.clear();
        trackedNodes.clear();
        see(getRoot());
    }

    private void see(Object parent) {
        List children = hierarchy.getChildren(parent);
        // Recursion stops at plain nodes, whose child list is empty.
        seenChildren.put(parent, children);
        for (Object child : children) {
            trackedNodes.put(child, parent);
            see(child);
        }
    }

    /**
     * The tree has been told of every change so far.
     */
    void commitUpdate() {
        updateCache();
    }

    /**
     * The node's position under its tree parent now.
     */
    int getChildIndex(GraphNode node) {
        return hierarchy.getChildren(hierarchy.treeParent(node)).indexOf(node);
    }

    /**
     * The node's position under its tree parent now, which the tree learns from this insertion.
     */
    int getInsertionIndex(GraphNode node) {
        Object parent = hierarchy.treeParent(node);
        int index = getChildIndex(node);
        // For example, seen [a, c] and a live index of 1 for b give [a, b, c]. The min clamps a
        // live index past the seen list's end, so the node is appended.
        List seen = seenChildren.computeIfAbsent(parent, p -> new ArrayList());
        if (!seen.contains(node)) seen.add(Math.min(index, seen.size()), node);
        trackedNodes.put(node, parent);
        return index;
    }

    /**
     * The node's position where the tree last saw it, which the tree forgets with this removal;
     * -1 for a node the tree has not seen.
     */
    int getRemovalIndex(GraphNode node) {
        // The parent comes from trackedNodes rather than the hierarchy, since the node may already
        // have left it. The trackedNodes entry itself is kept.
        List seen = seenChildren.get(trackedNodes.get(node));
        if (seen == null) return -1;
        int index = seen.indexOf(node);
        seen.remove(node);
        return index;
    }

    /**
     * Forgets what the tree saw below the node, which is shown anew when the node is reinserted.
     */
    void detachNode(GraphNode node) {
        // Descendants lose their parent entries, while the node keeps its own entry, so a later
        // getRemovalIndex can still find it.
        List seen = seenChildren.remove(node);
        if (seen != null) {
            for (Object child : seen) {
                trackedNodes.remove(child);
                detachNode((GraphNode) child);
            }
        }
    }
}
