/*
 * Encodes 16-bit PCM samples to MP3 with the native MP3Encoder and appends each result to a
 * FileOutputStream. open initialises the native encoder and sizes the output buffer. writeShorts
 * encodes a block directly or queues a copy on a single worker thread. finish lets queued blocks
 * finish, flushes the encoder's remaining bytes and closes both encoder and file. The finished
 * flag also serves as the pause switch, so blocks written while paused are dropped.
 */
package com.sollatra.voicerecorder.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.ginryan.lameslab.mp3encoder.MP3Encoder;

public class Mp3Encoder extends AudioEncoder {


    short[] leftChannel;
    short[] rightChannel;
    byte[] mp3Buffer;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    boolean finished= false;
    FileOutputStream output = null;
    int pendingFrames = 0;

    @Override
    public void open(String outputPath) throws FileNotFoundException {

        if (channelCount == 2) {
            bitRate /= 2;
        }
        // Input and output rates are the rate given to setFormat: 44100 from the recorder
        // (RecorderSession.sampleRateFor), the source's rate from the converter.
        MP3Encoder.init(sampleRate, channelCount, sampleRate, bitRate, 4);
        // Room for 1.25 bytes per frame plus 7200: bufferFrames 4096 gives 5120 + 7200 = 12320
        // bytes.
        int size = (int)(bufferFrames * 1.25 + 7200);
        mp3Buffer = new byte[size];
        output = new FileOutputStream(new File(outputPath));
        finished = false;
        // A finished encoder is opened again with a new worker.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public boolean isRealtime() {
        return true;
    }

    @Override
    public void pause() {
        // Sets finished, so writeShorts ignores blocks until resume clears it.
        finished = true;
    }

    @Override
    public void write(byte[] data, int len) {

    }

    @Override
    public void writeShorts(short[] frame, int count) {
        if(finished) return;
        if(asyncEnabled){
            if(!executor.isShutdown()){
                // The copy is trimmed to count, so the caller can reuse its array while the task
                // waits.
                executor.submit(new Mp3EncodeTask(Arrays.copyOf(frame, count), count));
                pendingFrames++;
            }
        } else {
            encodeBlock(frame, count);
        }
    }

    @Override
    public void resume() {
        finished = false;
    }

    @Override
    public void finish(long duration) throws IOException {
        // Set first, so no new blocks are queued while the worker drains.
        finished = true;
        if(asyncEnabled){
            // Queued blocks are still encoded. The flush follows after at most 500 ms.
            executor.shutdown();
            try {
                executor.awaitTermination(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            // The flush runs after the wait whether or not the worker has finished.
            flushEncoder();
        } else{
            flushEncoder();
        }
    }

    private void encodeBlock(short[] frame, int count) {
        try {
            int encBytes;
            // count is the number of interleaved shorts, and each channel gets count/2 of them:
            // count 6 gives left f0,f2,f4 and right f1,f3,f5.
            if(channelCount == 2){
                leftChannel = new short[count/2];
                rightChannel = new short[count/2];
                for(int c=0; c< count/2; c++){
                    leftChannel[c] = frame[c*2];
                    rightChannel[c] = frame[c*2 + 1];
                }
                encBytes = MP3Encoder.encode(leftChannel, rightChannel, count / 2, mp3Buffer);
            }  else{
                // Mono passes the same array as both channels, with all count samples.
                encBytes = MP3Encoder.encode(frame, frame, count, mp3Buffer);
            }

            if (encBytes > 0){
                output.write(mp3Buffer, 0, encBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void flushEncoder() throws IOException {
        // Writes what the encoder still holds, then closes encoder and file; the file is complete
        // only after this.
        int flushResult = MP3Encoder.flush(mp3Buffer);
        if (flushResult != 0) {
            output.write(mp3Buffer, 0, flushResult);
        }
        MP3Encoder.close();
        output.close();
    }

    @Override
    public String getExtension() {
        return ".mp3";
    }

    private class Mp3EncodeTask implements Runnable{
        private short[] samples;
        private int frameCount;
        boolean pending;
        public Mp3EncodeTask(short[] frame, int count){
            frameCount = count;
            samples = frame;
            pending = true;
        }
        @Override
        public void run() {
            // pending makes each task encode at most once.
            if(pending){
                pending = false;
                encodeBlock(samples, frameCount);
                samples = null;
                pendingFrames--;
            }

        }
    }
}
