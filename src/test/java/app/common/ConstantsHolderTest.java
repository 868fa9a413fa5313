/*
 * Checks that ConstantsHolder.spacer holds a single space, through both getValue and toString, and
 * still holds it after being written with Java serialisation and read back.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import app.text.SerializedString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ConstantsHolderTest {
    @Test
    public void spacerIsASingleSpaceThatSurvivesSerialisation() throws Exception {
        assertEquals(" ", ConstantsHolder.spacer.getValue());
        assertEquals(" ", ConstantsHolder.spacer.toString());

        // Serialises into an in-memory byte array, so the last check runs on the object read back
        // from those bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(ConstantsHolder.spacer);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(" ", ((SerializedString) in.readObject()).getValue());
        }
    }
}
