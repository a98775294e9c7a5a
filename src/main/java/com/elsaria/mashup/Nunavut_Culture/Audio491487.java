/*
 * Shows one audio playlist in a RecyclerView and drives playback through two bound services:
 * AudioService plays the tracks and AudioCacheService tracks downloaded copies. onCreate either
 * builds the playlist directly from four resource string arrays or, when the playlist is
 * expandable, asks Audio491487_PlaylistManager to load it. The manager answers with local
 * broadcasts, which PlaylistManagerReceiver turns into a new playlist field; that playlist is then
 * handed to the playback service through updateServicePlaylist. onStart binds both services and
 * registers three local receivers, and onStop saves, unbinds and unregisters, so broadcasts reach
 * this screen only between those two calls. Shuffle and repeat modes live in a named preferences
 * file and are reapplied to every playlist this screen builds or receives.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.ArrayList;

/**
 * Handles clicks on the control buttons itself, and receives track taps and context-menu
 * population from PlaylistAdapter. The adapter is built in refreshPlaylistView with this activity
 * passed as the context and as both listeners.
 */
public class Audio491487 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Created in onCreate. layoutManager also supplies the first fully visible row, which
	 * savePlaybackPosition stores under "listIndex" and refreshPlaylistView scrolls back to.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist this screen shows. It is replaced whenever the manager broadcasts a loaded or
	 * expanded list. After onServiceConnected finds the service playing the same list, it becomes
	 * the very object the service holds, so index changes are shared.
	 */
	private Playlist playlist;
	private AudioCacheController pendingLoad;
	/**
	 * Set in onServiceConnected and never cleared here. serviceBound is the flag that says whether
	 * the binding is live, while this reference may still point at the last connected service.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects. It is read from the background thread by
	 * RefreshCacheStateTask and from menu handlers, which fall back to sending intents when it is
	 * null.
	 */
	private AudioCacheService audioCacheService;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The trackInfo strings hold the text for the track info dialog (id 2). showTrackInfo fills
	 * them, onPrepareDialog displays them, and they survive rotation through onSaveInstanceState
	 * and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private String statusText;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState, reset to 0
	 * for each new dialog, and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Written by the stream-metadata success callback and read by isNewBadHtml. The live-stream
	 * branch of onPrepareDialog compares a stream's file name against it to decide whether to
	 * fetch metadata again.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist is filled by the playlist manager rather than built from resource
	 * arrays. It controls loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing the first track once both the playlist and the service exist. It is
	 * consumed and cleared by refreshPlaylistView or onServiceConnected.
	 */
	private boolean autoPlayPending;
	/**
	 * The refresh menu item, or null when the menu has not been created or has no refresh action.
	 * showRefreshProgress and hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshItem;
	private boolean retainingInstance;
	/**
	 * pendingItem is the track whose info is being fetched, and pendingTask is the running lookup.
	 * Both are cleared by showTrackInfoRunnable, and the progress dialog's cancel listener uses
	 * them to cancel the task.
	 */
	AudioItem pendingItem = null;
	TrackInfoTask pendingTask = null;
	/**
	 * Resolved once through DisplayNames in onCreate. It is used for the fallback share text when
	 * no track text is available.
	 */
	int defaultNameId = -1;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. refreshInProgress remembers
	 * that a spinner should be shown once that item exists; it is saved under
	 * "StartProgressWhenActionReady".
	 */
	private boolean needRefreshAction;
	private boolean refreshInProgress;
	/**
	 * Parks a sound request while permission prompts are open; -1 means none. Codes 1, 2 and 3
	 * stand for ringtone, notification and alarm, the same numbers as the context-menu groups and
	 * the permission request codes.
	 */
	private int pendingRequestCode = -1;
	private int pendingPlaylistIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
	 * and cancel handlers, and restored in onCreate so that a recreated activity reloads without a
	 * cache age limit.
	 */
	boolean showingTrackInfo;
	private static boolean enabled = true;
	private LocalBroadcastManager localBroadcastManager;
	private boolean serviceBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from a bindService call until onStop. onStart checks it alongside serviceBound so a
     * connection still pending is not bound a second time.
     */
    private boolean serviceBinding = false;
	/**
	 * One Toast reused by showToast, so quick successive messages replace the text instead of
	 * queueing separate toasts.
	 */
	private Toast toast = null;
	/**
	 * These flags gate which context-menu entries populateContextMenu adds, and
	 * onContextItemSelected checks them again before acting. allowShareAction decides whether the
	 * toolbar share item is shown.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean allowShareAction = true;
	/**
	 * Track position from the "AutoPlayTrack" intent extra, or -1 for none. It takes precedence
	 * over autoPlayPending and is cleared after its first use.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;
	/**
	 * primaryColor and accentColor are the tints for the controls. applyThemeColor recomputes them
	 * from the toolbar theme or from the swatch colour.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private boolean cacheServiceBound;
	private boolean blinkVisible = false;
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Background pass that reconciles cache entries with files and playback state. It starts after
	 * the cache service connects and is cancelled in onStop.
	 */
	private RefreshCacheStateTask cacheStateTask;
	/**
	 * Created with the activity, so it posts to the main thread's looper. Dialog and track-info
	 * work is routed through it from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Builds share text as the title followed by a bracketed list of album, year and original
	 * title, each included only when non-empty. For example, title "T", album "A", year "Y" and no
	 * original title give "T (A, Y)". A remote item then gets " " and its file name appended. An
	 * item without a title uses its file name alone, and a null item yields an empty string. The
	 * result is always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if ((item) != (null) && (item.title) != (null) && (item.title.length()) > (0)) {
			nowPlayingText = (item.title);
			String albumName = item.album;
			String year = item.year;
			String originalTitle = item.originalTitle;
			boolean hasAlbum = false;
			if (albumName != null && albumName.length() > 0) {
				hasAlbum = true;
			}
			boolean hasYear = false;
			if (year != null && year.length() > 0) {
				hasYear = true;
			}
			boolean hasOriginalTitle = false;
			if (originalTitle != null && originalTitle.length() > 0) {
				hasOriginalTitle = true;
			}
			// The bracket is added only when at least one of the three parts exists, so a bare
			// title stays "T" with no empty "()".
			if (hasAlbum || hasYear || hasOriginalTitle) {
				nowPlayingText += " (";
				if (hasAlbum) {
					nowPlayingText += albumName;
					if (hasYear) {
						nowPlayingText += ", " + year;
					}
					if (hasOriginalTitle) {
						nowPlayingText += (", ") + (originalTitle);
					}
				} else if (hasYear) {
					nowPlayingText += year;
					if (hasOriginalTitle) {
						nowPlayingText += (", ") + (originalTitle);
					}
				} else if (hasOriginalTitle) {
					nowPlayingText += originalTitle;
				}
				nowPlayingText += (")");
			}
			// Remote items also carry their source name, so the shared text points at where the
			// audio comes from.
			if (item.isRemote()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += (item.fileName);
			}
		} else if ((item) != (null) && (item.fileName) != (null) && (item.fileName.length()) > (0)) {
			nowPlayingText = (item.fileName);
		}
		return getString(R.string.listening_to, nowPlayingText);
	}
	/**
	 * Bound from onStart and playTrackAt. Once connected, it reconciles the screen's playlist with
	 * whatever the service already holds and runs any pending autoplay.
	 */
	private ServiceConnection playbackServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a LocalBinder wrapping the service, which only works because the
			// service runs in this process.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
            // A paused track of this playlist makes the elapsed time blink, in the same way the
            // Paused broadcast does.
            if ((audioService != null) && isPlayingThisPlaylist(
				) && (audioService.getState()) == AudioService.State.Paused
				) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
				// A service with no playlist simply takes this one. setResumeOnStart(false) and
				// retryCount 0 are reset each time a playlist is handed over, here and in
				// playTrackAt and the context-menu actions.
				if ((playing) == (null) || (playing.size()) == (0)) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumeOnStart(false);
				} else {
					// When the service already plays the same list, the activity adopts the
					// service's instance and points the adapter at it. Current index and shuffle
					// order are then shared rather than duplicated.
					if ((playlist.isSameAs(playing))) {
						playlist = playing;
						audioService.retryCount = 0;
						audioService.setResumeOnStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ((adapter) != (null)) {
							adapter.setPlaylist(playing);
						}
					}
				}
				// Autoplay waits for this point when onCreate ran before the service existed. An
				// explicit track index wins over the generic first-track request, and both are
				// cleared so autoplay fires only once.
				if ((autoPlayTrack) >= (0)) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed from preferences because the service may have come up with
			// different modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * On connection it points the cache service at the shared cache file, merges any older
	 * per-activity cache file, and then starts RefreshCacheStateTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheServiceBound = true;

			AudioCacheService cache = audioCacheService;
			// If the service holds a map under another file name, that map is stored with
			// putCacheMap and saved before switching, so its entries are not lost. With no current
			// name, setCurrentFile gets true; with no map at all, it gets false.
			String cacheFilename = "audio_cache.dat";
            if ((cacheFilename.length()) > (0)) {
				if ((cache.cacheMap) != (null)) {
					if (!(cacheFilename.equals(cache.currentFilename))) {
						if ((cache.currentFilename) == (null) || (cache.currentFilename.length()) <= (0)) {
							cache.setCurrentFile(cacheFilename, true);
						} else {
							AudioCacheService.putCacheMap(cache.currentFilename, cache.cacheMap);
							cache.saveCache(cache.currentFilename);
							cache.setCurrentFile(cacheFilename, false);
						}
					}
				} else {
					cache.setCurrentFile(cacheFilename, false);
				}
			}

            cache = audioCacheService;
            cacheFilename = "Audio491487_cache.dat";
            // isNotFound means nothing is started when the per-activity file does not exist or is
            // already the current file.
            if ((cacheFilename.length()) > (0) && !(AudioCacheService.isNotFound(cache, cacheFilename)
				) && !(cacheFilename.equals((cache).currentFilename))
				) {
				// Merge the old per-activity cache into the main cache.
				Intent mergeIntent = new Intent(cache, AudioCacheLoader.class);
				mergeIntent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME", cacheFilename);
				mergeIntent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.MERGE_AND_DELETE", true);
				cache.startService(mergeIntent);
			}
			// The task reads activity fields from a background thread; onStop cancels it through
			// cacheStateTask.
			cacheStateTask = new RefreshCacheStateTask();
			cacheStateTask.activity = Audio491487.this;
			cacheStateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// pendingLoad is dropped with the connection, since it belongs to the cache service.
			pendingLoad = null;
		}
	};
	/**
	 * Each run flips currentTimeView between visible and invisible. startBlinking posts the
	 * runnable with the timer's interval, and stopBlinking removes it and forces the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
			if ((currentTimeView) != (null)) {
				currentTimeView.setVisibility(blinkVisible ? (View.VISIBLE) : (View.INVISIBLE));
				blinkVisible = !(blinkVisible);
			}
		}
	});
	/**
	 * Updates the seek bar and elapsed time once a second. It reposts itself only while the
	 * service reports playing, so a pause or stop ends the chain. A position of -1 is passed to
	 * the seek bar as -1 and shown as "0:00".
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((audioService) != (null)) {
				if ((progressBar) != (null)) {

					int currentPositionInMilliseconds = audioService.getCurrentPosition();
					if ((currentPositionInMilliseconds) != (-1)) {
						progressBar.setProgress(currentPositionInMilliseconds);
						setCurrentTimeText(TimeFormatter.format(currentPositionInMilliseconds));
					} else {
						progressBar.setProgress(currentPositionInMilliseconds);
						setCurrentTimeText("0:00");
					}

					if ((audioService.isPlaying())) {
						progressBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Stores the code and index first, because the rationale dialog and onRequestPermissionsResult
	 * read them later. With WRITE_EXTERNAL_STORAGE already granted, code 1, 2 or 3 goes straight
	 * to setAsSound as ringtone, notification or alarm and the pending values are reset. Otherwise
	 * the code is used as the permission request code, so the answer comes back to
	 * onRequestPermissionsResult under the same number.
	 */
	private void handleSoundPermission(int requestCode, int playlistIndex) {
		pendingRequestCode = requestCode;
		pendingPlaylistIndex = playlistIndex;
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED
		)) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if ((shouldShowRationale)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode equals the requestCode argument here, so the
								// system result is matched to the same sound type.
								ActivityCompat.requestPermissions(Audio491487.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining or cancelling resets both values to -1, so a later
								// permission or settings result cannot act on a stale track.
								pendingRequestCode = -1;
								pendingPlaylistIndex = -1;
								return;
							default:
								pendingRequestCode = -1;
								pendingPlaylistIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
						Audio491487.this.pendingRequestCode = -1;
						Audio491487.this.pendingPlaylistIndex = -1;
					}
				});
			} else {
				// Without a rationale to show, the system prompt appears directly. The track
				// position stays in pendingPlaylistIndex for the result callback.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}

		switch (requestCode) {
			case 1:
				setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingPlaylistIndex = -1;
	}

	/**
	 * Sends LOAD to the playlist manager with the JSON file name and a maximum age. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
	 * call expandPlaylist. Callers pass 0 or 86,400,000 ms (24 × 60 × 60 × 1000, one day).
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.action.LOAD", null, this, Audio491487_PlaylistManager.class);
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.PlaylistManager.extra.FILENAME", "Audio491487_playlist.json");
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the dialog fields. When metadata is given and is not the object returned by
	 * StreamMetadata.empty(), the title becomes the item title, two line breaks and the stream's
	 * song title (unless that is empty), and the stream section lists status, current/unique
	 * listeners, peak, max and bitrate on separate lines. Artist, album and year are always set to
	 * "", so onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + nl + nl + metadata.getSongTitle()) : item.title;
			StringBuilder builder = new StringBuilder();
			builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl);
			builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(nl);
			builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(nl);
			builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(nl);
			builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));

			trackInfoShoutcast = builder.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending lookup first, so the progress dialog's cancel listener no longer targets
	 * a finished task. It then posts the rest to the main thread because it is called from task
	 * callbacks. The posted code discards progress dialog 3 and opens info dialog 2 scrolled to
	 * the top.
	 */
	private void showTrackInfoRunnable(final AudioItem item, final StreamMetadata metadata) {
		pendingTask = null;
		pendingItem = null;

		if ((handler) != (null)) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
					Audio491487.this.removeDialog(3);

					showTrackInfo(item, metadata);

					// Scroll back to the top.
					trackInfoScrollY = 0;

					// Show dialog.
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.fileName);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the screen's playlist and the service's. When shuffling, the
	 * service's list reuses the screen's shuffle order if it has one of matching size; otherwise
	 * it reshuffles itself. For example, a 10-entry order is copied onto a 10-item list but a
	 * 12-item list is reshuffled, and an empty list counts as matching. The mode is committed
	 * under PLAYLIST_MODE, and a toast appears only for a non-empty message (the menu paths pass
	 * null).
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode newMode, final String toastMessage) {
		if ((playlist) != (null)) {
			playlist.shuffleMode = newMode;
			if ((newMode) == (Playlist.ShuffleMode.SHUFFLE)) {
				playlist.shuffle();
			}
		}

		Playlist playing = null;
		if ((audioService) != (null)) {
			playing = audioService.getPlaylist();
		}
		if ((playing) != (null)) {
			playing.shuffleMode = newMode;

			if ((newMode) == (Playlist.ShuffleMode.SHUFFLE)) {
				// Reuse this playlist's shuffle order when it fits the playing list.
				boolean isPlaylistGood = ((playlist) != (null) && (playlist.shuffleOrder) != (null));
				boolean isSameSize = isPlaylistGood && (((playing.items) == (null) || (playing.items.size()) == (0) || (playlist.shuffleOrder.size()) == (playing.items.size())));
				if (!(isPlaylistGood) || !(isSameSize)) {
					playing.shuffle();
				} else {
					playing.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
				}
			}
		}

		updateShuffleIndicator(newMode);

		{
			SharedPreferences prefs = getPrefs();
			if ((prefs) != (null)) {
				SharedPreferences.Editor editor = prefs.edit();
				if ((editor) != (null)) {
					editor.putString("PLAYLIST_MODE", newMode.name());
					editor.commit();
				}
			}
		}

		if ((toastMessage) != (null) && (toastMessage.length()) > (0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
	 * primary colour, and ALL_TRACKS the plain icon in the primary colour. The last setColorFilter
	 * call in each case is the one that stays.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if ((indicatorView) != (null)) {
            int color;
			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
					indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
					indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeAttributes.getColor(Audio491487.this, R.attr.colorPrimary));
                    color = primaryColor;
					indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the screen's playlist, redraws the indicator and commits it
	 * under REPEAT_MODE, so getRepeatMode returns it from now on.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastMessage) {

		if ((audioService) != (null)) {
			audioService.setRepeatMode(newMode);
		}
		if ((playlist) != (null)) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);
		{
			SharedPreferences prefs = getPrefs();
			if ((prefs) != (null)) {
				SharedPreferences.Editor editor = prefs.edit();
				if ((editor) != (null)) {
					editor.putString("REPEAT_MODE", newMode.name());
					editor.commit();
				}
			}
		}

		if ((toastMessage) != (null) && (toastMessage.length()) > (0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Puts an empty playlist carrying this path, the modes and this class name as id into the
	 * manager's memory, then sends EXPAND with the resource ids of the four track arrays.
	 * SAVE_AFTER_EXPANDING asks the manager to write the result to the JSON file. The answer
	 * arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both hide the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491487_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio491487/playlist_925701_715535_491487";

		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = (getClass().getName());
		Audio491487_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.elsaria.mashup.Nunavut_Culture.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491487_track_files);
		intent.putExtra("com.elsaria.mashup.Nunavut_Culture.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491487_track_titles);
		intent.putExtra("com.elsaria.mashup.Nunavut_Culture.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491487_track_descriptions);
		intent.putExtra("com.elsaria.mashup.Nunavut_Culture.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491487_track_types);
		intent.putExtra("com.elsaria.mashup.Nunavut_Culture.PlaylistManager.extra.FILENAME", "Audio491487_playlist.json");
		intent.putExtra("com.elsaria.mashup.Nunavut_Culture.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show progress until the expanded playlist is returned.
		showRefreshProgress();
	}

	/**
	 * statusText is recorded even when the view is missing, because it is saved in instance state
	 * and compared against the no_track string elsewhere.
	 */
	private void setTrackTitle(String newTitle) {
		statusText = (newTitle);
		if ((titleView) == (null)) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if ((titleView) != (null)) {
			titleView.setText(newTitle);
		}
	}

	/**
	 * The view is looked up lazily and cached. The same pattern serves the total time and title
	 * views; onStop nulls titleView and progressBar so they are looked up again.
	 */
	private void setCurrentTimeText(final String newTime) {
		if ((currentTimeView) == (null)) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ((currentTimeView) != (null)) {
			currentTimeView.setText(newTime);
		}
	}

	private void setTotalTimeText(final String newTime) {
		if ((totalTimeView) == (null)) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ((totalTimeView) != (null)) {
			totalTimeView.setText(newTime);
		}
	}

	/**
	 * The running flag stops a second call from queueing a second blink callback.
	 */
	private void startBlinking() {
		if ((blinker) != (null)) {
			BlinkTimer timer = blinker;
			if (!(timer.running)) {
				timer.handler.postDelayed(timer.runnable, timer.interval);
				timer.running = true;
			}
		}
	}

	/**
	 * Only acts when currentTimeView has been found; it ends with the time visible so it never
	 * stays hidden after a blink.
	 */
	private void stopBlinking() {
		if ((blinker) != (null) && (currentTimeView) != (null)) {
			BlinkTimer timer = blinker;
			timer.handler.removeCallbacks(timer.runnable);
			timer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if ((progressBar) == (null)) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if ((progressBar) != (null)) {
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service derives for it. RefreshCacheStateTask calls this from its background
	 * thread.
	 */
	private boolean hasCachedFile(String fileName) {
		return (audioCacheService) != (null) && (fileName) != (null) && (fileName.length()) > (0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands a newly received playlist to the service while keeping its place in the currently
	 * playing track. When the service already has a list whose content differs from this screen's
	 * and which isSameAs the new one, the current index is carried over. It keeps the old index if
	 * it still points at the playing item; otherwise it searches the new items, first by equals
	 * and then by file name ignoring case. If the lists are not the same, it returns and the
	 * service keeps its own list.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if ((audioService) != (null) && (newPlaylist) != (null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if ((oldPlaylist) != (null)) {
				Playlist.prepare();
				Playlist current = playlist;
				boolean isSameContent = true;
				// The field comparison covers path, id, update mode, folder, modes, timestamp,
				// source, items and shuffle order. A single difference marks the content as
				// changed and triggers the index carry-over.
				if (current != oldPlaylist) {
					if (current instanceof Playlist) {
						if (!EqualityHelper.areEqual(oldPlaylist.path, current.path) || !EqualityHelper.areEqual(oldPlaylist.id, current.id)
								|| !EqualityHelper.areEqual(oldPlaylist.updateMode, current.updateMode) || !EqualityHelper.areEqual(oldPlaylist.folder, current.folder)
								|| !EqualityHelper.areEqual(oldPlaylist.shuffleMode, current.shuffleMode) || !EqualityHelper.areEqual(oldPlaylist.timestamp, current.timestamp)
								|| !EqualityHelper.areEqual(oldPlaylist.repeatMode, current.repeatMode) || !EqualityHelper.areEqual(oldPlaylist.source, current.source)
								|| !EqualityHelper.areEqual(oldPlaylist.items, current.items) || !EqualityHelper.areEqual(oldPlaylist.shuffleOrder, current.shuffleOrder)) {
							isSameContent = false;
						}
					} else {
						isSameContent = false;
					}
				}
				if (!(isSameContent)) {
					if (!(oldPlaylist.isSameAs(newPlaylist))) {
						return;
					}
					// Example: the old index is 3 and item 3 is what the service plays, so 3 is
					// kept. If that track moved to position 5 in the new list, the equals search
					// finds 5 instead.
					int newIndex = oldPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						newIndex = -1;
						if ((audioItem) != (null)) {
							if ((newPlaylist.items) != (null)) {
								int len = newPlaylist.items.size();
								for (int i = 0; i < len; ++i) {
									if (audioItem.equals(newPlaylist.items.get(i))) {
										newIndex = i;
										break;
									}
								}
							}
							if ((newIndex) == (-1)) {
								String fileName = audioItem.fileName;
								if ((newPlaylist.items) != (null) && (fileName) != (null)) {
									int len = newPlaylist.items.size();
									for (int i = 0; i < len; ++i) {
										if (fileName.equalsIgnoreCase(newPlaylist.items.get(i).fileName)) {
											newIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or one past the new list's end is not applied, and the new
					// list keeps its own current index.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The player state is copied so the new list reports the same playing, paused or
				// stopped state as the old one.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Creates the adapter on first use, or swaps in the current playlist, and scrolls to the row
	 * saved by savePlaybackPosition. Autoplay then runs only when the service is stopped, or
	 * paused on a different list, so a track already playing from this list is not interrupted.
	 * Without a playlist or service, both autoplay flags stay set for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if ((recyclerView) == (null)) {
			return;
		}

		if ((recyclerView.getAdapter()) == (null)) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ((adapter) != (null)) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is this activity's own file, separate from the named file getPrefs
		// returns, and it holds the list position and the saved player state.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ((prefs) != (null)) {
			int listIndex = prefs.getInt("listIndex", 0);
			if ((layoutManager) != (null)) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist) != (null) && (audioService) != (null)) {
			if ((autoPlayTrack) >= (0)) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !(isPlayingThisPlaylist))) {
					playTrackAt(autoPlayTrack);
				}
				// The explicit track request is cleared even when playback was skipped, so it
				// cannot start later.
				autoPlayTrack = -1;

			} else if (autoPlayPending) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !(isPlayingThisPlaylist))) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * This named file holds PLAYLIST_MODE and REPEAT_MODE. Any activity opening the same name
	 * reads the same modes.
	 */
	private SharedPreferences getPrefs() {
		String prefsName = "com.elsaria.mashup.Nunavut_Culture.AudioActivity";
		return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException for a
	 * name not in the enum, so the playlist and service fallbacks are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		{
			SharedPreferences prefs = getPrefs();
			if ((prefs) != (null)) {
				repeatMode = (Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())));
			}
		}
		if ((repeatMode) == (null)) {
			if ((playlist) != (null)) {
				repeatMode = playlist.repeatMode;
			} else if ((audioService) != (null)) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		{
			SharedPreferences prefs = getPrefs();
			if ((prefs) != (null)) {
				shuffleMode = (Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())));
			}
		}
		if ((shuffleMode) == (null)) {
			if ((playlist) != (null)) {
				shuffleMode = playlist.shuffleMode;
			} else if ((audioService) != (null)) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
	 * playlist's player state name and current index. It runs on every onPause and before a
	 * refresh, and commit writes synchronously.
	 */
	private void savePlaybackPosition() {
		if ((layoutManager) != (null)) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ((listIndex) == (-1)) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ((prefs) != (null)) {
				SharedPreferences.Editor editor = prefs.edit();
				if ((editor) != (null)) {
					editor.putInt("listIndex", listIndex);
					if ((playlist) != (null)) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and its playlist isSameAs the one shown. Prev/next,
	 * seek, receivers and button state all key off this.
	 */
	private boolean isPlayingThisPlaylist() {
		return (((audioService) != (null) && (playlist) != (null) && playlist.isSameAs(audioService.getPlaylist())));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio491487_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Its result decides whether a sound request goes straight to handleSoundPermission or first
	 * through requestWriteSettingsPermission.
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite is not available prior to 6.0, and is not
		// needed prior to then either.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Maps the three RingtoneManager types to labels for error toasts. Any other value throws, and
	 * every caller passes one of those three.
	 */
	private String getSoundTypeLabel(int type) {
		int stringId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw (new IllegalArgumentException("Invalid type: " + type));
		}
		return getString(stringId);
	}

	/**
	 * Devices reporting PHONE_TYPE_NONE cannot use a ringtone, so the ringtone menu entry is
	 * hidden and setAsSound refuses it. A missing TelephonyManager counts as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm) == (null) || (tm.getPhoneType()) != (TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Builds the screen in this order: controls, list, restored dialog and status state, autoplay
	 * extra, then the playlist. When the manager is not already loading, an expandable playlist is
	 * requested from it and any other playlist is built here from resources. When it is loading,
	 * this screen waits for its broadcast. Services are not bound yet, so any autoplay request is
	 * carried out later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio491487_activity_title);

		// The controls are inflated from a stub; NO_ID leaves the inflated root with the id from
		// its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ((stub) != (null)) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if ((stub.inflate()) == (null)) {
				stub.setVisibility(View.GONE);
			}
		}

		if ((playButton) == (null)) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ((playButton) != (null)) {
			playButton.setOnClickListener(this);
		}

		if ((pauseButton) == (null)) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ((pauseButton) != (null)) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if ((button) != (null)) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if ((button) != (null)) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ((button) != (null)) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if ((button) != (null)) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only resolved when still -1, the field's initial value.
		if ((defaultNameId) == (-1)) {
			defaultNameId = DisplayNames.getDefaultId(this);
		}

		boolean hasPendingItem = false;
		if ((savedInstanceState) != (null)) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState, including the exact
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if ((pendingItem) != (null)) {
				hasPendingItem = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if ((statusText) != (null)) {
				setTrackTitle(statusText);
			}
			// A spinner that was showing is recreated once onCreateOptionsMenu has the refresh
			// item.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if ((intent) != (null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		// Defaults
		autoPlayPending = false;

        // A load or expand already in flight delivers its result by broadcast, so none is started
        // again.
        if (!(Audio491487_PlaylistManager.isLoading(this))) {
			playlistExpandable = Playlist.isExpandable(this);
			if ((playlistExpandable)) {
				needRefreshAction = true;
				// A restored info dialog or pending lookup loads with age 0. Otherwise a saved
				// playlist up to one day old (86,400,000 ms) is accepted.
				long maxAgeInMilliseconds = 0;
				if ((!(showingTrackInfo)) && (!(hasPendingItem))) {
					maxAgeInMilliseconds = (24 * 60 * 60 * 1000);
				}
				loadPlaylist(maxAgeInMilliseconds);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio491487/playlist_925701_715535_491487";
				builder.state = Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING;

				Resources res = getResources();
				String[] files = res.getStringArray(R.array.Audio491487_track_files);
				String[] titles = res.getStringArray(R.array.Audio491487_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio491487_track_descriptions);
				String[] trackTypes = res.getStringArray(R.array.Audio491487_track_types);

				builder.items = null;
				builder.state = Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING;

				// All four arrays must exist and have the same length, because entry i of each
				// describes track i. If not, the playlist is built with null items.
				boolean hasEnoughData = (files != null) && (titles != null) && (descriptions != null) && (trackTypes != null) && (files.length == titles.length) && (files.length == descriptions.length) && (files.length == trackTypes.length);

				boolean cancelled = false;
				if ((hasEnoughData)) {
					builder.items = new ArrayList<AudioItem>(files.length);
					int len = files.length;
					for (int i = 0; i < len; ++i) {

						// The loop stops if the builder state turns to CANCELLED. In that case
						// neither a timestamp nor DONE is set.
						if ((builder.state) != (Playlist.PlaylistExpander.PlaylistExpanderState.CANCELLED)) {
							String fileName = files[i];
							// Enum.valueOf throws for a type string that is not an AudioItem.Type
							// name, so every entry of the track types array must match one.
							AudioItem.Type type = (AudioItem.Type.valueOf(trackTypes[i]));
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.fileName = (fileName);
							itemBuilder.title = (titles[i]);
							itemBuilder.description = (descriptions[i]);
							itemBuilder.type = type;
							AudioItem item = itemBuilder.build();
							builder.items.add(item);
                        } else {
							cancelled = true;
							break;
						}
					}
				}

				if (!(cancelled)) {
					builder.timestamp = (System.currentTimeMillis());
					builder.state = Playlist.PlaylistExpander.PlaylistExpanderState.DONE;
				}
				builder.updateMode = (Playlist.UpdateMode.AUTOMATIC);
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				// Shown at once; audioService is still null in a freshly created activity, so
				// autoplay is left to onServiceConnected.
				refreshPlaylistView();
			}

        } else {
            // On a fresh start the expandable flag is read here. After recreation the restored
            // values are kept.
            if ((savedInstanceState) == (null)) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

			if (Audio491487_PlaylistManager.isExpanding(this)) {
				// Show progress until the expanded playlist is returned.
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		{
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if ((display) != (null)) {
				displayRotation = (display.getRotation());
			}
		}

		// -1 asks applyThemeColor to take the colours from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Shows share as an always-visible action when allowed, and keeps the refresh item only for
	 * expandable playlists. A refreshInProgress set before the menu existed turns into the spinner
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (allowShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if ((item) != (null)) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if ((needRefreshAction)) {
			refreshItem = (menu.findItem(R.id.refresh));
			if ((refreshInProgress)) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean isParentReachable() {
		return (themeChecker.isTheme(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * True for a non-null name that differs from the last stored value; null always gives false.
	 */
	private boolean isNewBadHtml(String currentHtml) {
		return ((currentHtml) != (null) && !(currentHtml.equals(lastBadHtml)));
	}

	/**
	 * With a refresh item present, its action view becomes the progress layout and
	 * refreshInProgress stays false. Without one, the request is remembered so onCreateOptionsMenu
	 * can show the spinner later.
	 */
	private void showRefreshProgress() {
		boolean startRefreshProgress = true;
		if ((refreshItem) != (null)) {
			startRefreshProgress = false;
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
		refreshInProgress = startRefreshProgress;
	}

	/**
	 * Clears the spinner and the remembered request. onStop calls it too, so a restarted screen
	 * begins without one.
	 */
	private void hideRefreshProgress() {
		if ((refreshItem) != (null)) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshInProgress = false;
	}

	/**
	 * Keeps the request in the pending fields and asks for confirmation. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult picks up
	 * from there. Cancel or dismissal discards the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int playlistIndex) {
		pendingRequestCode = requestCode;
		pendingPlaylistIndex = playlistIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elsaria.mashup.Nunavut_Culture"));
						startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingPlaylistIndex = -1;
						return;
					}
					default: {
						pendingRequestCode = -1;
						pendingPlaylistIndex = -1;
					}
				}

			}
		}, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPlaylistIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen. The flow continues to handleSoundPermission only
		// if a request and a track position are both still pending.
		if (requestCode == 50) {
			// The permission is only granted if Settings.System.canWrite says so.
			if ((canWriteSettings())) {
				if ((pendingRequestCode) != (-1)) {
					if ((pendingPlaylistIndex) != (-1)) {
						handleSoundPermission(pendingRequestCode, pendingPlaylistIndex);
					}
				}
			} else {
				pendingRequestCode = -1;
				pendingPlaylistIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * playlistIndex is the list position of the track, carried through the permission flow in
	 * pendingPlaylistIndex.
	 */
	private void setAsSound(final int playlistIndex, final int ringtoneType) {
		// Checks in order: storage mounted, playlist present, valid index, not a live stream, and
		// phone service for ringtones. Each failure shows a toast and stops. On success,
		// SetRingtoneService gets the item, the playlist folder and the type; its result comes
		// back as a broadcast to SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (!(Environment.MEDIA_MOUNTED.equals(state))) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if ((playlist) == (null)) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if ((playlist.isValidIndex(playlistIndex))) {
			item = playlist.getItem(playlistIndex);
		}
		if ((item) == (null)) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if ((item.type.isLiveStream())) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!(hasPhoneService()) && (ringtoneType) == (RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.elsaria.mashup.Nunavut_Culture.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.elsaria.mashup.Nunavut_Culture.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.elsaria.mashup.Nunavut_Culture.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

    /**
     * Builds the PendingIntent the cache service fires once a download is done. It starts a PLAY
     * on the service with the track index, the playlist id, the manager's action prefix and an
     * optional title. It also carries a second PendingIntent that loads the playlist JSON.
     */
    private PendingIntent getPendingIntentForAutoPlay(int index, String title) {
        int requestCode;

        // PendingIntents with the same intent filter and the same request code are treated as one
        // and keep the first extras when flags are 0. A fresh code from RequestCodeGenerator
        // therefore keeps each download's track index separate.
        requestCode = RequestCodeGenerator.next();
        Playlist playlist = this.playlist;
        // Need to make an explicit intent for Honeycomb.
        Intent intent = new Intent("com.elsaria.mashup.Nunavut_Culture.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TRACK_INDEX", index);
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.PLAYER_TYPE", 0);

        if ((playlist) != (null)) {
            intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.PLAYLIST_ID", (playlist.id));
        }
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.PLAYLIST_MANAGER_PREFIX", (Audio491487_PlaylistManager.getActionPrefix()));
        if ((title) != (null) && !(title.isEmpty())) {
            intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TITLE", title);
        }

        Intent loadIntent = Audio491487_PlaylistManager.createLoadIntent(Audio491487.this, "Audio491487_playlist.json");
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.PLAYLIST_LOAD_INTENT", (PendingIntent.getService(Audio491487.this, RequestCodeGenerator.next(), loadIntent, 0)));

        // Pass autoplay intent.
        return PendingIntent.getService(this, requestCode, intent, 0);
    }

	/**
	 * Moves the screen's playlist to the index, then reads the item from the adapter's playlist.
	 * Playback starts only when that item exists and the service is connected. The list is handed
	 * over and a PLAY intent carrying the index is started. The same intent binds the service if
	 * it is not bound; otherwise the controls refresh right away.
	 */
	private void playTrackAt(int index) {
		if ((playlist) != (null)) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if ((item) != (null) && (audioService) != (null)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumeOnStart(false);

			// Need to make an explicit intent for Honeycomb.
			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TRACK_INDEX", index);
			startService(intent);

			// Reset the displayed title.
			titleView = null;
			if (!(serviceBound)) {
				serviceBinding = true;
				bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The same click listener serves both buttons, so callers tell them apart by the which
	 * argument. The cancel listener covers dismissal without a button.
	 */
	private void showConfirmDialog(final String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Always looks up the seek bar again because onStop nulls it. For this playlist it enables
	 * seeking and, once the service is prepared, sets max to the duration, fills both times,
	 * refreshes an unset title and restarts the one-second updater while playing. For any other
	 * state it disables the bar, shows "0:00" twice and no_track, stops blinking and redraws the
	 * list.
	 */
	private void updatePlaybackUi() {

		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if ((progressBar) != (null)) {

			if ((audioService) != (null) && isPlayingThisPlaylist()) {

				progressBar.setEnabled(true);

				if ((audioService.isPrepared())) {
					int duration = audioService.getDuration();
					progressBar.setMax(duration);
					// The title is taken from the service only when nothing meaningful is shown,
					// so an error message set by the receiver is not overwritten.
					if ((titleView) == (null) || (statusText) == (null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTimeString = null;
					int currentPositionInMilliseconds = audioService.getCurrentPosition();
					if ((currentPositionInMilliseconds) != (-1)) {
						progressBar.setProgress(currentPositionInMilliseconds);
						currentTimeString = TimeFormatter.format(currentPositionInMilliseconds);
					} else {
						progressBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTimeText(currentTimeString);

					String totalTimeString = null;
					int fullTotalTimeInMilliseconds = audioService.getDuration();
					if ((fullTotalTimeInMilliseconds) != (-1)) {
						totalTimeString = TimeFormatter.format(fullTotalTimeInMilliseconds);
					} else {
						totalTimeString = "0:00";
					}
					setTotalTimeText(totalTimeString);

					if ((audioService.isPlaying())) {
						progressBar.postDelayed(positionUpdater, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}

				// The listener is replaced on every call. It holds no state, so swapping it is
				// harmless.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; programmatic setProgress calls from the
						// updater would otherwise feed back into seekTo. Time text follows the
						// drag even when another list plays.
						if (fromUser) {
							if ((audioService) != (null)) {
								if ((isPlayingThisPlaylist())) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ((adapter) != (null)) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing and the service
	 * plays this list, so a track from another list leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying) && (isPlayingThisPlaylist());

		if ((playButton) == (null)) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ((playButton) != (null)) {
			int nextVisibility = showPause ? (View.GONE) : (View.VISIBLE);
			playButton.setVisibility(nextVisibility);
		}

		if ((pauseButton) == (null)) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ((pauseButton) != (null)) {
			int nextVisibility = showPause ? (View.VISIBLE) : (View.GONE);
			pauseButton.setVisibility(nextVisibility);
		}
	}

	/**
	 * Prev and next go to the service when it plays this list; otherwise they only move the local
	 * current index and redraw, without starting audio. Play hands the list to the service and
	 * starts it at the current index, or 0 without a playlist. Shuffle toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if ((view) != (null)) {
			int sourceId = view.getId();
			if ((sourceId) == (R.id.prev)) {
				if (isPlayingThisPlaylist()) {
					// Need to make an explicit intent for Honeycomb.
					Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
					startService(intent);
				} else if ((playlist) != (null)) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ((adapter) != (null)) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if ((sourceId) == (R.id.next)) {
				if (isPlayingThisPlaylist()) {
					// Need to make an explicit intent for Honeycomb.
					Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
					startService(intent);
				} else if ((playlist) != (null)) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ((adapter) != (null)) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if ((sourceId) == (R.id.play)) {
				if ((audioService) != (null)) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					// Need to make an explicit intent for Honeycomb.
					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TRACK_INDEX", ((playlist) != (null)) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.PLAYER_TYPE", 0);
					startService(intent);

				}
			} else if ((sourceId) == (R.id.pause)) {
				if ((audioService) != (null)) {
					// Need to make an explicit intent for Honeycomb.
					Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if ((sourceId) == (R.id.stop)) {
				if ((audioService) != (null)) {
					// Need to make an explicit intent for Honeycomb.
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if ((sourceId) == (R.id.indicator_shuffle)) {
				if ((getShuffleMode()) == (Playlist.ShuffleMode.SEQUENTIAL)) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if ((sourceId) == (R.id.indicator_repeat)) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

    }

    /**
     * The item id is the track position and the group id the action, as populateContextMenu sets
     * them. Groups 1–3 set sounds, 4 shares, 6 shows info, 11 and 12 download with or without
     * autoplay, 13 cancels a download and 14–15 play. 16–19 pause, stop, rewind and delete the
     * cached copy. A group that breaks out of the switch still returns true; unknown groups go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if ((index) == (-1)) {
            return (super.onContextItemSelected(item));
        }
        switch (item.getGroupId()) {
            case 1: {
                // Sound requests first need system write-settings access on 6.0 and later, then
                // storage permission through handleSoundPermission.
                if (allowRingtone) {
                    if ((canWriteSettings())) {
                        handleSoundPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }

                    return true;
                }

                break;
            }
            case 2: {
                if (allowNotificationSound) {
                    if ((canWriteSettings())) {
                        handleSoundPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }

                    return true;
                }

                break;
            }
            case 3: {
                if (allowAlarmSound) {
                    if ((canWriteSettings())) {
                        handleSoundPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }

                    return true;
                }

                break;
            }
            case 4: {
                if (allowShare) {
                    // Shares the selected track's text as plain text, or shows a toast explaining
                    // why there is nothing to share.
                    Intent intent = null;

                    int errorMessageId = 0;
                    if ((playlist) != (null)) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem) != (null)) {
                            String message = buildNowPlayingText(selectedItem);
                            if ((message.length()) == (0)) {
                                message = getString(R.string.listening_to, (DisplayNames.getName(this, defaultNameId)));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if ((intent) != (null)) {
                        startActivity(intent);
                        return true;
                    } else {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            // Stores the track and opens progress dialog 3. onPrepareDialog for that dialog starts
            // the matching metadata lookup.
            case 6: {
                if ((playlist) != (null)) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem) != (null)) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }

                break;
            }
            case 11: {
                if ((playlist) != (null)) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Only downloadable, non-live items are fetched. The PendingIntent lets
                    // playback start once the file is ready.
                    if ((selectedItem) != (null) && (selectedItem.isDownloadable()) && !(selectedItem.type.isLiveStream())) {
                        // Each request gets its own PendingIntent so repeated requests stay distinct.
                        PendingIntent autoPlayIntent = (getPendingIntentForAutoPlay(index, selectedItem.title));

                        if ((autoPlayIntent) != (null)) {
                            // A connected cache service is called directly; otherwise an intent
                            // starts it with the same source, autoplay flag and PendingIntent.
                            if ((audioCacheService) != (null)) {
                                audioCacheService.download(selectedItem.fileName, false, true, autoPlayIntent);
                            } else {
                                // Play the file when it's ready.
                                Intent downloadIntent = new Intent("com.elsaria.mashup.Nunavut_Culture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", (selectedItem.fileName));
                                downloadIntent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUTOPLAY_INTENT", (autoPlayIntent));
                                startService(downloadIntent);
                            }

                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            case 12: {
                if ((playlist) != (null)) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem) != (null) && (selectedItem.isDownloadable()) && !(selectedItem.type.isLiveStream())) {
                        if ((audioCacheService) != (null)) {
                            audioCacheService.downloadDefault(selectedItem.fileName);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.elsaria.mashup.Nunavut_Culture.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", (selectedItem.fileName));
                        downloadIntent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                if ((playlist) != (null) && (audioCacheService) != (null)) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem) != (null)) {
                        AudioCacheService service = audioCacheService;
                        String fromUri = selectedItem.fileName;
                        // Only entries in QUEUED or DOWNLOADING can be cancelled. The downloader
                        // gets the source, a timestamp and the current cache file name.
                        if ((service.cacheMap) != (null) && (fromUri) != (null) && (fromUri.length()) > (0)) {
                            CacheItem.State cacheState = service.cacheMap.getState(fromUri);
                            if (cacheState == CacheItem.State.QUEUED || cacheState == CacheItem.State.DOWNLOADING) {
                                Intent intent = new Intent("com.elsaria.mashup.Nunavut_Culture.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", fromUri);
                                intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(index);


                return true;
            }
            // Pausing applies only to the current track of the list the service is playing; any
            // other row breaks out and still returns true.
            case 16: {
                if (((audioService) != (null)) && ((playlist) != (null))) {
                    if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.retryCount = 0;
                        audioService.setResumeOnStart(false);

                        // Need to make an explicit intent for Honeycomb.
                        Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            }
            case 17: {
                if (((audioService) != (null)) && ((playlist) != (null))) {
                    if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.retryCount = 0;
                        audioService.setResumeOnStart(false);

                        // Need to make an explicit intent for Honeycomb.
                        Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            }
            // For the playing track it seeks to 0 and zeroes its stored progress. For other rows
            // it only zeroes stored progress, and only when the cache service is connected. The
            // list is redrawn after a change.
            case 18: {
                if (((audioService) != (null)) && ((playlist) != (null))) {
                    boolean changed = false;
                    if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.retryCount = 0;
                        audioService.setResumeOnStart(false);

                        // Rewind the player now.
                        audioService.seekTo(0);
                        if ((audioCacheService) != (null)) {
                            audioCacheService.updateProgress(playlist.getFileName(index), 0);
                        }
                        changed = true;
                    } else if ((audioCacheService) != (null)) {
                        audioCacheService.updateProgress(playlist.getFileName(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ((adapter) != (null)) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }
            // Deletes the cached copy directly or, without a connection, through a DELETE intent
            // to the cache service.
            case 19: {
                if ((playlist) != (null)) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem) != (null)) {
                        if ((audioCacheService) != (null)) {
                            audioCacheService.deleteCache(selectedItem.fileName);
                        } else {
                            Intent intent = new Intent("com.elsaria.mashup.Nunavut_Culture.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", (selectedItem.fileName));
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Adds entries with the action as the group id and the track position as the item id, which
     * onContextItemSelected relies on. Track info appears only for an existing item, and ringtone
     * only when allowed and the device has phone service.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist) == (null) || !(playlist.isValidIndex(position))) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if ((item) != (null)) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (allowRingtone && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

	/**
	 * Given -1, the primary colour comes from the toolbar theme when that attribute is set, and
	 * otherwise keeps its previous value. The accent is the theme's secondary colour, falling back
	 * to the primary. Play, pause, prev, next and the three texts get the primary; the shuffle and
	 * repeat indicators get the accent until their own update methods retint them by mode.
	 */
	private void applyThemeColor(int newColor) {
		if ((newColor) == (-1)) {
			int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if ((toolbarThemeResId) != (0)) {
				newColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeContext(this, toolbarThemeResId));
				primaryColor = newColor;
			}
		} else {
			primaryColor = newColor;
		}
		accentColor = primaryColor;
		int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if ((toolbarThemeResId) != (0)) {
			accentColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeContext(this, toolbarThemeResId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if ((imageView) != (null)) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if ((imageView) != (null)) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if ((textView) != (null)) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if ((textView) != (null)) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if ((textView) != (null)) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if ((imageView) != (null)) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if ((imageView) != (null)) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if ((imageView) != (null)) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if ((imageView) != (null)) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffle on keeps the current icon and tints it with the primary colour. Off restores the
	 * shuffle icon in the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if ((indicatorView) != (null)) {
			if ((shuffleMode) == (Playlist.ShuffleMode.SHUFFLE)) {
				indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			} else {
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * A swatch of -1 leaves the controls' background alone. navigationColor goes to
	 * applyThemeColor, where -1 again means the toolbar theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int navigationColor) {
		if ((swatchColor) != (-1)) {
			toolbarColor = swatchColor;
			LinearLayout background = (LinearLayout) findViewById(R.id.music_controls);
			if ((background) != (null)) {
				background.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(navigationColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Binds the playback service unless already bound or binding, and binds the cache service. It
	 * then registers the three local receivers, each only when its field is null, so they are
	 * added once per start. Finally it refreshes the controls, which still reflect any service
	 * reference kept from an earlier start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Need to make an explicit intent for Honeycomb.
			Intent intent = new Intent("com.elsaria.mashup.Nunavut_Culture.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The flag is set from bindService's return value, true as soon as binding is
			// accepted, so onStop unbinds even if the connection never completed.
			cacheServiceBound = bindService(new Intent("com.elsaria.mashup.Nunavut_Culture.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if ((audioServiceReceiver) == (null)) {
			IntentFilter filter;
			filter = new IntentFilter("com.elsaria.mashup.Nunavut_Culture.broadcast.STATE_CHANGED");
			filter.addAction("com.elsaria.mashup.Nunavut_Culture.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elsaria.mashup.Nunavut_Culture.broadcast.POSITION_CHANGED");
			filter.addAction("com.elsaria.mashup.Nunavut_Culture.broadcast.TRACK_CHANGED");
			filter.addAction("com.elsaria.mashup.Nunavut_Culture.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if ((audioServiceReceiver) != (null)) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}


		if ((setRingtoneReceiver) == (null)) {
			IntentFilter filter;
			filter = new IntentFilter("com.elsaria.mashup.Nunavut_Culture.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elsaria.mashup.Nunavut_Culture.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ((setRingtoneReceiver) != (null)) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}


		if ((playlistManagerReceiver) == (null)) {
			IntentFilter filter;
			filter = new IntentFilter("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ((playlistManagerReceiver) != (null)) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * A stopped screen coming back for an expandable playlist asks the manager again. If the
	 * stored status is EXPANDED it expands; if SAVED it loads, accepting a copy up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if ((playlistExpandable)) {
			AdHelper.reset();
			PlaylistManagerStatus status = Audio491487_PlaylistManager.readStatus(this);
			if ((status) == (PlaylistManagerStatus.EXPANDED)) {
				expandPlaylist();

			} else if ((status) == (PlaylistManagerStatus.SAVED)) {
				long maxAgeInMilliseconds = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeInMilliseconds);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is saving or expanding, cancels the cache-state task,
	 * unbinds both services, and unregisters and nulls the receivers so onStart registers them
	 * again. AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the
	 * list is not redrawn after stopping.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if ((playlistExpandable) && !(Audio491487_PlaylistManager.isSavingOrExpanding(this))
                ) {
            savePlaylist();
		}
		if ((cacheStateTask) != (null)) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if ((serviceBound) || (serviceBinding)) {
			unbindService(playbackServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if ((audioServiceReceiver) != (null)) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ((setRingtoneReceiver) != (null)) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ((playlistManagerReceiver) != (null)) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		progressBar = null;

		hideRefreshProgress();
	}

	/**
	 * Keys mirror the reads in onCreate. The scroll offset is written only while the info dialog
	 * is showing and its view exists; otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ((pendingItem) != (null)) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView) != (null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ((scrollView) != (null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * List position and current track are saved on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Dialog 2 is the track info dialog; its view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach it, and either OK or cancel clears showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog. Cancelling it stops the lookup and removes the dialog,
	 * so the next showDialog(3) builds a new one and starts a fresh lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return (builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create());
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
						if ((pendingTask) != (null)) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		return (super.onCreateDialog(dialogId));
	}

	/**
	 * For dialog 2 it fills the title, or a no-title string, and shows the artist, album, year,
	 * stream and description sections only when their text is non-empty, hiding heading, line and
	 * text together otherwise. For dialog 3 it starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2: {
				if ((showingTrackInfo) && (trackInfoView) != (null)) {

					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if ((textView) != (null)) {
						String text;
						if ((trackInfoTitle) != (null) && (trackInfoTitle.length()) > (0)) {
							text = (trackInfoTitle);
						} else {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}

					View layout = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist) != (null) && (trackInfoArtist.length()) > (0)) {
						if ((layout) != (null)) {
							layout.setVisibility(View.VISIBLE);
						}
						if ((divider) != (null)) {
							divider.setVisibility(View.VISIBLE);
						}
						if ((textView) != (null)) {
							textView.setText((trackInfoArtist));
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if ((layout) != (null)) {
							layout.setVisibility(View.GONE);
						}
						if ((divider) != (null)) {
							divider.setVisibility(View.GONE);
						}
						if ((textView) != (null)) {
							textView.setVisibility(View.GONE);
						}
					}

					layout = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum) != (null) && (trackInfoAlbum.length()) > (0)) {
						if ((layout) != (null)) {
							layout.setVisibility(View.VISIBLE);
						}
						if ((divider) != (null)) {
							divider.setVisibility(View.VISIBLE);
						}
						if ((textView) != (null)) {
							textView.setText((trackInfoAlbum));
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if ((layout) != (null)) {
							layout.setVisibility(View.GONE);
						}
						if ((divider) != (null)) {
							divider.setVisibility(View.GONE);
						}
						if ((textView) != (null)) {
							textView.setVisibility(View.GONE);
						}
					}

					layout = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear) != (null) && (trackInfoYear.length()) > (0)) {
						if ((layout) != (null)) {
							layout.setVisibility(View.VISIBLE);
						}
						if ((divider) != (null)) {
							divider.setVisibility(View.VISIBLE);
						}
						if ((textView) != (null)) {
							textView.setText((trackInfoYear));
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if ((layout) != (null)) {
							layout.setVisibility(View.GONE);
						}
						if ((divider) != (null)) {
							divider.setVisibility(View.GONE);
						}
						if ((textView) != (null)) {
							textView.setVisibility(View.GONE);
						}
					}

					layout = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast) != (null) && (trackInfoShoutcast.length()) > (0)) {
						if ((layout) != (null)) {
							layout.setVisibility(View.VISIBLE);
						}
						if ((divider) != (null)) {
							divider.setVisibility(View.VISIBLE);
						}
						if ((textView) != (null)) {
							textView.setText((trackInfoShoutcast));
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if ((layout) != (null)) {
							layout.setVisibility(View.GONE);
						}
						if ((divider) != (null)) {
							divider.setVisibility(View.GONE);
						}
						if ((textView) != (null)) {
							textView.setVisibility(View.GONE);
						}
					}

					layout = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription) != (null) && (trackInfoDescription.length()) > (0)) {
						if ((layout) != (null)) {
							layout.setVisibility(View.VISIBLE);
						}
						if ((divider) != (null)) {
							divider.setVisibility(View.VISIBLE);
						}
						if ((textView) != (null)) {
							textView.setText((trackInfoDescription));
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if ((scrollView) != (null)) {
								// The scroll is posted so it runs after the description text has
								// been laid out; scrolling earlier would be clamped to the old
								// content height.
								scrollView.post(new Runnable() {
		                            @Override
		                            public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if ((layout) != (null)) {
							layout.setVisibility(View.GONE);
						}
						if ((divider) != (null)) {
							divider.setVisibility(View.GONE);
						}
						if ((textView) != (null)) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				return;
			}
			// Chooses the lookup for the pending track. A live stream with a new name gets a
			// ShoutcastLoadTask, while one matching lastBadHtml shows info right away with empty
			// metadata. An asset gets an AssetLoadTask on its file descriptor, and anything else
			// gets a MetadataLoadTask on its file name. Both success and failure callbacks open
			// the info dialog.
			case 3: {
				final AudioItem tempItem = pendingItem;
				if ((tempItem) != (null)) {
					if ((tempItem.type.isLiveStream())) {
						if ((isNewBadHtml(tempItem.fileName))) {
							pendingItem = tempItem;
							AudioUtilities.StreamMetadataTaskEvents events = new AudioUtilities.StreamMetadataTaskEvents() {
								@Override
								public final void onSuccess(AudioItem item, StreamMetadata metadata, String currentHtml) {
									showTrackInfoRunnable(item, metadata);
									lastBadHtml = currentHtml;
									removeDialog(3);
								}
							};
							TrackInfoTask task = new ShoutcastLoadTask(events);
							pendingTask = task;
							task.execute(new String[]{tempItem.fileName});
							return;
						}
						showTrackInfoRunnable(tempItem, StreamMetadata.empty());
						return;
					}
					pendingItem = tempItem;
					AudioUtilities.MetadataTaskEvents events = new AudioUtilities.MetadataTaskEvents() {
						@Override
						public final void onSuccess(AudioItem item, StreamMetadata metadata) {
							showTrackInfoRunnable(item, metadata);
							removeDialog(3);
						}

						@Override
						public final void onFailure(AudioItem item, StreamMetadata metadata) {
							showTrackInfoRunnable(item, metadata);
							removeDialog(3);
						}
					};
					if ((tempItem.isAsset())) {
						AssetLoadTask task = new AssetLoadTask(events);
						pendingTask = task;
						try {
							String fileName = tempItem.fileName;
							String folderName = playlist.folder;
							String assetName;
							// Assets are opened relative to the playlist folder. For example,
							// folder "audio" and file "a.mp3" give "audio/a.mp3", while an empty
							// or null folder leaves "a.mp3".
							if (((folderName) != (null)) && !("".equals(folderName))) {
								assetName = folderName + "/" + fileName;
							} else {
								assetName = fileName;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
							task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if ((handler) != (null)) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
										showTrackInfoRunnable(tempItem, StreamMetadata.empty());
									}
								});
							}
							return;
						}
					}
					MetadataLoadTask task = new MetadataLoadTask(events);
					pendingTask = task;
					task.execute(new String[]{tempItem.fileName});
					return;
				}
                // Without a pending item there is nothing to look up. The removal is posted so it
                // runs after the current showDialog call has finished.
                if ((handler) != (null)) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}
		}

	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * goto_current_track only shows a toast. Refresh saves the list position, then expands. The
	 * shuffle items set processed to false, so super.onOptionsItemSelected also sees them and its
	 * result is returned. Repeat items act only with a playlist present.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				savePlaybackPosition();
				expandPlaylist();

				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if ((playlist) != (null)) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if ((playlist) != (null)) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if ((playlist) != (null)) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;
			}
			case R.id.share: {
				Intent intent = null;

				{
					// The message prefers the service's now-playing text when prepared, adding the
					// file name for remote items. It falls back to the current item's text, and
					// finally to the default display name.
					String message = "";
					if ((audioService) != (null) && (audioService.isPrepared())) {
						String audioTrackTitle = audioService.getNowPlayingText();
						if ((audioTrackTitle != null) && (audioTrackTitle.length()) > (0) && !(audioTrackTitle.equals(getString(R.string.no_track)))) {
							message = getString(R.string.listening_to, audioTrackTitle);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if ((audioItem) != (null)) {
							if (audioItem.isRemote()) {
								if ((message.length()) > (0)) {
									message += " ";
								}
								message += (audioItem.fileName);
							}
						}
					} else if (((playlist) != (null)) && (playlist.getCurrentIndex()) != (-1)) {
						message = buildNowPlayingText(playlist.getCurrentItem());
					}

					if ((message.length()) == (0)) {
						message = getString(R.string.listening_to, (DisplayNames.getName(this, defaultNameId)));
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
				}

				if ((intent) != (null)) {
					startActivity(intent);
				}
				break;
			}

			case R.id.stop: {
				if ((audioService) != (null)) {
					// Need to make an explicit intent for Honeycomb.
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			default:
				processed = false;
		}

		if (!(processed)) {
			if ((super.onOptionsItemSelected(item))) {
				return true;
			}
			return false;
		}
		return true;
	}

    /**
     * Codes 1–3 resume the sound request with the track position parked by handleSoundPermission;
     * a denial does nothing. The pending values are reset after any result, including codes
     * handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPlaylistIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                switch (requestCode) {
                    case 2: {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSound(pendingPlaylistIndex, RingtoneManager.TYPE_NOTIFICATION);
                        }

                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (requestCode) {
                    case 3: {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSound(pendingPlaylistIndex, RingtoneManager.TYPE_ALARM);
                        }

                        break;
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingPlaylistIndex = -1;
    }

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if ((item) != (null)) {
			SubMenu subMenu = item.getSubMenu();
			if ((subMenu) != (null)) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				item = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ((item) != (null)) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if ((item) != (null)) {
			SubMenu subMenu = item.getSubMenu();
			if ((subMenu) != (null)) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int subMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						subMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(subMenuItemId);
				if ((item) != (null)) {
					item.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set just before a configuration-change handover and reset in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Empty or null messages are skipped. The single Toast's text is replaced, so a fast second
	 * message updates the visible toast.
	 */
	private void showToast(String message) {
		if ((message == null) || (message.length()) <= (0)) {
			return;
		}
		if ((toast) == (null)) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if ((toast) != (null)) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Called from onStop and after a load. The manager writes the playlist object currently in
	 * memory to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.action.SAVE", null, this, Audio491487_PlaylistManager.class);
		intent.putExtra("com.elsaria.mashup.Nunavut_Culture.PlaylistManager.extra.FILENAME", "Audio491487_playlist.json");

		// Ensure that it's read from memory, not from disk.
		Audio491487_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Ignores every broadcast unless the service plays this screen's list, so another list's state
	 * cannot change these controls. STATE_CHANGED maps each player state to button, progress and
	 * blink changes and then redraws the list. The other actions update the title or the position,
	 * and TRACK_CHANGED changes nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ((isPlayingThisPlaylist())) {
				if (("com.elsaria.mashup.Nunavut_Culture.broadcast.STATE_CHANGED".equals(action))) {
					String stateName = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.STATE");
					intent.getIntExtra("com.elsaria.mashup.Nunavut_Culture.extra.PLAYER_TYPE", 0);

					// Enum.valueOf throws if the state extra is missing or is not an
					// AudioService.State name.
					AudioService.State playerState = AudioService.State.valueOf(stateName);
					switch (playerState) {
						case Stopped: {
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							// On stop the title is blanked unless it already shows no_track, so an
							// idle title stays as it is.
							if ((statusText) != (null) && !(statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;
						}
						case Preparing: {
                            if ((audioService) != (null)) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
							updatePlayPauseButtons(true);
							stopBlinking();
							if ((progressBar) != (null)) {
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Playing: {
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();

							break;
						}
						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ((adapter) != (null)) {
						adapter.notifyDataSetChanged();
					}

				} else if (("com.elsaria.mashup.Nunavut_Culture.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))) {
					String titleText = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.NOW_PLAYING_TEXT");

					// An empty text shows no_track. A stopped service blanks the title unless it
					// shows no_track, matching the Stopped branch above.
					if ((titleText) == (null) || (titleText.length()) == (0)) {
						titleText = getString(R.string.no_track);
					} else if ((audioService) != (null)) {
						if ((audioService.getState() == AudioService.State.Stopped) && (statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
							titleText = "";
						}
					}
					setTrackTitle(titleText);
				} else if (("com.elsaria.mashup.Nunavut_Culture.broadcast.POSITION_CHANGED".equals(action))) {
					if ((progressBar) != (null)) {
						int seekPositionInMilliseconds = intent.getIntExtra("com.elsaria.mashup.Nunavut_Culture.extra.SEEK_POSITION", 0);
						String currentTimeString = null;
						progressBar.setProgress(seekPositionInMilliseconds);
						currentTimeString = TimeFormatter.format(seekPositionInMilliseconds);
						setCurrentTimeText(currentTimeString);
					}

				} else if (("com.elsaria.mashup.Nunavut_Culture.broadcast.TRACK_CHANGED".equals(action))) {

				} else if (("com.elsaria.mashup.Nunavut_Culture.broadcast.ERROR".equals(action))) {
					// A null message leaves the title unchanged; otherwise the error replaces it.
					String errorMessage = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.ERROR_MESSAGE");
					if ((errorMessage) == (null)) {
						return;
					}
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies manager results. LOADED and EXPANDED replace the playlist, reapply the stored modes,
	 * sync the service, redraw and refresh the indicators. LOADED also saves and refreshes the
	 * controls; EXPANDED always hides the spinner. NOT_LOADED falls back to expanding from
	 * resources, and ERROR hides the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Set the Playlist.
				boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio491487_PlaylistManager.getCurrentPlaylist();
				if ((newPlaylist) != (null)) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if ((isPlayingThisPlaylist)) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();

					if ((audioService) != (null)) {
                        if ((isPlayingThisPlaylist()) && ((audioService.getState()) == (AudioService.State.Paused)
						)) {
                            startBlinking();
						}
					}
				}
			} else if ("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved playlist is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Set the Playlist.
				boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio491487_PlaylistManager.getCurrentPlaylist();
				if ((newPlaylist) != (null)) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if ((isPlayingThisPlaylist)) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.PlaylistManager.extra.STATUS");
				if ((statusName) != (null)) {
					// Enum.valueOf throws for a status name that is not a PlaylistManagerStatus.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions; both branches
	 * leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.elsaria.mashup.Nunavut_Culture.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.elsaria.mashup.Nunavut_Culture.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Runs on a background thread and reconciles each playlist item's cache entry with the files
	 * and the player. A bundled entry whose file is gone loses its bundled flag. A DOWNLOADED
	 * entry becomes bundled if its file exists, and NONE otherwise. A QUEUED entry starts
	 * downloading when the network is up. PLAYING or STREAMING on anything but the real current
	 * track becomes STOPPED, and the current track is marked STREAMING, PLAYING or PAUSED. Without
	 * the playback service, only the file checks run.
	 */
	final class RefreshCacheStateTask extends AsyncTask {
		Audio491487 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist) != (null) && (activity.audioCacheService) != (null)) {
				String state = Environment.getExternalStorageState();
				// Read-only storage counts as available here because only file existence is
				// checked. Without storage, every file check fails.
				boolean isExternalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
				boolean isNetworkAvailable = ConnectivityChecker.isConnected();

				if ((activity.audioService) != (null)) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentlyPlayingItem = null;
					if ((isPlayingThisPlaylist)) {
						currentlyPlayingItem = activity.audioService.getCurrentItem();
					} else {
						// With another list playing, AudioItem.empty() is used in place of the
						// current item. Every later playing-state check also needs
						// isPlayingThisPlaylist, so no entry of this list is marked as playing.
						currentlyPlayingItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						// isCancelled is checked per item, so onStop's cancel ends the pass part
						// way through the list.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if ((item) != (null)) {
							String audioFilename = item.fileName;

							// Compare normalized file names, ignoring case.
							boolean isAlreadyPlaying = false;
							if (((currentlyPlayingItem) != (null)) && ((item.fileName) != (null)) && ((currentlyPlayingItem.fileName) != (null))) {
								String itemName = AudioItem.normalizeFileName(item.fileName);
								String playingName = AudioItem.normalizeFileName(currentlyPlayingItem.fileName);
								isAlreadyPlaying = itemName.equalsIgnoreCase(playingName);
							}

							if ((activity.audioCacheService.hasEntry(audioFilename))) {
								CacheItem cache = activity.audioCacheService.getCacheItem(audioFilename);
								if ((cache.bundled)) {
									boolean hasBundledFile = isExternalStorageAvailable && activity.hasCachedFile(cache.fileName);

									if (!(hasBundledFile)) {
										activity.audioCacheService.setBundled(audioFilename, false);
										changed = true;
									}
								} else {
									if ((cache.state == CacheItem.State.DOWNLOADED)) {
										boolean hasDownloadedFile = isExternalStorageAvailable && activity.hasCachedFile(cache.fileName);

										if ((hasDownloadedFile)) {
											activity.audioCacheService.setBundled(audioFilename, true);
										} else {
											activity.audioCacheService.setState(audioFilename, CacheItem.State.NONE);
										}
										changed = true;
									}
								}

								CacheItem.State cacheState = cache.state;
								// Queued downloads resume only with a network connection, and only
								// for downloadable, non-live items, the same rule the download
								// menu actions use.
								if ((isNetworkAvailable) && (cacheState == CacheItem.State.QUEUED)) {
									if ((item.isDownloadable()) && !(item.type.isLiveStream())) {
										activity.audioCacheService.downloadDefault(item.fileName);
									}
								} else if (((cacheState == CacheItem.State.PLAYING) || (cacheState == CacheItem.State.STREAMING)) && (!((isPlayingThisPlaylist) && (isAlreadyPlaying)))) {
									activity.audioCacheService.setState(audioFilename, CacheItem.State.STOPPED);
									changed = true;
								}
							}

							// Marking happens after the STOPPED correction above, so the real
							// current track always ends with its live state.
							if ((isPlayingThisPlaylist) && (isAlreadyPlaying)) {
								if ((activity.audioService.isPlaying())) {
									if ((activity.audioService.isStreaming())) {
										activity.audioCacheService.setState(audioFilename, CacheItem.State.STREAMING);
									} else {
										activity.audioCacheService.setState(audioFilename, CacheItem.State.PLAYING);
									}
									changed = true;
								} else if ((activity.audioService.isPaused())) {
									activity.audioCacheService.setState(audioFilename, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {
					// With the playback service not connected, only the bundled and downloaded
					// checks are made and no playback state is touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if ((item) != (null)) {
							String audioFilename = item.fileName;
							if ((activity.audioCacheService.hasEntry(audioFilename))) {
								CacheItem cache = activity.audioCacheService.getCacheItem(audioFilename);
								if ((cache.bundled)) {
									boolean hasBundledFile = isExternalStorageAvailable && activity.hasCachedFile(cache.fileName);

									if ((hasBundledFile)) {
										// Everything is good.
									} else {
										activity.audioCacheService.setBundled(audioFilename, false);
										changed = true;
									}
								} else {
									if ((cache.state == CacheItem.State.DOWNLOADED)) {
										boolean hasDownloadedFile = isExternalStorageAvailable && activity.hasCachedFile(cache.fileName);

										if ((hasDownloadedFile)) {
											activity.audioCacheService.setBundled(audioFilename, true);
										} else {
											activity.audioCacheService.setState(audioFilename, CacheItem.State.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!(isCancelled())) {
				if ((changed) && (activity.recyclerView) != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ((adapter) != (null)) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
