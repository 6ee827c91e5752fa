/*
 * Empty implementation of T; the RU passed to the constructor is not kept.
 */
package R.L.R.O;

/**
 * A deserializer that RU registers at construction.
 */
public class R4 implements R.L.R.Y.T {
  public R4(R.L.R.O.RU registry) {
  }
}
