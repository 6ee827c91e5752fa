/*
 * Empty implementation of g; no field keeps the RU it is given.
 */
package R.L.R.O;

/**
 * A serializer that RU registers at construction.
 */
public class RT implements R.L.R.R.g {
  public RT(R.L.R.O.RU registry) {
  }
}
