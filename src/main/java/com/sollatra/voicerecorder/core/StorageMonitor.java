/*
 * Estimates how long a recording can continue before free space on external storage or a cap on
 * file length runs out. The byte rate is the file's length divided by elapsed seconds.
 * estimateRemainingSeconds takes the smaller of the two limits and sets warningLevel to 2 when
 * free space is the limit and to 1 when the file cap is. reset clears the file and the estimates
 * before a new recording.
 */
package com.sollatra.voicerecorder.core;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageMonitor {
    private File storageRoot;
    private final long maxFileBytes = 4273492459L;
    public File recordingFile;
    private int bytesPerSecond = 0;
    private long lastFileLength;
    private int warningLevel = 0;
    private long blocksChangedAt;
    private long sizeChangedAt;
    private long lastFreeBlocks;

    public StorageMonitor(){
        storageRoot = Environment.getExternalStorageDirectory();
        reset();
    }

    public boolean hasEnoughSpace(){
        StatFs info;
        try{
            info = new StatFs(storageRoot.getAbsolutePath());
        } catch (Exception ex){
            return false;
        }
        // 64 blocks are held back, and the rest must exceed 6 MiB: 4096-byte blocks with 1600
        // available give 1536 * 4096 = 6291456, exactly 6 MiB, so the result is false.
        long blocks = info.getAvailableBlocks() - 64;
        if(blocks < 0)  blocks = 0;
        long size = blocks * info.getBlockSize();
        long requiredSpace = 6*1024*1024;
        return size > requiredSpace;
    }

    public double getFileSizeMb(long elapsedSeconds){
        if(recordingFile != null && recordingFile.exists()){
            if(elapsedSeconds > 0 & bytesPerSecond == 0){
                bytesPerSecond = (int)(recordingFile.length() / elapsedSeconds);
            }
            // Whole KiB, then MiB: 1572864 bytes give 1536 KiB, which is 1.5 MiB.
            return ((recordingFile.length()/1024)/1024.0);
        }
        return 0;
    }


    public void reset() {
        warningLevel = 0;
        // -1 makes the next estimate take a new file length and block count.
        blocksChangedAt = -1;
        sizeChangedAt = -1;
        bytesPerSecond = 0;
        recordingFile = null;
    }

    public void setRecordingFile(String path) {
        if(path == null || path.isEmpty()) return;
        recordingFile = new File(path);
    }


    public long estimateRemainingSeconds(long elapsedSeconds) {
        if(recordingFile ==null) return Integer.MAX_VALUE;
        long now = System.currentTimeMillis();
        long fileLength = recordingFile.length();

        // Update the bytes-per-second estimate of the recording.
        if (sizeChangedAt == -1 || fileLength != lastFileLength || bytesPerSecond == 0) {
            sizeChangedAt = now;
            lastFileLength = fileLength;
            if (elapsedSeconds > 0) {
                bytesPerSecond = (int) (fileLength  / elapsedSeconds);
            }
        }
        if(bytesPerSecond == 0){    //estimate can't be calculated, due to insufficient data
            return Integer.MAX_VALUE;
        }
        StatFs info = new StatFs(storageRoot.getAbsolutePath());
        long blocks = info.getAvailableBlocks() - 64;

        long blockSize = info.getBlockSize();
        if (blocks < 0) {
            blocks = 0;
        }
        // Update the block count estimate.
        if (blocksChangedAt == -1 || blocks != lastFreeBlocks) {
            blocksChangedAt = now;
            lastFreeBlocks = blocks;
        }
        long blocksWhenStarted = lastFreeBlocks;
        // Seconds until the free blocks run out, minus the time since the block count last
        // changed: 1000 free 4096-byte blocks at 16000 bytes/s give 256 s.
        long remainingSeconds = blocksWhenStarted * blockSize / bytesPerSecond -
                (now - blocksChangedAt) / 1000;
        // Seconds until the file reaches maxFileBytes, minus the time since its length last
        // changed, minus one.
        long maxSizeRemainingSeconds = ((maxFileBytes - fileLength) / bytesPerSecond) -
                ((now - sizeChangedAt) / 1000) - 1;
        if (remainingSeconds < maxSizeRemainingSeconds) {
            warningLevel = 2;
        } else {
            warningLevel = 1;
        }
        return Math.min(remainingSeconds, maxSizeRemainingSeconds);
    }

    public int getWarningLevel() {
        return warningLevel;
    }

}
