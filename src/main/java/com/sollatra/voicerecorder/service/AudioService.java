/*
 * Plays one recorded audio file from a background media-browser service, with a MediaSessionCompat
 * whose callback drives a single MediaPlayer. onPlayFromUri stores the file and calls
 * preparePlayer. When asynchronous preparation finishes, onPrepared publishes metadata and issues
 * play through the session's own transport controls, so onPlay requests audio focus, starts the
 * player, starts the service and posts the foreground notification. Audio-focus changes, the
 * noisy-output broadcast, playback completion and notification actions are all routed back through
 * those transport controls or through stopPlayback, and every state change is published through
 * updatePlaybackState. onCreate builds the session that every later callback uses, so it must run
 * before any of them.
 */
package com.sollatra.voicerecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.ui.PlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.recorder.FileNameUtils;

public class AudioService extends MediaBrowserServiceCompat implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * The single player. stopPlayback, onError and the fallback path in preparePlayer set it to
     * null, and createPlayer makes a new one.
     */
    private MediaPlayer player;
    private MediaSessionCompat mediaSession;
    /**
     * Set only by onPlayFromUri. onPlay will not start while it is null, and onSeekTo uses it to
     * prepare again after the player was released.
     */
    private File recordingFile;
    private final String channelId = "Voice_Recorder_player";
    private final int notificationId = 1001;
    /**
     * onCompletion acts only on REPEAT_MODE_ONE; any other value stops playback when the track
     * ends.
     */
    private int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
    private NotificationManager notificationManager;
    /**
     * The last notification built. It is cleared whenever foreground status is dropped, and
     * onCreate re-posts it as foreground only if it is non-null.
     */
    private Notification notification = null;
    /**
     * Set in onDestroy. Session and focus callbacks check it so they do not touch the released
     * session or player.
     */
    private boolean destroyed = false;
    /**
     * Lets onPlay call startService or startForegroundService only once per playback run; each
     * stop path resets it.
     */
    private boolean foregroundStarted = false;
    /**
     * Records whether playback was running when focus was lost, so a later AUDIOFOCUS_GAIN resumes
     * only in that case.
     */
    private boolean resumeOnFocus = false;
    /**
     * Applied to the player by onPlay and reported in every published state. It is reset to 1.0
     * whenever a player is created or released.
     */
    private float playbackSpeed = 1.0f;

    /**
     * Every transport command arrives here, including the ones this service sends itself through
     * getController().getTransportControls().
     */
    private final MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() {
        private int lastPosition = 0;
        private long lastSeekTime;

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            if (destroyed) return;

            // Reads the float "SPEED" from extras. A null bundle throws inside the try and is only
            // logged.
            if (command.equals("SET_SPEED")) {
                try {
                    final float speed = extras.getFloat("SPEED");
                    playbackSpeed = speed;
                    if (player != null) {
                        // The player gets the speed only while it is playing and only on API 23
                        // and up. When paused, the stored value is applied by onPlay on resume.
                        if (player.isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                        }
                        // Republished because applyPlaybackState reads playbackSpeed, so
                        // controllers see the new speed even before the player uses it.
                        updatePlaybackState(player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, player.getCurrentPosition());
                    } else {
                        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED, -1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("AudioService", "Unable to change speed");
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            FirebaseCrashlytics.getInstance().log("Audio playback paused");
            try {
                // Pausing while already paused or stopped changes nothing.
                if (player != null && player.isPlaying()) {
                    player.pause();
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED, player.getCurrentPosition());
                    showPausedNotification();
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException means the player cannot be used, so the foreground
                // notification is removed and the service stops instead of showing a stale state.
                updatePlaybackState(PlaybackStateCompat.STATE_STOPPED, -1);
                foregroundStarted = false;
                stopForeground(true);
                notification = null;
                stopSelf();
            }
        }

        @Override
        public void onPlay() {
            super.onPlay();

            // Focus is requested on every play, resume included. If it is not granted, the request
            // is dropped with no state change.
            if (!requestAudioFocus() || destroyed) {
                FirebaseCrashlytics.getInstance().log("no audio focus or service is released");
                return;
            }
            FirebaseCrashlytics.getInstance().log("Audio playback playing");
            try {
                // A play button pressed before any onPlayFromUri ends here and does nothing.
                if (player == null || recordingFile == null) {
                    return;
                }
                player.start();
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, player.getCurrentPosition());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Set after start so that a speed chosen while paused, or the 1.0 of a fresh
                    // player, takes effect.
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(playbackSpeed));
                }
            } catch (IllegalStateException ignored) {
                return;
            }
            // Starting the service, not only binding it, keeps it alive after clients unbind. On
            // API 26 and up this requires a startForeground call soon after, which
            // showPlayingNotification makes below.
            if (!foregroundStarted) {
                FirebaseCrashlytics.getInstance().log("Starting foreground");
                Intent intent = new Intent(getApplicationContext(), AudioService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                foregroundStarted = true;
            }
            // onStartCommand stops the service when the session is inactive, so the session must
            // be active before the start intent is handled.
            mediaSession.setActive(true);
            showPlayingNotification();
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle ignored) {
            super.onPlayFromUri(uri, ignored);
            recordingFile = new File(uri.getPath());

            // Nothing plays yet; onPrepared issues play once prepareAsync completes.
            preparePlayer();
            FirebaseCrashlytics.getInstance().log("Preparing player to play from uri");
        }

        @Override
        public void onSeekTo(long position) {
            super.onSeekTo(position);
            if (destroyed) return;

            // If the player was released but the file is known, the seek prepares the player again
            // and the requested position is dropped, because onPrepared starts playback from the
            // beginning.
            if (player == null && recordingFile != null) {
                preparePlayer();
                return;
            } else if (player == null) return;

            try {
                // The cast to int keeps positions only up to Integer.MAX_VALUE milliseconds.
                player.seekTo((int) position);
                lastPosition = player.getCurrentPosition();
                lastSeekTime = System.currentTimeMillis();
                // Published at once; onSeekComplete publishes again with the settled position.
                updatePlaybackState(player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, player.getCurrentPosition());
            } catch (IllegalStateException e) {
                if (recordingFile != null) {
                    // preparePlayer returns early if a preparation is still in flight; otherwise a
                    // player that already has a data source is replaced through its fallback path.
                    preparePlayer();
                }
            }
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            super.onSetRepeatMode(repeatMode);
            // Stored on the service for onCompletion and mirrored to the session so controllers
            // see it.
            AudioService.this.repeatMode = repeatMode;
            mediaSession.setRepeatMode(repeatMode);
        }

        @Override
        public void onStop() {
            super.onStop();
            FirebaseCrashlytics.getInstance().log("Audio playback stopped");
            stopPlayback();
        }
    };

    /**
     * True from prepareAsync until onPrepared. It is checked only together with player != null, so
     * after onError releases the player a stale true does not block a new preparation.
     */
    boolean preparing = false;

    /**
     * Tears down in order: releases the player, broadcasts the stop action, publishes STOPPED,
     * deactivates the session, removes the notification and stops the service.
     */
    private void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        playbackSpeed = 1.0f;
        sendBroadcast(new Intent("com.sollatra.voicerecorder.STOP_PLAYBACK"));
        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED, -1);
        // With the session inactive, any later onStartCommand stops the service at once.
        mediaSession.setActive(false);
        notification = null;
        stopForeground(true);
        // stopForeground removes the notification while the service is foreground, and cancel also
        // removes it after showPausedNotification has dropped foreground status.
        notificationManager.cancel(notificationId);
        stopSelf();
        foregroundStarted = false;
    }

    /**
     * API 26 and up use an AudioFocusRequest with media attributes; older versions use the
     * stream-based call. Both register this service as the focus listener. Only
     * AUDIOFOCUS_REQUEST_GRANTED counts as true, so a delayed or failed grant counts as denied.
     */
    private boolean requestAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? am.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(this).setFocusGain(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_MEDIA).setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build()).build()) : am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * First tries a path-based data source. On failure it builds a new player and falls back to
     * FileMediaDataSource, which needs API 23 or later. It then registers onPrepared and starts
     * asynchronous preparation.
     */
    private void preparePlayer() {
        try {
            if (player != null && preparing) {
                FirebaseCrashlytics.getInstance().log("We are still preparing old request");
                return;
            }
            // An existing player is reused. If it already holds a data source, setDataSource
            // throws IllegalStateException and the catch below replaces it.
            if (player == null) createPlayer();
            // A missing or unreadable file publishes ERROR and leaves a player that has no data
            // source.
            if (recordingFile == null || !recordingFile.canRead()) {
                FirebaseCrashlytics.getInstance().log("Failed to open recording file - not exist or unable to read");
                updatePlaybackState(PlaybackStateCompat.STATE_ERROR, -1);
                return;
            }
            player.setDataSource(recordingFile.getAbsolutePath());
        } catch (IllegalStateException | IOException e) {
            FirebaseCrashlytics.getInstance().log("Failed to set data source trying other way");

            player.release();
            player = null;
            playbackSpeed = 1.0f;

            createPlayer();

            // MediaDataSource exists only from API 23, so older versions end in ERROR.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                updatePlaybackState(PlaybackStateCompat.STATE_ERROR, -1);
                return;
            }
            player.setDataSource(new FileMediaDataSource(recordingFile));
        }

        // onPrepared must publish metadata before play, because updateMetadata reads the duration,
        // which a prepared player can report. Play then goes through the session so onPlay's focus
        // and foreground steps run.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                preparing = false;
                updateMetadata(recordingFile);

                MediaControllerCompat.TransportControls controls = mediaSession.getController().getTransportControls();
                controls.play();
            }
        });

        preparing = true;

        player.prepareAsync();
    }

    /**
     * Each new player gets a partial wake lock so the CPU keeps running during playback with the
     * screen off, media attributes, full volume, and this service as its completion and error
     * listener.
     */
    private void createPlayer() {
        playbackSpeed = 1.0f;
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        player.setAudioAttributes(attrs);
        player.setVolume(1.0f, 1.0f);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                updatePlaybackState(mp.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, mp.getCurrentPosition());
            }
        });
    }

    /**
     * Sets up the session with the initial state NONE, media-button handling and transport-control
     * flags, then publishes its token.
     */
    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mediaSession = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setState(PlaybackStateCompat.STATE_NONE, 0, playbackSpeed);
        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setCallback(mediaCallback);

        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS|MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        // Media-button presses go to MediaButtonReceiver, which forwards them to this service;
        // onStartCommand passes them to the session.
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this,
                0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setMediaButtonReceiver(mbrIntent);

        // Exposes the session to MediaBrowser clients; this runs once, from onCreate.
        setSessionToken(mediaSession.getSessionToken());
    }

    /**
     * Builds metadata for a single track: a fixed app string as the display title, a name derived
     * from the file as title and subtitle, and the player's duration, so the player must already
     * be prepared.
     */
    private void updateMetadata(File recording) {
        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, Uri.fromFile(recording).toString());
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getString(R.string.action_player));
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, FileNameUtils.getDisplayName(recording.getName()));
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, FileNameUtils.getDisplayName(recording.getName()));
        metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1);
        metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);
        metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());

        mediaSession.setMetadata(metaBuilder.build());
    }

    /**
     * When playing, PAUSE is offered; in any other state PLAY is offered. PLAY_PAUSE, SEEK_TO and
     * STOP are always offered. For example, STATE_PAUSED offers PLAY.
     */
    private void applyPlaybackState(int playbackState, long position, int state) {
        PlaybackStateCompat.Builder pscBuilder = new PlaybackStateCompat.Builder();
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            pscBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP);
        } else {
            pscBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP);
        }
        // Controllers work out the current position from this position and speed; callers pass -1
        // for stopped and error states.
        pscBuilder.setState(playbackState, position, playbackSpeed);
        mediaSession.setPlaybackState(pscBuilder.build());
    }


    /**
     * Builds an ongoing notification with pause and stop actions. startForeground both promotes
     * the service and shows the notification, which meets the requirement set up by
     * startForegroundService in onPlay.
     */
    private void showPlayingNotification() {
        NotificationCompat.Builder builder = createNotificationBuilder(this, mediaSession);

        // onStartCommand recognizes this action and calls stopPlayback.
        Intent stopperIntent = new Intent(this, AudioService.class);
        stopperIntent.setAction("com.sollatra.voicerecorder.STOP_PLAYBACK");
        PendingIntent stopperPendingIntent = PendingIntent.getService(this, 0, stopperIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setDeleteIntent(stopperPendingIntent);
        // Sends a PLAY_PAUSE media button, which toggles through the session.
        builder.addAction(R.drawable.ic_notification_pause, getString(R.string.notification_pause), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        builder.addAction(R.drawable.ic_notification_stop, getString(R.string.notification_stop), stopperPendingIntent);
        builder.setSmallIcon(R.drawable.ic_notification_icon_playing);

        builder.setOngoing(true);
        builder.setSound(null);
        builder.setVibrate(null);
        // A large icon is used only below API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon));
        // Replaces the delete intent set above, so dismissing the notification sends a
        // media-button STOP.
        builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));
        notification = builder.build();
        startForeground(notificationId, notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.notify(notificationId, notification);
        else NotificationManagerCompat.from(this).notify(notificationId, notification);
    }

    /**
     * Shows a paused notification with resume and stop actions and the position in the title.
     */
    private void showPausedNotification() {
        NotificationCompat.Builder builder = createNotificationBuilder(this, mediaSession);

        // player is non-null here because onPause checked it before calling this method.
        int currentDuration = player.getCurrentPosition()/1000;

        // For example, 125400 ms becomes 125 s and then "02:05". Minutes are not capped, so 3725 s
        // gives "62:05".
        String duration = String.format("%02d:%02d", currentDuration / 60, (currentDuration % 60));

        Intent stopperIntent = new Intent(this, AudioService.class); //This is used to stop the service upon the user sliding off the notification
        stopperIntent.setAction("com.sollatra.voicerecorder.STOP_PLAYBACK");
        PendingIntent stopperPendingIntent = PendingIntent.getService(this, 0, stopperIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setDeleteIntent(stopperPendingIntent);
        builder.addAction(R.drawable.ic_notification_play, getString(R.string.notification_resume), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        builder.addAction(R.drawable.ic_notification_stop, getString(R.string.notification_stop), stopperPendingIntent);
        builder.setSmallIcon(R.drawable.ic_notification_icon_paused);

        builder.setSound(null);
        builder.setVibrate(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon));
        builder.setContentTitle(String.format("%s (%s)", getString(R.string.notification_paused), duration));
        notification = builder.build();
        // Dropping foreground status while keeping the notification lets the user swipe it away,
        // which fires the stopper intent. On devices whose manufacturer matches this string, the
        // service stays in the foreground instead.
        if (!Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) stopForeground(false);
        else startForeground(notificationId, notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.notify(notificationId, notification);
        else NotificationManagerCompat.from(this).notify(notificationId, notification);
    }

    /**
     * Pauses playback through the session when audio output is about to become noisy, such as
     * headphones being unplugged, so its state and notification follow.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // isPlaying can throw on a released player; the catch below swallows that so the
                // broadcast cannot crash the service.
                if (player != null && player.isPlaying()) {
                    mediaSession.getController().getTransportControls().pause();
                }
            } catch (Exception ignored) {
            }
        }
    };

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus callbacks can arrive after teardown, when the session is already released.
        if (destroyed) return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (player != null) {
                        if (resumeOnFocus) {
                            // Used once, so a later gain does not restart what the user paused.
                            resumeOnFocus = false;
                            mediaSession.getController().getTransportControls().play();
                        }
                        // Restores full volume after any ducking below.
                        player.setVolume(1.0f, 1.0f);
                    }
                } catch (IllegalStateException ignored) {
                }
                break;
            // A permanent loss stops playback, which releases the player. A later gain then finds
            // player null and resumes nothing, even if resumeOnFocus was set.
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    resumeOnFocus = player != null && player.isPlaying();
                } catch (Exception ignored) {
                    resumeOnFocus = false;
                }
                mediaSession.getController().getTransportControls().stop();
                break;
            // A temporary loss pauses playback, and the next gain resumes it only if it was
            // playing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    resumeOnFocus = player != null && player.isPlaying();
                } catch (Exception ignored) {
                    resumeOnFocus = false;
                }
                mediaSession.getController().getTransportControls().pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    // Ducks to 30% volume; the next AUDIOFOCUS_GAIN restores 1.0.
                    if (player != null) player.setVolume(0.3f, 0.3f);
                } catch (IllegalStateException ignored) {
                }
                break;
        }
    }

    /**
     * Serves a File to MediaPlayer through one sequential FileInputStream. It tracks the stream
     * offset in position, skips forward to a requested offset, and reopens the file for reads that
     * go backward.
     */
    static class FileMediaDataSource extends MediaDataSource {

        private final File file;
        private InputStream stream;
        /**
         * Stays -1 if the file cannot be opened, so every readAt reports end of data.
         */
        private long size = -1;
        private long position;

        public FileMediaDataSource(File file) {
            this.file = file;
            try {
                stream = new FileInputStream(file);
                size = file.length();
                // A length of 0 is taken as unknown, and the stream's available() count is used
                // instead.
                if (size > 0) return;
                size = stream.available();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int readAt(long readPosition, byte[] buffer, int offset, int length) throws IOException {
            // Reads are clipped to size. For example, with size 1000, a read of 200 bytes at 900
            // becomes 100 bytes, and a read at 1000 returns -1.
            if (readPosition >= size) return -1;
            if (readPosition + length > size) {
                length -= (readPosition + length) - size;
            }
            // Backward reads reopen the file. For example, a read at 500 while position is 800
            // reopens the file and skips 500 bytes.
            if (readPosition < position) {
                stream.close();
                position = 0;
                stream = new FileInputStream(file);
            }
            // A short skip reports end of data rather than reading from the wrong offset.
            if (stream.skip(readPosition - position) == readPosition - position) {
                int count = stream.read(buffer, offset, length);
                position = readPosition + count;
                return count;
            }
            return -1;
        }

        @Override
        public void close() throws IOException {
            stream.close();
        }

        @Override
        public long getSize() {
            return size;
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE) {
            mediaSession.getController().getTransportControls().seekTo(0);
            if (!player.isPlaying()) player.start();
        } else mediaSession.getController().getTransportControls().stop();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Audio Player", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        createPlayer();

        initMediaSession();

        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, intentFilter);

        if (notification != null) {
            startForeground(notificationId, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        destroyed = true;
        repeatMode = 0;

        if (player != null) {
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }

        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);

        try {
            unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mediaSession.setCallback(null);
        mediaSession.release();
        stopForeground(true);
        notification = null;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        this.player.release();
        this.player = null;
        playbackSpeed = 1.0f;
        updatePlaybackState(PlaybackStateCompat.STATE_ERROR, -1);

        return true;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mediaSession.isActive()) {
            Notification not = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification_icon_playing).setPriority(Notification.PRIORITY_MIN).build();
            startForeground(notificationId + 1, not);
            stopSelf();
            Log.w("Foreground", "session not active stopping self");
            foregroundStarted = false;
        }

        if (intent.getAction() != null && intent.getAction().equals("com.sollatra.voicerecorder.STOP_PLAYBACK")) {
            stopPlayback();
            return START_NOT_STICKY;
        }
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(null);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopForeground(true);
        notification = null;
        stopSelf();
        foregroundStarted = false;
    }

    /**
     * Uses the session's metadata when it exists. Otherwise it falls back to "Now Playing" and the
     * file name, which requires recordingFile to be set. MediaStyle links the notification to the
     * session token, and tapping it opens PlayerActivity.
     */
    public NotificationCompat.Builder createNotificationBuilder(Context context, MediaSessionCompat token) {
        MediaControllerCompat controller = token.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        Intent intent = new Intent(AudioService.this, PlayerActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(AudioService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setColorized(true);
        builder.setColor(Color.rgb(41, 131, 255));

        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(token.getSessionToken()))
                .setContentTitle(mediaMetadata == null ? "Now Playing" : mediaMetadata.getDescription().getTitle())
                .setContentText((mediaMetadata == null || mediaMetadata.getDescription() == null) ? FileNameUtils.getDisplayName(recordingFile.getName()) : mediaMetadata.getDescription().getSubtitle())
                .setContentIntent(pendingIntent).setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        return builder;
    }

    /**
     * The single entry point for state changes; the state itself decides which actions
     * applyPlaybackState offers.
     */
    private void updatePlaybackState(int playbackState, long position) {
        applyPlaybackState(playbackState, position, playbackState);
    }

}
