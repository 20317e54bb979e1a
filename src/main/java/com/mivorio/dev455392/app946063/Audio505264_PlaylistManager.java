/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is kept in a static current playlist, and each outcome is reported through local
 * broadcasts. Each step records a PlaylistStatus in a field and in private SharedPreferences, so
 * the static query methods can read progress without binding to the service. LOAD reads a file
 * into the current playlist, EXPAND builds a larger playlist from the current one plus
 * string-array resources and may save it, and SAVE writes the current playlist. CANCEL is
 * intercepted in onStartCommand on the main thread, which is why the shared fields are volatile.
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

public class Audio505264_PlaylistManager extends IntentService {
	/**
	 * Loader and expander are replaced by each operation on the worker thread and are read on the
	 * main thread in onStartCommand and onDestroy, so their writes must be visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Once a CANCEL sets this, later LOAD and EXPAND intents handled by this instance are reported
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the in-memory copy of the last status, which broadcasts read; other components read
	 * the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; a successful load or expand sets it, and SAVE
	 * and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	public Audio505264_PlaylistManager() {
		super("Audio505264_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	static Intent createLoadIntent(Context caller, String fileName) {
		Intent intent = new Intent("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.action.LOAD", null, caller, Audio505264_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would default to one day.
		intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. A
	 * cancelled loader leaves the status at LOADING for onHandleIntent to report as
	 * CANCELLED_LOADING; a failed one throws and gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open leaves playlist null and the status unchanged at
				// LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: now 10,000, file timestamp 4,000 and max age 5,000 give an age of
					// 6,000, which is STALE; a timestamp later than now gives a negative age,
					// which is also stale.
					long age = timeNow - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sets
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
	        } catch(FileNotFoundException fnex) {
	        	// FileNotFoundException is caught before its superclass IOException, so a missing
	        	// file gives NOT_FOUND rather than ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioex) {
				ioex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
        return playlist;
	}

	/**
	 * Get the playlist status.
	 * 
	 * @param caller the caller
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the value that saveStatus wrote, so the answer reflects the last step of any
		// service instance.
		SharedPreferences prefs = caller.getSharedPreferences("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		// Matches the start of the action and broadcast names, but not the extra keys, which lack
		// the Audio505264 part.
		return "com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio505264_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so once setStatus returns, getStatus already sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		// Send error broadcast
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read from the field, so every caller sets the status before calling this.
		broadcastIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty name, fails at once with ERROR_SAVING and no write
		// is attempted.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			boolean erred = false;
			// Replaces the shared loader with one that wraps the playlist; onDestroy skips it
			// while status is SAVING, so stopping the service does not mark the write cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch(IOException ioex) {
					ioex.printStackTrace();
					erred = true;
				}
			}
			if (erred) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set status and save status.
	 * 
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * True if expanding.
	 * 
	 * @param caller the caller
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True if loading or expanding.
	 * 
	 * @param caller the caller
	 * @return true if status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if saving or expanding.
	 * 
	 * @param caller the caller
	 * @return true if status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone, while a pending or running load or expansion is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before any work, so isLoadingOrExpanding reports true while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME");
				// One day in milliseconds is used when the extra is absent; createLoadIntent sends
				// 0 instead.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel seen through the flag, the loader or the expander overrides the
					// load result and is reported as CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Send playlist broadcast
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// get this playlist.
							Audio505264_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// Send playlist not loaded broadcast
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
							// LOADING when open failed without throwing.
							broadcastIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by an earlier load or expand; with none,
				// it ends in ERROR_EXPANDING.
				Playlist importedPlaylist = Audio505264_PlaylistManager.currentPlaylist;
				// Imported playlist could be null.
				if (importedPlaylist != null) {
					String importedPlaylistId = importedPlaylist.id;
					// These are ids of string-array resources that addTracks takes together; each
					// is 0 when its extra is missing.
					final int filesResId = intent.getIntExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so the extra alone decides whether
					// to save, and savePlaylist then reports ERROR_SAVING for the null name.
					final boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A CANCEL received earlier stops expansion before any track is added.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, importedPlaylist.id);
					} else if (importedPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Copies the imported playlist's metadata onto the builder, then adds
							// tracks from the four arrays and builds the result.
							expander = new Playlist.PlaylistExpander(importedPlaylist.id, importedPlaylist.name);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								expander.description = importedPlaylist.description;
								expander.artist = importedPlaylist.artist;
								expander.artwork = importedPlaylist.artwork;
								expander.album = importedPlaylist.album;
								expander.shuffleMode = importedPlaylist.shuffleMode;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Checked after building, because a CANCEL on the main thread can cancel the
					// expander while addTracks runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, importedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Send playlist broadcast
							final Intent expandOkBroadcastIntent = new Intent();
							expandOkBroadcastIntent.setAction("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandOkBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced after AudioService is told and before the broadcast, so
							// receivers see the expanded playlist.
							Audio505264_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandOkBroadcastIntent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandOkBroadcastIntent);
						}
						// The save runs inside this same request; a failed save adds an error
						// broadcast but keeps the expanded playlist as current.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, importedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; if there is none, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio505264_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
    		final String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
    		// effect while another intent is still being handled.
    		if ("com.mivorio.dev455392.app946063.Audio505264.PlaylistManager.action.CANCEL".equals(action)) {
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
        // CANCEL is still queued, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
	}
}
