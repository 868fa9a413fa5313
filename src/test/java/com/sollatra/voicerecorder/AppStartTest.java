/*
 * Launches the app through AppStart, which answers dialogs and permission requests and follows
 * hand-overs to other activities. It checks that the app ends on MainActivity with its recorder
 * service bound and a two-page pager on its first page.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.sollatra.voicerecorder.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherLeadsThroughThePermissionNoteToTheMainScreenWithTheRecorderBound() throws Exception {
        Activity activity = AppStart.launch();

        assertEquals(MainActivity.class, activity.getClass());
        MainActivity main = (MainActivity) activity;
        assertNotNull(main.getRecorderService());
        ViewPager pager = main.findViewById(R.id.root_layout);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
    }
}
