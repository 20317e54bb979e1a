/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound AudioService while cache and ringtone work goes to
 * other services. The playlist is either built at once from resource arrays or comes from a
 * playlist manager service, which loads a saved JSON file or expands the arrays; its broadcasts
 * then set the shared playlist field, hand it to the player and refresh the adapter. Commands
 * leave as intents to the services, and player broadcasts come back through a
 * LocalBroadcastManager to update the title, time labels, seek bar and buttons, but only while the
 * player holds this screen's list. onStart binds and registers the receivers and onStop unbinds
 * and unregisters them, so the two must stay paired. Track details and ringtone permissions run as
 * multi-step flows whose state lives in fields and, for the details, in the saved instance bundle
 * so a recreation can resume them.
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
import android.text.format.DateUtils;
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

public class Audio505245 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Resource id of the app name, with -1 meaning not yet looked up; onCreate fills it once from
     * AdConfig, and both share paths use it to build the fallback "listening to" text when a track
     * gives no text of its own.
     */
    int appNameRes = -1;

    /**
     * Records the sound type and track first because, when storage permission is missing, the work
     * resumes in onRequestPermissionsResult, which only sees pendingTrackIndex. The type doubles
     * as the permission request code: 1 is ringtone, 2 notification sound and 3 alarm sound, the
     * same numbers the context menu uses as group ids.
     */
    private void requestRingtoneSet(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // Without WRITE_EXTERNAL_STORAGE the method returns below in both branches: it either
        // explains first through a confirm dialog or asks at once, and the sound is set later from
        // the permission result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult can map 1, 2 or 3 back to the
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio505245.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        // showConfirmDialog wires this listener to both buttons,
                                        // so any button other than OK lands here and drops the
                                        // pending request; otherwise a later permission or
                                        // settings result could set a sound the user declined.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing by back or by touching outside counts as a refusal
                                // and clears the same state.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        // Permission is already held, so the mapping happens now: for example type 2 calls
        // setRingtoneOrSound with TYPE_NOTIFICATION. Any other type does nothing and still clears
        // the pending state.
        switch (type) {
            case 1:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Pending ringtone request carried across the permission and settings callbacks; -1 in either
     * field means nothing is pending, and onActivityResult resumes only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Main colour for the control icons and time labels; this starting value holds until
     * applyColors replaces it from the theme or the toolbar swatch.
     */
    private int mainColor = -536870913;
    /**
     * Dimmer colour from ThemeAttrs.getInactiveColor, used for the shuffle and repeat indicators
     * when their mode is off.
     */
    private int tintedColor = -536870913;
    /**
     * boundToService follows the connection callbacks while bindRequested is set as soon as
     * bindService is called; onStart binds only when both are false and onStop unbinds when either
     * is true, which keeps one bind matched by one unbind even if the service has not connected
     * yet.
     */
    private boolean boundToService = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateOptionsMenu and onCreateItemContextMenu add, and
     * onContextItemSelected checks them again before acting on a choice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Next visibility for the blinking time label, flipped on every blink tick.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so runnables posted from loader callbacks run on the thread that
     * owns the views; every dialog change after a background load goes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index asked for by the launch intent, -1 when none; whichever of onServiceConnected
     * and refreshList first has both a playlist and the service plays it and resets it to -1, so
     * it plays at most once.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            boundToService = true;
            // audioService must be assigned before this call, since updateSeekBar shows the idle
            // "no track" state whenever the service is null.
            updateSeekBar();
            if (audioService != null && isPlayingCurrent() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Without a playlist nothing is reconciled or played yet; the manager's
            // PLAYLIST_LOADED broadcast later reaches refreshList, which runs the same auto-play
            // step.
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                if (newList != null && newList.size() != 0) {
                    // When the service already holds a non-empty copy of this list, the activity
                    // adopts the service's object so both share its current index and state, and
                    // the adapter is pointed at it. A non-empty list from another screen is left
                    // alone; only an empty or missing service list is replaced by this one.
                    if (playlist.isSameAs(newList)) {
                        playlist = newList;
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                }
                // A requested track wins over a pending start from track 0, and both flags are
                // cleared so a reconnect after the next onStart does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Run last because getShuffleMode and getRepeatMode may fall back to the service,
            // which is only set now.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            boundToService = false;
        }
    };

    private AudioCacheService cacheService;

    private AudioCacheApi cacheApi;

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the player connection; the cache key is set before the
            // screen's own cache file is loaded and merged into the service's records.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentKey("audio_cache.dat");
            cacheService.loadAndMerge("Audio505245_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheApi is dropped together with the flag when the cache service goes away.
            cacheApi = null;
        }
    };

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Last text put in the title view, kept even while the view is missing; it is saved in the
     * bundle and compared with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the label between visible and invisible, with the tick
                    // timing owned by BlinkTimer; when timeVisible is false the tick hides the
                    // label and sets the flag so the next tick shows it.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            }
    );

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
        // -1 means no swatch was found, and the control bar keeps its background; the text colour
        // is applied in both cases, with -1 there making applyColors fall back to the toolbar
        // theme.
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyColors(textColor);
    }

    private int toolbarSwatch;
    private static boolean isReady = true;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio505245_activity_title);
    }

    private static String analyticsEvent() {
        // Lower-cases the fixed type, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeLabel(int type) {
        // Maps a RingtoneManager type to the label used in error toasts, for example TYPE_ALARM to
        // alarm_sound. Any other value throws IllegalArgumentException, so callers must pass one
        // of the three TYPE_ constants, never the 1 to 3 menu codes.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the system is keeping this instance's state across a configuration change;
        // onPause clears the flag again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Polls the player once a second and moves the seek bar and current time with it. It reposts
     * itself only while the service reports playing, so after a pause or stop the chain ends until
     * updateSeekBar starts it again; a position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while playing and the service holds this screen's list;
        // every other case shows play, so at most one of the two is visible. Both views are looked
        // up lazily and cached.
        boolean displayForCurrent = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayForCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayForCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String time) {
        // Looked up lazily and cached; onStop does not clear this view, unlike titleView and
        // seekBar.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Set to the URI whose info lookup failed and cleared to null after any success. Some writes
     * happen inside the loader callbacks rather than in posted runnables, and volatile makes them
     * visible to whichever thread reads the field next.
     */
    volatile String lastBadStreamUrl;

    /**
     * True only for a non-null URI that differs from the last URI whose lookup failed. For
     * example, with lastBadStreamUrl "u1", "u1" gives false and "u2" gives true, so a failed live
     * stream is not queried again until another lookup succeeds or fails.
     */
    private boolean differsFromLastBad(String uri) {
        return !(uri == null || uri.equals(lastBadStreamUrl));
    }

    private void restoreScroll() {
        // Reads the index that saveState wrote to this activity's own preferences, 0 if none, and
        // scrolls there; refreshList calls this after the adapter has its data so the position
        // maps onto the new rows.
        int position = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. Nothing is
     * saved before the layout manager exists.
     */
    private void saveState() {
        // Besides the scroll index, the playback state name and current track of the list go to
        // the same preferences. commit writes synchronously, so the values are stored before
        // onPause returns.
        int firstPosition = 0;
        if (layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrent() {
        // Central gate for UI updates: true only when the service is set and holds a playlist that
        // isSameAs this one. Player broadcasts, seek bar updates and prev or next routing all
        // depend on it, so a service playing another screen's list leaves this screen idle.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True while the details dialog is open; OK and cancel clear it, onSaveInstanceState saves it
     * and onCreate restores it so the dialog's content survives a recreation.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the details dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Details shown by the dialog, kept in fields rather than only in the view so onPrepareDialog
     * can refill a recreated dialog and the bundle can carry them; trackInfoScrollY is the
     * description scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose details are being fetched; set before showDialog(3) and cleared when the fetch
     * ends, fails or is cancelled. A non-null value is saved so a recreation can resume the fetch.
     */
    AudioItem trackInfoItem;

    /**
     * Running details loader, kept so cancelling the progress dialog or onDestroy can stop it.
     */
    InfoTask infoTask;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the key strings must stay stable,
     * since a changed value finds nothing under the old key on restore.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_SCROLL = "TrackInfoScrollY";

    /**
     * Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". Album
     * "Live" with year "2001" and no artist gives "Song (Live, 2001)". Without a title only the
     * URI is used, or "" if there is none, which callers replace with the app name. Any other
     * result is formatted through listening_to.
     */
    private String nowPlayingText(AudioItem item) {
        String message = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                title = title + " (";
                if (haveArtist) {
                    title = title + artist;
                    if (haveAlbum) {
                        title = title + ", " + album;
                    }
                    if (haveYear) {
                        title = title + ", " + year;
                    }
                }
                else if (haveAlbum) {
                    title = title + album;
                    if (haveYear) {
                        title = title + ", " + year;
                    }
                }
                else if (haveYear) {
                    title = title + year;
                }
                title = title + ")";
            }
            // For URL items the address follows after one space, so "Song (Ann)" becomes "Song
            // (Ann) " followed by the item's uri.
            if (item.isUrl()) {
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + item.uri;
            }
            message = title;
        }
        else {
            message = (item != null && item.uri != null && item.uri.length() > 0) ?
                    item.uri : "";
        }
        // An empty message stays empty rather than being formatted, so callers can test for length
        // 0 and substitute the app name.
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Finishes a live-stream lookup: it clears the task state, then posts the dialog work to
        // the handler so it runs on the handler's thread whatever thread the loader callback uses.
        // removeDialog discards the progress dialog so the next showDialog(3) builds and prepares
        // a fresh one. Artist, album and year are emptied, so only the title, stream status and
        // description sections appear.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String infoText;
                    // The reference comparison matches the value passed when a URL that failed
                    // before is asked for again, so the dialog then shows just the playlist title
                    // without stream figures.
                    if (info == null || info == TrackInfo.empty()) {
                        infoText = "";
                        trackInfoTitle = item.title;
                    }
                    else {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty stream title goes under the playlist title after a blank
                        // line, for example "Station", two line separators, then the stream's
                        // current title.
                        trackInfoTitle = info.getTitle().length() > 0 ?
                                item.title + lineSep + lineSep + info.getTitle():
                                item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status from status != 0, current and unique listeners, peak, maximum and
                        // bitrate.
                        infoText = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each managed dialog is built once until removeDialog discards it: id 2 is the details
        // dialog and id 3 an indeterminate progress dialog whose preparation starts the fetch;
        // other ids go to the superclass.
        Dialog dialog;
        switch (id) {
            case 2:
                // A fresh content view per creation; the field lets onPrepareDialog and
                // onSaveInstanceState find the section views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Both ways of closing clear the flag, so onSaveInstanceState
                                // stops saving the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the wait stops the loader with interruption, forgets the item
                        // so it is not saved, and removes the dialog so the next request prepares
                        // a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog. Id 2 copies the fields into the views; id
        // 3 starts the fetch for trackInfoItem, so one fetch begins each time the progress dialog
        // is prepared.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each of artist, album, year, stream status and description is a heading, a
                // divider line and a text view, shown together when the field is non-empty and set
                // to GONE together otherwise. For example a file with artist "Ann" and no album or
                // year shows the title and artist sections only.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                            // a recreation.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Three routes: live streams ask the remote status lookup, assets and files read
                // embedded metadata, and a missing item ends in the "not available" toast after
                // the branches.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose previous lookup failed is not queried again; the dialog
                        // opens at once with TrackInfo.empty(), showing only the playlist title
                        // and description.
                        if (differsFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback() {
                                @Override
                                public void onError(String streamUrl, int errorCode) {
                                }

                                @Override
                                public void onTrackInfoLoaded(TrackInfo info) {
                                    // Null info is treated as a failure: the dialog and state are
                                    // cleared on the handler and the URL is remembered, so the
                                    // next request for it skips the network.
                                    if (info == null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);
                                                        infoTask = null;
                                                        trackInfoItem = null;
                                                        Toast.makeText(
                                                                Audio505245.this,
                                                                R.string.error_getting_remote_track_info,
                                                                Toast.LENGTH_SHORT).show();
                                                        lastBadStreamUrl = item.uri;
                                                    }
                                                }
                                        );
                                    }
                                    else {
                                        // Any success clears the remembered failure, so every
                                        // stream can be queried again.
                                        lastBadStreamUrl = null;
                                        showTrackInfo(item, info);
                                    }
                                }

                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                            // Returning here skips the "not available" toast at the end of this
                            // case; each started route ends the same way.
                            return;
                        }
                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }
                    trackInfoItem = item;
                    // One listener serves both the asset and the file loader. On success it
                    // prefers the file's own title when non-empty, copies artist, album and year,
                    // and empties the stream status so that section stays hidden.
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackDetails info) {
                            if (info == null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                infoTask = null;
                                                trackInfoItem = null;
                                                Toast.makeText(
                                                        Audio505245.this,
                                                        R.string.error_getting_file_info,
                                                        Toast.LENGTH_SHORT).show();
                                                lastBadStreamUrl = item.uri;
                                            }
                                        }
                                );
                            }
                            else {
                                lastBadStreamUrl = null;
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                infoTask = null;
                                                trackInfoItem = null;
                                                trackInfoTitle = info.title != null && info.title.length() > 0 ?
                                                        info.title : item.title;
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        }
                                );
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String basename = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set;
                            // for example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A
                            // list still loading, as after a recreation, has the screen's folder.
                            final String folder = playlist != null ? playlist.folder : "Audio505245/playlist_0";
                            String fileSpec = folder != null && !"".equals(folder) ?
                                    folder + "/" + basename : basename;
                            // openFd throws IOException when the asset is absent or stored
                            // compressed, which leads to the failure toast below.
                            task.execute(getAssets().openFd(fileSpec));
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // The loader never started, so its state is cleared here rather than
                            // in the listener.
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(
                                                        Audio505245.this,
                                                        R.string.error_getting_file_info,
                                                        Toast.LENGTH_SHORT).show();
                                                lastBadStreamUrl = item.uri;
                                            }
                                        }
                                );
                            }
                            return;
                        }
                    }
                    // Anything that is not an asset is handed to FileInfoTask with its URI.
                    FileInfoTask fTask = new FileInfoTask(callback);
                    infoTask = fTask;
                    fTask.execute(item.uri);
                    return;
                }
                // Reached when the progress dialog is prepared without a track to fetch.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(
                                            Audio505245.this,
                                            R.string.the_selected_track_is_not_available,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                }
                break;
            }
        }
    }

    private void showToast(String msg) {
        // One Toast is reused so rapid messages replace each other on screen instead of queueing;
        // null or empty text shows nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyColors(int textColor) {
        // With -1 the main colour comes from the toolbar theme's primary text colour, otherwise
        // from textColor. The tinted colour starts equal to the main colour and becomes the
        // theme's inactive variant when a toolbar theme resolves. Playback icons and time labels
        // take the main colour, the shuffle and repeat indicators the tinted one until their
        // update methods recolour them. Views are looked up directly; the local names hide the
        // cached fields without changing them.
        if (textColor == -1) {
            // A resource id of 0 means the theme has no toolbar_theme attribute; mainColor then
            // keeps its previous value.
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mainColor = ThemeAttrs.getTextColorPrimary(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            mainColor = textColor;
        }
        tintedColor = mainColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintedColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), mainColor);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(mainColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(mainColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(mainColor);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; before that the WRITE_SETTINGS permission
        // is granted at install, so the method answers true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Saves the pending request, then asks whether to open the system screen where the user
        // grants this app write access to settings. OK starts it with request code 50, and
        // onActivityResult continues from there.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app946063"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // The grant is read back with canWriteSettings rather than taken from resultCode. When
            // granted, the request goes on to requestRingtoneSet, which may still ask for storage
            // permission; when refused, the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cached play and pause buttons, looked up lazily by onCreate and updatePlayButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set in onCreate and used without null checks by most list updates, so it must exist in the
     * layout.
     */
    protected RecyclerView recyclerView;

    /**
     * True when the track arrays must be expanded by the playlist manager; it decides between
     * loading and building in onCreate, saving in onStop and reloading in onRestart, and survives
     * recreation in the bundle.
     */
    private boolean playlistExpandable;

    /**
     * When true and no specific track was requested, track 0 plays once both the list and the
     * service are ready.
     */
    private boolean pendingAutoPlay;

    private boolean retainingConfig;

    /**
     * True when the refresh spinner should run but the menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner when it sees the flag.
     */
    private boolean progressActive;

    /**
     * Refresh menu item, or null before the menu is created and when the menu drops the refresh
     * action.
     */
    private MenuItem refreshItem;

    protected LinearLayoutManager layoutManager;

    /**
     * Whether the options menu keeps the refresh action; only expandable lists set it.
     */
    private boolean needRefreshAction;

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to read the saved playlist file, passing maxAge in
        // milliseconds. The receiver handles the manager's PLAYLIST_LOADED by installing the list
        // and PLAYLIST_NOT_LOADED by falling back to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.action.LOAD",
                null, this, Audio505245_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", "Audio505245_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private static final String SHUFFLE_SETTING = "PLAYLIST_MODE";

    private static final String REPEAT_SETTING = "REPEAT_MODE";

    private SharedPreferences prefs() {
        // Named preferences for the shuffle and repeat modes, separate from the activity
        // preferences that saveState uses for the scroll index.
        return getSharedPreferences("com.mivorio.dev455392.app946063.AudioActivity", MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Applies the mode to this screen's list and to the service's list. On SHUFFLE the local
        // list reshuffles, and the service list reshuffles only if it does not already share that
        // order, so when both hold the same object it is shuffled once. Then the indicator and
        // rows refresh, the mode name is committed, and a non-empty message shows as a toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle =
                        playlist == null || !servicePlaylist.sharesShuffleOrder(playlist);
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_SETTING, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service gets the mode through its setter and the local list through its field; the
        // indicator, saved setting and toast follow in the same order as for shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_SETTING, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the shuffle icon and tints it with the inactive colour; SHUFFLE keeps
        // the current icon in the main colour; any other value falls back to the inactive look and
        // returns early.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int iconColor = -1;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    iconColor = tintedColor;
                    break;
                case SHUFFLE:
                    iconColor = mainColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIndicator.setColorFilter(tintedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon
        // and ALL_TRACKS the plain icon, both of these in the main colour, so icon and colour
        // together tell the three modes apart.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int iconColor = -1;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    iconColor = tintedColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    iconColor = mainColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(Audio505245.this, R.attr.colorPrimary));
                    iconColor = mainColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(tintedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getSavedShuffle() {
        // A missing setting reads as SEQUENTIAL, so null comes back only when there are no
        // preferences. A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String modeStr = prefs.getString(SHUFFLE_SETTING, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeStr);
        }
        return null;
    }

    private Playlist.RepeatMode getSavedRepeat() {
        // Same as for shuffle with OFF as the default; for example a stored "ONE_TRACK" gives
        // RepeatMode.ONE_TRACK.
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String modeStr = prefs.getString(REPEAT_SETTING, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeStr);
        }
        return null;
    }

    /**
     * The saved setting wins; the list's mode, then the service's, then SEQUENTIAL are used only
     * when the preferences give null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = getSavedShuffle(); // Perhaps there is no existing setting
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            }
            else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = getSavedRepeat(); // Perhaps there is no existing setting
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            }
            else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Playlist shown by this screen, replaced when the manager reports a loaded or expanded list
     * or built directly in onCreate; after onServiceConnected it may be the very object the
     * service plays.
     */
    private Playlist playlist;

    private void expandPlaylist() {
        // Rebuilds the list from the resource arrays through the manager. A list built with the
        // name, the saved modes and this class name as id is handed over through the manager's
        // static setter before the intent starts, and the intent carries the ids of the files,
        // titles, descriptions and types arrays. SAVE_AFTER_EXPANDING asks the manager to write
        // the result, and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
        // arrives.
        Intent intent = new Intent(
                "com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio505245_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Audio505245/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio505245_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio505245_track_files);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio505245_track_titles);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio505245_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio505245_track_types);
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", "Audio505245_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    // Moves the service onto the given playlist, keeping the current track where possible
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service holds no list the new one is simply handed over. When its list equals
        // this screen's nothing is recomputed; when it belongs to another playlist the method
        // returns without touching the service. Otherwise the current track is carried over, the
        // service's playback state is copied, and the service receives the new list with its retry
        // count reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it still points at the item actually
                    // playing. Otherwise the playing item is searched in the new list, first as an
                    // item and then by URI; for example if it is now at position 5, the new list's
                    // current index becomes 5. An index the new list rejects leaves its current
                    // index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private AudioServiceReceiver serviceReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this screen's list, so another
            // screen's playback never changes these controls.
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.mivorio.dev455392.app946063.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
                // The state name must be an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        // Preparing already shows the pause button and resets the position, so the
                        // controls react before audio starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        hideTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // On stop the title is blanked, except when it is unset or shows the
                        // no_track text, which stays.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        hideTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updateSeekBar reads the new duration and restarts the once-a-second
                        // polling.
                        updateSeekBar();
                        updatePlayButtons(true);
                        hideTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        // Start the time view blinking...
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows may show playback state, so they are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev455392.app946063.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev455392.app946063.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.mivorio.dev455392.app946063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the player is stopped a non-empty
                // text gives an empty title unless the title shows no_track; for example stopped
                // with title "Song" and new text "Song" leaves the title blank.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev455392.app946063.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app946063.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title until the next title update.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so later comparisons and the saved
        // bundle see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev455392.app946063.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED install the manager's current list, apply the saved modes, sync
            // and show it; NOT_LOADED starts an expansion; ERROR stops the spinner only for a
            // failed expansion.
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: true when the service is bound and holds no
                // list or a copy of the previous list, so it should follow the new one. For
                // example a service playing another screen's list gives false and keeps playing
                // it.
                boolean needSync = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio505245_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to the saved file; the manager takes it
                    // through setCurrentPlaylist.
                    savePlaylist();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Seek bar and blink are refreshed because the new list may now match what the
                    // service plays.
                    updateSeekBar();
                    if (audioService != null &&
                            isPlayingCurrent() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED without saving, since the expansion request already
                // asked the manager to save, and the spinner started by expandPlaylist is stopped.
                boolean needSync = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio505245_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopProgress();
            }
            else if ("com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name must be a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING needs the spinner stopped.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void refreshList() {
        // Creates the adapter on first use and later only swaps its playlist, then restores the
        // scroll. Auto-play runs only with both list and service: the requested track, or track 0
        // when pendingAutoPlay is set, starts only if the service is stopped or paused on another
        // list, so running playback is never interrupted. autoPlayTrack is cleared either way.
        if (recyclerView == null) {
            return;
        }
        else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio505245
            ));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isSameList)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or a file name; otherwise checks the file at the path the
        // cache service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getItemPath(fileName)).exists();
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning screen; doInBackground dereferences it without a null check, so it must be set
         * before execute.
         */
        Audio505245 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread. Complete items whose file is gone, or whose downloads
            // are not kept, lose the complete flag, and DOWNLOADED items become complete or reset
            // to NONE. With the player bound, QUEUED items are enqueued when auto-download is on,
            // PLAYING or STREAMING records on other tracks become STOPPED, and the current track
            // gets STREAMING, PLAYING or PAUSED. The result tells onPostExecute whether rows need
            // redrawing.
            Playlist playlist = activity.playlist;
            boolean changesMade = false;
            if (playlist != null && activity.cacheService != null) {
                boolean keepDownload = CachePrefs.keepDownloads();
                boolean autoDownload = CachePrefs.autoDownload();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another screen's list the current item is AudioItem.empty(), which no
                    // row matches, so no row is treated as current.
                    AudioItem currentItem = isSameList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int totalItems = activity.playlist.size();
                    changesMade = false;
                    // Checking isCancelled on each pass lets the cancel in onStop end the loop
                    // early.
                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisIsCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isItemCached(uri)) {
                                CacheItem cache = activity.cacheService.getItemInfo(uri);
                                // Example: a complete item with keepDownloads off loses its
                                // complete flag and counts as a change, even if its file exists.
                                if (cache.complete) {
                                    if (!(keepDownload && activity.cachedFileExists(cache.fileName))) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changesMade = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownload && activity.cachedFileExists(cache.fileName)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                // Only queued, downloadable, non-live items are enqueued, and only
                                // with auto-download on; this step does not count as a change.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isSameList || !thisIsCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                            if (isSameList && thisIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(
                                            uri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING
                                    );
                                    changesMade = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the file checks run; records that need no change are
                    // skipped with continue before changesMade is set.
                    int totalItems = activity.playlist.size();
                    changesMade = false;
                    for (int i = 0; i < totalItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemCached(uri)) {
                                CacheItem cache = activity.cacheService.getItemInfo(uri);
                                if (cache.complete) {
                                    if (keepDownload && activity.cachedFileExists(cache.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemComplete(uri, false);
                                }
                                else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownload && activity.cachedFileExists(cache.fileName)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changesMade;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesMade = (Boolean)result;
            // Runs on the UI thread; the rows are redrawn only when something changed and the task
            // was not cancelled.
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void startProgress() {
        // Expands the refresh item's action view as the spinner when the menu exists. Otherwise
        // progressActive records that the spinner is owed and onCreateOptionsMenu starts it, so
        // the flag is true only while the start is deferred.
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        progressActive = pending;
    }

    private void stopProgress() {
        // Collapses the spinner if the item exists and clears any deferred start.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * The controls come from a ViewStub. With View.NO_ID as inflated id, the inflated root
     * keeps the id given in its layout file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio505245_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired to onClick, which tells them apart by view id; the ViewStub has to be
        // inflated first so these ids exist.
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
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AdConfig.getAppNameRes(this);
        }
        boolean needInit;
        // needInit is true when the details dialog was open or a fetch was under way; either case
        // makes the list load below pass 0 instead of a day as the maximum age.
        if (savedInstanceState != null) {
            needInit = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = needInit;
            lastBadStreamUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A restored item lets the progress dialog's preparation fetch the details again.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needInit = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_SCROLL, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The saved title is shown at once; updateSeekBar in onStart may put the no_track text
            // there until the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored spinner, refresh action and expandability flags, so the menu and onRestart
            // behave as before the recreation.
            progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
        }
        else {
            needInit = false;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null && savedInstanceState == null) {
            // -1 means no track was requested through the launch intent. A recreation leaves it
            // unread, so it does not play the track again.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on each creation; only autoPlayTrack can start a track from the launch intent.
        pendingAutoPlay = false;
        // While the manager is not loading or expanding, an expandable list is loaded from its
        // saved file. A fixed list is built right away from the resource arrays.
        if (!Audio505245_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable reads the type and file arrays to decide.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio505245_track_types, R.array.Audio505245_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day-old saved playlist is fine unless track info is being restored
                loadPlaylist(!showingTrackInfo && !needInit ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name = "Audio505245/playlist_0";
                expander = expander.fromResources(
                        this,
                        R.array.Audio505245_track_files,
                        R.array.Audio505245_track_titles,
                        R.array.Audio505245_track_descriptions,
                        R.array.Audio505245_track_types
                );
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // The fixed list exists before the service connects, so refreshList shows it now
                // and auto-play waits for onServiceConnected.
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Only check the first time:
            if (savedInstanceState == null) {
                // Both flags take the same result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio505245_track_types, R.array.Audio505245_track_files);
            }
            // A running expansion shows its spinner again; its PLAYLIST_EXPANDED broadcast stops
            // it.
            if (Audio505245_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onPause() {
        super.onPause();
        // Saving in onPause keeps the scroll index and list state even if the process is killed
        // later.
        saveState();
        retainingConfig = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this screen's list to the service and starts the service's play
                // action for the list's current index, or 0 without a list. Pause and stop send
                // the matching actions only when the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    playIntent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() : 0
                    );
                    playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, previous goes through the service; otherwise
                // only the list's selection moves back and the rows are redrawn, with no playback.
                if (isPlayingCurrent()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same for next; a manual advance moves the selection only.
                if (isPlayingCurrent()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:    // Is SHUFFLE
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example ONE_TRACK
                // becomes ALL_TRACKS with the repeating_all_songs toast.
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
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id the track position, which
        // onContextItemSelected reads back: group 6 details, 1 ringtone, 2 notification, 3 alarm,
        // 4 share. The ringtone entry also needs a telephony radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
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

    private static boolean isStorageMounted() {
        // External storage must be mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setRingtoneOrSound(int itemId, int type) {
        // Checks storage, the list and the item in turn, each failure with its own toast. Live
        // streams cannot become sounds and devices without telephony cannot take a ringtone;
        // otherwise the item, the list's folder and the type go to SetRingtoneService, whose
        // broadcasts SetRingtoneReceiver listens for.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ?
                    playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringIntent = new Intent(this, SetRingtoneService.class);
                    ringIntent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.AUDIO_ITEM", item);
                    ringIntent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringIntent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        // The selection moves even when the service is missing; playback needs an item from the
        // adapter, so a position outside the adapter starts nothing. The service gets this list
        // with retries and resume reset, and the play intent names the index. Clearing titleView
        // makes the next title update look the view up again. When not yet bound, the same intent
        // binds the service and the connection callback refreshes the controls; otherwise they
        // refresh now.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio505245.this,
                    audioService.getClass()
            );
            playIntent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX",
                    index);
            startService(playIntent);
            titleView = null;
            if (!boundToService) {
                bindRequested = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private boolean hasPhone() {
        // True unless a telephony manager reports PHONE_TYPE_NONE; for example a tablet without a
        // radio gives false, while a missing manager gives true.
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtoneSet and map to ringtone, notification and
        // alarm sounds. An empty grantResults array, as when the request is interrupted, sets
        // nothing; pending state is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu, and -1 falls through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 only stores the track and shows the progress dialog, whose preparation runs the
        // fetch. Groups 1 to 3 first need write access to system settings, then storage permission
        // through requestRingtoneSet; for example group 2 with access held ends in a notification
        // sound. Groups 11 to 19 handle download, playback and cache actions.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);      // fetchInfo
                        }
                    }
                    break;
                }
                // RINGTONE
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // The break inside the if leaves the switch once the request is under
                            // way.
                            requestRingtoneSet(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                // NOTIFICATION SOUND
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                // ALARM SOUND
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                // SHARE
                case 4: {
                    if (shareEnabled) {
                        // Share text comes from nowPlayingText, with the app name filling in when
                        // the item gives no text.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = nowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AdConfig.getAppName(this, appNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 11: {                                        // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                ! audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from IdGenerator; with
                            // flags 0 an existing PendingIntent matching the same intent and code
                            // would be returned with its old extras, so distinct codes keep each
                            // track's extras.
                            int intentId = IdGenerator.next();
                            Playlist currentList = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev455392.app946063.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra(
                                    "com.mivorio.dev455392.app946063.extra.TRACK_INDEX",
                                    itemId
                            );
                            playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra(
                                        "com.mivorio.dev455392.app946063.extra.PLAYLIST_ID",
                                        currentList.id
                                );
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev455392.app946063.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio505245_PlaylistManager.getPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.mivorio.dev455392.app946063.extra.TITLE",
                                        title
                                );
                            }
                            // The play intent also carries a PendingIntent for loading this
                            // screen's saved playlist file, alongside the playlist id and the
                            // manager prefix.
                            Intent loadIntent =
                                    Audio505245_PlaylistManager.createLoadIntent(
                                            this,
                                            "Audio505245_playlist.json"
                                    );
                            playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0
                                    ));
                            final PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    intentId,
                                    playIntent,
                                    0
                            );
                            if (playPendingIntent != null) {
                                // A bound cache service downloads directly with the play
                                // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY and the
                                // same PendingIntent starts the cache service.
                                if (cacheService != null) {
                                    cacheService.downloadItem(
                                            audioItem.uri,
                                            false,
                                            true,
                                            playPendingIntent
                                    );
                                }
                                else {
                                    Intent cacheServiceIntent = new Intent(
                                            "com.mivorio.dev455392.app946063.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    cacheServiceIntent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", audioItem.uri);
                                    cacheServiceIntent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra(
                                            "com.mivorio.dev455392.app946063.extra.AUTOPLAY_INTENT",
                                            playPendingIntent
                                    );
                                    startService(cacheServiceIntent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {            // Enqueue download (don't play)
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Queues the download without playing, either through a DOWNLOAD
                            // intent with AUTOPLAY false or directly on the bound cache service.
                            if (cacheService == null) {
                                Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev455392.app946063.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                cacheServiceIntent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                            else {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {                 // Cancel download
                    // Needs the bound cache service; nothing happens without it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both codes play the track like a row tap.
                case 14:
                case 15:
                    playTrack(itemId);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:           // Pause
                    // Pause and stop act only on the track the service is playing from this list,
                    // with retries and resume reset first.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        Intent pauserIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(pauserIntent);
                    }
                    break;
                case 17:           // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        Intent stopperIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(stopperIntent);
                    }
                    break;
                case 18: {                // Clear Cache
                    // Clearing sets the cached size for the track's URI to 0; for the track now
                    // playing from this list it also rewinds the player to 0. Rows redraw only
                    // when something was cleared.
                    boolean cleared = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(
                                        playlist.getUri(itemId),
                                        0);
                            }
                            cleared = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(
                                    playlist.getUri(itemId),
                                    0);
                            cleared = true;
                        }
                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {            // Delete Item
                    // Deletes the track's cached data, directly or through a DELETE intent when
                    // the cache service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev455392.app946063.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                cacheServiceIntent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", audioItem.uri);
                                startService(cacheServiceIntent);
                            }
                            else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups, like the -1 id, are left to the superclass.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When shareInMenu is set the share action always sits in the toolbar with its icon,
        // otherwise it is removed; the refresh action stays only for expandable lists, and a
        // spinner deferred by startProgress starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running details loader is cancelled and the item forgotten before audioService is
        // dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument;
        // cancelListener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu mode choices reuse setShuffleMode and setRepeatMode without a toast; the repeat
        // choices act only when a list exists.
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then rebuilds the list from the resource
                // arrays with the spinner showing.
                saveState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The service's now-playing text is used when it has a track loaded, skipped when
                // it equals no_track, and a URL item adds its address; otherwise the current item
                // of this list goes through nowPlayingText. Example: no track loaded and no
                // current index gives listening_to with the app name.
                String message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = nowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AdConfig.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu opens; for
        // example ALL_TRACKS checks repeat_mode_all, and any mode other than ONE_TRACK and
        // ALL_TRACKS checks repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists re-sync on restart: a manager status of EXPANDED rebuilds the
        // list, SAVED reloads the file, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio505245_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // The same limit as the first load in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The fetch item is saved only while a fetch is under way, and the scroll offset only
        // while the dialog is open with its view; otherwise onCreate reads 0 for the offset.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString(KEY_LAST_BAD_HTML, lastBadStreamUrl);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_SCROLL, trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(KEY_START_PROGRESS, progressActive);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);

        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens at most once per start, and the START intent carries the player type
        // extra.
        if (!boundToService && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev455392.app946063.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered on the local broadcast manager only if it is not already,
        // and onStop nulls them so the next start registers them again.
        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "com.mivorio.dev455392.app946063.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev455392.app946063.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev455392.app946063.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev455392.app946063.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev455392.app946063.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev455392.app946063.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Shows the idle state until the connection callback runs and refreshes the controls.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The expandable list is saved unless the manager is already saving or expanding. Then the
        // sync task is cancelled, the service unbound when bound or still binding, the receivers
        // unregistered, and cached views dropped so the next start finds them again.
        if (playlistExpandable && ! Audio505245_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (boundToService || bindRequested) {
            unbindService(playerConnection);
            boundToService = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopProgress();
        // onServiceConnected starts the blink again after the next start if playback is paused.
        hideTimeBlink();
    }

    private void savePlaylist() {
        // The playlist is passed by setting the manager's static current list before the intent
        // starts; the intent itself carries only the file name.
        Intent intent = new Intent(
                "com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.action.SAVE",
                null,
                this,
                Audio505245_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", "Audio505245_playlist.json");
        Audio505245_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void hideTimeBlink() {
        // Acts only once the time view has been looked up; the label is made visible so stopping
        // mid-blink does not leave it hidden.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on each call because onStop clears it. Without the service or
        // with another list playing, everything resets to the idle "no track" look and the rows
        // are redrawn.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrent()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // With a loaded track the bar's maximum is the duration, and the title is replaced only
        // when there is no view or text yet or it shows no_track, so an error message stays.
        // Position and duration of -1 show "0:00", and polling starts when playing.
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String positionText;
            if (position != -1) {
                seekBar.setProgress(position);
                positionText = TimeFormat.format(position);
            }
            else {
                seekBar.setProgress(0);
                positionText = "0:00";
            }
            setCurrentTimeText(positionText);
            int duration = audioService.getDuration();
            setTotalTime(duration != -1 ?
                    TimeFormat.format(duration) :
                    "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        // Set on every call, replacing the previous listener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser separates drags from the polling's setProgress calls, so only the user
                // seeks; the label follows the drag even when another list plays.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrent()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The buttons are set last from the service's current playing state.
        updatePlayButtons(audioService.isPlaying());
    }

}
