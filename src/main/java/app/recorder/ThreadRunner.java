package app.recorder;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadRunner {

  private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public void runInBackground(Runnable runnable) {
    backgroundExecutor.execute(runnable::run);
  }

  // Runs the work later on the main thread, after the current UI work.
  public void post(Runnable runnable) {
    mainHandler.post(runnable);
  }
}
