/*
 * Passes a node serializer and an edge serializer to RU, prints RU's two counts, passes them to
 * the opposite methods and prints the counts again. Then, for each of three graphs, it prints a
 * write context, and a read context together with the class of its element factory.
 */
package R.L.R.O;

import R.R.YQ;

/**
 * Start of the graph file-format handler configuration: prints what RU puts into the contexts of
 * writes and reads of three kinds of graph.
 */
public class HandlerConfigExample {
  public static void main(String[] args) {
    RU handler = new RU();
    Yj node = new R5();
    RN edge = new RQ();
    handler.Y(node);
    handler.R(edge);
    System.out.println("node serializers " + RU.R(handler).size() + ", edge serializers " + RU.Y(handler).size());
    handler.R(node);
    handler.Y(edge);
    System.out.println("after removal: node serializers " + RU.R(handler).size() + ", edge serializers " + RU.Y(handler).size());

    YQ withHierarchy = new YQ();
    // This object is built only for its effect on withHierarchy, which is the sole difference
    // between the first two rows.
    new R.R.Y.Z(withHierarchy);
    Object[][] graphs = {{"view graph with hierarchy", withHierarchy}, {"view graph", new YQ()}, {"plain graph", new R.u.j()}};
    for (Object[] graph : graphs) {
      R.u.j g = (R.u.j) graph[1];
      System.out.println("== " + graph[0]);
      System.out.println("write: " + handler.O_1(g));
      R.L.R.Y.e read = handler.e_1(g);
      System.out.println("read: " + read + "\n  element factory " + read.Y().getClass().getName());
    }
  }
}
