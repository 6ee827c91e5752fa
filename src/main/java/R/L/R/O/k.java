/*
 * Empty implementation of T; construction stores no reference to the RU.
 */
package R.L.R.O;

/**
 * A deserializer that RU registers at construction.
 */
public class k implements R.L.R.Y.T {
  public k(R.L.R.O.RU registry) {
  }
}
