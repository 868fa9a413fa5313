/*
 * Plays a recording and lets the user crop or cut a selected range, keeping the edits as an
 * EditList of segments instead of changing the file. A MediaPlayer opened on demand supplies the
 * position. While playback is active, a Handler poll in updatePlayback maps that position through
 * the edit list, skips cut regions, pauses at selection boundaries and pushes the state to the
 * waveform surface. The waveform reports playhead and handle drags back through its callback.
 * Handle positions drive crop, cut and undo, and each is followed by a refresh of the waveform,
 * bookmarks and menu. The fragment is retained, so the player and edit list outlive view
 * recreation, and saving hands the edit list to SaveAudioDialog.
 */
package app.editor;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Pin;
import com.sollatra.voicerecorder.ui.editor.AudioEditorActivity;
import com.sollatra.voicerecorder.ui.views.AudioEditorWaveFormSurface;
import com.sollatra.voicerecorder.utils.Utils;

import audio.convert.EditList;

import java.io.IOException;
import java.util.ArrayList;

import app.recorder.FileNameUtils;

public class AudioEditorFragment extends Fragment implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioEditorWaveFormSurface.WaveFormCallback {

    private View rootView;

    private AudioEditorWaveFormSurface waveForm;

    private TextView speedLabel;
    private ImageButton repeatButton;
    private ImageButton actionButton;

    private MediaPlayer player;

    private boolean paused = false;
    /**
     * Repeat state: 1 restarts playback on completion and keeps the poll from pausing at the end.
     * setRepeatMode highlights the button for 1 or 2.
     */
    private int repeatMode = 0;
    /**
     * Playback rate, stepped by cycleSpeed in quarters from 0.25 to 2 and applied again on each
     * start.
     */
    private float playbackSpeed = 1;

    /**
     * Drift tolerance for cut skipping: updatePlayback seeks only when the next kept position is
     * further than this from the current one, so small offsets do not cause a seek on every poll.
     */
    final int seekThresholdMs = 20;

    private AudioEditorActivity activity;

    private EditList editSession;

    /**
     * Runs both the repeating progress poll and the one-off refresh queued after a pause.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updatePlayback();
        }
    };

    /**
     * Whether the playhead was last inside the handle range; updatePlayback pauses when playback
     * crosses out of it or back into it, and seeks and edits reset it.
     */
    private boolean inSelection = true;

    /**
     * Rebuilds the waveform from the source by replaying every segment in stored order, since each
     * crop or cut was applied to the result of the ones before it; undo relies on this because
     * removing the last segment cannot be undone in place.
     */
    private void applyEditsToWaveForm() {
        int newDuration = editSession.getLength();

        // Reset waveform to original source audio
        waveForm.resetToSource();

        // Replay the edit segments on top of the original source
        for (EditList.Segment seg : editSession.getSegments()) {
            if (seg.type == EditList.SegmentType.CROP) {
                // Crop: keep only start..end, delete everything else
                waveForm.cropToRange(seg.start, seg.end);
            } else {
                // Cut: delete start..end, keep everything else
                waveForm.cutRange(seg.start, seg.end);
            }
        }

        // The edit list length is in ms, e.g. 4500 becomes 4.5 seconds.
        waveForm.setDurationSeconds(newDuration / 1000f);
    }

    /**
     * Pausing around the seek and starting again afterwards keeps a playing player playing from
     * the new spot, while a paused one stays paused.
     */
    private void seekPlayer(int valueInMs) {
        boolean resumePlayback = player.isPlaying();
        if (resumePlayback) {
            player.pause();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the seek lands on the sync frame at or after the target.
            player.seekTo(valueInMs, MediaPlayer.SEEK_NEXT_SYNC);
        } else {
            player.seekTo(valueInMs);
        }

        if (resumePlayback) {
            player.start();
        }
    }

    /**
     * Maps 0 or -1 to 1 and any other mode to 0, e.g. 1 → 0, 2 → 0.
     */
    private void toggleRepeat() {
        int newRepeatMode = 0;
        if (repeatMode == 0 || repeatMode == -1) {
            newRepeatMode = 1;
        }

        setRepeatMode(newRepeatMode);
    }

    private void updatePlayButtonIcon() {
        if (player == null) {
            return;
        }

        // Shows the pause icon only when the player runs and the paused flag is clear.
        boolean playerIsActive = player.isPlaying() && !paused;
        if (playerIsActive) {
            actionButton.setImageResource(R.drawable.ic_pause_24dp);
        } else {
            actionButton.setImageResource(R.drawable.ic_play_24dp);
        }
    }

    private void updateSpeedLabel() {
        // At normal speed the label reads "x1" in plain style; any other speed shows the number,
        // e.g. "1.25", on the highlighted background in a smaller size.
        if (playbackSpeed == 1.0f) {
            speedLabel.setText("x1");
            speedLabel.setBackgroundColor(0);
            speedLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            speedLabel.setTextColor(ContextCompat.getColor(speedLabel.getContext(),
                    Utils.getThemeResourceId(speedLabel.getContext(), R.attr.buttonColor)));
        } else {
            speedLabel.setText(playbackSpeed + "");
            speedLabel.setBackgroundResource(R.drawable.player_action_activated_background);
            speedLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            speedLabel.setTextColor(ContextCompat.getColor(speedLabel.getContext(), R.color.colorPrimary));
        }
    }

    /**
     * Maps the player position through toSourcePosition before handing it to the waveform; edits
     * call this because they change the mapping.
     */
    private void updateWaveFormPosition() {
        int editedPos = player.getCurrentPosition();
        int sourcePos = editSession.toSourcePosition(editedPos);
        waveForm.setPlaybackState(sourcePos, player.isPlaying(), playbackSpeed);
    }

    /**
     * Only stores the mode and restyles the button; it starts or stops nothing.
     */
    private void setRepeatMode(int mode) {
        repeatMode = mode;

        Context ctx = repeatButton.getContext();

        if (mode == 1 || mode == 2) {
            ImageViewCompat.setImageTintList(repeatButton,
                    ContextCompat.getColorStateList(ctx, Utils.getThemeResourceId(ctx, com.google.android.material.R.attr.colorOnPrimaryContainer)));
            repeatButton.setBackgroundResource(R.drawable.player_action_activated_background);
        } else {
            ImageViewCompat.setImageTintList(repeatButton,
                    ContextCompat.getColorStateList(ctx, Utils.getThemeResourceId(ctx, R.attr.colorOnSurfaceVariant)));
            repeatButton.setBackgroundColor(0);
        }
    }

    /**
     * Renew media progress position
     */
    private void updatePlayback() {
        if (player == null) {
            return;
        }

        int newPosition = player.getCurrentPosition();
        int sourcePosition = editSession.toSourcePosition(newPosition);

        // Skip cut segments: if current position is in a cut region, jump to the next kept position
        int skipTarget = editSession.nextKeptPosition(newPosition);
        // A result of -1 is handled as the end of the edited audio: the player rewinds to 0,
        // pauses unless repeat mode is 1, and the playhead is drawn at 0.
        if (skipTarget == -1) {
            // Past the last kept segment - end of edited audio
            seekPlayer(0);
            if (repeatMode != 1) {
                pausePlayback();
            }
            newPosition = 0;
            sourcePosition = 0;
        } else if (Math.abs(newPosition - skipTarget) > seekThresholdMs) {
            // Reached only when the kept position is more than seekThresholdMs away, e.g. position
            // 3000 with next kept 5000 jumps to 5000, while 3000 against 3010 plays on; the source
            // position is then mapped again for the new spot.
            seekPlayer(skipTarget);
            newPosition = skipTarget;
            sourcePosition = editSession.toSourcePosition(newPosition);
        }

        waveForm.setPlaybackState(sourcePosition, player.isPlaying(), playbackSpeed);

        boolean playerIsActive= player.isPlaying() && !paused;

        // Selection stops: inside the handles, passing the right handle pauses and marks playback
        // as outside; outside, entering strictly between the handles pauses and marks it inside,
        // so each boundary halts playback once.
        if (playerIsActive) {
            if (inSelection && sourcePosition > waveForm.rightHandle.milliseconds) {
                inSelection = false;
                pausePlayback();
            } else if (!inSelection && sourcePosition > waveForm.leftHandle.milliseconds &&
                    sourcePosition < waveForm.rightHandle.milliseconds) {
                inSelection = true;
                pausePlayback();
            }
        }

        boolean updateProgress = playerIsActive;
        // Reschedules itself every 33 ms (about 30 updates a second) only while active, and
        // removing first leaves a single pending callback; once paused or stopped the chain ends
        // until startPlayback or a seek calls this again.
        if (updateProgress) {
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 33);
        }

        updatePlayButtonIcon();
    }

    private void cycleSpeed() {
        // Wraps from 2 back to 0.25: 1 → 1.25 → 1.5 → 1.75 → 2 → 0.25; quarter steps are exact in
        // binary, so the equality check matches.
        if (playbackSpeed == 2) {
            playbackSpeed = 0.25f;
        } else {
            playbackSpeed += 0.25;
        }

        updateSpeedLabel();
        // A paused player gets the new speed from startPlayback, which sets it after every start.
        if (player.isPlaying()) {
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(playbackSpeed));
        }
    }

    /**
     * Keeps only the handle range: records a crop segment, crops the waveform the same way, then
     * refreshes bookmarks, playhead, menu and playback. Selections under 1000 ms, e.g. handles at
     * 2000 and 2800, are refused with a toast.
     */
    private void keepSelection() {
        int selectionDuration = waveForm.rightHandle.milliseconds - waveForm.leftHandle.milliseconds;
        if (selectionDuration < 1000) {
            Toast.makeText(activity, "Output recording must be at least one second long", Toast.LENGTH_SHORT).show();
            return;
        }

        // Add a crop segment
        editSession.addCrop(waveForm.leftHandle.milliseconds, waveForm.rightHandle.milliseconds);

        // Update the waveform visuals
        int oldStart = waveForm.leftHandle.milliseconds;
        int oldEnd = waveForm.rightHandle.milliseconds;
        int newDuration = editSession.getLength();

        // Applies just this crop to the current waveform rather than replaying every segment as
        // applyEditsToWaveForm does.
        waveForm.cropToRange(oldStart, oldEnd);
        waveForm.setDurationSeconds(newDuration / 1000f);

        updateBookmarks();
        updateWaveFormPosition();
        // Makes onPrepareOptionsMenu run again so undo appears once a segment exists.
        activity.invalidateOptionsMenu();

        // The playhead is treated as inside the selection again after the edit.
        inSelection = true;
        updatePlayback();
    }

    /**
     * Removes the handle range. The length check is on what remains: a 5000 ms recording with a
     * 4500 ms selection would leave 500 ms and is refused.
     */
    private void deleteSelection() {
        int totalDuration = (int)(waveForm.getDurationSeconds() * 1000);
        int selectionDuration = waveForm.rightHandle.milliseconds - waveForm.leftHandle.milliseconds;

        if ((totalDuration - selectionDuration) < 1000) {
            Toast.makeText(activity, "Output recording must be at least one second long", Toast.LENGTH_SHORT).show();
            return;
        }

        // Add a cut segment
        editSession.addCut(waveForm.leftHandle.milliseconds, waveForm.rightHandle.milliseconds);

        // Update the waveform visuals
        int oldStart = waveForm.leftHandle.milliseconds;
        int oldEnd = waveForm.rightHandle.milliseconds;
        int newDuration = editSession.getLength();

        // Cuts the current waveform directly, mirroring the segment just added.
        waveForm.cutRange(oldStart, oldEnd);
        waveForm.setDurationSeconds(newDuration / 1000f);

        updateBookmarks();
        updateWaveFormPosition();
        activity.invalidateOptionsMenu();

        inSelection = true;
        updatePlayback();
    }

    /**
     * Creates a MediaPlayer for the recording path and prepares it synchronously, then loads the
     * waveform at the file's full length and draws bookmarks.
     */
    private void openPlayer() {
        // We load player on demand
        updateTitle();

        player = new MediaPlayer();
        player.setWakeMode(activity.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setVolume(1.0f, 1.0f);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            player.setDataSource(activity.recording.getPath());
            player.prepare();

            // The edit list is created only once, so a reopened player, e.g. after rotation of the
            // retained fragment, keeps the earlier edits.
            if (editSession == null) {
                editSession = new EditList(player.getDuration());
            }

            // Load waveform from audio file
            waveForm.loadAudio(activity.recording.getPath(), player.getDuration());
            waveForm.setDurationSeconds(player.getDuration() / 1000.0f);
            // Both durations start at the file length; later edits change only the displayed
            // duration.
            waveForm.setSourceDurationSeconds(player.getDuration() / 1000.0f);
            waveForm.setPlaybackState(0, false, playbackSpeed);
            waveForm.zoomToFit();

            updateBookmarks();
        } catch (IOException e) {
            // Leaves an empty edit list in the field while the activity finishes.
            editSession = new EditList(0);

            Toast.makeText(activity, getString(R.string.open_error), Toast.LENGTH_SHORT).show();
            try {
                // Any release failure is ignored because the player is dropped right after.
                player.release();
            } catch (Exception ex) {}

            player = null;
            activity.finish();
        }
    }

    /**
     * Pauses playback and refreshes the playback state shortly after.
     */
    private void pausePlayback() {
        if (player == null) {
            return;
        }

        // Setting paused stops updatePlayback from scheduling another poll. A player that has not
        // started is only prepared, and pausing it would be an error.
        if (player.isPlaying()) {
            player.pause();
        }
        paused= true;

        // Wait player's interval getCurrentPosition() before update button
        handler.postDelayed(() -> updatePlayback(), 5);
    }

    /**
     * Starts or resumes playback. If playback had previously been paused,
     * playback will continue from where it was paused. If playback had
     * been stopped, or never started before, playback will start at the
     * beginning.
     */
    private void startPlayback() {
        if (player == null) {
            openPlayer();
        }

        paused = false;
        player.start();
        // Speed is applied after each start on API 23 and up, so a change made while paused takes
        // effect here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(playbackSpeed));
        }

        // Starts the progress poll chain.
        updatePlayback();
    }

    /**
     * Mark bookmarks on waveform in ms position
     */
    private void updateBookmarks() {
        // Pin times are in seconds, e.g. 2.5 becomes 2500 ms; pins in removed parts are dropped
        // and the rest are mapped through toSourcePosition.
        ArrayList<Integer> bookmarks = new ArrayList<>();
        ArrayList<Pin> pins = new ArrayList<>(Utils.parsePins(activity.recording.bookmarks));
        for (Pin pin : pins) {
            int pos = (int)(pin.getTime() * 1000);
            if (editSession.isKept(pos)) {
                bookmarks.add(editSession.toSourcePosition(pos));
            }
        }
        waveForm.setBookmarks(bookmarks);
    }

    /**
     * Stops and releases the player.
     */
    private void releasePlayer() {
        if (player == null) {
            return;
        }

        // stop is called only while playing; release follows either way and clearing the field
        // lets startPlayback create a new player.
        if (player.isPlaying()) {
            player.stop();
        }

        player.release();
        player= null;
    }

    /**
     * Replays source positions through the current edit session to update the waveform view.
     */
    @Override
    public void onWaveformUpdated() {
        // With no segments the waveform is left as it is.
        if (editSession.getSegments().size() > 0) {
            applyEditsToWaveForm();
        }
    }

    @Override
    public void onPlayheadMoved(int milliseconds) {
        // Waveform positions go through toEditedPosition for the player; the playhead is set and
        // redrawn at once rather than on the next poll, and inSelection follows whether the drop
        // point lies within the handles, ends included.
        seekPlayer(editSession.toEditedPosition(milliseconds));
        waveForm.playhead.milliseconds = milliseconds;
        waveForm.requestRender();
        inSelection = milliseconds >= waveForm.leftHandle.milliseconds && milliseconds <= waveForm.rightHandle.milliseconds;
        updatePlayback();
    }

    @Override
    public void onHandleMoved(boolean isLeftHandle) {
        // A dragged left handle is clamped to 100 ms short of the right one, e.g. right at 3000
        // and left dragged to 2950 gives 2900; a playhead left before the new start moves onto it
        // and the player follows.
        if (isLeftHandle) {
            // Keep handles at least 100ms apart
            if (waveForm.leftHandle.milliseconds > waveForm.rightHandle.milliseconds - 100) {
                waveForm.leftHandle.milliseconds = waveForm.rightHandle.milliseconds - 100;
            }
            if (waveForm.playhead.milliseconds < waveForm.leftHandle.milliseconds) {
                waveForm.playhead.milliseconds = waveForm.leftHandle.milliseconds;
                seekPlayer(editSession.toEditedPosition(waveForm.playhead.milliseconds));
                inSelection = true;
            }
        } else {
            // For the right handle the right side moves instead, e.g. left at 2000 and right
            // dragged to 2050 gives 2100; a playhead past it is set on the handle and counts as
            // outside the selection.
            if (waveForm.leftHandle.milliseconds > waveForm.rightHandle.milliseconds - 100) {
                waveForm.rightHandle.milliseconds = waveForm.leftHandle.milliseconds + 100;
            }
            if (waveForm.playhead.milliseconds > waveForm.rightHandle.milliseconds) {
                waveForm.playhead.milliseconds = waveForm.rightHandle.milliseconds;
                seekPlayer(editSession.toEditedPosition(waveForm.playhead.milliseconds));
                inSelection = false;
            }
        }
    }

    /**
     * Toggles play and pause for the action button; the icon is set immediately, ahead of the
     * refresh updatePlayback makes.
     */
    public void onAction(View v) {
        if (activity.recording == null) {
            return;
        }

        if (v.getId() == R.id.action_button) {
            if (player.isPlaying()) {
                pausePlayback();
                actionButton.setImageResource(R.drawable.ic_play_24dp);
            } else {
                startPlayback();
                actionButton.setImageResource(R.drawable.ic_pause_24dp);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (AudioEditorActivity) getActivity();
        if (activity.recording != null) {
            // A retained fragment comes here again after rotation; its old player goes first.
            releasePlayer();
            openPlayer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only repeat mode 1 plays again; after completion MediaPlayer.start plays from the
        // beginning.
        if (repeatMode == 1) {
            startPlayback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the player, edit list and playback settings across configuration
        // changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_audio_editor, container, false);
        activity = (AudioEditorActivity) getActivity();

        waveForm = rootView.findViewById(R.id.audio_editor);
        waveForm.setCallback(this);

        repeatButton = rootView.findViewById(R.id.repeat);
        speedLabel = rootView.findViewById(R.id.playback_speed);

        // Hidden below API 23, the level setPlaybackParams needs for speed changes.
        speedLabel.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? View.VISIBLE : View.GONE);

        actionButton = rootView.findViewById(R.id.action_button);

        rootView.findViewById(R.id.delete_selected).setOnClickListener(this::onDeleteClick);
        rootView.findViewById(R.id.trim_selected).setOnClickListener(this::onTrimClick);
        rootView.findViewById(R.id.playback_speed).setOnClickListener(this::onSpeedClick);
        rootView.findViewById(R.id.repeat).setOnClickListener(this::onRepeatClick);

        // Resets repeat to off and styles the button on each view creation.
        setRepeatMode(0);

        return rootView;
    }

    private void onDeleteClick(View v) {
        deleteSelection();
    }

    private void onTrimClick(View v) {
        keepSelection();
    }

    private void onSpeedClick(View v) {
        cycleSpeed();
    }

    private void onRepeatClick(View v) {
        toggleRepeat();
    }

    @Override
    public void onDestroy() {
        // The player is released and waveform loading stopped before the superclass call.
        releasePlayer();
        waveForm.stopLoading();

        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer go on to call onCompletion, so repeat mode 1 restarts
        // playback after an error too.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                // The edit list is handed over before show, since the dialog builds its converter
                // from it in onCreateView; playback pauses while saving.
                SaveAudioDialog dialog = new SaveAudioDialog();
                dialog.setAudioSession(editSession);
                dialog.show(activity.getSupportFragmentManager(), dialog.getTag());

                pausePlayback();
                return true;
            case R.id.undo:
                // Undo drops the last segment and rebuilds the waveform from the source; this case
                // breaks to the superclass result instead of returning true.
                editSession.removeLastSegment();
                applyEditsToWaveForm();
                updateBookmarks();
                updateWaveFormPosition();
                activity.invalidateOptionsMenu();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.audio_editor_activity, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem undo = menu.findItem(R.id.undo);
        // Refreshed after each edit through invalidateOptionsMenu.
        undo.setVisible(editSession != null && editSession.hasSegments());
    }

    @Override
    public void onStop() {
        super.onStop();

        // The poll is removed first; pausePlayback then queues one refresh that does not
        // reschedule because paused is set.
        handler.removeCallbacks(progressUpdater);
        pausePlayback();
    }

    /**
     * Builds pins for the edited recording: kept pins get their mapped time back in seconds, e.g.
     * 2500 ms gives 2.5, with 0 as second argument and the original kind.
     */
    public ArrayList<Pin> getBookmarkPins() {
        ArrayList<Pin> trimmedPins = new ArrayList<>();
        ArrayList<Pin> originalPins = new ArrayList<>(Utils.parsePins(activity.recording.bookmarks));

        for (Pin pin: originalPins) {
            int pos = (int)(pin.getTime() * 1000);
            if (editSession.isKept(pos)) {
                pos = editSession.toSourcePosition(pos);
                trimmedPins.add(new Pin(pos / 1000f, 0, pin.kind));
            }
        }
        return trimmedPins;
    }

    /**
     * Called each time the player opens; it needs the activity's support action bar.
     */
    private void updateTitle() {
        activity.getSupportActionBar().setTitle(FileNameUtils.getDisplayName(
                activity.recording.getFileName()));
    }
}
