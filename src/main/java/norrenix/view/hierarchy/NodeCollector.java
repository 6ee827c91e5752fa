/*
 * A NodeVisitor that appends every visited node to the NodeCollection handed in by the caller. It
 * gathers nodes to be removed and leaves the removal itself to whoever holds that collection.
 */
package norrenix.view.hierarchy;

import norrenix.graph.GraphNode;
import norrenix.graph.NodeCollection;

class NodeCollector implements NodeVisitor
{
    private final GroupHierarchy owner;

    private final NodeCollection nodesToBeRemoved;

    NodeCollector(GroupHierarchy owner, NodeCollection nodesToBeRemoved) {
        this.owner = owner;
        this.nodesToBeRemoved = nodesToBeRemoved;
    }

    public void visitNode(GraphNode node) {
        nodesToBeRemoved.add(node);
    }

}
