package ranges;

import java.util.NoSuchElementException;

import collections.LongIterator;

// Iterates over a long progression from first to last by step.
public final class LongRangeIterator extends LongIterator {
    private final long last;
    private boolean hasMore;
    private final long step;
    private long next;
    public LongRangeIterator(long first, long last, long step) {
        this.last = last;
        // empty when first lies beyond last in the direction of step
        hasMore = step > 0L ? first <= last : first >= last;
        this.step = step;
        // An empty range sets next to last with hasMore false, so the first nextLong throws.
        this.next = this.hasMore? first : this.last;
    }
    @Override
    public boolean hasNext() {
        return hasMore;
    }
    @Override public long nextLong() {
        long value = next;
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
