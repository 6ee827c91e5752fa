/*
 * Pairs a tree event with its kind so it can be delivered later; dispatch calls the matching
 * method on each listener.
 */
package norrenix.view.hierarchy;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * A tree event held back during a batch, tagged 1 inserted, 0 removed, 2 changed.
 */
class PendingEvent
{
    final TreeModelEvent event;
    private final byte kind;

    PendingEvent(TreeModelEvent event, byte kind) {
        this.event = event;
        this.kind = kind;
    }

    void dispatch(List listeners) {
        // Listeners are copied to an array first, so one may remove itself while being called. Any
        // kind other than 1 or 0 counts as changed.
        for (Object o : listeners.toArray()) {
            TreeModelListener listener = (TreeModelListener) o;
            if (kind == 1) listener.treeNodesInserted(event);
            else if (kind == 0) listener.treeNodesRemoved(event);
            else listener.treeNodesChanged(event);
        }
    }
}
