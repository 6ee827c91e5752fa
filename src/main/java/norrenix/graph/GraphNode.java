/*
 * Pairs a label with the graph that holds it. BaseGraph sets the package-private graph field on
 * create, move and remove.
 */
package norrenix.graph;

/**
 * A node of a graph; shown by its label.
 */
public class GraphNode {
    private final Object label;
    BaseGraph graph;

    GraphNode(BaseGraph graph, Object label) {
        this.graph = graph;
        this.label = label;
    }

    /**
     * The graph that holds this node, or null once it was removed.
     */
    public BaseGraph getGraph() {
        return graph;
    }

    public String toString() {
        return String.valueOf(label);
    }
}
