/*
 * Copies both lists when it is made, so later changes to the caller's lists do not show, and a
 * null list throws NullPointerException. The index accessors throw IndexOutOfBoundsException
 * outside the range 0 to count minus one.
 */
package R.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered primary and an ordered secondary list of items, fixed when it is made.
 */
public final class AppFlags {
    private final List primary;
    private final List secondary;

    public AppFlags(List primary, List secondary) {
        this.primary = new ArrayList(primary);
        this.secondary = new ArrayList(secondary);
    }

    public int primaryCount() {
        return primary.size();
    }

    public int secondaryCount() {
        return secondary.size();
    }

    public Object primaryAt(int index) {
        return primary.get(index);
    }

    public Object secondaryAt(int index) {
        return secondary.get(index);
    }
}
