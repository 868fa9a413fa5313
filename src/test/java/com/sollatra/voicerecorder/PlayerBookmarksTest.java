/*
 * Checks bookmarks in the player. Adding one at the current position stores it on the recording's
 * database row, the bookmarks sheet lists it and seeks to it, and removing a row in the sheet
 * removes it from the stored string. Stored bookmarks are semicolon-separated entries, each a
 * millisecond position followed by a second comma-separated number. Each test resets the host and
 * creates a 12-second recording before opening the player.
 */
package com.sollatra.voicerecorder;

import static com.sollatra.voicerecorder.MediaHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.sollatra.voicerecorder.ui.PlayerActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.consent.RecordingDatabase;

@RunWith(RobolectricTestRunner.class)
public class PlayerBookmarksTest {

    private File file;

    @Before
    public void setUp() throws Exception {
        MediaHost.reset();
        file = MediaHost.steady("memo.wav", 12);
    }

    private String stored() {
        // Reads the raw bookmark string straight from the database, so assertions see what was
        // persisted rather than what the screen shows.
        return RecordingDatabase.getInstance(MediaHost.app()).getRecording(file.getAbsolutePath()).bookmarks;
    }

    /** The bookmarks sheet opened from the player's Bookmarks button, its rows laid out. */
    private static ListView openSheet(PlayerActivity player) {
        // Clicks the Bookmarks button, then idles so the sheet dialog is showing before it is
        // fetched as the latest dialog.
        clickText(player.getWindow().getDecorView(), "Bookmarks");
        idle(100);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.listview);
        // The list is measured and laid out at a fixed 1080 by 2000 size so ListView creates its
        // row views; getChildAt only returns rows that layout has made.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    /**
     * Walks the tree depth first and clicks every Button whose text equals the given text exactly;
     * views that are neither such a Button nor a ViewGroup end the recursion.
     */
    private static void clickText(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void aBookmarkAddedAtThePositionIsSavedAndSeeksFromTheSheet() throws Exception {
        PlayerActivity player = MediaHost.open(file);
        // Pauses first, so the position chosen on the slider does not advance before the bookmark
        // is taken.
        player.findViewById(R.id.action_button).performClick();
        Slider slider = player.findViewById(R.id.progressBar1);
        // A quarter of the way along the 12-second track: 0.25 × 12000 = 3000 ms, the position the
        // stored bookmark must carry.
        float x = slider.getTrackSidePadding() + slider.getTrackWidth() * 0.25f;
        MediaHost.touch(slider, MotionEvent.ACTION_DOWN, x);
        MediaHost.touch(slider, MotionEvent.ACTION_UP, x);
        idle(100);

        // The flag menu item adds a bookmark at the current position.
        shadowOf(player).clickMenuItem(R.id.flag);
        assertEquals("3000,1", stored());

        // Moves away to 9000 ms, so the later check at 3000 proves that the row click seeked.
        MediaHost.player().seekTo(9000);
        ListView list = openSheet(player);
        // The row shows the bookmark time as mm:ss, so 3000 ms reads 00:03.
        assertEquals("00:03", ((TextView) list.getChildAt(0).findViewById(R.id.current)).getText().toString());
        list.getChildAt(0).performClick();
        idle(100);

        assertEquals(3000, MediaHost.player().getCurrentPosition());
        // Picking a row also dismisses the sheet.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aBookmarkRemovedInTheSheetIsRemovedFromTheRecording() throws Exception {
        // Two bookmarks are seeded before opening, so the sheet starts with two rows.
        RecordingDatabase.getInstance(MediaHost.app()).updateBookmarks(file.getAbsolutePath(), "1500,0;7000,1");
        PlayerActivity player = MediaHost.open(file);

        ListView list = openSheet(player);
        assertEquals(2, list.getChildCount());
        // The first row's menu button removes that row's bookmark, leaving only the 7000 entry.
        list.getChildAt(0).findViewById(R.id.menu_button).performClick();
        idle(100);

        assertEquals("7000,1", stored());
    }
}
