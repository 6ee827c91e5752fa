/*
 * A PaddingSource built on a ViewGraph whose profileOf lookups, for any graph and node, are
 * answered by the PaddingResolver passed to it.
 */
package norrenix.view.hierarchy;

import norrenix.geom.Padding;
import norrenix.graph.GraphNode;
import norrenix.view.ViewGraph;

class DelegatingLayoutItem extends PaddingSource
{
    private final PaddingResolver owner;

    DelegatingLayoutItem(PaddingResolver owner, ViewGraph graph) {
        super(graph);
        this.owner = owner;
    }

    Padding profileOf(ViewGraph graph, GraphNode node) {
        return owner.profileOf(graph, node);
    }
}
