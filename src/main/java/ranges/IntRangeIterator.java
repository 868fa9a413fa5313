package ranges;

import java.util.NoSuchElementException;

import collections.IntIterator;

// Iterates over an int progression from first to last by step.
public final class IntRangeIterator extends IntIterator {
    private final int last;
    private boolean hasMore;
    private final int step;
    private int next;
    public IntRangeIterator(int first, int last, int step) {
        this.last = last;
        // empty when first lies beyond last in the direction of step
        hasMore = step > 0 ? first <= last : first >= last;
        this.step = step;
        // An empty range sets next to last with hasMore false, so the first nextInt throws.
        this.next = this.hasMore? first : this.last;
    }
    @Override
    public boolean hasNext() {
        return hasMore;
    }
    @Override public int nextInt() {
        int value = next;
        // Stopping on equality with last assumes last is reachable from first in whole steps.
        if (value == last) {
            if (!hasMore)
                throw new NoSuchElementException();
            hasMore = false;
        }
        else {
            next += step;
        }
        return value;
    }
}
