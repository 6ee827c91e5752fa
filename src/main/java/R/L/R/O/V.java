/*
 * Empty implementation of f; its RU argument is not stored.
 */
package R.L.R.O;

/**
 * An output handler that RU adds to writes.
 */
public class V implements R.L.R.R.f {
  public V(R.L.R.O.RU registry) {
  }
}
