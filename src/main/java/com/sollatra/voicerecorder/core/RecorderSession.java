/*
 * Wraps one AudioRecorder per recording and keeps the settings used to build it. Callers set
 * options with configure and setOutputPath; startRecording then builds and prepares the recorder,
 * and startRecorder starts capture and stamps startTime. stopRecording stops, releases and drops
 * the recorder. Elapsed time leaves out pauses: pauseRecording stamps segmentStart and
 * resumeRecording adds the gap to pausedDuration. As the recorder's StateListener, onStateChanged
 * stops and releases it and tells the FailureListener.
 */
package com.sollatra.voicerecorder.core;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

public class RecorderSession  implements AudioRecorder.StateListener {
    private Context context;
    private AudioRecorder recorder;
    public OutputFormat format;
    private int sampleRate;
    private int channelCount;
    private int audioSource;
    private RecordingCallback callback;
    private boolean autoStop;
    private int enableGainControl;
    private int enableNoiseSuppressor;
    private int enableEchoCanceler;
    private int gainDb = 0;
    private String outputPath;
    private long startTime;
    private FailureListener failureListener;
    private long segmentStart;
    private int baseElapsed = 0;
    private int pausedDuration = 0;
    public enum OutputFormat{ MP3, WAVE, AAC, FLAC, AAC_LEGACY, THREE_GPP}

    public RecorderSession(Context context, OutputFormat outputFormat, int sampleRateHz, int channelCount, int sourceId, RecordingCallback recordingObserver, FailureListener failureNotifier){
        this.context = context;
        this.format = outputFormat;
        this.audioSource = sourceId;
        this.sampleRate = sampleRateHz;
        this.channelCount = channelCount;
        callback = recordingObserver;
        failureListener = failureNotifier;
    }

    /**
     * Called with the sample rate as bitRate: any value above 1000 gives 196 KiB (200704 bytes),
     * doubled to 401408 for stereo, while 800 would give 819200.
     */
    public static int bufferSizeFor(int bitRate, boolean hq) {
        int base = bitRate > 1000 ? 1024 * 196 : 1024 * bitRate;
        return hq ? base * 2 : base;
    }

    /**
     * Maps integer codes to formats; any other value gives null.
     */
    static OutputFormat toOutputFormat (int flag){
        switch (flag){
            case 1:
                return OutputFormat.THREE_GPP;
            case 4:
                return OutputFormat.AAC;
            case 5:
                return OutputFormat.WAVE;
            case 6:
                return OutputFormat.MP3;
        }
        return null;
    }

    /**
     * Calls recorder.pause() and stamps segmentStart. resumeRecording later adds the time since
     * that stamp to pausedDuration.
     */
    public boolean pauseRecording() {
        if(recorder != null) {
            recorder.pause();
            segmentStart = System.currentTimeMillis();
            callback.onPaused();
            return true;
        }
        return false;
    }

    public int getWrittenMillis(){
        if(recorder == null) return 0;
        return recorder.getWrittenMillis();
    }

    public int getAverageLevel(){
        if(recorder == null) return 0;
        return recorder.getAmplitude();
    }

    public boolean isPaused() {
        if(recorder == null) return false;
        return recorder.isPaused();
    }

    public void setOutputPath(String absolutePath){
        this.outputPath = absolutePath;
    }

    public void startRecording() throws IOException {
        // Settings from configure are read here, so configure must run before startRecording to
        // take effect.
        recorder = new AudioRecorder(context, format, audioSource,
                sampleRateFor(format, sampleRate), bufferSizeFor(sampleRate, this.channelCount == 2),
                this.channelCount == 2, autoStop, enableGainControl, enableNoiseSuppressor, enableEchoCanceler, gainDb);
        recorder.setOutputPath(outputPath);
        recorder.setStateListener(this);
        recorder.prepareOutput();
        baseElapsed = 0;
    }

    public void startRecorder(){
        recorder.start();
        // Elapsed time counts from here, not from startRecording.
        startTime = System.currentTimeMillis();
    }

    public int[] getWaveform(int bars){
        if(recorder == null){
            return new int[bars];
        }
        return recorder.getWaveform(bars);
    }

    /**
     * WAVE and FLAC keep the requested rate; every other format records at 44100 Hz.
     */
    private static int sampleRateFor(RecorderSession.OutputFormat selectedFormat, int sampleRateRequested){
        //mp3 default it 44100
        if(selectedFormat == OutputFormat.WAVE || selectedFormat == OutputFormat.FLAC) return sampleRateRequested;
        else return 44100;
    }

    public long stopRecording() {
        // Cleared before the null check, so pause time does not carry over into the next
        // recording.
        pausedDuration = 0;
        // -1 when nothing was started.
        if(recorder == null) return -1;
        long duration = recorder.stop();
        recorder.release();
        recorder = null;
        return duration;
    }

    public boolean resumeRecording() {
        if(recorder != null) {
            recorder.resume();
            // Milliseconds since pauseRecording stamped segmentStart.
            int duration = (int)(System.currentTimeMillis() - segmentStart);
            pausedDuration += duration;
            callback.onResumed();
            return true;
        }
        return false;
    }

    public void configure(boolean autoStop, int enableGainControl, int enableNoiseSuppressor, int enableEchoCanceler, int gainDb) {
        this.gainDb = gainDb;
        this.autoStop = autoStop;
        this.enableGainControl = enableGainControl;
        this.enableNoiseSuppressor = enableNoiseSuppressor;
        this.enableEchoCanceler = enableEchoCanceler;
    }

    public int getSampleRate() {
        // Reports the rate the recorder actually uses.
        return sampleRateFor(format, sampleRate);
    }

    public int getElapsedMs() {
        if(isPaused()){
            // While isPaused() is true, the value is frozen at segmentStart. For example, start
            // 0, segmentStart 10000 and pausedDuration 2000 give 8000 ms.
            return baseElapsed + (int) (segmentStart - startTime - pausedDuration);
        }
        // While running: wall time since start minus pauses, so start 0, now 15000 and
        // pausedDuration 2000 give 13000 ms.
        return baseElapsed + (int) (System.currentTimeMillis() - startTime - pausedDuration);
    }

    @Override
    public void onStateChanged(AudioRecorder.State state) {
        // Called on a recorder error; the state name is logged.
        FirebaseCrashlytics.getInstance().log("Error occurred during: "+ state.name());
        try {
            if (state == AudioRecorder.State.RECORDING || state == AudioRecorder.State.PAUSED) {
                // Only a recording or paused recorder is stopped; a failed stop is logged, and
                // release still follows.
                recorder.stop();
            }
        } catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        recorder.release();
        // The controller turns this into error code 2.
        failureListener.onFailure();
    }

    public void release() {
        // Releases without clearing recorder; the controller calls this after a failed start.
        if(recorder != null) recorder.release();
    }

    interface FailureListener{
        void onFailure();
    }

    public interface RecordingCallback {
        void onPaused();
        void onResumed();
    }

}
