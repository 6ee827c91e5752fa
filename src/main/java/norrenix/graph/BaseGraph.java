/*
 * Keeps a graph's nodes in insertion order and keeps each node's graph field in step with the list
 * it sits in.
 */
package norrenix.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph's nodes, in the order they were added.
 */
public class BaseGraph {
    private final List<GraphNode> nodes = new ArrayList<>();

    public GraphNode createNode(Object label) {
        GraphNode node = new GraphNode(this, label);
        nodes.add(node);
        return node;
    }

    /**
     * Takes the node out of its current graph and appends it to this one.
     */
    public void moveNode(GraphNode node) {
        if (node.graph != null) {
            node.graph.nodes.remove(node);
        }
        node.graph = this;
        nodes.add(node);
    }

    public void removeNode(GraphNode node) {
        if (nodes.remove(node)) {
            node.graph = null;
        }
    }

    public NodeTraversal nodes() {
        return new NodeTraversal(nodes);
    }
}
