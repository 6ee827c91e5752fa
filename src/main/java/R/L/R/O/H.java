/*
 * Empty implementation of D; construction takes an RU and keeps no state.
 */
package R.L.R.O;

/**
 * An input handler that RU adds to reads.
 */
public class H implements R.L.R.Y.D {
  public H(R.L.R.O.RU registry) {
  }
}
