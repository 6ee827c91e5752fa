/*
 * Empty implementation of f; no state comes from the RU it is given.
 */
package R.L.R.O;

/**
 * An output handler that RU adds to writes.
 */
public class Ry implements R.L.R.R.f {
  public Ry(R.L.R.O.RU registry) {
  }
}
