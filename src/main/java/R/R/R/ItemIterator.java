package R.R.R;

import R.R.AppFlags;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields every primary item from the highest index down, then every secondary item the same way.
 * Removal is not supported.
 */
final class ItemIterator implements Iterator
{
    private final AppFlags items;
    private int forwardIndex;
    private int backwardIndex;

    ItemIterator(AppFlags items) {
        this.items = items;
        // Both indices start at the last position and -1 marks an exhausted side, so zero counts
        // yield nothing.
        this.forwardIndex = items.primaryCount() - 1;
        this.backwardIndex = items.secondaryCount() - 1;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
        return forwardIndex > -1 || backwardIndex > -1;
    }

    public Object next() {
        if (!hasNext())
            throw new NoSuchElementException();

        Object result;
        if (forwardIndex > -1)
            result = items.primaryAt(forwardIndex--);
        else
            result = items.secondaryAt(backwardIndex--);

        return result;
    }

}
