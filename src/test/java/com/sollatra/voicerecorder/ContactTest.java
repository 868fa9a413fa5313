/*
 * One Robolectric test fills in the contact form, presses send and polls the main looper until the
 * send button is enabled again. It then checks the error toast and that the form is still open
 * with its button restored.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.sollatra.voicerecorder.ui.ContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The contact form: a message that cannot be sent leaves the form ready to send again. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void aMessageThatCannotBeSentCanBeSentAgain() throws Exception {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ((EditText) contact.findViewById(R.id.email)).setText("user@example.com");
        ((EditText) contact.findViewById(R.id.message)).setText("Hello");
        // The send button is taken as the third child (index 2) of the message field's parent, so
        // this depends on the layout's child order.
        Button send = (Button) ((android.view.ViewGroup) ((EditText) contact.findViewById(R.id.message)).getParent()).getChildAt(2);

        send.performClick();
        // The button is disabled as soon as the send starts, before any reply.
        assertFalse(send.isEnabled());
        // This machine reaches no contact server.
        for (int i = 0; i < 500 && !send.isEnabled(); i++) {
            // Polling lasts at most 500 rounds of 20 ms, about 10 s of real time; each idle runs
            // the results the background send posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("An unexpected error occurred while trying to handle your request.", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());
        assertEquals("Send", send.getText().toString());
        // A failed send must leave the screen open so the message can be sent again.
        assertFalse(contact.isFinishing());
    }
}
