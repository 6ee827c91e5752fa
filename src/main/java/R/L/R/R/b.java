/*
 * Wraps one string, and toString returns it as Rw writes it into the id attribute.
 */
package R.L.R.R;

/**
 * The id of a written element.
 */
public class b {
  private final String id;

  public b(String id) {
    this.id = id;
  }

  public String toString() {
    return id;
  }
}
