/*
 * Robolectric tests that open the Audio246236 screen through ScreenHost and drive it by taps,
 * clicks, menu choices and main-looper time. They then check the views, the audio service state,
 * stored preferences, toasts, dialogs, started services, broadcasts and the saved playlist file.
 * Menus are rebuilt from the screen for every check, so assertions see what onPrepareOptionsMenu
 * would show at that moment. Tests that need AsyncTask work inline override the executor before
 * opening the screen.
 */
package com.sylarel.schoolsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The screen's jobs, through the real activity and the real services as the host joins them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio246236Test {

    /**
     * File in the app's files dir that writePlaylistFile writes and the save tests read back; the
     * fresh-playlist test shows that the screen loads its contents.
     */
    private static final String PLAYLIST_FILE = "Audio246236_playlist.json";

    /**
     * A new host for every test, so no screen or service state carries over between tests.
     */
    private ScreenHost host;
    private Audio246236 screen;

    @Before
    public void setUp() {
        host = new ScreenHost();
    }

    private Menu optionsMenu() {
        // PopupMenu serves only as a source of an empty Menu; onPrepareOptionsMenu must follow
        // onCreateOptionsMenu so the checked items and the refresh item match the screen's current
        // state.
        Menu menu = new PopupMenu(screen, screen.playlistView).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(final int id) {
        // Finds the item in a freshly built menu, then calls host.run() before the caller asserts
        // on what the choice started.
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        host.run();
    }

    /** The row's long-press menu, built through the row view as the adapter wires it. */
    private ContextMenu rowMenu(final int position) {
        // The row must be laid out; otherwise findViewHolderForAdapterPosition returns null and
        // this throws NullPointerException.
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.playlistView.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first entry with a matching group id, or null. The tests use group 1, which
     * vanishes without a phone; 2, which shows the write-settings request when that op is refused;
     * 3, the alarm sound; 4, share; and 6, track info.
     */
    private MenuItem rowEntry(final ContextMenu menu, final int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void chooseRowEntry(final int position, final int group) {
        screen.onContextItemSelected(rowEntry(rowMenu(position), group));
    }

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    private String sharedText() {
        // Takes the next started activity, so each call consumes one share intent in order.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void writePlaylistFile(final String title, final long age) throws Exception {
        // A one-track playlist with a title of the caller's choice, so its single row shows
        // whether the screen loaded the file or the four bundled tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio246236/playlist_727000_667721_246236", "Saved");
        builder.setTracks(new String[] { "school_bell.wav" }, new String[] { title }, new String[] { "" },
            new String[] { "file" });
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(PLAYLIST_FILE, 0))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
        File file = new File(host.app.getFilesDir(), PLAYLIST_FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the stored timestamp back by age milliseconds, so the file looks that old to the
        // screen; 0 keeps it current.
        json.put("timestamp", json.getLong("timestamp") - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String rowTitle(final int position) {
        return ((TextView) screen.playlistView.findViewHolderForAdapterPosition(position).itemView
                                .findViewById(R.id.item_title)).getText().toString();
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        // On open the screen shows the four bundled tracks, with play visible and pause hidden.
        screen = host.open();
        assertEquals("School Sounds", screen.getSupportActionBar().getTitle());
        assertEquals(4, screen.playlistView.getAdapter().getItemCount());
        assertEquals("School Bell", rowTitle(0));
        assertEquals("Lunch Chime", rowTitle(3));
        assertTrue(host.shown(R.id.play));
        assertFalse(host.shown(R.id.pause));
    }

    @Test
    public void tappingRowPlaysTrack() {
        screen = host.open();
        host.tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Recess Whistle", host.audioService.getCurrentItem().title);
        assertTrue(host.shown(R.id.pause));
        assertFalse(host.shown(R.id.play));
        assertEquals("Recess Whistle", host.text(R.id.track_title));
        // time_total and the seek bar's max both come from ScreenHost.DURATION, which therefore
        // formats as 1:05, somewhere from 65,000 to 65,999 ms.
        assertEquals("1:05", host.text(R.id.time_total));
        assertTrue(seekBar().isEnabled());
        assertEquals(ScreenHost.DURATION, seekBar().getMax());
        // The playing row shows its own state text.
        TextView state = (TextView) screen.playlistView.findViewHolderForAdapterPosition(1).itemView
                                        .findViewById(R.id.item_state);
        assertEquals("Playing", state.getText().toString());
    }

    @Test
    public void pauseKeepsPositionAndBlinksUntilPlayResumes() {
        screen = host.open();
        host.tapRow(0);
        // Advancing the main looper by 3 s lets playback reach at least 3000 ms before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
        int position = host.audioService.getPosition();
        assertTrue(position >= 3000);
        assertTrue(host.shown(R.id.play));
        boolean hiddenOnce = false;
        // Four 500 ms ticks span 2 s; the paused time view must be hidden at least once in that
        // span, and the position must not move.
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            hiddenOnce |= !host.shown(R.id.time_current);
        }
        assertTrue(hiddenOnce);
        assertEquals(position, host.audioService.getPosition());

        host.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        // Play resumes from the paused position instead of restarting; less than 100 ms of drift
        // is allowed.
        assertTrue(host.audioService.getPosition() - position < 100);
        assertTrue(host.shown(R.id.time_current));
    }

    @Test
    public void stopFromMenuResetsControls() {
        screen = host.open();
        host.tapRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        select(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        // Stop resets the seek bar, the time text and the title, not only the service state.
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals("", host.text(R.id.track_title));
        assertTrue(host.shown(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveServiceOrOnlySelection() {
        screen = host.open();
        host.tapRow(0);
        // From row 0, next goes to row 1; two prev steps then go to 0 and wrap to the last row,
        // Lunch Chime.
        host.click(R.id.next);
        assertEquals("Recess Whistle", host.audioService.getCurrentItem().title);
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals("Lunch Chime", host.audioService.getCurrentItem().title);

        Playlist own = ((PlaylistAdapter) screen.playlistView.getAdapter()).playlist;
        Playlist other = new Playlist.PlaylistBuilder("Other/playlist", "Other").build();
        // Once the service holds another playlist, next moves only the screen's own selection,
        // wrapping from 3 to 0, and leaves the service's playlist and track alone.
        host.audioService.setPlaylist(other);
        host.click(R.id.next);
        assertEquals(0, own.getCurrentIndex());
        assertSame(other, host.audioService.getPlaylist());
        assertEquals("Lunch Chime", host.audioService.getCurrentItem().title);
    }

    @Test
    public void seekMovesPlaybackAndTimeFollowsEachSecond() {
        screen = host.open();
        host.tapRow(0);
        // Calls the listener as a user drag would, with fromUser true, then host.run() so the seek
        // reaches the service.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
        host.run();
        assertEquals(30000, host.audioService.getPosition());
        assertEquals("0:30", host.text(R.id.time_current));
        // One second later the seek bar has moved past 30000, and the time text matches TimeFormat
        // of that exact progress.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        int progress = seekBar().getProgress();
        assertTrue(progress > 30000);
        assertEquals(TimeFormat.format(progress), host.text(R.id.time_current));
    }

    @Test
    public void shuffleIndicatorStoresModeReshufflesAndChecksMenu() {
        screen = host.open();
        ImageButton indicator = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The tint before the click, to prove that the indicator recolours.
        int offTint = ((PorterDuffColorFilter) indicator.getColorFilter()).getColor();
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is stored by enum name in the activity's preferences file.
        assertEquals("SHUFFLE", host.app.getSharedPreferences("com.sylarel.schoolsounds.AudioActivity", 0)
                                    .getString("PLAYLIST_MODE", null));
        assertNotEquals(offTint, ((PorterDuffColorFilter) indicator.getColorFilter()).getColor());
        Playlist servicePlaylist = host.audioService.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, servicePlaylist.shuffleMode);
        // The service's playlist is reshuffled, with an order that covers all four tracks.
        assertEquals(4, servicePlaylist.shuffleOrder.size());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatIndicatorCyclesOffOneAll() {
        screen = host.open();
        // Each click advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
        // step and the menu's checked item following.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences("com.sylarel.schoolsounds.AudioActivity", 0)
                                       .getString("REPEAT_MODE", null));
        host.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsListeningText() {
        screen = host.open();
        // With nothing played the share text names the app; after row 2 plays it names that track;
        // a row's own share entry names that row even while another track is current.
        select(R.id.share);
        assertEquals("Listening to School Sounds", sharedText());
        host.tapRow(2);
        select(R.id.share);
        assertEquals("Listening to Fire Drill", sharedText());
        chooseRowEntry(0, 4);
        assertEquals("Listening to School Bell", sharedText());
    }

    @Test
    public void alarmSoundIsSetThroughTheService() {
        // Mounted storage and the storage permission are set up before the service writes the
        // sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.open();
        chooseRowEntry(0, 3);
        // peekNextStartedService shows the intent without consuming it; the default alarm and the
        // broadcast are checked only after host.run().
        Intent started = shadowOf(host.app).peekNextStartedService();
        AudioItem item = started.getParcelableExtra("com.sylarel.schoolsounds.SetRingtoneService.AUDIO_ITEM");
        assertEquals("School Bell", item.title);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // The last broadcast is the service's success action, so the whole copy, register and
        // set-default path ran.
        assertEquals("com.sylarel.schoolsounds.SetRingtoneService.RINGTONE_SET",
            shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1)
                .getAction());
    }

    @Test
    public void soundMenuAsksForWriteSettingsAndHidesRingtoneWithoutPhone() {
        // Refusing WRITE_SETTINGS makes the sound entry show the permission request dialog and
        // start no service.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen = host.open();
        chooseRowEntry(1, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.write_settings_permission_request),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(host.app).peekNextStartedService());

        assertNotNull(rowEntry(rowMenu(0), 1));
        // With no phone, group 1 drops out of the row menu while the alarm entry, group 3, stays.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(rowEntry(rowMenu(0), 1));
        assertNotNull(rowEntry(rowMenu(0), 3));
    }

    @Test
    public void trackInfoShowsProgressThenTitleAndDescription() {
        // Background work runs as soon as a task executes, so the info task finishes within
        // host.run().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = host.open();
        chooseRowEntry(2, 6);
        // A progress dialog appears first; after host.run() the info dialog shows the row's title
        // and description.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Fire Drill", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The alarm of a fire drill.",
            ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void freshSavedPlaylistLoadsAndOffersRefresh() throws Exception {
        // An age of 0 keeps the saved file current, so the screen shows its one row instead of the
        // four bundled ones and offers refresh.
        writePlaylistFile("Saved Bell", 0);
        screen = host.open();
        assertEquals(1, screen.playlistView.getAdapter().getItemCount());
        assertEquals("Saved Bell", rowTitle(0));
        assertNotNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void staleSavedPlaylistExpandsFromArrays() throws Exception {
        // At two days (172,800,000 ms) old, the saved file gives way to the four bundled tracks,
        // which are then saved, ending in SAVED.
        writePlaylistFile("Saved Bell", 2 * 24 * 60 * 60 * 1000L);
        screen = host.open();
        assertEquals(4, screen.playlistView.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio246236_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void refreshExpandsSavesAndReplacesList() throws Exception {
        writePlaylistFile("Saved Bell", 0);
        screen = host.open();
        Menu menu = optionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh item carries an action view while the work runs and loses it when done; the
        // file is rewritten with the bundled tracks.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(4, screen.playlistView.getAdapter().getItemCount());
        String saved = new String(Files.readAllBytes(new File(host.app.getFilesDir(), PLAYLIST_FILE).toPath()),
                                  StandardCharsets.UTF_8);
        assertTrue(saved.contains("Lunch Chime"));
    }

    @Test
    public void leavingScreenSavesPlaylist() throws Exception {
        writePlaylistFile("Saved Bell", 0);
        screen = host.open();
        File file = new File(host.app.getFilesDir(), PLAYLIST_FILE);
        // The file is deleted first, so its reappearance proves that pausing and stopping the
        // activity saved it.
        assertTrue(file.delete());
        host.controller.pause().stop();
        host.run();
        assertTrue(file.exists());
        assertEquals(PlaylistStatus.SAVED, Audio246236_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void gotoCurrentTrackShowsToast() {
        screen = host.open();
        // With no track played, the option only shows a toast.
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTitleLineAndTrackInfoState() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = host.open();
        host.tapRow(3);
        host.click(R.id.pause);
        chooseRowEntry(3, 6);
        host.run();
        // Recreation must keep the paused track's title line and the open track-info state of row
        // 3.
        screen = host.controller.recreate().get();
        host.run();
        assertEquals("Lunch Chime", host.text(R.id.track_title));
        assertTrue(screen.showingTrackInfo);
        assertEquals("Lunch Chime", screen.trackTitle);
    }
}
