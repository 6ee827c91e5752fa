/*
 * Empty implementation of g, built from an RU that it does not store.
 */
package R.L.R.O;

/**
 * A serializer that RU registers at construction.
 */
public class B implements R.L.R.R.g {
  public B(R.L.R.O.RU registry) {
  }
}
