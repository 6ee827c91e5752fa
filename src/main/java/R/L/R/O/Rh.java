/*
 * Empty implementation of D; construction from an RU stores nothing.
 */
package R.L.R.O;

/**
 * An input handler that RU adds to reads.
 */
public class Rh implements R.L.R.Y.D {
  public Rh(R.L.R.O.RU registry) {
  }
}
