/*
 * Empty implementation of T; its RU argument leaves no state behind.
 */
package R.L.R.O;

/**
 * A deserializer that RU registers at construction.
 */
public class s implements R.L.R.Y.T {
  public s(R.L.R.O.RU registry) {
  }
}
