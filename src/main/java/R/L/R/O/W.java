/*
 * Empty implementation of o; accepts any owner and keeps nothing.
 */
package R.L.R.O;

/**
 * Registered under o for reads.
 */
public class W implements o {
  public W(Object owner) {
  }
}
