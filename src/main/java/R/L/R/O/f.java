/*
 * A marker EventListener with no methods, keeping nothing from its RU.
 */
package R.L.R.O;

/**
 * Listens to the writes that RU prepares.
 */
public class f implements java.util.EventListener {
  public f(R.L.R.O.RU registry) {
  }
}
