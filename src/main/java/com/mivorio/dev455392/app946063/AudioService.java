/*
 * Keeps one MediaPlayer per track. startTrack releases the old player, builds a new one and
 * prepares it asynchronously; the MediaPlayer callbacks then move to Playing, to the next track or
 * to Stopped. Every state change goes through setState, which copies the state into the playlist,
 * picks the foreground mode and broadcasts it. A PLAY for a playlist the service does not hold is
 * parked in the pending fields and finished by the static hooks, which reach the running service
 * through instance on the main thread. Every stop also ends the service.
 */
package com.mivorio.dev455392.app946063;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current Playlist with MediaPlayer: asset items from the playlist's folder, files, remote
 * files and live streams. The screens start it with the actions below and bind to it for its state;
 * every change goes out as a local broadcast. While a track is preparing or playing it runs in the
 * foreground with a notification that reopens the playlist's screen (the playlist id is that screen's
 * class name).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The constant names travel in the STATE extra and in saved preferences. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name starts with this prefix.
     */
    private static final String P = "com.mivorio.dev455392.app946063.";
    static final String ACTION_START = P + "audio.action.START";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The id under which startForeground shows, and later replaces, the playback notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Failed sources since the screen's last hand-over or command, which reset it to 0. */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. Every call that needs a ready player
     * checks it, because player may be null or still preparing.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Taken from the last PLAY that carried EXTRA_PLAYER_TYPE (a PLAY without it keeps the old
     * value) and echoed in every state broadcast.
     */
    private int playerType;
    /** A PLAY for a playlist the service does not hold waits here until its manager has loaded it. */
    private boolean resumePending;
    /**
     * Together with resumePending, the id of the list to wait for and the track index to play once
     * it arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static hooks can reach the service; onDestroy clears it only while it
        // still points at this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; low importance posts the ongoing
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have replaced the static reference, so only this instance's
        // own entry is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields no action, so the command changes nothing and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // The Play button sends the list's current index, -1 on a list with no current track yet.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0), 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A null id means the held list. A different id, or no list held at all, takes the
            // loading path.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not held here: its manager loads it, then onPlaylistLoaded plays the track.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request is dropped and nothing plays.
                if (loadIntent != null) {
                    resumePending = true;
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent clears the flag, so a later load of the same
                        // list does not start this stale request.
                        resumePending = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS needs a non-empty list; startTrack then plays whichever index previous left
            // as current.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, NEXT leaves playback as it is, unlike onCompletion,
            // which stops.
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Called by a PlaylistManager on its worker thread with the list it has just read. */
    static void onPlaylistLoaded(Playlist playlist) {
        playWhenPending(playlist);
    }

    /** Called by a PlaylistManager on its worker thread after it has expanded the list. */
    static void onPlaylistExpanded(Playlist playlist) {
        playWhenPending(playlist);
    }

    private static void playWhenPending(final Playlist loaded) {
        // The hooks run on a manager's worker thread, so the check and the play are posted to the
        // main thread, where the service's commands and player callbacks also run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a list whose id matches the parked request plays it. resumePending is
                // cleared first, so when both hooks fire for the same list (loaded, then expanded)
                // the second call does nothing.
                if (service != null && loaded != null && service.resumePending
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.resumePending = false;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** A paused current track resumes; any other index starts from the beginning. */
    private void play(int index) {
        // Resuming needs all five conditions: paused, a prepared player, a held list, the same
        // index and the same track at that index. E.g. after a pause at index 2, PLAY with 2
        // resumes, while PLAY with 3, or a list whose item 2 has changed, restarts from the
        // beginning.
        if (state == PlaybackState.Paused && prepared && playlist != null
                && index == playlist.getCurrentIndex() && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no list or a null item nothing changes: the old player keeps its state and no
        // broadcast is sent.
        if (item == null) {
            return;
        }
        // The old player is released before a new one is made, so at most one player exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The track and title broadcasts go out before Preparing, so screens show the new title
        // while it loads.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                // Assets are opened from the playlist's folder, and a null or empty folder means
                // the asset root; e.g. folder "jazz" and uri "a.mp3" open "jazz/a.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                // The start offset and length are passed because an asset descriptor can point
                // into a larger file.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared becomes true only here, so position, duration, seek and pause start working
        // from this point.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The end of a track moves on by the playlist's repeat mode, in its (shuffled) order. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat mode; when it does not advance, playback
        // stops and the service ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would try to advance.
        return true;
    }

    /** Stopped goes out first, so the screen's title shows the error message afterwards. */
    private void fail() {
        retryCount++;
        String name = getNowPlayingText();
        stop();
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error, name)));
    }

    private void pause() {
        // Outside Playing, or before the player is prepared, a PAUSE is ignored; during Preparing
        // the track still starts once it is ready.
        if (state == PlaybackState.Playing && prepared) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf runs after every stop, failures included. A bound screen keeps the service
        // alive, but a service that is only started goes away.
        stopSelf();
    }

    private void releasePlayer() {
        // prepared is cleared even when there is no player, so it is false whenever player is
        // null.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The held list carries the same state as the service, so reading either one gives the
            // same answer.
            playlist.playbackState = newState;
        }
        // Stopped removes the notification; Paused leaves the foreground but keeps the
        // notification; Preparing and Playing post or refresh it with the current title.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // The playlist id is a screen's class name, so tapping the notification opens that
            // activity. FLAG_IMMUTABLE is added only on Android M and later, where it exists.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False cancels a PLAY that waits for its playlist to be loaded. */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its uri when it has none; "" before any track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty title falls back to the uri; e.g. a track with title "" and uri "a.mp3" shows
        // "a.mp3". The uri itself may be null.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    /** In ms; -1 while no track is loaded. */
    public int getCurrentPosition() {
        // -1 also covers the time after a release, when player is null.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 while no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // The broadcast carries the requested position, not the position the player actually
            // reaches.
            player.seekTo(ms);
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from the network rather than from the device. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isUrl();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
