/*
 * Plays one track at a time from the playlist it holds, driving a single MediaPlayer through
 * prepare, start, pause and release. Commands arrive as start intents in onStartCommand and become
 * play, pause, resume or stop. Each change of state is stored on the playlist and sent as a local
 * broadcast. When a track completes, the playlist is asked for the next index, while an error
 * drops the player and broadcasts a message. The static running field lets playlist managers hand
 * back freshly loaded playlists, which are matched against a waiting PLAY on the main thread.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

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

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, one MediaPlayer at a time: a bundled track
 * from the assets (the playlist's folder, then the track's url), any other track from its URL.
 * Screens bind to it (ServiceBinder) to read its state, and start it with the actions below to
 * play, pause or resume, stop and step through the playlist. Every change is told to them with a
 * local broadcast. At the end of a track the playlist decides what comes next, by its repeat and
 * shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The screens switch on these names; STATE_CHANGED carries one in EXTRA_STATE. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.obbetro.Nissa.Sabyan.OffLine.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREV = ACTION_PREFIX + "PREV";

    private static final String EXTRA_PREFIX = "com.obbetro.Nissa.Sabyan.OffLine.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.obbetro.Nissa.Sabyan.OffLine.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The running service, for the playlist managers' static calls; null when none runs. */
    private static volatile AudioService running;

    /**
     * The playlist index playback starts at when a playlist arrives while autoPlay is on (see
     * onPlaylistLoaded). The screens reset it to 0 whenever they hand a playlist over.
     */
    public int startIndex;

    /**
     * Set by a PLAY that started a playlist load. It is cleared when that playlist arrives, or
     * when the load intent could not be sent.
     */
    private boolean autoPlay;
    /** The id of the playlist a PLAY is waiting for while autoPlay is on. */
    private String autoPlayPlaylistId;

    /**
     * Playlist managers call in on worker threads, so their work is posted through this
     * main-looper handler and the fields below change on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null whenever no track is loaded; hasTrack and the load check in handlePlay rely on that.
     */
    private volatile MediaPlayer player;
    /**
     * True only between onPrepared and the next release. getDuration, getPosition and seekTo check
     * it because the player reports nothing useful before preparing ends.
     */
    private boolean prepared;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /** The playlist currentItem was played from. */
    private Playlist currentItemPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the service only returns.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE toggles between Playing and Paused; in Stopped or Preparing it does nothing.
            if (state == PlaybackState.Playing) {
                pause();
            } else if (state == PlaybackState.Paused) {
                resume();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL tells the playlist that a user skipped, as against the end of a track; a
                // -1 result stops playback.
                playOrStop(playlist.advance(Playlist.ChangeSource.MANUAL));
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.previous());
            }
        }
        // START only keeps the service running.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY with EXTRA_TRACK_INDEX plays that track of the held playlist; an index that is not a
     * track (the screens send -1 when no track is selected) plays the first. The track of this
     * playlist that is already loaded is resumed when paused and left playing when playing. A PLAY that names a
     * playlist the service does not hold, with an intent that loads it (the screens send one when
     * a download is to play on its own), starts that load and plays the track once the playlist
     * arrives in onPlaylistLoaded.
     */
    private void handlePlay(Intent intent) {
        // A PLAY without a TRACK_INDEX starts at track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The load path is taken only when both the id and the load intent are present and no
        // playlist, or another one, is held. The index is kept in startIndex until
        // onPlaylistLoaded receives the playlist.
        if (playlistId != null && loadIntent != null &&
                (playlist == null || !playlistId.equals(playlist.id))) {
            startIndex = index;
            autoPlay = true;
            autoPlayPlaylistId = playlistId;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The load can no longer deliver, so the waiting PLAY is dropped.
                // autoPlayPlaylistId keeps its value but is only checked while autoPlay is on.
                autoPlay = false;
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For a playlist of 3 tracks, an index of -1 or 5 both become 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Same playlist object and same track as the loaded one: the player is kept, so a PLAY on
        // a track that is playing does not restart it and a paused one resumes.
        if (player != null && playlist.isSameAs(currentItemPlaylist) &&
                AudioItem.isSameItem(currentItem, playlist.itemAt(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(index);
    }

    /** Plays the track at index, or stops when the playlist gives no next track (-1). */
    private void playOrStop(int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            play(index);
        } else {
            stop();
        }
    }

    /**
     * Loads the track at index into a new player and prepares it; onPrepared starts it.
     */
    private void play(int index) {
        // The old player is released first so only one MediaPlayer ever exists; this also resets
        // prepared before the new track loads.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.itemAt(index);
        currentItemPlaylist = playlist;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.url;
                // With folder "set1" and url "a.mp3" the asset "set1/a.mp3" is opened; with a null
                // or empty folder just "a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The asset descriptor is closed once setDataSource has returned with the
                // descriptor's offset and length.
                afd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
        } catch (IOException e) {
            // An asset that cannot be opened or a rejected source ends in Stopped with an error
            // broadcast, and the new player is released there.
            fail();
            return;
        }
        // These broadcasts go out before prepareAsync, so the screens show Preparing and the new
        // title while the track loads.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText(getTitle());
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // Preparation runs asynchronously; onPrepared or onError follows on the player's callback.
        player.prepareAsync();
    }

    private void pause() {
        // Reached only from onStartCommand while state is Playing, which onPrepared sets on the
        // held player.
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void resume() {
        // Reached only while state is Paused, or in handlePlay after checking that a player is
        // held.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; the service stays alive while a screen is still bound
        // to it.
        stopSelf();
    }

    /** The track could not be played: the player is dropped and the screens are told why. */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, getTitle()));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so getPosition and getDuration return -1 after
        // every release.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist picks the next track by its repeat and shuffle modes; -1 ends playback. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist, -1 is passed and playback stops.
        playOrStop(playlist != null ? playlist.advance(Playlist.ChangeSource.AUTOMATIC) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state so screens holding the playlist can
            // read it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    /** The screens' receivers filter on the DEFAULT category. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** While on, the next playlist that arrives for a waiting PLAY is played at startIndex. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while a track is being prepared. */
    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    /** True when the loaded track comes over the network. */
    public boolean isStreaming() {
        return hasTrack() && currentItem.isStream();
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return player != null;
    }

    /** The current track's title; empty without one. */
    public String getTitle() {
        return (currentItem != null && currentItem.title != null ? currentItem.title : "");
    }

    /** The track last played; it stays after Stop. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The loaded track's length in ms, -1 until it is prepared. */
    public int getDuration() {
        // Example: after onPrepared a 3-minute track gives 180000; while Preparing or Stopped it
        // gives -1.
        return (prepared ? player.getDuration() : -1);
    }

    /** The playback position in ms, -1 until a track is prepared. */
    public int getPosition() {
        return (prepared ? player.getCurrentPosition() : -1);
    }

    /** Seeks the prepared track and tells the screens the new position. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    /** Pauses a playing track and resumes a paused one. */
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /**
     * Called by a playlist manager (on its worker thread) with a playlist it has just loaded from
     * its file. A PLAY that waits for this playlist (autoPlay on) plays it from startIndex.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so an onDestroy on another thread cannot null it
        // between the check and the post.
        final AudioService service = running;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the playlist that the waiting PLAY asked for is taken; any other loaded
                // playlist is ignored here.
                if (service.autoPlay && loaded.id != null &&
                        loaded.id.equals(service.autoPlayPlaylistId)) {
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    // playOrStop stops instead of playing when startIndex is not a valid index of
                    // the loaded playlist. startIndex is then reset to 0 for the next hand-over.
                    service.playOrStop(service.startIndex);
                    service.startIndex = 0;
                }
            }
        });
    }

    /**
     * Called by a playlist manager with a playlist it has just expanded from the resource arrays;
     * a PLAY that waits for it plays it, as for a loaded one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }
}
