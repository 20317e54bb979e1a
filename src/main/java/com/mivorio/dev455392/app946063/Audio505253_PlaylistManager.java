/*
 * Runs playlist loading, expanding from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome as a local broadcast. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can report progress to other components without a service instance. A loaded or
 * expanded playlist is kept in a static field that later expand and save requests read, so those
 * requests depend on an earlier load or setCurrentPlaylist call. Cancel intents are caught in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander;
 * onHandleIntent checks both after the work returns.
 */
package com.mivorio.dev455392.app946063;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505253_PlaylistManager extends IntentService {

	// Actions this IntentService can perform.
	public static final String ACTION_LOAD = "com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.action.CANCEL";

	// Broadcasts performed by this service.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.ERROR";
	
	// Extras used with actions and broadcasts.
	public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app946063.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app946063.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app946063.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app946063.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app946063.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app946063.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app946063.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev455392.app946063.PlaylistManager.extra.STATUS";
	/**
	 * Serves as the SharedPreferences file name for the persisted status; getPrefix returns it
	 * with a trailing dot.
	 */
	public static final String PREFS_FILENAME = "com.mivorio.dev455392.app946063.Audio505253.PlaylistManager";
    /**
     * The single key under which writeStatus stores the enum name and readStatus reads it back.
     */
    public static final String STATUS = "STATUS";
    
    public static String getPrefix() {
    	return PREFS_FILENAME + ".";
    }
    
	// Static helper methods.
	
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load built here reads
		// the file whatever its header timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio505253_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static so the playlist outlives this service instance; ACTION_EXPAND reads it as its input
	 * and ACTION_SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Assigned on the worker thread but read and cancelled from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts send its name, and
	 * onDestroy checks it to spare a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio505253_PlaylistManager() {
		super("Audio505253_PlaylistManager");
	}
	
	/**
	 * Works from the persisted value, so it gives an answer even when no service instance exists,
	 * including a status left by an earlier run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * UNKNOWN is returned when the key was never written; writeStatus only ever stores
	 * PlaylistStatus names, which valueOf turns back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			value = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any loading or expanding still in progress; a save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist also stores its writer in the loader field, so the SAVING check keeps
			// an in-progress write from being marked cancelled.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation so readStatus reports LOADING as soon as the request is
				// handled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
				// is absent; createLoadIntent always supplies 0.
				final long maxAgeMilliSecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel from the flag, the loader, or an expander left from an earlier
					// request turns the outcome into CANCELLED_LOADING even when a playlist was
					// read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Send broadcast.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast goes out, so
								// receivers calling getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Send broadcast.
							Intent broadcast = new Intent();
							// A null result without a cancel carries whatever status loadPlaylist
							// left, such as STALE or NOT_FOUND, so receivers tell the cases apart
							// by EXTRA_STATUS.
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, so a load or set must have
				// happened first.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// Must not expand unless we have a playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// All four array ids are needed; the 0 default names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an empty name forces saving off; with a null name the flag is kept and
					// savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expanded = null;
					if (cancelled) {
						// Must not expand if we've been asked to cancel.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							// Expand playlist.
							Resources resources = getResources();
							if (resources != null) {
								// The expander copies id, name and the metadata below from the
								// current playlist, so only the track lists come from the
								// resources.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(resIdFiles);
									String[] titles = resources.getStringArray(resIdTitles);
									String[] descriptions = resources.getStringArray(resIdDescriptions);
									String[] trackTypes = resources.getStringArray(resIdTrackTypes);
									expander.description = playlist.description;
									expander.album = playlist.album;
									expander.artist = playlist.artist;
									expander.artwork = playlist.artwork;
									expander.shuffleMode = playlist.shuffleMode;
									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander == null || !expander.isCancelled()) {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								// Send broadcast.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expanded);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// Runs in the same worker call, so the status goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// onHandleIntent is still busy with earlier work.
			boolean cancel = ACTION_CANCEL.equals(intent.getAction());
			if (cancel) {
				// The flag is not cleared afterwards, so any later load or expand handled by this
				// instance reports a cancel.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it while it reads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open skips the read and leaves the status at LOADING;
				// onHandleIntent then decides what to report.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long delta = now - loader.timestamp;
					// A header timestamp in the future (delta < 0) also counts as stale. For
					// example, with a max age of 86,400,000, a file 90,000,000 ms old is STALE and
					// null is returned. A failed header read throws and is caught below as
					// ERROR_LOADING; after a cancel, onHandleIntent reports CANCELLED_LOADING.
					if (!(maxAgeMilliSecs > 0 && (delta < 0 || delta > maxAgeMilliSecs))) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a writer for this playlist, which is the object
			// onDestroy's SAVING check protects.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				ok = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// One failure path covers a null playlist, a null or empty name and an IOException; each
		// gives ERROR_SAVING and an error broadcast that names the file when it is known.
		if (!ok) {
			// Something missing or IO error.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated before the persisted copy so that broadcasts built later on this
		// thread send the new name.
		status = newStatus;
		writeStatus(STATUS, newStatus);
	}

	private void writeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value once this returns; blocking here is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		// Send broadcast.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		// Send broadcast.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status first, so EXTRA_STATUS identifies which failure or cancel
		// happened.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

}
