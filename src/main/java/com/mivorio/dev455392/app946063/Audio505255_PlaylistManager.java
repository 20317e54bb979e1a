/*
 * Runs playlist work on a background worker thread, picking the job from the intent's action:
 * loading a saved playlist file, expanding the current playlist with tracks from string-array
 * resources, or saving a playlist to a file. Each step records its progress as a PlaylistStatus in
 * a field and in private shared preferences, so the static status queries can read it from any
 * context. Results go out as local broadcasts. A successful load or expansion replaces the static
 * current playlist that expand and save intents work on. Cancel intents are caught in
 * onStartCommand before they reach the queue, so they can stop work that is already running.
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

public class Audio505255_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.mivorio.dev455392.app946063.";
	private static final String AUDIO_VIEW_NAME = "Audio505255.";

	/**
	 * Built from the parts above, this is
	 * "com.mivorio.dev455392.app946063.Audio505255.PlaylistManager.", the stem of every action and
	 * broadcast name.
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + AUDIO_VIEW_NAME
			+ "PlaylistManager.";

	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX
			+ "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX
			+ "ERROR";

	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * This prefix leaves out the Audio505255 segment, so extras are named like
	 * "com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME".
	 */
	private static final String EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String STATUS_PREFERENCE_NAME = PACKAGE_NAME + AUDIO_VIEW_NAME + "PlaylistManager";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";
	
	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist, and it stays set after the service is destroyed.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a cancel intent sets this, it stays true for the life of this service instance, so
	 * queued load and expand intents that run later also report a cancel.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio505255_PlaylistManager() {
		super("Audio505255_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupt the loader, if it is still working
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Interrupt the expander, if it is still working
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000); // Milliseconds per day
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// If we were cancelled while loading, broadcast an error
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fileName, null);

					} else if (playlist != null) {
						sendPlaylistLoaded(playlist, fileName);
					} else {
						// A null playlist here means the file was stale, missing or unreadable.
						// The status put on the broadcast says which.
						sendPlaylistNotLoaded(fileName);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taking a local copy of the static field keeps the same playlist in use even if
				// another thread calls setCurrentPlaylist during the expansion.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// All four ids default to 0 when the extra is missing. Each one must name a
					// string-array resource, or getStringArray throws Resources.NotFoundException,
					// which is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String fileNameToSaveExpandedPlaylist = intent.getStringExtra(EXTRA_FILENAME);
					// With no filename extra, "".equals(null) is false, so saving depends only on
					// the boolean. savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileNameToSaveExpandedPlaylist) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.id,
									playlistToExpand.name);
		
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expanded playlist keeps the description, album, artist and
								// artwork of the one it expands.
								expander.description = playlistToExpand.description;
								expander.album = playlistToExpand.album;
								expander.artist = playlistToExpand.artist;
								expander.artwork = playlistToExpand.artwork;
								// The shuffle mode is carried over as well.
								expander.shuffleMode = playlistToExpand.shuffleMode;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// If we were cancelled while expanding, broadcast
					// PLAYLIST_ERROR
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (playlist != null) {
		                setStatus(PlaylistStatus.EXPANDED);

		            	// AudioService is given the expanded playlist.
		            	// sendPlaylistExpanded then makes it current.
		            	AudioService.onPlaylistExpanded(playlist);
                		if (playlist != null) {
							sendPlaylistExpanded(playlistToExpand, playlist);
                		}
                
                		// Save the playlist if the user wanted to do that, once expanding was done
                		if (saveAfterExpanding) {
                			// The expanded playlist is passed in directly. sendPlaylistExpanded
                			// has just made it current too.
                			savePlaylist(playlist, fileNameToSaveExpandedPlaylist);
                		}
					} else if (!cancelled) {
						// The !cancelled test stops a cancel that was already reported at the
						// start from being reported again as ERROR_EXPANDING.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If there is no current playlist, savePlaylist reports ERROR_SAVING rather than
				// writing anything.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel handled in onStartCommand
			}
		}
	}

	// If we've been sent an ACTION_CANCEL intent, set the cancelled flag
	// and cancel the loader and/or expander.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so the cancel can reach a loader or expander that the
		// worker thread is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The superclass still queues every intent, including cancel intents, which onHandleIntent
		// then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status rather than a field, so callers need no service instance and may
	 * see the status left by an earlier run.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(STATUS_PREFERENCE_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name.
			// setStatus only ever writes name() values.
			result = PlaylistStatus.valueOf(prefs
					.getString(STATUS_PREFERENCE_KEY,
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// Returns whether or not the playlist is currently being loaded or expanded
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}
	
	// Returns whether or not the playlist is currently being saved or expanded
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 skips the staleness check, so the file is loaded however old it is.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
				null, 
				c,
				Audio505255_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * The field feeds the EXTRA_STATUS of outgoing broadcasts, and the preference feeds the static
	 * status queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCE_KEY, status);		
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null and sets the status on any path that does not produce a playlist. A cancelled
	 * or failed loader leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the file is opened. With maxAge 86,400,000 and a file
				// timestamp 90,000,000 ms before now, ageOfFile exceeds the limit and the status
				// becomes STALE.
				long now = System.currentTimeMillis();

				loader.open(this, fileName);

				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or stopped while loading; no further processing
				}

				else {
					long ageOfFile = now - loader.timestamp;
					if (maxAgeMilliSeconds > 0
							&& (ageOfFile < 0 || ageOfFile > maxAgeMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Create the playlist from the loaded file
						result = loader
								.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before it becomes current in
						// sendPlaylistLoaded.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	private void sendPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast, so receivers that call
			// getCurrentPlaylist see the new one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.write(this, fileName);
					 setStatus(PlaylistStatus.SAVED);

					 // Broadcast a notification that the track playlist was saved
					 sendPlaylistSaved(fileName);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
		}
	}

	private void sendPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendPlaylistExpanded(Playlist oldPlaylist, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistNotLoaded(String fileName) {
		// Return playlist not loaded and notice status
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a loader that
		// stopped while LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	// ACTION_PLAYLIST_ERROR
	private void sendError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id are added only when present, so receivers must check for
		// them before use.
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
