/*
 * Holds at most one MediaPlayer and one Playlist, and drives both from start commands and from the
 * player's prepared, completion and error callbacks. A play command that arrives before any
 * playlist fires the supplied load intent and parks the service in a static slot; onPlaylistLoaded
 * later fills the playlist and starts the pending track. play picks the source and prepares
 * asynchronously, then onPrepared starts playback. setState mirrors each state into the playlist
 * and broadcasts it.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: bundled tracks from the assets under the playlist's folder, a
 * track that the audio cache holds complete from its file, other remote tracks from their URL.
 * Every change is told to the screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into Playlist.playerState on each change and sent by name in STATE_CHANGED.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String PACKAGE = "com.elsaria.mashup.Nunavut_Culture";
    static final String ACTION_START = PACKAGE + ".audio.action.START";
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    /**
     * onError replays the current track until retryCount reaches this, then stops and reports.
     */
    private static final int MAX_RETRIES = 2;

    /** The service that waits for its playlist from the playlist manager, if any. */
    private static AudioService waitingForPlaylist;

    int retryCount;
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Set by a bound client; ACTION_START resumes a paused track only when this is true.
     */
    private boolean resumeOnStart;
    /**
     * True only while a remote track plays from its URL instead of from a cached file.
     */
    private boolean streaming;
    /**
     * Track and playlist id remembered for a play request while the playlist loads; -1 is handed
     * on to play as is.
     */
    private int pendingTrackIndex = -1;
    private String pendingPlaylistId;
    private LocalBroadcastManager broadcaster;

    /** Hands a playlist that the manager has loaded to a service waiting to play from it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, so the service's fields change on the same thread as its
        // commands and player callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = waitingForPlaylist;
                // Ignored when nothing waits, the playlist is empty, or its id differs from the
                // requested one; a request without an id takes any playlist.
                if (service != null && loaded != null && loaded.size() > 0
                        && (service.pendingPlaylistId == null || service.pendingPlaylistId.equals(loaded.id))) {
                    // Cleared before playing so a second delivery can't restart the track.
                    waitingForPlaylist = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * An expanded playlist is handled exactly like a loaded one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Drops the static slot so a playlist arriving later isn't given to a destroyed service.
        if (waitingForPlaylist == this) {
            waitingForPlaylist = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // No playlist yet: without a load intent the request is dropped; with one, the track
            // waits for onPlaylistLoaded.
            if (playlist == null || playlist.size() == 0) {
                if (loadIntent != null) {
                    pendingTrackIndex = index;
                    pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                    waitingForPlaylist = this;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent means no playlist will come, so the service
                        // stops waiting.
                        waitingForPlaylist = null;
                    }
                }
            } else if (state == State.Paused && (index < 0 || playlist.isCurrentIndex(index))) {
                // Paused, with either no track named or the current one named: playback continues
                // from the paused position instead of reloading.
                resume();
            } else {
                // Otherwise playback restarts on the named track or on the current one; a current
                // index of -1 is raised to 0, so a fresh playlist starts at its first track.
                play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // advance returns false when MANUAL mode finds no next track, and nothing changes
            // then.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // previous moves the playlist's index; play then loads that track.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_START.equals(action)) {
            if (resumeOnStart && state == State.Paused) {
                resume();
            }
        }
        // The system won't recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // The new playlist learns the current player state at once, as setState does on later
        // changes.
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setResumeOnStart(boolean resume) {
        resumeOnStart = resume;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** In milliseconds; -1 while nothing is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Same -1 rule as getCurrentPosition.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // A missing or empty title falls back to the file name.
        return item.title != null && item.title.length() > 0 ? item.title : item.fileName;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist this reports OFF, and setRepeatMode has nowhere to store a mode.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int position) {
        // Only a prepared player can seek; POSITION_CHANGED carries the requested position in
        // milliseconds.
        if (isPrepared()) {
            player.seekTo(position);
            Intent broadcast = broadcast(PACKAGE + ".broadcast.POSITION_CHANGED");
            broadcast.putExtra(PACKAGE + ".extra.SEEK_POSITION", position);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void play(int index) {
        // An invalid index or a missing playlist leaves the current player untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so at most one exists.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Source order: a complete cached copy, then the remote URL, then the bundled asset.
            String cached = getCachedPath(item);
            // For example, a remote track with no cached copy streams, while one with a cached
            // file plays locally and is not streaming.
            streaming = cached == null && item.isRemote();
            if (cached != null) {
                player.setDataSource(cached);
            } else if (item.isRemote()) {
                player.setDataSource(item.fileName);
            } else {
                String folder = playlist.folder;
                // With folder songs and file a.mp3 the asset is songs/a.mp3; an empty or null
                // folder uses the bare name.
                String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.fileName : item.fileName;
                // The descriptor may be closed once setDataSource returns, which the try block
                // does.
                try (AssetFileDescriptor descriptor = getAssets().openFd(assetName)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            // Preparing and the track change go out before prepareAsync, so screens update while
            // the track loads.
            setState(State.Preparing);
            broadcaster.sendBroadcast(broadcast(PACKAGE + ".broadcast.TRACK_CHANGED"));
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.Stopped);
            sendError(getString(R.string.error_unable_to_play, getNowPlayingText()));
        }
    }

    /** The cache's complete copy of a remote track, if the cache service holds one. */
    private String getCachedPath(AudioItem item) {
        // Only the registry's map under audio_cache.dat is consulted; if it isn't registered,
        // remote tracks stream.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.isRemote() && map != null && map.isComplete(item.fileName)) {
            String path = map.getFilePath(item.fileName);
            // An entry can claim completeness for a file that is gone from disk; then the URL is
            // used instead.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        // Does nothing unless the player is prepared.
        if (isPrepared()) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a player that a later play() has already replaced.
        if (mediaPlayer == player) {
            mediaPlayer.start();
            setState(State.Playing);
        }
    }

    /** The end of a track: the repeat mode and shuffle order pick the next one, or stop. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Trace: the first error gives retry 1 and the second gives retry 2, both replaying the
        // same track; the third stops and reports.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else {
            stop();
            sendError(getString(R.string.error_unable_to_play, getNowPlayingText()));
        }
        // Returning true marks the error as handled, so MediaPlayer won't also call onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state for code that reads it there.
            playlist.playerState = newState;
        }
        Intent broadcast = broadcast(PACKAGE + ".broadcast.STATE_CHANGED");
        broadcast.putExtra(PACKAGE + ".extra.STATE", newState.name());
        broadcast.putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(broadcast);
    }

    private void sendNowPlayingText() {
        Intent broadcast = broadcast(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(broadcast);
    }

    private void sendError(String message) {
        Intent broadcast = broadcast(PACKAGE + ".broadcast.ERROR");
        broadcast.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(broadcast);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
