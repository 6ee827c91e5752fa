/*
 * Empty implementation of T; its constructor keeps nothing from the RU.
 */
package R.L.R.O;

/**
 * Registered under T for reads.
 */
public class A implements T {
  public A(R.L.R.O.RU registry) {
  }
}
