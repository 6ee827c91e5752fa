/*
 * GroupHierarchy.visitSubtree calls it for each node after that node's children.
 */
package norrenix.view.hierarchy;

import norrenix.graph.GraphNode;

/**
 * Told of each node that a walk over the hierarchy reaches.
 */
interface NodeVisitor
{
    void visitNode(GraphNode node);
}
