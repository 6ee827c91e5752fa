/*
 * Declares read access to an edge's two end nodes and its attributes by name, plus writing an
 * attribute by name.
 */
package norrenix.view.hierarchy;

import norrenix.graph.GraphNode;

/**
 * An edge's end nodes and named attributes, as NodeAccessorAdapter reads them.
 */
interface EdgeDataSource
{
    GraphNode getSource();

    GraphNode getTarget();

    Object getSourceAttribute(String name);

    Object getAttribute(String name);

    Object setAttribute(String name, Object value);
}
