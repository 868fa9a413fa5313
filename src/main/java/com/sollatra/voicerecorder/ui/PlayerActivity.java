/*
 * Plays one audio recording through a media session hosted by AudioService and keeps the screen in
 * step with it. The path in the EXTRA_DATA extra is resolved by loadRecord into the static
 * currentRecord and a playlist of its neighbours. onResume connects the MediaBrowserCompat, and
 * onConnected builds the controller, registers for state callbacks and starts playback. Each
 * playback state change updates playState and may start a Handler loop that repeatedly calls
 * updateProgress to move the waveform, slider and elapsed-time label. Bookmarks are kept
 * serialized on the Record, persisted through RecordManager and drawn by the waveform view.
 */
package com.sollatra.voicerecorder.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.core.widget.ImageViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.slider.Slider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.VoiceRecorder;
import com.sollatra.voicerecorder.model.Pin;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.service.AudioService;
import com.sollatra.voicerecorder.ui.views.PlayerWaveFormSurface;
import com.sollatra.voicerecorder.utils.TextFormatUtils;
import com.sollatra.voicerecorder.utils.Utils;

import app.ads.AdSlot;
import app.ads.PlayerAdHolder;

import app.consent.RecordManager;
import app.consent.RecordingDatabase;
import app.consent.SettingsStore;

import app.dialogs.BookmarksDialogFragment;

import app.recorder.FileNameUtils;

import app.dialog.MessageDialog;
import widgets.PlayIconController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
    Activity to play audio recordings
 */

public class PlayerActivity extends AppCompatActivity implements PlayerWaveFormSurface.SeekListener,
  Slider.OnChangeListener, Slider.OnSliderTouchListener, RecordManager.Listener {

  public static String EXTRA_FAV = "fav";
  /**
   * Key of the intent extra holding the file path that onCreate passes to loadRecord.
   */
  public static String EXTRA_DATA = "data";


  /**
   * Static, so it survives the activity instance; it is rebuilt by every loadRecord call and read
   * by playNeighbour to find the next or previous entry.
   */
  private static List<Record> playlist;
  /**
   * Static like playlist, so a new instance can still see the record a previous instance loaded;
   * loadRecord compares against it to decide pendingPlay.
   */
  private static Record currentRecord;
  private ImageButton repeatButton;
  private TextView speedButton, currentTimeView, durationView;
  private ImageView actionButton;
  private Slider progressSlider;
  private ProgressBar loadingProgress;
  private PlayIconController playIconController;

  /**
   * Delay between position refreshes; playCurrent resets it from the recording length.
   */
  private int updateIntervalMs = 35;
  /**
   * 0 means nothing started, 1 playing, 2 paused; it is compared with
   * PlaybackStateCompat.STATE_NONE, whose value is 0.
   */
  private int playState; // 1 = playing, 2 = paused
  private final Handler handler = new Handler();
  private MediaBrowserCompat mediaBrowser;
  private MediaControllerCompat mediaController;
  /**
   * Kept so onBookmarkClose can dismiss the sheet that onBookmarkClick opened.
   */
  private BottomSheetDialogFragment bookmarkSheet;
  private int playIconResId, pauseIconResId, speedIconResId;
  /**
   * Cleared after the missing-file dialog has been shown once, after which checkFileExists no
   * longer looks at the disk and reports the file as present.
   */
  private boolean showMissingDialog = true;
  /**
   * Set by loadRecord when switching to a different recording, so onConnected restarts playback
   * with the new file even if the session is already busy.
   */
  private boolean pendingPlay = false;
  /**
   * Overwritten from every non-null playback state, so the session's speed is what the label
   * shows.
   */
  float playbackSpeed = 1.0f;
  PlayerWaveFormSurface waveForm;
  /**
   * Starts at -1 so the first updateProgress call always writes the label, even at second 0.
   */
  private int lastShownSeconds = -1;
  AdSlot adController;


  /**
   * Forms the refresh loop: updateProgress posts this runnable again while playState is 1, so the
   * loop ends by itself once playback pauses.
   */
  private Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      updateProgress();;
    }
  };


  /*
      Check if file exists and notify user if not
   */
  private boolean checkFileExists() {

    // Without a record there is nothing to check, so it is treated as present and the caller's
    // normal path runs.
    if(currentRecord == null) {
      return true;
    }

    try {
      // Once the dialog has been shown, the check is skipped and true is returned.
      if(showMissingDialog) {
        File currentFile = new File(currentRecord.getPath());

        if (!currentFile.exists()) {
          showMissingFileDialog();
          return false;
        }
      }

    } catch(Exception e) {
      // Any failure while checking is logged and the file is treated as present.
      e.printStackTrace();
    }

    return true;
  }



  /**
   * Makes the container visible at once and defers building the ad to the startup queue.
   */
  private void showAdInContainer(FrameLayout adWindowContainer) {
    adWindowContainer.setVisibility(View.VISIBLE);
    VoiceRecorder.startupQueue.post(() -> {
      initAds(adWindowContainer);
    });
  }


  /**
   * Does nothing until the session publishes metadata; the duration key is read in milliseconds
   * and passed to the waveform, the slider range and verifyDuration together.
   */
  private void refreshFromMetadata() {

    int duration;
    Uri audioUri;
    MediaMetadataCompat current = MediaControllerCompat.getMediaController(this).getMetadata();

    if(current != null) {

      duration = (int) current.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
      audioUri = Uri.parse(current.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));

      waveForm.loadAudio(audioUri.getPath(), duration);
      setDurationMs(duration);
      verifyDuration(audioUri, duration);
    }
  }


  /**
   * Used while the user drags the slider; formats the dragged position as mm:ss, e.g. 125000 ms
   * gives 125 s and "02:05". Minutes do not wrap into hours, so 3725 s gives "62:05".
   */
  private void updateTimeLabels(int currentMs) {

    int seconds = currentMs / 1000, duration = (int) progressSlider.getValueTo() / 1000;
    int timeLeft = Math.max(duration - seconds, 0);

    String totalTime = String.format("%02d:%02d", seconds / 60, seconds % 60);
    String remainingTime = String.format("-%02d:%02d", timeLeft / 60, timeLeft % 60);

    currentTimeView.setText(totalTime);

  }


  /**
   * A null state resets playState to 0. Session states other than playing, error, paused and
   * stopped leave playState unchanged, but speed, icon and progress are still refreshed.
   */
  private void onPlaybackStateUpdated(PlaybackStateCompat state) {

    if(state == null) {
      playState = 0;
      return;
    }

    switch (state.getState()) {
      case PlaybackStateCompat.STATE_PLAYING:
        playState = 1;
        waveForm.syncPlayback((int) state.getPosition(), true, playbackSpeed);
        refreshFromMetadata();
        // Removing any queued copy first keeps a single runnable in the queue; otherwise each
        // playing-state callback would start another parallel loop and multiply the refresh rate.
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, updateIntervalMs);
        break;
      case PlaybackStateCompat.STATE_ERROR:
        playState = PlaybackStateCompat.STATE_NONE;
        // A missing file opens the delete-or-cancel dialog, so the generic error toast is shown
        // only when the file is present.
        if(checkFileExists()) {
          showErrorToast(getString(R.string.open_error));
        }
        break;
      case PlaybackStateCompat.STATE_PAUSED:
        playState = 2;
        waveForm.pausePlayback();
        refreshFromMetadata();
        break;
      case PlaybackStateCompat.STATE_STOPPED:
        playState = PlaybackStateCompat.STATE_NONE;
        waveForm.pausePlayback();
    }

    playbackSpeed = state.getPlaybackSpeed();
    updatePlayIcon();
    updateProgress();
  }



  /**
   * Needs a connected mediaBrowser for the session token. It installs the controller as the
   * activity's controller so getMediaController(this) works elsewhere, then applies the current
   * state and repeat mode at once instead of waiting for the first callback.
   */
  private void connectMediaController() {

    mediaController = new MediaControllerCompat(this, mediaBrowser.getSessionToken());
    mediaController.registerCallback(controllerCallback);

    MediaControllerCompat.setMediaController(PlayerActivity.this, mediaController);

    onPlaybackStateUpdated(MediaControllerCompat.getMediaController(this).getPlaybackState());
    updateRepeatTint(mediaController.getRepeatMode());
  }




  private MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {


    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
      super.onPlaybackStateChanged(state);
      onPlaybackStateUpdated(state);
    }


  };



  private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {

    @Override
    public void onConnected() {
      super.onConnected();
      Log.d(getClass().getName(), "Connected to AudioService");
      FirebaseCrashlytics.getInstance().log("Connected to AudioService");
      connectMediaController();

      if(currentRecord != null) {
        // playState is still 0 when the session is stopped or has nothing loaded, so the current
        // file is started. If the session was already playing or paused, only a pending switch to
        // a different recording restarts it.
        if (playState == PlaybackStateCompat.STATE_NONE) {
          MediaControllerCompat.getMediaController(PlayerActivity.this).getTransportControls().playFromUri(Uri.fromFile(new File(currentRecord.getPath())), null);
        } else if (pendingPlay) {
          pendingPlay = false;
          playCurrent();
        }
      }
    }


  };


  private void initAds(FrameLayout container) {

    // Wires the placement to this container and loads the first ad at once.
    PlayerAdHolder placement = new PlayerAdHolder(this, container);
    adController = new AdSlot(this, placement);
    adController.reloadAd();

  }



  private void onMissingFileCancel(DialogInterface dialogInterface, int i) {
    finish();
  }



  private void onMissingFileDelete(DialogInterface dialogInterface, int i) {
    // Deletes the database entry by path before closing, because the file is already gone.
    RecordManager.getInstance(this).deleteRecord(currentRecord.getPath());
    finish();
  }



  /**
   * Keeps three views consistent in different units: the slider in ms, the waveform in fractional
   * seconds and the label in mm:ss. For example 90500 ms gives a slider maximum of 90500, waveform
   * 90.5 and "01:30".
   */
  private void setDurationMs(int durationMs) {

    int sec = durationMs / 1000;
    String duration = String.format("%02d:%02d", sec / 60, sec % 60);

    waveForm.setDurationSeconds((float) durationMs / 1000f);
    progressSlider.setValueTo((float) durationMs);
    durationView.setText(duration);
  }



  private void showErrorToast(String s) {

    // Posted to the UI thread so callers on any thread can report an error.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showToast(s);
      }
    });

  }



  public void showToast(String msg) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
  }



  private void showMissingFileDialog() {
    // Shows at most once per activity instance, because showMissingDialog is cleared below.
    if (!showMissingDialog) return;

    MessageDialog messageDialog = MessageDialog.create(this, getString(R.string.open_error),
      String.format("Looks like %s doesn't exist anymore. Would you like to delete this position from database?",
        currentRecord.getFileName()));

    messageDialog.setNegativeButton(android.R.string.cancel, this::onMissingFileCancel);
    messageDialog.setPositiveButton(R.string.delete, this::onMissingFileDelete);
    messageDialog.show();
    showMissingDialog = false;
  }


  /**
   * Works from the session's reported position and clamps to 0 and the slider maximum. For
   * example, at 3000 ms a -5 step gives -2000, clamped to 0; at 58000 of 60000 a +5 step gives
   * 63000, clamped to 60000.
   */
  private void seekBy(int sec) {

    int maxDur = (int) progressSlider.getValueTo();
    long targetTime;
    targetTime = mediaController.getPlaybackState().getPosition() + (sec * 1000L);
    targetTime = Math.min(maxDur, Math.max(0L, targetTime));
    MediaControllerCompat.getMediaController(this).getTransportControls().seekTo(targetTime);
  }






  /**
   * Helper for next/previous audio
   */
  private boolean playNeighbour(boolean next) {

    // Needs at least two entries. The current record is matched by path, and the playlist does not
    // wrap around, so an unmatched record or a step past either end returns false and nothing
    // changes.
    if (playlist != null && playlist.size() > 1) {
      int current = -1;

      /* Find current entry in playlist */
      for (int i = 0; i < playlist.size(); i++) {
        if (playlist.get(i).getPath().equals(currentRecord.getPath())) {
          current = i;
          break;
        }
      }

      /* If playing next */
      if (next) {
        // For example, with three entries and current index 2, next fails because 2 is not below
        // 2.
        if (current >= 0 && current < playlist.size() - 1) {
          currentRecord = playlist.get(current + 1);
          Log.d(getClass().getName(), "New recording to play: " + currentRecord.getAudioId());
          playCurrent();
          return true;

        }

      } else {

        if (current > 0) {
          currentRecord = playlist.get(current - 1);
          Log.d(getClass().getName(), "New recording to play: " + currentRecord.getAudioId());
          playCurrent();
          return true;
        }
      }
    }

    return false;
  }





  private View.OnClickListener skipNextListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (playNeighbour(true)) {
        // The value is zeroed before the range shrinks to 100, so it stays inside the new range;
        // the real maximum arrives later from the session metadata through setDurationMs.
        progressSlider.setValue(0f);
        progressSlider.setValueTo(100f);
        getSupportActionBar().setTitle(FileNameUtils.getDisplayName(currentRecord.getFileName()));
        // Bookmarks are refreshed only for playable records; other records keep the pins already
        // drawn.
        if (currentRecord.playable) {
          waveForm.setBookmarks(Utils.parsePins(currentRecord.bookmarks));
        }
      }
    }
  };


  private View.OnClickListener skipPrevListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Mirrors skipNextListener for the previous entry.
      if (playNeighbour(false)) {
        progressSlider.setValue(0f);
        progressSlider.setValueTo(100f);
        getSupportActionBar().setTitle(FileNameUtils.getDisplayName(currentRecord.getFileName()));
        if (currentRecord.playable) {
          waveForm.setBookmarks(Utils.parsePins(currentRecord.bookmarks));
        }
      }
    }
  };



  /**
   * Sets the icon without animation, which suits state changes reported by the session; onAction
   * animates instead.
   */
  private void updatePlayIcon() {

    boolean playing = (playState == 1);

    if (playing) {
      playIconController.showPlaying(actionButton);
    } else {
      playIconController.showPaused(actionButton);
    }

    // Tied to the same API level check that hides the speed button in onCreate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      updateSpeedLabel();
    }

  }



  private void verifyDuration(Uri uri, int current) {

    String path = "";
    if(uri != null) path = uri.getPath();

    // Metadata for a different file, such as an earlier one still reported by the session, is
    // ignored.
    if(!currentRecord.getPath().equals(path)) return;
    long fromDb = 0;

    try {
      // The stored time text is milliseconds, compared in whole seconds. Text that fails to parse
      // leaves 0, which mismatches any recording of one second or longer.
      fromDb = Long.parseLong(currentRecord.getTimeText()) / 1000;
    } catch(NumberFormatException e) {
    }

    // For example, stored "61999" gives 61 and a real 62400 ms gives 62, so 62000 is written to
    // the database and to the in-memory record.
    if(fromDb != (current / 1000)) {
      FirebaseCrashlytics.getInstance().log("Duration in database did not match real duration");
      RecordManager.getInstance(this).updateDuration(currentRecord.getPath(), (current / 1000) * 1000);
      currentRecord.setTimeText((current / 1000) * 1000L);
    }

  }



  private void updateSpeedLabel() {

    // Exact float comparison works because speeds only move in steps of 0.25, which binary floats
    // represent exactly.
    if (playbackSpeed == 1.0f) {
      speedButton.setText("x1");

      /* Remove background */
      speedButton.setBackgroundColor(Color.TRANSPARENT);
      speedButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
      speedButton.setTextColor(ContextCompat.getColor(speedButton.getContext(), Utils.getThemeResourceId(speedButton.getContext(), R.attr.buttonColor)));

    } else {
      // Non-default speeds show the raw float, e.g. "1.25", on a highlighted background.
      speedButton.setText(playbackSpeed + "");
      speedButton.setBackgroundResource(R.drawable.player_action_activated_background);
      speedButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
      speedButton.setTextColor(ContextCompat.getColor(speedButton.getContext(), R.color.colorPrimary));
    }

  }



  private void updateRepeatTint(int state) {

    Context context = repeatButton.getContext();

    // Repeat one and repeat all both show as active; every other mode shows as inactive.
    if(state == PlaybackStateCompat.REPEAT_MODE_ONE || state == PlaybackStateCompat.REPEAT_MODE_ALL) {
      ImageViewCompat.setImageTintList(repeatButton, ContextCompat.getColorStateList(context, Utils.getThemeResourceId(context, R.attr.colorOnPrimaryContainer)));
      repeatButton.setBackgroundResource(R.drawable.player_action_activated_background);
    } else {
      ImageViewCompat.setImageTintList(repeatButton, ContextCompat.getColorStateList(context, Utils.getThemeResourceId(context, R.attr.colorOnSurfaceVariant)));
      repeatButton.setBackgroundColor(Color.TRANSPARENT);
    }

  }



  /**
   * One refresh pass: it takes position and state from the session, pushes them to the waveform
   * and slider, and updates the label only when the whole second changes. It requires
   * mediaController to be set.
   */
  private void updateProgress() {

    int curPosition = 0, secPosition;
    boolean playing = false, statePlaying = false;

    PlaybackStateCompat stateCompat = mediaController.getPlaybackState();
    // A missing state is treated as stopped, so the position falls back to 0.
    int currentState = (stateCompat != null) ? stateCompat.getState() : PlaybackStateCompat.STATE_STOPPED;

    if(playState == 1) playing = true;

    if(currentState != PlaybackStateCompat.STATE_STOPPED) {
      curPosition = (int)  stateCompat.getPosition();
    }

    if(currentState == PlaybackStateCompat.STATE_PLAYING) {
      statePlaying = true;
    }

    waveForm.syncPlayback(curPosition, statePlaying, playbackSpeed);
    secPosition = curPosition / 1_000;

    progressSlider.setValue((float) curPosition);

    // For example, 35 ms ticks between 4010 and 4990 ms all give second 4, so the label is set
    // once.
    if (secPosition != lastShownSeconds) {
      lastShownSeconds = secPosition;
      String formatted = TextFormatUtils.formatDuration(secPosition);
      currentTimeView.setText(formatted);
    }

    if(playing) {
      // Re-posts only while playState is 1, so pausing ends the loop after this pass.
      handler.postDelayed(positionUpdater, updateIntervalMs);
    }

  }


  @Override
  public void onStartTrackingTouch(@NonNull Slider slider) {
    // Slider touches share the waveform's seek handling: the refresh loop halts while dragging and
    // the seek is sent on release.
    onSeekStart((int) slider.getValue());
  }


  @Override
  public void onStopTrackingTouch(@NonNull Slider slider) {
    onSeekEnd((int) slider.getValue());
  }


  @Override
  public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {

    // Only user drags are handled; the setValue calls in updateProgress arrive with fromUser
    // false, which keeps the two from feeding each other.
    if(fromUser) {
      int rounded = (int) value;
      updateTimeLabels(rounded);
      // Passes false so the waveform shows the dragged position without running as if playing.
      waveForm.syncPlayback(rounded, false, playbackSpeed);
    }

  }


  /*
    Load a record into memory
   */
  public void loadRecord(String filePath) {

    // RecordManager supplies the category playlist, while RecordingDatabase supplies the record
    // itself.
    RecordManager db = RecordManager.getInstance(this);
    RecordingDatabase recordDb = RecordingDatabase.getInstance(this);

    pendingPlay = false;

    // Reloading the same path, as onChanged does, leaves pendingPlay false, so only a real switch
    // forces a restart on connect.
    if(currentRecord != null && !currentRecord.getPath().equals(filePath)) {
      pendingPlay = true;
    }

    currentRecord = recordDb.getRecording(filePath);

    if(currentRecord == null) {
      /* Create a dummy record (workaround for files that are not in DB) */
      currentRecord = new Record(filePath, -1L);
    }

    // While the manager has nothing loaded yet, the playlist holds just the current record, so
    // skip buttons do nothing until a later reload.
    if(db.isLoadedEmpty()) {

      FirebaseCrashlytics.getInstance().log("App is initializing. Waiting for group");
      playlist = new ArrayList<>();
      playlist.add(currentRecord);

    } else {

      playlist = db.getRecordsInSameCategory(currentRecord);
      // Ordered by the app's sort comparator, so next and previous follow that order.
      Collections.sort(playlist, Utils.getSortComparator(this));
    }

  }


  /**
   * Takes the complete edited list and replaces the stored pins wholesale.
   */
  public void saveBookmarks(List<Pin> pins) {
    waveForm.setBookmarks(pins);
    // The serialized pins are saved through updateBookmarks and mirrored into the in-memory record,
    // so reopening the sheet shows the same list.
    RecordManager.getInstance(this).updateBookmarks(currentRecord.getPath(), Utils.serializePins(pins));
    currentRecord.bookmarks = Utils.serializePins(pins);
  }


  public void playCurrent() {

    /* Connect the controller if needed */
    if (MediaControllerCompat.getMediaController(this) == null) {
      // Returns silently when the browser is not connected; onConnected later starts playback
      // through pendingPlay or playState.
      if (mediaBrowser == null || !mediaBrowser.isConnected()) {
        return;
      }

      connectMediaController();
    }

    // Recordings above one minute refresh every 35 ms; shorter ones refresh every 20 ms.
    updateIntervalMs = currentRecord.getTimeMillis() > 60 * 1_000 ? 35 : 20;

    // Any started or paused playback is stopped first, so the session begins the new URI from a
    // clean state.
    if(playState != PlaybackStateCompat.STATE_NONE) {
      MediaControllerCompat.getMediaController(this).getTransportControls().stop();
    }

    MediaControllerCompat.getMediaController(this).getTransportControls().playFromUri(Uri.fromFile(new File(currentRecord.getPath())), null);
  }


  public void seekToBookmark(Pin pin) {

    // Pin time is in seconds and cast to whole ms, e.g. 12.3 gives 12300.
    int target = (int) (pin.getTime() * 1_000);

    MediaControllerCompat.getMediaController(this).getTransportControls().seekTo(target);
    // The slider and a refresh pass run immediately rather than waiting for the session's next
    // state callback.
    progressSlider.setValue((float) target);
    updateProgress();
  }


  /*
   Reload the current record and its playlist
 */
  @Override
  public void onChanged() {
    // Called by RecordManager when its data changes; it reloads the record and rebuilds the
    // playlist for the same path.
    if(currentRecord != null) {
      loadRecord(currentRecord.getPath());
    }
  }


  @Override
  public void onSeekStart(int position) {
    // Halts the refresh loop so it cannot pull the slider back while the user drags.
    handler.removeCallbacks(positionUpdater);
  }


  @Override
  public void onSeek(int position) {
    // Mirrors a waveform drag into the slider; the slider reports fromUser false, so onValueChange
    // ignores it.
    progressSlider.setValue((float) position);
  }


  @Override
  public void onSeekEnd(int position) {

    // Before the browser connects there is no session to seek, so the drag is dropped.
    if(mediaController == null) return;

    MediaControllerCompat.getMediaController(this).getTransportControls().seekTo(position);

    /* Resume position updates */
    if(playState == 1) {
      // Restarts the loop that onSeekStart halted, but only while playing.
      handler.postDelayed(positionUpdater, updateIntervalMs);
    }

  }



  /**
   * One handler for the play/pause and two skip buttons, chosen by view id. It connects the
   * controller lazily and returns if the browser is not yet connected.
   */
  public void onAction(View v) {

    if (currentRecord == null) {
      showErrorToast(getString(R.string.open_error));
      return;
    }

    /* Connect the controller if needed */
    if (MediaControllerCompat.getMediaController(this) == null) {
      if (!mediaBrowser.isConnected()) {
        return;
      } else {
        connectMediaController();
      }
    }

    PlaybackStateCompat stateCompat;
    int id = v.getId();

    if (id == R.id.action_button) {

        stateCompat = MediaControllerCompat.getMediaController(this).getPlaybackState();

        // playState and the icon animation change at once, before the session confirms; the later
        // state callback then sets the matching icon without animation.
        if (playState == 1) {

          // Pause is sent only if the session is really playing, though the screen switches to
          // paused either way.
          if(stateCompat != null && stateCompat.getState() == PlaybackStateCompat.STATE_PLAYING) {
            MediaControllerCompat.getMediaController(this).getTransportControls().pause();
          }

          playIconController.animateToPaused(actionButton);
          playState = 2;
        } else if (playState == 2) {
          MediaControllerCompat.getMediaController(this).getTransportControls().play();
          playState = 1;
          playIconController.animateToPlaying(actionButton);

        } else {
          // From the unset state the file is started by URI rather than by resuming.
          MediaControllerCompat.getMediaController(this).getTransportControls().playFromUri(Uri.fromFile(new File(currentRecord.getPath())), null);
          playState = 1;
          playIconController.animateToPlaying(actionButton);
        }

    } else if (id == R.id.skip_5) {
        seekBy(5);
    } else if (id == R.id.back_5) {
        seekBy(-5);
    }

  }



  public void onBookmarkClick(View view) {

    if (currentRecord == null) return;

    // A new sheet is built on every click and fed the current pins and the audio id under the
    // argument keys it reads.
    bookmarkSheet = new BookmarksDialogFragment();

    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("_PARCELABLE_BOOKMARKS_DATASET",
      Utils.parsePins(currentRecord.bookmarks));

    bundle.putString("_RECORDING_PATH", "" + currentRecord.getAudioId());
    bookmarkSheet.setArguments(bundle);

    bookmarkSheet.show(getSupportFragmentManager(), bookmarkSheet.getTag());

  }



  public void onBookmarkClose(View view) {
    if (bookmarkSheet != null) bookmarkSheet.dismiss();
  }





  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Utils.applyTheme(this, false);

    if(getResources().getBoolean(R.bool.player_portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    setContentView(R.layout.fragment_player);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    waveForm = findViewById(R.id.waveform_view);
    waveForm.setCallback(this);

    playIconResId = R.drawable.exo_styled_controls_play_rounded;
    pauseIconResId = R.drawable.ic_pause;
    speedIconResId = R.drawable.ic_speed;

    playIconController = new PlayIconController(this);

    setSupportActionBar(findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle("");

    /* Check for parameter */
    if(getIntent() != null) {

      String filePath = getIntent().getStringExtra(EXTRA_DATA);

      if(filePath != null) {
        loadRecord(filePath);
      }

    }

    /* Prepare the MediaBrowserService */
    mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, AudioService.class), connectionCallback, null);
    RecordManager.getInstance(this).addListener(PlayerActivity.this);

    durationView = findViewById(R.id.duration);

    /* Repeat button */
    repeatButton = findViewById(R.id.repeat);
    repeatButton.setOnClickListener(repeatClickListener);

    // 0 equals REPEAT_MODE_NONE, so the button starts untinted until the session's mode is known.
    updateRepeatTint(0);

    /* Set up the playback speed feature */
    speedButton = findViewById(R.id.playback_speed);
    // The speed feature is hidden below Android M.
    speedButton.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);

    /* Elapsed time */
    currentTimeView = findViewById(R.id.current);

    /* Progress bar*/
    progressSlider = findViewById(R.id.progressBar1);
    actionButton = findViewById(R.id.action_button);
    loadingProgress = findViewById(R.id.loading_progress);

    /* Set up next/previous recording buttons */
    findViewById(R.id.skip_next).setOnClickListener(skipNextListener);
    findViewById(R.id.skip_prev).setOnClickListener(skipPrevListener);
    progressSlider.addOnChangeListener(this);
    progressSlider.addOnSliderTouchListener(this);

    BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
    bottomSheetBehavior.setHideable(true);
    // The bottom sheet starts hidden; setHideable must be true for the hidden state to be allowed.
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

    /* Show file name in toolbar */
    if(currentRecord != null) {
      getSupportActionBar().setTitle(FileNameUtils.getDisplayName(currentRecord.getFileName()));
    }

    /* Create options menu */
    addMenuProvider(new MenuProvider() {

      @Override
      public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.activity_player, menu);
      }


      @Override
      public void onPrepareMenu(Menu menu) {
      }


      @Override
      public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {

        int itemId = menuItem.getItemId();

        if (itemId == android.R.id.home) {
            PlayerActivity.super.onBackPressed();
            return true;

        } else if (itemId == R.id.flag) {

            if (currentRecord != null) {
              float currentSec;
              List<Pin> values;
              // The slider holds ms, and this rounds to one decimal of a second: 12345 ms gives
              // 123.45, rounded to 123, then 12.3 s.
              currentSec = Math.round((float) progressSlider.getValue() / 100f) / 10f;
              values = Utils.parsePins(currentRecord.bookmarks);
              // The new pin is appended with id 0 and persisted, mirrored into the record and
              // redrawn, in the same way as saveBookmarks.
              values.add(new Pin(0, currentSec));

              RecordManager.getInstance(PlayerActivity.this).updateBookmarks(currentRecord.getPath()
                , Utils.serializePins(values));

              currentRecord.bookmarks = Utils.serializePins(values);
              waveForm.setBookmarks(values);
            }
            return true;

        }

        return false;
      }

      @Override
      public void onMenuClosed(Menu menu) {

      }

    });

    // Ads appear only in non-landscape orientation and when settings allow; a remote config flag
    // selects which of two containers is shown, and the other is hidden.
    if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
      if(new SettingsStore(this).shouldShowAds()) {

        boolean useExperimental = FirebaseRemoteConfig.getInstance().getBoolean("useExperimentalAdPlacement");
        FrameLayout adWindow = findViewById(useExperimental ? R.id.native_container_test : R.id.native_container);

        View toHide = findViewById(useExperimental ? R.id.native_container : R.id.native_container_test);
        toHide.setVisibility(View.GONE);

        // The ad work is queued twice: this post calls showAdInContainer, which queues initAds
        // again.
        VoiceRecorder.startupQueue.post(new Runnable() {
          @Override
          public void run() {
            showAdInContainer(adWindow);
          }
        });

      }
    }


  }



  @Override
  public void onDestroy() {

    // Stops waveform drawing before the rest of the teardown.
    waveForm.stopRendering();

    if(adController != null) {
      adController.destroy();
    }

    RecordManager.getInstance(this).removeListener(PlayerActivity.this);

    // The STATE_PAUSED constant equals 2, the paused value of playState, so a paused session is
    // stopped while a playing one keeps running after the screen closes.
    if (playState == PlaybackStateCompat.STATE_PAUSED) {
      MediaControllerCompat.getMediaController(this).getTransportControls().stop();
    }

    if (mediaBrowser != null) {
      // Disconnects from the service, then detaches the callback so no state updates reach the
      // closed activity.
      mediaBrowser.disconnect();

      if(mediaController != null) {
        mediaController.unregisterCallback(controllerCallback);
      }

    }

    super.onDestroy();
  }



  @Override
  public void onPause() {
    super.onPause();

    // Forwards the lifecycle to the ad slot when one has been created.
    if(adController != null) {
      adController.pause();
    }

  }




  @Override
  public void onResume() {
    super.onResume();

    // Without a record there is nothing to play, so the screen reports an error and closes.
    if(currentRecord == null) {
      Toast.makeText(this, getString(R.string.open_error), Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    if(adController != null) {
      adController.resume();
    }

    try {

      // Connects on first resume; on later resumes the browser is already connected, so a refresh
      // pass restarts the display and, while playing, the loop halted in onStop.
      if(!mediaBrowser.isConnected()) {
        mediaBrowser.connect();
      } else {
        updateProgress();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    FirebaseCrashlytics.getInstance().setCustomKey("current_activity", "PlayerActivity");
    // Bookmarks are redrawn on each resume, so changes made elsewhere show up.
    waveForm.setBookmarks(Utils.parsePins(currentRecord.bookmarks));

  }



  /**
   * Cycles the speed in 0.25 steps and wraps from 2.0 to 0.25, e.g. 1.75 to 2.0 to 0.25. The label
   * is not set here; it follows the speed reported back in the next playback state.
   */
  public void onSpeedClick(View view) {

    if(currentRecord == null) {
      return;
    }

    if(playbackSpeed == 2f) {
      playbackSpeed = 0.25f;
    } else {
      playbackSpeed += 0.25;
    }

    Bundle voteData = new Bundle();
    voteData.putFloat("SPEED", playbackSpeed);

    MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);

    if(controller != null) {
      // The speed goes to the session as a custom "SET_SPEED" command with a "SPEED" float, and
      // only when a controller exists.
      controller.sendCommand("SET_SPEED", voteData, null);
    }

  }



  @Override
  public void onStop() {
    super.onStop();
    // Stops the refresh loop while the screen is not visible; onResume restarts it.
    handler.removeCallbacks(positionUpdater);
  }



  private View.OnClickListener repeatClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {

      // Before the media browser has connected there is no session to ask.
      if(mediaController == null) return;
      int currentMode = MediaControllerCompat.getMediaController(PlayerActivity.this).getRepeatMode();
      int newMode = PlaybackStateCompat.REPEAT_MODE_NONE;

      // Toggles between none and repeat-one only; repeat-all, set elsewhere, goes back to none.
      if(currentMode == PlaybackStateCompat.REPEAT_MODE_NONE || currentMode == PlaybackStateCompat.REPEAT_MODE_INVALID) {
        newMode = PlaybackStateCompat.REPEAT_MODE_ONE;
      } else {
        newMode = PlaybackStateCompat.REPEAT_MODE_NONE;
      }

      MediaControllerCompat.getMediaController(PlayerActivity.this).getTransportControls().setRepeatMode(newMode);
      // The tint is updated at once instead of waiting for the session to report the new mode.
      updateRepeatTint(newMode);
    }
  };


}
