package com.sollatra.voicerecorder;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * The app's Application for the tests (robolectric.properties): each test is a new start of the app's process, so
 * the app's static state is set back to what a new process has before VoiceRecorder.onCreate runs. Robolectric keeps
 * one class loader for all tests, so without this a singleton would keep the Context and data of an earlier test.
 */
public class TestVoiceRecorder extends VoiceRecorder {

    private static final Object[][] PROCESS_STATE = {
            {"app.consent.RecordingDatabase", "instance", null},
            {"app.consent.RecordManager", "instance", null},
            {"app.ads.AdProvider", "instance", null},
            {"app.recorder.ServiceBinder", "service", null},
            {"app.recorder.ServiceBinder", "connections", new HashMap<>()},
            {"app.dialogs.RecordingDetailsSheet", "cachedView", null},
            {"app.editor.SaveAudioDialog", "audioSession", null},
            {"com.sollatra.voicerecorder.ui.SplashActivity", "firstLaunch", true},
            {"com.sollatra.voicerecorder.ui.PlayerActivity", "playlist", null},
            {"com.sollatra.voicerecorder.ui.PlayerActivity", "currentRecord", null},
            {"com.sollatra.voicerecorder.appwidget.WidgetControler", "instance", null},
            {"com.sollatra.voicerecorder.appwidget.WidgetControler", "recording", false},
            {"com.sollatra.voicerecorder.appwidget.WidgetSmallControler", "instance", null},
            {"com.sollatra.voicerecorder.appwidget.WidgetSmallControler", "recording", false},
            {"com.sollatra.voicerecorder.core.RecorderController", "outputFile", null},
    };

    @Override
    public void onCreate() {
        try {
            for (Object[] state : PROCESS_STATE) {
                Field field = Class.forName((String) state[0]).getDeclaredField((String) state[1]);
                field.setAccessible(true);
                field.set(null, state[2]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        initialized.set(false);
        super.onCreate();
    }
}
