/*
 * Adds per-node views to a graph. getNodeView creates a view the first time a node is asked for
 * and returns that same view afterwards.
 */
package norrenix.view;

import norrenix.graph.BaseGraph;
import norrenix.graph.GraphNode;

import java.util.HashMap;
import java.util.Map;

/**
 * A graph that is shown: each node has a view.
 */
public class ViewGraph extends BaseGraph {
    private final Map<GraphNode, NodeView> nodeViews = new HashMap<>();

    public NodeView getNodeView(GraphNode node) {
        return nodeViews.computeIfAbsent(node, n -> new NodeView());
    }

    /** No component here draws the graph itself (the hierarchy tree follows its model), so nothing is repainted. */
    public void refresh() {
    }
}
