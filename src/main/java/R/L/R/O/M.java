/*
 * Empty implementation of S, built from a context and a graph, storing neither.
 */
package R.L.R.O;

/**
 * Writes the hierarchy of a graph with a hierarchy context.
 */
public class M implements R.L.R.R.S {
  public M(R.R.Y.Z context, R.u.j graph) {
  }
}
