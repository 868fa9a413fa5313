package com.sollatra.voicerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import app.consent.RecordManager;

import com.android.billingclient.api.BillingClient;
import com.sollatra.voicerecorder.appwidget.WidgetControler;
import com.sollatra.voicerecorder.core.StorageMonitor;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's Application for the tests (robolectric.properties): each test is a new start of the app's process, so
 * the app's static state is set back to what a new process has before VoiceRecorder.onCreate runs. Robolectric keeps
 * one class loader for all tests, so without this a singleton would keep the Context and data of an earlier test.
 * The work the start queues (a recordings load) then finishes before the test goes on, as it does on a device long
 * before a user acts, so it does not race the recordings a test makes.
 */
public class TestVoiceRecorder extends VoiceRecorder {

    private static final Object[][] PROCESS_STATE = {
            {"app.consent.RecordingDatabase", "instance", null},
            {"app.consent.RecordManager", "instance", null},
            {"app.ads.AdProvider", "instance", null},
            {"app.recorder.ServiceBinder", "service", null},
            {"app.recorder.ServiceBinder", "connections", new HashMap<>()},
            {"app.editor.SaveAudioDialog", "audioSession", null},
            {"com.sollatra.voicerecorder.ui.SplashActivity", "firstLaunch", true},
            {"com.sollatra.voicerecorder.ui.PlayerActivity", "playlist", null},
            {"com.sollatra.voicerecorder.ui.PlayerActivity", "currentRecord", null},
            {"com.sollatra.voicerecorder.appwidget.WidgetControler", "instance", null},
            {"com.sollatra.voicerecorder.appwidget.WidgetControler", "recording", false},
            {"com.sollatra.voicerecorder.appwidget.WidgetSmallControler", "instance", null},
            {"com.sollatra.voicerecorder.appwidget.WidgetSmallControler", "recording", false},
            {"com.sollatra.voicerecorder.core.RecorderController", "outputFile", null},
            // Material's snackbar queue: an earlier test's snackbar, whose timeout went with that test, would hold it.
            {"com.google.android.material.snackbar.SnackbarManager", "snackbarManager", null},
            // The device's output rate, which a test may have changed.
            {"com.sollatra.voicerecorder.jobs.HostAudioSystem", "primaryOutputSampleRate", 48000},
    };

    @Override
    public void onCreate() {
        try {
            for (Object[] state : PROCESS_STATE) {
                Field field = Class.forName((String) state[0]).getDeclaredField((String) state[1]);
                field.setAccessible(true);
                field.set(null, state[2]);
            }
            // The large widget's size estimate follows one file.
            Field sizeEstimator = WidgetControler.class.getDeclaredField("sizeEstimator");
            sizeEstimator.setAccessible(true);
            sizeEstimator.set(null, new StorageMonitor());
            // FileProvider keeps the folders it resolved for the first application it served.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        initialized.set(false);
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, null);
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, null);
        super.onCreate();

        CountDownLatch queued = new CountDownLatch(1);
        startupQueue.runInBackground(queued::countDown);
        try {
            queued.await(10, TimeUnit.SECONDS);
            Field loading = RecordManager.class.getDeclaredField("loading");
            loading.setAccessible(true);
            for (int i = 0; i < 1000 && loading.getBoolean(RecordManager.getInstance(this)); i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
