/*
 * Has no members beyond D; the RU passed in is not kept.
 */
package R.L.R.O;

/**
 * An input handler that RU adds to reads.
 */
public class RK implements R.L.R.Y.D {
  public RK(R.L.R.O.RU registry) {
  }
}
