/*
 * Drives the audio editor under Robolectric as a user would. Each test gets a fresh 10-second
 * recording, and most tests open it as a paid user from the recordings tab's details sheet, then
 * tap buttons and menu items and drag waveform markers through Jobs. HostMediaPlayer.latest is the
 * player the editor prepared last. Waveform times are in the edited recording, while the player's
 * position is in the source file, which is how cut and kept spans show up.
 */
package com.sollatra.voicerecorder.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.ui.IAPActivity;
import com.sollatra.voicerecorder.ui.editor.AudioEditorActivity;
import com.sollatra.voicerecorder.ui.views.AudioEditorWaveFormSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** Opening the editor from a recording's details, and editing there: audition, select, delete, keep, undo. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Toast the editor shows when a delete or keep would leave under one second of audio.
     */
    private static final String SHORT = "Output recording must be at least one second long";

    private String memo;

    @Before
    public void memo() throws Exception {
        // Ten seconds of 8 kHz mono with a bookmarks string and no category or location; the file
        // is numbered per call, so each test edits its own file.
        memo = Jobs.recording("memo", 10, null, "2500,1;7500,1", null).getName();
    }

    @After
    public void unpaid() {
        // Clears the store's purchases so a later test, such as the purchase-screen one, starts
        // unpaid.
        Jobs.paid(false);
    }

    @Test
    public void editOpensTheRecordingInTheEditorForAPaidUser() throws Exception {
        Jobs.paid(true);
        AudioEditorActivity editor = Jobs.editor(memo);

        assertTrue(editor.recording.getPath().endsWith("/" + memo));
        assertEquals(memo.replace(".wav", ""), editor.getSupportActionBar().getTitle());
        AudioEditorWaveFormSurface waveform = Jobs.waveform(editor);
        assertEquals(10f, waveform.getDurationSeconds(), 0);
        assertEquals(0, waveform.leftHandle.milliseconds);
        assertEquals(10000, waveform.rightHandle.milliseconds);
        assertFalse(HostMediaPlayer.latest.isReallyPlaying());
    }

    @Test
    public void theSaveSheetBeforeAnyPlaybackAndARotationLeaveOnePlayerThatPlays() throws Exception {
        Jobs.paid(true);
        AudioEditorActivity editor = Jobs.editor(memo);
        HostMediaPlayer first = HostMediaPlayer.latest;
        // EMULATE makes the shadow treat a call made in the wrong player state as a device would
        // instead of ignoring it, so a misuse during save or recreation surfaces here.
        first.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(editor).clickMenuItem(R.id.save);
        Jobs.idle(100);
        // Opening the save sheet before any playback leaves the player prepared, not started.
        assertEquals(ShadowMediaPlayer.State.PREPARED, first.getState());

        // Recreates the activity, as a rotation does, through the controller Robolectric keeps in
        // the shadow's private field.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(editor), "controller").recreate();
        Jobs.idle(100);
        // END means the first player was released along with its activity.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        // The recreated activity is a new instance, so the old reference is replaced before
        // clicking.
        editor = (AudioEditorActivity) ReflectionHelpers.<ActivityController<?>>getField(shadowOf(editor), "controller").get();
        editor.findViewById(R.id.action_button).performClick();
        assertTrue(HostMediaPlayer.latest.isReallyPlaying());
    }

    @Test
    public void editLeadsAnUnpaidUserToThePurchaseScreen() throws Exception {
        Activity main = Jobs.recordingsTab();
        Jobs.details(main, memo).getView().findViewById(R.id.edit).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void auditionPlaysAtTheChosenSpeedRepeatsAndPauses() throws Exception {
        Jobs.paid(true);
        AudioEditorActivity editor = Jobs.editor(memo);
        ImageButton play = editor.findViewById(R.id.action_button);
        TextView speed = editor.findViewById(R.id.playback_speed);

        play.performClick();
        speed.performClick();
        editor.findViewById(R.id.repeat).performClick();
        // 10.5 seconds outlasts the 10-second recording, so a player still playing shows that
        // repeat looped it; one tap on the speed label moves it from 1 to 1.25.
        Jobs.idle(10500);

        HostMediaPlayer player = HostMediaPlayer.latest;
        assertTrue(player.isReallyPlaying());
        assertEquals(1.25f, player.getSpeed(), 0);
        assertEquals("1.25", speed.getText().toString());
        assertEquals(R.drawable.ic_pause_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        editor.findViewById(R.id.repeat).performClick();
        Jobs.idle(10500);
        // With repeat off, the same wait reaches the end: playback stops, the position is back at
        // 0 and the button shows play again.
        assertFalse(player.isReallyPlaying());
        assertEquals(0, player.getCurrentPositionRaw());
        assertEquals(R.drawable.ic_play_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteCutsTheSelectionThatPlaybackThenSkipsKeepCropsAndUndoRestores() throws Exception {
        Jobs.paid(true);
        AudioEditorActivity editor = Jobs.editor(memo);
        AudioEditorWaveFormSurface waveform = Jobs.waveform(editor);
        HostMediaPlayer player = HostMediaPlayer.latest;

        Jobs.drag(waveform, waveform.playhead, 5000);
        assertEquals(5000, player.getCurrentPositionRaw());
        Jobs.drag(waveform, waveform.leftHandle, 2000);
        Jobs.drag(waveform, waveform.rightHandle, 4000);
        // Dragging the right handle from past the playhead at 5000 down to 4000 pulls the playhead
        // to 4000, and the player seeks there too.
        assertEquals(4000, waveform.playhead.milliseconds);
        assertEquals(4000, player.getCurrentPositionRaw());

        editor.findViewById(R.id.delete_selected).performClick();
        // Deleting 2000 to 4000 of 10 seconds leaves 8.
        assertEquals(8f, waveform.getDurationSeconds(), 0);
        Jobs.drag(waveform, waveform.playhead, 1900);
        editor.findViewById(R.id.action_button).performClick();
        Jobs.idle(300);
        // Edited 1900 plus 300 ms of playback is edited 2200, which is source 4200 because 2000 to
        // 4000 was cut, so the player has jumped over the deleted span.
        assertTrue(player.getCurrentPositionRaw() >= 4000);

        Jobs.drag(waveform, waveform.leftHandle, 1000);
        Jobs.drag(waveform, waveform.rightHandle, 6000);
        editor.findViewById(R.id.trim_selected).performClick();
        // Keeping 1000 to 6000 of the 8 seconds leaves 5; each undo then steps back one edit,
        // first to 8, then to 10.
        assertEquals(5f, waveform.getDurationSeconds(), 0.01);

        shadowOf(editor).clickMenuItem(R.id.undo);
        assertEquals(8f, waveform.getDurationSeconds(), 0.01);
        shadowOf(editor).clickMenuItem(R.id.undo);
        assertEquals(10f, waveform.getDurationSeconds(), 0.01);
    }

    @Test
    public void anEditThatWouldLeaveLessThanOneSecondIsRefused() throws Exception {
        Jobs.paid(true);
        AudioEditorActivity editor = Jobs.editor(memo);
        AudioEditorWaveFormSurface waveform = Jobs.waveform(editor);

        Jobs.drag(waveform, waveform.rightHandle, 9500);
        editor.findViewById(R.id.delete_selected).performClick();
        // Selecting 0 to 9500 and deleting it would leave 0.5 s, so the edit is refused.
        assertEquals(SHORT, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        Jobs.drag(waveform, waveform.rightHandle, 800);
        editor.findViewById(R.id.trim_selected).performClick();
        // Keeping 0 to 800 would leave 0.8 s and is refused too; neither refused edit changed the
        // duration.
        assertEquals(SHORT, ShadowToast.getTextOfLatestToast());
        assertEquals(10f, waveform.getDurationSeconds(), 0);
    }

    @Test
    public void handlesStayApartAndAHandleDraggedPastThePlayheadMovesPlaybackInTheSource() throws Exception {
        Jobs.paid(true);
        AudioEditorActivity editor = Jobs.editor(memo);
        AudioEditorWaveFormSurface waveform = Jobs.waveform(editor);
        Jobs.drag(waveform, waveform.playhead, 5000);
        Jobs.drag(waveform, waveform.leftHandle, 2000);
        Jobs.drag(waveform, waveform.rightHandle, 8000);
        // The kept span is source 2000 to 8000, so edited time t plays source 2000 + t.
        editor.findViewById(R.id.trim_selected).performClick();

        Jobs.drag(waveform, waveform.playhead, 3000);
        Jobs.drag(waveform, waveform.rightHandle, 1500);
        Jobs.drag(waveform, waveform.leftHandle, 1450);

        // The right handle at 1500 passes the playhead at 3000 and pulls it to 1500. The left
        // handle, asked for 1450, stops at 1400, 100 ms before the right one. The player sits at
        // source 2000 + 1500 = 3500.
        assertEquals(1400, waveform.leftHandle.milliseconds);
        assertEquals(1500, waveform.playhead.milliseconds);
        assertEquals(3500, HostMediaPlayer.latest.getCurrentPositionRaw());
    }
}
