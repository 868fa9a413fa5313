package app.tasks;

import com.sollatra.voicerecorder.ui.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Posted by the record screen shortly after a recording was saved with "ask" set: opens the save
 * screen for it (name, category, favourite) through MainActivity.openSaveDialog. Nothing happens
 * if the activity is gone or finishing by then.
 */
public class PostSaveTask implements Runnable {

    private final String fileName;
    private final String path;
    private final int durationSeconds;
    private final int format;
    private final int sampleRate;
    private WeakReference<MainActivity> activityRef = new WeakReference<>(null);

    public PostSaveTask(String fileName, String path, int durationSeconds, int format, int sampleRate) {
        this.fileName = fileName;
        this.path = path;
        this.durationSeconds = durationSeconds;
        this.format = format;
        this.sampleRate = sampleRate;
    }

    public void setActivity(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void run() {
        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.openSaveDialog(fileName, path, durationSeconds, format, sampleRate);
    }
}
