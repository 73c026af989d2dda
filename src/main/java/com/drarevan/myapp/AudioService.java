/*
 * A started and bound service that plays one Playlist track at a time through a MediaPlayer.
 * Intent actions (play, pause, stop, next, previous) arrive in onStartCommand. Prepare, completion
 * and error callbacks from the player move the service through Preparing, Playing, Paused and
 * Stopped. Each state change is copied into the playlist's playerState and sent as a local
 * broadcast, alongside track-change, now-playing, position and error broadcasts. A new track
 * always gets a fresh MediaPlayer, and the old one is released first.
 */
package com.drarevan.myapp;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.drarevan.myapp.audio.action.";
    private static final String BROADCAST = "com.drarevan.myapp.broadcast.";
    private static final String EXTRA = "com.drarevan.myapp.extra.";

    // The playlist the playlist manager has loaded
    private static volatile Playlist activePlaylist;

    public int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * Kept after stop() so a later play of the same track can be compared with it. A resume,
     * however, also needs the Paused state.
     */
    private AudioItem track; // the track the player holds (or last held)
    /**
     * When set, the end of the current track stops playback instead of advancing. Nothing in this
     * class resets it.
     */
    private boolean stopRequested;

    public static void setActivePlaylist(Playlist p) {
        activePlaylist = p;
    }

    /**
     * Clears only if the given playlist is still the active one, so a late clear from an old
     * playlist does not drop a newer one.
     */
    public static void clearActivePlaylist(Playlist p) {
        if (activePlaylist == p) {
            activePlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        // PLAY adopts the active playlist only when the service has none. The track index extra
        // defaults to the playlist's current index.
        if (getPlayAction().equals(action)) {
            if (playlist == null) {
                setPlaylist(activePlaylist);
            }
            if (playlist != null) {
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
            }
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored unless playing. While Preparing, the player has not started yet.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                move(playlist.next(Playlist.Advance.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                move(playlist.previous());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public State getState() {
        return state;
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

    public boolean isStreaming() {
        return isPlaying() && track != null && track.isRemote();
    }

    public boolean hasTrack() {
        return player != null && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return (playlist == null) ? null : playlist.getCurrentItem();
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return (item == null || item.title == null) ? "" : item.title;
    }

    public int getPosition() {
        // A MediaPlayer reports position and duration only once prepared. The service reports -1
        // while preparing, stopped or with no player.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            // The broadcast carries the requested position as soon as the seek is issued, not
            // after the player finishes it.
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            send(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Copies the current state in, so the playlist's playerState is right even before the next
        // state change.
        if (p != null) {
            p.playerState = state;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist == null) ? Playlist.PlaylistMode.SEQUENTIAL : playlist.playlistMode;
    }

    public void setStopRequested(boolean requested) {
        stopRequested = requested;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player other than the current one are ignored, so a replaced player
        // cannot start or stop playback.
        if (mp == player) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // -1 from the playlist means there is no next track, and playback stops.
        int next = (stopRequested || playlist == null) ? -1 : playlist.next(Playlist.Advance.AUTOMATIC);
        if (next == -1) {
            stop();
        } else {
            playTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("error " + what + ", " + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not then call
        // onCompletion.
        return true;
    }

    // PLAY: resumes the paused track when it is the one asked for, else plays the asked one
    private void play(int index) {
        // An invalid index, such as -1 or one past the end, restarts from the top of the play
        // order. If the playlist is empty, the second check returns with nothing changed.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            index = playlist.next(Playlist.Advance.MANUAL); // the first track of the play order
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming the paused player keeps its position and skips preparing again. A different
        // track, or any other state, builds a new player.
        if (state == State.Paused && track != null && AudioItem.isSame(track, item)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else {
            playTrack(index);
        }
    }

    // NEXT / PREVIOUS: plays the track moved to; when stopped, only tells the screen the current track moved
    private void move(int index) {
        // Re-sends the Stopped state so listeners refresh their view of the current track without
        // anything playing.
        if (state == State.Stopped) {
            setState(State.Stopped);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The old player is released before the new one is created, so at most one player holds
        // resources.
        releasePlayer();
        // Replaying the same track (same normalized url and title) sends no TRACK_CHANGED.
        boolean changed = (track == null || !AudioItem.isSame(track, item));
        track = item;
        if (changed) {
            send(broadcastIntent("TRACK_CHANGED"));
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and url "a.mp3" open "music/a.mp3". An empty folder
                // uses the url alone.
                String path = (folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    // The start offset and length are passed because an asset may be a slice of a
                    // larger file. Closing the descriptor right after setDataSource returns is
                    // allowed by MediaPlayer.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (Exception e) {
            // Any failure while opening or setting the source stops playback and broadcasts ERROR
            // before preparing.
            fail(e.getMessage());
            return;
        }
        setState(State.Preparing);
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
        // Preparation runs asynchronously, and onPrepared then starts playback.
        player.prepareAsync();
    }

    private void fail(String reason) {
        // The name is taken before stop(). The title is used, or the url when the title is null.
        String title = (track == null) ? "" : (track.title != null ? track.title : track.url);
        stop();
        Intent intent = broadcastIntent("ERROR");
        // For example, a track titled "Intro" failing with what 1 and extra 5 gives "Unable to
        // play Intro: error 1, 5". A null reason drops the suffix.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + title + (reason == null ? "" : ": " + reason));
        send(intent);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private boolean isPrepared() {
        // Only these two states have a prepared player whose position and duration can be read.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State s) {
        state = s;
        if (playlist != null) {
            playlist.playerState = s;
        }
        // Broadcasts on every call, even when the state has not changed, which is how move()
        // refreshes listeners.
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", s.name());
        send(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
