/*
 * Declares a lookup that gives a node's Padding within a given view graph.
 */
package norrenix.view.hierarchy;

import norrenix.geom.Padding;
import norrenix.graph.GraphNode;
import norrenix.view.ViewGraph;

/**
 * Answers each node's padding.
 */
interface PaddingResolver
{
    Padding profileOf(ViewGraph graph, GraphNode node);
}
