/*
 * Shows one screen's track list with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives an AudioService that does the actual playback. onCreate builds the playlist
 * from resource arrays, or asks Audio246236_PlaylistManager to load or expand a saved JSON copy.
 * Results come back as broadcasts to PlaylistManagerReceiver. onStart binds the playback service
 * and registers the receivers, and onStop undoes both. On connect and on each playlist result, the
 * activity's playlist is reconciled with the service's, so a matching list is shared while a
 * different one is left playing. Shuffle and repeat modes are stored in shared preferences and
 * re-read wherever they are needed. Context-menu actions cover setting a ringtone, notification or
 * alarm sound behind a two-step permission chain, sharing, track info dialogs, and cache
 * downloads.
 */
package com.sylarel.schoolsounds;

import android.Manifest;
import android.app.Dialog;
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
 * Activity for the Audio246236 track list and player.
 */
public class Audio246236 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.OnTrackSelectedListener,
                                                            PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * AudioService state broadcast receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the broadcast action, but only after checking that this screen's playlist
         * is the one the service holds; every branch below updates controls belonging to that
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist, including errors and position ticks, are
            // ignored, so this screen's controls stay as they are while another screen's list
            // plays.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.sylarel.schoolsounds.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.sylarel.schoolsounds.extra.STATE");
                intent.getIntExtra("com.sylarel.schoolsounds.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing, so the sender must always include a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Playing reinstalls the seek bar range, listener and progress updater through
                    // updatePlaybackControls before switching to the pause button, and ends any
                    // paused blinking of the time.
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the current position on screen and makes the current time blink
                    // until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped zeroes the seek bar and time and shows the play button.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // statusText mirrors the last text passed to setTrackTitle, so the title
                        // is blanked unless it already reads the no-track message, which is left
                        // in place.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing means a new track is about to start: the title is taken from the
                    // service, the pause button shows, and progress is zeroed before any
                    // POSITION_CHANGED broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        // Unknown state.
                        break;
                }

                // Every state change redraws the whole list so each row's state icon follows the
                // service; playlistView is set in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.sylarel.schoolsounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // updatePlaybackControls takes from getDuration; TimeFormat turns it into the
                    // text beside the bar.
                    int position = intent.getIntExtra("com.sylarel.schoolsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormat.format(position);
                    setCurrentTimeText(timeString);
                }

            } else if ("com.sylarel.schoolsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.sylarel.schoolsounds.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped, unless the title
                // currently shows the no-track message; a missing or empty text is replaced by
                // that no-track message.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                // Whatever text survives the checks above becomes the title and is also recorded
                // in statusText for saving with instance state.
                setTrackTitle(nowPlayingText);
            } else if ("com.sylarel.schoolsounds.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.sylarel.schoolsounds.broadcast.ERROR".equals(action)) {
                // Error broadcasts without a message extra leave the title unchanged.
                String message = intent.getStringExtra("com.sylarel.schoolsounds.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * AudioCacheService state broadcast receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Receives cache service broadcasts but changes nothing on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Matches the two SetRingtoneService result actions; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sylarel.schoolsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
    
            } else if ("com.sylarel.schoolsounds.SetRingtoneService.ERROR".equals(action)) {
    
            }
        }
    }

    /**
     * Reacts to the results of load, expand, save and error requests sent to
     * Audio246236_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Because && binds tighter than ||, freshPlaylist ends up false when the service
                // is unbound, or when it holds a non-null playlist that does not match the current
                // one. For example, a bound service with no playlist leaves it true, so
                // audioService below is never null inside the freshPlaylist branch.
                boolean freshPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().matches(
                                                        playlist)) {
                    freshPlaylist = false;
                }

                // The stored preference modes win over whatever modes were saved inside the loaded
                // playlist file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager keeps the playlist it loaded in a static slot; null means nothing
                // usable was loaded, and the screen is then left unchanged.
                Playlist existingPlaylist = Audio246236_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null) {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // When the service is bound, syncServicePlaylist hands over the loaded list,
                    // carrying over the service's current track and playback state if the lists
                    // match.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // Writes the loaded playlist back with the preference modes applied;
                    // savePlaylist also puts it back into the manager's static slot.
                    savePlaylist();

                    // A fresh service, one that was empty or held a matching list, gets the loaded
                    // list again and starts from position 0.
                    if (freshPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Rebuilds the seek bar and time displays against the new list, since the
                    // playlist object has just been replaced.
                    updatePlaybackControls();
                    // If the service was left paused on this list, the time blinks just as it
                    // would after a Paused broadcast.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays; the
                // manager answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as the loaded case, except that it does not save here,
                // because expandPlaylist already asks the manager to save after expanding, and it
                // does not refresh the playback controls.
                boolean freshPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().matches(
                                                        playlist)) {
                    freshPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist existingPlaylist = Audio246236_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null) {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();

                    if (freshPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is cleared whether or not an expanded playlist was found.
                hideRefreshItem();
            } else if ("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws on any other
                // name. Only an expansion failure changes the screen, by stopping the refresh
                // progress.
                String statusName = intent.getStringExtra("com.sylarel.schoolsounds.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            // Ignore other errors.
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that makes each playlist row's cache record agree with the files on storage
     * and with the service's current track. The activity field must be set before execute, because
     * doInBackground dereferences it with no check. The result is a Boolean: true means some cache
     * state was changed and the list needs a redraw.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Owner whose playlist, audioService and audioCacheService fields are read from the worker
         * thread.
         */
        Audio246236 activity;
        
        @Override
        protected final void onCancelled() {
        }

        /**
         * Brings the cache states of the playlist items in line with the
         * files on the device and the audio service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service there is nothing to compare, and false
            // stops onPostExecute from redrawing.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }

            String externalStorageState = Environment.getExternalStorageState();
            // Read-only media still count as available, because this pass only checks whether
            // files exist.
            boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
            // Read once per pass, so a change to the setting mid-pass takes effect on the next
            // run.
            boolean autoCacheEnabled = CacheSettings.isAutoCacheEnabled();
            Boolean result = false;
            
            // Synchronize the list cache item states with the audio service.
            if (activity.audioService != null) {
                // When the activity's playlist is not the service's, every row is compared against
                // AudioItem.emptyItem() instead, and playlistMatches stays false, so no row is
                // treated as the current track.
                AudioItem audioServiceItem = null;
                boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                if (playlistMatches) {
                    audioServiceItem = activity.audioService.getCurrentItem();
                } else {
                    audioServiceItem = AudioItem.emptyItem();
                }
                int n = activity.playlist.size();
                for (int i = 0; i < n && ! isCancelled(); i ++) {
                    AudioItem listItem = activity.playlist.itemAt(i);
                    if (listItem == null) {
                        continue;
                    }
                    String uri = listItem.uri;
                    boolean uriCurrent = false;
                    if (audioServiceItem != null) {
                        // A null URI on either side never counts as current; otherwise both are
                        // passed through normalizeUri and compared ignoring case.
                        if (listItem.uri == null || audioServiceItem.uri == null) {
                            uriCurrent = false;
                        } else if (AudioItem.normalizeUri(listItem.uri).equalsIgnoreCase(
                                                        AudioItem.normalizeUri(audioServiceItem.uri))) {
                            uriCurrent = true;
                        }
                    }
                    
                    // Only URIs the cache service already tracks get the file and download checks.
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        // Check for file deletion from the device file system.
                        if (cacheItem.downloaded) {
                            // A row marked downloaded whose file is gone, or whose storage is not
                            // mounted at all, loses its downloaded flag. An unmounted card
                            // therefore clears every downloaded flag in the list.
                            boolean exists = externalStorageAvailable
                                                 && activity.audioCacheService != null
                                                 && uri != null && uri.length() > 0
                                                 && new File(activity.audioCacheService.getItemPath(uri)).exists();
                            if (! exists) {
                                activity.audioCacheService.setItemDownloaded(uri, false);
                                result = true;
                            }
                        }
                        
                        // Check cache auto-download.
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-cache on, queued rows start a background download, without
                        // autoplay, unless the item is not downloadable or is a live stream.
                        if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (listItem.isDownloadable()) {
                                if (! listItem.streamSource.isLive()) {
                                    activity.audioCacheService.startDownload(listItem.uri, false, false);
                                }
                            }

                        } else if (state == CacheItem.CacheState.PLAYING
                            || state == CacheItem.CacheState.STREAMING) {

                            // A row still marked playing or streaming that is not the service's
                            // current track, or belongs to a list the service is not playing, is
                            // reset to STOPPED.
                            if (! playlistMatches || ! uriCurrent) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                    }

                    // Update item state.
                    if (playlistMatches && uriCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                result = true;
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                result = true;
                            }

                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            result = true;
                        }
                    }
                }            
            } else {
                // Audio service not ready.
                int n = activity.playlist.size();
                // Without a bound playback service, only the deleted-file check runs; play states
                // cannot be compared.
                for (int i = 0; i < n && ! isCancelled(); i ++) {
                    AudioItem listItem = activity.playlist.itemAt(i);
                    if (listItem == null) {
                        continue;
                    }
                    String uri = listItem.uri;
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        // Check for file deletion from the device file system.
                        if (cacheItem.downloaded) {
                            boolean exists = externalStorageAvailable
                                                 && activity.audioCacheService != null
                                                 && uri != null && uri.length() > 0
                                                 && new File(activity.audioCacheService.getItemPath(uri)).exists();
                            if (! exists) {
                                activity.audioCacheService.setItemDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }            
            }

            return result;
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean updated = (Boolean) result;
            
            // A cancelled pass, as cancelled in onStop, or one that changed nothing skips the list
            // redraw.
            if (! isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static, so one helper is shared by every instance of this screen.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Audio service and receiver.
     */
    private AudioService audioService;

    /**
     * Bound through cacheConnection; null until that connection reports in and read by
     * CacheStatusTask and several context-menu actions.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Title row of the track info dialog; for streams with a description it also holds that
     * description below the title.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    /**
     * Multi-line listener and bitrate summary for streams, built in showTrackInfo; empty when the
     * item has no stream info.
     */
    String trackShoutcast;

    String trackDescription;

    /**
     * Item whose info is being fetched while the progress dialog 3 shows; it is saved as a
     * parcelable so a recreated activity reloads the playlist with no maximum age.
     */
    AudioItem pendingTrackItem;

    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel; saved so the dialog contents
     * survive recreation.
     */
    boolean showingTrackInfo;

    /**
     * Compared against a URI in isNewBadHtml and carried across recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Text last shown in the track title view.
     */
    private String statusText;

    /**
     * True if the playlist is kept in a saved playlist file.
     */
    private boolean playlistExpandable;

    /**
     * True if the first track should be started once the playlist and the
     * service are ready.
     */
    private boolean needsRefresh;

    /**
     * True while a non-configuration instance is being retained.
     */
    private boolean configurationRetained;

    /**
     * Visual elements.
     */
    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * True if the refresh progress should be shown as soon as the refresh
     * menu item exists.
     */
    private boolean progressPending;

    /**
     * True if the options menu needs the refresh item.
     */
    private boolean refreshActionPending;

    /**
     * Playlist to display.
     */
    private Playlist playlist;

    /**
     * Index of this activity in the parent's class list, or -1.
     */
    int activityIndex = -1;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheStore pendingLoader;

    /**
     * Seek bar of the current track.
     */
    private SeekBar seekBar;

    /**
     * -1 means no request is pending; otherwise 1 for ringtone, 2 for notification sound or 3 for
     * alarm sound, kept while permission prompts are answered.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist position the pending request applies to, or -1.
     */
    private int pendingItemPosition = -1;

    /**
     * Current time view for display update handler.
     */
    private TextView currentTimeView;

    /**
     * Total time view for display update handler.
     */
    private TextView totalTimeView;

    /**
     * Status and track title view for display update handler.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Stream type preference.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created once and reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Tint of the active controls.
     */
    private int activeColor = -536870913;

    /**
     * Tint of the inactive mode indicators.
     */
    private int inactiveColor = -536870913;

    /**
     * Service binding.
     */
    private boolean serviceBound = false;

    /**
     * True from the moment bindService is called; it stops onStart from binding twice and tells
     * onStop that unbindService is due.
     */
    private boolean serviceBindingStarted = false;

    /**
     * Menu items.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Current time "blinking" state for when PAUSED.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Tracked display rotation.
     */
    private int displayRotation = -1;

    /**
     * Toolbar background color.
     */
    private int toolbarColor;

    /**
     * The connection to the audio playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Takes the service instance from the binder's serviceRef, then aligns the controls and
        // playlist with whatever the service is already doing.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceObject) {
            audioService = (AudioService) ((LocalBinder) serviceObject).serviceRef.get();
            serviceBound = true;

            updatePlaybackControls();
            
            // Update the now-playing state.
            if (isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Compare playlists and update if necessary.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this list, with start position 0 and resume turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeAllowed(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeAllowed(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh starts the first track once both the list and the service
                // exist; updatePlaylistView does the same if the list arrives later.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // The indicators read the stored preference modes, not the service.
            updateModeIndicators();
        }

        /**
         * Called when the connection is broken. Note that this is not called
         * when the service stops.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceObject) {
            // Stores the cache service and makes this screen's cache file the one it works with.
            audioCacheService = (AudioCacheService) ((LocalBinder) serviceObject).serviceRef.get();
            Audio246236.this.cacheBound = true;

            // Trigger loading of the requested cache.
            // The cache file name is fixed for this screen. If another cache file is loaded, that
            // file is saved first and this name is recorded as pending. If this file is already
            // loaded, the pending name is cleared.
            if ("Audio246236_cache.dat".length() > 0) {
                // No file loaded yet, so this screen's file is loaded directly.
                if (audioCacheService.loadedFileName == null || audioCacheService.loadedFileName.length() == 0) {
                    audioCacheService.loadCache("Audio246236_cache.dat");
                } else if (! "Audio246236_cache.dat".equals(audioCacheService.loadedFileName)) {
                    audioCacheService.pendingFileName = "Audio246236_cache.dat";
                    audioCacheService.saveCache(audioCacheService.loadedFileName);
                } else {
                    // Already loaded and no other cache is pending.
                    audioCacheService.pendingFileName = "";
                }
            }
        }

        /**
         * Called when the connection is broken. Note that this is not called
         * when the service stops.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Handles the "blinking" of the current time when the music is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick applies the visibility chosen by the previous tick and then flips it, so
        // successive ticks alternate between visible and hidden. Nothing happens before the time
        // view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Handles the updates for seekbar and current time display.
     */
    private Runnable progressUpdater = new Runnable() {
        // Pushes the service position into the seek bar and time once a second while the service
        // is playing. The loop ends when playback stops or when onStop nulls seekBar.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // A position of -1 means none is known; ProgressBar clamps progress to its
                        // range, so the bar shows 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Restart the handler 
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for an item.
     * 
     * @param item
     *            Item to build the text for
     * @return "listening to" text
     */
    private String buildListeningText(AudioItem item) {
        // Builds the share text for a row. An item with no title uses its URI or an empty string;
        // otherwise album, artist and year go in parentheses, comma-separated, in that order and
        // skipping empty ones. For example, title Bell, album Hall, no artist, year 2001 gives
        // Bell (Hall, 2001). If showsUri is true, a space and the URI are appended, and the result
        // is wrapped in the listening_to format string.
        String nowPlaying = null;
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                if (item.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        } else {
            nowPlaying = "";
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets an item as ringtone, notification sound or alarm sound, depending
     * on the request code, once the external storage permission is granted.
     * 
     * @param requestCode
     *            Request code: 1 ringtone, 2 notification sound, 3 alarm sound
     * @param position
     *            Position in the playlist of the item w/ the track to save
     */
    private void saveWithPermission(int requestCode, int position) {
        // Recorded first, so the dialog callbacks and onRequestPermissionsResult can find the
        // request after an asynchronous prompt.
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // This will re-call onRequestPermissionsResult()
                                    ActivityCompat.requestPermissions(Audio246236.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    
                                    break;
            
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Forget about the earlier request.
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Forget about the earlier request.
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                        }
                    });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
            
        } else {
            // Proceed with the operation.
            switch (requestCode) {
                // With storage permission already held, the code maps straight to a
                // RingtoneManager type; any other code does nothing except clear the pending
                // fields.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist, giving it a maximum age in
        // milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.sylarel.schoolsounds.Audio246236.PlaylistManager.action.LOAD", null, this,
            Audio246236_PlaylistManager.class);
        loadIntent
            .putExtra("com.sylarel.schoolsounds.PlaylistManager.extra.FILENAME", "Audio246236_playlist.json");
        loadIntent.putExtra("com.sylarel.schoolsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates and displays the track info dialog for an item and its stream
     * info.
     * 
     * @param item
     *            Item to show the info of
     * @param info
     *            Stream info, or null or the empty info if there is none
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Dispose of the async task reference.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by identity; both it and null mean no stream
                    // details.
                    if (info == null || info == StreamInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        if (info.getDescription().length() > 0) {
                            // Example: title Bell with description Live show gives Bell, a blank
                            // line, then Live show, using the platform line separator.
                            trackTitle = item.title + eol + eol + info.getDescription();
                        } else {
                            trackTitle = item.title;
                        }
                        // online is treated as a flag, where any non-zero value counts as online;
                        // the listener counts and bitrate follow on separate lines.
                        trackShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online)
                                                           : getString(R.string.metadata_status_offline))
                                             + eol
                                             + getString(R.string.metadata_current_listeners,
                                                 info.currentListeners,
                                                 info.totalListeners)
                                             + eol
                                             + getString(R.string.metadata_peak_listeners,
                                                 info.peakListeners)
                                             + eol
                                             + getString(R.string.metadata_max_listeners,
                                                 info.maxListeners)
                                             + eol
                                             + getString(R.string.metadata_bitrate,
                                                 info.bitRate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows for
                    // this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Removes progress dialog 3 first, then shows info dialog 2; onPrepareDialog
                    // fills its rows from the fields set here.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Saves the shuffle mode in the preference store and on the playlist model,
     * and updates display.
     * 
     * @param mode
     *            Shuffle mode to save
     * @param afterTrackMessage
     *            Message to show in a toast, or null
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String afterTrackMessage) {
        // Shuffles the activity list, then the service list, then stores the mode. When the
        // service list is the same object as the activity list, as after onServiceConnected adopts
        // it, it is shuffled only once.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isShuffleAllowed = true;
                
                // Reuse the shuffle order of the activity playlist when it fits.
                if (playlist != null) {
                    // The activity's shuffle order is copied only when the service list is empty
                    // or has the same size. For example, with 10 and 10 the service gets the same
                    // order; with 10 and 12 it shuffles on its own.
                    if (playlist.shuffleOrder != null
                            && (servicePlaylist.items == null
                                || servicePlaylist.items.size() == 0
                                || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        isShuffleAllowed = false;
                    }
                }

                if (isShuffleAllowed) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE in the same preference file that loadShuffleMode reads;
        // commit writes synchronously.
        SharedPreferences settings = getSharedPreferences("com.sylarel.schoolsounds.AudioActivity",
            MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (afterTrackMessage != null && afterTrackMessage.length() > 0) {
            showToast(afterTrackMessage);
        }
    }

    /**
     * Updates the shuffle indicator for the specified shuffle mode.
     * 
     * @param mode
     *            The current shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        
        // SEQUENTIAL and unknown modes reset the shuffle icon with the inactive tint. SHUFFLE only
        // changes the tint to activeColor and keeps the current drawable.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator for the specified repeat mode.
     * 
     * @param mode
     *            The current repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon
        // with the active tint, and ALL_TRACKS the plain icon with the active tint.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    // This theme-colour filter is followed straight away by the SRC_IN filter
                    // below, and that later call decides the tint that remains.
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this,
                        R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Saves the repeat mode in the preference store and the playlist model.
     * 
     * @param mode
     *            Repeat mode to save
     * @param afterTrackMessage
     *            Message to show in a toast, or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String afterTrackMessage) {
        // The service gets the mode through setRepeatMode, the activity list through its field,
        // and the preference file under REPEAT_MODE; the toast is optional.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.sylarel.schoolsounds.AudioActivity",
            MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (afterTrackMessage != null && afterTrackMessage.length() > 0) {
            showToast(afterTrackMessage);
        }
    }

    /**
     * Presents a cancelable prompt to confirm an action.
     * 
     * @param message Message text
     * @param okLambda Listener for the OK and cancel buttons
     * @param cancelLambda Listener called when the dialog is canceled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okLambda,
                                       DialogInterface.OnCancelListener cancelLambda) {
        // The same listener handles OK and Cancel, so callers switch on the button id. Dismissing
        // with back or outside touch goes to cancelLambda.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
        this)
            .setMessage(message).setPositiveButton(android.R.string.ok, okLambda);
        builder.setNegativeButton(android.R.string.cancel, okLambda);
        builder.setOnCancelListener(cancelLambda).create().show();
    }

    /**
     * Shows either the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and this screen's list is the service's; otherwise
        // play shows. Both buttons are looked up lazily and cached.
        boolean isPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // True only for a non-null value that differs from lastBadHtml; a null argument gives
        // false.
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Requests the write settings permission, which permits setting
     * the ringtone, notification sound, or alarm sound.
     * 
     * @param requestCode
     *            Request code: 1 ringtone, 2 notification sound, 3 alarm sound
     * @param position
     *            Position in the playlist of the item w/ the track to save
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Sends the user to the system screen that grants this package permission to modify
        // settings, using request code 50 for onActivityResult. Declining or cancelling forgets
        // the pending request.
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
    
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.sylarel.schoolsounds"));
                            Audio246236.this.startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Forget about the earlier request.
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Forget about the earlier request.
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
            });
    }

    /**
     * Makes the service use the specified playlist, keeping the current track
     * and playback state of the service playlist where the playlists match.
     * 
     * @param newPlaylist
     *            Playlist to hand to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, first copying the service's current track index and
        // playback state onto it when the two lists match. A service list that neither equals nor
        // matches the new one is kept, and the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beforeCompare();
                // The comparison is against the playlist field, which both receiver branches set
                // to newPlaylist just before the call.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused when valid and pointing at the service's
                    // current item. Otherwise the current item is searched for in newPlaylist, by
                    // equals and then by URI ignoring case. For example, an item at index 3 in the
                    // service but index 5 in the new list yields 5.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index),
                            audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && newPlaylist.items != null) {
                            // Look the current item up by equality first, then by URI.
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (current.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                            if (index == -1 && current.uri != null) {
                                for (int n = 0; n < size; n++) {
                                    if (current.uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index still at -1 after the search leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached with a null service list too, in which case the new list goes over without
            // copied state.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Shows or updates the toast.
     * 
     * @param message
     *            Text to show
     */
    private void showToast(String message) {
        // Empty or null messages show nothing; otherwise the shared toast's text is replaced and
        // it is shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the tint for necessary toolbar elements.
     * 
     * @param statusBarColor
     *            Status bar color, or -1 for the toolbar theme's color
     */
    private void applyToolbarColor(int statusBarColor) {
        // -1 means no colour was supplied, so the active colour is the primary colour of the
        // toolbar theme; if that theme attribute is absent, the previous activeColor stays.
        if (statusBarColor == -1) {
            // Set up the toolbar colors.
            int themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeId);
                activeColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        } else {
            activeColor = statusBarColor;
        }
        // Starts equal to the active colour and becomes the theme's tint of it when a toolbar
        // theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getTintColor(themeContext, activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later retint them for the stored modes.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    /**
     * Sets the specified item in the playlist as an Android sound of the
     * specified type. Requires external storage permission.
     * 
     * @param position
     *            Position in the current playlist
     * @param type
     *            Sound type: RingtoneManager.TYPE_RINGTONE,
     *            RingtoneManager.TYPE_NOTIFICATION, or
     *            RingtoneManager.TYPE_ALARM.
     */
    private void setAsSound(int position, int type) {
        // Sets the chosen row as a system sound of the given type. Storage must be mounted
        // writable, not read-only. The do/while(false) block acts as a breakable block: a missing
        // list or bad position leaves an error message, while live streams and ringtones without
        // telephony show their own toast and return.
        AudioItem item = null;
        String errorMessage = null;
        
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast eject = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG);
            eject.show();
            
        } else {
            do {
                if (playlist == null) {
                    errorMessage = getString(R.string.error_no_playlist);
                    break;
                }
                if (playlist.isValidIndex(position)) {
                    item = playlist.itemAt(position);
                } else {
                    item = null;
                }
                if (item == null) {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                    break;
                }
            
                if (item.streamSource.isLive()) {
                    Toast stream = Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG);
                    stream.show();
                    return;
                }

                // hasTelephony counts a missing TelephonyManager as telephony, so only a device
                // reporting PHONE_TYPE_NONE is refused a ringtone.
                if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast wifi = Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    wifi.show();
                    return;
                }

            } while(false);
            
            if (errorMessage != null) {
                Toast error = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                error.show();
                
            } else {
                
                // Valid item - start the service that sets the sound.
                Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                // SetRingtoneService receives the item, the asset folder and the type; its result
                // broadcasts reach SetRingtoneReceiver.
                setRingtoneServiceIntent.putExtra("com.sylarel.schoolsounds.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneServiceIntent.putExtra("com.sylarel.schoolsounds.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                setRingtoneServiceIntent.putExtra("com.sylarel.schoolsounds.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneServiceIntent);
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of the selected track index.
     * 
     * @param trackIndex
     *            The track index to start
     */
    private void playTrackAt(int trackIndex) {
        // Sets the current index on the activity list, reads the item through the adapter's list,
        // then hands the list to the service with resume off and sends a play intent carrying the
        // index. An index with no item, or an unbound service, starts nothing. playlistView must
        // already exist.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.itemAt(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeAllowed(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.sylarel.schoolsounds.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackControls fetch the new
            // now-playing text, because it sets the title only when this field is null.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then updates the controls.
            if (! serviceBound) {
                serviceBindingStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Sets the text of the Current Time view.
     * 
     * @param time
     *            The text to set
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to a display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Sets the text of the status and track title view.
     * 
     * @param title
     *            The text to show
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so it can still be saved and
        // restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expands/compiles/loads the playlist asynchronously.
     */
    private void expandPlaylist() {
        // Puts an empty playlist, holding only the storage key, modes and class name, into the
        // manager's static slot. Then it passes the resource array ids for the manager to fill it,
        // and asks for a save afterwards. The refresh progress shows until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it.
        Intent expandIntent = new Intent("com.sylarel.schoolsounds.Audio246236.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio246236_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio246236/playlist_727000_667721_246236";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio246236_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.sylarel.schoolsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio246236_track_files);
        expandIntent.putExtra("com.sylarel.schoolsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio246236_track_titles);
        expandIntent.putExtra("com.sylarel.schoolsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio246236_track_descriptions);
        expandIntent.putExtra("com.sylarel.schoolsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio246236_track_types);
        expandIntent
            .putExtra("com.sylarel.schoolsounds.PlaylistManager.extra.FILENAME", "Audio246236_playlist.json");
        expandIntent.putExtra("com.sylarel.schoolsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshItem();
    }

    /**
     * Updates the playlist data model.
     */
    private void updatePlaylistView() {
        // Creates the adapter on first use and afterwards only swaps its list, then scrolls to the
        // first row saved by savePlaybackState, or row 0.
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private store, separate from the shared mode
        // preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollToIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToIndex);
            }
        }

        // A pending refresh starts track 0 when the service is idle, or is paused on a different
        // list. The flag is cleared only when the service is bound; otherwise onServiceConnected
        // acts on it later.
        if (needsRefresh && playlist != null) {
            if (audioService != null) {
                boolean matches = playlist.matches(audioService.getPlaylist());

                if (audioService.isIdle()
                    || (audioService.isPaused() && ! matches)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws for a stored name that is not a
     * constant. The fallback chain is reached only when no preference object is returned: the
     * activity list's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.sylarel.schoolsounds.AudioActivity",
            MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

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
     * Same pattern as loadRepeatMode, for PLAYLIST_MODE with a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.sylarel.schoolsounds.AudioActivity",
            MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the list's
     * playback state and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a list, and that list matches the
     * service's list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                   && playlist != null
                   && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        final boolean result;
        // Before API 23 (M), the write settings permission needs no runtime grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return telManager == null
                   || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item's action view with the progress layout. If the menu does not exist
     * yet, progressPending lets onCreateOptionsMenu apply it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending request to show progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Stops the blinking of the current time and leaves it visible.
     */
    private void stopBlinking() {
        // Cancels the queued blink and forces the time visible; before the time view has been
        // looked up, nothing is reset.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.blinking = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinking of the current time unless it is already blinking.
     */
    private void startBlinking() {
        // Posts a single blink after the timer's interval; the blinking flag stops a second post
        // from stacking on the first.
        if (blinkTimer != null) {
            if (!blinkTimer.blinking) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.blinking = true;
            }
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        // The seek bar is looked up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the shuffle and repeat indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }
    
    /**
     * Sets up the seek bar, the times and the play/pause buttons for the
     * current playback state when this playlist is the one being played.
     */
    private void updatePlaybackControls() {
        // The seek bar is looked up on every call, because onStop clears the field. It is enabled
        // only while this screen's list is the service's; with another list playing or no service,
        // it is disabled and left as it is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
            
                if (audioService.hasTrack()) {
                    // Range and progress share units with getDuration. For example, a 185000
                    // duration with position 61000 puts the thumb about a third of the way along;
                    // both texts come from TimeFormat.
                    seekBar.setMax(audioService.getDuration());
    
                    // The title is taken from the service only when no title view is cached,
                    // meaning after playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getPosition();
    
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
    
                    int time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormat.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    
                    // Restart the handler 
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    } 
                } else {
                    seekBar.setProgress(0);
                }
    
                // Drags by the user seek the service only when this list is still current; the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    
                    @Override
                    public void onProgressChanged(SeekBar view, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar view) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar view) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The service is not running, or it is running another playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // Puts the current list in the manager's static slot and asks it to write the JSON file.
        Intent saveIntent = new Intent("com.sylarel.schoolsounds.Audio246236.PlaylistManager.action.SAVE", null, this, Audio246236_PlaylistManager.class);
        saveIntent.putExtra("com.sylarel.schoolsounds.PlaylistManager.extra.FILENAME", "Audio246236_playlist.json");
        Audio246236_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Plays the track that was selected in the list.
     * 
     * @param position
     *            Position of the selected track
     */
    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.itemAt(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio246236_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen list comes from the same activity_000_classes array used to find
        // activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a pending sound request once the write settings permission
     * has been granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write settings screen. If access was granted and a
        // request is pending, it continues into saveWithPermission for the storage check;
        // otherwise the pending request is forgotten.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Already requested and now permission is granted.
                    if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                       saveWithPermission(pendingRequestCode, pendingItemPosition);
                    }
                } else {
                    // Permission denied.
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
            default:
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control button and indicator handler.
     */
    @Override
    public void onClick(View clickedItem) {
        // Routes clicks on the control bar; unknown ids are ignored.
        if (clickedItem == null) {
            return;
        }

        int id = clickedItem.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity list to the service and starts at the list's current
                // index, or at 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.sylarel.schoolsounds.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.sylarel.schoolsounds.extra.PLAYER_TYPE", 0);
                startService(intent);
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(playIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(playIntent);
            }

        } else if (id == R.id.prev) {
            // When this list is not the one playing, previous and next only move the list's
            // current index and redraw; no playback starts.
            if (isCurrentPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast error = Toast.makeText(this, getString(R.string.error_no_playlist),
                                  Toast.LENGTH_LONG);
                error.show();
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast error = Toast.makeText(this, getString(R.string.error_no_playlist),
                                  Toast.LENGTH_LONG);
                error.show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // The current mode is read from preferences and flipped, with a confirming toast.
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = loadRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (mode) {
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
                    // Unknown - do nothing.
                    break;
            }
        }
    }

    /**
     * Handles the context menu selection of a track.
     * 
     * @param item
     *            Selected item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, as added by onCreateTrackContextMenu; -1 or an unknown
        // group goes to the superclass.
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            Intent options = null;
            int group = item.getGroupId();

            switch (group) {
                // A sound request first needs the write settings permission (code 50), then
                // storage permission (codes 1 to 3); each step resumes with the pending fields.
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        String listeningToMessage = "";

                        if (playlist != null) {
                            AudioItem sharedItem = playlist.itemAt(position);
                            if (sharedItem != null) {
                                // The share text comes from buildListeningText; if it is empty,
                                // the activity title is used instead.
                                listeningToMessage = buildListeningText(sharedItem);
                                if (listeningToMessage.length() == 0) {
                                    listeningToMessage = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToMessage);
                            } else {
                                Toast error = Toast.makeText(this,
                                                  getString(R.string.error_could_not_get_selected_item),
                                                  Toast.LENGTH_LONG);
                                error.show();
                            }
                        } else {
                            Toast error = Toast.makeText(this, getString(R.string.error_no_playlist),
                                              Toast.LENGTH_LONG);
                            error.show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem listItem = playlist.itemAt(position);
                        if (listItem != null) {
                            // Records the item and opens progress dialog 3; onPrepareDialog then
                            // starts the metadata fetch.
                            pendingTrackItem = listItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play goes through the bound cache service when there is one;
                // otherwise the cache service is started with the URI and the autoplay flag.
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.itemAt(position);
                        if (downloadItem != null && downloadItem.isDownloadable()
                                && ! downloadItem.streamSource.isLive()) {
                            
                            if (audioCacheService != null) { 
                                audioCacheService.startDownload(downloadItem.uri, false, true);
                            } else {
                                // Start the audio cache service in autoplay mode.
                                Intent intent = new Intent("com.sylarel.schoolsounds.AudioCache.action.DOWNLOAD",
                                                            null, this.getApplicationContext(),
                                                            AudioCacheService.class);
                                intent.putExtra("com.sylarel.schoolsounds.extra.FROM_URI",
                                                    downloadItem.uri);
                                intent.putExtra("com.sylarel.schoolsounds.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 12: // Download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.itemAt(position);
                        if (downloadItem != null && downloadItem.isDownloadable()
                                && ! downloadItem.streamSource.isLive()) {

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.sylarel.schoolsounds.AudioCache.action.DOWNLOAD",
                                                            null, this.getApplicationContext(),
                                                            AudioCacheService.class);
                                intent.putExtra("com.sylarel.schoolsounds.extra.FROM_URI",
                                                    downloadItem.uri);
                                // Start the audio cache service in non-autoplay mode.
                                intent.putExtra("com.sylarel.schoolsounds.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem oldItem = playlist.itemAt(position);
                        if (oldItem != null) {
                            String uri = oldItem.uri;
                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = audioCacheService.cache.getItemStatus(uri);
                                // A cancel request is sent to FileDownloader only for a row whose
                                // cache state is DOWNLOADING.
                                if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                                    // Send a message to stop downloading.
                                    Intent cancelDownloadIntent = new Intent("com.sylarel.schoolsounds.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                    cancelDownloadIntent.putExtra("com.sylarel.schoolsounds.extra.FROM_URI", uri);
                                    audioCacheService.startService(cancelDownloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case 14: { // Play now
                    playTrackAt(position);
                    break;
                }

                case 15: { // Play now
                    playTrackAt(position);
                    break;
                }

                // Pause and stop act on the service's current track, and only when this list is
                // the service's and the chosen row is playable.
                case 16: // Pause
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeAllowed(false);
                        options = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(options);
                    }
                    break;

                case 17: // Stop
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeAllowed(false);
                        options = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(options);
                    }
                    break;

                case 18: { // Reset progress
                    if (audioService == null || playlist == null) {
                        break;
                    }
                    boolean changed = false;
                    // Reset progress seeks the service to 0 when this list is playing. In every
                    // case with a bound cache service, the stored progress for the row's URI is
                    // zeroed, and the list is redrawn if anything changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeAllowed(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deleting a download goes to the bound cache service, or starts it with a delete
                // intent.
                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.itemAt(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.sylarel.schoolsounds.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.sylarel.schoolsounds.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Instantiate the user interface components and set their listeners.
     * 
     * @param savedInstanceState
     *            Saved activity state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the control stub is inflated before the buttons are looked up, and the
        // list and layout manager are built before the playlist is loaded, since
        // updatePlaylistView needs both.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio246236_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it leaves no gap.
            View stubView = stub.inflate();
            if (stubView == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes never resize the RecyclerView itself.
        playlistView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        // The index is where the package name plus a dot plus an array entry equals this class's
        // name. For example, the entry Audio246236 in package com.sylarel.schoolsounds matches
        // com.sylarel.schoolsounds.Audio246236. No match leaves -1.
        if (activityIndex == -1) {
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int match = -1;

            for (int i = 0; i < activityNames.length; i++) {
                String fullName = prefix + activityNames[i];
                if (className.equals(fullName)) {
                    match = i;
                    break;
                }
            }
            activityIndex = match;
        }

        boolean linkingTrackInfo = false;
        // Restores the track info dialog fields, the title text and the refresh-item flags saved
        // by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Initialize instance variables
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // Track info is still being fetched; load the playlist without
                // a maximum age.
                linkingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;

        // If the manager is idle, a saved file is loaded with a maximum age of one day (86,400,000
        // ms), or 0 when track info is involved. Otherwise the list is built straight from the
        // resource arrays in asset mode and shown at once.
        if (! Audio246236_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check for a stored file.
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                refreshActionPending = true;
                long maxAgeMillis = (showingTrackInfo || linkingTrackInfo) ? 0 : 24 * 60 * 60 * 1000; // milliseconds/day
                loadPlaylist(maxAgeMillis);

            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio246236/playlist_727000_667721_246236";
                builder.loadMode = Playlist.PlaylistBuilder.PlaylistLoadMode.ASSETS;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio246236_track_files),
                                      resources.getStringArray(R.array.Audio246236_track_titles),
                                      resources.getStringArray(R.array.Audio246236_track_descriptions),
                                      resources.getStringArray(R.array.Audio246236_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // When the manager is busy, its broadcast will deliver the list; only a fresh start
            // recomputes the refresh flags, and an expansion in progress shows the refresh
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                refreshActionPending = playlistExpandable;
            }
            if (Audio246236_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints the controls with the toolbar theme's colour until onToolbarSwatchReady supplies
        // one.
        applyToolbarColor(-1);
    }

    /*
     * Creates a dialog for a specified ID: 2 track info, 3 getting track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog, whose inflated view is kept in
        // trackInfoView for onPrepareDialog and onSaveInstanceState, and 3 is the indeterminate
        // fetching dialog.
        Dialog dialog = null;
        
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
    
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                    this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = dialogBuilder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface d) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the dialog, but only while a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Creates the options menu to display.
     * 
     * @param menu
     *            Menu to inflate
     * 
     * @return boolean Menu creation status
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is always shown as an action with its icon when enabled. Refresh is kept only when
        // refreshActionPending, and its MenuItem is stored so showRefreshItem and hideRefreshItem
        // can swap its view.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Destroys the activity.
     */
    @Override
    protected void onDestroy() {
        // The service reference is dropped here; unbinding already happened in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Handles selection of an options menu item.
     * 
     * @param item
     *            Item selected
     * 
     * @return boolean Item selection status
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String listeningToMessage = "";
                String nowPlaying;

                // With a track in the service, the share text is its now-playing text, skipping
                // the no-track message, plus the URI when showsUri. Without one, the activity
                // list's current item is used.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && ! nowPlaying.equals(getString(R.string.no_track))) {

                        listeningToMessage = getString(R.string.listening_to,
                            nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (listeningToMessage.length() > 0) {
                            listeningToMessage += " ";
                        }
                        listeningToMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToMessage = buildListeningText(playlist.currentItem());
                }

                // Fall back to showing the activity title as current media if
                // nothing is playing.
                if (listeningToMessage.length() == 0) {
                    listeningToMessage = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToMessage);
                startActivity(sendIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(playIntent);
                }
                break;

            case R.id.refresh: {
                // Saves the scroll position before re-expanding, so updatePlaylistView can return
                // to the same row.
                savePlaybackState();
                expandPlaylist();
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled is false, so the selection also reaches super.onOptionsItemSelected
                // after the mode is set.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // Only shows a toast; the list does not scroll.
                Toast comingUp = Toast.makeText(this, R.string.no_current_track,
                                     Toast.LENGTH_LONG);
                comingUp.show();
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so onCreate and updatePlaylistView can restore the list position.
        savePlaybackState();

        configurationRetained = false;
    }

    /**
     * Fills the track info dialog, or starts fetching the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the track fields; each optional row, with its heading, divider
        // and text, is hidden when its value is empty. Dialog 3 starts the fetch for
        // pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleTextView.setText(trackTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist label
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album label
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year label
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                
                // Shoutcast label
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                
                // Description label
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                                                       .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog lays out the
                            // description; it is only restored when a description is shown.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // This dialog is shown once pendingTrackItem is set.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.streamSource.isLive()) {
                    // A live stream is fetched with MetadataTask only when isNewBadHtml accepts
                    // its URI; otherwise the info dialog opens with empty stream info.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        TrackInfoTask.TrackInfoTaskCompletion callback = new TrackInfoTask.TrackInfoTaskCompletion() {
                            @Override
                            public void completion(StreamInfo metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }

                } else {

                    pendingTrackItem = item;

                    TrackInfoTask.TrackInfoTaskCompletion callback = new TrackInfoTask.TrackInfoTaskCompletion() {
                        @Override
                        public void completion(StreamInfo metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Local items are read from assets, with the asset folder prefixed when set.
                    // For example, folder sounds and URI bell.mp3 give sounds/bell.mp3. An
                    // IOException from openFd clears the fetch and removes dialog 3.
                    if (item.isLocal()) {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String assetFolder = playlist.assetFolder;
                            if (assetFolder != null && ! "".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismiss the getting info dialog.
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-local items have their metadata downloaded from the URI.
                        DownloadMetadataTask task = new DownloadMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed through the handler, since
                // this runs while the dialog is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismiss the getting info dialog.
                            removeDialog(3);
                        }
                    });
                }
            }

        }
    }

    /**
     * Checks the current shuffle and repeat mode menu items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the stored shuffle mode, and the one for the stored repeat
        // mode, with unknown repeat modes treated as OFF.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem item = shuffleSubmenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                                                    : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the results delivered to onRequestPermissionResult(). Currently
     * this method only performs a sound save operation if the results items
     * include write permission.
     * 
     * @param requestCode
     *            Request code
     * @param permissions
     *            Permission list
     * @param grantResults
     *            List of results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                               int[] grantResults) {
        // Codes 1 to 3 come from saveWithPermission; a grant calls setAsSound with the pending
        // position, and a denial does nothing. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Forget about the earlier request.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Reloads or re-expands a saved playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        // Only screens with a saved playlist reload here: EXPANDED re-expands, SAVED reloads with
        // a one-day maximum age, and any other status is left alone.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio246236_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // milliseconds/day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Indicate the this activity is reinitialized following a configuration
     * change.
     * 
     * @return The non-configuration instance data
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the player state on configuration changes.
     * 
     * @param outState
     *            State to save to
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running, which makes onCreate treat track info
        // as in progress.
        if (pendingTrackItem != null) {
            // Save the item whose metadata is being fetched.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save track info dialog fields.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Save Expand Playlist menu action state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // Binds the playback service with a START intent, unless a binding exists or has started,
        // and registers the playback, ringtone and playlist manager receivers once each. Then it
        // refreshes the controls.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the service. On connect, the activity makes sure that the
        // playlist model matches the audio service playlist.
        if (! serviceBound && ! serviceBindingStarted) {
            serviceBindingStarted = true;
            Intent intent = new Intent("com.sylarel.schoolsounds.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.sylarel.schoolsounds.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.schoolsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.sylarel.schoolsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sylarel.schoolsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.sylarel.schoolsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.sylarel.schoolsounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.schoolsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sylarel.schoolsounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sylarel.schoolsounds.Audio246236.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackControls();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the
     * broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when a saved file is in use and the manager is not already saving or
        // expanding.
        if (playlistExpandable && ! Audio246236_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds only if onStart or playTrackAt started a binding, and resets both flags so the
        // next onStart binds again.
        if (serviceBindingStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again; a null seekBar also ends
        // the progress updater loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // Set the background for the controls if a toolbar color is given.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the superclass to inflate.
        setContentView(R.layout.audio_main);
    }

}
