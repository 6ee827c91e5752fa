/*
 * Steps through a list copied when the traversal is made, starting at index 0.
 */
package norrenix.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a fixed copy of a node sequence, so changes made during the walk do not disturb it.
 */
public class NodeTraversal {
    private final List<GraphNode> nodes;
    private int index;

    NodeTraversal(List<GraphNode> nodes) {
        this.nodes = new ArrayList<>(nodes);
    }

    public boolean hasCurrent() {
        return index < nodes.size();
    }

    public GraphNode current() {
        // Calling this once hasCurrent is false throws IndexOutOfBoundsException from the list.
        return nodes.get(index);
    }

    public void advance() {
        index++;
    }
}
