/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. It
 * reports each outcome through in-process local broadcasts. It also keeps a status string in
 * SharedPreferences, so other components can poll it through the static readers. LOAD reads a
 * playlist file into the static current playlist; EXPAND builds a larger playlist from four
 * string-array resources on top of that current playlist and may save it; SAVE writes the current
 * playlist to an app-private file. EXPAND and SAVE therefore need an earlier LOAD or EXPAND to
 * have set the current playlist. CANCEL is caught on the main thread in onStartCommand, which sets
 * volatile flags that the running job checks afterwards.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio491487_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the persisted status, read by broadcastError and onDestroy; volatile
	 * because the worker thread writes it while main-thread callbacks read it.
	 */
	private volatile PlaylistManagerStatus    status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * The file and expander of the job in progress are kept in fields so that onStartCommand and
	 * onDestroy, on the main thread, can cancel them while the worker is still using them.
	 */
	private volatile Playlist.PlaylistFile     playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent; this class never sets it back to false, so it is seen by every
	 * later job this instance handles.
	 */
	private volatile boolean                  cancelled;
	/**
	 * Delivers broadcasts only inside the app's own process; assigned in onCreate, before any
	 * intent is handled.
	 */
	private LocalBroadcastManager             broadcaster;

	private static final String MACHINE_NAME         = "Audio491487";
	private static final String MANAGER_NAME = "com.elsaria.mashup.Nunavut_Culture." + MACHINE_NAME + ".PlaylistManager";

	/**
	 * Shared by all intents and service instances in the process; LOAD and EXPAND replace it and
	 * SAVE reads it.
	 */
	private static       Playlist currentPlaylist    = null;

	private static final String PACKAGE = "com.elsaria.mashup.Nunavut_Culture";

	/**
	 * Puts a max age of 0 in the intent, which turns off the age check in loadPlaylist, so a file
	 * of any age is accepted; without the extra the handler would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio491487_PlaylistManager.class);
		intent.putExtra( EXTRA_FILENAME, filename);
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns a playlist only when the file was read, is neither cancelled nor FAILED, and passes
	 * the age check. Every other outcome returns null and records the reason in the status: STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Context context = this;
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				playlistFile.load(context, filename);
				// A cancelled load leaves playlist null and keeps the status set before the call; a
				// FAILED one leaves it null with ERROR_LOADING. The caller then broadcasts NOT_LOADED
				// with that status.
				if (!playlistFile.isCancelled()) {
					if (playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
						// Example: a timestamp 90,000,000 ms before now with a max age of
						// 86,400,000 gives an age of 90,000,000 and STALE; with a max age of 0 the
						// same file is accepted.
						long age = now - playlistFile.timestamp;
						// A positive max age rejects playlists that are too old or dated in the future
						if (0 < maxAgeMillis && (age < 0 || age > maxAgeMillis)) {
							setStatus(PlaylistManagerStatus.STALE);
						} else {
							playlist = new Playlist(playlistFile, this);
							setStatus(PlaylistManagerStatus.FRESH);
							// AudioService is told here, before onHandleIntent sends the LOADED
							// broadcast.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the string that setStatus persisted. An absent key gives UNKNOWN, and a stored name
	 * that is not a PlaylistManagerStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(Audio491487_PlaylistManager.SHARED_PREFERENCES_KEY)) {
				String statusString = prefs.getString(Audio491487_PlaylistManager.SHARED_PREFERENCES_KEY, result.name());
				result = PlaylistManagerStatus.valueOf(statusString);
			}
		}
		return result;
	}
	/**
	 * EXPANDING counts as loading too, so callers polling this also wait out an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistManagerStatus status = readStatus(context);
		if (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistManagerStatus status = readStatus(context);
		if (status == PlaylistManagerStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistManagerStatus status = readStatus(context);
		if (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

	public Audio491487_PlaylistManager() {
		super("Audio491487_PlaylistManager");
	}

	public static String getActionPrefix() {
		return MANAGER_NAME + ".";
	}
	private static final String ACTION_LOAD  = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL= getActionPrefix() + "action.CANCEL";

	protected static final String BROADCAST_ERROR            = getActionPrefix() + "broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_SAVED   = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME               = PACKAGE + "." + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID          = PACKAGE + "." + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = PACKAGE + "." + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = PACKAGE + "." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = PACKAGE + "." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_STATUS               = PACKAGE + "." + "PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = PACKAGE + "." + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS      = PACKAGE + "." + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String SHARED_PREFERENCES_KEY = "STATUS";

	/**
	 * Writes the playlist to an app-private file, replacing earlier contents, and broadcasts
	 * PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or any IOException
	 * ends in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Context context = this;
		if (null != playlist && null != filename && ! "".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null == playlistFile) {
				return;
			}
			try {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.WRITING;
				DataOutputStream dataOutputStream = null;
				try {
					// The buffered stream is flushed and closed in the finally block even when
					// write throws; the IOException is rethrown, so the outer catch skips the
					// SAVED lines.
					dataOutputStream = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistFile.write(dataOutputStream);
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
				} catch (IOException e) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
					throw e;
				} finally {
					if (null != dataOutputStream) {
						try {
							dataOutputStream.flush();
						} catch (IOException e1) {
							throw e1;
						} finally {
							dataOutputStream.close();
						}
					}
				}
				setStatus(PlaylistManagerStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(Audio491487_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio491487_PlaylistManager.EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				// This return keeps a successful save from falling through to the ERROR_SAVING
				// lines below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns; the
	 * field is set as well, so broadcasts can read the status without going to the preferences.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(SHARED_PREFERENCES_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status must be set before the call, because its name is sent as the error reason;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastMessage = new Intent();
		broadcastMessage.setAction(BROADCAST_ERROR);
		broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMessage.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastMessage.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastMessage);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap; each
	 * branch first sets a busy status that pollers can see.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename   = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age defaults to 24*60*60*1000 = 86,400,000 ms, one
				// day.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (null != filename && ! "".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked again after the blocking load, because a CANCEL may
					// arrive on the main thread while the file is read; a cancel overrides both
					// success and failure.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (null != loadedPlaylist) {
							Playlist playlist = loadedPlaylist;
							if (null != playlist) {
								Intent broadcastMessage = new Intent();
								broadcastMessage.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist get the new one.
								setCurrentPlaylist(playlist);
								broadcastMessage.putExtra(EXTRA_FILENAME, filename);
								broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastMessage);
							}
						} else {
							Intent broadcastMessage = new Intent();
							broadcastMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, as
							// loadPlaylist left it.
							broadcastMessage.putExtra(EXTRA_STATUS, status.name());
							broadcastMessage.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastMessage);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename skips loading altogether.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// A missing resource id extra reads as 0, which is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the save extra true
				// savePlaylist is still called and ends in ERROR_SAVING; an empty filename turns
				// saving off.
				final boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				Playlist playlist = getCurrentPlaylist();
				if (null != playlist) {
					String playlistId = playlist.id;
					if (! cancelled) {
						Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (null != playlistExpander) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								playlistExpander.category = playlist.category;
								playlistExpander.language = playlist.language;
								playlistExpander.version = playlist.version;
								playlistExpander.source = playlist.source;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					// Checked after the expansion attempt, so a cancel that arrives mid-expand
					// gives CANCELLED_EXPANDING even if a playlist was built.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						// The listener is given the expanded playlist, which is also stored as
						// current just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (null != expandedPlaylist) {
							Intent broadcastMessage = new Intent();
							broadcastMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastMessage);
						}
						// Saving comes after the EXPANDED broadcast, so listeners get EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so a LOAD has to come
					// first.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist goes straight to ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job already
	 * running on the worker instead of waiting behind it. The intent is still passed to super, so
	 * it later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != playlistFile) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (null != playlistExpander) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * While a save is in progress the file's state is left alone, so the write is not marked
	 * cancelled. Otherwise a file still READING or WRITING is marked CANCELLED, and a PENDING or
	 * RUNNING expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (PlaylistManagerStatus.SAVING != status) {
			if (null != playlistFile) {
				if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.READING || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.WRITING) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
			}
		}
		if (null != playlistExpander) {
			if (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

}
