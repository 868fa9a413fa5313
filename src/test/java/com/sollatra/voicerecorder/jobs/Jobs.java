package com.sollatra.voicerecorder.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sollatra.voicerecorder.AppStart;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Location;
import com.sollatra.voicerecorder.ui.editor.AudioEditorActivity;
import com.sollatra.voicerecorder.ui.views.AudioEditorWaveFormSurface;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.consent.RecordingDatabase;

/** What the editing, conversion and map jobs start from: recordings as a user has them, and the app's screens. */
final class Jobs {

    static final int RATE = 8000;

    private Jobs() {
    }

    /** The user owns the "ads_unlock" purchase in the store (null: the store is back to unavailable). */
    static void paid(boolean paid) {
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, paid
                ? Collections.singletonList(new Purchase(Collections.singletonList("ads_unlock"),
                        Purchase.PurchaseState.PURCHASED, 1L, "token", true, false))
                : null);
    }

    private static int count;

    /**
     * A mono 16-bit WAV of the given seconds in the recordings folder, named after the given base and numbered
     * (the app's database outlives a test), whose samples in second s hold 1000 * (s + 1), and its database row;
     * the host learns the file's duration and PCM track.
     */
    static File recording(String base, int seconds, String category, String bookmarks, Location location)
            throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        String name = base + "_" + (++count) + ".wav";
        File file = new File(Utils.getRecordingsFolder(context), name);
        file.getParentFile().mkdirs();
        ByteBuffer pcm = ByteBuffer.allocate(seconds * RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < seconds * RATE; i++) {
            pcm.putShort((short) (1000 * (i / RATE + 1)));
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.capacity()).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.capacity());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm.array());
        }
        RecordingDatabase.getInstance(context).insertRecording(file, seconds, name, category, bookmarks, -1, false,
                null, location);

        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", RATE, 1);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L);
        ShadowMediaExtractor.addTrack(source, format, pcm.array());
        return file;
    }

    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for background work to post back, as time passes on a device. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle(100);
        }
    }

    /** The app from its launcher, with the recordings tab shown and loaded. */
    static Activity recordingsTab() throws Exception {
        Activity main = AppStart.launch();
        ((ViewPager) main.findViewById(R.id.root_layout)).setCurrentItem(1);
        settle();
        return main;
    }

    /** Taps the details action of the list row showing the given file name and returns the sheet. */
    static DialogFragment details(Activity main, String name) throws Exception {
        RecyclerView list = null;
        for (Fragment page : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (page.getView() != null && page.getView().findViewById(R.id.recycler_view) != null
                    && page.getView().findViewById(R.id.recycler_view).isShown()) {
                list = page.getView().findViewById(R.id.recycler_view);
            }
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            android.widget.TextView text = row.findViewById(R.id.name);
            if (text != null && text.getText().toString().equals(name.replaceFirst("\\.[^.]*$", ""))) {
                row.findViewById(R.id.vertical_menu).performClick();
                idle(500);
                for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                    if (f instanceof DialogFragment) {
                        return (DialogFragment) f;
                    }
                }
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** A paid user's way into the editor: the recordings tab, the row's details, Edit. */
    static AudioEditorActivity editor(String name) throws Exception {
        Activity main = recordingsTab();
        details(main, name).getView().findViewById(R.id.edit).performClick();
        AudioEditorActivity editor = (AudioEditorActivity) AppStart.follow(main);
        idle(100);
        return editor;
    }

    static AudioEditorWaveFormSurface waveform(Activity editor) {
        return editor.findViewById(R.id.audio_editor);
    }

    /** Drags a marker of the editor's waveform (playhead or handle) to the given time, as a finger does. */
    static void drag(AudioEditorWaveFormSurface waveform, AudioEditorWaveFormSurface.TimeMarker marker, int toMs) {
        AudioEditorWaveFormSurface.TimeMarker target = waveform.new TimeMarker();
        target.milliseconds = toMs;
        float y = waveform.getHeight() / 2f;
        float from = marker.getPixelX();
        long t = SystemClock.uptimeMillis();
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, target.getPixelX() + 0.01f, y, 0));
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, target.getPixelX() + 0.01f, y, 0));
        idle(50);
    }

    /** Clicks the drawer row with the given title. */
    static void drawerRow(Activity main, String title) {
        ListView drawer = main.findViewById(R.id.drawer_view);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item != null && title.equals(((app.drawer.DrawerItem) item).title)) {
                drawer.performItemClick(null, i, i);
                idle(500);
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }
}
