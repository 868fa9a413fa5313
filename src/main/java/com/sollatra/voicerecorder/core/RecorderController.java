/*
 * Runs one recording at a time. startRecording picks the recordings directory, claims a numbered
 * file, mutes notification and system sounds, then creates and starts a RecorderSession;
 * stopRecording unmutes and keeps the duration the session returns. State is an int (0 idle, 5
 * starting, 1 recording), and each change reaches the RecorderListener as new and old state.
 * Failures reach onError as codes 1 (file), 2 (stop or session failure), 3 (start) and 4 (recorder
 * in use). Level, waveform and timing queries give real values only in state 1.
 */
package com.sollatra.voicerecorder.core;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.model.Pin;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecorderController implements RecorderSession.FailureListener{
    /**
     * Static, so every instance shares the last output file.
     */
    private static File outputFile = null;
    private String fileBaseName = "recording" ;
    private boolean streamsMuted;
    private String rootPath = null;
    private AudioManager audioManager = null;
    // 0 idle, 1 recording, 5 starting
    private int state = 0;
    private long durationMs = 0;
    private long startTime;
    private RecorderListener listener = null;
    public List<Pin> pins = new ArrayList<>();
    private boolean starting = false;
    private final RecorderSession recorder;

    public boolean startRecording(boolean external, Context context){
        // Refuses a second start while a recording is running or still starting.
        if(getState() == 1 || starting) return false;

        starting = true;
        pins = new ArrayList<>();
        try {
            File root;
            root = Utils.getRecordingsDirectory(context, external);

            if (root == null){
                throw new IOException("root directory is null");
            } else{
                if(!root.exists() ) root.mkdir();
            }

            String extension = extensionFor(recorder.format);
            outputFile = createOutputFile(context, fileBaseName, extension, root);

        } catch (IOException ex){
            ex.printStackTrace();
            // Code 1: no directory or file could be made, and nothing has been muted or started
            // yet.
            reportError(1);
            starting = false;
            return false;
        }

        // Muting comes only after the file exists, so a file failure leaves the volume untouched.
        muteStreams(context);

        try {
            recorder.setOutputPath(outputFile.getAbsolutePath());
            recorder.startRecording();
            // State 5 is reported between preparing the session and starting capture.
            setState(5);
            recorder.startRecorder();
            startTime = System.currentTimeMillis();
            setState(1);
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().log("Start operation failed...");
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            // Code 4 when the exception is AudioRecorder.RecorderInUseException and code 3 for any
            // other start failure; then the session is released, sounds are unmuted and the file
            // is deleted.
            if(ex instanceof AudioRecorder.RecorderInUseException){
                reportError(4);
            } else {
                reportError(3);
            }
            recorder.release();
            unmuteStreams();
            if(outputFile != null) outputFile.delete();

        }
        starting = false;
        // Returns true even after a caught start failure; the caller learns of that failure only
        // through onError.
        return true;
    }

    public int getDurationSeconds(){
        return (int)(durationMs / 1000);
    }

    public void stopRecording(){
        if(recorder == null && state == 0) return;
        try {
            unmuteStreams();
            // The session returns -1 here when it holds no recorder.
            durationMs = recorder.stopRecording();
            setState(0);
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            reportError(2);
        }

    }

    private void unmuteStreams() {
        if(audioManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23+ it unmutes only what muteStreams muted, so streams the user had
                    // muted stay muted; older versions always unmute.
                    if (streamsMuted) {
                        streamsMuted = false;
                        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                    }
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                    audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                }
            } catch (SecurityException e) {

            }
        }
    }

    public int getWrittenMillis(){
        if(state != 1) return 0;
        return recorder.getWrittenMillis();
    }

    public int[] getWaveform(int bars) {
        if (state != 1) {
            // Returns a zeroed array of the requested length while not recording.
            return new int[bars];
        }
        return recorder.getWaveform(bars);
    }



    public int getAverageLevel(){
        if(state != 1) return -1;
        return recorder.getAverageLevel();
    }

    public interface RecorderListener {
        void onStateChanged(int state, int lastState);
        void onError(int errorCode);
    }

    public String getPinsSummary() {
        if (pins.size() == 0) return "";
        return Utils.serializePins(pins);
    }

    public static String extensionFor(RecorderSession.OutputFormat format){
        // FLAC, THREE_GPP and null all fall through to .3gp.
        if (format == RecorderSession.OutputFormat.WAVE) return ".wav";
        else if (format == RecorderSession.OutputFormat.MP3) return ".mp3";
        else if (format == RecorderSession.OutputFormat.AAC || format == RecorderSession.OutputFormat.AAC_LEGACY) return ".m4a";
        return ".3gp";
    }

    private File createOutputFile(Context context, String recordingName, String ext, File root) throws IOException {
        SettingsStore appStore = new SettingsStore(context);
        // The stored counter is read and advanced, so each recording starts its name search at a
        // new number.
        long counter = appStore.getAndIncrementRecordingCount();
        String path = findFreeFile(counter, recordingName, root, ext);
        return new File(path);
    }

    /**
     * Tries names "<root>/<name> #<n><ext>" for n from number to number+99 and claims the first
     * one with createNewFile, which returns false if the file appeared in the meantime; counter 7
     * and name recording give "recording #7.m4a", then #8. If all 100 names exist, the search
     * starts again from the number of entries in root.
     */
    private String findFreeFile(long number, String recordingName, File root, String ext) throws IOException {
        long attemptNumber = number;
        long listLength = number + 100;
        int length = root.list() != null? root.list().length : 0;
        for(;attemptNumber < listLength; attemptNumber++){
            String path = String.format("%s/%s #%d%s", root.getAbsolutePath(), recordingName, attemptNumber, ext);
            File potential = new File(path);
            if(!potential.exists()) {
                if(potential.createNewFile()) return path;
            }
        }
        return findFreeFile(length, recordingName, root, ext);
    }


    public boolean isPaused(){
        if(recorder == null) return false;
        return recorder.isPaused();
    }

    public int getElapsedSeconds(){
        return getElapsedTime()/1000;
    }

    public void pauseRecording(){
        recorder.pauseRecording();
    }

    public void resumeRecording(){
        recorder.resumeRecording();
    }

    private void muteStreams(Context context) {
        try {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // Mutes only when both streams are audible and records that in streamsMuted, so
                // unmuteStreams undoes just this change.
                if(!audioManager.isStreamMute(AudioManager.STREAM_NOTIFICATION) && !audioManager.isStreamMute(AudioManager.STREAM_SYSTEM)){
                    streamsMuted = true;
                    audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                    audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                }
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
            }
        } catch (SecurityException ex){

        }
    }

    public File getOutputFile(){
        return outputFile;
    }

    public long getDurationMs() {
        return durationMs;
    }

    private void reportError(int errorCode) {
        if (listener != null){
            // Sets state to 0 without calling onStateChanged, and only when a listener is set.
            state = 0;
            listener.onError(errorCode);
        }
    }

    public void configureRecording(boolean autoStop, int enableGainControl, int enableNoiseSuppressor, int enableEchoCanceler, int gainDb) {
        recorder.configure(autoStop, enableGainControl, enableNoiseSuppressor, enableEchoCanceler, gainDb);
    }

    public RecorderController(){
        recorder = null;
        // state is already 0, so setState returns without notifying.
        setState(0);
    }

    public void setOutputFile(File file){
        outputFile = file;
    }

    public void setListener(RecorderListener recorderListener){
        listener = recorderListener;
    }



    public void setFileBaseName(String recordingName){
        fileBaseName = recordingName;
    }

    public int getState() {
        return state;
    }

    private void setState(int newState){
        // Repeating the current state sends no notification.
        if(newState == state) return;
        applyState(newState);
    }

    public RecorderController(Context context, int format, int sampleRate, int channels, int audioSource, RecorderSession.RecordingCallback callback) {
        // toOutputFormat gives null for codes other than 1, 4, 5 and 6.
        recorder = new RecorderSession(context, RecorderSession.toOutputFormat(format), sampleRate, channels, audioSource, callback , this);
    }

    @Override
    public void onFailure() {
        // Called after the session stopped and released its recorder on an error; reported as code
        // 2.
        reportError(2);
    }

    public void addPin(float callPositionSeconds){
        pins.add(new Pin(0, callPositionSeconds));
    }

    public int getElapsedTime(){
        if(state != 1) return 0;
        return recorder.getElapsedMs();
    }

    private void applyState(int newState) {
        int oldState = state;
        state = newState;
        if(listener != null){
            listener.onStateChanged(newState, oldState);
        }
    }

    public int getSampleRate() {
        return recorder.getSampleRate();
    }
}
