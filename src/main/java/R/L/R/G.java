/*
 * Holds the state of one read or write context, which its subclasses fill: K adds output handlers
 * and serializers, while e adds input handlers and puts its deserializers into the same
 * serializers list. Flags and lookups are HashMaps, so a repeated key replaces the earlier value
 * and a missing key reads as null.
 */
package R.L.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a read or a write is prepared with: flags by string key, lookups by class key, handlers,
 * (de)serializers and listeners.
 */
public abstract class G {
  private final Map flags = new HashMap();
  private final Map lookups = new HashMap();
  protected final List handlers = new ArrayList();
  protected final List serializers = new ArrayList();
  protected final Rl listeners = new Rl();

  public void R(String key, Object value) {
    flags.put(key, value);
  }

  public void R(Class key, Object value) {
    lookups.put(key, value);
  }

  public Object Y(String key) {
    return flags.get(key);
  }

  public Object Y(Class key) {
    return lookups.get(key);
  }

  /**
   * The handlers, in the order they were added.
   */
  public List e() {
    // The view is live: handlers added later appear in it, but it cannot be changed through it.
    return Collections.unmodifiableList(handlers);
  }

  /**
   * The (de)serializers, in the order they were added.
   */
  public List O() {
    return Collections.unmodifiableList(serializers);
  }

  private static String names(java.util.Collection items) {
    StringBuilder text = new StringBuilder("[");
    for (Object item : items) {
      if (text.length() > 1) text.append(", ");
      // Class keys print their own name and other items print their runtime class; the length test
      // puts commas only between items, as in "[A, B]".
      text.append(item instanceof Class ? ((Class) item).getName() : item.getClass().getName());
    }
    return text.append("]").toString();
  }

  public String toString() {
    return "flags " + flags.keySet() + "\n  lookups " + names(lookups.keySet()) + "\n  handlers " + names(handlers)
        + "\n  serializers " + names(serializers) + "\n  listeners " + names(listeners.R());
  }
}
