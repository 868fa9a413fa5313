/*
 * Robolectric tests of the recording service's notifications. These cover the ongoing one (id 1)
 * with Pause and Stop actions, the finished notification that opens the player, and the alerts for
 * no sound (1004), low and full storage (1002) and a long recording (1001). Tests start recording
 * from the main screen, or in one case from a home-screen widget. They advance time with Mic.pass
 * or the main looper and read posted notifications through the shadow NotificationManager. state()
 * and paused() query the bound service and turn RemoteException into AssertionError, so they can
 * sit inside Mic.waitFor lambdas.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.sollatra.voicerecorder.appwidget.WidgetSmallControler;
import com.sollatra.voicerecorder.service.RecordService;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.PlayerActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The recording's notifications: ongoing with pause and stop, finished, and the alerts while recording. */
@RunWith(RobolectricTestRunner.class)
public class RecordNotificationTest {

    private MainActivity main;

    @Before
    public void setUp() {
        Mic.install();
        // Every test records 16000 Hz WAV, which the storage arithmetic in the low-storage test
        // depends on.
        Mic.settings().putString("FORMAT_PREFERENCE", "5").putString("BIT_RATE_PREFERENCE", "16000").commit();
    }

    @Test
    public void ongoingNotificationPausesResumesAndStopsIntoTheFinishedOne() throws Exception {
        start();
        Notification ongoing = notification(1);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Pause", ongoing.actions[0].title);
        assertEquals("Stop", ongoing.actions[1].title);

        // Sending the action's PendingIntent is how Pause is tapped; the test waits for the paused
        // state and then a short pass before the notification is read again.
        ongoing.actions[0].actionIntent.send();
        Mic.waitFor(() -> paused());
        Mic.pass(100);
        // While paused, the first action carries the resume label, and it reads Pause again after
        // resuming.
        assertEquals(main.getString(R.string.notification_resume), notification(1).actions[0].title);
        notification(1).actions[0].actionIntent.send();
        Mic.waitFor(() -> !paused());
        Mic.pass(100);
        assertEquals("Pause", notification(1).actions[0].title);

        Mic.pass(1000);
        // Stop is action 1; afterwards the ongoing notification is cancelled and the file has its
        // row.
        notification(1).actions[1].actionIntent.send();
        Mic.waitFor(() -> state() == 0);
        Mic.pass(500);
        assertNull(notification(1));
        File file = new File(main.getExternalFilesDir("Recordings"), "Recording #1.wav");
        assertEquals("Recording #1", RecordingTest.row(file)[0]);
        assertEquals(main.getString(R.string.record_completed), ShadowToast.getTextOfLatestToast());
        // Drains every started activity: stopping from the notification must not open
        // SaveActivity.
        for (Intent opened; (opened = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertTrue(opened.getComponent() == null || !opened.getComponent().getClassName().endsWith("SaveActivity"));
        }
        // The finished notification is found by its title, the file name with extension; its
        // content intent opens PlayerActivity with the absolute path in EXTRA_DATA.
        Notification finished = finished("Recording #1.wav");
        Intent open = shadowOf(finished.contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), open.getStringExtra(PlayerActivity.EXTRA_DATA));
    }

    @Test
    public void noSoundAlertComesAfterFourSilentSecondsEvenAfterAPause() throws Exception {
        start();
        notification(1).actions[0].actionIntent.send();
        Mic.pass(300);
        notification(1).actions[0].actionIntent.send();
        // From here on the microphone reads silence.
        Mic.peak = 0;
        Mic.pass(2500);
        // At 2.5 s of silence no alert is posted yet; by 5.5 s it is, which brackets the four
        // seconds.
        assertNull(notification(1004));
        Mic.pass(3000);
        assertEquals(main.getString(R.string.notification_no_sound_detected),
                notification(1004).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void lowStorageWarnsThenFullStorageStopsAndSavesOnce() throws Exception {
        // About 9 minutes of 16 kHz mono WAV are left: a warning, once.
        // The rate estimate settles first: the host's microphone delivers half-second reads, so early on the file
        // can lag the recorder's clock by a read.
        start();
        Mic.pass(6500);
        // 9 × 60 × 32000 is 17,280,000 bytes, or 4218 whole blocks of 4096, with 64 blocks on top;
        // the warning may give anything from 4 to 9 minutes.
        Mic.freeBlocks(64 + 9 * 60 * 32000 / 4096);
        Mic.pass(1500);
        String warning = notification(1002).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(warning, warning.matches("Storage almost full: about [4-9] minutes of recording left"));

        // 50 blocks above the same 64 is 204,800 bytes, about 6.4 s at 32000 bytes a second, so
        // the service stops by itself and id 1002 switches to the full-storage text.
        Mic.freeBlocks(64 + 50);
        Mic.waitFor(() -> state() == 0);
        Mic.pass(2500);
        assertEquals("There is no more space available. Recording is stopped now.",
                notification(1002).extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(RecordingTest.row(new File(main.getExternalFilesDir("Recordings"), "Recording #1.wav")));
        // Counts broadcasts whose action ends in .SAVED; exactly one means stopping for space
        // saves the file once.
        long saved = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction() != null && intent.getAction().endsWith(".SAVED")).count();
        assertEquals(1, saved);
    }

    @Test
    public void longRecordingAlertComesOnceAfter46MinutesWithNoScreenBound() throws Exception {
        // Started from the home-screen widget: no screen of the app is bound to the service.
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget's record button starts the service by intent; no activity binds to it, so the
        // test builds and starts the service from that intent itself.
        int widget = widgets.createWidget(WidgetSmallControler.class, R.layout.widget_small);
        widgets.getViewFor(widget).findViewById(R.id.record_view).performClick();
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Mic.waitFor(() -> service.get().getState() == 1);

        // The recorder's clock (RecorderSession, instrumented in robolectric.properties) follows the looper's.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 2755 s is 45 min 55 s, and there is no alert yet; 10 s later, at 46 min 5 s, the alert
        // is there.
        looper.idleFor(Duration.ofSeconds(2755));
        assertNull(notification(1001));
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals("Long Recording Detected", notification(1001).extras.getString(Notification.EXTRA_TITLE));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);
        // After the alert is dismissed, five more minutes bring no repeat.
        looper.idleFor(Duration.ofMinutes(5));
        assertNull(notification(1001));
        // Destroying the service ends the recording that no activity owns.
        service.destroy();
    }

    /**
     * Launches the main screen, taps start, waits for state 1, then passes 100 ms so the ongoing
     * notification is posted before it is read.
     */
    private void start() throws Exception {
        main = (MainActivity) AppStart.launch();
        main.findViewById(R.id.start).performClick();
        Mic.waitFor(() -> state() == 1);
        Mic.pass(100);
    }

    /**
     * Returns null when nothing with that id is posted, which the tests use for "no alert yet".
     */
    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Finds a posted notification by its title extra; returns null if none matches.
     */
    static Notification finished(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    /**
     * The bound service's state: 1 while recording and 0 after stop, as the waits here use it.
     */
    private int state() {
        try {
            return main.getRecorderService().getState();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private boolean paused() {
        try {
            return main.getRecorderService().isPaused();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }
}
