/*
 * Keeps the nesting state over a root ViewGraph in side maps rather than in the graphs: group
 * membership, group nodes, inner graphs with their owners, and proxies. Every change goes through
 * this class, which updates graphs and maps and fires HierarchyChangeEvents to listeners such as
 * GraphTreeModel. Changes to several nodes are bracketed by BEGIN and END. getChildren and
 * treeParent derive the tree on demand from the maps and graph order, so nothing is cached here.
 */
package norrenix.view.hierarchy;

import norrenix.graph.BaseGraph;
import norrenix.graph.GraphNode;
import norrenix.graph.NodeCollection;
import norrenix.graph.NodeTraversal;
import norrenix.view.ViewGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nests nodes under a root graph: a group node holds nodes of its own graph, a node with an inner
 * graph holds that graph's nodes, and a proxy node stands in its graph for a node elsewhere. In the
 * tree of this hierarchy the root graph is the root, and each node's tree parent is its group, else
 * the node that owns its graph, else the root graph.
 */
public class GroupHierarchy
{
    private final ViewGraph rootGraph;
    /**
     * Maps a member to its group node. It is set only by moveNodes, so new nodes start in no
     * group.
     */
    private final Map<GraphNode, GraphNode> groupOf = new HashMap<>();
    private final Set<GraphNode> groupNodes = new HashSet<>();
    private final Map<GraphNode, ViewGraph> innerGraphs = new HashMap<>();
    /**
     * The inverse of innerGraphs, used to climb from a graph to the node that owns it.
     */
    private final Map<BaseGraph, GraphNode> graphOwners = new HashMap<>();
    /**
     * Maps a proxy to the node it stands for. After that node is removed, the entry stays with a
     * null value, so isProxyNode stays true.
     */
    private final Map<GraphNode, GraphNode> proxiedNodes = new HashMap<>();
    private final List<HierarchyEventListener> listeners = new ArrayList<>();

    public GroupHierarchy(ViewGraph rootGraph) {
        this.rootGraph = rootGraph;
    }

    public BaseGraph getRootGraph() {
        return rootGraph;
    }

    public void addHierarchyListener(HierarchyEventListener listener) {
        listeners.add(listener);
    }

    public boolean isGroupNode(GraphNode node) {
        return groupNodes.contains(node);
    }

    public boolean hasInnerGraph(GraphNode node) {
        return innerGraphs.containsKey(node);
    }

    public BaseGraph getInnerGraph(GraphNode node) {
        return innerGraphs.get(node);
    }

    public boolean isProxyNode(GraphNode node) {
        return proxiedNodes.containsKey(node);
    }

    /**
     * The node a proxy stands for, or null when that node was removed.
     */
    public GraphNode getProxiedNode(GraphNode proxy) {
        return proxiedNodes.get(proxy);
    }

    public GraphNode createNode(BaseGraph graph, Object label) {
        return inserted(graph.createNode(label));
    }

    public GraphNode createGroupNode(BaseGraph graph, Object label) {
        GraphNode node = graph.createNode(label);
        groupNodes.add(node);
        return inserted(node);
    }

    public GraphNode createInnerGraphNode(BaseGraph graph, Object label) {
        GraphNode node = graph.createNode(label);
        ViewGraph inner = new ViewGraph();
        innerGraphs.put(node, inner);
        graphOwners.put(inner, node);
        return inserted(node);
    }

    public GraphNode createProxyNode(BaseGraph graph, GraphNode proxied) {
        GraphNode node = graph.createNode(proxied);
        proxiedNodes.put(node, proxied);
        return inserted(node);
    }

    private GraphNode inserted(GraphNode node) {
        // The event is fired after the maps are set, so listeners see the node in its final place.
        fire(HierarchyChangeEvent.NODE_INSERTED, node);
        return node;
    }

    /**
     * Removes the node with all of its descendants, deepest first.
     */
    public void removeNode(GraphNode node) {
        NodeCollection nodes = new NodeCollection();
        // visitSubtree reaches children before their parent; for example, group G with members a
        // and b visits a, b, then G. Members are therefore removed while their parent still exists
        // and treeParent still resolves.
        visitSubtree(node, new NodeCollector(this, nodes));
        boolean batch = nodes.size() > 1;
        if (batch) fire(HierarchyChangeEvent.BEGIN, null);
        for (NodeTraversal nc = nodes.cursor(); nc.hasCurrent(); nc.advance()) {
            GraphNode removed = nc.current();
            // Fired before the node leaves its graph, so listeners can still locate it in the
            // hierarchy.
            fire(HierarchyChangeEvent.NODE_REMOVED, removed);
            removed.getGraph().removeNode(removed);
            groupOf.remove(removed);
            groupNodes.remove(removed);
            // innerGraphs.remove gives the node's inner graph or null, and the owner entry for
            // that graph goes with it.
            graphOwners.remove(innerGraphs.remove(removed));
            proxiedNodes.remove(removed);
            proxiedNodes.replaceAll((proxy, proxied) -> proxied == removed ? null : proxied);
        }
        if (batch) fire(HierarchyChangeEvent.END, null);
    }

    private void visitSubtree(GraphNode node, NodeVisitor visitor) {
        for (Object child : getChildren(node)) {
            visitSubtree((GraphNode) child, visitor);
        }
        visitor.visitNode(node);
    }

    /**
     * Moves the nodes into a group node's graph as its members, to the top level of a node's inner
     * graph, or, with a null target, to the root graph's top level. A node is not moved into itself
     * or below itself; a group node's members move with it and stay its members. Each move is told as
     * a removal and an insertion; a move of several nodes comes as one batch.
     */
    public void moveNodes(NodeCollection nodes, GraphNode target) {
        List<GraphNode> moving = new ArrayList<>();
        for (Object o : nodes) {
            // With a target, any node on the target's tree-parent chain is skipped; for example,
            // moving G into its member m would place G below itself.
            if (target == null || !isAncestorOrSelf((GraphNode) o, target)) moving.add((GraphNode) o);
        }
        boolean batch = moving.size() > 1;
        if (batch) fire(HierarchyChangeEvent.BEGIN, null);
        for (GraphNode node : moving) {
            List<GraphNode> members = new ArrayList<>();
            // Members are gathered before groupOf changes, while getChildren still finds them
            // under the node.
            collectMembers(node, members);
            fire(HierarchyChangeEvent.NODE_REMOVED, node);
            groupOf.remove(node);
            if (target == null) {
                rootGraph.moveNode(node);
            } else if (hasInnerGraph(target)) {
                getInnerGraph(target).moveNode(node);
            } else {
                target.getGraph().moveNode(node);
                groupOf.put(node, target);
            }
            // Members keep their groupOf entries and follow into the node's new graph. They get no
            // events of their own and reappear with the node.
            for (GraphNode member : members) node.getGraph().moveNode(member);
            fire(HierarchyChangeEvent.NODE_INSERTED, node);
        }
        if (batch) fire(HierarchyChangeEvent.END, null);
    }

    /**
     * The members of a group node and of the groups among them, which move with it.
     */
    private void collectMembers(GraphNode node, List<GraphNode> members) {
        // Nodes other than groups contribute no members, so an inner-graph node's contents stay in
        // its inner graph, which remains tied to it through graphOwners.
        if (!isGroupNode(node)) return;
        for (Object member : getChildren(node)) {
            members.add((GraphNode) member);
            collectMembers((GraphNode) member, members);
        }
    }

    private boolean isAncestorOrSelf(GraphNode node, GraphNode other) {
        // Climbs tree parents from other until the root graph, which is not a GraphNode, ends the
        // loop. For example, m in group G in the root gives m, then G, then the root.
        for (Object o = other; o instanceof GraphNode; o = treeParent((GraphNode) o)) {
            if (o == node) return true;
        }
        return false;
    }

    /**
     * The nodes that own an inner graph, in the graph and, when recursive, in the graphs below it.
     */
    public NodeCollection collectNodes(BaseGraph graph, boolean recursive) {
        NodeCollection result = new NodeCollection();
        // Nodes are walked in graph order, and each owner's inner graph is expanded right after
        // it, so the result is in pre-order.
        for (NodeTraversal nc = graph.nodes(); nc.hasCurrent(); nc.advance()) {
            GraphNode node = nc.current();
            if (hasInnerGraph(node)) {
                result.add(node);
                if (recursive) result.addAll(collectNodes(getInnerGraph(node), true));
            }
        }
        return result;
    }

    /**
     * The deepest graph that holds both graphs, through the nodes that own inner graphs.
     */
    public BaseGraph getCommonAncestor(BaseGraph first, BaseGraph second) {
        Set<BaseGraph> above = new HashSet<>();
        // The chain of graphs from first up to the root is collected, then second's chain is
        // climbed to the first shared graph. For example, A inside the root and B inside A give A.
        // Graphs whose chains never meet fall back to the root graph.
        for (BaseGraph g = first; g != null; g = parentGraph(g)) above.add(g);
        for (BaseGraph g = second; g != null; g = parentGraph(g)) {
            if (above.contains(g)) return g;
        }
        return rootGraph;
    }

    private BaseGraph parentGraph(BaseGraph graph) {
        GraphNode owner = graphOwners.get(graph);
        return owner == null ? null : owner.getGraph();
    }

    /**
     * For a graph, the tree path to the tree node that shows it (the root, or the node owning it);
     * for a node, the path to its tree parent.
     */
    public Object[] getPath(Object object) {
        // Example: node n in the inner graph of p, with p in the root graph, gives parent p and
        // then the path [root, p].
        Object parent = object instanceof GraphNode ? treeParent((GraphNode) object) : graphOwners.get(object);
        if (parent == null || parent == rootGraph) return new Object[] {rootGraph};
        return getPath((GraphNode) parent, true);
    }

    /**
     * The path to the node's tree parent, or with includeNode to the node itself.
     */
    public Object[] getPath(GraphNode node, boolean includeNode) {
        Object[] parentPath = getPath(node);
        if (!includeNode) return parentPath;
        Object[] path = java.util.Arrays.copyOf(parentPath, parentPath.length + 1);
        path[parentPath.length] = node;
        return path;
    }

    Object treeParent(GraphNode node) {
        // Group membership wins over the graph's owner. A removed node, whose graph is null, falls
        // back to the root graph.
        GraphNode group = groupOf.get(node);
        if (group != null) return group;
        GraphNode owner = graphOwners.get(node.getGraph());
        return owner != null ? owner : rootGraph;
    }

    /**
     * The nodes whose tree parent is the given graph or node, in graph order.
     */
    public List getChildren(Object parent) {
        List children = new ArrayList();
        BaseGraph graph = parent == rootGraph ? rootGraph : null;
        if (parent instanceof GraphNode) {
            GraphNode node = (GraphNode) parent;
            // The inner graph is checked before group status, so a node that is both lists its
            // inner graph's nodes.
            graph = hasInnerGraph(node) ? getInnerGraph(node) : isGroupNode(node) ? node.getGraph() : null;
        }
        if (graph != null) {
            for (NodeTraversal nc = graph.nodes(); nc.hasCurrent(); nc.advance()) {
                // Filtering by treeParent skips nodes of the same graph that belong to a group or
                // to another parent.
                if (treeParent(nc.current()) == parent) children.add(nc.current());
            }
        }
        return children;
    }

    private void fire(int type, GraphNode node) {
        HierarchyChangeEvent event = new HierarchyChangeEvent(type, node, null);
        // Listeners are copied first, so one may add or remove listeners during dispatch. The
        // group node passed here is always null.
        for (HierarchyEventListener listener : new ArrayList<>(listeners)) {
            listener.hierarchyChanged(event);
        }
    }
}
