/*
 * Drives the recording screen by talking to a remote IRecordService that it obtains from the host
 * MainActivity. Button presses go through onButtonClick; starting a recording passes through
 * startRecording's state and storage checks, then RecordTask, then applyOutputFormat, which calls
 * service.startRecording with a format code and a file extension. The service reports back through
 * broadcasts handled by recorderReceiver, which route state changes to onStateChanged and a
 * finished save to a PostSaveTask posted on the handler. While the service state is 1, a 100 ms
 * loop refreshes the elapsed-time text. mainActivity is assigned in onActivityCreated, and the
 * later lifecycle callbacks rely on it, so they must run after it.
 */
package app.dialogs;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import app.ads.AdSlot;
import app.ads.RecorderAdHolder;
import app.animation.ButtonAnimator;
import app.consent.SettingsStore;
import app.ipc.IRecordService;
import app.recorder.FileNameUtils;
import app.recorder.PermissionUtils;
import app.tasks.PostSaveTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.core.StorageMonitor;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.views.PerformanceTextView;
import com.sollatra.voicerecorder.ui.views.RecordingWaveFormSurface;
import com.sollatra.voicerecorder.utils.TextFormatUtils;
import com.sollatra.voicerecorder.utils.Utils;

public class RecordFragment extends Fragment {

    //output file
    private String mimeType = "audio/*";
    /**
     * Static, so every instance shares it. applyPreferences overwrites it from the bit-rate
     * preference before passing it to the service.
     */
    private static int sampleRate = 22050;

    private MainActivity mainActivity;
    private ButtonAnimator buttonAnimator;
    private RecordTask recordTask;
    private RecordingWaveFormSurface waveFormSurface;

    private ImageButton startButton, stopButton, flagButton;
    private TextView infoText;
    private PerformanceTextView timerView;
    private String fileName = "";
    /**
     * Starts at 0, so the first flag press always passes the 4000 ms check.
     */
    private long lastFlagTime = 0;
    View rootView;
    AdSlot adController;


    /**
     * Bound to the looper of the thread that creates the fragment. The timer loop and the delayed
     * post-save task both run there and touch views.
     */
    final Handler handler = new Handler();
    /**
     * updateTimer posts this runnable again while a session is active, which turns it into a
     * polling loop.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                updateTimer();
            } catch (RemoteException e) {
                //do nothing
            }
        }
    };

    /**
     * Kept in a field so that onPause can cancel a post-save task that is still waiting for its
     * 400 ms delay.
     */
    private PostSaveTask postSaveTask = null;

    private void startRecording() {
        final IRecordService service = mainActivity.getRecorderService();
        try {
            // state 1: a recording session is active
            if (service.getState() == 1) {
                return;
            }
        } catch (RemoteException e) {

        }

        try {
            // The external storage must be mounted and StorageMonitor must report enough space;
            // otherwise a message is shown and the screen is refreshed. The catch covers the
            // RemoteException that refreshState can throw.
            StorageMonitor storageMonitor = new StorageMonitor();
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                mainActivity.showMessage("No external storage available");
                refreshState();
                return;
            } else if (!storageMonitor.hasEnoughSpace()) {
                mainActivity.showMessage("There is not enough available storage to start the recording.");
                refreshState();
                return;
            }
        } catch (RemoteException e) {
            return;
        }
        try {
            // Starts the recording off the main thread. The catch below runs the same start on the
            // calling thread if execute throws.
            recordTask.execute();
        } catch (Exception e) {
            // fall back to applying the output format on this thread
            applyOutputFormat();
        }
    }

    /**
     * Counts consecutive presses made while the service is null. The first such press raises it to
     * 1 and is ignored. The second raises it to 2, records an exception and shows a message. Any
     * press made while the service is present resets it to 0.
     */
    int retryCount = 0;

    public void onButtonClick(int id) {
        if (!isAdded()) {
            return;
        }
        IRecordService service = mainActivity.getRecorderService();
        // This only logs an event and asks for authentication. It does not return, so the press is
        // still handled below.
        if (mainActivity.accessLocked) {
            Bundle params = new Bundle();
            params.putBoolean("serviceNull", service == null);
            mainActivity.analytics.logEvent("failed_bind_service_result", params);
            mainActivity.checkAuthentication();
        }
        if (service == null) {
            if (++retryCount < 2)
                return;
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Service is dead - failed to start the recording"));
            mainActivity.showMessage("Recording Service failure. Please restart the app.");
            return;
        }
        retryCount = 0;

        switch (id) {
            case R.id.start:
                // Request code 81 identifies the permission request. A press made without the
                // permission ends here.
                if (!PermissionUtils.checkRecordPermission(getActivity(), true, 81))
                    return;
                try {
                    mainActivity.saveLastCategory();
                    // While a session is active, the start button stops it and saves it under the
                    // default category instead of starting a new one.
                    if (service.getState() == 1) {
                        service.stopAndSave(true, new SettingsStore(mainActivity).getDefaultCategory());
                        return;
                    }
                    startRecording();
                } catch (RemoteException e) {

                }
                break;

            case R.id.stop:
                try {
                    // The stop button pauses or resumes an active session and starts one when none
                    // is active.
                    if (service.getState() == 1)
                        toggleRecording();
                    else
                        startRecording();
                } catch (RemoteException e) {
                }

                break;

            case R.id.flag:
                long currentTime = System.currentTimeMillis();
                // Presses are ignored for 4000 ms after the last accepted one. For example, after
                // lastFlagTime = 10000, a press at 14000 is dropped (14000 >= 14000), while one at
                // 14001 is accepted.
                if (lastFlagTime + 4000 >= currentTime)
                    return;

                lastFlagTime = System.currentTimeMillis();
                // The pin appears on the waveform before the service call, so it stays visible
                // even if the service call fails. The service stores it at its current
                // written-millis position.
                waveFormSurface.addPin();
                try {
                    service.addPin(service.getWrittenMillis());
                } catch (RemoteException e) {

                }
                break;

            default:
        }
    }


    /**
     * All three actions need a live service. Broadcasts that arrive while it is null are dropped.
     */
    private BroadcastReceiver recorderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IRecordService service = mainActivity.getRecorderService();
            if (service == null) {
                return;
            }
            switch (intent.getAction()) {
                case "com.first75.voicerecorder2.STATE_CHANGED":
                    // Both states default to 0 when the extra is absent. The old state is read
                    // through getExtras(), which must therefore be non-null.
                    int newState = intent.getIntExtra("com.first75.voicerecorder2.NEW_STATE", 0);
                    int oldState = intent.getExtras().getInt("com.first75.voicerecorder2.OLD_STATE");
                    onStateChanged(newState, oldState);
                    break;

                case "com.first75.voicerecorder2.ON_ERROR":
                    int errorCode = intent.getIntExtra("com.first75.voicerecorder2.ERROR_CODE", 0);
                    onRecorderError(errorCode);
                    break;

                case "com.first75.voicerecorder2.SAVED":
                    String outputFileName = intent.getStringExtra("com.first75.voicerecorder2.SAVED_NAME");
                    String outputFilePath = intent.getStringExtra("com.first75.voicerecorder2.SAVED_DATA");
                    // An absent extra counts as a missing category, which sends the save down the
                    // PostSaveTask path.
                    boolean categoryMissing = intent.getBooleanExtra("com.first75.voicerecorder2.SAVED_ASK", true);
                    if (outputFileName == null)
                        return;

                    if (infoText != null && mimeType != null)
                        infoText.setText("");
                    if (waveFormSurface != null)
                        waveFormSurface.reset();
                    try {
                        // Post-save work needs a non-empty name, a path, and getState() == 0
                        // (no active session).
                        if (!outputFileName.isEmpty() && outputFilePath != null && service.getState() == 0) {
                            // The service's details are read now, while the service still holds
                            // them, and the task runs 400 ms later on the handler. Otherwise a
                            // toast confirms the save and the category picker is opened with null
                            // arguments. The local sampleRate here shadows the static field.
                            if (categoryMissing) {
                                String originalFileName = service.getCurrentFileName();
                                int durationSeconds = service.getDurationSeconds();
                                int format = service.getFormat();
                                int sampleRate = service.getSampleRate();

                                postSaveTask = new PostSaveTask(originalFileName, outputFilePath, durationSeconds, format, sampleRate);
                                postSaveTask.setActivity(mainActivity);
                                handler.postDelayed(postSaveTask, 400);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.record_completed), Toast.LENGTH_SHORT).show();
                                mainActivity.selectCategoryForFile(null, null);
                            }

                        }
                    } catch (RemoteException e) {

                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a MainActivity. onStart, onResume and the receiver all dereference this
        // field.
        mainActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);
        // When the service is not bound yet, this set-up waits for a call to the public
        // setRecorderService.
        if (mainActivity.getRecorderService() != null)
            setRecorderService(mainActivity.getRecorderService());
        final SettingsStore settingsStore = new SettingsStore(mainActivity);
        if (settingsStore.shouldShowAds()) {
            final FrameLayout container = rootView.findViewById(R.id.native_container);
            // Posting delays ad creation until after this lifecycle call returns. showNativeAd
            // checks isAdded again because the fragment may have been detached by then.
            container.post(new Runnable() {
                @Override
                public void run() {
                    showNativeAd(container);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.record_fragment, menu);

        // Each menu icon is wrapped so DrawableCompat can tint it with the theme's buttonColor.
        // Items without icons are skipped.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(
                        drawable,
                        ContextCompat.getColor(mainActivity, Utils.getThemeResourceId(mainActivity, R.attr.buttonColor)));
                menu.getItem(i).setIcon(drawable);
            }
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_record, container, false);
        buttonAnimator = new ButtonAnimator(rootView.getContext());
        waveFormSurface = rootView.findViewById(R.id.microphone);
        startButton = rootView.findViewById(R.id.start);
        stopButton = rootView.findViewById(R.id.stop);
        flagButton = rootView.findViewById(R.id.flag);
        infoText = rootView.findViewById(R.id.record_info);
        timerView = rootView.findViewById(R.id.timer);
        try {
            // A new task is created with each view, and startRecording executes this instance.
            recordTask = new RecordTask();
        } catch (Exception e) {
        }

        LinearLayout linearLayout = rootView.findViewById(R.id.layout_container);
        LayoutTransition layoutTransition = new LayoutTransition();
        linearLayout.setLayoutTransition(layoutTransition);

        // Replaces the wildcard default with AAC. applyPreferences, run from onResume, may then
        // change it again.
        if (mimeType.equals("audio/*")) {
            mimeType = "audio/aac";
        }
        return rootView;
    }

    @Override
    public void onPause() {
        if (adController != null) {
            adController.pause();
        }
        // The timer loop and any pending post-save are cancelled while paused. onResume calls
        // refreshState, which restarts the loop if a session is active.
        handler.removeCallbacks(timerRunnable);
        if (postSaveTask != null)
            handler.removeCallbacks(postSaveTask);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adController != null) {
            adController.resume();
        }
        try {
            applyPreferences();
            refreshState();
            if (mainActivity != null && mainActivity.getRecorderService() != null) {
                updateButtons(mainActivity.getRecorderService().getState());
            }
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.first75.voicerecorder2.STATE_CHANGED");
        intentFilter.addAction("com.first75.voicerecorder2.ON_ERROR");
        intentFilter.addAction("com.first75.voicerecorder2.SAVED");
        // The receiver is registered here and unregistered in onStop, so the three broadcasts are
        // only handled while the fragment is started.
        mainActivity.registerReceiver(recorderReceiver, new IntentFilter(intentFilter));
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(timerRunnable);
        mainActivity.unregisterReceiver(recorderReceiver);
    }

    /**
     * Returns silently before onActivityCreated has set mainActivity. The button state is read
     * from mainActivity's service rather than from the argument.
     */
    public void setRecorderService(IRecordService recordService) {
        if (mainActivity == null)
            return;
        try {
            applyPreferences();
            if (waveFormSurface != null)
                waveFormSurface.setRecorder(recordService);
            updateInfo();
            refreshState();
            updateButtons(mainActivity.getRecorderService().getState());
        } catch (RemoteException e) {
        }
    }

    void applyOutputFormat() {
        try {
            // This 100 ms pause happens on the RecordTask thread, or on the calling thread in the
            // fallback path.
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IRecordService service = mainActivity.getRecorderService();
        //output file
        try {

            // Maps the MIME type to a format code and an extension. For example, "audio/aac" gives
            // 2 with ".aac", and "audio/mp3" also passes 2 but with ".mp3". An unknown type
            // throws, the catch below prints it, and nothing starts.
            if ("audio/AMR".equals(mimeType)) {
                service.startRecording(3, ".amr");
            } else if ("audio/3gpp".equals(mimeType)) {
                service.startRecording(1, ".3gpp");
            } else if ("audio/amr-wb".equals(mimeType)) {
                service.startRecording(4, ".amr");
            } else if ("audio/aac".equals(mimeType)) {
                service.startRecording(2, ".aac");
            } else if ("audio/wav".equals(mimeType)) {
                service.startRecording(0, ".wav");
            } else if ("audio/mp3".equals(mimeType)) {
                service.startRecording(2, ".mp3");
            } else {
                throw new IllegalArgumentException("Invalid output file type requested");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void applyPreferences() {
        SharedPreferences preferences = mainActivity.getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE);
        // Both preferences are stored as strings and the defaults are "4" (AAC) and "128". A
        // non-numeric value throws NumberFormatException, which is not caught here. A format
        // outside 1–6 leaves mimeType unchanged.
        int outputFormat = Integer.valueOf(preferences.getString("FORMAT_PREFERENCE", "4"));
        int quality = Integer.valueOf(preferences.getString("BIT_RATE_PREFERENCE", "128"));

        if (outputFormat == 1) {
            mimeType = "audio/3gpp";
        } else if (outputFormat == 2) {
            mimeType = "audio/AMR";
        } else if (outputFormat == 3) {
            mimeType = "audio/amr-wb";
        } else if (outputFormat == 4) {
            mimeType = "audio/aac";
        } else if (outputFormat == 5) {
            mimeType = "audio/wav";
        } else if (outputFormat == 6) {
            mimeType = "audio/mp3";
        }
        // For example, quality 44100 with format 4 becomes 128, quality 128 with format 5 becomes
        // 44100, and 44100 with format 5 stays as it is. A quality of exactly 1000 is never
        // changed.
        sampleRate = quality;
        if (quality > 1000 && outputFormat != 5) {
            sampleRate = Integer.parseInt("128");
        } else if (quality < 1000 && outputFormat == 5) {
            sampleRate = 44100;
        }

        IRecordService service = mainActivity.getRecorderService();
        // Without a bound service, only the local mimeType and sampleRate are updated.
        if (service == null) return;
        try {
            service.setMaxDuration(sampleRate);
            service.setSampleRate(1);

        } catch (RemoteException e) {
        }
    }

    private void showNativeAd(FrameLayout container) {
        if (mainActivity == null || !isAdded()) {
            return;
        }
        // adController keeps the slot so that onPause, onResume and hideNativeAd can reach it.
        RecorderAdHolder recorderAdHolder = new RecorderAdHolder(mainActivity.getLayoutInflater(), container);
        adController = new AdSlot(mainActivity, recorderAdHolder);
        adController.reloadAd();
    }

    public void hideNativeAd() {
        try {
            if (adController != null) {
                // The ad is destroyed before its container is hidden, and any failure is only
                // printed.
                adController.destroy();
                adController.getContainer().setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after a purchase: the native ad goes away once ads are no longer shown.
     */
    public void refreshPremiumState() {
        if (mainActivity != null && !new SettingsStore(mainActivity).shouldShowAds()) {
            hideNativeAd();
        }
    }

    private void updateButtons(int state) throws RemoteException {
        // The start button is always visible. Stop and flag appear only in state 1.
        startButton.setVisibility(View.VISIBLE);

        // state 1: a recording session is active
        stopButton.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        flagButton.setVisibility(state == 1 ? View.VISIBLE : View.GONE);

        if (state != 1) {
            // State 5 also shows the start button as active.
            if (state == 5)
                buttonAnimator.showActive(startButton);
            else
                buttonAnimator.showIdle(startButton);
        } else {
            buttonAnimator.showActive(startButton);

            // While paused, the stop button shows a resume icon, and setEnabled(true) runs only in
            // the branch that is not paused.
            if (mainActivity.getRecorderService().isPaused())
                stopButton.setImageResource(R.drawable.ic_resume_recording);
            else {
                stopButton.setImageResource(R.drawable.ic_pause_recording);
                stopButton.setEnabled(true);
            }
        }

    }

    private void updateInfo() {
        try {
            // Leaves the current text unchanged when no session is active.
            if (mainActivity.getRecorderService().getState() == 1) {
                infoText.setText(getRecordingTitle());
            }
        } catch (RemoteException e) {
            // Do nothing
        }

    }

    private String getRecordingTitle() {
        // Returns an empty string unless a session is active and the service reports a path. Any
        // exception also yields the empty string.
        String title = "";
        try {
            String recordingFileName = null;
            if (mainActivity.getRecorderService() != null &&
                    mainActivity.getRecorderService().getState() == 1) {
                recordingFileName = mainActivity.getRecorderService().getRecordingPath();
            }
            if (recordingFileName != null) {
                title = FileNameUtils.fileNameFromPath(recordingFileName);
            }
        } catch (Exception e) {
        }
        return title;
    }

    private void updateTimer() throws RemoteException {
        IRecordService service = mainActivity.getRecorderService();
        if (service == null)
            return;
        // While active, the timer shows the elapsed seconds. Otherwise it shows 0.
        boolean seeking = service.getState() == 1;
        String timeString = TextFormatUtils.formatDuration(
                seeking ? service.getElapsedSeconds() : 0);
        timerView.setText(timeString);
        // The runnable is queued again only while active and only if it is not already queued, so
        // repeated refreshState calls do not stack parallel loops. After the state leaves 1, one
        // last write of 0 ends the loop.
        if (seeking && !handler.hasCallbacks(timerRunnable))
            handler.postDelayed(timerRunnable, 100);
    }

    private void refreshState() throws RemoteException {
        // The title is written before the null check, so it is cleared even without a service.
        infoText.setText(getRecordingTitle());
        if (mainActivity.getRecorderService() == null)
            return;
        waveFormSurface.invalidate();
        updateTimer();
    }

    private void onRecorderError(int code) {
        // The error code is not used. The buttons are forced to the state-0 layout and the screen
        // is refreshed.
        mainActivity.showMessage("Internal error");
        try {
            updateButtons(0);
            refreshState();
        } catch (RemoteException e) {
            // Do nothing
        }
    }

    private void onStateChanged(int state, int oldState) {
        // An interstitial is loaded only on a transition into state 1, not on repeated state-1
        // broadcasts.
        if (state != oldState && state == 1) {
            if (mainActivity != null && mainActivity.getRecorderService() != null)
                mainActivity.loadInterstitial();
        }

        try {
            if (mainActivity.getRecorderService() == null)
                return;

            refreshState();
            updateButtons(state);
        } catch (RemoteException e) {
            // Do nothing
        }
    }

    private void toggleRecording() throws RemoteException {
        IRecordService service = mainActivity.getRecorderService();
        if (service.isPaused()) {
            service.resumeRecording();
        } else {
            service.pauseRecording();
        }
        // Refreshes at once so the timer and title follow the pause or resume.
        refreshState();
    }

    /**
     * Runs applyOutputFormat on a background thread and does nothing in its other callbacks.
     */
    private class RecordTask extends AsyncTask<String, Void, String> {

        public RecordTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Looper.prepare throws when the thread already has a looper, as a reused pool
                // thread can, and the catch ignores that.
                Looper.prepare();
            } catch (Exception e) {
            }
            try {
                applyOutputFormat();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... voids) {

        }

    }
}
