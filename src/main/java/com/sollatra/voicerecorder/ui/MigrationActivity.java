/*
 * Moves every stored recording into the app's recordings folder and then opens the main activity.
 * A button click, or a permission result with RESULT_OK, runs a MigrateRecordsTask on a single
 * background thread. The task renames each file, updates its database row, and posts progress and
 * the outcome back through a main-thread Handler, because only that thread may touch the views.
 * The outcome is stored in SettingsStore and logged before MainActivity is started.
 */
package com.sollatra.voicerecorder.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.RecordingDatabase;
import app.consent.SettingsStore;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.recorder.PermissionUtils;

public class MigrationActivity extends AppCompatActivity {

    private final int requestCode = 101;

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView statusText;

    private void startMigration() {
        // Nothing runs unless the check passes; onActivityResult starts again when request 101
        // returns RESULT_OK.
        if( PermissionUtils.checkStoragePermission(this, true, requestCode)) {
            findViewById(R.id.migrate_button).setVisibility(View.GONE);
            findViewById(R.id.migration_status_box).setVisibility(View.VISIBLE);

            MigrateRecordsTask task = new MigrateRecordsTask(getApplicationContext());
            executor.execute(task);
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        if( requestCode == this.requestCode && resultCode == RESULT_OK) {
            startMigration();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this, false);
        setContentView(R.layout.activity_files_migration);

        statusText = findViewById(R.id.migration_status);
        findViewById(R.id.migrate_button).setOnClickListener(view -> onMigrateClicked(view));

    }

    public void openMainActivity(boolean migrated) {
        SettingsStore store = new SettingsStore(this);
        store.setMigrationFinished(migrated);

        FirebaseCrashlytics.getInstance().log("Loading main activity, recordings migrated: " + migrated);

        Intent intent = new Intent(MigrationActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // finish() removes this screen, so Back from the main activity cannot return to it.
        finish();
    }

    private void onMigrateClicked(View view) {
        startMigration();
    }

    class MigrateRecordsTask implements Runnable {

        private final Context context;
        private final RecordingDatabase store;


        public MigrateRecordsTask(final Context context) {
            this.context = context;
            this.store = RecordingDatabase.getInstance(context);
        }

        /**
         * Returns true when the file ends up in the recordings folder under its old name. If the
         * target path exists, it counts as done only when it is the very same path, since
         * File.equals compares pathnames, and the database is left untouched. A different file
         * with that name counts as a failure. Otherwise only a successful renameTo updates the
         * stored path and title.
         */
        private boolean migrateRecord(final Record record) {
            boolean success = false;
            String oldPath = record.getPath();
            File oldFile = new File(oldPath);
            String fileName = record.getFileName();
            String newPath = Utils.getRecordingsFolder(context).getAbsolutePath() + '/' + oldFile.getName();
            File newFile = new File(newPath);


            // A record moved by an earlier, partly failed run already lives there.
            if( newFile.exists()) {
                return newFile.equals(oldFile);
            }

            if( oldFile.renameTo(newFile)) {
                store.updateTitle(oldPath, newPath, record.getFileName());
                success = true;
            }

            return success;
        }

        @Override
        public void run() {
            List<Record> allRecordings = RecordingDatabase.getInstance(context).getAllRecordings();
            boolean success = true;

            double errors = 0;

            postPending( allRecordings.size());

            // Walks from the last recording to the first, so the posted pending count falls to 0:
            // for 3 recordings it shows 3, then 2, 1 and 0.
            for( int i = allRecordings.size() - 1 ; i >= 0 ; i--) {
                Record record = allRecordings.get(i);
                boolean result = migrateRecord( record);

                // A failed record does not stop the run; it only raises the error count and clears
                // the overall success flag.
                if( result == false) {
                    errors++;
                    success = false;
                }

                postPending( i);
            }


            // Gives the failed share, so 2 failures out of 8 yield 0.25. With no recordings the
            // value is 1.0.
            double percent = allRecordings.size() > 0 ? errors / allRecordings.size() : 1.0;
            Bundle bundle = new Bundle();
            bundle.putBoolean("recordings_migrated", success);
            bundle.putDouble("recordings_status", percent);

            FirebaseAnalytics.getInstance(context).logEvent("migration_completed", bundle);

            // A final copy is needed because the lambda cannot capture the reassigned success
            // variable.
            boolean finalSuccess = success;
            mainHandler.post(() -> finishMigration(finalSuccess));
        }

        private void finishMigration(boolean success) {
            openMainActivity( success);
        }

        private void showPending( int pending) {
            statusText.setText("Recordings to process: " + pending);
        }

        private void postPending( final int pending) {
            mainHandler.post(() -> showPending( pending));
        }

    }
}
