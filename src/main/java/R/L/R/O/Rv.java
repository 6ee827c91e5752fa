/*
 * Has no members beyond D; keeps no reference to its RU.
 */
package R.L.R.O;

/**
 * An input handler that RU adds to reads.
 */
public class Rv implements R.L.R.Y.D {
  public Rv(R.L.R.O.RU registry) {
  }
}
