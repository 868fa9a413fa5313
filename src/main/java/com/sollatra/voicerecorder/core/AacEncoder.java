/*
 * Encodes 16-bit PCM byte chunks to AAC-LC with MediaCodec and writes them into an MPEG-4 file
 * through MediaMuxer. open configures and starts the codec and creates the muxer. write either
 * encodes on the caller's thread or hands a copy to a single worker thread. finish lets that
 * worker finish, queues an end-of-stream buffer, drains all output and releases codec and muxer.
 * The muxer track is added and started inside drainEncoder when the codec reports its output
 * format; input handling calls drainEncoder whenever the codec has no free input buffer.
 */
package com.sollatra.voicerecorder.core;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AacEncoder extends AudioEncoder {
    /**
     * Static, so this byte count is shared by every instance; open resets it to zero.
     */
    private static long totalSamples;
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaMuxer muxer;
    private boolean muxerStarted;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private TrackHolder track = new TrackHolder();
    private boolean finished = false;
    long timestampOffset = 0;
    int pendingFrames = 0;

    @Override
    public int getBufferSize() {
        // Matches the KEY_MAX_INPUT_SIZE set in open, so a chunk of this size fits one codec input
        // buffer.
        return 16*1024;
    }

    @Override
    public String getExtension() {
        return ".m4a";
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void writeShorts(short[] frame, int count) {

    }

    @Override
    public void resume() {

    }


    @Override
    public void open(String outputPath) {

        totalSamples = 0;
        bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelCount == 2? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16*1024);
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            e.printStackTrace();
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }
    }

    @Override
    public synchronized void write(byte[] data, int count) {
        // Once finish has set the flag, later chunks are dropped.
        if (finished) return;

        if(asyncEnabled){
            if(!executor.isShutdown()){
                // The chunk is copied to count bytes, so the caller may reuse its array while the
                // task waits in the queue.
                executor.submit(new AacEncodeTask(Arrays.copyOf(data, count), count));
                pendingFrames++;
            }
        } else{
            encodeFrame(data, count);
        }
    }

    private void encodeFrame(byte[] data, int count) {
        // Getting an input buffer may drain output first, and that drain is where the muxer gets
        // started.
        int index = obtainInputIndex();
        if (finished) return;

        // Presentation time in microseconds from the bytes already queued, at two bytes per sample
        // per channel: at 44100 Hz mono, 88200 bytes give 88200*1000000/88200 = 1000000 us.
        long pts = totalSamples *1000000 / (sampleRate * 2L * channelCount);
        totalSamples = totalSamples + count;
        if(index < 0) return;
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        buffer.put(data, 0, count);
        codec.queueInputBuffer(index, 0, count, pts, 0);
    }

    /**
     * Moves finished output into the muxer. With endOfStream false it returns as soon as the codec
     * has nothing ready; with true it keeps polling until a buffer flagged END_OF_STREAM has been
     * released.
     */
    private void drainEncoder(boolean endOfStream) {
        for (;;) {
            int res = codec.dequeueOutputBuffer(bufferInfo, 0L);
            if (res >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(res);
                if (buffer == null) {
                    continue;
                }

                // Codec-config data is not written as a sample; the muxer gets it through the
                // output format passed to addTrack.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0){
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    buffer.position( bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(track.trackIndex, buffer, bufferInfo);
                }
                codec.releaseOutputBuffer(res, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Adding the track and starting the muxer here happens before any sample with size
                // > 0 is written, which the check above requires.
                if (muxerStarted) {
                    throw new RuntimeException("format changed after muxer start");
                }
                MediaFormat format = codec.getOutputFormat();
                track.trackIndex = muxer.addTrack(format);
                muxer.start();
                muxerStarted = true;
            }
        }
    }

    class TrackHolder {
        int trackIndex = 0;
    }

    /**
     * Polls for a free input buffer without waiting; after each failed poll it drains output so
     * the codec can free input space.
     */
    private int obtainInputIndex(){
        int inputIndex = codec.dequeueInputBuffer(0L);
        while(inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
            drainEncoder(false);
            inputIndex = codec.dequeueInputBuffer(0L);
        }
        return inputIndex;
    }

    @Override
    public synchronized void finish(long duration) {
        if(finished) return;
        if(asyncEnabled){
            // Queued chunks are still encoded. It waits at most 500 ms before the end-of-stream
            // buffer is queued.
            executor.shutdown();
            try {
                executor.awaitTermination(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                FirebaseCrashlytics.getInstance().log("Interrupted await for encode last frame");
            }
        }
        // Set only after the wait, so queued tasks still encode normally; a task still running
        // after the 500 ms returns before it queues any input.
        finished = true;
        // The end-of-stream timestamp continues the same byte-based clock, just past the last
        // chunk.
        long pts = totalSamples * 1000000/(sampleRate * 2 * channelCount);

        try{
            int index = obtainInputIndex();
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            buffer.put(new byte[0]);
            codec.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Blocks until the end-of-stream buffer comes out, so all encoded audio reaches the
            // muxer before release.
            drainEncoder(true);
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Runs even when the end-of-stream step threw, so codec and muxer are still released.
        release();
    }

    private void release() {
        codec.stop();
        codec.release();
        if (muxerStarted){
            muxer.stop();
        }
        muxer.release();
        muxer = null;
        muxerStarted = false;
    }

    private class AacEncodeTask implements Runnable{
        int length;
        byte[] data;
        AacEncodeTask(byte[] arr, int len){
            data = arr;
            length = len;
        }
        @Override
        public void run(){
            // Runs on the single worker thread, so chunks are encoded in the order they were
            // submitted.
            encodeFrame(data, length);
            data = null;
            pendingFrames--;
        }
    }
 }
