/*
 * Immutable named list of Events, built through GroupBuilder; the name defaults to empty and the
 * events to an empty list.
 */
package messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import encoding.FieldTag;

public final class Group {
  private static final Group DEFAULT_INSTANCE = newBuilder().build();
  private final String name;
  private final List<Event> events;

  Group(String str, List<Event> events) {
    this.name = str;
    this.events = events;
  }

  public static GroupBuilder newBuilder() {
    return new GroupBuilder();
  }

  @FieldTag(tag = 2)
  public List<Event> getEvents() {
    return this.events;
  }

  @FieldTag(tag = 1)
  public String getName() {
    return this.name;
  }

  public static final class GroupBuilder {
    private String name = "";
    private List<Event> events = new ArrayList<>();

    GroupBuilder() {
    }

    /**
     * The list is wrapped, not copied: callers of getEvents cannot modify it, but later changes to
     * the list held by the builder, or to the list passed to setEvents, still show through.
     */
    public Group build() {
      return new Group(this.name, Collections.unmodifiableList(this.events));
    }

    public GroupBuilder setEvents(List<Event> list) {
      this.events = list;
      return this;
    }

    public GroupBuilder setName(String str) {
      this.name = str;
      return this;
    }
  }

}
