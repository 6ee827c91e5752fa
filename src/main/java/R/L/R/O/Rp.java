/*
 * Empty implementation of f; the RU argument is not kept.
 */
package R.L.R.O;

/**
 * An output handler that RU adds to writes.
 */
public class Rp implements R.L.R.R.f {
  public Rp(R.L.R.O.RU registry) {
  }
}
