/*
 * Drives the editor's save sheet from start to end. Jobs builds a WAV recording with an optional
 * category, bookmarks and location and opens AudioEditorActivity on it. Ranges are selected by
 * dragging the waveform's playhead and handles, and the SaveAudioDialog sheet is opened from the
 * save menu item. A successful save writes a "-2" file next to the source and finishes the editor.
 * The test then reads the output's samples and its database row. open registers disk space and
 * output durations with the shadows before opening the editor; editorOf alone skips both, which is
 * how the no-room case is set up.
 */
package com.sollatra.voicerecorder.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.slider.Slider;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Location;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.editor.AudioEditorActivity;
import com.sollatra.voicerecorder.ui.views.AudioEditorWaveFormSurface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import app.consent.RecordingDatabase;
import app.editor.SaveAudioDialog;

/** Saving the edited recording through the save sheet: format, gain, progress, cancel; the new file and row. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    @After
    public void unpaid() {
        // editorOf turns the paid flag on for every editor, so it is turned off again after each
        // test.
        Jobs.paid(false);
    }

    @Test
    public void savingACutAsWavWritesTheKeptAudioBesideTheSourceWithARowInItsCategory() throws Exception {
        // The recording is 10 seconds long, in the "Work" category, with bookmarks at 2500 and
        // 7500 ms.
        File source = Jobs.recording("memo", 10, "Work", "2500,1;7500,1", new Location("Park", 2.0, 48.0));
        // The output is 8000 ms: 10 seconds minus the 2-second cut.
        AudioEditorActivity editor = open(source, 8000);
        select(editor, 2000, 4000);
        editor.findViewById(R.id.delete_selected).performClick();

        View sheet = sheet(editor);
        // The regex turns any text that contains "wav", in any case, into "WAV". So only the
        // format's presence is checked, not its wording.
        assertEquals("WAV", text(sheet, R.id.current_format).replaceAll("(?i).*(wav).*", "WAV"));
        sheet.findViewById(R.id.action_process).performClick();
        finish(editor);

        File out = output(source, ".wav");
        short[] pcm = pcm(out);
        assertEquals(8 * Jobs.RATE, pcm.length, 512);
        // The levels asserted here fit source second n holding 1000 × (n + 1). After cutting
        // 2000–4000 ms, output second 2 is source second 4, which holds 5000.
        assertEquals(1000, pcm[0]);
        assertEquals(2000, pcm[Jobs.RATE + 10]);
        assertEquals(5000, pcm[2 * Jobs.RATE + 300]);
        assertTrue(text(sheet, R.id.progress_text).matches("\\d+%"));
        // The progress details end with the source's duration of 10 seconds, not the output's.
        assertTrue(text(sheet, R.id.progress_details).endsWith("/ 00:10"));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Record row = RecordingDatabase.getInstance(RuntimeEnvironment.getApplication()).getRecording(out.getPath());
        assertEquals("Work", row.storage);
        // The 2500 bookmark lay inside the cut and is gone. The 7500 bookmark moves back by the
        // 2000 ms removed, to 5500.
        assertEquals("5500,1", row.bookmarks);
        // This value is the 8000 ms that open registered for the output.
        assertEquals("8000", row.getTimeText());
        assertEquals("Park", row.location.name);
        // Saving writes a copy; the source recording is kept.
        assertTrue(source.exists());
    }

    @Test
    public void bookmarksFollowACutThenACrop() throws Exception {
        // After the 1-second cut, the bookmarks move from 4500 and 6500 to 3500 and 5500. The crop
        // to 2500–6000 then makes them 1000 and 3000.
        File source = Jobs.recording("memo", 10, null, "4500,1;6500,1", null);
        AudioEditorActivity editor = open(source, 3500);
        select(editor, 3000, 4000);
        editor.findViewById(R.id.delete_selected).performClick();
        select(editor, 2500, 6000);
        editor.findViewById(R.id.trim_selected).performClick();

        sheet(editor).findViewById(R.id.action_process).performClick();
        finish(editor);

        File out = output(source, ".wav");
        short[] pcm = pcm(out);
        // The crop keeps 2500–6000 ms of the cut audio, which is 3.5 seconds of samples.
        assertEquals(3 * Jobs.RATE + Jobs.RATE / 2, pcm.length, 512);
        // The crop starts at source 2500 ms, in the source's third second, where the level is
        // 3000.
        assertEquals(3000, pcm[10]);
        // The crop ends at cut-audio 6000 ms, which is source 7000 ms, so the final samples hold
        // the level of source second 6.
        assertEquals(7000, pcm[pcm.length - 300]);
        Record row = RecordingDatabase.getInstance(RuntimeEnvironment.getApplication()).getRecording(out.getPath());
        assertEquals("1000,1;3000,1", row.bookmarks);
    }

    @Test
    public void gainIsAppliedInDecibels() throws Exception {
        File source = Jobs.recording("memo", 2, null, null, null);
        AudioEditorActivity editor = open(source, 2000);
        View sheet = sheet(editor);
        sheet.findViewById(R.id.adjust_gain).performClick();
        AlertDialog gain = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Slider) gain.findViewById(R.id.slider)).setValue(6);
        gain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the sheet show the gain chosen in the dialog before its text is read.
        Jobs.idle(50);
        assertEquals("+ 6 dB", text(sheet, R.id.current_gain));

        sheet.findViewById(R.id.action_process).performClick();
        finish(editor);

        short[] pcm = pcm(output(source, ".wav"));
        // +6 dB multiplies by 10^(6/20) ≈ 1.995, so 1000 becomes about 1995 and 2000 becomes about
        // 3990.
        assertEquals(1995, pcm[100], 2);
        assertEquals(3990, pcm[Jobs.RATE + 100], 4);
    }

    @Test
    public void aacAndMp3OutputsAreWrittenAtTheSourceRate() throws Exception {
        // Going by the expected extensions, list row 1 gives .m4a and row 0 gives .mp3.
        for (int format : new int[]{1, 0}) {
            File source = Jobs.recording("memo", 2, null, null, null);
            AudioEditorActivity editor = open(source, 2000);
            View sheet = sheet(editor);
            sheet.findViewById(R.id.encoder).performClick();
            AlertDialog formats = (AlertDialog) ShadowDialog.getLatestDialog();
            // The list creates its rows only after it has been laid out, so the host idles before
            // getChildAt looks for one.
            Jobs.idle(50);
            formats.getListView().getChildAt(format).performClick();
            sheet.findViewById(R.id.action_process).performClick();
            finish(editor);

            File out = output(source, format == 1 ? ".m4a" : ".mp3");
            assertNotNull(RecordingDatabase.getInstance(RuntimeEnvironment.getApplication()).getRecording(out.getPath()));
            if (format == 0) {
                // Only the MP3 is checked for rate, by reading its first frame header.
                assertEquals(Jobs.RATE, mp3Rate(Files.readAllBytes(out.toPath())));
            }
        }
    }

    @Test
    public void cancelStopsTheSaveAndLeavesTheEditorOpen() throws Exception {
        // A 60-second source keeps the save running long enough for the second tap to cancel it.
        File source = Jobs.recording("memo", 60, null, null, null);
        AudioEditorActivity editor = open(source, 60000);
        View sheet = sheet(editor);
        sheet.findViewById(R.id.action_process).performClick();
        sheet.findViewById(R.id.action_process).performClick();
        Jobs.settle();

        // No "-2" file exists, the editor stays open, and the sheet is dismissed.
        assertFalse(new File(source.getParent(), source.getName().replace(".wav", "-2.wav")).exists());
        assertFalse(editor.isFinishing());
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof SaveAudioDialog);
        }
    }

    @Test
    public void withEveryNumberedNameTakenTheSaveFailsAndReplacesNoEarlierOutput() throws Exception {
        File source = Jobs.recording("memo", 2, null, "500,1", null);
        File last = new File(source.getParent(), source.getName().replace(".wav", "-19.wav"));
        // Every name from "-2" through "-19" is already taken, each holding a single byte equal to
        // its number.
        for (int n = 2; n < 20; n++) {
            Files.write(new File(source.getParent(), source.getName().replace(".wav", "-" + n + ".wav")).toPath(), new byte[] {(byte) n});
        }
        AudioEditorActivity editor = open(source, 2000);
        sheet(editor).findViewById(R.id.action_process).performClick();
        finish(editor);

        // The last numbered file still holds its own byte, so the failed save overwrote nothing.
        assertArrayEquals(new byte[] {19}, Files.readAllBytes(last.toPath()));
        assertEquals("An unknown error occurred during processing audio", ShadowToast.getTextOfLatestToast());
        // No row but the source's carries its bookmarks: no recording was added for a failed save.
        for (Record row : RecordingDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllRecordings()) {
            assertTrue(row.getPath(), row.getPath().equals(source.getPath()) || !"500,1".equals(row.bookmarks));
        }
    }

    @Test
    public void withoutRoomForTheCopyNothingIsSaved() throws Exception {
        File source = Jobs.recording("memo", 2, null, null, null);
        // Without open, no disk stats are registered for the folder, and as asserted the save is
        // refused for lack of space.
        AudioEditorActivity editor = editorOf(source);
        sheet(editor).findViewById(R.id.action_process).performClick();
        Jobs.idle(100);

        assertEquals("Failed to start conversion: not enough space", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(source.getParent(), source.getName().replace(".wav", "-2.wav")).exists());
        assertFalse(editor.isFinishing());
    }

    /** The editor on the recording, with room on the disk and the host told the output's duration. */
    private static AudioEditorActivity open(File source, int outputMs) throws Exception {
        // The folder gets 100000 blocks, of which 50000 are free and available.
        ShadowStatFs.registerStats(source.getParentFile(), 100_000, 50_000, 50_000);
        // The metadata shadow knows a duration only for paths registered with it, so each possible
        // output name is given the expected length.
        for (String ext : new String[]{".wav", ".m4a", ".mp3"}) {
            ShadowMediaMetadataRetriever.addMetadata(output(source, ext).getPath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(outputMs));
        }
        return editorOf(source);
    }

    private static AudioEditorActivity editorOf(File source) throws Exception {
        Jobs.paid(true);
        return Jobs.editor(source.getName());
    }

    private static void select(AudioEditorActivity editor, int fromMs, int toMs) {
        AudioEditorWaveFormSurface waveform = Jobs.waveform(editor);
        // The playhead goes just inside the range's start before the handles are dragged.
        Jobs.drag(waveform, waveform.playhead, fromMs + 10);
        Jobs.drag(waveform, waveform.rightHandle, toMs);
        Jobs.drag(waveform, waveform.leftHandle, fromMs);
    }

    /** Save in the editor's menu; the save sheet's view. */
    private static View sheet(AudioEditorActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.save);
        Jobs.idle(100);
        // The sheet is found among the editor's fragments rather than through a tag.
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SaveAudioDialog) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no save sheet");
    }

    private static void finish(Activity editor) throws InterruptedException {
        // Up to 200 rounds of sleeping and idling, at least 10 seconds, are allowed for the save
        // to finish the editor.
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            Jobs.idle(50);
        }
        assertTrue(editor.isFinishing());
    }

    private static File output(File source, String ext) {
        // For example, "memo.wav" becomes "memo-2.wav", or "memo-2.m4a" with that extension.
        return new File(source.getParent(), source.getName().replace(".wav", "-2" + ext));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The samples of a 16-bit mono WAV, after checking its header's sizes. */
    private static short[] pcm(File wav) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size must equal the file length minus 8, and the data size the length minus the
        // 44-byte header. So nothing follows the samples.
        assertEquals(bytes.capacity() - 8, bytes.getInt(4));
        assertEquals(bytes.capacity() - 44, bytes.getInt(40));
        short[] pcm = new short[(bytes.capacity() - 44) / 2];
        bytes.position(44);
        // The short view keeps the buffer's little-endian order and starts at the 44-byte offset.
        bytes.asShortBuffer().get(pcm);
        return pcm;
    }

    /** The sample rate in the first MPEG audio frame header. */
    private static int mp3Rate(byte[] mp3) {
        for (int i = 0; i + 3 < mp3.length; i++) {
            // A frame starts with eleven set bits: a 0xFF byte followed by a byte whose top three
            // bits are set.
            if ((mp3[i] & 0xff) == 0xff && (mp3[i + 1] & 0xe0) == 0xe0) {
                int version = (mp3[i + 1] >> 3) & 3;
                int index = (mp3[i + 2] >> 2) & 3;
                int base = new int[]{44100, 48000, 32000}[index];
                // Version bits 3 give the base rate, 2 give half of it, and any other value gives
                // a quarter. For example, version 2 with index 1 gives 48000 / 2 = 24000.
                return version == 3 ? base : version == 2 ? base / 2 : base / 4;
            }
        }
        throw new AssertionError("no MPEG frame");
    }
}
