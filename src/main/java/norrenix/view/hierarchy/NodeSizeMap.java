package norrenix.view.hierarchy;

import norrenix.geom.Size;
import norrenix.graph.GraphNode;
import norrenix.util.MapAdapter;
import norrenix.view.SizeProvider;
import norrenix.view.ViewGraph;

public class NodeSizeMap extends MapAdapter
{
    private final ViewGraph graph;

    private Size defaultSize = new Size(0.0, 0.0);
    public NodeSizeMap(ViewGraph graph) {
        this.graph = graph;
    }

    /**
     * The key must be a GraphNode, or the cast throws. Nodes without a size provider all share one
     * zero size instance.
     */
    public Object get(Object key) {
        SizeProvider ni = graph.getNodeView((GraphNode)key).getSizeProvider();
        if(ni != null) {
            return ni.getSize();
        } else {
            return defaultSize;
        }
    }

}
