/*
 * Keeps one hierarchy context per graph in a static weak map, so a graph that nothing else
 * references can be dropped together with its context. Every access locks the map.
 */
package R.R.Y;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The hierarchy context of a graph: made for a graph, it stays attached to that graph.
 */
public class Z {
  private static final Map attached = new WeakHashMap();

  public Z(R.u.j graph) {
    synchronized (attached) {
      // A second Z made for the same graph replaces the first in the map.
      attached.put(graph, this);
    }
  }

  /**
   * The context attached to the graph, or null.
   */
  public static Z R(R.u.j graph) {
    synchronized (attached) {
      return (Z) attached.get(graph);
    }
  }
}
