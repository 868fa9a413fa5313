/*
 * Immutable record of a timestamp and an EventReason, built through EventBuilder; each reason
 * carries a fixed number exposed through NumberedEnum.getNumber.
 */
package messages;

import encoding.FieldTag;
import encoding.NumberedEnum;

public final class Event {
  private static final Event DEFAULT_INSTANCE = newBuilder().build();
  private final long timestamp;
  private final EventReason reason;

  Event(long timestamp, EventReason reason) {
    this.timestamp = timestamp;
    this.reason = reason;
  }

  public static EventBuilder newBuilder() {
    return new EventBuilder();
  }

  @FieldTag(tag = 1)
  public long getTimestamp() {
    return this.timestamp;
  }

  @FieldTag(tag = 3)
  public EventReason getReason() {
    return this.reason;
  }

  public static enum EventReason implements NumberedEnum {
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1),
    CACHE_FULL(2),
    PAYLOAD_TOO_BIG(3),
    MAX_RETRIES_REACHED(4),
    INVALID_PAYLOD(5),
    SERVER_ERROR(6);

    /**
     * Fixed number for each reason, from 0 for REASON_UNKNOWN up to 6 for SERVER_ERROR, set once
     * by the constructor.
     */
    private final int number;

    private EventReason(int number) {
      this.number = number;
    }

    @Override
    public int getNumber() {
      return this.number;
    }
  }


  public static final class EventBuilder {
    private long timestamp;
    private EventReason reason;

    /**
     * An Event built with no setter calls has timestamp 0 and reason REASON_UNKNOWN rather than
     * null.
     */
    EventBuilder() {
      this.timestamp = 0L;
      this.reason = EventReason.REASON_UNKNOWN;
    }

    public Event build() {
      return new Event(this.timestamp, this.reason);
    }

    public EventBuilder setTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    /**
     * There is no null check, so passing null stores null as the reason.
     */
    public EventBuilder setReason(EventReason reason) {
      this.reason = reason;
      return this;
    }
  }

}
