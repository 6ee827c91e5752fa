/*
 * Empty implementation of Y; construction from an RU leaves no state.
 */
package R.L.R.O;

/**
 * Registered under Y for reads.
 */
public class R6 implements Y {
  public R6(R.L.R.O.RU registry) {
  }
}
