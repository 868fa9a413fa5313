/*
 * Captures 16-bit PCM from the microphone and passes it to one of three encoders, chosen by the
 * output format. Calls must follow the State machine. The constructor leaves the recorder in
 * INITIALIZING, and setOutputPath followed by prepareOutput makes it READY. start then runs
 * recordLoop on an urgent-audio thread for as long as the state is RECORDING. pause and resume end
 * that thread and start a new one, and stop joins it and finishes the file. Each block read goes
 * through NativeCore, which returns an amplitude plus ringBuffer.length level values. These values
 * feed getAmplitude and getWaveform, and they drive auto-stop, which skips writing after two
 * seconds without sound.
 */
package com.sollatra.voicerecorder.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.ui.views.RecordingWaveFormSurface;

import java.io.IOException;

public class AudioRecorder {
    static {
        System.loadLibrary("-core");
    }

    /**
     * volatile so that the record thread sees a state change made on another thread and leaves its
     * loop.
     */
    private volatile State state;
    private Thread recordThread;
    private StateListener stateListener = null;
    private AudioRecord audioRecord = null;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;
    private AcousticEchoCanceler echoCanceler;

    /**
     * The next ringBuffer slot that getAmplitude returns. Each new block resets it to 0.
     */
    int readIndex = 0;

    private short channelCount;
    private short amplitude;
    /**
     * A block whose amplitude is at or above this value counts as sound for auto-stop.
     */
    private short threshold = 125;
    /**
     * Wall-clock time, in milliseconds, of the last loud block. recordLoop compares it against
     * 2000 ms.
     */
    private long lastSoundTime = 0L;
    /**
     * Bytes of PCM handed to the writer since start. They give the duration and are passed to the
     * writer's finish.
     */
    private long bytesWritten;

    private int sampleRate;
    private int audioSource;
    private int gainDb = 0;
    /**
     * Used as the element count for both the byte and the short reads.
     */
    private int bufferSize;

    private boolean limitReached;
    private boolean autoStop;
    private String outputPath = null;

    private byte[] byteBuffer;
    private short[] shortBuffer;
    private short[] ringBuffer;
    private final short[] waveform;

    private RecorderSession.OutputFormat format;

    private AudioEncoder writer;

    public AudioRecorder(Context context, RecorderSession.OutputFormat format, int audioSource,
                         int sampleRate, int bitRate, boolean isStereoRecord,
                         boolean autoStop, int enableGainControl, int enableNoiseSuppressor,
                         int enableEchoCanceler, int gainDb) {
        try {
            int channelConfig;
            if (isStereoRecord) {
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            } else {
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
            }

            if (channelConfig == AudioFormat.CHANNEL_IN_MONO)
                channelCount = 1;
            else
                channelCount = 2;

            this.format = format;
            this.autoStop = autoStop;
            this.gainDb = gainDb;
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;

            waveform = new short[RecordingWaveFormSurface.getSampleCount(context)];
            if (this.format == RecorderSession.OutputFormat.WAVE) {
                writer = new WavWriter();
            } else if (this.format == RecorderSession.OutputFormat.AAC) {
                writer = new AacEncoder();
            } else if (this.format == RecorderSession.OutputFormat.MP3) {
                writer = new Mp3Encoder();
            }
            writer.setFormat(sampleRate, bitRate, channelCount);

            // The platform reports bad parameters through its return value, so both error codes
            // are turned into exceptions here.
            final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            switch (minBufferSize) {
                case AudioRecord.ERROR:
                    throw new IllegalStateException("AudioRecord initialization failed");
                case AudioRecord.ERROR_BAD_VALUE:
                    throw new RecorderInUseException("Could not get minimum buffer size");
            }

            // Takes the larger of 0.2 s of samples and twice the platform minimum times the
            // channel count. For 44100 Hz mono with a minimum of 3584, that is max(8820, 7168) =
            // 8820.
            int preBufferSize = (int) Math.max(sampleRate * channelCount * 0.2F, 2F * minBufferSize * channelCount);
            bufferSize = preBufferSize;

            // Rounds up to a whole multiple of the minimum. 8820 % 3584 = 1652, so 1932 is added,
            // giving 10752.
            if (preBufferSize % minBufferSize != 0) {
                bufferSize += (minBufferSize - preBufferSize % minBufferSize);
            }

            // An encoder that reports a positive buffer size caps the buffer, but the buffer never
            // drops below the platform minimum.
            if (writer.getBufferSize() > 0) {
                bufferSize = Math.min(bufferSize, writer.getBufferSize());
                if (bufferSize < minBufferSize)
                    bufferSize = minBufferSize;
            }
            // realtime encoders read shorts, so the recorder needs twice the buffer
            int recordBufferSize = writer.isRealtime() ? bufferSize * 2 : bufferSize;


            // One ring slot per 50 ms of audio: the record buffer size divided by the bytes in 50
            // ms, with at least one slot. 10752 / (44100 * 0.05 * 1 * 2 = 4410) = 2.44, which
            // rounds to 2 slots.
            int ringBufferSize = Math.max(1, Math.round(recordBufferSize / (sampleRate * 0.05F * channelCount * 2F)));

            // The native side is given the same gain and ring size before it processes any audio.
            NativeCore.configure(this.gainDb, ringBufferSize);
            ringBuffer = new short[ringBufferSize];

            audioRecord = new AudioRecord(audioSource, sampleRate,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
            // The AudioRecord constructor reports a failed setup through getState rather than by
            // throwing.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new Exception("AudioRecord initialization failed");
            }

            // The effects need the session id, so they can only be attached once the AudioRecord
            // exists.
            enableGainControl(enableGainControl);
            enableNoiseSuppressor(enableNoiseSuppressor);
            enableEchoCanceler(enableEchoCanceler);

            outputPath = null;
            setState(State.INITIALIZING);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e.getMessage() != null) {
                throw new IllegalStateException(e.getMessage());
            } else {
                throw new IllegalStateException("Unknown error occurred while initializing recording");
            }
        }
    }

    private void appendWaveform(short[] rbuffer) {
        // Shifts the waveform left by the block length and puts the block at the end, so the
        // newest values are always last. With a waveform of 5 and a block of 2, entries 2..4 move
        // to 0..2 and the block fills 3..4. A block longer than the waveform is dropped.
        if (rbuffer.length > waveform.length)
            return;

        System.arraycopy(waveform, rbuffer.length, waveform, 0, waveform.length - rbuffer.length);
        System.arraycopy(rbuffer, 0, waveform, waveform.length - rbuffer.length, rbuffer.length);
    }

    private void processAudio() {
        // The native call writes the amplitude into slot 0 and the level values into the rest.
        short[] ab = new short[ringBuffer.length + 1];
        NativeCore.processAudio(byteBuffer, ab);
        amplitude = ab[0];
        // The previous block's levels go into the waveform before ringBuffer is overwritten, so
        // the waveform stays one block behind.
        appendWaveform(ringBuffer);
        System.arraycopy(ab, 1, ringBuffer, 0, ringBuffer.length);
        readIndex = 0;

        if (autoStop && amplitude >= threshold)
            lastSoundTime = System.currentTimeMillis();
    }

    private void processAudioShort() {
        short[] ab = new short[ringBuffer.length + 1];
        // Same steps as processAudio, but fed by the short buffer that realtime encoders use.
        NativeCore.processAudioShort(shortBuffer, ab);
        amplitude = ab[0];
        appendWaveform(ringBuffer);
        System.arraycopy(ab, 1, ringBuffer, 0, ringBuffer.length);
        readIndex = 0;

        if (autoStop && amplitude >= threshold)
            lastSoundTime = System.currentTimeMillis();
    }

    private void recordLoop() {
        // Reset at start, so auto-stop counts its two seconds from now.
        lastSoundTime = System.currentTimeMillis();
        long begin = System.nanoTime();
        while (state == State.RECORDING) {
            int bytesRead;
            if (writer.isRealtime()) {
                // Realtime writers take shorts and the others take bytes. In both cases the return
                // value counts the elements read.
                bytesRead = audioRecord.read(shortBuffer, 0, bufferSize);
            } else {
                bytesRead = audioRecord.read(byteBuffer, 0, bufferSize);
            }
            // Negative error codes and reads of zero or one element are skipped.
            if (bytesRead > 1) {
                try {
                    if (writer.isRealtime()) {
                        processAudioShort();
                    } else {
                        processAudio();
                    }

                    // While auto-stop is on and no loud block has come for 2000 ms, blocks still
                    // feed the meters but are not written. Writing restarts as soon as a loud
                    // block updates lastSoundTime.
                    limitReached = autoStop && System.currentTimeMillis() - lastSoundTime >= 2000L;

                    if (!limitReached) {
                        if (writer.isRealtime()) {
                            writer.writeShorts(shortBuffer, bytesRead);
                            // Only the samples read are counted, in bytes (two per short).
                            bytesWritten += bytesRead * 2L;
                        } else {
                            writer.write(byteBuffer, bytesRead);
                            bytesWritten += bytesRead;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only a full disk (ENOSPC in the message) moves to ERROR, which ends the
                    // loop. Other write failures lose that block and recording goes on.
                    if (e.getMessage() != null && e.getMessage().contains("ENOSPC"))
                        setState(State.ERROR);
                }
            }
        }
    }

    private void setState(State state) {
        // The listener is notified only for moves to ERROR, and before the field changes.
        if (state == State.ERROR & stateListener != null)
            stateListener.onStateChanged(this.state);
        this.state = state;
    }

    /**
     * Returns the last size waveform values, oldest first. If size exceeds the waveform length,
     * the extra slots at the end stay 0.
     */
    public int[] getWaveform(int size) {
        int[] temp = new int[size];
        int j = 0;

        for (int idx = Math.max(waveform.length - size, 0); idx < waveform.length; idx++) {
            temp[j] = waveform[idx];
            j++;
        }
        return temp;
    }

    /**
     * Each call steps through the current block's levels, then keeps returning the last one until
     * a new block resets readIndex. Returns -1 when not recording.
     */
    public int getAmplitude() {
        if (state == State.RECORDING) {
            short value = ringBuffer[readIndex];
            if (readIndex < ringBuffer.length - 1) readIndex++;
            return value;
        }
        return -1;
    }

    public void pause() {
        if (state == State.RECORDING) {
            audioRecord.stop();
            writer.pause();
            // Once the state is PAUSED the record thread leaves its loop, and resume starts a new
            // thread.
            setState(State.PAUSED);
        }
    }

    /**
     * Needs INITIALIZING and an output path. It allocates both read buffers at bufferSize
     * elements, gives the writer the frame count and opens the file. In any other state it
     * releases the recorder and goes to ERROR.
     */
    public void prepareOutput() throws IOException {
        if (state == State.INITIALIZING) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED & outputPath != null) {
                byteBuffer = new byte[bufferSize];
                shortBuffer = new short[bufferSize];
                writer.bufferFrames = bufferSize;
                writer.open(outputPath);
                setState(State.READY);
            } else {
                setState(State.ERROR);
            }
        } else {
            release();
            setState(State.ERROR);
        }
    }

    /**
     * A recording in progress is stopped first, which finishes its file. The AudioRecord is
     * released whatever the state.
     */
    public void release() {
        if (state == State.RECORDING) {
            stop();
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    public void resume() {
        if (state == State.PAUSED) {
            // The state is set before the thread starts, so the new loop runs, and the writer
            // resumes before audio flows in again.
            setState(State.RECORDING);
            writer.resume();
            audioRecord.startRecording();
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    recordLoop();
                }
            }, "AudioRecorder Thread");
            recordThread.start();
        }
    }

    /**
     * An argument of -1 leaves the effect's current setting, 1 enables it and any other value
     * disables it. The effect is created once and then reused, and errors are ignored so that a
     * missing effect does not stop recording.
     */
    public void enableEchoCanceler(int enableEchoCanceler) {
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                if (echoCanceler == null)
                    echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (echoCanceler != null && enableEchoCanceler != -1)
                    echoCanceler.setEnabled(enableEchoCanceler == 1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Follows the same argument rules as enableEchoCanceler.
     */
    public void enableGainControl(int enableGainControl) {
        try {
            if (AutomaticGainControl.isAvailable()) {
                if (gainControl == null)
                    gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                if (gainControl != null && enableGainControl != -1)
                    gainControl.setEnabled(enableGainControl == 1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Follows the same argument rules as enableEchoCanceler.
     */
    public void enableNoiseSuppressor(int enableNoiseSuppressor) {
        try {
            if (NoiseSuppressor.isAvailable()) {
                if (noiseSuppressor == null)
                    noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                if (noiseSuppressor != null && enableNoiseSuppressor != -1)
                    noiseSuppressor.setEnabled(enableNoiseSuppressor == 1);
            }
        } catch (Exception ignored) {
        }
    }

    public void setOutputPath(String path) {
        try {
            // The path is only taken in INITIALIZING, and calls in later states are ignored.
            if (state == State.INITIALIZING)
                outputPath = path;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            setState(State.ERROR);
        }
    }

    public void start() {
        if (state == State.READY) {
            // bytesWritten is reset so the duration counts only this recording. Calling start in
            // any state other than READY moves to ERROR.
            bytesWritten = 0;
            setState(State.RECORDING);
            audioRecord.startRecording();
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    recordLoop();
                }
            }, "AudioRecorder Thread");
            recordThread.start();
        } else {
            FirebaseCrashlytics.getInstance().log("Invalid state before start");
            setState(State.ERROR);
        }
    }

    /**
     * Returns the recorded length in milliseconds, worked out from bytesWritten. Returns -1 if the
     * state was neither RECORDING nor PAUSED, or if the writer fails to finish.
     */
    public long stop() {
        if (state == State.RECORDING || state == State.PAUSED) {
            if (state == State.RECORDING) audioRecord.stop();
            setState(State.STOPPED);
            limitReached = false;
            try {
                try {
                    // Setting STOPPED ends the record loop, and its current pass finishes before
                    // finish() runs. A stop from the loop's own error report cannot wait for it.
                    if (recordThread != null && recordThread != Thread.currentThread()) {
                        recordThread.join();
                    }
                } catch (InterruptedException ignored) {
                }
                // finish gets the final byte count, after the loop has stopped adding to it.
                this.writer.finish(bytesWritten);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ignored) {
                }
                return durationMillis(bytesWritten, sampleRate, channelCount);
            } catch (IOException e) {
                e.printStackTrace();
                setState(State.ERROR);
            }
        } else {
            setState(State.ERROR);
        }
        return -1L;
    }

    private long durationMillis(long bytesWritten, int sampleRate, int channels) {
        // The length is bytes divided by sampleRate * channels * 2 bytes per sample, times 1000.
        // 176400 bytes at 44100 Hz mono gives 176400 * 1000 / 88200 = 2000 ms.
        return (bytesWritten * 1000L) / (sampleRate * channels * 2L);
    }

    /**
     * Unlike stop, this can be called during recording and gives the length written so far as an
     * int.
     */
    public int getWrittenMillis() {
        // The same arithmetic as durationMillis.
        return (int) ((bytesWritten * 1000L) / (sampleRate * 2L * channelCount));
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /**
     * setState calls this only on a move to ERROR.
     */
    public interface StateListener {
        void onStateChanged(State state);
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public enum State {
        INITIALIZING, READY, RECORDING, PAUSED, ERROR, STOPPED
    }

    /**
     * Thrown in the constructor when the minimum-buffer query reports a bad value, and then
     * wrapped into an IllegalStateException there.
     */
    public class RecorderInUseException extends Exception {
        public RecorderInUseException(String message) {
            super(message);
        }
    }
}
