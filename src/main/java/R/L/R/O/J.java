/*
 * Has no members beyond g; the RU argument is not stored.
 */
package R.L.R.O;

/**
 * A serializer that RU registers at construction.
 */
public class J implements R.L.R.R.g {
  public J(R.L.R.O.RU registry) {
  }
}
