/*
 * Presents an EdgeDataSource as EdgeEndpoints by passing every call straight to it. Results,
 * attribute storage and any exceptions therefore all come from the delegate, and the adapter keeps
 * no state of its own besides that reference.
 */
package norrenix.view.hierarchy;

import norrenix.graph.GraphNode;

final class NodeAccessorAdapter implements EdgeEndpoints
{
    private final EdgeDataSource delegate;

    NodeAccessorAdapter(EdgeDataSource delegate) {
        this.delegate = delegate;
    }

    public GraphNode getSource() {
        return delegate.getSource();
    }

    public GraphNode getTarget() {
        return delegate.getTarget();
    }

    public Object getSourceAttribute(String name) {
        return delegate.getSourceAttribute(name);
    }

    public Object getAttribute(String name) {
        return delegate.getAttribute(name);
    }

    public Object setAttribute(String name, Object value) {
        return delegate.setAttribute(name, value);
    }

}
