/*
 * Runs a task after a 200 ms delay on the Handler's looper, keeping only the most recent task
 * pending. It observes a lifecycle and cancels the pending task when that lifecycle stops.
 */
package com.sollatra.voicerecorder.utils;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public class ResumingServiceManager implements DefaultLifecycleObserver {

  private final Handler handler = new Handler();
  private final Lifecycle lifecycle;
  private Runnable pendingTask = null;

  public ResumingServiceManager(Lifecycle lifecycle) {
    this.lifecycle = lifecycle;
    lifecycle.addObserver(this);
  }

  /**
   * A second call within 200 ms cancels the earlier task, so only the last one runs; e.g. calls at
   * 0 ms and 150 ms give a single run at 350 ms.
   */
  public void schedule(Runnable task) {
    if (pendingTask != null) {
      handler.removeCallbacks(pendingTask);
    }
    pendingTask = task;
    handler.postDelayed(task, 200);
  }

  @Override
  public void onDestroy(@NonNull LifecycleOwner owner) {
    lifecycle.removeObserver(this);
  }

  @Override
  public void onStop(@NonNull LifecycleOwner owner) {
    handler.removeCallbacks(pendingTask);
  }
}
