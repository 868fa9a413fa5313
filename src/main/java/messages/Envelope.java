/*
 * Immutable message made of a TimeSpan, a list of Groups, a Container and a text label, assembled
 * through EnvelopeBuilder and turned into bytes by toByteArray. The builder's setters and addGroup
 * return the same builder so calls can be chained. build takes a snapshot of the builder's current
 * state, and the builder can still be changed and reused afterwards.
 */
package messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import encoding.FieldTag;
import serialization.MessageEncoder;

public final class Envelope {
  private static final Envelope DEFAULT_INSTANCE = newBuilder().build();
  private final TimeSpan span;
  private final List<Group> groups;
  private final Container container;
  private final String label;

  Envelope(TimeSpan span, List<Group> groups, Container container, String label) {
    this.span = span;
    this.groups = groups;
    this.container = container;
    this.label = label;
  }

  public static EnvelopeBuilder newBuilder() {
    return new EnvelopeBuilder();
  }

  @FieldTag(tag = 4)
  public String getLabel() {
    return this.label;
  }

  @FieldTag(tag = 3)
  public Container getContainer() {
    return this.container;
  }

  @FieldTag(tag = 2)
  public List<Group> getGroups() {
    return this.groups;
  }

  @FieldTag(tag = 1)
  public TimeSpan getSpan() {
    return this.span;
  }

  /**
   * Hands the whole envelope to MessageEncoder.encode and returns its output unchanged.
   */
  public byte[] toByteArray() {
    return MessageEncoder.encode(this);
  }

  public static final class EnvelopeBuilder {
    /**
     * span and container stay null and label stays empty unless set; groups starts as an empty
     * list.
     */
    private TimeSpan span;
    private List<Group> groups = new ArrayList<>();
    private Container container;
    private String label = "";

    EnvelopeBuilder() {
    }

    /**
     * Appends in call order; ArrayList keeps duplicates and null entries as given.
     */
    public EnvelopeBuilder addGroup(Group group) {
      this.groups.add(group);
      return this;
    }

    public Envelope build() {
      // A copy, so later addGroup calls on the same builder do not reach an envelope already built.
      return new Envelope(this.span, Collections.unmodifiableList(new ArrayList<>(this.groups)), this.container, this.label);
    }

    public EnvelopeBuilder setLabel(String str) {
      this.label = str;
      return this;
    }

    public EnvelopeBuilder setContainer(Container container) {
      this.container = container;
      return this;
    }

    public EnvelopeBuilder setSpan(TimeSpan span) {
      this.span = span;
      return this;
    }
  }

}
