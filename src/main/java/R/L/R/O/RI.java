/*
 * Empty implementation of D; its instances hold no state from the RU.
 */
package R.L.R.O;

/**
 * An input handler that RU adds to reads.
 */
public class RI implements R.L.R.Y.D {
  public RI(R.L.R.O.RU registry) {
  }
}
