/*
 * Through AbstractMap, the empty entry set makes size 0, containsKey false and put unsupported, so
 * only get answers.
 */
package norrenix.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * A read-only map whose lookups a subclass answers in get; it lists no entries.
 */
public abstract class MapAdapter extends AbstractMap {
    public abstract Object get(Object key);

    public Set entrySet() {
        return Collections.emptySet();
    }
}
