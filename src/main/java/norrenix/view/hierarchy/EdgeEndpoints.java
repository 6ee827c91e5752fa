/*
 * Exposes an edge's source and target nodes and its attributes. The two constants are attribute
 * keys naming the source port and the target port.
 */
package norrenix.view.hierarchy;

import norrenix.graph.GraphNode;

public interface EdgeEndpoints {

    public static final String SOURCE_PORT =
            "HierarchyManager.InterEdgeData.SOURCE_PORT";

    public static final String TARGET_PORT =
            "HierarchyManager.InterEdgeData.TARGET_PORT";

    public GraphNode getSource();

    public GraphNode getTarget();

    public Object getSourceAttribute(String key);

    public Object getAttribute(String key);

    public Object setAttribute(String key, Object value);
}
