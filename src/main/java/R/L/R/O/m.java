/*
 * Empty implementation of Rg; the constructor keeps nothing from its RU.
 */
package R.L.R.O;

/**
 * Registered under Rg for reads.
 */
public class m implements Rg {
  public m(R.L.R.O.RU registry) {
  }
}
