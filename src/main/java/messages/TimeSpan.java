/*
 * Immutable start and end pair built through TimeSpanBuilder, shaped like Interval: both default
 * to 0, and build accepts any pair without checking that start comes before end.
 */
package messages;

import encoding.FieldTag;

public final class TimeSpan {
  private static final TimeSpan DEFAULT_INSTANCE = newBuilder().build();
  private final long start;
  private final long end;

  TimeSpan(long start, long end) {
    this.start = start;
    this.end = end;
  }

  public static TimeSpanBuilder newBuilder() {
    return new TimeSpanBuilder();
  }

  /**
   * Declared before getStart but tagged 2; the annotation, not the declaration order, carries the
   * number.
   */
  @FieldTag(tag = 2)
  public long getEnd() {
    return this.end;
  }

  @FieldTag(tag = 1)
  public long getStart() {
    return this.start;
  }

  public static final class TimeSpanBuilder {
    private long start;
    private long end = 0L;

    TimeSpanBuilder() {
    }

    public TimeSpan build() {
      return new TimeSpan(this.start, this.end);
    }

    public TimeSpanBuilder setEnd(long end) {
      this.end = end;
      return this;
    }

    public TimeSpanBuilder setStart(long start) {
      this.start = start;
      return this;
    }
  }

}
