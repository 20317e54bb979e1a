/*
 * Plays one fixed playlist through the bound AudioService and offers track info, system sounds and
 * sharing for its items. onCreate builds the list from resource arrays or asks the playlist
 * manager service for it; the manager's broadcasts then adopt or expand the list, and onStop saves
 * it back. When screen and service hold the same list they share one Playlist instance, and the
 * controls act on the service only while that holds. Track info runs as a pair of managed dialogs:
 * showing DIALOG_GET_TRACK_INFO starts a background lookup whose callbacks fill the trackInfo
 * fields and then open DIALOG_TRACK_INFO.
 */
package com.mivorio.dev455392.app946063;

import android.Manifest;
import android.app.Dialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The fifth audio screen: the playlist "Audio505264/playlist_3" with the player controls. A list
 * with a feed entry is loaded or expanded and saved through Audio505264_PlaylistManager; any other
 * is built at once from the Audio505264_track_* arrays. Its track-info steps are the helper classes
 * Audio505264_RemoteInfoCallback, Audio505264_LocalLoadCallback, Audio505264_ShowTrackInfoRunnable
 * and Audio505264_NoTrackRunnable.
 */
public class Audio505264 extends MivorioActivity
		implements View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * One checker for every instance of this screen, used by isParentReachable.
	 */
	private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Name given to the expander, and the asset folder used when no list has been loaded yet (see
	 * onPrepareDialog).
	 */
	private static final String PLAYLIST_NAME = "Audio505264/playlist_3";
	/**
	 * The file the manager loads the list from and saves it to.
	 */
	private static final String PLAYLIST_FILE = "Audio505264_playlist.json";
	/**
	 * Prefix of every extra key sent to the manager; the key name is appended, as in MANAGER_EXTRA
	 * + "FILENAME".
	 */
	private static final String MANAGER_EXTRA = "com.mivorio.dev455392.app946063.PlaylistManager.extra.";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, passed to the manager as MAX_AGE_MILLISECS on a normal
	 * load.
	 */
	private static final long ONE_DAY_MS = 1000L * 60L * 60L * 24L;

	/**
	 * Ids of the two managed dialogs; package access lets the track-info helper classes remove and
	 * show them.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code of the system write-settings screen; it lies outside 1 to 3, the range
	 * onRequestPermissionsResult treats as sound requests.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/** The context-menu groups; 1, 2 and 3 are also the permission request codes of those sounds. */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * Groups 1 to 3 double as request codes, so no other group may take those values.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * Indexed by group id: 1 gives the ringtone type, 2 notification, 3 alarm. Only groups 1 to 3
	 * index it, so slot 0 is never read.
	 */
	private static final int[] RINGTONE_TYPES = {0, RingtoneManager.TYPE_RINGTONE,
			RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

	/**
	 * Null until built or loaded; replaced by the service's instance whenever both hold the same
	 * list.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected; the controls test it for null before each use.
	 */
	private AudioService audioService;
	/**
	 * True between a successful bindService and the unbind or disconnect; onStart binds only while
	 * it is false.
	 */
	private boolean serviceBound;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Main-thread handler for the progress ticks and the posted track-info runnables.
	 */
	private final Handler handler = new Handler();

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View playButton;
	private View pauseButton;
	/**
	 * Tints for enabled and disabled controls; applyThemeColors replaces both from the toolbar
	 * swatch or theme.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	/**
	 * Exists only after onCreateOptionsMenu, and only for an expandable list.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spin asked for before the menu existed; onCreateOptionsMenu starts it.
	 */
	private boolean refreshSpinning;
	/**
	 * Decided once in onCreate from the track type and file arrays; true sends loading, expanding
	 * and saving through the manager.
	 */
	private boolean playlistExpandable;

	/** The track info dialog's contents; the track-info helper classes fill them. */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while DIALOG_TRACK_INFO is open; its dismiss listener clears it, and it survives
	 * recreation through the bundle.
	 */
	boolean showingTrackInfo;
	/** The live stream whose status page last failed: it is not asked again. */
	volatile String lastBadStreamUrl;
	/**
	 * The running lookup; cancelled in onDestroy and when the progress dialog is cancelled, null
	 * when none runs.
	 */
	InfoTask trackInfoTask;
	/**
	 * The item being looked up; saved in the bundle, so a restored progress dialog looks it up
	 * again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The info dialog's inflated content, replaced each time that dialog is created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, read in onSaveInstanceState and applied after layout in
	 * populateTrackInfoViews.
	 */
	private int trackInfoScrollY;

	/** -1 in either field means no sound request is pending. */
	private int pendingPermissionRequest = -1;
	/**
	 * Set and cleared together with pendingPermissionRequest; holds the playlist row whose sound
	 * is being set.
	 */
	private int pendingTrackIndex = -1;

	/** Each tick flips the current-time label while the track is paused. */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// stopBlinking forces VISIBLE, so stopping never leaves the label hidden.
			currentTimeView.setVisibility(currentTimeView.getVisibility() == View.VISIBLE
					? View.INVISIBLE : View.VISIBLE);
		}
	});

	/** Moves the seek bar and the time every second while this list plays. */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops without rescheduling when the service has moved to another list; the next
			// updatePlaybackUi restarts the ticks.
			if (isPlayingCurrentPlaylist()) {
				int position = audioService.getCurrentPosition();
				// A negative position is clamped to 0 for the bar, while the label gets the raw
				// value.
				seekBar.setProgress(Math.max(position, 0));
				currentTimeView.setText(TimeFormat.format(position));
				if (audioService.isPlaying()) {
					// Reschedules only while playing, so a pause ends the loop until
					// updatePlaybackUi posts it again.
					handler.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * The service adopts this list when it holds none; when it holds the same list, this screen
	 * adopts the service's instance, so both share one current track and state.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The null check below covers a binder whose serviceRef yields no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service list is replaced by this one, and the service's
				// retry counter restarts at 0.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Sharing the instance keeps the current index and playback state the same in
					// both; the adapter must then be given the new object.
					playlist = servicePlaylist;
					((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
				}
			}
			// Runs even without a service, so the controls show the no-track state.
			updatePlaybackUi();
			// A track found paused on reconnect starts the blinking again, which onStop had
			// stopped.
			if (isPlayingCurrentPlaylist() && audioService.isPaused()) {
				blinker.start();
			}
			// The indicators follow the stored modes, not the service's.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; onStart binds again when it sees false.
			serviceBound = false;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio505264_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio505264_activity_title);

		// The controls are inflated into the stub before any of their views are looked up.
		ViewStub stub = findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.inflate();
		// One listener for all six controls; onClick dispatches on the view id.
		for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next,
				R.id.indicator_shuffle, R.id.indicator_repeat}) {
			findViewById(id).setOnClickListener(this);
		}
		playButton = findViewById(R.id.play);
		pauseButton = findViewById(R.id.pause);
		trackTitleView = findViewById(R.id.track_title);
		currentTimeView = findViewById(R.id.time_current);
		totalTimeView = findViewById(R.id.time_total);
		seekBar = findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only a drag seeks, and only the list the service plays; the time follows the thumb.
				if (fromUser && isPlayingCurrentPlaylist()) {
					// The service seeks in milliseconds, the same unit the bar's max is set to
					// from getDuration.
					audioService.seekTo(progress);
					currentTimeView.setText(TimeFormat.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		recyclerView = findViewById(R.id.recycler);
		// Row changes do not resize the list view, which lets RecyclerView skip relayout of
		// itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The track info state is restored before the list is loaded, because the maximum age
		// passed below depends on it.
		if (savedInstanceState != null) {
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
		}

		// An expandable list goes through the manager service and arrives later; any other is
		// built here at once.
		playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio505264_track_types, R.array.Audio505264_track_files);
		if (!playlistExpandable) {
			// Built with the stored shuffle and repeat modes through newExpander.
			playlist = newExpander().fromResources(this,
					R.array.Audio505264_track_files,
					R.array.Audio505264_track_titles,
					R.array.Audio505264_track_descriptions,
					R.array.Audio505264_track_types).build();
			refreshPlaylistAdapter();
		} else if (!Audio505264_PlaylistManager.isLoadingOrExpanding(this)) {
			// A track info dialog being restored takes the saved list whatever its age.
			loadPlaylist(showingTrackInfo || pendingTrackInfoItem != null ? 0 : ONE_DAY_MS);
		} else if (Audio505264_PlaylistManager.isExpanding(this)) {
			// An expansion still running from an earlier instance only needs the spinner; its
			// broadcast reaches the receiver registered in onStart.
			startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loaded into the layout's ad container; onDelayedAdLoad loads into it again.
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
		// -1 means no toolbar swatch yet, so the tints come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The same container is used, so the new ad replaces the earlier one.
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; the result records whether the binding
		// took.
		if (!serviceBound) {
			serviceBound = bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class),
					playerConnection, BIND_AUTO_CREATE);
		}
		// New receivers on every start, matching the unregistering in onStop.
		audioReceiver = new AudioServiceReceiver();
		register(audioReceiver, AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
				AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR);
		playlistReceiver = new PlaylistManagerReceiver();
		// The manager's actions share its prefix; PlaylistManagerReceiver tells them apart by
		// suffix.
		String prefix = Audio505264_PlaylistManager.getPrefix() + "broadcast.";
		register(playlistReceiver, prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
				prefix + "PLAYLIST_EXPANDED", prefix + "ERROR");
		// Shows the state at once; onServiceConnected refreshes it once the service arrives.
		updatePlaybackUi();
	}

	private void register(BroadcastReceiver receiver, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// One filter for all given actions, with the default category added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable list is expanded again, or reloaded when the manager last saved it.
		if (playlistExpandable) {
			AdHelper.refresh();
			// An expanded list is expanded afresh, a saved one reloaded with the one-day limit;
			// any other status, such as a load in progress, is left alone.
			PlaylistStatus status = Audio505264_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MS);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first fully visible row so refreshPlaylistAdapter can scroll back to it.
		saveListState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding; expandPlaylist asks for a save after
		// expanding on its own.
		if (playlistExpandable && !Audio505264_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The unbind and the unregistering pair with the binding and registration in onStart.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}
		localBroadcastManager.unregisterReceiver(audioReceiver);
		localBroadcastManager.unregisterReceiver(playlistReceiver);
		// Removes pending progress ticks and the blink, so nothing touches the views while
		// stopped.
		handler.removeCallbacks(progressUpdater);
		blinker.stop();
	}

	@Override
	public void onDestroy() {
		// AsyncTask.cancel keeps onPostExecute from running, so the callback never reaches a
		// destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll is read only while the dialog is open; otherwise the last stored value is
		// saved.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		// The keys must match those read back in onCreate.
		outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	}

	// ---- The playlist

	/** An expander with this list's name, owner and the stored modes. */
	private Playlist.PlaylistExpander newExpander() {
		// A new expander on each call, carrying the modes stored at that moment.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_NAME;
		expander.id = getClass().getName();
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		return expander;
	}

	private void loadPlaylist(long maxAgeMS) {
		// Asynchronous: the manager answers with a broadcast that PlaylistManagerReceiver handles,
		// and PLAYLIST_NOT_LOADED leads on to expandPlaylist.
		startService(Audio505264_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE)
				.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMS));
	}

	/** The manager expands the arrays into the (empty) list set here, then saves it. */
	private void expandPlaylist() {
		// The manager works on the list in its static slot, so the slot must be set before the
		// intent is sent.
		Audio505264_PlaylistManager.setCurrentPlaylist(newExpander().build());
		Intent intent = new Intent(Audio505264_PlaylistManager.getPrefix() + "action.EXPAND",
				null, this, Audio505264_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio505264_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio505264_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio505264_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio505264_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops when the receiver gets the expanded list or an expansion error.
		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The list to save goes through the same static slot as an expansion.
		Audio505264_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(Audio505264_PlaylistManager.getPrefix() + "action.SAVE",
				null, this, Audio505264_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		startService(intent);
	}

	/**
	 * Shows a list the manager loaded or expanded, with the stored modes. When the service holds the
	 * same list, the new one takes over its current track and state.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		// The stored modes override whatever modes came with the loaded list.
		newPlaylist.shuffleMode = getShuffleMode();
		newPlaylist.repeatMode = getRepeatMode();
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.isSameAs(newPlaylist)) {
				// The position is found by item, not by row: the service's current item is looked
				// up in the new list, so a different order still keeps the right track.
				newPlaylist.setCurrentIndex(newPlaylist.indexOf(audioService.getCurrentItem()));
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service switches to the new instance only when it had no list or the same one; a
			// different list it plays is left alone.
			if (servicePlaylist == null || servicePlaylist.isSameAs(newPlaylist)) {
				audioService.setPlaylist(newPlaylist);
				audioService.retryCount = 0;
			}
		}
		// The screen always takes the new list, even when the service keeps another.
		playlist = newPlaylist;
		refreshPlaylistAdapter();
		updatePlaybackUi();
	}

	/** Creates the adapter once, then only hands it the new list; the saved scroll is restored. */
	private void refreshPlaylistAdapter() {
		// The adapter is created on the first call only; later calls swap its list so the view
		// keeps its adapter.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio505264));
		} else {
			adapter.setPlaylist(playlist);
		}
		// Scrolls to the row stored by saveListState, or to 0 when none was stored.
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
	}

	/** The first fully visible row, in this screen's preferences. */
	private void saveListState() {
		// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
		// stored as 0; commit writes synchronously.
		getPreferences(MODE_PRIVATE).edit().putInt("listIndex",
				Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0)).commit();
	}

	/** The refresh item spins once it exists; until then the request waits in refreshSpinning. */
	private void startRefreshAnimation() {
		// Example: called from onCreate before the menu exists, this sets refreshSpinning to true;
		// onCreateOptionsMenu then calls it again, the flag drops to false and the item spins.
		refreshSpinning = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void stopRefreshAnimation() {
		// Also clears a spin asked for before the menu existed.
		refreshSpinning = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	}

	/** The manager's results: a loaded or expanded list is shown; a list not loaded is expanded. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The actions carry the manager's prefix, so only their endings are compared.
			String action = intent.getAction();
			if (action.endsWith("PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else if (action.endsWith("PLAYLIST_LOADED") || action.endsWith("PLAYLIST_EXPANDED")) {
				stopRefreshAnimation();
				// The list arrives through the manager's static slot, not the intent; an empty
				// slot is ignored.
				Playlist newPlaylist = Audio505264_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					adoptPlaylist(newPlaylist);
				}
			} else if (PlaylistStatus.ERROR_EXPANDING.name().equals(
					intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
				// Any other broadcast stops the spinner only when its status extra reports a
				// failed expansion.
				stopRefreshAnimation();
			}
		}
	}

	// ---- Playback

	/** The service is bound and plays (or holds) this screen's list. */
	private boolean isPlayingCurrentPlaylist() {
		// All three conditions must hold before the controls call the service about this list.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/** Hands this list to the service and plays the track. */
	private void playTrack(int index) {
		// An invalid index, a missing service or a missing list is ignored without a message.
		if (audioService != null && playlist != null && playlist.isValidIndex(index)) {
			// The index is set on the list before the list is handed over, and the same index
			// travels in the intent.
			playlist.setCurrentIndex(index);
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumePending(false);
			// The action name comes from the service instance.
			startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
					.putExtra(AudioService.EXTRA_TRACK_INDEX, index));
		}
	}

	private void sendToService(String action) {
		startService(new Intent(action, null, this, AudioService.class));
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.play) {
			// A current index of -1 becomes 0; without a list, 0 is passed and playTrack ignores
			// it.
			playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
		} else if (id == R.id.pause && audioService != null) {
			sendToService(audioService.getPauseAction());
		} else if (id == R.id.prev || id == R.id.next) {
			// While the service plays this list it skips; otherwise only the selection moves.
			if (isPlayingCurrentPlaylist()) {
				sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
			} else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.advance(Playlist.AdvanceType.MANUAL);
				}
				// Rows are redrawn so the moved selection shows.
				recyclerView.getAdapter().notifyDataSetChanged();
			} else {
				toast(getString(R.string.error_no_playlist));
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap goes on: off, the current song, all songs, off.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			}
		}
	}

	/** Shows the service's state, track, position and duration, or "no track" when it plays another list. */
	private void updatePlaybackUi() {
		// Any pending tick is cancelled first, so at most one progress loop runs.
		handler.removeCallbacks(progressUpdater);
		boolean current = isPlayingCurrentPlaylist();
		// Duration and position are read only for a loaded track; otherwise the bar and both times
		// show 0.
		boolean loaded = current && audioService.isTrackLoaded();
		seekBar.setEnabled(current);
		seekBar.setMax(loaded ? audioService.getDuration() : 0);
		seekBar.setProgress(loaded ? Math.max(audioService.getCurrentPosition(), 0) : 0);
		currentTimeView.setText(TimeFormat.format(loaded ? audioService.getCurrentPosition() : 0));
		totalTimeView.setText(TimeFormat.format(loaded ? audioService.getDuration() : 0));
		if (!current) {
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
		} else if (loaded) {
			// A current but unloaded track keeps whatever title was shown before.
			setTrackTitle(audioService.getNowPlayingText());
		}
		boolean playing = current && audioService.isPlaying();
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		if (playing) {
			// Starts the tick loop that progressUpdater keeps going while playing.
			handler.postDelayed(progressUpdater, 1000);
		}
		if (recyclerView.getAdapter() != null) {
			// Every row is redrawn after each state change.
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	private void setTrackTitle(String text) {
		trackTitleView.setText(text);
	}

	private void stopBlinking() {
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/** Mirrors the service's broadcasts about this screen's list into the controls. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts while the service plays another list are dropped.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
				// The state arrives as an enum name; valueOf throws on a name outside
				// PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						intent.getStringExtra(AudioService.EXTRA_STATE));
				if (state == AudioService.PlaybackState.Paused) {
					blinker.start();
				} else {
					stopBlinking();
				}
				if (state == AudioService.PlaybackState.Stopped) {
					setTrackTitle(getString(R.string.no_track));
				} else {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// The full refresh follows, and may set the title again from the service.
				updatePlaybackUi();
			} else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
				int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
				seekBar.setProgress(position);
				currentTimeView.setText(TimeFormat.format(position));
			} else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
				// An empty or missing text shows the no-track string instead.
				setTrackTitle(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
			} else if (AudioService.BROADCAST_ERROR.equals(action)) {
				setTrackTitle(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
		}
	}

	// ---- Shuffle and repeat, kept in the audio preferences

	private SharedPreferences getAudioPreferences() {
		// One preference file, separate from this screen's own preferences, holds both modes.
		return getSharedPreferences("com.mivorio.dev455392.app946063.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// No stored value gives SEQUENTIAL; a stored name outside the enum makes valueOf throw.
		return Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
	}

	/** Shuffles this list and, unless it shares this list's order, the service's list. */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// The service's list is read first, before this list is changed.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		applyShuffleMode(playlist, mode);
		if (servicePlaylist != null && !servicePlaylist.sharesShuffleOrder(playlist)) {
			applyShuffleMode(servicePlaylist, mode);
		}
		// commit writes synchronously before the indicator and the toast update.
		getAudioPreferences().edit().putString("PLAYLIST_MODE", mode.name()).commit();
		updateShuffleIndicator(mode);
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		toast(toastText);
	}

	private static void applyShuffleMode(Playlist list, Playlist.ShuffleMode mode) {
		if (list != null) {
			list.shuffleMode = mode;
			// Only SHUFFLE reorders here; SEQUENTIAL only sets the mode field.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				list.shuffle();
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			// The service gets the mode whatever list it plays.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Stored so later screens and reconnects read the same mode.
		getAudioPreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
		updateRepeatIndicator(mode);
		toast(toastText);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(
				mode == Playlist.ShuffleMode.SHUFFLE ? activeTint : inactiveTint, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		// ONE_TRACK has its own icon; OFF and ALL_TRACKS share one and differ only by tint.
		indicator.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK
				? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		indicator.setColorFilter(mode == Playlist.RepeatMode.OFF ? inactiveTint : activeTint, PorterDuff.Mode.SRC_IN);
	}

	/** A toolbar swatch paints the controls; their icons and texts take the toolbar theme's text colour. */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
		// -1 means no swatch, so the background stays as it is.
		if (toolbarSwatch != -1) {
			findViewById(R.id.music_controls).setBackgroundColor(toolbarSwatch);
		}
		applyThemeColors(textColor);
	}

	/** -1 takes the active colour from the toolbar theme; the inactive one is its dimmed form. */
	private void applyThemeColors(int textColor) {
		// A resource id of 0 means the theme names no toolbar theme, and no toolbar context is
		// made.
		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		Context toolbarContext = toolbarTheme != 0 ? ThemeAttrs.getThemedContext(this, toolbarTheme) : null;
		// A swatch text colour wins; with -1 the toolbar theme's primary text colour is taken;
		// with neither, the previous activeTint stays.
		if (textColor != -1) {
			activeTint = textColor;
		} else if (toolbarContext != null) {
			activeTint = ThemeAttrs.getTextColorPrimary(toolbarContext);
		}
		// Without a toolbar context the inactive tint equals the active one, so the indicators
		// look the same on and off.
		inactiveTint = toolbarContext != null ? ThemeAttrs.getInactiveColor(toolbarContext, activeTint) : activeTint;
		// Guards a call that comes before the control stub has been inflated.
		if (findViewById(R.id.play) == null) {
			return;
		}
		for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			((ImageView) findViewById(id)).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
			((TextView) findViewById(id)).setTextColor(activeTint);
		}
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// ---- Options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is always shown in the toolbar with this icon, whatever the menu file says.
		MenuItem shareItem = menu.findItem(R.id.share);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareItem.setIcon(R.drawable.ic_share_black_24dp);
		// Only an expandable list has the refresh item; a spin asked for earlier starts now.
		if (playlistExpandable) {
			// Kept so startRefreshAnimation and stopRefreshAnimation can expand and collapse the
			// item later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the items that match the stored modes each time the menu opens.
		menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE
				? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
				: R.id.repeat_mode_off).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			// The row is stored first, because adopting the refreshed list scrolls back to the
			// stored row.
			saveListState();
			expandPlaylist();
		} else if (id == R.id.share) {
			// The service's track, else this list's current track, else the app.
			AudioItem shared = audioService != null && audioService.isTrackLoaded() ? audioService.getCurrentItem()
					: playlist != null ? playlist.getCurrentItem() : null;
			// Without any item, the text names the app through its label resource.
			share(shared != null ? getNowPlayingText(shared)
					: getString(R.string.listening_to, AdConfig.getAppName(this, AdConfig.getAppNameRes(this))));
		} else if (id == R.id.goto_current_track) {
			// This screen answers this item only with a toast.
			toast(getString(R.string.no_current_track));
		} else if (id == R.id.stop) {
			if (audioService != null) {
				sendToService(audioService.getStopAction());
			}
		} else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
			// A null toast text keeps menu choices quiet, since toast skips null.
			setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE
					: Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
			setRepeatMode(id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
					: id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF, null);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// ---- Context menu: track info, sounds, share

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Without an item for the row, no menu is built.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null) {
			return;
		}
		menu.setHeaderTitle(item.title);
		// Each entry's item id is the row, read back in onContextItemSelected; the group picks the
		// action.
		menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		// Offered only when hasPhoneService is true, which includes devices with no telephony
		// service at all.
		if (hasPhoneService()) {
			menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	/** The item id is the row, the group the action. */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		switch (menuItem.getGroupId()) {
		case GROUP_RINGTONE:
		case GROUP_NOTIFICATION:
		case GROUP_ALARM:
			// Without the write-settings grant the flow runs through the confirm dialog, the
			// system screen and onActivityResult before the storage permission.
			if (canWriteSettings()) {
				setSoundWithPermission(menuItem.getGroupId(), index);
			} else {
				requestWriteSettings(menuItem.getGroupId(), index);
			}
			return true;
		case GROUP_SHARE:
			if (item != null) {
				share(getNowPlayingText(item));
			} else {
				toast(getString(R.string.error_could_not_get_selected_item));
			}
			return true;
		case GROUP_TRACK_INFO:
			if (item != null) {
				// The lookup starts in onPrepareDialog once the progress dialog shows; the item
				// waits here until then.
				pendingTrackInfoItem = item;
				showDialog(DIALOG_GET_TRACK_INFO);
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	private void share(String text) {
		startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
	}

	/**
	 * "Listening to title (artist, album, year)", with the uri of a stream or remote file; the uri
	 * alone without a title; the app's name without either.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Example: artist "A", no album and year "1999" give "A, 1999"; title "T" then becomes "T
		// (A, 1999)", followed by a space and the uri for a URL item.
		StringBuilder tags = new StringBuilder();
		for (String tag : new String[]{item.artist, item.album, item.year}) {
			if (tag != null && tag.length() > 0) {
				tags.append(tags.length() > 0 ? ", " : "").append(tag);
			}
		}
		// An empty title uses the uri alone; if that is empty too, the app name fills the text.
		String text = item.title == null || item.title.length() == 0 ? item.uri
				: item.title + (tags.length() > 0 ? " (" + tags + ")" : "") + (item.isUrl() ? " " + item.uri : "");
		return getString(R.string.listening_to, text != null && text.length() > 0 ? text
				: AdConfig.getAppName(this, AdConfig.getAppNameRes(this)));
	}

	private void toast(String text) {
		// Null text is skipped, which lets menu actions pass null to stay quiet.
		if (text != null) {
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
	}

	// ---- Ringtone, notification and alarm sounds: write-settings grant, then storage permission

	private boolean canWriteSettings() {
		// Below Android 6 there is no separate grant, so writing counts as allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// No telephony service counts as a phone; only PHONE_TYPE_NONE rules one out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void clearPendingRequest() {
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/** Sets the sound at once when storage may be written; else asks, with a rationale when Android wants one. */
	private void setSoundWithPermission(int request, int index) {
		// Stored first, so the rationale dialog or the permission result can finish the request
		// later.
		pendingPermissionRequest = request;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			// Example: group 3 maps to RINGTONE_TYPES[3], TYPE_ALARM.
			setRingtone(index, RINGTONE_TYPES[request]);
			clearPendingRequest();
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// false: OK leads to the storage permission request, not the settings screen.
			showConfirmDialog(R.string.file_save_permission_request, false);
		} else {
			// The group id is the request code, so onRequestPermissionsResult can look up the
			// sound type.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
		}
	}

	/** Asks first, then opens the system screen that grants write-settings; onActivityResult goes on. */
	private void requestWriteSettings(int request, int index) {
		pendingPermissionRequest = request;
		pendingTrackIndex = index;
		// true: OK opens the write-settings screen.
		showConfirmDialog(R.string.write_settings_permission_request, true);
	}

	/** OK goes on to the write-settings screen or to the storage permission request; anything else drops the request. */
	private void showConfirmDialog(int messageRes, final boolean writeSettings) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any button other than OK drops the pending request.
				if (which != DialogInterface.BUTTON_POSITIVE) {
					clearPendingRequest();
				} else if (writeSettings) {
					// The package uri opens the grant screen for this app alone.
					startActivityForResult(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS",
							Uri.parse("package:" + getPackageName())), REQUEST_WRITE_SETTINGS);
				} else {
					// Uses the stored group as the request code, as setSoundWithPermission does.
					ActivityCompat.requestPermissions(Audio505264.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
				}
			}
		};
		new AlertDialog.Builder(this).setMessage(messageRes)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Back or a tap outside the dialog cancels it, which also drops the request.
					@Override
					public void onCancel(DialogInterface dialog) {
						clearPendingRequest();
					}
				}).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// The grant is checked again on return, since the result code from the settings screen
			// is not used.
			if (canWriteSettings() && pendingPermissionRequest != -1) {
				setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
			} else {
				clearPendingRequest();
			}
		}
		// Always passed on, so other request codes reach the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only codes 1 to 3 are this screen's sound requests; any other belongs to the superclass.
		if (requestCode < GROUP_RINGTONE || requestCode > GROUP_ALARM) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty result, as when the request is interrupted, counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setRingtone(pendingTrackIndex, RINGTONE_TYPES[requestCode]);
		}
		// Cleared whether or not the permission was granted.
		clearPendingRequest();
	}

	/** Needs mounted storage; a live stream is refused, and a ringtone needs a phone. */
	private void setRingtone(int index, int ringtoneType) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// Checks run in order: storage, item, live stream, phone; the first that fails shows its
		// toast and nothing is set.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			toast(getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)));
		} else if (item == null) {
			toast(getString(R.string.error_could_not_get_selected_item));
		} else if (item.type.isLiveStream()) {
			toast(getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)));
		} else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasPhoneService()) {
			toast(getString(R.string.unable_to_set_ringtone_on_wifi));
		} else {
			// The item, the list's folder and the sound type travel to SetRingtoneService as
			// extras.
			startService(new Intent(this, SetRingtoneService.class)
					.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
					.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder)
					.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType));
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Any type that is neither alarm nor notification is named as a ringtone.
		return getString(ringtoneType == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
	}

	// ---- Track info: DIALOG_GET_TRACK_INFO runs the lookup, DIALOG_TRACK_INFO shows the result

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			// Inflated anew with each dialog, so trackInfoView always holds the views of the
			// current dialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						// Every way of closing, OK included, ends here; with the flag false,
						// populateTrackInfoViews and the scroll save do nothing.
						@Override
						public void onDismiss(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		} else if (id == DIALOG_GET_TRACK_INFO) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			// No progress value is known, so the bar spins instead.
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup, so recreation does not start it again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					prepareTrackInfoDialog();
					// Removed rather than dismissed, so the next request creates it anew.
					removeDialog(DIALOG_GET_TRACK_INFO);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Showing the progress dialog (also when recreation restores it) starts the lookup of the pending item: a
	 * live stream asks its server once per failing URL, an asset or a file has its tags read.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// The info dialog is filled each time it shows, from the restored fields after
			// recreation as well.
			populateTrackInfoViews();
			return;
		}
		if (id != DIALOG_GET_TRACK_INFO) {
			return;
		}
		AudioItem item = pendingTrackInfoItem;
		if (item == null) {
			// With no pending item the wait is ended by Audio505264_NoTrackRunnable, posted to run
			// after this call returns.
			handler.post(new Audio505264_NoTrackRunnable(this));
		} else if (item.type.isLiveStream()) {
			// A stream whose status page failed last time is not asked again; it, like a null uri,
			// gets the title-only dialog through TrackInfo.empty().
			if (item.uri != null && !item.uri.equals(lastBadStreamUrl)) {
				RemoteInfoTask task = new RemoteInfoTask(new Audio505264_RemoteInfoCallback(this, item));
				// Stored so cancelling the progress dialog or onDestroy can stop it.
				trackInfoTask = task;
				task.execute(item.uri);
			} else {
				showTrackInfo(item, TrackInfo.empty());
			}
		} else if (item.isAsset()) {
			// A list still loading, as after a recreation, has the screen's folder.
			String folder = playlist != null ? playlist.folder : PLAYLIST_NAME;
			try {
				// Example: folder "F" and uri "a.mp3" open "F/a.mp3"; a null or empty folder opens
				// the uri as it is.
				AssetFileDescriptor afd = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				AssetInfoTask task = new AssetInfoTask(new Audio505264_LocalLoadCallback(this, item));
				trackInfoTask = task;
				task.execute(afd);
			} catch (IOException e) {
				// An asset that cannot be opened clears the lookup and posts
				// Audio505264_ShowTrackInfoRunnable with the item.
				prepareTrackInfoDialog();
				handler.post(new Audio505264_ShowTrackInfoRunnable(this, item));
			}
		} else {
			// Any other item is read as a file through its uri.
			FileInfoTask task = new FileInfoTask(new Audio505264_LocalLoadCallback(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	/**
	 * A live stream's figures (from its status page) follow its title; TrackInfo.empty() shows the
	 * title alone, and a failed lookup (null) the error toast.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		// Cleared at once, on the calling thread; the dialogs change in the posted runnable.
		prepareTrackInfoDialog();
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GET_TRACK_INFO);
				// Null means the lookup failed: only the toast shows, and the fields keep their
				// values.
				if (info == null) {
					toast(getString(R.string.error_getting_remote_track_info));
					return;
				}
				resetTrackInfo();
				// Example: item "Radio" with status title "Song" gives "Radio", a blank line, then
				// "Song"; an empty status title leaves "Radio".
				trackInfoTitle = info.getTitle().length() > 0 ? item.title + "\n\n" + info.getTitle() : item.title;
				// Compared by reference with TrackInfo.empty(), so only that instance skips the
				// figures.
				if (info != TrackInfo.empty()) {
					// A status of 0 reads as offline, any other value as online.
					trackInfoShoutcast = getString(info.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
							+ getString(R.string.metadata_current_listeners, info.currentListeners,
									info.uniqueListeners) + "\n"
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + "\n"
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + "\n"
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoDescription = item.description;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/** Empties the dialog's fields and scroll before a result is put in. */
	void resetTrackInfo() {
		// The title is not cleared here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		// A new result starts scrolled to the top.
		trackInfoScrollY = 0;
	}

	/** The lookup is over: nothing is pending, so recreation does not start it again. */
	void prepareTrackInfoDialog() {
		// Both are cleared together, so onPrepareDialog finds no item to look up.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** Fills the open info dialog: each field with its heading and line only when it has a value. */
	void populateTrackInfoViews() {
		// Does nothing until the info dialog is open and inflated; onPrepareDialog fills it again
		// when it shows.
		if (!showingTrackInfo || trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
				trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
		// Fields with no value are hidden along with their headings.
		showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
		// After layout, so that a position saved across recreation can be reached.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				// Reads the field when the runnable runs, so a value changed before layout still
				// applies.
				scrollView.scrollTo(0, trackInfoScrollY);
			}
		});
	}

	private void showInfoField(int headingId, int lineId, int textId, String value) {
		// Null or empty hides the heading, its line view and the text together.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}
}
