/*
 * GroupHierarchy calls it synchronously for each event, in firing order.
 */
package norrenix.view.hierarchy;

/**
 * Told of each change of a GroupHierarchy.
 */
public interface HierarchyEventListener
{
    void hierarchyChanged(HierarchyChangeEvent event);
}
