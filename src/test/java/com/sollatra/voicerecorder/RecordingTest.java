package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.SaveActivity;

import app.consent.RecordingDatabase;
import app.ipc.RecordService2;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recording from the record page: start, live page, pause, stop and save, in each format and with the options. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private MainActivity main;

    @Before
    public void setUp() {
        Mic.install();
    }

    @Test
    public void recordPageRecordsWavShowsItLiveAndOpensTheSaveScreen() throws Exception {
        Mic.settings().putString("FORMAT_PREFERENCE", "5").putString("BIT_RATE_PREFERENCE", "16000").commit();
        start();
        Mic.pass(1300);

        assertEquals("00:01", shown(main.findViewById(R.id.timer)));
        assertEquals("Recording #1.wav", ((TextView) main.findViewById(R.id.record_info)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stop).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flag).getVisibility());
        assertTrue(service().getSampleRate() == 1000);

        main.findViewById(R.id.start).performClick();
        Mic.waitFor(() -> state() == 0);
        Mic.pass(500);

        File file = new File(main.getExternalFilesDir("Recordings"), "Recording #1.wav");
        ByteBuffer wav = wav(file);
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        int dataBytes = wav.getInt(40);
        assertEquals(file.length() - 44, dataBytes);
        assertTrue(dataBytes >= 32000);
        assertEquals(1000, peak(wav));
        String[] row = row(file);
        assertEquals("Recording #1", row[0]);
        assertEquals(dataBytes / 32000 * 1000 + "", row[1]);
        assertEquals("Recordings", row[2]);
        Intent save = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("Recording #1.wav", save.getStringExtra("_full_name"));
        assertEquals(file.getAbsolutePath(), save.getStringExtra("_path"));
        assertEquals(dataBytes / 32000, save.getIntExtra("_duration", -1));
        assertEquals(5, save.getIntExtra("_format", -1));
        assertEquals(View.GONE, main.findViewById(R.id.stop).getVisibility());
    }

    private void start() throws Exception {
        main = (MainActivity) AppStart.launch();
        main.findViewById(R.id.start).performClick();
        Mic.waitFor(() -> state() == 1);
    }

    private RecordService2 service() {
        return main.getRecorderService();
    }

    private int state() {
        try {
            return service().getState();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** The text a view draws. */
    static String shown(View view) {
        String[] drawn = {null};
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn[0] = text;
            }
        };
        view.draw(canvas);
        return drawn[0];
    }

    static ByteBuffer wav(File file) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals("WAVE", new String(wav.array(), 8, 4));
        return wav;
    }

    static int peak(ByteBuffer wav) {
        int peak = 0;
        for (int i = 44; i + 1 < wav.limit(); i += 2) {
            peak = Math.max(peak, Math.abs(wav.getShort(i)));
        }
        return peak;
    }

    /** _title, _duration, _category, _bookmarks, _favourite, _lat, _long of the recording's row. */
    static String[] row(File file) {
        try (Cursor c = RecordingDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery(
                        "select _title, _duration, _category, _bookmarks, _favourite, _lat, _long from recordings where _data = ?",
                        new String[] {file.getAbsolutePath()})) {
            assertTrue("row for " + file, c.moveToFirst());
            String[] row = new String[7];
            for (int i = 0; i < 7; i++) {
                row[i] = c.getString(i);
            }
            return row;
        }
    }
}
