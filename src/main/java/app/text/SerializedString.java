package app.text;

import java.io.Serializable;

/** A fixed string value that can be serialised. */
public class SerializedString implements Serializable {
    private final String value;

    public SerializedString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
