/*
 * Empty implementation of the read-side T; no field holds the RU it is given.
 */
package R.L.R.O;

/**
 * A deserializer that RU registers at construction.
 */
public class D implements R.L.R.Y.T {
  public D(R.L.R.O.RU registry) {
  }
}
