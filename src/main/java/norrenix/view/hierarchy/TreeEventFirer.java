/*
 * Translates GroupHierarchy change deltas into Swing TreeModelEvents for the listeners of a
 * GraphTreeModel. Each insertion, removal or change builds an event from the hierarchy path and
 * the owner's index lookups. That event is fired at once, or queued as a PendingEvent while a
 * BEGIN is still unmatched. At the outermost END the owner's cache is updated, and the queue is
 * either replayed, merged into one structure change at a common ancestor, or replaced by a
 * whole-tree refresh. commitUpdate runs after each flush and after some immediately fired
 * insertions.
 */
package norrenix.view.hierarchy;

import norrenix.graph.BaseGraph;
import norrenix.graph.GraphNode;
import norrenix.graph.NodeCollection;
import norrenix.graph.NodeTraversal;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Turns hierarchy changes into Swing tree model events. Between matching BEGIN and END deltas,
 * events are queued and then flushed when the outermost suspension ends.
 */
class TreeEventFirer implements HierarchyEventListener
{
    /**
     * Events held back while suspended, kept in arrival order; every flush at the outermost END
     * clears this list.
     */
    private List pendingEvents;

    /**
     * Nesting depth of unmatched BEGIN deltas, and events fire immediately only at zero. An END
     * without a matching BEGIN drives it negative, and nothing fires directly until it climbs back
     * to zero.
     */
    private int suspendDepth;

    private final GraphTreeModel owner;

    TreeEventFirer(GraphTreeModel owner) {
        this.owner = owner;
        this.pendingEvents = new ArrayList();
    }

    /**
     * Dispatches on the delta type; any type not listed falls to the default case and is ignored.
     */
    public void hierarchyChanged(HierarchyChangeEvent delta) {
        Object[] path;
        TreeModelEvent event;

        switch(delta.getType()) {
            case HierarchyChangeEvent.BEGIN:
                // Suspend event propagation
                suspendDepth++;
                break;

            case HierarchyChangeEvent.END:
                // Resume event propagation; flush once the outermost suspension ends
                suspendDepth--;
                // An inner END only decrements the depth, and queued events wait for the outermost
                // one.
                if(suspendDepth != 0)
                    break;

                // updateCache runs on every outermost END, even when nothing was queued.
                owner.updateCache();

                // Two or more queued events are collapsed into one structure change, while zero or
                // one are replayed as they are.
                if(pendingEvents.size() > 1) {
                    // Above 500 events, for example 501, one structure change rooted at the model
                    // root replaces them all.
                    if(pendingEvents.size() > 500) {
                        // if the number of events is too large
                        // refresh the whole tree
                        path = new Object[1];
                        path[0] = owner.getRoot();
                        event = new TreeModelEvent(this, path);
                        fireStructureChanged(event);
                        pendingEvents.clear();
                        owner.commitUpdate();
                    } else {
                        // Fire one mighty event
                        BaseGraph prevCommonAncestor = null;
                        // Folds the parent graphs of all queued path ends into a common ancestor
                        // via the hierarchy. A path ending in anything other than a GraphNode
                        // makes the root graph the answer and ends the scan.
                        for(int i = 0, iSize = pendingEvents.size(); i < iSize; i++) {
                            TreeModelEvent e = ((PendingEvent)pendingEvents.get(i)).event;
                            Object last = e.getTreePath().getLastPathComponent();
                            if(last instanceof GraphNode) {
                                BaseGraph graph = ((GraphNode)last).getGraph();
                                if(prevCommonAncestor == null) {
                                    prevCommonAncestor = graph;
                                } else {
                                    // A node whose graph is null is skipped and leaves the running
                                    // ancestor unchanged.
                                    if(graph != null)
                                        prevCommonAncestor = owner.hierarchy.getCommonAncestor(prevCommonAncestor, graph);
                                }
                            } else {
                                prevCommonAncestor = owner.hierarchy.getRootGraph();
                                break;
                            }
                        }

                        // The merged event is fired at the ancestor's hierarchy path. When no
                        // ancestor was found, for example because every queued node had a null
                        // graph, it is fired at the model root.
                        if(prevCommonAncestor != null) {
                            path = owner.hierarchy.getPath(prevCommonAncestor);
                            TreePath tPath = new TreePath(path);
                            event = new TreeModelEvent(this, tPath);
                            fireStructureChanged(event);
                        } else {
                            path = new Object[1];
                            path[0] = owner.getRoot();
                            event = new TreeModelEvent(this, path);
                            fireStructureChanged(event);
                        }
                        pendingEvents.clear();
                        owner.commitUpdate();
                    }
                } else {
                    // If there's only one or zero events we propagate
                    // the old ones
                    for(int i = 0, iSize = pendingEvents.size(); i < iSize; i++) {
                        ((PendingEvent)pendingEvents.get(i)).dispatch(owner.listeners);
                    }
                    // With zero or one queued event, each is replayed through
                    // PendingEvent.dispatch to the owner's listeners before the queue is emptied
                    // and the update committed.
                    pendingEvents.clear();
                    owner.commitUpdate();
                }
                break;

            case HierarchyChangeEvent.NODE_INSERTED: {
                // Node inserted
                GraphNode node = (GraphNode)delta.getData();
                // The event carries the path from the hierarchy, the index from getInsertionIndex
                // and the node as its only child.
                path = owner.hierarchy.getPath(node);
                int[] indices = new int[1];
                Object[] children = new Object[1];
                indices[0] = owner.getInsertionIndex(node);
                children[0] = node;
                event = new TreeModelEvent(this, path, indices, children);
                // With no suspension the event goes straight to listeners; otherwise it is queued
                // with byte 1, the tag every queued insertion in this class uses.
                if(suspendDepth == 0) {
                    fireNodesInserted(event);
                } else {
                    pendingEvents.add(new PendingEvent(event, (byte) 1));
                }
            }
            break;

            case HierarchyChangeEvent.NODE_REMOVED: {
                // Node removed
                GraphNode removedNode = (GraphNode)delta.getData();
                path = owner.hierarchy.getPath(removedNode);
                int[] indices = new int[1];
                Object[] children = new Object[1];
                children[0] = removedNode;
                // The removal index is read while the node is still in trackedNodes, and only then
                // is the node dropped from it.
                indices[0] = owner.getRemovalIndex(removedNode);

                owner.trackedNodes.remove(removedNode);

                event = new TreeModelEvent(this, path, indices, children);
                // A queued removal is tagged with byte 0, like every other queued removal here.
                if(suspendDepth == 0) {
                    fireNodesRemoved(event);
                } else {
                    pendingEvents.add(new PendingEvent(event, (byte) 0));
                }
            }
            break;

            // Type 4 is acted on only when the owner is structure sensitive, and it then shares
            // the type 2 handling below.
            case 4:
                if(!owner.isStructureSensitive()) {
                    break;
                }
                // fall through
            case 2: {
                // Node changed; moved in the tree when the structure is tracked
                GraphNode node = (GraphNode)delta.getData();
                path = owner.hierarchy.getPath(node);
                int[] indices = new int[1];
                Object[] childs = new Object[1];
                // Without structure tracking, the delta becomes a single nodes-changed event at
                // the node's child index, queued with byte 2 while suspended.
                if(!owner.isStructureSensitive()) {
                    indices[0] = owner.getChildIndex(node);
                    childs[0] = node;
                    event = new TreeModelEvent(this, path, indices, childs);
                    if(suspendDepth == 0) {
                        fireNodesChanged(event);
                    } else {
                        pendingEvents.add(new PendingEvent(event, (byte) 2));
                    }
                    break;
                }

                // With structure tracking, the node is detached and reported as removed and then
                // reinserted, both at the same path, so listeners see it move to its new index.
                owner.detachNode(node);

                indices[0] = owner.getRemovalIndex(node);
                childs[0] = node;
                event = new TreeModelEvent(this, path, indices, childs);
                if(suspendDepth == 0) {
                    fireNodesRemoved(event);
                } else {
                    pendingEvents.add(new PendingEvent(event, (byte) 0));
                }

                indices = new int[1];
                childs = new Object[1];
                // The insertion index is looked up after detachNode, so it reflects the node's new
                // position rather than its old one.
                indices[0] = owner.getInsertionIndex(node);
                childs[0] = node;
                event = new TreeModelEvent(this, path, indices, childs);
                if(suspendDepth == 0) {
                    fireNodesInserted(event);
                    // commitUpdate follows only an immediately fired insertion; queued ones are
                    // committed at the outermost END.
                    owner.commitUpdate();
                } else {
                    pendingEvents.add(new PendingEvent(event, (byte) 1));
                }
            }
            break;

            // Types 3 and 8 carry a NodeCollection. Every node is first detached and removed under
            // the group node's path, then all are reinserted, with the contents of any inner graph
            // announced again.
            case 3:
            case 8: {
                // Group state changed: remove the nodes and insert them again
                NodeCollection nodes = (NodeCollection)delta.getData();
                path = owner.hierarchy.getPath(delta.getGroupNode(), true);
                NodeTraversal nc;
                for(nc = nodes.cursor();
                    nc.hasCurrent();
                    nc.advance()) {
                    GraphNode node = nc.current();
                    owner.detachNode(node);
                    int[] indices = new int[] {owner.getRemovalIndex(node)};
                    Object[] c = new Object[] {node};
                    event = new TreeModelEvent(this, path, indices, c);
                    if(suspendDepth == 0) {
                        fireNodesRemoved(event);
                    } else {
                        pendingEvents.add(new PendingEvent(event, (byte) 0));
                    }
                }

                // Every reinsertion uses the path of the collection's first node, so all the nodes
                // are reported under that one path.
                path = owner.hierarchy.getPath(nodes.first());
                nc = nodes.cursor();
                for(;
                    nc.hasCurrent();
                    nc.advance()) {
                    GraphNode node = nc.current();
                    int[] indices = new int[] {owner.getInsertionIndex(node)};

                    Object[] childs = new Object[] {node};

                    event = new TreeModelEvent(this, path, indices, childs);
                    if(suspendDepth == 0) {
                        fireNodesInserted(event);
                        owner.commitUpdate();
                    } else {
                        pendingEvents.add(new PendingEvent(event, (byte) 1));
                    }
                    // A reinserted node with an inner graph also has its descendants announced,
                    // because its own event covers only the node itself.
                    if(owner.hierarchy.hasInnerGraph(node))
                        fireChildrenInserted(node);
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Announces each node of the given node's inner graph with its child index and recurses
     * depth-first into nested inner graphs. Each event is fired at once or queued, depending on
     * the suspension depth.
     */
    private void fireChildrenInserted(GraphNode node) {
        Object[] path;
        TreeModelEvent event;
        BaseGraph innerGraph = owner.hierarchy.getInnerGraph(node);
        path = owner.hierarchy.getPath(innerGraph);
        int [] indices = new int[1];
        Object [] childs = new Object[1];
        for(NodeTraversal childCursor = innerGraph.nodes();
            childCursor.hasCurrent();
            ) {
            GraphNode v = childCursor.current();
            indices[0] = owner.getChildIndex(v);
            childs[0] = v;
            event = new TreeModelEvent(this, path, indices, childs);
            if(suspendDepth == 0) {
                fireNodesInserted(event);
            } else {
                pendingEvents.add(new PendingEvent(event, (byte) 1));
            }
            if(owner.hierarchy.hasInnerGraph(v)) fireChildrenInserted(v);
            childCursor.advance();
        }
    }

    /**
     * Each fire method copies the owner's listener list into an array before delivery, so
     * listeners added or removed during delivery do not affect the loop. A null or empty list
     * fires nothing.
     */
    private void fireNodesInserted(TreeModelEvent tme) {
        if(owner.listeners != null && !owner.listeners.isEmpty()) {
            TreeModelListener[] listeners = new TreeModelListener[owner.listeners.size()];
            owner.listeners.toArray(listeners);
            for(int i = 0; i < listeners.length; i++) {
                listeners[i].treeNodesInserted(tme);
            }
        }
    }

    /**
     * Same snapshot pattern as above, delivering treeNodesChanged.
     */
    private void fireNodesChanged(TreeModelEvent tme) {
        if(owner.listeners != null && !owner.listeners.isEmpty()) {
            TreeModelListener[] listeners = new TreeModelListener[owner.listeners.size()];
            owner.listeners.toArray(listeners);
            for(int i = 0; i < listeners.length; i++) {
                listeners[i].treeNodesChanged(tme);
            }
        }
    }

    /**
     * Same snapshot pattern, delivering treeStructureChanged; used only by the merged and
     * whole-tree flushes.
     */
    private void fireStructureChanged(TreeModelEvent tme) {
        if(owner.listeners != null && !owner.listeners.isEmpty()) {
            TreeModelListener[] listeners = new TreeModelListener[owner.listeners.size()];
            owner.listeners.toArray(listeners);
            for(int i = 0; i < listeners.length; i++) {
                listeners[i].treeStructureChanged(tme);
            }
        }
    }

    /**
     * Same snapshot pattern, delivering treeNodesRemoved.
     */
    private void fireNodesRemoved(TreeModelEvent tme) {
        if(owner.listeners != null && !owner.listeners.isEmpty()) {
            TreeModelListener[] listeners = new TreeModelListener[owner.listeners.size()];
            owner.listeners.toArray(listeners);
            for(int i = 0; i < listeners.length; i++) {
                listeners[i].treeNodesRemoved(tme);
            }
        }
    }

}
