/*
 * Runs playlist work queued as intents on a single worker thread: loading a saved playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. The latest playlist is kept in a static field, so an expand or save relies on an earlier
 * successful load or expansion, or on setCurrentPlaylist. Each step's progress is written both to
 * a volatile field and to private SharedPreferences, where the static status queries read it.
 * Results go out as local broadcasts, and a cancel intent handled on the main thread can stop the
 * loader or expander while the worker is still using it.
 */
package com.mivorio.dev455392.app946063;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio505245_PlaylistManager extends IntentService {
  /**
   * Actions and broadcasts use this prefix, while extras use extraPrefix, which lacks the
   * Audio505245 segment, so receivers must match each string exactly.
   */
  private static final String prefix = "com.mivorio.dev455392.app946063.Audio505245.PlaylistManager.";
  private static final String extraPrefix = "com.mivorio.dev455392.app946063.PlaylistManager.";
  private static final String PREFS_NAME = "com.mivorio.dev455392.app946063.Audio505245.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
  private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
  static final String ACTION_LOAD = prefix + "action.LOAD";
  private static final String ACTION_SAVE = prefix + "action.SAVE";
  private static final String ACTION_EXPAND = prefix + "action.EXPAND";
  private static final String ACTION_CANCEL = prefix + "action.CANCEL";
  static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
  private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
  /**
   * Replaced after each successful load or expansion, and read by ACTION_EXPAND and ACTION_SAVE; a
   * null here makes those actions end in an error broadcast.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread writes it while onDestroy and error broadcasts on other
   * paths read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent and never cleared, so any load or expand handled later by the same
   * service instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds whichever loader or writer is in use, so the main thread can reach it to cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio505245_PlaylistManager() {
    super("Audio505245_PlaylistManager");
  }

  public static String getPrefix() {
    return prefix;
  }

  /**
   * Returns UNKNOWN when nothing is stored yet. The stored text always comes from name() in
   * putStatusPref, so valueOf maps it back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Builds an intent that loads the playlist from the given file, whatever its age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio505245_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A zero maximum age turns off the staleness test, because loadPlaylistFile compares ages only
    // when maxAgeMillisecs > 0.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader field holds the writer from savePlaylist, so it is left alone here;
    // an expander is cancelled in every state.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // One day is used only when the extra is absent; createLoadIntent always sends 0.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          // A null filename adds no filename extra to the error broadcast.
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylistFile(filename, maxAge);
        // Cancellation is checked only after loading returns. A cancelled expander left over from
        // an earlier expand in this instance also counts.
        if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist is stored before the broadcast is sent, so receivers calling
          // getCurrentPlaylist get the new one.
          setCurrentPlaylist(playlist);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          localBroadcastManager.sendBroadcast(broadcast);
        } else {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(broadcast);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        final boolean saveAfterExpanding;
        if (playlist != null) {
          String playlistId = playlist.id;
          // The resource ids default to 0, and getStringArray throws Resources.NotFoundException
          // for an id that does not exist, so the caller must supply all four.
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty string turns saving off. A null filename with the flag set still calls
          // savePlaylist, which then reports ERROR_SAVING.
          saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else {
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                  String[] files = resources.getStringArray(filesId);
                  String[] titles = resources.getStringArray(titlesId);
                  String[] descriptions = resources.getStringArray(descriptionsId);
                  String[] trackTypes = resources.getStringArray(trackTypesId);
                  // The header fields are copied from the source, so the expanded playlist keeps
                  // its description, album, artist and artwork.
                  expander.description = playlist.description;
                  expander.album = playlist.album;
                  expander.artist = playlist.artist;
                  expander.artwork = playlist.artwork;
                  expander.shuffleMode = playlist.shuffleMode;
                  expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // The expander may have been cancelled from the main thread while addTracks or build
          // ran.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist, the error carries neither a filename nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Playlist playlist = currentPlaylist;
        // Saves the static current playlist; a null playlist or filename results in ERROR_SAVING.
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Runs on the main thread as soon as the intent arrives, unlike queued work, so it can reach
      // a loader or expander that onHandleIntent is still using.
      if (ACTION_CANCEL.equals(action)) {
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
    // The cancel intent is still queued to onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Updates the field and the preference together, so instance code and the static queries agree.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatusPref(KEY_STATUS, newStatus);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The static queries read the stored preference, not the field, so they need no running service,
   * and the value stays until the next setStatus.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
    Playlist result = null;
    try {
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
        // The time is taken before open, so the time spent opening does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // For example, with a one-day limit of 86,400,000 ms and a timestamp two days old, age
          // is 172,800,000, which exceeds the limit, so the result is STALE. A timestamp in the
          // future gives a negative age and is treated as stale too.
          long age = now - loader.timestamp;
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            result = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told only about fresh reads; stale or failed loads skip it.
            AudioService.onPlaylistLoaded(result);
          }
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any earlier loader; this is why onDestroy leaves the loader alone while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached on invalid input, or after an IOException, since success returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The status extra is read from the field, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  private void putStatusPref(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before the next step or broadcast.
        editor.commit();
      }
    }
  }
}
