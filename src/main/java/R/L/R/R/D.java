/*
 * Carries only a cause; Rw's Y_4 throws it when ending or flushing the document fails.
 */
package R.L.R.R;

/**
 * Writing a document failed.
 */
public class D extends Exception {
  public D(Throwable cause) {
    super(cause);
  }
}
