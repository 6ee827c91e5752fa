/*
 * Keeps listeners in insertion order, duplicates included; R returns a read-only view that shows
 * later additions.
 */
package R.L.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

/**
 * The listeners of one read or write.
 */
public class Rl {
  private final List listeners = new ArrayList();

  public void Y(EventListener listener) {
    listeners.add(listener);
  }

  public List R() {
    return Collections.unmodifiableList(listeners);
  }
}
