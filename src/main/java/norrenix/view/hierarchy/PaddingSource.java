/*
 * Binds one view graph at construction, while profileOf still receives a graph argument of its own
 * to answer for.
 */
package norrenix.view.hierarchy;

import norrenix.geom.Padding;
import norrenix.graph.GraphNode;
import norrenix.view.ViewGraph;

/**
 * Gives the padding of the nodes of one graph.
 */
abstract class PaddingSource
{
    final ViewGraph graph;

    PaddingSource(ViewGraph graph) {
        this.graph = graph;
    }

    abstract Padding profileOf(ViewGraph graph, GraphNode node);
}
