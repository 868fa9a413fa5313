/*
 * Finds supported audio files on disk whose paths are not yet in a given record list and builds
 * Record objects for them. scan resolves the recordings directory, checks it first and then the
 * external directory from StorageLocator if readable; findNewFiles filters each listing and
 * toRecords reads name, modification time, duration and size. The excluded path is stored in a
 * field by scan and read by findNewFiles, so findNewFiles relies on scan having set it.
 */
package app.consent;

import android.content.Context;

import androidx.annotation.Nullable;

import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.recorder.FileNameUtils;
import app.recorder.StorageLocator;

public class RecordScanner {

    private File externalDirectory, recordDirectory;
    private String excludedPath = null;
    private Context context;

    public RecordScanner(Context context) {
        this.context = context;
    }

    private List<Record> toRecords(List<File> files) {
        final List<Record> records = new ArrayList<>();
        for (File file : files) {
            String fileName = file.getName();
            long lastModified = file.lastModified();
            int duration = Utils.getDuration(file);
            // The category comes from the file name alone, and the duration is stored as text.
            String category = FileNameUtils.getFolderName(fileName);

            records.add(new Record(
                    fileName,
                    lastModified,
                    "" + duration,
                    file.getAbsolutePath(),
                    category,
                    file.length(),
                    -1L
            ));
        }

        return records;
    }

    @Nullable
    private String getRecordDirectoryPath() {
        File directory = Utils.getRecordingsDirectory(context, true);
        if (directory == null) {
            return null;
        }

        return directory.getAbsolutePath();
    }

    private List<File> findNewFiles(List<Record> records, File directory) {
        // listFiles returns null when the directory cannot be listed, which yields an empty
        // result.
        final File[] recordedFiles = directory.listFiles();
        final List<File> newFiles = new ArrayList<>();

        if (recordedFiles == null) {
            return newFiles;
        }

        for (File recordedFile : recordedFiles) {
            // The extension is compared without its dot, so a file ending in .mp3 is checked as
            // mp3.
            String extension = FileNameUtils.getExtension(recordedFile.getAbsolutePath()).replace(".", "");
            if (recordedFile.getAbsolutePath().equals(excludedPath) || !FileNameUtils.isSupportedFormat(extension)) {
                continue;
            }

            final boolean[] canNotBeFound = {true};
            // Each candidate is compared to every current record path, so the work grows with
            // files times records.
            for (Record record : records) {
                if (record.getPath().equals(recordedFile.getAbsolutePath())) {
                    canNotBeFound[0] = false;
                    break;
                }
            }

            if (canNotBeFound[0]) {
                newFiles.add(recordedFile);
            }
        }

        return newFiles;
    }

    public List<Record> scan(List<Record> currentRecords, String excludedPath) {
        final String path = getRecordDirectoryPath();
        if (path == null) {
            return new ArrayList<>();
        }

        this.excludedPath = excludedPath;
        recordDirectory = new File(path);
        externalDirectory = StorageLocator.getExternalDirectory(context);
        List<Record> newRecordList;
        // If the recordings directory is missing, the external directory is not scanned either.
        if (!recordDirectory.exists()) {
            return new ArrayList<>();
        }
        List<File> foundNewFiles = findNewFiles(currentRecords, recordDirectory);
        newRecordList = toRecords(foundNewFiles);
        if (externalDirectory != null && externalDirectory.canRead()) {
            foundNewFiles = findNewFiles(currentRecords, externalDirectory);
            newRecordList.addAll(toRecords(foundNewFiles));
        }

        return newRecordList;
    }

}
