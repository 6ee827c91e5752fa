package norrenix.view;

import norrenix.graph.BaseGraph;
import norrenix.graph.GraphNode;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph that is shown: each node has a view, and the components showing the graph repaint on
 * refresh.
 */
public class ViewGraph extends BaseGraph {
    private final Map<GraphNode, NodeView> nodeViews = new HashMap<>();
    private final List<Component> views = new ArrayList<>();

    public NodeView getNodeView(GraphNode node) {
        return nodeViews.computeIfAbsent(node, n -> new NodeView());
    }

    public void addView(Component view) {
        views.add(view);
    }

    public void refresh() {
        for (Component view : views) {
            view.repaint();
        }
    }
}
