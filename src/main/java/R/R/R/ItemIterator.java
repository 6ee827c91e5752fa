/*
 * Walks an AppFlags container backwards. It first returns the primary elements from the highest
 * index down to zero, then the secondary elements in the same way. Both counts are read once, in
 * the constructor, and remove is not supported.
 */
package R.R.R;

import R.R.AppFlags;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class ItemIterator implements Iterator
{
    private final AppFlags items;
    private int primaryIndex;
    private int secondaryIndex;

    ItemIterator(AppFlags items) {
        this.items = items;
        // Both indices start at the last position. A count of zero gives -1, which marks that
        // sequence as already exhausted.
        this.primaryIndex = items.primaryCount() - 1;
        this.secondaryIndex = items.secondaryCount() - 1;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
        return primaryIndex > -1 || secondaryIndex > -1;
    }

    public Object next() {
        if (!hasNext())
            throw new NoSuchElementException();

        Object result;
        // Secondary elements are only reached once the primary index has passed below zero.
        if (primaryIndex > -1)
            result = items.primaryAt(primaryIndex--);
        else
            result = items.secondaryAt(secondaryIndex--);

        return result;
    }

}
