/*
 * Runs one audio recording at a time as an Android service and keeps the user informed while it
 * runs. A start request from onStartCommand or the binder queues a RecordingTask on a
 * single-thread executor. That task checks permissions and free space, rebuilds the recorder from
 * saved preferences and starts it. The recorder then reports back through onStateChanged,
 * onPaused, onResumed and onError, which rebuild the foreground notification and drive a
 * once-a-second loop on the main thread that checks length, storage and silence. Each stop path
 * (binder, receivers, storage limit, error, destroy) saves the file: it is renamed if needed,
 * stored as a Record and announced by broadcast. Clients reach the service through RecorderBinder,
 * and the shared isBound and startId fields decide whether a stop also ends the service.
 */
package com.sollatra.voicerecorder.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.appwidget.WidgetControler;
import com.sollatra.voicerecorder.appwidget.WidgetSmallControler;
import com.sollatra.voicerecorder.core.RecorderController;
import com.sollatra.voicerecorder.core.RecorderSession;
import com.sollatra.voicerecorder.core.StorageMonitor;
import com.sollatra.voicerecorder.model.Location;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.PlayerActivity;
import com.sollatra.voicerecorder.ui.tasks.LocationDecodeWorker;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.NotesDatabase;
import app.consent.RecordManager;
import app.consent.SettingsStore;
import app.ipc.IRecordService;
import app.recorder.FileNameUtils;
import app.recorder.LocationTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordService extends Service implements RecorderSession.RecordingCallback, RecorderController.RecorderListener {

    /**
     * Fixed ID, so a second long-recording notice replaces the first instead of stacking. The
     * foreground notification uses ID 1, and the other alerts use 1002 and 1004.
     */
    private static int longRecordingNotificationId = 1001;

    public static int noSoundNotificationId = 1004;
    /**
     * Static, so the count carries across service instances in the same process. It starts at 2
     * and goes up after each finished notification, so each finished file gets its own entry.
     * showSavedNotification and cancelNotification use the value minus one, which is the most
     * recent entry.
     */
    private static int finishedNotificationId = 2;
    /**
     * Static and set by configureRecorder from the format code. A format outside 1, 4, 5 and 6
     * leaves the value from the previous recording in place. renameRecording stores it in each
     * Record.
     */
    private static String mimeType = "audio/wav";
    private NotificationManager notificationManager;
    /**
     * The last built foreground notification. Every stop path sets it to null before dropping
     * foreground.
     */
    private Notification ongoingNotification;
    /**
     * Opened in onCreate, closed in onDestroy, and handed to each LocationTracker.
     */
    private NotesDatabase resourceManager;
    /**
     * The inverse of the USE_SD_CARD preference. configureRecorder sets it and RecordingTask
     * passes it to startRecording.
     */
    private boolean useInternalStorage = true;
    private FirebaseAnalytics analytics;
    /**
     * Cached builder for the ongoing notification. A null value makes the next
     * updateOngoingNotification build it again with fresh actions and call startForeground.
     * Callers null it on every state change because addAction appends to the existing actions.
     */
    private NotificationCompat.Builder ongoingBuilder;
    /**
     * Shared by showStorageWarning and showStorageFullNotification. Whichever method creates it
     * fixes its channel and icon. showStorageFullNotification nulls it after use.
     */
    private NotificationCompat.Builder alertBuilder;
    /**
     * Format code chosen by configureRecorder after normalization; RecorderBinder.getFormat
     * returns it.
     */
    private int format;
    private boolean isStopping = false;
    /**
     * Holds the most recent storage alert posted under storageWarningNotificationId.
     */
    private Notification lastNotification;
    private boolean wasStarted = false;
    /**
     * From DISABLE_NOTIFICATION_PREFERENCE. It suppresses only the finished and saved
     * notifications; monitor alerts still appear.
     */
    private boolean notificationsDisabled = false;

    /**
     * Set once and never cleared in this class, so the long-recording notice appears at most once
     * per service instance.
     */
    private boolean longRecordingWarned = false;
    private static int storageWarningNotificationId = 1002;
    /**
     * Cleared by the first low-storage warning, so later ticks below 1800 seconds do not warn
     * again.
     */
    private boolean storageWarningPending = true;

    private WidgetControler widgetController = WidgetControler.getInstance();

    /**
     * Created once per instance and returned by every onBind.
     */
    private final IBinder binder = new RecorderBinder(this);

    private WidgetSmallControler smallWidgetController = WidgetSmallControler.getInstance();
    private LocationTracker locationTracker = null;
    private SharedPreferences sharedPrefs;
    /**
     * A no-argument controller, so getState and the other getters work before the first start.
     * configureRecorder replaces it with a configured controller on each start.
     */
    private RecorderController recorder = new RecorderController();
    /**
     * Reset, checked for space and given the new output path by each RecordingTask.
     */
    private StorageMonitor storageMonitor = new StorageMonitor();
    /**
     * The ID from the latest onStartCommand. Android's stopSelf(int) stops the service only if
     * this is still the newest start ID, so a stop that races a newer start request leaves the
     * service running.
     */
    private int startId = -1;
    /**
     * Set by onBind and cleared by onUnbind. While it is true, the stop paths drop foreground but
     * keep the service alive for the bound client.
     */
    private boolean isBound = false;
    private boolean commandStarted = false;
    /**
     * Turned off by showNoSoundNotification, so silence is reported at most once per instance.
     */
    private boolean noSoundCheckEnabled = true;
    private RecordingTask recordingTask = null;
    /**
     * Main-looper handler. It runs statusUpdater and shows the toasts posted from the executor
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so queued start tasks run one after another and off the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Shows the battery-optimization notice once, after 2760 elapsed seconds (46 minutes), only
     * while state is 1 and no client is bound.
     */
    private void checkLongRecording() {
        if (longRecordingWarned) {
            return;
        }
        if (recorder == null || getState() != 1) {
            return;
        }
        if (isBound) {
            return;
        }
        if (recorder.getElapsedSeconds() >= 2760) {
            longRecordingWarned = true;
            showLongRecordingNotification();
        }
    }

    /**
     * statusUpdater calls this about once a second. Four ticks in a row with an average level of
     * 0, taken while state is 1 and isPaused() is false, show the notice.
     * showNoSoundNotification then turns the check off for this instance.
     */
    private void checkSilence() {
        if(!noSoundCheckEnabled) return;
        if (recorder.getState() == 1 && !recorder.isPaused()) {
            // The counter resets on any nonzero tick. For example, levels 0, 0, 0, 5, 0 leave it
            // at 1, not 4.
            if (recorder.getAverageLevel() == 0) silenceCounter++;
            else silenceCounter = 0;
            if (silenceCounter >= 4) {
                showNoSoundNotification();
            }
        }
    }

    /**
     * Storage passes if Utils.isStorageAvailable() is true or WRITE_EXTERNAL_STORAGE is granted.
     * RECORD_AUDIO must be granted in every case.
     */
    private boolean hasPermissions() {
        return (Utils.isStorageAvailable() || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on every tick. It estimates the remaining seconds from the elapsed time, stops and
     * saves at 60 or fewer, and warns once between 61 and 1800.
     */
    private void checkRemainingTime() {
        // The file is attached lazily, for the case where RecordingTask has not set it yet.
        if (storageMonitor.recordingFile == null) {
            storageMonitor.setRecordingFile(getCurrentFilePath());
        }
        long remainingSeconds = storageMonitor.estimateRemainingSeconds(getRecordingTime());
        if (remainingSeconds <= 60) {
            recorder.stopRecording();
            saveRecording(false, new SettingsStore(getBaseContext()).getDefaultCategory());
            // A warning level of 1 selects the maximum-file-size text; any other level selects the
            // out-of-space text.
            showStorageFullNotification(storageMonitor.getWarningLevel() == 1);
        } else {
            if (remainingSeconds <= 1800) {
                if (storageWarningPending && storageMonitor.getWarningLevel() != 1) {
                    storageWarningPending = false;
                    // Counts the minutes left before the 60-second stop margin, rounded up. For
                    // example, 1000 s gives (1000 - 60) / 60 = 15.67, shown as 16. No warning
                    // appears at warning level 1, since the file-size limit is reported when
                    // recording stops.
                    showStorageWarning((int) Math.ceil((remainingSeconds - 60) / 60.0));
                }
            }
        }
    }

    /**
     * Reads every recording preference and builds a new RecorderController from them. The order of
     * these steps matters: RecordingTask calls this just before startRecording, and onStateChanged
     * later reads the sharedPrefs set here. Integer.valueOf throws NumberFormatException on a
     * stored value that is not numeric.
     */
    private void configureRecorder() {
        // MODE_MULTI_PROCESS rereads the file, so settings written by another process are seen.
        sharedPrefs = this.getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_MULTI_PROCESS);
        int format = Integer.valueOf(FileNameUtils.normalizeFormat(sharedPrefs.getString("FORMAT_PREFERENCE", "4")));
        int bitRate = Integer.valueOf(sharedPrefs.getString("BIT_RATE_PREFERENCE", "128"));
        // The bit-rate preference holds a bit rate in kbps for compressed formats and a sample
        // rate for format 5. For example, "128" with format 5 becomes 44100, and "44100" with
        // format 4 becomes 128.
        if (format != 5 && bitRate > 1000) {
            bitRate = 128;
        } else if (format == 5 && bitRate < 1000) {
            bitRate = 44100;
        }
        String fileBaseName = sharedPrefs.getString("PREFIX_PREFERENCE", this.getString(R.string.default_prefix));
        this.notificationsDisabled = sharedPrefs.getBoolean("DISABLE_NOTIFICATION_PREFERENCE", false);
        int audioSource = Integer.valueOf(sharedPrefs.getString("AUDIO_SOURCE_PREFERENCE", "0"));
        // Stereo needs both premium status and the preference; otherwise one channel is used.
        boolean enableStereo = new SettingsStore(this).isPremium() && sharedPrefs.getBoolean("STEREO_RECORDING_ENABLE_PREFERENCE", false);
        boolean skipSilence = sharedPrefs.getBoolean("SKIP_SILENCE_PREFERENCE", false);
        int adjustGain = sharedPrefs.getInt("ADJUST_GAIN_PREFERENCE", 0);
        useInternalStorage = !sharedPrefs.getBoolean("USE_SD_CARD", false);
        int gainControl = sharedPrefs.getInt("GAIN_CONTROL", -1);
        int noise = sharedPrefs.getInt("NOISE_REDUCTION", -1);
        int echo = sharedPrefs.getInt("ECHO_CANCELER", -1);
        recorder = new RecorderController(getApplicationContext(), format, bitRate, enableStereo ? 2 : 1, audioSource, this);
        recorder.setListener(this);
        recorder.configureRecording(skipSilence, gainControl, noise, echo, adjustGain);
        recorder.setFileBaseName(fileBaseName);
        if (format == 1) {
            mimeType = "audio/3gpp";
        } else if (format == 4) {
            mimeType = "audio/aac";
        } else if (format == 5) {
            mimeType = "audio/wav";
        } else if (format == 6) {
            mimeType = "audio/mp3";
        }
        this.format = format;
    }

    /**
     * The analytics event is logged even when the monitor setting hides the notification.
     */
    private void showLongRecordingNotification() {
        analytics.logEvent("long_recording", null);
        if (!new SettingsStore(getApplicationContext()).shouldShowRecordingMonitor()) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(RecordService.this, "Voice_Recorder_monit_channel");
        builder.setContentTitle("Long Recording Detected");
        builder.setContentText("On some devices recording longer than 1 hour with screen off may be interrupted by system due to battery optimization system. Please open the app from time to time, when recording long notes.");
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText("On some devices recording longer than 1 hour with screen off may be interrupted by system due to battery optimization system. Please open the app from time to time, when recording long notes.")
                .setBigContentTitle("Long Recording Detected"));
        builder.setSmallIcon(R.drawable.ic_notify_timer);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        Notification longRecordingNotification = builder.build();
        notificationManager.notify(longRecordingNotificationId, longRecordingNotification);
    }

    /**
     * Posts at maximum priority on the high-importance monitor channel. Request code 2 with
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that the storage alerts created for
     * the same MainActivity intent.
     */
    private void showNoSoundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(RecordService.this, "Voice_Recorder_monit_channel");
        builder.setContentTitle(getString(R.string.notification_no_sound_detected));
        builder.setContentText(getString(R.string.notification_no_sound_detected_description));
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(getString(R.string.notification_no_sound_detected_description)));
        builder.setColor(Color.rgb(1, 133, 119));
        builder.setSmallIcon(R.drawable.ic_notification_mic_off);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setAutoCancel(true);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        Notification noSoundNotification = builder.build();
        notificationManager.notify(noSoundNotificationId, noSoundNotification);
        noSoundCheckEnabled = false;
    }

    /**
     * Only the text changes between calls. The builder keeps the finished channel and no-storage
     * icon it was created with.
     */
    private void showStorageWarning(int minutes) {
        if (alertBuilder == null) {
            alertBuilder = new NotificationCompat.Builder(RecordService.this, "Voice_Recorder_finished_channel");
            alertBuilder.setContentTitle(getString(R.string.app_name));
            alertBuilder.setColor(Color.rgb(1, 133, 119));
            alertBuilder.setSmallIcon(R.drawable.ic_notification_nostorage);
            alertBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            alertBuilder.setAutoCancel(true);
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alertBuilder.setContentIntent(pendingIntent);
        }
        alertBuilder.setContentText(getString(R.string.notification_storage_warning, minutes));
        lastNotification = alertBuilder.build();
        notificationManager.notify(storageWarningNotificationId, lastNotification);
    }

    /**
     * If a warning built alertBuilder first, this notice reuses that builder's channel and icon
     * instead of the monitor channel set up below.
     */
    private void showStorageFullNotification(boolean capacityReached) {
        if (alertBuilder == null) {
            alertBuilder = new NotificationCompat.Builder(RecordService.this, "Voice_Recorder_monit_channel");
            alertBuilder.setContentTitle(getString(R.string.app_name));
            alertBuilder.setColor(Color.rgb(1, 133, 119));
            alertBuilder.setSmallIcon(R.drawable.ic_notification_mic_off);
            alertBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            alertBuilder.setAutoCancel(true);
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alertBuilder.setContentIntent(pendingIntent);
        }
        alertBuilder.setContentText(capacityReached ? "Recording has stopped because the file has reached its maximum size." : "There is no more space available. Recording is stopped now.");
        alertBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(capacityReached ? "Recording has stopped because the file has reached its maximum size." : "There is no more space available. Recording is stopped now.")
                .setBigContentTitle(getString(R.string.app_name)));
        lastNotification = alertBuilder.build();
        // Dropped so that an alert in a later recording starts from a fresh builder.
        alertBuilder = null;
        // Shares the warning's ID, so it replaces any pending low-storage warning.
        notificationManager.notify(storageWarningNotificationId, lastNotification);
        analytics.logEvent("avoid_storage_exceed", null);
    }

    /**
     * Reads the category from a separate private preferences file, falling back to
     * R.string.records. The CLICK and STOP receivers and onDestroy use this method; the other stop
     * paths use SettingsStore.
     */
    private String getDefaultCategory() {
        return getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).getString("com.first75.voicerecorder2.DEFAULT_CATEGORY", getString(R.string.records));
    }

    /**
     * Posts only when an output file exists on disk and notifications are enabled. A tap opens
     * PlayerActivity with the file's absolute path, and the ID advances after each post.
     */
    private void showFinishedNotification() {
        File outputFile = recorder.getOutputFile();
        if (outputFile != null && outputFile.exists() && !notificationsDisabled) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(RecordService.this, "Voice_Recorder_finished_channel");
            builder.setContentTitle(outputFile.getName());
            builder.setContentText(getString(R.string.record_completed));
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setPriority(Notification.PRIORITY_LOW);
            builder.setAutoCancel(true);
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(PlayerActivity.EXTRA_DATA, outputFile.getAbsolutePath());
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
            Notification finishedNotification = builder.build();
            notificationManager.notify(finishedNotificationId, finishedNotification);
            finishedNotificationId++;
        }
    }

    /**
     * Consecutive silent ticks, read and updated only by checkSilence.
     */
    int silenceCounter = 0;
    // Refreshes the ongoing notification and runs the periodic checks; reschedules itself while recording.
    private Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            // Holds the service lock, as do onPaused, onResumed and onStateChanged when they null
            // and rebuild ongoingBuilder, so a tick never works on a builder that is being
            // replaced.
            synchronized (RecordService.this) {
                // Runs first because it posts the next tick; a check below that stops the
                // recording then ends the loop through onStateChanged.
                updateOngoingNotification();
                checkLongRecording();
                checkRemainingTime();
                refreshRecordingState();
                checkSilence();
            }
        }
    };

    /**
     * For STATE_CHANGED the state pair goes into extras; for ON_ERROR the state argument carries
     * the error code; any other action gets no extras. Both widget controllers are told the action
     * after the broadcast.
     */
    private void broadcastState(String action, int state, int oldState) {
        Intent statusIntent = new Intent(action);
        if (action.equals("com.first75.voicerecorder2.STATE_CHANGED")) {
            statusIntent.putExtra("com.first75.voicerecorder2.NEW_STATE", state);
            statusIntent.putExtra("com.first75.voicerecorder2.OLD_STATE", oldState);
        } else if (action.equals("com.first75.voicerecorder2.ON_ERROR")) {
            statusIntent.putExtra("com.first75.voicerecorder2.ERROR_CODE", state);
        }
        sendBroadcast(statusIntent);
        widgetController.onRecordingStateChanged(this, action);
        smallWidgetController.onRecordingStateChanged(this, action);
    }

    /**
     * Does nothing for a zero-length recording. Otherwise it passes the file's current base name
     * to renameRecording, which writes the Record, and then sends SAVED. SAVED is sent whatever
     * renameRecording returns.
     */
    private void saveRecording(boolean saveAs, String category) {
        if (recorder.getDurationMs() == 0L) {
            return;
        }
        String baseName = FileNameUtils.removeExtension(recorder.getOutputFile().getName());
        renameRecording(baseName, category);
        broadcastSaved(saveAs);
    }

    /**
     * Reads the output file after renameRecording, so the name and path reflect any rename.
     * SAVED_ASK carries the caller's saveAs flag.
     */
    private void broadcastSaved(boolean saveAs) {
        Intent saveIntent = new Intent("com.first75.voicerecorder2.SAVED");
        saveIntent.putExtra("com.first75.voicerecorder2.SAVED_NAME", recorder.getOutputFile().getName());
        saveIntent.putExtra("com.first75.voicerecorder2.SAVED_DATA", recorder.getOutputFile().getAbsolutePath());
        saveIntent.putExtra("com.first75.voicerecorder2.SAVED_ASK", saveAs);
        sendBroadcast(saveIntent);
    }

    /**
     * Stopping first fixes the duration that saveRecording checks and stores. Foreground is
     * dropped afterwards, and the service stops only when no client is bound.
     */
    private void stopAndSave(boolean saveAs, String category) {
        recorder.stopRecording();
        saveRecording(saveAs, category);
        ongoingNotification = null;
        stopForeground(true);
        if (!isBound) stopSelf(startId);
    }

    /**
     * Reuses the most recent finished-notification ID, so it replaces that entry rather than
     * adding one.
     */
    private void showSavedNotification(String title, String path) {
        if (notificationsDisabled) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(RecordService.this, "Voice_Recorder_finished_channel");
        builder.setContentTitle(title);
        builder.setContentText(getString(R.string.record_completed));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setAutoCancel(true);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PlayerActivity.EXTRA_DATA, path);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        Notification finishedNotification = builder.build();
        notificationManager.notify(finishedNotificationId - 1, finishedNotification);
    }

    /**
     * Refreshes the foreground notification once a second while state is 1, and reschedules
     * statusUpdater.
     */
    private void updateOngoingNotification() {
        int state = this.recorder.getState();
        boolean isActive = state == 1;
        // Rebuilds only after a caller nulled the builder. The rebuild adds the actions, the
        // receiver and the startForeground call.
        if (ongoingBuilder == null) {
            ongoingBuilder = new NotificationCompat.Builder(RecordService.this, "Voice_Recorder_channel");
            ongoingBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            ongoingBuilder.setOnlyAlertOnce(true);
            ongoingBuilder.setSmallIcon(R.drawable.ic_notify);
            ongoingBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon));

            // Registered at most once per instance, on the first rebuild with state 1. It is not
            // exported, so only this app's broadcasts reach it.
            if (state == 1 && controlReceiver == null) {
                controlReceiver = new ControlReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.first75.voicerecorder2.STOP_RECORDING");
                intentFilter.addAction("com.first75.voicerecorder2.PAUSE_RECORDING");
                try {
                    ContextCompat.registerReceiver(this, controlReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (state == 1 || this.recorder.isPaused()) {
                ongoingBuilder.setContentTitle(getString(R.string.app_name));
                ongoingBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
                Intent pauseIntent = new Intent("com.first75.voicerecorder2.PAUSE_RECORDING");
                pauseIntent.setPackage(getPackageName());
                // Both actions use request code 0. Their intents differ by action, so Android
                // keeps them as separate PendingIntents.
                PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
                // One PAUSE action toggles. Its label shows "resume" when isPaused() is true
                // and "Pause" otherwise.
                if (this.recorder.isPaused()) {
                    ongoingBuilder.addAction(R.drawable.ic_notification_play, getString(R.string.notification_resume), pausePendingIntent);
                } else {
                    ongoingBuilder.addAction(R.drawable.ic_notification_pause, "Pause", pausePendingIntent);
                }
                Intent stopIntent = new Intent("com.first75.voicerecorder2.STOP_RECORDING");
                stopIntent.setPackage(getPackageName());
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
                ongoingBuilder.addAction(R.drawable.ic_notification_stop, "Stop", stopPendingIntent);
            }
            // On this call the click intent is replaced below by appIntent.
            Intent clickIntent = new Intent(this, MainActivity.class);
            clickIntent.putExtra("com.first75.voicerecorder2.CLICK", true);
            PendingIntent clickPendingIntent = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ongoingBuilder.setContentIntent(clickPendingIntent);
            ongoingNotification = ongoingBuilder.build();
            // The same ID 1 as the notify call below, so later updates change the foreground
            // notification in place.
            startForeground(1, ongoingNotification);
        }
        // Shows elapsed time while state is 1 and the final duration otherwise.
        long timeInSeconds;
        if (isActive) {
            timeInSeconds = this.recorder.getElapsedSeconds();
        } else {
            timeInSeconds = this.recorder.getDurationSeconds();
        }
        // Under an hour prints minutes and seconds, for example 125 s as "02:05". From an hour on
        // it prints hours and minutes, for example 3725 s as "1h 2m".
        String timeText = timeInSeconds < 3600L ? String.format("%02d:%02d", timeInSeconds / 60L, timeInSeconds % 60L) : String.format("%dh %dm", timeInSeconds / 3600L, timeInSeconds % 3600L / 60L);
        ongoingBuilder.setContentText(timeText);

        Intent appIntent = new Intent(this, MainActivity.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appIntent.putExtra("com.first75.voicerecorder2.NEW_STATE", state);
        // FLAG_UPDATE_CURRENT rewrites the extras of the existing request-code-0 PendingIntent, so
        // a tap always carries the current state.
        PendingIntent appPendingIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ongoingBuilder.setContentIntent(appPendingIntent);
        ongoingBuilder.setOngoing(true);
        ongoingNotification = ongoingBuilder.build();

        // Refreshes both widgets on every call, including each one-second tick.
        widgetController.onRecordingStateChanged(this, "");
        smallWidgetController.onRecordingStateChanged(this, "");
        if (isActive) {
            // The notification is posted only while state is 1; in any other state the previous
            // one stays on screen.
            if (ongoingNotification != null) {
                notificationManager.notify(1, ongoingNotification);
            }
            // One loop only: the calls from start, pause and resume would otherwise add a loop each.
            mainHandler.removeCallbacks(statusUpdater);
            mainHandler.postDelayed(statusUpdater, 1000L);
        }
    }

    /**
     * Moves the output file to name plus its extension in the same folder and records it. It
     * returns null, with no Record written, when the target already exists or the rename fails.
     */
    private String renameRecording(String name, String category) {
        String extension = FileNameUtils.getExtension(recorder.getOutputFile().getAbsolutePath());
        String newName = recorder.getOutputFile().getParent() + "/" + name + extension;
        File newFile = new File(newName);
        // A target path that contains the current path, as happens when the name is unchanged,
        // skips the rename but still writes the Record.
        if (!newFile.getAbsolutePath().contains(recorder.getOutputFile().getAbsolutePath())) {
            if (newFile.exists()) {
                return null;
            }
            if (!recorder.getOutputFile().renameTo(newFile)) {
                return null;
            }
        }
        ongoingNotification = null;
        // Switched before the Record is built, so the stored path, and later the SAVED broadcast,
        // point at the new file.
        recorder.setOutputFile(newFile);
        RecordManager recordManager = RecordManager.getInstance(getApplicationContext());
        // The duration is stored as a string of whole seconds, and the current time serves as the
        // creation time.
        Record record = new Record(name, System.currentTimeMillis(), "" + recorder.getDurationSeconds(), recorder.getOutputFile().getAbsolutePath(), mimeType, 0L, 0L);
        record.storage = category;
        record.bookmarks = Utils.serializePins(recorder.pins);
        if (locationTracker != null) {
            // Without a tracker the Record gets an empty Location. LocationDecodeWorker is queued
            // after every save.
            record.location = locationTracker.getLocation();
        } else {
            record.location = new Location();
        }
        recordManager.saveRecord(record);
        LocationDecodeWorker.enqueue(getApplicationContext());
        return newFile.getAbsolutePath();
    }

    /**
     * Registered in onCreate for the CLICK and UPDATE_WIDGET actions.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.first75.voicerecorder2.STOP_RECORDING".equals(action)) {
                recorder.stopRecording();
            } else if ("com.first75.voicerecorder2.CLICK".equals(action)) {
                // Follows the same steps as stopAndSave, but only while state is 1, and takes its
                // category from getDefaultCategory.
                if (recorder.getState() == 1) {
                    Toast.makeText(context, getString(R.string.record_completed), Toast.LENGTH_SHORT).show();
                    recorder.stopRecording();
                    saveRecording(false, getDefaultCategory());
                    ongoingNotification = null;
                    stopForeground(true);
                    if (!isBound) stopSelf(startId);
                }
            } else if ("com.first75.voicerecorder2.PAUSE_RECORDING".equals(action)) {
                if (recorder.isPaused()) {
                    recorder.resumeRecording();
                } else {
                    recorder.pauseRecording();
                }
            } else if ("com.first75.voicerecorder2.UPDATE_WIDGET".equals(action)) {
                // Both widget providers ask; each updates its own widgets with its own layout.
                widgetController.onRecordingStateChanged(RecordService.this, "");
                smallWidgetController.onRecordingStateChanged(RecordService.this, "");
            }
        }
    };

    /**
     * Returns count zeros when there is no recorder. A negative count throws
     * NegativeArraySizeException.
     */
    public int[] getWaveform(int count) {
        if (recorder == null) {
            return new int[count];
        }
        return recorder.getWaveform(count);
    }

    /**
     * Null unless state is 1.
     */
    public String getRecordingPath() {
        if (recorder.getState() != 1) {
            return null;
        }
        return recorder.getOutputFile().getAbsolutePath();
    }

    /**
     * The empty string when no file is set. checkRemainingTime passes this value to the storage
     * monitor.
     */
    public String getCurrentFilePath() {
        if (recorder.getOutputFile() != null) {
            return recorder.getOutputFile().getAbsolutePath();
        }
        return "";
    }

    public void startRecordingTask() {
        // Skips the start while a task is queued or executing, or while state is already 1.
        if (recordingTask != null && recordingTask.running.get()) {
            return;
        }
        // Checks the current recorder, which may still be the unconfigured one from before the
        // first start.
        if (getState() == 1) {
            return;
        }
        recordingTask = new RecordingTask();
        executor.execute(recordingTask);
    }

    /**
     * Runs on the executor thread. It calls configureRecorder, which replaces the recorder field
     * that the binder and the main thread read.
     */
    private class RecordingTask implements Runnable {
        // True from the moment the task is queued until run() ends.
        private AtomicBoolean running = new AtomicBoolean(true);

        public RecordingTask() {
        }

        @Override
        public void run() {
            running.set(true);
            FirebaseCrashlytics.getInstance().log("Preparing recordings");
            boolean started = false;
            if (!hasPermissions()) {
                // Toasts need a looper thread, so the errors are posted to the main handler.
                mainHandler.post(this::showPermissionError);
            } else {
                // Reset before the space check, so the estimate is not based on the previous
                // recording's file.
                storageMonitor.reset();
                if (storageMonitor.hasEnoughSpace()) {
                    configureRecorder();
                    started = recorder.startRecording(useInternalStorage, getBaseContext());
                    if (started) {
                        // Gives the monitor the new file, so checkRemainingTime measures growth
                        // from the start.
                        storageMonitor.setRecordingFile(recorder.getOutputFile().getAbsolutePath());
                    }
                } else {
                    mainHandler.post(this::showNoDiskSpaceError);
                }
            }
            // Each failure, whether permission, space or start, drops foreground and stops the
            // service unless a client is bound.
            if (!started) {
                stopForeground(true);
                if (!isBound) {
                    stopSelf(startId);
                }
            }
            running.set(false);
        }

        private void showNoDiskSpaceError() {
            Toast.makeText(getApplicationContext(), "No disk space available", Toast.LENGTH_SHORT).show();
        }

        private void showPermissionError() {
            Toast.makeText(getApplicationContext(), "No permission to start recording. Open app and allow to access storage and record audio.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A rebuild swaps the Pause action for Resume, and the broadcast reports state 1 for both new
     * and old.
     */
    @Override
    public void onPaused() {
        synchronized (this) {
            ongoingBuilder = null;
            updateOngoingNotification();
        }
        broadcastState("com.first75.voicerecorder2.STATE_CHANGED", 1, 1);
    }

    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };

    /**
     * State 1 rebuilds the notification, which starts the one-second loop, and restarts location
     * tracking. State 0 ends the loop and tracking and drops foreground. Every change is
     * broadcast.
     */
    @Override
    public void onStateChanged(int newState, int oldState) {
        if (newState == 1) {
            synchronized (RecordService.this) {
                ongoingBuilder = null;
                updateOngoingNotification();
            }
            FirebaseCrashlytics.getInstance().log("Recording started");
            // sharedPrefs is set in configureRecorder, which RecordingTask runs before
            // startRecording. Location needs paid access and the INCLUDE_LOCATION preference, and
            // an earlier recording's tracker goes with it.
            if (locationTracker != null) {
                locationTracker.stop();
                locationTracker = null;
            }
            // The INCLUDE_LOCATION flag is read from the sharedPrefs loaded by configureRecorder.
            if (new SettingsStore(this).isPremium() && sharedPrefs.getBoolean("INCLUDE_LOCATION", false)) {
                locationTracker = new LocationTracker(resourceManager, getApplicationContext());
                locationTracker.start();
            }
        } else if (newState == 0) {
            // The one-second loop ends with the recording, also when one of its own checks stopped it.
            mainHandler.removeCallbacks(statusUpdater);
            // Location updates end with the recording; the save still reads the last place.
            if (locationTracker != null) {
                // The tracker is kept, so renameRecording can still read its last location during
                // the save.
                locationTracker.stop();
            }
            messageHandler.sendEmptyMessage(1);
            ongoingNotification = null;
            stopForeground(true);
            // The finished notification and the analytics event appear only when the recording
            // moved from state 1 to 0.
            if (oldState == 1) {
                FirebaseCrashlytics.getInstance().log("Recording finished");
                showFinishedNotification();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "p1");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Recording Completed");
                // Logs the final duration in whole seconds from the stopped recorder.
                bundle.putInt("recording_duration", recorder.getDurationSeconds());
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
        broadcastState("com.first75.voicerecorder2.STATE_CHANGED", newState, oldState);
    }

    /**
     * A rebuild swaps the Resume action back to Pause.
     */
    @Override
    public void onResumed() {
        synchronized (this) {
            ongoingBuilder = null;
            updateOngoingNotification();
        }
        broadcastState("com.first75.voicerecorder2.STATE_CHANGED", 1, 1);
    }

    /**
     * While state is still 1, it saves what the recorder has under the SettingsStore category. In
     * every case it drops foreground and broadcasts ON_ERROR with the code and an old state of -1,
     * and the service stops only when unbound.
     */
    @Override
    public void onError(int errorCode) {
        if (recorder.getState() == 1) {
            analytics.logEvent("recording_error", null);
            FirebaseCrashlytics.getInstance().log("Recording finished after issue");
            saveRecording(false, new SettingsStore(getBaseContext()).getDefaultCategory());
        }
        ongoingNotification = null;
        stopForeground(true);
        broadcastState("com.first75.voicerecorder2.ON_ERROR", errorCode, -1);
        if (!isBound) {
            stopSelf(startId);
        }
    }

    /**
     * Marks the service as bound, so the stop paths keep it alive for the client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        isBound = true;
        return binder;
    }

    /**
     * Sets up the notification manager, the database and analytics, then registers the CLICK and
     * UPDATE_WIDGET receiver as not exported.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        resourceManager = new NotesDatabase(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.first75.voicerecorder2.CLICK");
        intentFilter.addAction("com.first75.voicerecorder2.UPDATE_WIDGET");
        ContextCompat.registerReceiver(this, actionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Android 8.0 and later need these channels to exist before any notification is posted to
        // their IDs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Voice_Recorder_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // The channel for finished recordings and storage warnings: low importance, no lights
            // or vibration, but with a badge.
            NotificationChannel finishedChannel = new NotificationChannel("Voice_Recorder_finished_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            finishedChannel.enableLights(false);
            finishedChannel.enableVibration(false);
            finishedChannel.setShowBadge(true);

            // The channel for long-recording, no-sound and storage-full alerts: high importance,
            // with lights and vibration.
            NotificationChannel monitorChannel = new NotificationChannel("Voice_Recorder_monit_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            monitorChannel.enableLights(true);
            monitorChannel.enableVibration(true);
            monitorChannel.setShowBadge(false);
            monitorChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(finishedChannel);
            notificationManager.createNotificationChannel(monitorChannel);
        }
    }

    /**
     * Stops location updates, saves a recording still in state 1, closes the database, and removes
     * both receivers.
     */
    @Override
    public void onDestroy() {
        if (locationTracker != null) {
            locationTracker.stop();
        }
        if (getState() == 1) {
            recorder.stopRecording();
            saveRecording(false, getDefaultCategory());
        }
        resourceManager.close();
        stopForeground(true);
        // A single try block covers both calls: if actionReceiver fails to unregister,
        // controlReceiver is skipped. The catch also absorbs the failure when controlReceiver was
        // never registered.
        try {
            unregisterReceiver(actionReceiver);
            unregisterReceiver(controlReceiver);
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }

    /**
     * The EXTRA_START value toggles recording: in state 1 it stops and saves, in state 0 it queues
     * a start, and any other state is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        this.startId = startId;
        // START_STICKY lets Android restart the service with a null intent, which only updates
        // startId here.
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().getString("com.first75.voicerecorder2.START_SERVICE", "").equals("com.first75.voicerecorder2.EXTRA_START")) {
                if (recorder.getState() == 1) {
                    Toast.makeText(this, getString(R.string.record_completed), Toast.LENGTH_SHORT).show();
                    recorder.stopRecording();
                    saveRecording(false, new SettingsStore(getBaseContext()).getDefaultCategory());
                    ongoingNotification = null;
                    stopForeground(true);
                    if (!isBound) stopSelf(this.startId);
                } else if (recorder.getState() == 0) {
                    startRecordingTask();
                }
            }
        }
        commandStarted = true;
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        // The service stays in the foreground after unbinding only in states 1 and 5; any other
        // state stops it.
        if (recorder.getState() != 1 && recorder.getState() != 5) {
            stopForeground(true);
            stopSelf(this.startId);
        }
        return true;
    }

    // Binder handed to clients; holds the service weakly.
    static class RecorderBinder extends IRecordService.Stub {
        /**
         * get() returns null once the service is collected. Only getAverageLevel and isPaused
         * catch the resulting exception, returning 0 or false.
         */
        WeakReference<RecordService> serviceRef;

        RecorderBinder(RecordService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public int getAverageLevel() {
            try {
                // A collected service throws NullPointerException here, which the catch turns into
                // 0.
                return serviceRef.get().recorder.getAverageLevel();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public void stopAndSave(boolean saveAs, String category) {
            // Delegates to the service's private stopAndSave; the service stops only if no client
            // is bound.
            serviceRef.get().stopAndSave(saveAs, category);
        }

        @Override
        public int getPinCount() {
            return serviceRef.get().getPinCount();
        }

        @Override
        public int getState() {
            return serviceRef.get().getState();
        }

        @Override
        public int getElapsedSeconds() {
            // Returns elapsed recording seconds from the recorder, through getRecordingTime.
            return serviceRef.get().getRecordingTime();
        }

        @Override
        public int[] getWaveformData(int samples) {
            return serviceRef.get().getWaveform(samples);
        }

        @Override
        public String getCurrentFilePath() {
            return serviceRef.get().getCurrentFilePath();
        }

        @Override
        public String getPinsSummary() {
            return serviceRef.get().recorder.getPinsSummary();
        }

        @Override
        public int getSampleRate() {
            return serviceRef.get().recorder.getSampleRate();
        }

        @Override
        public void resumeRecording() {
            // Resume and pause act directly on the recorder; the notification is updated by the
            // onResumed and onPaused callbacks.
            serviceRef.get().recorder.resumeRecording();
        }

        @Override
        public void pauseRecording() {
            serviceRef.get().recorder.pauseRecording();
        }

        @Override
        public void cancelFinishedNotification() {
            // Only the most recent one.
            serviceRef.get().cancelNotification();
        }

        @Override
        public void setMaxDuration(int maxDuration) {
        }

        @Override
        public void startRecording(int format, String extension) {
            // Both arguments are ignored; the task reads the format from the settings.
            serviceRef.get().startRecordingTask();
        }

        @Override
        public String getCurrentFileName() {
            // The empty string when no output file exists yet.
            if (serviceRef.get().recorder.getOutputFile() != null) {
                return serviceRef.get().recorder.getOutputFile().getName();
            }
            return "";
        }

        @Override
        public void setSampleRate(int val) {
        }

        @Override
        public void addPin(int writtenMillis) {
            // The pin is in seconds, rounded to a tenth. For example, 12345 becomes 123 and then
            // 12.3.
            serviceRef.get().recorder.addPin((Math.round(writtenMillis / 100f) / 10f));
        }

        @Override
        public boolean isPaused() {
            try {
                // A collected service throws here, and the exception is swallowed, giving false.
                return serviceRef.get().recorder.isPaused();
            } catch (Exception ignored) {

            }
            return false;
        }

        @Override
        public String getRecordingPath() {
            // Null unless state is 1.
            return serviceRef.get().getRecordingPath();
        }

        @Override
        public int getFormat() {
            // The configured format code.
            return serviceRef.get().format;
        }

        @Override
        public int getWrittenMillis() {
            // Returns the recorder's written-millisecond count, through the service's
            // getWrittenMillis.
            return serviceRef.get().getWrittenMillis();
        }

        @Override
        public int getDurationSeconds() {
            // Returns whole seconds from the recorder.
            return serviceRef.get().recorder.getDurationSeconds();
        }

        @Override
        public void showSavedNotification(String fileName, String filePath) {
            // Replaces the most recent finished notification with the given title and path.
            serviceRef.get().showSavedNotification(fileName, filePath);
        }
    }

    private void refreshRecordingState() {
        if (recorder.getState() == 1) {
            this.recorder.isPaused();
        }
    }

    private void cancelNotification() {
        notificationManager.cancel(finishedNotificationId - 1);
    }

    /**
     * Returns the recorder's written-millisecond count; binder clients use it when adding pins.
     */
    public int getWrittenMillis() {
        return recorder.getWrittenMillis();
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Returns 0 when there is no recorder; otherwise it returns the number of pins stored so far.
     */
    public int getPinCount() {
        return recorder != null ? recorder.pins.size() : 0;
    }

    public boolean isPaused() {
        return this.recorder.isPaused();
    }

    public int getRecordingTime() {
        return recorder.getElapsedSeconds();
    }

    public int getState() {
        return recorder.getState();
    }

    /**
     * Handles the Stop and Pause actions of the ongoing notification.
     */
    public class ControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.first75.voicerecorder2.STOP_RECORDING")) {
                // Saves only while state is 1, but drops foreground in every case, so a Stop tap
                // while paused in another state still clears the notification.
                if (recorder.getState() == 1) {
                    Toast.makeText(context, getString(R.string.record_completed), Toast.LENGTH_SHORT).show();
                    recorder.stopRecording();
                    saveRecording(false, getDefaultCategory());
                }
                ongoingNotification = null;
                stopForeground(true);
                if (!isBound) stopSelf(startId);
            } else if (intent.getAction().equals("com.first75.voicerecorder2.PAUSE_RECORDING")) {
                // Toggles the pause state, as the single Pause/Resume action requires.
                if (recorder.isPaused()) {
                    recorder.resumeRecording();
                } else {
                    recorder.pauseRecording();
                }
            }
        }
    }

    /**
     * Null until updateOngoingNotification registers it on the first rebuild with state 1.
     */
    private ControlReceiver controlReceiver;
}
