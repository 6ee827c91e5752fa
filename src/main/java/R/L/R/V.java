/*
 * Registered deserializers and serializers are copied, in registration order, into each context
 * that e_1 or O_1 makes, so a later registration reaches only later contexts. The hook names
 * overlap across the two contexts but mean different stages: Y sets flags for a write but
 * listeners for a read, R sets output handlers for a write but lookups for a read, and e sets
 * serializers for a write but input handlers for a read.
 */
package R.L.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph file-format handler: prepares the context of a write or a read of a graph through hooks
 * that subclasses extend, the base hooks adding the (de)serializers registered here.
 */
public class V {
  private final List deserializers = new ArrayList();
  private final List serializers = new ArrayList();

  public void R(R.L.R.Y.T deserializer) {
    deserializers.add(deserializer);
  }

  public void Y(R.L.R.R.g serializer) {
    serializers.add(serializer);
  }

  /**
   * Prepares a write: flags, output handlers, serializers, lookups, then listeners.
   */
  public R.L.R.R.K O_1(R.u.j graph) {
    R.L.R.R.K context = new R.L.R.R.K();
    Y(graph, context);
    R(graph, context);
    e(graph, context);
    y(graph, context);
    U(graph, context);
    return context;
  }

  /**
   * Prepares a read: flags, input handlers, deserializers, lookups, listeners, then the element
   * factory.
   */
  public R.L.R.Y.e e_1(R.u.j graph) {
    R.L.R.Y.e context = new R.L.R.Y.e();
    O(graph, context);
    e(graph, context);
    j(graph, context);
    R(graph, context);
    Y(graph, context);
    // The factory hook runs last, so an override can inspect the filled context; the base version
    // returns a new P each time.
    context.R(R(context, graph));
    return context;
  }

  protected void Y(R.u.j graph, R.L.R.R.K context) {
  }

  protected void R(R.u.j graph, R.L.R.R.K context) {
  }

  protected void e(R.u.j graph, R.L.R.R.K context) {
    // The cast cannot fail, since Y(g) is the only way into this list.
    for (Object serializer : serializers) {
      context.R((R.L.R.R.g) serializer);
    }
  }

  protected void y(R.u.j graph, R.L.R.R.K context) {
  }

  protected void U(R.u.j graph, R.L.R.R.K context) {
  }

  protected void O(R.u.j graph, R.L.R.Y.e context) {
  }

  protected void e(R.u.j graph, R.L.R.Y.e context) {
  }

  protected void j(R.u.j graph, R.L.R.Y.e context) {
    for (Object deserializer : deserializers) {
      context.R((R.L.R.Y.T) deserializer);
    }
  }

  protected void R(R.u.j graph, R.L.R.Y.e context) {
  }

  protected void Y(R.u.j graph, R.L.R.Y.e context) {
  }

  protected R.L.R.Y.N R(R.L.R.Y.e context, R.u.j graph) {
    return new R.L.R.Y.P();
  }
}
