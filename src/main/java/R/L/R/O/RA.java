/*
 * A marker EventListener with no methods; the RU it is given is not stored.
 */
package R.L.R.O;

/**
 * Listens to the reads that RU prepares.
 */
public class RA implements java.util.EventListener {
  public RA(R.L.R.O.RU registry) {
  }
}
