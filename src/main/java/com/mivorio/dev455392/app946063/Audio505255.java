/*
 * Runs the screen that lists an audio playlist, drives a bound AudioService through start-service
 * intents and shows its state in a player bar with seek bar, times, title and shuffle and repeat
 * indicators. The playlist is either built from resource arrays in onCreate or loaded and expanded
 * by Audio505255_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, which swaps the
 * new list in and hands it to the service through mergePlaylist. Service broadcasts reach
 * AudioServiceReceiver and are applied only while the service plays a playlist that isSameAs the
 * screen's own. onStart binds the service and registers the receivers and onStop undoes both, so
 * the playlist field, audioService and the cached views are state shared by the callbacks.
 * Ringtone actions pass through permission steps kept in pendingAction and pendingTrack, and the
 * track details dialog keeps its text in the trackInfo fields across recreation.
 */
package com.mivorio.dev455392.app946063;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player buttons and as item click and context menu listener of the
 * PlaylistAdapter, which refreshList creates with this activity passed for both roles.
 */
public class Audio505255 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable is where it is used.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Filled from AdConfig.getAppNameRes and later given to AdConfig.getAppName to build the share
     * text when a track yields no text of its own.
     */
    int defaultSource = -1; // -1 until initialized in onCreate
    /**
     * Set by onToolbarSwatchReady only when a swatch colour other than -1 arrives, and then
     * painted on the music controls background.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view could not be found.
     * Several branches compare it with the no_track string to decide whether the title may be
     * overwritten or cleared, and it is saved and restored with the instance state so the title
     * survives recreation.
     */
    private String statusText;
    /**
     * Holds 1, 2 or 3 for ringtone, notification sound or alarm sound, or -1 when no request
     * waits. It survives the permission dialogs and the system settings screen, and the same
     * number doubles as the permission request code so onRequestPermissionsResult can pick the
     * sound type.
     */
    private int pendingAction = -1;
    /**
     * Playlist index the waiting sound request applies to; reset to -1 together with pendingAction
     * on every denial, cancel or completion.
     */
    private int pendingTrack = -1;

    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the screen's visible
     * period.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so quick repeated mode changes replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Colour for enabled controls; applyToolbarColor replaces it from the theme or the toolbar
     * swatch before the indicators use it.
     */
    private int activeColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their off state, derived from activeColor in
     * applyToolbarColor.
     */
    private int inactiveColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * serviceBinding it keeps onStart and playTrack from binding twice and tells onStop whether
     * unbindService is due.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, covering the gap before
     * onServiceConnected runs.
     */
    private boolean serviceBinding = false;
    /**
     * Reference taken from the binder in onServiceConnected. It is not cleared on disconnect or in
     * onStop, only in onDestroy, so after onStop it still points at the last connected service.
     */
    private AudioService audioService;

    private boolean cacheBound;
    /**
     * Bound cache service, or null; when null, the context menu actions send start-service intents
     * with DOWNLOAD or DELETE actions to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean playFirstPending;
    /**
     * Track index requested through the AutoPlayTrack intent extra, or -1. It takes precedence
     * over playFirstPending in both onServiceConnected and refreshList, and each clears it after
     * one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;

    /**
     * Each receiver field is null while unregistered: onStart creates and registers it only when
     * null, and onStop unregisters and nulls it, so a second onStart does not register a
     * duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist the screen shows. It can be a different object from the service's playlist;
     * isSameAs decides whether both describe the same list, and several paths replace this field
     * with the service's instance to share index and state.
     */
    private Playlist playlist;

    /**
     * Views looked up lazily on first use. onStop drops titleView and seekBar, and playTrack drops
     * titleView, so the next use looks them up again in the current layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Feature switches for the context menu entries and the share menu item; they start true and
     * are checked both when the menu is built and when an entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Whether the next blink tick shows the current time; flipped on every tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick hides or shows the current time text, so a paused track makes its time blink. The
     * tick does nothing before currentTimeView has been looked up; stopTitleBlink leaves the text
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar still receives -1 and the text
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing ends the loop on pause or stop;
                    // updatePlaybackUi posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio505255.this.progressUpdater, 1000L);
                    }
                    // The early return skips checkSeekBar; with a null seekBar the code falls
                    // through to it and the loop is not rescheduled.
                    return;
                }
                checkSeekBar();
            }
        }
    };

    /**
     * Display rotation read in onCreate, or -1 when no display was available.
     */
    private int lastRotation = -1; // -1: Not initialized.

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service in serviceRef; its get() yields the
            // live AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The player bar is refreshed first so it reflects the service before the playlists
            // are reconciled below.
            updatePlaybackUi();
            checkSeekBar();
            // onStop stopped the blink, so a track of this playlist that is still paused starts
            // blinking again here.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Reconciles the two playlists. If the service holds a non-empty list that isSameAs
            // the screen's, the screen adopts the service's instance so both share current index
            // and state; if the service holds nothing or an empty list, it receives the screen's
            // list. A non-empty but different list keeps playing and the screen keeps its own.
            if (Audio505255.this.playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio505255.this.playlist.isSameAs(playlist)) {
                        Audio505255.this.playlist = playlist;
                        // Every hand-over of a playlist to the service resets its retryCount to 0,
                        // here and wherever else setPlaylist is called.
                        audioService.retryCount = 0;
                        // updateCacheStatus returns false, so the service is told that no resume
                        // is pending.
                        audioService.setResumePending(updateCacheStatus());
                        updateCacheStatus();
                        // The adapter is pointed at the adopted instance so row highlights follow
                        // the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio505255.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(updateCacheStatus());
                }
                updateCacheStatus();

                // A requested track wins over playFirstPending; both are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the player service: the cache service comes from serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current key is set before loadAndMerge reads this screen's own cache file, and
            // the status refresh follows once both are done.
            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio505255_cache.dat");
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBound and cacheApi are reset, while audioCacheService keeps its last reference.
            cacheBound = false;
            cacheApi = null;
            updateCacheStatus();
        }
    };

    private static String getEventName() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Placeholder hooks; each always returns the same value.
    private static boolean preparePlaybackUi() {
        return true;
    }

    private static boolean checkSeekBar() {
        return false;
    }

    private static boolean onNowPlayingTextReceived() {
        return true;
    }

    private static boolean updateCacheStatus() {
        return false;
    }

    /**
     * Delegates to TimeFormat.format; updatePlaybackUi calls TimeFormat.format directly with the
     * same kind of values.
     */
    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Any broadcast it receives triggers updateCacheStatus.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService,
         * which setTrackAs starts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app946063.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore playlist-related broadcasts from other playlists.
                return;
            }

            // Each playback state sets the play and pause buttons, the time blink and, where
            // needed, the title and seek bar; the list rows are redrawn afterwards.
            if ("com.mivorio.dev455392.app946063.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the sender must supply
                // a valid PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // A new track is starting: title from the service, pause button shown, blink
                    // stopped and the position reset to 0:00 before any progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The title is blanked unless it already reads no_track, so the no-track label
                    // set by updatePlaybackUi is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi reloads duration and title and starts the once-a-second
                    // progress loop for the new playback.
                    case Playing:
                        preparePlaybackUi();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused playback shows the play button and makes the current time blink until
                    // the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing or paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev455392.app946063.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time text; with no seekBar yet,
                // checkSeekBar runs instead.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app946063.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                } else {
                    checkSeekBar();
                }

            } else if ("com.mivorio.dev455392.app946063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                onNowPlayingTextReceived();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Text arriving while the service is stopped
                // is blanked unless the title already reads no_track, as in the Stopped branch:
                // title "Song" and state Stopped give an empty title, while title no_track and
                // state Stopped show the incoming text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev455392.app946063.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev455392.app946063.broadcast.ERROR".equals(action)) {
                // Only a present error message replaces the title; the rest of the player bar is
                // left as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results: a loaded or expanded list replaces the screen's
         * playlist, a failed load starts an expansion, and expansion results end the refresh
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, against the old list; a service with no
                // playlist counts as playing this one, so it receives the new list as well.
                boolean isPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the new list inherits the current shuffle and
                // repeat settings rather than whatever it was loaded with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio505255_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist keeps the service's current track selected in the new list and
                    // hands the list to the service when one is bound.
                    mergePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // Only this branch asks for a save; the expand request built in expandPlaylist
                    // already carries SAVE_AFTER_EXPANDING.
                    savePlaylistFile();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The player bar, progress and blink are brought in line with the new list,
                    // since isPlayingCurrentPlaylist now compares against it.
                    preparePlaybackUi();
                    updatePlaybackUi();
                    checkSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    updateCacheStatus();
                }

            } else if ("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Failed loading playlist, expand this playlist item now.
                expandPlaylist();

            } else if ("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, except that nothing is saved and the player bar
                // is not refreshed.
                boolean isPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio505255_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateCacheStatus();
                }

                // The spinner is hidden even when no expanded list is available.
                hideRefreshItem();

            } else if ("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks;
                    // only ERROR_EXPANDING has an effect, ending the refresh spinner.
                    PlaylistStatus statusItem = PlaylistStatus.valueOf(status);
                    switch (statusItem) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the player, keeping the player's current track selected.
    private void mergePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no playlist, the
        // new one is handed over directly. Otherwise, after Playlist.prepare, the index step runs
        // only when the service's list is not isEqualTo the field, which the receivers have
        // already set to the new list; a service list that is not isSameAs the new one is left
        // untouched and the method returns.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept only while the item at that index is the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by uri. Example: the service plays uri u, which
                    // sat at index 3 and now sits at index 5, so index 5 is selected. An index the
                    // new list rejects leaves its current index as it was.
                    int currentPosition = oldPlaylist.getCurrentIndex();
                    if (currentPosition == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentPosition = newPlaylist.indexOf(current);
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // The new list takes over the service's playback state so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False without a cache service or a file name, or when the file at the service's item
        // path is missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles cached-download records with the playlist on a background thread. The activity
     * field must be set before execute, since doInBackground reads the playlist and both services
     * through it; the Boolean it returns says whether any record changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio505255 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run from CachePrefs: autoDelete from keepDownloads and autoLoad
                // from autoDownload.
                boolean autoDelete = CachePrefs.keepDownloads();
                boolean autoLoad = CachePrefs.autoDownload();

                if (activity.audioService != null) {
                    // Decides whether the service's current item is one of these rows; otherwise
                    // current is AudioItem.empty().
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each step so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem source = activity.playlist.getItem(i);
                        if (source != null) {
                            String sourceId = source.uri;
                            boolean isCurrentTrack = source.isSameAs(current);

                            if (activity.audioCacheService.isItemCached(sourceId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItemInfo(sourceId);
                                // A record marked complete stays so only while autoDelete is set
                                // and its file exists; otherwise it is marked incomplete.
                                if (cacheItem.complete) {
                                    if (!(autoDelete && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemComplete(sourceId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(sourceId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(sourceId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued records are enqueued for download only when autoLoad is
                                // set and the item is downloadable and not a live stream. Records
                                // marked PLAYING or STREAMING that are not the service's current
                                // track of this playlist are set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoLoad && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (source.isDownloadable() && !source.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(source.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(isPlayingCurrentPlaylist && isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(sourceId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; when the service is neither playing nor
                            // paused, continue leaves its record unchanged.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(sourceId, state);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a player service only the completeness checks run; queue and
                    // playback states are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem source = activity.playlist.getItem(i);
                        if (source != null) {
                            String sourceId = source.uri;
                            if (activity.audioCacheService.isItemCached(sourceId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItemInfo(sourceId);
                                if (cacheItem.complete) {
                                    if (!(autoDelete && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemComplete(sourceId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(sourceId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(sourceId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread; a cancelled task or an unchanged result
            // leaves the list as it is.
            boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Dialog ids for showDialog and removeDialog, handled in onCreateDialog and onPrepareDialog:
     * the details dialog and the progress dialog shown while details load.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Text of the details dialog, kept in fields so onPrepareDialog can rebuild the views and the
     * values survive recreation through the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the details dialog is shown; its OK button and cancel clear it, and onCreate uses
     * it to tell a restored dialog from a fresh start.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched; saved as a Parcelable so a recreated screen knows a
     * lookup was under way, and cleared when the lookup finishes or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running details lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoTask infoTask;
    /**
     * Stream address whose remote lookup is skipped; differsFromLastBad compares against it, and
     * it is saved and restored with the instance state. volatile makes a write from any thread
     * visible to the others.
     */
    volatile String lastBadStreamUrl;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio505255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void setTrackWithPermission(int action, int track) {
        // Stored first so that a permission grant arriving later can still find the track to act
        // on.
        pendingAction = action;
        pendingTrack = track;
        // With storage permission already granted the action runs at once and the pending pair is
        // cleared; an action outside 1 to 3 does nothing and is cleared too.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (action) {
                case 1:
                    setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingAction = -1;
            pendingTrack = -1;

        } else {
            // When the user declined before, a rationale dialog comes first; its OK requests the
            // permission with pendingAction as request code, and cancel or the negative button
            // drop the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingAction = -1;
                                pendingTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio505255.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                break;

                            default:
                                pendingAction = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrack = -1;
                    }
                });

            } else {
                // Requested directly, with the action number 1 to 3 as request code so
                // onRequestPermissionsResult maps it back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 match the actions passed by setTrackWithPermission; an empty
        // result array counts as a denial, and other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not.
        pendingAction = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // -1 from the swatch means no background colour; the controls keep theirs while the text
        // colour is still applied.
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. If writing settings is now allowed, the saved action resumes through
        // setTrackWithPermission, which may still ask for storage access; otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingTrack != -1) {
                    setTrackWithPermission(pendingAction, pendingTrack);
                }

            } else {
                pendingAction = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to okListener, which tells them apart by its which argument;
        // dismissing with back goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Empty or null text is ignored, and one Toast instance is reused for every message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int textColor) {
        // -1 means no swatch colour: the primary text colour of the toolbar theme is used when
        // that theme attribute resolves, otherwise activeColor keeps its current value.
        if (textColor == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeAttrs.getTextColorPrimary(ThemeAttrs.getThemedContext(this, themeId));
            }
        } else {
            activeColor = textColor;
        }
        // The inactive colour starts equal to the active one and is dimmed from it only when the
        // toolbar theme resolves.
        inactiveColor = activeColor;
        int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, themeId), activeColor);
        }

        ImageView playImageButton = findViewById(R.id.play);
        if (playImageButton != null) {
            playImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageButton = findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevImageButton = findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageButton = findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator recolour them by mode.
        ImageView shuffleImageButton = findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageButton = findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            repeatImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    // Attempt to set the specified track as the system ringtone, notification, or alarm.
    private void setTrackAs(int position, int type) {
        // Checks run in order: mounted storage, a playlist, a valid index, no live stream, and a
        // phone for ringtones only, each failure ending in its own long toast. Example: a
        // notification sound on a device without phone radio passes, while a ringtone there gets
        // unable_to_set_ringtone_on_wifi. The work itself runs in SetRingtoneService, given the
        // item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        // Maps a RingtoneManager type to its label; setTrackAs passes only ringtone, notification
        // or alarm, and any other value throws IllegalArgumentException.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the instance state still saves
        // the intended title.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        // Same lazy lookup as setTrackTitle; nothing is shown while the view is absent.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Sequential and unknown modes show the shuffle icon in the inactive colour; shuffle only
        // recolours the current icon in the active colour.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Off and unknown modes show the plain repeat icon inactive; one track switches to the
        // repeat-one icon and all tracks to the plain icon, both ending in the active colour.
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        // Reads the modes through getShuffleMode and getRepeatMode, so saved settings win over the
        // playlist's own fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The screen's list is reshuffled every time shuffle is switched on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list also takes the mode; it is shuffled only when it does not already
        // share the screen's shuffle order, so one list shared by both is not shuffled twice.
        Playlist oldPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !oldPlaylist.sharesShuffleOrder(playlist)) {
                    oldPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        // The mode is saved under PLAYLIST_MODE with commit, which writes synchronously, so
        // getShuffleMode reads it back on its next call.
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("PLAYLIST_MODE", mode.name());
                settingsEditor.commit();
            }
        }

        // Menu selections pass null and change the mode without a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service gets the mode directly; the screen's playlist, the indicator and the
        // REPEAT_MODE setting follow.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", mode.name());
                settingsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private boolean canWriteSettings() {
        // From API level M on, writing system settings needs a separate grant checked by
        // Settings.System.canWrite; below that level it counts as granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(final int action, final int track) {
        // The pending pair is kept while the user visits the system settings screen;
        // onActivityResult with code 50 resumes it.
        pendingAction = action;
        pendingTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingAction = -1;
                        pendingTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's write-settings grant.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app946063"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingAction = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingAction = -1;
                pendingTrack = -1;
            }
        });
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted for reading and writing; read-only or removed
        // storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without phone calls.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void playTrack(int position) {
        // The index is set even when no item or service follows, so the row selection moves
        // regardless.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);
            // Playback starts through startService with the track index, so the service keeps
            // running after the screen unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so the next title update looks the view up again.
            titleView = null;

            // A connection not yet made is started with the same intent; onServiceConnected then
            // refreshes the bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details follow the title in brackets, separated by commas. Examples: artist A,
                // album B, year 1999 give "T (A, B, 1999)"; album B and year 1999 give "T (B,
                // 1999)"; only year 1999 gives "T (1999)"; no details leave "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For URL items the text is the title, a space, then the uri. Without a title the
                // uri alone is used, and with neither the text stays empty.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A text is wrapped in the listening_to resource string; an empty one is left for callers
        // to replace with the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void requestPlaylistLoad(long maxAgeMilliSeconds) {
        // The load runs in Audio505255_PlaylistManager; PlaylistManagerReceiver handles the
        // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts. The max age travels as an extra:
        // onCreate passes 0 or one day, onRestart one day.
        Intent intent = new Intent("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.action.LOAD", null,
                this, Audio505255_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", "Audio505255_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.action.SAVE", null,
                this, Audio505255_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", "Audio505255_playlist.json");
        // The playlist is handed over through the manager's static setter before the service
        // starts, since the intent carries only the file name.
        Audio505255_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshList() {
        // Nothing happens before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as both click and context menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio505255));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes back from the activity preferences written by
        // saveListPosition.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist; a service that is playing, or paused on this
                // list, is left alone. The requested track is forgotten either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, the first track plays only when playFirstPending is
                // set.
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes, opened with MODE_PRIVATE.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.mivorio.dev455392.app946063.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getSettings();
        // With no stored value the default OFF applies; a stored name the enum lacks makes valueOf
        // throw IllegalArgumentException.
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getSettings();
        // Default SEQUENTIAL, with the same valueOf rule for stored names.
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // getPreferences opens the activity's own file, separate from the getSettings file used
        // for modes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, so position 0 is saved instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The playback state name and current index are stored with the scroll
                    // position when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        // Looks the bar up if needed and resets progress and time to the start.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTitleBlink() {
        // Stops only once currentTimeView has been looked up, then leaves the time visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while this screen's playlist is playing; play and pause swap visibility
        // accordingly.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updatePlaybackUi() {
        // Looked up again on every call, since onStop drops the cached bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only while the service plays this screen's list; otherwise the code
            // below disables it and resets everything to no_track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no title is known,
                    // or it reads no_track, so an error text shown by the receiver is not
                    // overwritten here.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 from the service is shown as 0 and 0:00, and a duration of
                    // -1 as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the progress loop; progressUpdater keeps posting itself while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set again on every call. A user drag seeks the service only while this screen's
                // list plays, but always updates the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Button state follows the service's current playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Set in onCreate; the methods calling recyclerView.getAdapter() rely on that having happened.
     */
    protected RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio505255_activity_title);
        // The controls layout is inflated into the music_controls stub; with the inflated id set
        // to NO_ID the inflated view keeps the ids from its layout, and the stub is hidden if
        // inflation yields nothing.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every control reports to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup recyclerView
        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets the list skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialized once per instance; -1 marks it unset.
        if (defaultSource == -1) {
            defaultSource = AdConfig.getAppNameRes(this);
        }

        // Restore from saved instance state.
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the details dialog was showing or a lookup was
        // running, which later chooses the playlist's max age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh spinner request, refresh item flag and expandable flag come back so the
            // menu, onRestart and onStop act as before recreation.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check for intent data.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A value of 0 or more is played once the service and
            // the playlist are both ready. A recreation leaves it unread, so it does not play the
            // track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starts false on every creation; refreshList and onServiceConnected check it before
        // playing track 0.
        playFirstPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // one is built here from the resource arrays and shown at once. When the manager is busy,
        // its result arrives later through PlaylistManagerReceiver, and an expansion in progress
        // shows the refresh spinner.
        if (!Audio505255_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio505255_track_types, R.array.Audio505255_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0 is passed while a details dialog is restored; otherwise 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, one day.
                long maxExpiryMilliSeconds = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxExpiryMilliSeconds = 24 * 60 * 60 * 1000;
                }
                requestPlaylistLoad(maxExpiryMilliSeconds);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio505255/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio505255_track_files,
                        R.array.Audio505255_track_titles, R.array.Audio505255_track_descriptions,
                        R.array.Audio505255_track_types);
                // The resource-built list takes the current modes and the activity class name as
                // id.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after recreation they came from
                // the instance state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio505255_track_types, R.array.Audio505255_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio505255_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout; onDelayedAdLoad loads it again.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Without a display, lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColor(-1);
    }

    private void expandPlaylist() {
        // The manager receives a list built from the expander's name, modes and id, plus the
        // resource array ids to expand and the file to save the result to. The refresh spinner
        // then runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        Intent expandIntent = new Intent("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio505255_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio505255/playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio505255_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505255_track_files);
        expandIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505255_track_titles);
        expandIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505255_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505255_track_types);
        expandIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", "Audio505255_playlist.json");
        expandIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshItem();
    }

    /**
     * True when the resource arrays describe an expandable list; then the list is loaded, expanded
     * and saved through the manager, and onRestart and onStop act on it. It is saved in the
     * instance state.
     */
    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play hands the screen's list to the service with its current index, or index 0
            // without a list, and player type 0.
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (v.getId() == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the screen's current index moves and the rows redraw, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (v.getId() == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (v.getId() == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle; repeat cycles off, one track,
                // all tracks, then off again, each with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (v.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id carries the action and the item id the track position;
        // onContextItemSelected reads both. Group 6 is track info, 1 to 3 the sound types, 4
        // share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on phones, matching the check in setTrackAs.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Item id -1 goes to the superclass. Each handled group returns true even when its feature
        // flag blocked the action.
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Writing system settings is checked first; storage permission follows in
                        // setTrackWithPermission.
                        if (canWriteSettings()) {
                            setTrackWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                // The share text comes from buildNowPlayingText, falling back to
                                // listening_to with the app name.
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AdConfig.getAppName(this, defaultSource));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // The lookup starts in onPrepareDialog for the progress dialog, which
                            // reads this field.
                            gettingTrackInfo = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). Intents that differ only in extras would
                            // otherwise be treated as the same PendingIntent and replace one
                            // another.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev455392.app946063.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_MANAGER_PREFIX", Audio505255_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev455392.app946063.extra.TITLE", title);
                            }
                            // The load intent gets its own request code as well, so its
                            // PendingIntent does not replace an earlier one.
                            Intent loadIntent = Audio505255_PlaylistManager.createLoadIntent(this, "Audio505255_playlist.json");
                            playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent carries the address, the autoplay flag and the play
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev455392.app946063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        // Downloads are queued only for downloadable items that are not live
                        // streams; without a bound cache service, a DOWNLOAD intent with autoplay
                        // off is sent.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev455392.app946063.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.enqueueDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both play the selected track.
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop apply only when the selected row is the current track of the
                    // list the service plays.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // For the current track the service seeks to 0 and the cached size is
                        // reset; for any other track only the cached size is reset, and only with
                        // a bound cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(id), 0);
                            }
                            update = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // Deletes through the bound cache service or a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev455392.app946063.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    private boolean differsFromLastBad(String uri) {
        // False for a null address, so such a stream is not looked up remotely.
        return uri != null && !uri.equals(lastBadStreamUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The details dialog clears showingTrackInfo on OK and on cancel.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels a running lookup and removes the dialog,
                // so the next showDialog builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running lookup's item is saved so the recreated screen knows a lookup was under way.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the details dialog shows; otherwise none is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the tag "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode already falls back to OFF, so the playlist and service values are
        // read only when the settings file is unavailable. Example: with no saved mode and a
        // playlist in ALL_TRACKS, OFF is returned.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order for shuffle: the saved value, or SEQUENTIAL when none is saved.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action only when neither bound nor binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev455392.app946063.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process; the filters
        // list every action each receiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app946063.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev455392.app946063.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // audioService still points at the last service if one was bound before, so the bar may
        // show that state until onServiceConnected refreshes it again.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is under way; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each optional section, artist, album, year, stream details and description, shows
            // its heading and line only when its text is non-empty; the title falls back to
            // track_has_no_title.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll offset is applied through post, after layout, so the
                                // view has its content height when scrolling.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams get remote details unless their address is the last bad one, in which
            // case empty details are shown. Local items are read from assets or files through a
            // task with a local callback.
            final AudioItem selectedItem = gettingTrackInfo;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    // is a remote stream. Try getting all track info.
                    if (differsFromLastBad(selectedItem.uri)) {
                        gettingTrackInfo = selectedItem;
                        Audio505255_RemoteInfoCallback loadCallback = new Audio505255_RemoteInfoCallback(this, selectedItem);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(loadCallback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{selectedItem.uri});

                    } else {
                        showTrackInfo(selectedItem, TrackInfo.empty());
                    }

                } else {
                    // Is a local file
                    gettingTrackInfo = selectedItem;
                    Audio505255_LocalLoadCallback loadCallback = new Audio505255_LocalLoadCallback(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(loadCallback);
                        infoTask = assetTask;
                        try {
                            String filename = selectedItem.uri;
                            String folder = playlist != null ? playlist.folder : "Audio505255/playlist_2";
                            // A non-empty playlist folder is prefixed: folder "tracks" and
                            // location "a.mp3" open "tracks/a.mp3". A list still loading, as after
                            // a recreation, has the screen's folder.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // On IOException from openFd the catch clears the lookup and posts the
                            // details display for the item.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});

                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio505255_ShowTrackInfoRunnable(this, selectedItem));
                            }
                        }

                    } else {
                        FileInfoTask fileTask = new FileInfoTask(loadCallback);
                        infoTask = fileTask;
                        // Other local items are read by path from their uri.
                        fileTask.execute(new String[]{selectedItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed and the failure told in
                // a later post instead of inside its own prepare callback.
                if (handler != null) {
                    handler.post(new Audio505255_NoTrackRunnable(this));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved every time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh here: an expanded status expands again, and a saved status
        // reloads the file with a one-day maximum age, 86,400,000 ms.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio505255_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved unless the manager is still saving or expanding.
            if (!Audio505255_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // cancel(true) may also interrupt the running background step.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending is undone too. Unbinding resets both flags so that the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start finds them afresh.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
        // onServiceConnected starts the blink again after the next start if playback is paused.
        stopTitleBlink();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped before the superclass
        // tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares by isSameAs, not identity, so a reloaded copy of the same list still counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True for expandable lists; keeps the refresh item in the options menu.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts it once
     * refreshItem is available. It is saved with the instance state.
     */
    private boolean progressRunning;
    private MenuItem refreshItem;

    private void showRefreshItem() {
        // With the menu ready the action view is expanded now; otherwise the request waits in
        // progressRunning.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the action view and drops any waiting request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon, or removed when shareAsAction is false.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a waiting spinner request is
        // honoured now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked items in the shuffle and repeat submenus are set from the current modes
        // before each display.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem setItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (setItem != null) {
                    setItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem setItem = subMenu.findItem(itemId);
                if (setItem != null) {
                    setItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            // With a loaded track the text is listening_to with the service's now-playing text,
            // unless that equals no_track, plus a space and the address for URL items. Without a
            // loaded track it is built from the playlist's current item. Empty text falls back to
            // listening_to with the app name.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                handled = true;
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AdConfig.getAppName(this, defaultSource));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass handler runs as well.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items take effect only with a playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Always reports no current track.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String description;
        // TrackInfo.empty() is compared by identity; that instance, like null, gives only the
        // item's title and an empty stream section.
        if (info != null && info != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item "Radio" and stream title "Song" give "Radio", two line separators,
            // then "Song".
            if (info.getTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online when status is non-zero and offline for 0, then current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            description =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        // Stream details go to the Shoutcast section; artist, album and year are emptied so
        // onPrepareDialog hides them, and the description comes from the item.
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the details dialog's fields before a local lookup's result is put in them.
     */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * The lookup is over: nothing is saved for recreation to start it again.
     */
    void prepareTrackInfoDialog() {
        infoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * The fields are ready for the details dialog, whose views onPrepareDialog fills from them;
     * a fresh dialog opens at the top.
     */
    void populateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Lookup state is cleared at once; the dialog steps run on the handler's thread, the
        // thread that created the activity.
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one, and the details open scrolled to the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }
}
