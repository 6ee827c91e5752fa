/*
 * Carries one GroupHierarchy change as a type code, a data object and a group node. GroupHierarchy
 * fires it with the affected node as data for insertions and removals, with null data for BEGIN
 * and END, and always with a null group node.
 */
package norrenix.view.hierarchy;

import norrenix.graph.GraphNode;

/**
 * One change of a GroupHierarchy. A multi-node change comes between a BEGIN and an END event.
 */
public class HierarchyChangeEvent
{
    /** A node was inserted; the data is the node. */
    public static final int NODE_INSERTED = 0;
    /** A node was removed; the data is the node. */
    public static final int NODE_REMOVED = 1;
    /** A multi-node change begins. */
    public static final int BEGIN = 10;
    /** A multi-node change ends. */
    public static final int END = 11;

    private final int type;
    private final Object data;
    private final GraphNode groupNode;

    public HierarchyChangeEvent(int type, Object data, GraphNode groupNode) {
        this.type = type;
        this.data = data;
        this.groupNode = groupNode;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public GraphNode getGroupNode() {
        return groupNode;
    }
}
