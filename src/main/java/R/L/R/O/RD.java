/*
 * Empty implementation of Q; keeps no reference to the RU it receives.
 */
package R.L.R.O;

/**
 * Registered under Q for reads.
 */
public class RD implements Q {
  public RD(R.L.R.O.RU registry) {
  }
}
