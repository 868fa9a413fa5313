/*
 * Application entry point that sets up the recording database and Firebase when the process
 * starts. Only in the main app process, or when the process name cannot be found, it checks
 * whether RecordService is already running and passes that flag to RecordManager through the
 * startupQueue background runner. It also installs a crash handler that marks the crash in
 * SettingsStore and then hands the exception to the handler that was installed before it.
 */
package com.sollatra.voicerecorder;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;
import com.sollatra.voicerecorder.service.RecordService;

import app.consent.RecordManager;
import app.consent.RecordingDatabase;
import app.consent.SettingsStore;

import java.util.concurrent.atomic.AtomicBoolean;

import app.recorder.ThreadRunner;

public class VoiceRecorder extends Application {
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static final ThreadRunner startupQueue = new ThreadRunner();

    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Chains to the handler saved in defaultHandler. The crash flag is written first, and any
     * failure while writing it is swallowed so that the original handler still runs.
     */
    final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                recordCrash();
            } catch (Exception ignored) {
            }

            // onCreate saves defaultHandler before it installs this handler, so here it holds
            // whatever handler was there before.
            defaultHandler.uncaughtException(t, e);
        }

        private void recordCrash() {
            SettingsStore settings = new SettingsStore(getApplicationContext());
            settings.setAppException();
        }
    };

    /**
     * On API 28 and up the platform call gives the name directly. Older versions scan the running
     * processes for this pid, and the method returns null if no entry matches or the lookup
     * throws.
     */
    @Nullable
    private String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return Application.getProcessName();

        try {
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                int pid = android.os.Process.myPid();
                if (info.pid == pid)
                    return info.processName;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;
        // Integer.MAX_VALUE asks for every running service, so a match anywhere in the list
        // counts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RecordingDatabase.initialize(this);
        FirebaseApp.initializeApp(this);

        // A process whose name differs from the package name skips the recording-state check,
        // while a null name is treated as the main process.
        String processName = getProcessName(this);
        if (processName == null || processName.equals(getPackageName())) {
            // The service check runs here on the calling thread, and only its boolean result goes
            // to the background task.
            final boolean isServiceRunning = isServiceRunning(this, RecordService.class);
            startupQueue.runInBackground(() -> updateRecordingState(isServiceRunning));
        }

        // The current handler is saved before it is replaced, so that crashHandler can chain to
        // it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    private void updateRecordingState(boolean refreshIfConnected) {
        RecordManager.getInstance(getApplicationContext()).refreshIfConnected(refreshIfConnected);
    }
}
