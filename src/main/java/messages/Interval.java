/*
 * Immutable pair of start and end longs built through IntervalBuilder; both default to 0, and
 * build accepts any pair without checking their order, so start may exceed end.
 */
package messages;

import encoding.FieldTag;

public final class Interval {
  private static final Interval DEFAULT_INSTANCE = newBuilder().build();
  private final long start;
  private final long end;

  Interval(long start, long end) {
    this.start = start;
    this.end = end;
  }

  public static IntervalBuilder newBuilder() {
    return new IntervalBuilder();
  }

  @FieldTag(tag = 1)
  public long getStart() {
    return this.start;
  }

  @FieldTag(tag = 2)
  public long getEnd() {
    return this.end;
  }

  public static final class IntervalBuilder {
    /**
     * Left at Java's default of 0, the same value that end is given explicitly.
     */
    private long start;
    private long end = 0L;

    IntervalBuilder() {
    }

    public Interval build() {
      return new Interval(this.start, this.end);
    }

    public IntervalBuilder setStart(long start) {
      this.start = start;
      return this;
    }

    public IntervalBuilder setEnd(long end) {
      this.end = end;
      return this;
    }
  }

}
