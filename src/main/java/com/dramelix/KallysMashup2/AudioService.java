/*
 * Player service for playlists. Requests arrive as start intents carrying the ACTION_* strings, or
 * as calls through the binder. Each track gets its own MediaPlayer, prepared asynchronously:
 * onPrepared starts playback, onCompletion advances the playlist or stops, and onError stops with
 * a message. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it. The running instance is kept in a static field from onCreate until onDestroy, so
 * that the playlist manager's static hooks can hand it a playlist.
 */
package com.dramelix.KallysMashup2;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the playlist's asset folder,
 * the others from their URI. It reports its state to the audio screen by local broadcasts and
 * goes on to the next track at the end of one, by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.dramelix.KallysMashup2.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * The BROADCAST_* intents are sent only through LocalBroadcastManager, so receivers must
     * register with it rather than with the context.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running service, for the playlist manager's hooks. */
    private static volatile AudioService instance;

    /** Where a started track begins, in milliseconds. */
    int startPosition;
    private volatile Playlist playlist;
    /** Whether a play request for the paused track resumes it rather than starting it again. */
    private boolean continuePlayback;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer. Position, duration and seekTo check
     * it before they touch the player.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /** Whether the current track plays from its URI rather than from a local copy. */
    private boolean streaming;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcaster;

    /**
     * The playlist manager loaded a playlist: a running service without one takes it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // Reading the field once means an onDestroy that clears it between the check and the use
        // can't cause a null dereference.
        AudioService service = instance;
        if (service != null && service.playlist == null) {
            service.playlist = loaded;
        }
    }

    /**
     * The playlist manager expanded a playlist: a running service without one takes it.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.previous();
            startTrack(playlist.getCurrentTrack());
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
            startTrack(playlist.getCurrentTrack());
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing instance stops the hooks from handing playlists to a destroyed service.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /**
     * Plays the track at the index, or the first one for an index outside the playlist. The
     * paused current track is resumed when continuePlayback is set.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getTrack(index);
        // Example: after pause() on track 2, play(2) resumes the same player from where it paused,
        // while play(3) builds a new player. The check uses equals, so every field of the item
        // must match.
        if (continuePlayback && state == State.Paused && item.equals(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // Setting the index first keeps the playlist's current track in step with the track being
        // started.
        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // The old player is released and prepared is reset, so position and duration read -1 until
        // onPrepared runs for the new player.
        releasePlayer();
        currentItem = item;
        // The URI stands in when the title is null or empty, so an untitled track still has a name
        // to show.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                // Asset URIs are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player keeps its own reference to the file, so the descriptor can be closed
                // as soon as setDataSource returns.
                descriptor.close();
            } else {
                // A remote track whose download is in the cache plays from its file.
                String cachedFile = AudioCacheMap.getCachedFile(item.uri);
                // An empty cached path means there is no usable download, so the track plays from
                // its URI and isStreaming reports true.
                streaming = cachedFile.isEmpty();
                player.setDataSource(streaming ? item.uri : cachedFile);
            }
            setState(State.Preparing);
            // prepareAsync returns at once; playback begins in onPrepared, or onError reports the
            // failure.
            player.prepareAsync();
        } catch (IOException e) {
            // nowPlayingText was set above before any data source was tried, so the error message
            // names this track.
            fail();
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // Marks the paused track as resumable by play.
            continuePlayback = true;
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the started service, but the service stays alive while clients are still
        // bound to it.
        stopSelf();
    }

    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing_track, nowPlayingText)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is also stored in the playlist, so code that holds only the playlist sees
            // the player's state.
            playlist.playerState = newState;
        }
        // The state travels as its enum name, such as "Paused", which receivers can map back with
        // State.valueOf.
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A non-zero startPosition makes every prepared track seek there first; 30000, for
        // example, starts 30 seconds in. Nothing here resets it.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When next reports no further track, playback ends and the service stops itself.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(playlist.getCurrentTrack());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public int getCurrentPosition() {
        // -1 means unknown while no player is prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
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
        return prepared;
    }

    /** Whether the current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * These return the same constants that onStartCommand matches, for building start intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
