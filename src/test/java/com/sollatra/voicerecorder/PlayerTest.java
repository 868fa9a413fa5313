/*
 * Exercises the player screen end to end against the playback service. It covers opening from the
 * list, pause and resume, seeking with the slider, the waveform and the five-second buttons,
 * headphone and focus interruptions, repeat, speed, next and previous, the end of a recording, a
 * missing file and the ad slot. Each test resets the host first; most then create a recording,
 * open the player on it and idle the clock. After that they read the media session state, the
 * shadow media player and the notifications. Helpers read a TextView's text, fetch the
 * notification manager and reproduce leaving and reopening the player from the list.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;
import com.sollatra.voicerecorder.service.AudioService;
import com.sollatra.voicerecorder.ui.PlayerActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.consent.RecordingDatabase;
import app.consent.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void setUp() throws Exception {
        MediaHost.reset();
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static NotificationManager notifications() {
        return MediaHost.app().getSystemService(NotificationManager.class);
    }

    /** A 12 s recording opened from the list, a tap on the control, the player left, then opened from the list again. */
    private static PlayerActivity reopenedFromTheList(int control) throws Exception {
        MediaHost.steady("memo.wav", 12);
        android.app.Activity main = AppStart.launch();
        PlayerActivity player = MediaHost.tapRow(main, "memo");
        idle(500);
        // The control is tapped once before leaving, so its effect must survive the player being
        // closed and reopened.
        player.findViewById(control).performClick();
        idle(100);
        // Leaves the player, then taps the same row of the still-open main screen to open the
        // player again.
        MediaHost.leave(player);
        player = MediaHost.tapRow(main, "memo");
        idle(500);
        return player;
    }

    @Test
    public void aRowOfTheListOpensThePlayerAndPlaysTheRecording() throws Exception {
        // Two recordings are listed, so the row tap must pick the right one; beta is built so that
        // the duration label reads 00:03 and the slider's maximum is 3000.
        MediaHost.wav("alpha.wav", 1000, 1000, 1000, 1000);
        MediaHost.wav("beta.wav", 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000);

        PlayerActivity player = MediaHost.openFromList("beta");
        idle(500);

        assertEquals("beta", player.getSupportActionBar().getTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
        assertTrue(MediaHost.shadowPlayer().isReallyPlaying());
        assertEquals("00:03", text(player, R.id.duration));
        assertEquals(3000f, ((Slider) player.findViewById(R.id.progressBar1)).getValueTo(), 0f);
        // The service runs in the foreground with the recording name as notification text, and
        // only one notification is posted.
        Notification notification = shadowOf(MediaHost.running(AudioService.class)).getLastForegroundNotification();
        assertEquals("beta", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void aStoredDurationThatDiffersFromTheFileIsCorrected() throws Exception {
        File file = MediaHost.wav("memo.wav", 500, 500, 500, 500, 500, 500, 500, 500, 500, 500);
        // Stores a wrong duration of 9000 first; opening the player must replace it with the
        // length read from the file, which the time text then reports as 2000.
        RecordingDatabase.getInstance(MediaHost.app()).updateDuration(file.getAbsolutePath(), 9000);

        MediaHost.open(file);

        assertEquals("2000", RecordingDatabase.getInstance(MediaHost.app()).getRecording(file.getAbsolutePath()).getTimeText());
    }

    @Test
    public void theBigButtonPausesAndResumes() throws Exception {
        PlayerActivity player = MediaHost.open(MediaHost.steady("memo.wav", 12));
        // Idles 1.2 s so the paused notification title shows the elapsed position 00:01.
        idle(1200);

        player.findViewById(R.id.action_button).performClick();
        idle(100);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(player).getState());
        assertFalse(MediaHost.shadowPlayer().isReallyPlaying());
        // The paused title is the paused label followed by the position in parentheses.
        Notification paused = shadowOf(notifications()).getNotification(1001);
        assertEquals(player.getString(R.string.notification_paused) + " (00:01)",
                paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        player.findViewById(R.id.action_button).performClick();
        idle(100);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
        assertTrue(MediaHost.shadowPlayer().isReallyPlaying());
    }

    @Test
    public void draggingTheSliderSeeks() throws Exception {
        PlayerActivity player = MediaHost.open(MediaHost.steady("memo.wav", 12));
        Slider slider = player.findViewById(R.id.progressBar1);

        // Three quarters of the way along the track: 0.75 × 12000 = 9000 ms, checked within 100
        // ms.
        float x = slider.getTrackSidePadding() + slider.getTrackWidth() * 0.75f;
        MediaHost.touch(slider, MotionEvent.ACTION_DOWN, x);
        MediaHost.touch(slider, MotionEvent.ACTION_UP, x);
        idle(0);

        assertEquals(9000, MediaHost.player().getCurrentPosition(), 100);
        // Seeking with the slider does not pause playback.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
    }

    @Test
    public void draggingThePausedWaveformSeeksAlsoWhenASecondFingerJoins() throws Exception {
        PlayerActivity player = MediaHost.open(MediaHost.steady("memo.wav", 12));
        // Paused, so the position read before the drag does not advance during it.
        player.findViewById(R.id.action_button).performClick();
        idle(100);
        View waveform = player.findViewById(R.id.waveform_view);
        int before = MediaHost.player().getCurrentPosition();

        // At zoom 1 the view shows 15 seconds across its width: dragging left by a fifth moves 3 s later.
        float start = waveform.getWidth() * 0.8f;
        float end = start - waveform.getWidth() / 5f;
        MediaHost.touch(waveform, MotionEvent.ACTION_DOWN, start);
        MediaHost.touch(waveform, MotionEvent.ACTION_MOVE, end);
        MediaHost.touch(waveform, MotionEvent.ACTION_UP, end);
        idle(0);

        // Both the player and the position the session reports must move by the 3 s.
        assertEquals(before + 3000, MediaHost.player().getCurrentPosition(), 50);
        assertEquals(before + 3000, state(player).getPosition(), 50);

        // A second finger that turns the next scroll into a pinch still ends its seek.
        MediaHost.touch(waveform, MotionEvent.ACTION_DOWN, start);
        MediaHost.touch(waveform, MotionEvent.ACTION_MOVE, end);
        // Builds a two-finger ACTION_POINTER_DOWN with the second pointer at index 1, 100 px to
        // the right at mid-height, while the first finger's drag is still held.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i].x = end + 100 * i;
            at[i].y = waveform.getHeight() / 2f;
        }
        long now = android.os.SystemClock.uptimeMillis();
        waveform.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The up after the pinch still commits the second 3 s drag: 3000 + 3000 gives before +
        // 6000.
        MediaHost.touch(waveform, MotionEvent.ACTION_UP, end);
        idle(0);
        assertEquals(before + 6000, MediaHost.player().getCurrentPosition(), 50);
    }

    @Test
    public void unpluggedHeadphonesAndLostFocusPauseThroughTheSessionAndFocusResumesOnlyItsOwnPause() throws Exception {
        PlayerActivity player = MediaHost.open(MediaHost.steady("memo.wav", 12));
        // A becoming-noisy broadcast, which the system sends when headphones are unplugged, pauses
        // through the session.
        MediaHost.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(100);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(player).getState());
        assertFalse(MediaHost.shadowPlayer().isReallyPlaying());

        // The user resumes; a transient focus loss and the gain that follows then pause and
        // resume, since that pause was focus's own.
        player.findViewById(R.id.action_button).performClick();
        idle(100);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(MediaHost.app().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(100);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(100);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());
        // This time the user pauses; a duck loss followed by a gain must leave the user's pause in
        // place.
        player.findViewById(R.id.action_button).performClick();
        idle(100);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(100);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(player).getState());
        assertFalse(MediaHost.shadowPlayer().isReallyPlaying());
    }

    @Test
    public void theRepeatButtonWaitsForThePlayerToConnect() throws Exception {
        File file = MediaHost.steady("memo.wav", 12);
        // Creates and starts the activity without resuming it, so the first tap on repeat comes
        // before the player has connected.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(MediaHost.app(), PlayerActivity.class).putExtra(PlayerActivity.EXTRA_DATA, file.getAbsolutePath()))
                .create().start();
        controller.get().findViewById(R.id.repeat).performClick();

        // Completing the lifecycle lets the player connect; a tap after that leaves the session's
        // repeat mode at one.
        controller.postCreate(null).resume().visible();
        idle(500);
        controller.get().findViewById(R.id.repeat).performClick();
        idle(100);
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, MediaControllerCompat.getMediaController(controller.get()).getRepeatMode());
    }

    @Test
    public void theFiveSecondButtonsSeekWithinTheRecording() throws Exception {
        PlayerActivity player = MediaHost.open(MediaHost.steady("memo.wav", 12));
        int before = MediaHost.player().getCurrentPosition();

        // Each tap of skip_5 adds 5000 ms.
        player.findViewById(R.id.skip_5).performClick();
        idle(0);
        assertEquals(before + 5000, MediaHost.player().getCurrentPosition(), 50);

        // Two more taps would reach 15000, past the 12 s length, so the position ends at 12000.
        player.findViewById(R.id.skip_5).performClick();
        idle(0);
        player.findViewById(R.id.skip_5).performClick();
        idle(0);
        assertEquals(12000, MediaHost.player().getCurrentPosition(), 100);

        // From 3000, a five-second step back would reach -2000 and ends at 0 instead.
        MediaControllerCompat.getMediaController(player).getTransportControls().seekTo(3000);
        idle(0);
        player.findViewById(R.id.back_5).performClick();
        idle(0);
        assertEquals(0, MediaHost.player().getCurrentPosition(), 100);
    }

    @Test
    public void nextAndPreviousPlayTheNeighboursInTheCategory() throws Exception {
        // alpha and beta are built so their duration labels read 00:01 and 00:02.
        MediaHost.wav("alpha.wav", 1000, 1000, 1000, 1000);
        MediaHost.wav("beta.wav", 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000);
        PlayerActivity player = MediaHost.openFromList("alpha");
        idle(500);

        player.findViewById(R.id.skip_next).performClick();
        idle(500);
        assertEquals("beta", player.getSupportActionBar().getTitle());
        assertEquals("00:02", text(player, R.id.duration));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(player).getState());

        // Next on the last recording stays on beta rather than wrapping round.
        player.findViewById(R.id.skip_next).performClick();
        idle(500);
        assertEquals("beta", player.getSupportActionBar().getTitle());

        player.findViewById(R.id.skip_prev).performClick();
        idle(500);
        assertEquals("alpha", player.getSupportActionBar().getTitle());
        assertEquals("00:01", text(player, R.id.duration));
    }

    @Test
    public void theSpeedButtonSpeedsUpPlayback() throws Exception {
        PlayerActivity player = MediaHost.open(MediaHost.steady("memo.wav", 12));

        player.findViewById(R.id.playback_speed).performClick();
        idle(100);

        // One tap sets the speed to 1.25 on the player and in the session, and the button shows it
        // as its label.
        assertEquals(1.25f, MediaHost.shadowPlayer().getSpeed(), 0f);
        assertEquals(1.25f, state(player).getPlaybackSpeed(), 0f);
        assertEquals("1.25", text(player, R.id.playback_speed));
    }

    @Test
    public void repeatOnePlaysTheRecordingAgain() throws Exception {
        // A recording that ends before the 1.5 s idle; with repeat one it starts again, so it is
        // still playing below 1000 ms.
        PlayerActivity player = MediaHost.open(MediaHost.wav("memo.wav", 500, 500, 500, 500));

        player.findViewById(R.id.repeat).performClick();
        idle(100);
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, MediaControllerCompat.getMediaController(player).getRepeatMode());
        idle(1500);

        assertTrue(MediaHost.shadowPlayer().isReallyPlaying());
        assertTrue(MediaHost.player().getCurrentPosition() < 1000);
    }

    @Test
    public void thePlayerReopenedDuringPlaybackShowsRepeatStillOn() throws Exception {
        PlayerActivity player = reopenedFromTheList(R.id.repeat);

        // After the round trip, the repeat button of the reopened player still shows the activated
        // background.
        assertEquals(R.drawable.player_action_activated_background,
                shadowOf(player.findViewById(R.id.repeat).getBackground()).getCreatedFromResId());
    }

    @Test
    public void withoutRepeatTheEndStopsPlayback() throws Exception {
        PlayerActivity player = MediaHost.open(MediaHost.wav("memo.wav", 500, 500, 500, 500));

        // Running past the end without repeat stops playback: the stop broadcast goes out and the
        // notification is removed.
        idle(1500);

        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(player).getState());
        assertEquals("com.sollatra.voicerecorder.STOP_PLAYBACK",
                shadowOf(MediaHost.app()).getBroadcastIntents().get(0).getAction());
        assertNull(shadowOf(notifications()).getNotification(1001));
    }

    @Test
    public void aRecordingWhoseFileIsGoneOffersToDeleteItsEntry() throws Exception {
        File file = MediaHost.wav("memo.wav", 500, 500);
        // The file is deleted after it was created, so the player is opened on a recording whose
        // file is gone and shows a dialog.
        file.delete();

        PlayerActivity player = MediaHost.open(file);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming removes the database entry and finishes the player.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        assertNull(RecordingDatabase.getInstance(MediaHost.app()).getRecording(file.getAbsolutePath()));
        assertTrue(player.isFinishing());
    }

    @Test
    public void leavingThePlayerKeepsPlaybackRunningButStopsPausedPlayback() throws Exception {
        PlayerActivity player = reopenedFromTheList(R.id.skip_5);
        // The reopened player uses the playback that is still running, and only one player exists.
        assertEquals(1, MediaHost.players.size());
        assertTrue(MediaHost.shadowPlayer().isReallyPlaying());

        // Once paused, leaving ends the player (state END) and broadcasts the stop-playback
        // action.
        player.findViewById(R.id.action_button).performClick();
        idle(100);
        MediaHost.leave(player);
        assertEquals(ShadowMediaPlayer.State.END, MediaHost.shadowPlayer().getState());
        assertEquals("com.sollatra.voicerecorder.STOP_PLAYBACK",
                shadowOf(MediaHost.app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void theAdSlotShowsForUnpaidUsersButNoAdLoadsWithoutANetwork() throws Exception {
        // Without a purchase, the native ad container is visible but stays empty, and the test
        // container stays gone.
        PlayerActivity player = MediaHost.open(MediaHost.wav("memo.wav", 500, 500));
        idle(1000);

        android.widget.FrameLayout slot = player.findViewById(R.id.native_container);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, player.findViewById(R.id.native_container_test).getVisibility());
    }

    @Test
    public void aPaidUserSeesNoAdSlot() throws Exception {
        // Marking remove_ads as purchased hides both ad containers.
        new SettingsStore(MediaHost.app()).setPurchased("remove_ads", true);
        PlayerActivity player = MediaHost.open(MediaHost.wav("memo.wav", 500, 500));
        idle(1000);

        assertEquals(View.GONE, player.findViewById(R.id.native_container).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.native_container_test).getVisibility());
    }
}
