/*
 * A raw list whose elements are cast to GraphNode when read; first gives null when the list is
 * empty.
 */
package norrenix.graph;

import java.util.ArrayList;

/**
 * An ordered collection of nodes.
 */
public class NodeCollection extends ArrayList {
    public GraphNode first() {
        return isEmpty() ? null : (GraphNode) get(0);
    }

    public NodeTraversal cursor() {
        return new NodeTraversal(this);
    }
}
