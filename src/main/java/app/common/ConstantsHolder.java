/*
 * Holds one shared static SerializedString made from a single space.
 */
package app.common;

import app.text.SerializedString;

import java.io.Serializable;

public class ConstantsHolder implements Serializable {
    public final static SerializedString spacer = new SerializedString(" ");
}
