/*
 * Has no members beyond f; the RU it is given is not stored.
 */
package R.L.R.O;

/**
 * An output handler that RU adds to writes.
 */
public class YL implements R.L.R.R.f {
  public YL(R.L.R.O.RU registry) {
  }
}
