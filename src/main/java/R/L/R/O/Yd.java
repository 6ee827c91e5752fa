/*
 * Empty implementation of Ri; any owner object is accepted and not kept.
 */
package R.L.R.O;

/**
 * Registered under Ri for writes.
 */
public class Yd implements Ri {
  public Yd(Object owner) {
  }
}
