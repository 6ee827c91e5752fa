/*
 * Empty implementation of g, built from an RU and holding no state.
 */
package R.L.R.O;

/**
 * A serializer that RU registers at construction.
 */
public class R_ implements R.L.R.R.g {
  public R_(R.L.R.O.RU registry) {
  }
}
