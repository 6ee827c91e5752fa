/*
 * Empty implementation of RH; the RU passed in is not kept.
 */
package R.L.R.O;

/**
 * Registered under RH for reads.
 */
public class a implements RH {
  public a(R.L.R.O.RU registry) {
  }
}
