/*
 * A map view whose get looks up a node's view in the ViewGraph and returns the current size from
 * its size provider. When the view has no provider, it returns one shared zero-by-zero Size.
 */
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
     * Keys must be GraphNode instances, because the cast fails with a ClassCastException for any
     * other key.
     */
    public Object get(Object key) {
        SizeProvider sizeProvider = graph.getNodeView((GraphNode)key).getSizeProvider();
        if(sizeProvider != null) {
            return sizeProvider.getSize();
        } else {
            return defaultSize;
        }
    }

}
