/*
 * Immutable value holding one Interval, made through ContainerBuilder: setInterval stores the
 * reference and build passes it into a new Container.
 */
package messages;

import encoding.FieldTag;

public final class Container {
  private static final Container DEFAULT_INSTANCE = newBuilder().build();
  private final Interval interval;

  Container(Interval interval) {
    this.interval = interval;
  }

  public static ContainerBuilder newBuilder() {
    return new ContainerBuilder();
  }

  @FieldTag(tag = 1)
  public Interval getInterval() {
    return this.interval;
  }

  public static final class ContainerBuilder {
    /**
     * Starts null, so a Container built without setInterval returns null from getInterval.
     */
    private Interval interval;

    ContainerBuilder() {
    }

    public Container build() {
      return new Container(this.interval);
    }

    public ContainerBuilder setInterval(Interval interval) {
      this.interval = interval;
      return this;
    }
  }

}
