/*
 * Empty implementation of Rb; accepts any owner object and stores nothing.
 */
package R.L.R.O;

/**
 * Registered under R.L.R.Rb for reads and writes.
 */
public class RE implements R.L.R.Rb {
  public RE(Object owner) {
  }
}
