/*
 * Drives an audio playlist screen. The Playlist comes either straight from resource arrays or from
 * Audio505270_PlaylistManager, which loads, expands and saves it and replies by local broadcast,
 * and PlaylistAdapter lists it. onStart binds AudioService and registers receivers, and onStop
 * saves, unbinds and unregisters. In between, the buttons and the context menu send action
 * intents, and AudioServiceReceiver turns service broadcasts into seek bar, time, title and button
 * updates. The playlist field, shared with the service when both hold the same list, is what most
 * paths read. Shuffle and repeat modes persist in SharedPreferences and override the list's own
 * values.
 */
package com.mivorio.dev455392.app946063;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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
 * Acts as its own listener in three roles: View clicks on the player buttons, item clicks from
 * PlaylistAdapter, and the adapter's request to build a per-track context menu. This is why
 * onCreate sets this as each button's listener and refreshPlaylistView passes this to the adapter.
 */
public class Audio505270
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * One JSON file name is shared by the manager requests from this screen. Load, save and expand
     * send it as FILENAME, and the download-then-play menu action builds its reload intent from
     * it, so they all read and write the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio505270_playlist.json";
    private static boolean enabled = true;
    /**
     * Static, so one checker serves all instances; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last real swatch colour. onToolbarSwatchReady leaves it unchanged when the swatch
     * is -1.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is not found. It is
     * saved as StatusText and restored into the title in onCreate. It is also compared with the
     * no_track string to decide whether a later update may overwrite the title.
     */
    private String statusText;
    /**
     * The service instance taken from the binder in onServiceConnected and set to null in
     * onDestroy. onServiceDisconnected clears serviceBound but leaves this field as it was.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it when null, and onStop
     * unregisters it and sets it back to null. The ringtone and playlist receiver fields follow
     * the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. When it is null, the context menu's download and delete actions fall
     * back to starting AudioCacheService with an action intent instead of calling it directly.
     * Cancel and the cached-size reset are skipped instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The content view of dialog 2, inflated in onCreateDialog. populateTrackInfoViews fills it,
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * These track info fields feed dialog 2. Each is written to the saved state and read back in
     * onCreate, so a dialog rebuilt after recreation shows the same text and scroll offset.
     * fillTrackInfo and resetTrackInfo overwrite them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is set before showDialog(3) and read by
     * onPrepareDialog to start the lookup. While non-null it is saved as GettingTrackInfo. It is
     * cleared when the result is shown, when the asset cannot be opened, or when the progress
     * dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, if any. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    InfoTask metadataTask;
    /**
     * A stream uri for which remote lookups are skipped, saved and restored under the key
     * LastBad7Html. Being volatile, a write from any thread is seen by later reads on another
     * thread.
     */
    volatile String lastBadStreamUrl;
    /**
     * True when the track list needs expanding through the manager. It then decides that onStop
     * saves the list and that onRestart reloads or re-expands it, and needRefreshAction is set
     * together with it. It is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a list and the service are present. onCreate starts
     * it at false, and each place that acts on it sets it back to false.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose action view is expanded as a busy indicator. It is null before
     * onCreateOptionsMenu runs and when the refresh item was removed; in that case
     * showRefreshAction only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made while refreshMenuItem was null, and
     * onCreateOptionsMenu replays it once the item exists. It is saved, so a recreation during an
     * expansion shows the indicator again.
     */
    private boolean startProgressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable on a fresh
     * start and comes from the saved state after recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK button and cancel listener clear
     * it, and populateTrackInfoViews does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the service's own instance when both are
     * the same list, or by the manager's list after a load or expansion. After a handoff, the
     * service and this activity act on one object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheConnectionData;
    /**
     * The view fields from here down are looked up with findViewById on first use and then cached.
     * onStop clears seekBar and trackTitleView, and playTrack clears trackTitleView, so those two
     * are looked up again the next time they are needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved once in onCreate through AdConfig. Share text falls
     * back to this name when it would otherwise be empty. -1 means not yet resolved.
     */
    int appLabelId = -1;
    /**
     * -1 means no pending request. pendingTrackIndex is the track the permission flow resumes
     * with.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints hold this same starting value until applyToolbarTheme runs; onCreate calls it
     * last and onToolbarSwatchReady calls it again. The indicator methods colour the off states of
     * shuffle and repeat with tintActive and the on states with tintNormal.
     */
    private int tintNormal = -536870913;
    private int tintActive = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, while bindRequested turns true as soon as
     * bindService is called. onStop unbinds when either is set and clears both, so a bind still
     * waiting for its connection is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and the pinned share action. The four context menu
     * flags are checked again in onContextItemSelected before any action runs.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blink: when true the next tick shows the label, and when false it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it belongs to the thread that builds the activity, the
     * main thread. Work posted through it runs after the current callback returns.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, to be started once the service and the list are both
     * present. Whichever of onServiceConnected or refreshPlaylistView first sees both consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callback for AudioService. On connect it reconciles the two lists: an empty service
     * gets this screen's list, a service on the same list lends its instance to this screen, and a
     * service on another list is left playing that list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the service's binder to be a ServiceBinder; any other binder type
            // throws ClassCastException here.
            Audio505270.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio505270.this.serviceBound = true;
            // Runs before the playlist reconciliation, so the controls reflect whatever the
            // service holds at connection time.
            Audio505270.this.updatePlaybackUi();
            // A service paused on this list restarts the blinking that onStop ended.
            if (Audio505270.this.audioService != null && Audio505270.this.isPlayingThisPlaylist()
                    && Audio505270.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio505270.this.startBlinking();
            }
            if (Audio505270.this.playlist != null && Audio505270.this.audioService != null) {
                Playlist servicePlaylist = Audio505270.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio505270.this.playlist.isSameAs(servicePlaylist)) {
                        // From here on this screen and the service share one Playlist object, so
                        // index and shuffle changes made by either side are seen by the other. The
                        // adapter is pointed at the same object just below.
                        Audio505270.this.playlist = servicePlaylist;
                        // Each setPlaylist call in this class is followed by resetting retryCount,
                        // and most also clear the resume flag, before the service works from the
                        // new list.
                        Audio505270.this.audioService.retryCount = 0;
                        Audio505270.this.audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio505270.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio505270.this.audioService.setPlaylist(Audio505270.this.playlist);
                    Audio505270.this.audioService.retryCount = 0;
                    Audio505270.this.audioService.setResumePending(false);
                }
                // A specific requested track takes priority over the generic autoplay, and both
                // are cleared so the start happens once. Because serviceBound is already true
                // here, playTrack only sends the play intent and does not bind again.
                if (Audio505270.this.autoPlayTrack >= 0) {
                    Audio505270.this.playTrack(Audio505270.this.autoPlayTrack);
                    Audio505270.this.autoPlayTrack = -1;
                    Audio505270.this.autoPlayPending = false;
                } else if (Audio505270.this.autoPlayPending) {
                    Audio505270.this.playTrack(0);
                    Audio505270.this.autoPlayPending = false;
                }
            }
            // The indicators are refreshed last, after the list may have been replaced.
            Audio505270.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio505270.this.serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService. On connect it passes one file name to setCurrentKey
     * and this screen's own cache file name to loadAndMerge. Disconnecting clears the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio505270.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio505270.this.cacheServiceBound = true;
            Audio505270.this.audioCacheService.setCurrentKey("audio_cache.dat");
            Audio505270.this.audioCacheService.loadAndMerge("Audio505270_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio505270.this.cacheServiceBound = false;
            // Losing the connection also drops cacheConnectionData.
            Audio505270.this.cacheConnectionData = null;
        }
    };
    // Toggles the elapsed time label while playback is paused.
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio505270.this.currentTimeView != null) {
                if (Audio505270.this.blinkVisible) {
                    // VISIBLE and INVISIBLE alternate. INVISIBLE keeps the label's space,
                    // so the other controls do not shift while it blinks.
                    Audio505270.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio505270.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after each tick, so successive runs alternate. stopBlinking forces the
                // label visible but leaves this phase as it is, so the first tick after a restart
                // may either show or hide the label.
                Audio505270.this.blinkVisible = !Audio505270.this.blinkVisible;
            }
        }
    });
    /**
     * Progress poller. Each run copies the service position into the seek bar and the elapsed
     * label, then schedules itself one second later only while the service reports playing, so
     * pausing or stopping ends the chain. onStop nulls seekBar, and a run that finds it null
     * neither updates nor reposts.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio505270.this.audioService != null) {
                if (Audio505270.this.seekBar != null) {
                    int position = Audio505270.this.audioService.getCurrentPosition();
                    // -1 means the position is unknown. The label then shows 0:00, and ProgressBar
                    // clamps the -1 given to setProgress to the bar's minimum.
                    if (position != -1) {
                        Audio505270.this.seekBar.setProgress(position);
                        Audio505270.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio505270.this.seekBar.setProgress(position);
                        Audio505270.this.setCurrentTimeText("0:00");
                    }
                    if (Audio505270.this.audioService.isPlaying()) {
                        Audio505270.this.seekBar.postDelayed(Audio505270.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio505270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * With toolbarSwatch -1 the controls keep their background. textColor goes on to
     * applyToolbarTheme, where -1 means the colour is read from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
        if (toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Called for every swatch, including -1, so the control tints are refreshed even when the
        // background stays unchanged.
        this.applyToolbarTheme(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent screens come from the string array activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        // The base work runs first, then the content ad goes into contentAdLayout, the same
        // container that onCreate fills.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle and repeat modes are stored here as enum names under
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        // A named file, separate from the per-activity file that getPreferences returns; that
        // other file holds the list scroll position and player state.
        return this.getSharedPreferences("com.mivorio.dev455392.app946063.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With no stored value the SEQUENTIAL default is used, so this returns null only when the
     * preferences object is null. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            String string = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(string);
        }
        return shuffleMode;
    }

    /**
     * The stored mode wins. Since loadShuffleMode substitutes SEQUENTIAL for a missing key, the
     * fallbacks (the playlist, then the service, then SEQUENTIAL) apply only when the preferences
     * object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = defaultMode;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies a mode to both the local list and the service's list, then refreshes the indicator
     * and the rows. It stores the name under PLAYLIST_MODE and shows message when it is non-empty;
     * the options menu passes null and the indicator button passes toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local list the service list is always reshuffled. Otherwise it is
                // reshuffled only when it does not already share the local list's order.
                boolean reshuffle = this.playlist != null ? !playlist.sharesShuffleOrder(this.playlist) : true;
                if (reshuffle) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        if (this.recyclerView.getAdapter() != null) {
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning rather than in the background.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same contract as loadShuffleMode, with OFF as the default for a missing REPEAT_MODE key.
     * Null comes back only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            String string = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(string);
        }
        return null;
    }

    /**
     * Mirrors getShuffleMode: the stored mode wins, and the other sources are reached only when
     * there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = defaultMode;
            }
        }
        return repeatMode;
    }

    /**
     * The service and the local list both take the mode, but unlike shuffle nothing is reordered.
     * The name is stored under REPEAT_MODE, and message is shown when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reads both modes through their getters, so the indicators show the stored preference rather
     * than whatever the current list carries.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * requestType (1 ringtone, 2 notification, 3 alarm) is also the permission request code, so
     * onRequestPermissionsResult can map the answer back. It and trackIndex stay in the pending
     * fields until the flow ends.
     */
    private void checkPermissionAndSet(int requestType, int trackIndex) {
        // Stored before any dialog or request, so the answers that arrive later can tell which
        // action and track to finish.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // Any result but PERMISSION_GRANTED means WRITE_EXTERNAL_STORAGE is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user has declined before. An explanation dialog then comes first, and
            // only its OK button launches the request, using the pending type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any other button clears the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio505270.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio505270.this.pendingRequestType);
                                return;
                            }
                        }
                        Audio505270.this.pendingRequestType = -1;
                        Audio505270.this.pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio505270.this.pendingRequestType = -1;
                        Audio505270.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }
            // No explanation is needed, so the request is made at once. The pending fields stay
            // set, and onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request types 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        switch (requestType) {
            case 1: {
                this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Reached only on the granted path, where the action has already run.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First step when this app may not change system settings. It explains why, and OK opens the
     * system write-settings screen for this package with request code 50. onActivityResult picks
     * the flow up from there, using the pending fields set here.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app946063"));
                        Audio505270.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio505270.this.pendingRequestType = -1;
                        Audio505270.this.pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio505270.this.pendingRequestType = -1;
                Audio505270.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its which argument.
     * Dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the previous message instead of queueing new
     * ones. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Looks the label up on first use. If the layout has no such view, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Despite its name, it checks only that the service holds the same list, using isSameAs. A
     * paused or stopped service on this list also counts, and a missing service or list gives
     * false.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The pause button shows only when playing is reported and the service is on this playlist;
     * otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Zeroes the bar and shows 0:00. It is used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * BlinkTimer runs blinkRunner's Runnable, which toggles the elapsed label on each call.
     */
    private void startBlinking() {
        if (this.blinkRunner != null) {
            this.blinkRunner.start();
        }
    }

    /**
     * The local index is set even without a service, so the local list keeps the choice. Nothing
     * is sent when the adapter has no item at index or the service is not connected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            // The list is handed over before the play intent, so the service resolves TRACK_INDEX
            // against this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setResumePending(false);
            // The action and class come from the bound service itself, so the intent targets that
            // service.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Cleared so the title view is looked up again at the next setTrackTitle.
            this.trackTitleView = null;
            // Without a connection, the same intent is used to bind. onServiceConnected then
            // refreshes the UI.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the controls are refreshed now instead of waiting for a connection
            // callback.
            this.updatePlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio505270.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Gives "audio_event": the literal "Audio" lowercased, plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted, and any
     * other value throws IllegalArgumentException. Callers must therefore map request type 3 to
     * TYPE_ALARM first.
     */
    private String getSoundTypeLabel(int soundType) {
        String string;
        switch (soundType) {
            // The default branch comes first in the source but, as in any switch, runs only when
            // no case matches.
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                string = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                string = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                string = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return string;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Group ids encode the action and item ids carry the track index, and
        // onContextItemSelected reads both back. An index outside the list leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Only a real item gets the track info entry. A null item gets a generic header
                // but still gets the sound and share entries.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware, while notification, alarm and share
            // need only their flags.
            if (this.ringtoneMenuEnabled && this.hasPhoneHardware()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, a list present, an item at the index,
     * not a live stream, and for ringtones, phone hardware. The first failure shows a toast.
     * Success starts SetRingtoneService with the item, the list's folder and the sound type.
     */
    private void setRingtoneForItem(int trackIndex, int soundType) {
        if (Audio505270.isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeLabel puts the sound kind into the message; it throws for
                        // any soundType other than the three RingtoneManager types.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index. -1 means the item did not come from a track row, so the
        // base class handles it.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // The sound entries share one path. With write-settings access they go straight to the
            // storage permission check; otherwise they ask for write-settings access first, and
            // onActivityResult resumes with the same type and index. Entries 2 and 3 below do the
            // same for notification and alarm.
            case 1: {
                if (!this.ringtoneMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSet(1, trackIndex);
                    break;
                }
                this.requestWriteSettingsPermission(1, trackIndex);
                break;
            }
            case 2: {
                if (!this.notificationMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSet(2, trackIndex);
                    break;
                }
                this.requestWriteSettingsPermission(2, trackIndex);
                break;
            }
            case 3: {
                if (!this.alarmMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSet(3, trackIndex);
                    break;
                }
                this.requestWriteSettingsPermission(3, trackIndex);
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = this.createShareIntent(trackIndex);
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download then play, only for downloadable, non-live items. A play intent for
            // AudioService carries the track index, player type 0, the list id, the manager prefix
            // and the title, plus a PendingIntent built from the manager's load intent for
            // PLAYLIST_FILENAME. The play intent is wrapped in a PendingIntent handed to the cache
            // service with the download.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents whose intents differ only in extras count as the same, so
                        // with flags 0 a shared code would hand back an earlier one carrying its
                        // old extras.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev455392.app946063.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_MANAGER_PREFIX", Audio505270_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev455392.app946063.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio505270_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound it is called directly. Otherwise a
                            // DOWNLOAD intent carries the uri, AUTOPLAY true and the same
                            // PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app946063.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio505270.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same eligibility check, then either enqueue on the bound service
            // or start it with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev455392.app946063.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it, the entry does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the track.
            case 14: 
            case 15: {
                this.playTrack(trackIndex);
                Audio505270.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service is on this list and the chosen track is the
            // current one, so a menu opened on another row cannot pause or stop the playing track.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setResumePending(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setResumePending(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Rewind. For the current track of this list, the service seeks to 0. In both cases,
            // if the cache service is bound, the item's cached size is set to 0. The rows are
            // redrawn only if one of these happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setResumePending(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the item's cached file, either directly on the bound service or through a
            // DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev455392.app946063.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group reports true, even when its checks let it do nothing.
        return true;
    }

    /**
     * Returns null after a toast when there is no playlist or no item at the index, and the caller then
     * starts nothing.
     */
    private Intent createShareIntent(int trackIndex) {
        Intent intent = null;
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                String shareText = this.buildNowPlayingText(audioItem);
                // An empty built text falls back to listening_to with the app name.
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AdConfig.getAppName(this, this.appLabelId)) : shareText;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return intent;
    }

    /**
     * Example: title T, artist A, year Y and no album give "T (A, Y)". Album B and year Y with no
     * artist give "T (B, Y)". A title alone stays "T". URL items get a space and the uri appended.
     * Without a title the uri alone is used. The result is wrapped in listening_to, except an
     * empty one, which callers replace with the app name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                text = audioItem.isUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The wrap is skipped for empty text, so callers can detect it with length() == 0 and
        // substitute their own text.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Fetched before onStart, whose receiver registration uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio505270_activity_title);
        // The control bar is inflated from a stub before any button lookup, because the buttons
        // live in that layout.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id instead of taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; a null result hides the stub.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // updates skip a relayout of the view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AdConfig.getAppNameRes(this);
        }
        boolean trackInfoActive;
        if (bundle != null) {
            // trackInfoActive is true when dialog 2 was showing or a lookup was pending; it later
            // chooses the max age for the list load.
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadStreamUrl = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restores the title text at once, before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            // AutoPlayTrack names a track to play once the service connects or the list loads; -1
            // means none. A recreation leaves it unread, so it does not play the track again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded through it and arrives by
        // broadcast. Otherwise the list is built here from the resource arrays and shown at once.
        // A manager that is already loading is left to finish.
        if (!Audio505270_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio505270_track_types, R.array.Audio505270_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86400000 ms, one day, unless track info was showing or pending,
                // in which case 0 is sent.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same name is the folder fallback when an asset lookup runs before a list
                // exists.
                playlistExpander.name = "Audio505270/playlist_4";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio505270_track_files,
                        R.array.Audio505270_track_titles, R.array.Audio505270_track_descriptions,
                        R.array.Audio505270_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                // The class name is the list id; the download-and-play intent sends it as
                // PLAYLIST_ID.
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreation keeps the values restored
            // from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio505270_track_types, R.array.Audio505270_track_files);
            }
            // An expansion already underway shows its busy indicator again.
            if (Audio505270_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Called last, after the control bar is inflated, so the tints reach its views. -1 takes
        // the colour from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * maxAge is the max age in milliseconds handed to the manager. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // An explicit intent to the manager. Its answer is one of the broadcasts that
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.action.LOAD", null, this, Audio505270_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays in the manager. A template playlist with this
     * screen's name, id and current modes is set as the manager's current list, and the intent
     * names the four resource arrays. SAVE_AFTER_EXPANDING asks for the result to be stored under
     * PLAYLIST_FILENAME. A later PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, hides the
     * busy indicator shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio505270_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio505270/playlist_4";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio505270_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505270_track_files);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505270_track_titles);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505270_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505270_track_types);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps its list afterwards. It then restores
     * the scroll position and honours a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter receives this activity three times, as context, click listener and
            // context menu listener, plus the row layout.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio505270));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean onThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another list; a
                // playing service is not interrupted, and autoPlayTrack is cleared either way.
                // Example: with autoPlayTrack 3 and the service paused on another list, track 3
                // plays; with the service playing, nothing starts.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !onThisPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean onThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !onThisPlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Defaults to the first row when nothing was saved.
            int n = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(n);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is completely visible, as with an empty list, and 0 is stored then.
            int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) {
                n = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", n);
                    if (this.playlist != null) {
                        // The playback state name and the current index are written alongside the
                        // scroll position.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having phone hardware.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device reports no telephony radio.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    private static boolean isStorageMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23, so older versions report true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play resumes the list's current index on the bound service, or index 0 when there is
            // no list. Without a service the button does nothing.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio505270.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // On the service's list, previous and next go through the service. Otherwise only the
            // local cursor moves and the rows are redrawn to show it. With no list, a toast
            // explains.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between the two shuffle modes.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * textColor -1 reads the colour from the toolbar theme, and tintNormal keeps its current value
     * when no theme is set. tintActive comes from getInactiveColor applied to tintNormal and tints
     * the shuffle and repeat indicators; every other control uses tintNormal.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar_theme attribute is unset, and tintNormal then
            // keeps its previous value.
            if (themeId != 0) {
                textColor = ThemeAttrs.getTextColorPrimary(ThemeAttrs.getThemedContext(this, themeId));
                this.tintNormal = textColor;
            }
        } else {
            this.tintNormal = textColor;
        }
        // tintActive starts as tintNormal and is replaced by the theme's inactive variant when a
        // theme exists.
        this.tintActive = this.tintNormal;
        int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintActive = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, themeId), this.tintNormal);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintNormal, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.tintNormal);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.tintNormal);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.tintNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.tintNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintActive, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintActive, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.tintNormal);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int n;
        // SEQUENTIAL resets the shuffle icon and tints it with tintActive; SHUFFLE keeps the icon
        // and tints it with tintNormal.
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                n = this.tintActive;
                break;
            }
            case SHUFFLE: {
                n = this.tintNormal;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.tintActive, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(n, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int n;
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        // OFF shows the plain repeat icon in tintActive, ONE_TRACK the repeat-one icon in
        // tintNormal, and ALL_TRACKS the plain icon in tintNormal. The filter call after the
        // switch sets the final tint.
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                n = this.tintActive;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                n = this.tintNormal;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                n = this.tintNormal;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.tintActive, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(n, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a busy indicator
        // requested before the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Check marks are set each time the menu opens, so they follow the stored modes.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(n);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so restoreListPosition
                // can return to it.
                this.saveListPosition();
                this.expandPlaylist();
                Audio505270.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's now-playing text when a track is loaded, unless
                // that text is no_track, and appends a URL item's uri. Failing that it uses the
                // local current item, and then the app name.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AdConfig.getAppName(this, this.appLabelId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code requestWriteSettingsPermission uses. If access is now granted and a
        // request is pending, the flow continues to the storage permission step; if access is
        // still missing, the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.checkPermissionAndSet(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denial and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared after every result, including codes handed to the base
        // class.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * bindRequested stops a second bind while the first connection is still pending. Binding with
     * the START action does not start the service by itself. The receivers
     * are nulled in onStop, which lets this method register them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from the preferences again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev455392.app946063.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The service broadcasts this screen follows: state, now-playing text, position, track
            // change and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app946063.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app946063.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app946063.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app946063.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app946063.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app946063.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            // The manager's answers for load, miss, save, expansion and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Runs even before the service connects; with no service, the controls show the idle
        // state.
        this.updatePlaybackUi();
    }

    private void updatePlaybackUi() {
        // Looked up afresh on every call, so the field is valid again after onStop cleared it.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Active branch: the bar is enabled and filled from the service only when the service
            // is on this list.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the current one only when the view is not
                    // cached yet, no status is set, or the status is the no_track text. An error
                    // message or a cleared title therefore stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int n = this.audioService.getCurrentPosition();
                    if (n != -1) {
                        this.seekBar.setProgress(n);
                        this.setCurrentTimeText(TimeFormat.format(n));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    n = this.audioService.getDuration();
                    String string = "0:00";
                    if (n != -1) {
                        string = TimeFormat.format(n);
                    }
                    this.setTotalTimeText(string);
                    // Starts the progress poller for a playing track.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed again each time this branch runs.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. A drag seeks the service only when it is on this
                        // list, but the elapsed label follows the thumb either way.
                        if (fromUser && Audio505270.this.audioService != null) {
                            if (Audio505270.this.isPlayingThisPlaylist()) {
                                Audio505270.this.audioService.seekTo(progress);
                            }
                            Audio505270.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Idle branch: everything is reset, the title shows no_track, blinking stops and
                // the rows are redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The list is handed to the manager through setCurrentPlaylist before the SAVE intent is
        // sent; PLAYLIST_SAVED comes back later.
        Intent intent = new Intent("com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.action.SAVE", null, this, Audio505270_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio505270_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it belongs to it.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals this.playlist, the index mapping is skipped. A
                // service on an unrelated list is left untouched and is not given the new list.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int n = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the one playing.
                    // Otherwise the playing item is found in the new list, first by item and then
                    // by uri. Example: service index 2 holds Y while X plays, and X sits at index
                    // 5 in the new list, so index 5 is set.
                    if (n == -1 || !AudioItem.areSame(servicePlaylist.getItem(n), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            n = playlist.indexOf(audioItem);
                            if (n == -1) {
                                n = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            n = -1;
                        }
                    }
                    if (playlist.isValidIndex(n)) {
                        playlist.setCurrentIndex(n);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when no title view is found.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Needs currentTimeView. The label is forced visible so that stopping does not leave it
        // hidden.
        if (this.blinkRunner != null && this.currentTimeView != null) {
            this.blinkRunner.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause.
        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            // Collapsing the action view ends the busy indicator; the pending flag is cleared
            // either way.
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressPending = false;
    }

    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the busy indicator; without the item,
            // the request is remembered.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving it.
        if (this.playlistExpandable && !Audio505270_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds if bound or a bind is pending. Clearing bindRequested lets onStart bind again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views cached during this start are dropped, and a running progress poller stops when it
        // sees seekBar is null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
        // onServiceConnected starts the blink again after the next start if playback is paused.
        this.stopBlinking();
    }

    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            // cancel(true) also interrupts the task's thread if it is running. onSaveInstanceState
            // has already run by now, so clearing pendingItem does not remove it from a saved
            // bundle.
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status from the manager restarts expansion,
        // SAVED reloads with a one-day max age, and any other status changes nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio505270_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 shows track info and 3 shows progress while info is fetched.
        // onPrepareDialog fills dialog 2 or starts the lookup for dialog 3 each time one is shown.
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so that populateTrackInfoViews and
                // onSaveInstanceState can reach it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Closing with OK or by cancelling marks the dialog as no longer showing,
                        // so the saved state stops reporting it.
                        Audio505270.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio505270.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                // Indeterminate, because the lookup reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so its next show builds a new one.
                        if (Audio505270.this.metadataTask != null) {
                            Audio505270.this.metadataTask.cancel(true);
                            Audio505270.this.metadataTask = null;
                            Audio505270.this.pendingItem = null;
                            Audio505270.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Clears the dialog fields and its scroll position before a lookup's result is shown.
     */
    void resetTrackInfo() {
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
        this.trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: it is no longer pending, so recreation does not start it again.
     */
    void prepareTrackInfoDialog() {
        this.metadataTask = null;
        this.pendingItem = null;
    }

    /**
     * Fills the track info dialog's views from the track info fields while the dialog shows.
     */
    void populateTrackInfoViews() {
        // Filled only while showingTrackInfo holds. Each optional field shows its heading,
        // line and text only when its value is non-empty.
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            // An empty or null title shows track_has_no_title.
            titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        View view = this.trackInfoView.findViewById(R.id.artist_heading);
        View view2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.album_heading);
        view2 = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.year_heading);
        view2 = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        view = this.trackInfoView.findViewById(R.id.description_heading);
        view2 = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        // The description follows the same show-or-hide rule but also restores the scroll
        // position.
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            return;
        }
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
        }
        if (textView == null) {
            return;
        }
        textView.setText(this.trackInfoDescription);
        textView.setVisibility(View.VISIBLE);
        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            // Posted so the scroll happens after the view has laid out the new text.
            scrollView.post(new Runnable(){

                @Override
                public void run() {
                    scrollView.scrollTo(0, Audio505270.this.trackInfoScrollY);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is refilled from the fields on each show.
            this.populateTrackInfoViews();
            return;
        }
        if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem on each show, choosing a remote, asset or
            // file task by the item's type.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams are queried remotely unless the uri equals lastBadStreamUrl, in which
                // case empty info is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (this.differsFromLastBad(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        // The listener receives this activity and the item, so the result can be
                        // reported back for that item.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new TrackInfoListener(this, audioItem));
                        this.metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, audioItem);
                // Asset paths are prefixed with the playlist folder: folder "sounds" and uri
                // "a.mp3" open "sounds/a.mp3"; a list still loading, as after a recreation, has the
                // screen's folder. If the asset cannot be opened, empty info is shown instead.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.metadataTask = assetInfoTask;
                    try {
                        String folder = this.playlist != null ? this.playlist.folder : "Audio505270/playlist_4";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri;
                        // openFd throws IOException for a missing asset, and also for an asset
                        // stored compressed.
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            // On failure the lookup state is cleared and ResetTrackInfoRunnable is
                            // posted with the item.
                            this.uiHandler.post(new ResetTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other item goes to FileInfoTask with its uri.
                FileInfoTask fileInfoTask = new FileInfoTask(listener);
                this.metadataTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With nothing to look up, removing the dialog and the toast are posted, so they
            // happen after preparation returns.
            if (this.uiHandler != null) {
                this.uiHandler.post(new ShowTrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Fills the dialog fields from a lookup result. A real result adds the stream title under the
     * item title after a blank line, and builds status, listener, peak, max and bitrate lines. An
     * empty result leaves only the item title.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String shoutcast;
        // The empty result is recognised by reference comparison with TrackInfo.empty().
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getTitle() : audioItem.title;
            // status 0 reads as offline, and any other value as online.
            shoutcast = new StringBuilder().append(this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator).append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator).append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator).append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked; the description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a lookup finishes. It clears the task state at once, then posts the dialog swap
     * so that it runs after the current callback.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable(){

                @Override
                public void run() {
                    // The progress dialog is removed before the filled info dialog is shown, and
                    // the scroll starts at the top.
                    Audio505270.this.removeDialog(3);
                    Audio505270.this.fillTrackInfo(audioItem, trackInfo);
                    Audio505270.this.trackInfoScrollY = 0;
                    Audio505270.this.showingTrackInfo = true;
                    Audio505270.this.showDialog(2);
                    Audio505270.this.differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    private boolean differsFromLastBad(String uri) {
        // A null uri gives false, so such a stream gets empty info instead of a remote query.
        // Example: with lastBadStreamUrl null, any non-null uri gives true.
        return uri != null && !uri.equals(this.lastBadStreamUrl);
    }

    private boolean isCachedFilePresent(String string) {
        // Needs the bound cache service and a non-empty name; the file path comes from the
        // service.
        return this.audioCacheService != null && string != null && string.length() > 0 && new File(this.audioCacheService.getItemPath(string)).exists();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        View view;
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is taken from the live view only while dialog 2 shows. Otherwise the
        // key is absent and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null && (view = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = view.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app946063.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handToService is set before this.playlist is replaced, so it compares the service's
                // playlist with the previous local one. It is true when the service has no
                // playlist or was already on this list, and only then is the new list pushed to
                // the service below.
                boolean handToService = Audio505270.this.audioService == null ? false : Audio505270.this.audioService.getPlaylist() == null || Audio505270.this.audioService.getPlaylist().isSameAs(Audio505270.this.playlist);
                // The modes are read before the list is replaced, so the stored preferences
                // override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = Audio505270.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio505270.this.getShuffleMode();
                Playlist loaded = Audio505270_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio505270.this.playlist = loaded;
                    Audio505270.this.playlist.repeatMode = repeatMode;
                    Audio505270.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list to the service. handToService
                    // repeats the handoff for a service that had no list or held the previous
                    // local one.
                    Audio505270.this.syncServicePlaylist(Audio505270.this.playlist);
                    Audio505270.this.refreshPlaylistView();
                    Audio505270.this.updateModeIndicators();
                    // The loaded list is saved back through the manager.
                    Audio505270.this.savePlaylist();
                    if (handToService) {
                        Audio505270.this.audioService.setPlaylist(Audio505270.this.playlist);
                        Audio505270.this.audioService.retryCount = 0;
                    }
                    Audio505270.this.updatePlaybackUi();
                    // Blinking resumes when the service is paused on the new list.
                    if (Audio505270.this.audioService != null && Audio505270.this.isPlayingThisPlaylist()
                            && Audio505270.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio505270.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list, so it is rebuilt from the resources.
                Audio505270.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except nothing is saved here because the expand request
                // asked the manager to save. The busy indicator is hidden even when no list came
                // back.
                boolean handToService = Audio505270.this.audioService == null ? false : Audio505270.this.audioService.getPlaylist() == null || Audio505270.this.audioService.getPlaylist().isSameAs(Audio505270.this.playlist);
                Playlist.RepeatMode repeatMode = Audio505270.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio505270.this.getShuffleMode();
                Playlist expanded = Audio505270_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio505270.this.playlist = expanded;
                    Audio505270.this.playlist.repeatMode = repeatMode;
                    Audio505270.this.playlist.shuffleMode = shuffleMode;
                    Audio505270.this.syncServicePlaylist(Audio505270.this.playlist);
                    Audio505270.this.refreshPlaylistView();
                    Audio505270.this.updateModeIndicators();
                    if (handToService) {
                        Audio505270.this.audioService.setPlaylist(Audio505270.this.playlist);
                        Audio505270.this.audioService.retryCount = 0;
                    }
                }
                Audio505270.this.hideRefreshAction();
                return;
            }
            // Saved answers need no action. Of the error statuses, only ERROR_EXPANDING is acted
            // on, by hiding the busy indicator. A status name that is not a PlaylistStatus
            // constant makes valueOf throw.
            if (!"com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev455392.app946063.Audio505270.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio505270.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is on another list or is not connected.
            if (!Audio505270.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev455392.app946063.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // name, and for null.
                String state = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and zeroes the progress.
                    case Preparing: {
                        if (Audio505270.this.audioService != null) {
                            Audio505270.this.setTrackTitle(Audio505270.this.audioService.getNowPlayingText());
                        }
                        Audio505270.this.updatePlayPauseButtons(true);
                        Audio505270.this.stopBlinking();
                        if (Audio505270.this.seekBar != null) {
                            Audio505270.this.seekBar.setProgress(0);
                        }
                        Audio505270.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped clears a real title to empty but keeps the no_track text.
                    case Stopped: {
                        Audio505270.this.resetSeekBar();
                        Audio505270.this.updatePlayPauseButtons(false);
                        Audio505270.this.stopBlinking();
                        if (Audio505270.this.statusText != null && !Audio505270.this.statusText.equals(Audio505270.this.getString(R.string.no_track))) {
                            Audio505270.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes everything, which also restarts the progress poller.
                    case Playing: {
                        Audio505270.this.updatePlaybackUi();
                        Audio505270.this.updatePlayPauseButtons(true);
                        Audio505270.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio505270.this.updatePlayPauseButtons(false);
                        Audio505270.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state change, so the current row's look follows
                // the state.
                RecyclerView.Adapter adapter = Audio505270.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev455392.app946063.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio505270.this.seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int n = intent.getIntExtra("com.mivorio.dev455392.app946063.extra.SEEK_POSITION", 0);
                    Audio505270.this.seekBar.setProgress(n);
                    Audio505270.this.setCurrentTimeText(TimeFormat.format(n));
                }
                return;
            }
            if ("com.mivorio.dev455392.app946063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked while the service is
                // stopped and a real title is shown.
                if (text != null && text.length() != 0) {
                    if (Audio505270.this.audioService != null && Audio505270.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio505270.this.statusText != null && !Audio505270.this.statusText.equals(Audio505270.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio505270.this.getString(R.string.no_track);
                }
                Audio505270.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR puts its message in the title.
            if (!"com.mivorio.dev455392.app946063.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev455392.app946063.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio505270.this.setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache service's per-item state with the files on disk and the current playback.
    final class PlaylistCacheTask
    extends AsyncTask {
        Audio505270 activity;

        /**
         * For each list item, until the task is cancelled, the cache entry is checked against
         * disk. A complete entry whose file is gone, or whose downloads are not kept, becomes
         * incomplete. A DOWNLOADED entry not yet complete becomes complete or NONE. changed
         * records whether any state was written.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.keepDownloads();
                boolean autoDownload = CachePrefs.autoDownload();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // For another list, isCurrent is computed against AudioItem.empty() instead of
                    // a real track.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isItemCached(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItemInfo(uri);
                                if (cacheItem.complete) {
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from cacheItem as it was fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, QUEUED downloadable non-live items are
                                // enqueued again. PLAYING or STREAMING entries that are not the
                                // service's current track become STOPPED. Enqueueing does not set
                                // changed.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service whether or not it had
                            // a cache entry: STREAMING or PLAYING while playing, and PAUSED while
                            // paused.
                            if (isCurrentPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the disk check runs.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isItemCached(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItemInfo(uri);
                                if (cacheItem.complete) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean that doInBackground boxed. The rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
