/*
 * Drives the playback service through the notification it posts and through audio focus changes,
 * then checks the session state, the media player and the notification that result. Each test
 * starts from a reset host with a 12-second recording already opened and playing in the player.
 * Notification intents go through send, which fires the intent and then runs the queued work, the
 * service starts it requested and the clock. This lets the service handle the action before any
 * assertion reads state.
 */
package com.sollatra.voicerecorder;

import static com.sollatra.voicerecorder.MediaHost.idle;
import static com.sollatra.voicerecorder.MediaHost.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.PlaybackStateCompat;

import com.sollatra.voicerecorder.ui.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackNotificationTest {

    /**
     * The player opened in setUp; tests read its media session state through it.
     */
    private PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the recording is created and opened, so each test begins from the
        // host's reset state.
        MediaHost.reset();
        player = MediaHost.open(MediaHost.steady("memo.wav", 12));
    }

    private static Notification notification() {
        // Reads the notification posted under id 1001 from the shadow notification manager; it is
        // null once that notification is cancelled, which the stop tests rely on.
        return shadowOf(MediaHost.app().getSystemService(NotificationManager.class)).getNotification(1001);
    }

    /** The system hands a pending intent of the notification on, and the service starts it asked for arrive. */
    private static void send(android.app.PendingIntent intent) throws Exception {
        intent.send();
        // The order matters: the sent intent's work runs first so the start it asks for is queued,
        // deliverStarts hands that start to the service, and the longer idle lets the service
        // finish handling it.
        idle(0);
        MediaHost.deliverStarts();
        idle(1000);
    }

    @Test
    public void theNotificationsPlayPauseActionPausesAndResumes() throws Exception {
        // Action 0 is play/pause: while playing its title is the pause label, and after each send
        // it flips to match the new state.
        assertEquals(player.getString(R.string.notification_pause), notification().actions[0].title.toString());

        send(notification().actions[0].actionIntent);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(player).getState());
        assertFalse(MediaHost.shadowPlayer().isReallyPlaying());
        assertEquals(player.getString(R.string.notification_resume), notification().actions[0].title.toString());

        send(notification().actions[0].actionIntent);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
        assertTrue(MediaHost.shadowPlayer().isReallyPlaying());
    }

    @Test
    public void theNotificationsStopActionEndsPlayback() throws Exception {
        // Action 1 is stop.
        send(notification().actions[1].actionIntent);

        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(player).getState());
        // Stopping cancels the notification, and the first broadcast sent carries the
        // stop-playback action.
        assertNull(notification());
        assertEquals("com.sollatra.voicerecorder.STOP_PLAYBACK",
                shadowOf(MediaHost.app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void dismissingTheNotificationStopsPlayback() throws Exception {
        // The delete intent fires when the notification is dismissed, and it is handled like stop.
        send(notification().deleteIntent);

        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(player).getState());
        assertNull(notification());
    }

    @Test
    public void tappingTheNotificationOpensThePlayerOfTheRecording() throws Exception {
        notification().contentIntent.send();
        // The content intent starts an activity; the intent it started is taken from the shadow
        // application and launched, so the test sees what the tap opens.
        Intent opened = shadowOf(MediaHost.app()).getNextStartedActivity();

        PlayerActivity again = (PlayerActivity) AppStart.start(opened);
        idle(500);

        // The title is the file name without its extension, and playback is still running in the
        // newly opened player.
        assertEquals("memo", again.getSupportActionBar().getTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(again).getState());
    }

    @Test
    public void aBriefLossOfAudioFocusPausesAndItsReturnResumes() throws Exception {
        // The listener comes from the last focus request the service made, so the test calls it as
        // the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(MediaHost.app().getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;

        // A transient loss pauses, and the later gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(100);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(player).getState());
        assertFalse(MediaHost.shadowPlayer().isReallyPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(100);
        assertTrue(MediaHost.shadowPlayer().isReallyPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
    }

    @Test
    public void aLastingLossOfAudioFocusStopsPlayback() throws Exception {
        // A lasting loss stops rather than pauses, and the notification goes away with it.
        shadowOf(MediaHost.app().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(100);

        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(player).getState());
        assertNull(notification());
    }
}
