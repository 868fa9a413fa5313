/*
 * Copies each shared content URI into the recordings directory on a background thread while a
 * dialog that cannot be cancelled stays on screen, and saves a record for every file it copies.
 * onStart hands one ImportTask to a single-thread executor. The task reports each skipped or
 * failed file, and the final result, through toasts posted to the main thread. When the loop ends,
 * it asks MainActivity to reload its list and posts the dialog's dismissal.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.RecordManager;

import app.recorder.FileNameUtils;
import app.recorder.UriUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImportDialog extends DialogFragment {

    /**
     * Holds a single worker thread, so the copying never blocks the main thread.
     */
    private final ExecutorService importExecutor = Executors.newSingleThreadExecutor();
    /**
     * Carries toasts, the list reload and the dismissal back to the main thread, because the task
     * runs on the executor's thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ArrayList<Uri> uris;
    /**
     * Becomes non-null once onStart has started the import, so a later onStart, such as after the
     * app returns from the background, does not import the same URIs again.
     */
    private ImportTask importTask = null;

    public ImportDialog() {
    }

    /**
     * Stores the URIs under "uri_data", the key onCreateDialog reads back; fragment arguments
     * survive re-creation of the fragment.
     */
    public static ImportDialog newInstance(ArrayList<Uri> urisData) {
        ImportDialog fragment = new ImportDialog();

        Bundle args = new Bundle();
        args.putParcelableArrayList("uri_data", urisData);
        fragment.setArguments(args);

        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Must be filled here, before onStart queues the task that loops over this list.
        uris = getArguments().getParcelableArrayList("uri_data");
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_import_dialog, null, false);

        Dialog dialog = new MaterialAlertDialogBuilder(getActivity())
                .setView(dialogView)
                .setCancelable(false)
                .create();
        // Together these keep the back key and a touch outside from closing the dialog, so it only
        // goes away when the task posts its dismissal.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (importTask == null) {
            importTask = new ImportTask();
            importExecutor.execute(new ImportTask());
            // The worker thread ends once the import has run.
            importExecutor.shutdown();
        }
    }

    private class ImportTask implements Runnable {

        /**
         * The application's, so messages still show after the screen was re-created.
         */
        private Context context;

        /**
         * Runs on the main thread, because run posts it there once the loop has ended.
         */
        private void notifyFinished() {
            // A fragment left behind by a re-created screen has no activity; the new one reloads
            // the list itself.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).reloadRecordList();
            }
            // Allows state loss because the dismissal may arrive after the activity has saved its
            // state.
            mainHandler.post(ImportDialog.this::dismissAllowingStateLoss);
        }

        @Override
        public void run() {
            context = getContext().getApplicationContext();

            int recordsCount = 0;
            for (Uri uri : uris) {
                // Keeps only the last segment of the reported name, e.g. "music/take1.m4a" becomes
                // "take1.m4a".
                String fileName = lastPathSegment(UriUtils.getFileName(context, uri));
                File recordingsDirectory = Utils.getRecordingsDirectory(context, true);
                File destinationFile = new File(recordingsDirectory.getAbsolutePath() + File.separator + fileName);
                // Rejects names that resolve outside the recordings directory, e.g. a name of ".."
                // gives "<dir>/..", whose canonical parent is not the directory itself.
                if (!isDirectChild(recordingsDirectory, destinationFile)) {
                    postToast("Unable to import " + fileName);
                    continue;
                }
                // An existing file is never overwritten; the URI is skipped with a toast instead.
                if (destinationFile.exists()) {
                    postToast(fileName + " already exists");
                    continue;
                }

                InputStream is = null;
                boolean importSuccessful = true;
                // The outer catch handles an openInputStream failure, and the inner catch handles
                // a failed copy, which also removes the partial file.
                try {
                    is = context.getContentResolver().openInputStream(uri);
                    try {
                        UriUtils.copyToFile(is, destinationFile);
                    } catch (IOException e) {
                        // A partly copied file is not kept, so a later import can try again.
                        destinationFile.delete();
                        postToast("Unable to import " + fileName);
                        importSuccessful = false;
                    }
                } catch (FileNotFoundException e) {
                    postToast(fileName + " does not exist");
                    importSuccessful = false;
                } finally {
                    // Any failure while closing is ignored, because importSuccessful has already
                    // been decided by then.
                    try {
                        if (is != null) {
                            is.close();
                            is = null;
                        }
                    } catch (IOException ex) {
                    }
                }

                if (!importSuccessful) {
                    continue;
                }

                // Save the record
                int duration = Utils.getDuration(destinationFile) / 1000;
                // The file name's extension, as given by FileNameUtils, becomes the record's
                // category.
                String category = FileNameUtils.getExtension(fileName);
                Record record = new Record(fileName, System.currentTimeMillis(), duration + "", destinationFile.getAbsolutePath(), category, destinationFile.length(), -1L);
                RecordManager.getInstance(context).saveRecord(record);
                recordsCount++;
            }
            // Posted before the completion toast, so the reload and dismissal are queued first;
            // the toast only follows when at least one record was saved.
            mainHandler.post(ImportTask.this::notifyFinished);
            if (recordsCount > 0) {
                postToast("Import completed to the Recordings category");
            }
        }

        private String lastPathSegment(String name) {
            return name == null ? null : new File(name).getName();
        }

        /**
         * Compares canonical paths, so "." and ".." parts and symbolic links are resolved before
         * the check; a path that cannot be resolved counts as not a child.
         */
        private boolean isDirectChild(File directory, File file) {
            try {
                File parent = file.getCanonicalFile().getParentFile();
                return parent != null && parent.equals(directory.getCanonicalFile());
            } catch (IOException e) {
                return false;
            }
        }

        private void showToast(String message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Every message from run goes through mainHandler, because run does not execute on the
         * main thread.
         */
        private void postToast(String message) {
            mainHandler.post(() -> showToast(message));
        }
    }
}
