/*
 * Media playback service driving one MediaPlayer over the tracks of a Playlist. Clients bind
 * through LocalBinder to set the playlist and options, then send PLAY, PAUSE, STOP, NEXT or
 * PREVIOUS as start commands. playTrack releases any old player, opens the track from assets or
 * its URI, and prepares it asynchronously; onPrepared starts playback, and onCompletion asks the
 * playlist for the next index. Every state change goes through setState, which copies the state
 * into the playlist and broadcasts it. Track, text, position and error changes are broadcast too.
 */
package com.sylarel.schoolsounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist and broadcasts its state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
                                                     MediaPlayer.OnCompletionListener,
                                                     MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Playing, Paused, Stopped, Preparing
    }

    private static final String ACTION_PLAY = "com.sylarel.schoolsounds.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.sylarel.schoolsounds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.sylarel.schoolsounds.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.sylarel.schoolsounds.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.sylarel.schoolsounds.audio.action.NEXT";

    /**
     * Position in milliseconds that a prepared track starts at while resume is allowed.
     */
    int startPosition;

    /**
     * Clearing this makes prepared tracks start at their beginning, whatever startPosition holds.
     */
    private boolean resumeAllowed = true;

    private Playlist playlist;

    private MediaPlayer player;

    /**
     * True only between onPrepared and the next release. hasTrack relies on it because a player
     * that is still preparing cannot report position or duration.
     */
    private boolean prepared;

    /**
     * Set when a track is opened. It is cleared by stop and by an index with no item, and kept by
     * fail.
     */
    private AudioItem currentItem;

    private PlaybackState state = PlaybackState.Stopped;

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

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeAllowed(final boolean resumeAllowed) {
        this.resumeAllowed = resumeAllowed;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Title of the current item, its uri when it has no title, or "" with no item.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty title counts as no title.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean hasTrack() {
        return player != null && prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isIdle() {
        return player == null;
    }

    public boolean isStreaming() {
        return player != null && !currentItem.isLocal();
    }

    public int getPosition() {
        // -1 marks that no track is prepared, here and in getDuration.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(final int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Listeners receive the requested position, not the position the player settles on
            // after the seek.
            Intent intent = newBroadcast("com.sylarel.schoolsounds.broadcast.POSITION_CHANGED");
            intent.putExtra("com.sylarel.schoolsounds.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra("com.sylarel.schoolsounds.extra.TRACK_INDEX", -1);
            // An intent with no index resumes the playlist's current track. With no playlist
            // either, play starts at 0.
            if (index == -1 && playlist != null) {
                index = playlist.getCurrentIndex();
            }
            play(index == -1 ? 0 : index);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while playing. During Preparing or Stopped it is ignored, so the
            // player is never paused before it has started.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf ends the started state; the service keeps running while clients stay bound.
            stopSelf();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // The playlist chooses the index. playTrack treats an index whose item is null as the
            // end and stops.
            playTrack(playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playTrack(playlist.previous());
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track when it is the one at index, else prepares the track at index.
     */
    private void play(final int index) {
        // Resumes only when paused on the same item. The player still holds that track, so start()
        // continues from the paused position. Any other case prepares the track anew.
        if (state == PlaybackState.Paused && playlist != null
                && AudioItem.isSameItem(playlist.itemAt(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(final int index) {
        // The old player is released first in every case, including an index with no item.
        release();
        AudioItem item = playlist == null ? null : playlist.itemAt(index);
        if (item == null) {
            currentItem = null;
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                // Local tracks are asset paths, relative to assetFolder when it is set. For the
                // folder "sounds" and the uri "bell.mp3", the asset opened is "sounds/bell.mp3".
                String path = playlist.assetFolder != null && playlist.assetFolder.length() > 0
                                  ? playlist.assetFolder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
                // The descriptor can be closed once setDataSource returns, because the player
                // keeps its own reference.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing and the track and text broadcasts go out before prepareAsync. Listeners
            // therefore see the new track before onPrepared can move the state to Playing.
            setState(PlaybackState.Preparing);
            sendBroadcast(newBroadcast("com.sylarel.schoolsounds.broadcast.TRACK_CHANGED"));
            Intent intent = newBroadcast("com.sylarel.schoolsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra("com.sylarel.schoolsounds.extra.NOW_PLAYING_TEXT", getNowPlayingText());
            sendBroadcast(intent);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // openFd throws IOException for a missing asset, and a player in the wrong state
            // throws IllegalStateException, a RuntimeException. Both end here.
            fail();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        prepared = true;
        // A start position of 0 or less, or resume turned off, starts the track at its beginning.
        if (resumeAllowed && startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The list moves on by the end-of-track rule: the same track, the next one, or none.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // With no playlist, the end of a track always stops playback.
        int next = playlist == null ? -1 : playlist.advance(Playlist.AdvanceTrigger.END_OF_TRACK);
        if (next == -1) {
            stop();
        } else {
            playTrack(next);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        fail();
        return true;
    }

    private void fail() {
        // The message names the track that failed. fail keeps currentItem, unlike stop, so clients
        // can still read the text afterwards.
        Intent intent = newBroadcast("com.sylarel.schoolsounds.broadcast.ERROR");
        intent.putExtra("com.sylarel.schoolsounds.extra.ERROR_MESSAGE",
            getString(R.string.unable_to_play, getNowPlayingText()));
        release();
        // The state goes to Stopped before the error broadcast, so receivers of the error already
        // see the service stopped.
        setState(PlaybackState.Stopped);
        sendBroadcast(intent);
    }

    private void stop() {
        release();
        // Unlike fail, stop forgets the item, so getNowPlayingText becomes "".
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so hasTrack is false after every release.
        prepared = false;
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy, so it reports the same state as the service.
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast("com.sylarel.schoolsounds.broadcast.STATE_CHANGED");
        intent.putExtra("com.sylarel.schoolsounds.extra.STATE", newState.name());
        intent.putExtra("com.sylarel.schoolsounds.extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(final String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onDestroy() {
        // Releasing here frees the player when the system destroys the service.
        release();
        super.onDestroy();
    }
}
