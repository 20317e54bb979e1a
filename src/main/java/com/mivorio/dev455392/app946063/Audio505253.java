/*
 * Runs the audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop and skip commands to AudioService as start intents; seeking calls the
 * service directly. A separate playlist manager service loads, expands and saves the playlist, and
 * its results come back as local broadcasts; playback state and position come back the same way
 * from the audio service. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both this screen's playlist and the service's. AudioService is bound and the receivers are
 * registered in onStart, and both are released in onStop.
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
 * Acts as the click listener for the control buttons, and as the item-click and context-menu
 * listener for PlaylistAdapter rows, which report the row's track index.
 */
public class Audio505253 extends MivorioActivity
		implements View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ItemContextMenuListener
{
	private static boolean ready = true;

	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle. Several checks compare it with the no_track string to
	 * tell whether the title shows a real track, and it is saved across recreation under
	 * "StatusText".
	 */
	private String statusText;
	/**
	 * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
	 * populateTrackInfoViews can refill the dialog after recreation; trackInfoScrollY is the
	 * scroll offset of the description.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running lookup for the dialog, kept so that cancelling the progress dialog or destroying
	 * the activity can cancel it.
	 */
	InfoTask trackInfoTask;
	/**
	 * A live stream with this URL skips the remote lookup in onPrepareDialog and shows empty info
	 * at once; volatile makes a write from another thread visible to the main thread.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager has to expand;
	 * it gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the service and the playlist exist; onCreate clears
	 * it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when state is retained across a configuration change and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshSpinning records that the refresh animation should run as soon as the menu item
	 * exists; needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * it is saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. It can be replaced by the service's own instance when both describe
	 * the same list (onServiceConnected), or by a newly loaded or expanded one
	 * (PlaylistManagerReceiver).
	 */
	private Playlist playlist;
	private AudioCacheApi cacheClient;
	private int swatchColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name resource is not resolved yet; onCreate fills it from AdConfig, and
	 * share texts use it when a track gives no text.
	 */
	int appNameRes = -1;

	/**
	 * Inflated in onCreateDialog, and searched by populateTrackInfoViews and onSaveInstanceState
	 * for its text views and scroll view.
	 */
	private View trackInfoView;
	/**
	 * Keys written in onSaveInstanceState and read back in onCreate; both sides use these
	 * constants, so renaming one key changes both together.
	 */
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Passed as the PLAYER_TYPE extra in play and start intents, and used as the default when that
	 * extra is read back.
	 */
	private static final int POSITION_ON_DEVICE = 0;

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
	 * and URI "x.mp3" give "Song (A, 1999) x.mp3". Without a title only the URI is used. A null
	 * item, or one with neither title nor URI, gives an empty string, which callers replace with
	 * the app name. Any other result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = item != null ? item.title : null;

		boolean hasTitle = text != null && text.length() > 0;
		String result = "";

		if (hasTitle) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			// The parts are joined with ", " in the order artist, album, year, and the parentheses
			// appear only when at least one is present; for example album "B" alone gives "Song
			// (B)".
			if (hasArtist || hasAlbum || hasYear) {
				text += " (";
				if (hasArtist) {
					text += artist;
					if (hasAlbum) {
						text += ", " + album;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasAlbum) {
					text += album;
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasYear) {
					text += year;
				}
				text += ")";
			}
			result = text;
			// A URL item also gets its URI appended after a space, so the shared text names the
			// stream itself.
			if (item.isUrl()) {
				if (result.length() > 0) {
					result += " ";
				}
				result += item.uri;
			}
		} else {
			String uri = item != null ? item.uri : null;
			if (uri != null && uri.length() > 0) {
				result = item.uri;
			}
		}

		// An empty result is returned without wrapping, so callers can detect it with length() ==
		// 0 and put in the app name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : result;
	}

	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Records the request code and track first, because the permission dialog and system callbacks
	 * finish the action later. If WRITE_EXTERNAL_STORAGE is already granted, the sound is set at
	 * once, with codes 1, 2 and 3 mapping to ringtone, notification and alarm. Otherwise the
	 * system is asked, after a confirm dialog when the platform says a rationale is due, and
	 * onRequestPermissionsResult completes the action.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (rationale) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio505253.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining, or any other button, drops the pending request, so a
							// later result cannot act on a stale track.
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared after the direct path as well, so onActivityResult does not replay an action
			// that has already run.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; closing
	 * the dialog without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).create().
				show();
	}

	/**
	 * Tints for the controls: the active tint marks enabled modes and the playback controls, and
	 * the inactive tint marks disabled modes. Both start equal, and applyThemeColors replaces
	 * them.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	/**
	 * SHUFFLE keeps the current drawable and applies the active tint; every other mode resets the
	 * shuffle drawable and applies the inactive tint. Does nothing when the layout has no shuffle
	 * button.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
			case SHUFFLE:
				imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, redraws the rows,
	 * stores the mode under PLAYLIST_MODE so getShuffleMode returns it later, and shows toastText
	 * when it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// When sharesShuffleOrder reports the service's list as this screen's list, it was
			// shuffled just above and is not shuffled a second time.
			boolean alreadyShuffled = playlist != null
					? servicePlaylist.sharesShuffleOrder(playlist)
					: false;
			if (mode == Playlist.ShuffleMode.SHUFFLE && !alreadyShuffled) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is in place before the toast and
				// before any later read.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF and any unlisted mode show the plain repeat icon with the inactive tint; ONE_TRACK
	 * switches to the repeat-one icon and ALL_TRACKS uses the plain icon, both with the active
	 * tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageButton = (ImageView)
				findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			switch (mode) {
			case OFF:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int tintColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
				imageButton.setColorFilter(tintColor);
				imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
	 * when no preferences object is returned. Because readShuffleMode treats a missing key as
	 * SEQUENTIAL, a fresh install reads SEQUENTIAL here.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = readShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException when the stored name matches no constant, so
	 * only names written by setShuffleMode should be stored under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode readShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode = preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
		return mode;
	}

	/**
	 * Unlike shuffle, the service gets the mode through setRepeatMode rather than a field write on
	 * its playlist; the mode is then stored under REPEAT_MODE and the indicator is updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same fallback order as getShuffleMode: preference, then playlist, then service, and finally
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = readRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Returns "audio_event" on every call.
	 */
	private static String getEventType() {
		String type = "Audio".toLowerCase() + "_event";
		return type;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMS as the
	 * MAX_AGE_MILLISECS extra. Callers pass 0 or 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for this screen.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent("com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.action.LOAD",
				null, this, Audio505253_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME", "Audio505253_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	/**
	 * May be called from a lookup callback, so all dialog work is posted to the handler created
	 * with the activity. Removes the progress dialog and shows the info dialog. The song is
	 * appended to the title after a blank line, and listener stats are shown only for non-empty
	 * info. Artist, album and year are always cleared, and the scroll position resets to 0.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String streamStats = "";
					// Compared by identity with TrackInfo.empty(), so an info object that is equal
					// but separate still goes through the stats branch.
					if (info != null && info != TrackInfo.empty()) {
						String ls = System.getProperty("line.separator");
						String songTitle = info.getTitle();
						if (songTitle.length() > 0) {
							trackInfoTitle = item.title + ls + ls + info.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 is shown as offline and any other value as online; the
						// listener counts and the bitrate follow on separate lines.
						streamStats = getString(info.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline) +
								ls +
								getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners) + ls +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
								getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = streamStats;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the dialog fields and its scroll position before a local lookup's result is shown.
	 */
	void resetTrackInfo() {
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * The lookup is over: it is no longer pending, so recreation does not start it again.
	 */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Returns false for null, so an item without a URI is handled like the bad URL and skips the
	 * remote lookup.
	 */
	boolean differsFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadStreamUrl);
	}

	/**
	 * Resolves the cache-relative name through the cache service and checks the file on disk;
	 * returns false when the service is unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Checks cache records against the files on disk and against the player's state, on a
	 * background thread; onPostExecute redraws the rows when anything changed. doInBackground
	 * dereferences activity, so the field has to be assigned before execute; onStop cancels the
	 * task.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio505253 activity;
		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With keepDownloads off, foundFile is false every time, so every complete entry
				// is marked incomplete and every DOWNLOADED entry is reset to NONE.
				boolean keepCaches = CachePrefs.keepDownloads();
				boolean autoDownload = CachePrefs.autoDownload();
				AudioItem current;
				if (activity.audioService != null) {
					// Player state is copied onto items only when the service holds this same
					// list; otherwise current is AudioItem.empty(). sameList also decides which
					// PLAYING or STREAMING records are demoted below.
					boolean sameList = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					current = sameList
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++) {
						// Checked on each pass so that cancel(true) from onStop ends the loop
						// early; changes made before that are kept.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean currentItem = item.isSameAs(current);
						if (activity.cacheService.isItemCached(uri)) {
							CacheItem ci = activity.cacheService.getItemInfo(uri);
							if (ci.complete) {
								boolean foundFile = keepCaches && activity.cachedFileExists(ci.fileName);
								if (!foundFile) {
									activity.cacheService.setItemComplete(uri, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean foundFile = keepCaches && activity.cachedFileExists(ci.fileName);
								if (!foundFile) {
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
								} else {
									activity.cacheService.setItemComplete(uri, true);
								}
								changed = true;
							}
							CacheItem.CacheState state = ci.state;

							// Queued items are enqueued again only when auto-download is on and
							// the item is a downloadable track that is not a live stream.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING record that is not the service's current
								// item of this list is stale and is set to STOPPED.
								if (!sameList || !currentItem) {
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item then takes the service's live state: STREAMING or
						// PLAYING while playing, PAUSED while paused. A stopped player writes
						// nothing here.
						if (sameList && currentItem) {
							AudioCacheService cs = activity.cacheService;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cs.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									cs.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								cs.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a player service only the file checks run; the play states of the
					// records are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.cacheService.isItemCached(uri)) {
							CacheItem ci = activity.cacheService.getItemInfo(uri);
							if (ci.complete) {
								boolean foundFile = keepCaches && activity.cachedFileExists(ci.fileName);
								if (!foundFile) {
									activity.cacheService.setItemComplete(uri, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean foundFile = keepCaches && activity.cachedFileExists(ci.fileName);
								if (!foundFile) {
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.NONE);
								} else {
									activity.cacheService.setItemComplete(uri, true);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cs = activity.cacheService;
			}
			return changed;
		}
		@Override
		protected final void onPostExecute(Boolean changed) {
			boolean isCancelled = isCancelled();
			if (!isCancelled && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	CacheSyncTask cacheSyncTask;

	private boolean shareEnabled = true;
	/**
	 * Replaced from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Negative indices from the adapter are ignored; any other index plays that row's track
	 * through playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventType();
		getActivityTitleForAnalytics();
	}


	/**
	 * Rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track to play once both the service and the playlist exist; -1 means none.
	 * refreshPlaylistAdapter and onServiceConnected consume it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Ids for the activity's managed dialogs: showDialog(DIALOG_GET_TRACK_INFO) shows a progress
	 * dialog whose onPrepareDialog starts a lookup, and DIALOG_TRACK_INFO shows the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Request code 50 is the write-settings screen started by requestWriteSettings. If access is
	 * now granted and a request is pending, the storage permission step resumes with the saved
	 * track; otherwise the pending request is dropped. Every code is then passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Settings.System.canWrite exists only from API 23 (M); on earlier versions writing settings
	 * is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this screen's playlist to the service before the play intent, so the service
	 * plays this list from its current index (0 when there is no playlist). A branch returns only
	 * when it acts; with no service, play, pause and stop do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE",
							POSITION_ON_DEVICE);
					startService(playIntent);

					getEventType();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
					return;
				}
			} else if (id == R.id.prev) {
				// When the service holds this list, prev and next go to the service; otherwise
				// only this list's cursor moves and the rows are redrawn, without starting
				// playback.
				boolean playingNow = isPlayingCurrentPlaylist();
				if (playingNow) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				boolean playingNow = isPlayingCurrentPlaylist();
				if (playingNow) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL; each
				// change shows its own toast.
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				return;
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that
				// names the new mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	private Toast toast = null;

	/**
	 * Reuses one Toast and only changes its text, so quick repeated toggles update a single toast.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Created and registered in onStart, and unregistered and set to null in onStop; the null
	 * checks in onStart keep a receiver from being registered twice.
	 */
	AudioServiceReceiver audioReceiver;
	SetRingtoneReceiver ringtoneReceiver;
	PlaylistManagerReceiver playlistReceiver;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * With -1, the active tint becomes the primary text color of the toolbar theme, and stays as
	 * it was when no theme is set; any other value is used directly. The inactive tint is derived
	 * from the active one through the toolbar theme, or equals it. Playback controls and time
	 * labels get the active tint, while shuffle and repeat start inactive until their indicators
	 * are updated.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				swatchColor = ThemeAttrs.getTextColorPrimary(ThemeAttrs.getThemedContext(this, toolbarThemeId));
				activeTint = swatchColor;
			}
		} else {
			activeTint = swatchColor;
		}
		inactiveTint = activeTint;
		int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarThemeId), activeTint);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeTint);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeTint);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Updates the controls from AudioService broadcasts. Every broadcast is dropped unless the
	 * service holds this screen's playlist, so playback of another list does not change these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev455392.app946063.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE",
						POSITION_ON_DEVICE);
				final AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused starts the blinking of the current time; Preparing, Playing and Stopped
				// stop it and leave the label visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop, the title is blanked only when it shows a real track, so the
					// no_track text stays in place.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Rows are redrawn so each row's play indicator follows the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev455392.app946063.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position goes to the seek bar, whose maximum comes from getDuration in
					// updatePlaybackUi, and is also formatted for the time label.
					int pos = intent.getIntExtra("com.mivorio.dev455392.app946063.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String time = TimeFormat.format(pos);
					setCurrentTime(time);
				}

			} else if ("com.mivorio.dev455392.app946063.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text that arrives while the player is
				// stopped blanks the title when a real track was shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();

						if (state == AudioService.PlaybackState.Stopped) {
							boolean full = statusText != null &&
								!statusText.equals(getString(R.string.no_track));
							if (full) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev455392.app946063.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev455392.app946063.broadcast.ERROR".equals(action)) {
				// The error message replaces the title until the next title update.
				String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev455392.app946063.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces this screen's
	 * list, takes the stored repeat and shuffle modes, is synced to the service and shown. A list
	 * that is not loaded triggers an expansion from resources, and an expansion error stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean restartPlayer = false;
			if ("com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so isSameAs() compares the
				// service's list against the list this screen had before the load.
				restartPlayer = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// The new list takes the stored modes instead of its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio505253_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the load path saves here; an expansion asks the manager to save through
					// the SAVE_AFTER_EXPANDING extra.
					savePlaylist();
					// When the service had no list, or held the earlier version of this one, it is
					// pointed at the new object and its retry count is reset.
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();

						switch (playbackState) {
						case Paused:
							if (blinker != null) {
								blinker.start();
							}
							break;
						}
					}
				}
			} else if ("com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist is loaded, the list is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				restartPlayer = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio505253_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Ends the animation that expandPlaylist started, whether or not a playlist came
				// back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra(
						"com.mivorio.dev455392.app946063.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusCode != null) {
					status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. Callers have already set the
	 * playlist field to newPlaylist, so the isEqualTo check compares the service's list with the
	 * new one. When they differ but isSameAs matches, the current index is carried over; when
	 * isSameAs fails, the early return leaves the service untouched. A null service list skips the
	 * index work but still hands over newPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// if servicePlaylist and newPlaylist match but do not
				// have either the same item or index, try to find
				// the current index on the new playlist by searching
				// for the currently playing item
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is at index 3 and plays item X. If item 3 is X, index 3
					// is kept. If not, X is looked up in newPlaylist by equality and then by URI;
					// if found at 5, index 5 becomes current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// search for a matching item
							index = newPlaylist.indexOf(audioItem);

							if (index == -1) {
								// search for matching uri
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// -1, or an index outside newPlaylist, leaves newPlaylist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Also reached when the lists are equal, so the playback state is copied in both
				// cases.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds a track's menu. Each item's id is the track index and its group picks the action in
	 * onContextItemSelected. Track info is offered only for a non-null item, the ringtone item
	 * also needs a telephony device, and an invalid index adds nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)  {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(GROUP_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(GROUP_RINGTONE, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(GROUP_NOTIFICATION, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(GROUP_ALARM, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(GROUP_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Group ids for the context menu; together with the set below they have to stay distinct,
	 * since onContextItemSelected switches on the group.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;

	/**
	 * Flags checked both when the menu is built and when an item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * The item id is the track index set in onCreateItemContextMenu, and the group id selects the
	 * action. An id of -1 is passed to super. Ringtone, notification and alarm first check
	 * write-settings access, then go through the storage permission step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent;
		switch (groupId) {
		case GROUP_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_SET_RINGTONE, index);
				} else {
					requestWriteSettings(REQUEST_SET_RINGTONE, index);
				}
			}
			break;
		case GROUP_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
				} else {
					requestWriteSettings(REQUEST_SET_NOTIFICATION, index);
				}
			}
			break;
		case GROUP_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_SET_ALARM, index);
				} else {
					requestWriteSettings(REQUEST_SET_ALARM, index);
				}
			}
			break;
		case GROUP_SHARE:
			if (shareEnabled) {
				intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String text = getNowPlayingText(audioItem);
						// When the item gives no text, the listening_to string is filled with the
						// app name instead.
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AdConfig.getAppName(this, appNameRes));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// The item is stored before showDialog because onPrepareDialog reads
					// pendingTrackInfoItem to choose the kind of lookup.
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;

		// Play and play-from-beginning both go through playTrack.
		case GROUP_PLAY_ITEM:
		case GROUP_PLAY_FROM_BEGINNING:
			playTrack(index);
			getEventType();
			getActivityTitleForAnalytics();
			break;
		case GROUP_PAUSE_ITEM:
			// Pause and stop act only when the service holds this list and the index is its
			// current track; any pending resume and retry count are reset first.
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setResumePending(false);
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case GROUP_STOP_ITEM:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setResumePending(false);
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case GROUP_RESTART_ITEM:
			if (audioService != null && playlist != null) {
				boolean needNotify = false;
				boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				// Restarting the track that is playing seeks to 0 and zeroes its cached size; for
				// any other track only the cached size is zeroed, and only when the cache service
				// is bound.
				if (playlistMatches && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(index), 0);
					}
					needNotify = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(index), 0);
					needNotify = true;
				}
				if (needNotify) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case GROUP_DOWNLOAD_ITEM:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						// A bound cache service queues the download directly; otherwise a DOWNLOAD
						// intent starts the cache service with AUTOPLAY false.
						if (cacheService != null) {
							cacheService.enqueueDownload(playlistItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev455392.app946063.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;

		case GROUP_CANCEL_DOWNLOAD_ITEM:
			if (playlist != null && cacheService != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					cacheService.cancelDownload(playlistItem.uri);
				}
			}
			break;

		case GROUP_DELETE_DOWNLOAD_ITEM:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(playlistItem.uri);
					} else {
						intent = new Intent("com.mivorio.dev455392.app946063.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", playlistItem.uri);
						startService(intent);
					}
				}
			}
			break;

		case GROUP_AUTOPLAY_ITEM:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				// Download then play: builds a PendingIntent that plays this index in
				// AudioService. It carries the playlist id, the manager prefix, the title when
				// present, and a PendingIntent that reloads the saved playlist. It is handed to
				// the cache service along with the download.
				if (playlistItem != null && playlistItem.isDownloadable()
						&& !playlistItem.type.isLiveStream()) {
					int requestCode;
					// Each PendingIntent gets a fresh request code from IdGenerator, so it is not
					// matched with an earlier one for the same component.
					requestCode = IdGenerator.next();
					Playlist activePlaylist = playlist;

					Intent playIntent = new Intent("com.mivorio.dev455392.app946063.audio.action.PLAY",
									null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE",
							POSITION_ON_DEVICE);
					if (activePlaylist != null) {
						playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_ID", activePlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_MANAGER_PREFIX",
							Audio505253_PlaylistManager.getPrefix());

					String itemTitle = playlistItem.title;
					boolean hasTitle = itemTitle != null && !itemTitle.isEmpty();

					if (hasTitle) {
						playIntent.putExtra("com.mivorio.dev455392.app946063.extra.TITLE", itemTitle);
					}
					Intent loadAudioIntent = Audio505253_PlaylistManager.createLoadIntent(
							this, "Audio505253_playlist.json");
					PendingIntent pendingLoadIntent = PendingIntent.getService(
						this, IdGenerator.next(), loadAudioIntent, 0);
					playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYLIST_LOAD_INTENT",
							pendingLoadIntent);
					// A null PendingIntent leads to the "unable to start" toast instead of a
					// download.
					PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pi != null) {
						if (cacheService != null) {
							cacheService.downloadItem(playlistItem.uri, false, true, pi);
						} else {
							intent = new Intent("com.mivorio.dev455392.app946063.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev455392.app946063.extra.AUTOPLAY_INTENT", pi);
							startService(intent);
						}
						getEventType();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}


	/**
	 * Also stores the text in statusText, which later checks compare with no_track. The view is
	 * looked up lazily because onStop and playTrack drop the cached reference.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}

	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Builds a playlist from the expander without the resource arrays and publishes it as the
	 * manager's current playlist. It then asks the manager to expand it from the four resource
	 * arrays and save the result to the JSON file. The refresh animation runs until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent(
				"com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio505253_PlaylistManager.class);
		Playlist.PlaylistExpander expander;
		expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio505253/playlist_1";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio505253_PlaylistManager.setCurrentPlaylist(newPlaylist);
		managerIntent.putExtra(
			"com.mivorio.dev455392.app946063.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio505253_track_files);
		managerIntent.putExtra(
			"com.mivorio.dev455392.app946063.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio505253_track_titles);
		managerIntent.putExtra(
			"com.mivorio.dev455392.app946063.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio505253_track_descriptions);
		managerIntent.putExtra(
			"com.mivorio.dev455392.app946063.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio505253_track_types);
		managerIntent.putExtra(
			"com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME",
			"Audio505253_playlist.json");
		managerIntent.putExtra(
			"com.mivorio.dev455392.app946063.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(managerIntent);
		startRefreshAnimation();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream; each failure shows its own toast. On success it starts
	 * SetRingtoneService with the item, the playlist folder and the sound type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		boolean externalMounted = isExternalStorageMounted();
		if (externalMounted) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index)
						? playlist.getItem(index) : null;
				if (item != null) {
					boolean isLive = item.type.isLiveStream();
					if (isLive) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are allowed on any device; a ringtone needs
					// telephony, and otherwise the wifi-only toast is shown.
					if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * These have to equal the literal cases 1, 2 and 3 in setSoundWithPermission and the GROUP_
	 * values used with them.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Sets the sound for pendingTrackIndex, saved before the request, and only when the first
	 * result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every code, including those passed to super, so a later result cannot reuse
		// the track.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports that there
	 * is none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(
				Context.TELEPHONY_SERVICE);
		boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Stores the request, then offers the system MANAGE_WRITE_SETTINGS screen for this package;
	 * onActivityResult handles its return under code 50.
	 */
	private void requestWriteSettings(int reason, int index) {
		pendingPermissionRequest = reason;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev455392.app946063"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Any type other than alarm, notification or ringtone throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int textId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			textId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			textId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			textId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String result = getString(textId);
		return result;
	}

	/**
	 * Groups for play, pause, download and similar actions; none of them is added in
	 * onCreateItemContextMenu, but onContextItemSelected handles them.
	 */
	private static final int GROUP_CANCEL_DOWNLOAD_ITEM = 13;
	private static final int GROUP_DOWNLOAD_ITEM = 12;
	private static final int GROUP_DELETE_DOWNLOAD_ITEM = 19;
	private static final int GROUP_AUTOPLAY_ITEM = 11;
	private static final int GROUP_PLAY_ITEM = 14;
	private static final int GROUP_PAUSE_ITEM = 16;
	private static final int GROUP_STOP_ITEM = 17;
	private static final int GROUP_RESTART_ITEM = 18;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_PLAY_FROM_BEGINNING = 15;

	private static boolean isExternalStorageMounted() {
		boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return result;
	}

	private void startRefreshAnimation() {
		// without a refresh item yet, the animation is started once the menu is created
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		// Ends true only when the menu item did not exist yet, so onCreateOptionsMenu starts the
		// animation later; the flag is also saved across recreation.
		refreshSpinning = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives; onStop unbinds when either is set, so a bind still pending is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * On connection it refreshes the controls, restarts the blinking if this list is paused, then
	 * reconciles the playlists and runs any pending autoplay. The indicators are updated last,
	 * because the service can be the source of the modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				switch (state) {
				case Paused:
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this screen's list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				} else {
					// When the service holds the same playlist, this screen and the adapter switch
					// to the service's instance, so both work on one object.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// autoPlayTrack takes priority over autoPlayPending; both are cleared once they
				// are used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Selects audio_cache.dat as the current key, then loads this screen's Audio505253_cache.dat
	 * and merges it into the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentKey("audio_cache.dat");
			String cachePath = "Audio505253" + "_cache.dat";
			cacheService.loadAndMerge(cachePath);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	private AudioCacheService cacheService;

	/**
	 * Looks the seek bar up again on each call. When the service holds this list and a track is
	 * loaded, the seek bar range, time labels and title follow the service; otherwise everything
	 * resets to 0:00 and no_track. The title is replaced only when it is missing or shows
	 * no_track, so other text stays.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String time = "0:00";
					// -1 from the service means no position, and the label shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormat.format(pos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormat.format(duration);
					} else{
						time = "0:00";
					}
					setTotalTime(time);
					if (audioService.isPlaying()) {
						// progressUpdater then posts itself again every 1000 ms while the service
						// is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks only when the service holds this list, but the label follows
				// the drag whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								String time = TimeFormat.format(progress);
								setCurrentTime(time);
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each tick swaps the current-time label between visible and invisible; stopBlinking stops the
	 * timer and leaves the label visible.
	 */
	BlinkTimer blinker = new BlinkTimer(new Runnable() {
		boolean blinkVisible = false;
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Repeats every 1000 ms while the service plays; -1 is written to the seek bar as it is, and
	 * the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String time = TimeFormat.format(pos);
						setCurrentTime(time);
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Publishes the playlist as the manager's current one before starting SAVE, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.action.SAVE",
				null, this, Audio505253_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app946063.PlaylistManager.extra.FILENAME",
				"Audio505253_playlist.json");
		Playlist playlistPending = playlist;
		Audio505253_PlaylistManager.setCurrentPlaylist(playlistPending);
		startService(intent);
	}

	/**
	 * One of the two buttons is visible at a time: pause only when playingNow is true and the
	 * service holds this list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playingNow) {
		boolean show = playingNow && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks only that the service holds this same playlist, not whether it is actually playing,
	 * paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean result = audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist());
		return result;
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves this list's cursor, gets the item through the adapter, and, when both the item and the
	 * service exist, hands the list to the service and starts the play intent. Without them
	 * nothing plays, but the cursor has still moved.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
			audioItem = (AudioItem) audioListAdapter.getItem(index);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumePending(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev455392.app946063.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropped so the next title update looks the view up again. Binding with the play
			// intent is needed when no connection exists yet; otherwise the controls are refreshed
			// at once.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Reads listIndex, written by saveListState, from the activity's own preferences, and scrolls
	 * to that row (0 when none is stored).
	 */
	private void restoreScrollPosition() {
		int index = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * File that holds the shuffle and repeat modes; it is separate from getPreferences, which
	 * holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences result =
			getSharedPreferences("com.mivorio.dev455392.app946063.AudioActivity",
					MODE_PRIVATE);
		return result;
	}

	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";

	/**
	 * Stores the first fully visible row (0 when none is visible), plus the playlist's playback
	 * state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio505253_activity_title);
	}

	private Playlist.RepeatMode readRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode result =
				prefs != null
					? Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
						: null;
		return result;
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = navigationHelper.isReachable(this, "material");
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * A swatch of -1 leaves the control bar's background as it is; textColor then sets the tints
	 * through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * handled stays false for the shuffle items, so super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The list position is saved first so the scroll can be restored once the expanded list
		// arrives.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventType();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Prefers the service's now-playing text, plus the URI for URL items; without a loaded
		// track it uses this list's current item. An empty result becomes the app-name text.
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))){
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = getNowPlayingText(audioItem);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AdConfig.getAppName(this, appNameRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set; an animation asked for before
	 * the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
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

	/**
	 * For expandable lists the manager's stored status is read again: EXPANDED triggers a new
	 * expansion, and SAVED reloads with a maximum age of 86,400,000 ms, one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			PlaylistStatus status;

			AdHelper.refresh();
			status = Audio505253_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMS = 1000L * 60L * 60L * 24L;
				loadPlaylist(maxAgeMS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Marks that state is being kept for a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Inflates the control stub, wires the buttons, sets up the list and restores the dialog and
	 * refresh state. Then it gets a playlist: if the manager is idle, expandable lists load from
	 * JSON and others are built from resources at once. If the manager is busy, the list arrives
	 * later by broadcast and only the refresh state is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio505253_activity_title);

		// Inflated here so that the lookups below find the control buttons.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; a value other than -1 is kept.
		if (appNameRes == -1) {
			appNameRes = AdConfig.getAppNameRes(this);
		}

		boolean showingDialog;
		if (savedInstanceState != null) {
			showingDialog = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = showingDialog;
			lastBadStreamUrl = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(
			 STATE_GETTING_TRACK_INFO);
			// A lookup still in progress counts as a dialog being shown, so the playlist load
			// below uses a maximum age of 0.
			if (pendingTrackInfoItem != null) {
				showingDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(
			 STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(
			  STATE_PLAYLIST_EXPANDABLE);
		} else {
			showingDialog = false;
		}

		Intent intent = getIntent();

		if (intent != null && savedInstanceState == null) {
			// -1 means no autoplay; a track index is played once the service is bound or the
			// adapter is refreshed. A recreation leaves it unread, so it does not play the track
			// again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If a load or expansion is already running, this instance does not start another and
		// waits for its broadcast.
		boolean canLoadFromJson = !Audio505253_PlaylistManager.isLoadingOrExpanding(this);

		if (canLoadFromJson) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio505253_track_types,
				R.array.Audio505253_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 when a dialog is being restored, otherwise 86,400,000 ms, one day.
				long maxAgeMS = showingTrackInfo || showingDialog ? 0
					:	 1000L * 60L * 60L * 24L;
				loadPlaylist(maxAgeMS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio505253/playlist_1";
				expander = expander.fromResources(this,
						R.array.Audio505253_track_files,
						R.array.Audio505253_track_titles,
						R.array.Audio505253_track_descriptions,
						R.array.Audio505253_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshPlaylistAdapter();
			}
		} else {
			// After recreation the bundle has already restored these flags, so they are computed
			// only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio505253_track_types,
					R.array.Audio505253_track_files);
			}
			if (Audio505253_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, with repeat-off
	 * for any unlisted mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				MenuItem selectedShuffleMenuItem = shuffleSubMenu.findItem(
						(playlistMode == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on));

				if (selectedShuffleMenuItem != null) {
					selectedShuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int subMenuId = 0;
				switch (repeatMode) {
				case OFF:
					subMenuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subMenuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subMenuId = R.id.repeat_mode_all;
					break;
				default:
					subMenuId = R.id.repeat_mode_off;
				}
				MenuItem selectedRepeatMenuItem = repeatSubMenu.findItem(subMenuId);

				if (selectedRepeatMenuItem != null) {
					selectedRepeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private boolean shareMenuEnabled = true;

	/**
	 * Creates the adapter once and afterwards only swaps its playlist; then restores the scroll
	 * position and runs any pending autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			PlaylistAdapter audioListAdapter =
					new PlaylistAdapter(this,
							this, this,
							playlist, R.layout.audio_list_row_audio505253);
			recyclerView.setAdapter(audioListAdapter);
		} else {
			PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.isSameAs(
						audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another list, so
				// it does not interrupt this list; the pending flags are cleared even when nothing
				// plays.
				if (audioService.isStopped()
						|| ((audioService.isPaused()) && !playlistMatches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playlistMatches = playlist.isSameAs(
						audioService.getPlaylist());
				if (audioService.isStopped()
						|| ((audioService.isPaused()) && !playlistMatches)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the pending lookup item, the dialog fields, the refresh flags and the title text that
	 * onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadStreamUrl);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog and written only while it is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollingView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollingView != null) {
				trackInfoScrollY = scrollingView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Fills the info dialog's views from the track info fields while the dialog is showing.
	 */
	void populateTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (text != null) {
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_has_no_title);
				text.setText(title);
			}
			View artistLabel;
			View divider;
			TextView textView;
			// Each section (artist, album, year, stream stats, description) shows its heading,
			// divider and text only when its field is non-empty, and hides all three otherwise.
			artistLabel = trackInfoView.findViewById(R.id.artist_heading);
			divider = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			String trackInfoArtist = this.trackInfoArtist;
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistLabel != null) {
					artistLabel.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistLabel != null) {
					artistLabel.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			View albumLabel;
			albumLabel = trackInfoView.findViewById(R.id.album_heading);
			divider = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			String trackInfoAlbum = this.trackInfoAlbum;
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumLabel != null) {
					albumLabel.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumLabel != null) {
					albumLabel.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			}
			View yearLabel;
			yearLabel = trackInfoView.findViewById(R.id.year_heading);
			divider = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			String trackInfoYear = this.trackInfoYear;
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearLabel != null) {
					yearLabel.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearLabel != null) {
					yearLabel.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			View shoutcastLabel;
			shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			String trackInfoShoutcast = this.trackInfoShoutcast;
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastLabel != null) {
					shoutcastLabel.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastLabel != null) {
					shoutcastLabel.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			}
			String trackInfoDescription;
			View descriptionLabel;
			descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
			divider = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			trackInfoDescription = this.trackInfoDescription;
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionLabel != null) {
					descriptionLabel.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the new text has been laid out; it
						// happens only when a description is shown.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionLabel != null) {
					descriptionLabel.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			}
		}
	}

	/**
	 * Runs for these ids each time showDialog is called: the info dialog is filled from the
	 * fields, and the progress dialog starts a lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			populateTrackInfoViews();

		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Live streams are looked up remotely unless their URL equals lastBadStreamUrl, in which
			// case empty info is shown at once. Assets are opened relative to the playlist folder,
			// for example folder "a" and URI "b.mp3" give "a/b.mp3". Other items are read as
			// files.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String streamUrl = item.uri;
					if (differsFromLastBad(streamUrl)) {
						pendingTrackInfoItem = item;
						Audio505253_RemoteInfoCallback callback = new Audio505253_RemoteInfoCallback(this, item);
						RemoteInfoTask task;
						task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{streamUrl});
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					Audio505253_LocalLoadCallback callback = new Audio505253_LocalLoadCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						String assetPath = null;
						try {
							assetPath = item.uri;
							// A list still loading, as after a recreation, has the screen's folder.
							String folder = playlist != null ? playlist.folder : "Audio505253/playlist_1";
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor assetDescriptor =
								getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{assetDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio505253_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Posting this with no pending item shows the track-info failure toast instead of a lookup.
				if (handler != null) {
					handler.post(new Audio505253_NoTrackRunnable(this));
				}
			}
		}
	}

	/**
	 * The info dialog keeps trackInfoView for populateTrackInfoViews, and OK or cancel clears
	 * showingTrackInfo so it is not restored. Any other id goes to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder;
			builder = new android.support.v7.app.AlertDialog.Builder(this);
			result = builder.setTitle(R.string.track_info_dialog_title).
					 setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case DIALOG_GET_TRACK_INFO:
			result = new ProgressDialog(this);
			ProgressDialog pd = (ProgressDialog) result;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling stops the running lookup and removes the dialog so it is built fresh next
			// time; with no task running, nothing is done.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					InfoTask taskPending = trackInfoTask;
					if (taskPending != null) {
						taskPending.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;

		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * Item whose info is being fetched; saved as a Parcelable across recreation and cleared when a
	 * lookup finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Binds AudioService with a START intent unless a bind exists or is pending, registers the
	 * three local receivers, then refreshes the controls, which show no_track until the service
	 * connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The serviceBinding check keeps a second bind from being made while the first is still
		// connecting.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev455392.app946063.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev455392.app946063.extra.PLAYER_TYPE",
					POSITION_ON_DEVICE);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			final String[] RECEIVED_ACTIONS = {
					"com.mivorio.dev455392.app946063.broadcast.STATE_CHANGED",
					"com.mivorio.dev455392.app946063.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"com.mivorio.dev455392.app946063.broadcast.POSITION_CHANGED",
					"com.mivorio.dev455392.app946063.broadcast.TRACK_CHANGED",
					"com.mivorio.dev455392.app946063.broadcast.ERROR",
			};
			IntentFilter filter = new IntentFilter(RECEIVED_ACTIONS[0]);
			for (int i = 1; i < RECEIVED_ACTIONS.length; i++) {
				String action = RECEIVED_ACTIONS[i];
				filter.addAction(action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final String[] RECEIVED_ACTIONS = {
					"com.mivorio.dev455392.app946063.SetRingtoneService.RINGTONE_SET",
					"com.mivorio.dev455392.app946063.SetRingtoneService.ERROR",
			};
			IntentFilter filter = new IntentFilter(RECEIVED_ACTIONS[0]);
			for (int i = 1; i < RECEIVED_ACTIONS.length; i++) {
				String action = RECEIVED_ACTIONS[i];
				filter.addAction(action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final String[] RECEIVED_ACTIONS = {
				"com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_LOADED",
				"com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
				"com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_SAVED",
				"com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
				"com.mivorio.dev455392.app946063.Audio505253.PlaylistManager.broadcast.ERROR"};
			IntentFilter filter = new IntentFilter(RECEIVED_ACTIONS[0]);
			for (int i = 1; i < RECEIVED_ACTIONS.length; i++) {
				String action = RECEIVED_ACTIONS[i];
				filter.addAction(action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before the connection arrives, so it resets the controls; onServiceConnected fills
		// them in later.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers and drops the cached views that are looked up
	 * again later.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio505253_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// onServiceConnected starts the blink again after the next start if playback is paused.
		stopBlinking();
	}

	/**
	 * Cancels a running lookup and clears the pending item and the service reference before the
	 * base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}
}
