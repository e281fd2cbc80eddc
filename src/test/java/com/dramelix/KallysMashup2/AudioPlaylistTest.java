/*
 * Robolectric tests that drive Audio527207 through AudioScreenHarness, as a user would, and check
 * the screen, the AudioService state and the saved files. Intents for the playlist manager are
 * caught in setUp: each action's short name is recorded and the manager then runs it on the test
 * thread, so a test can assert the order of LOAD, EXPAND and SAVE. Every helper that acts on the
 * screen settles it before returning. The tests cover loading, re-expanding and saving the
 * playlist, the playback controls, repeat and shuffle modes, refresh, the AutoPlayTrack extra,
 * rotation, play errors and malformed input arrays.
 */
package com.dramelix.KallysMashup2;

import static com.dramelix.KallysMashup2.AudioScreenHarness.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio screen's playlist and playback, driven through the activity; the playlist manager's
 * actions are recorded as they are handed on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaylistTest {
    /**
     * Name of the saved playlist in the app's files directory; the screen writes it and savedFile
     * reads it back as JSON.
     */
    private static final String PLAYLIST_FILE = "Audio527207_playlist.json";

    private Application app;
    private AudioScreenHarness screen;
    private AudioService service;
    /**
     * Short names of the actions sent to the playlist manager, in arrival order; tests clear it to
     * check only what follows.
     */
    private final List<String> managerActions = new ArrayList<>();

    @Before
    public void setUp() {
        screen = new AudioScreenHarness();
        app = screen.app;
        service = screen.audio;
        // Intents for the playlist manager are caught here: the action is recorded first, then
        // handed to the manager directly, so its work runs on the test's thread.
        screen.handlers.put(Audio527207_PlaylistManager.class.getName(), intent -> {
            // The greedy pattern strips everything up to and including the last dot, e.g.
            // "a.b.LOAD" becomes "LOAD".
            managerActions.add(intent.getAction().replaceAll(".*\\.", ""));
            screen.manager.onHandleIntent(intent);
        });
    }

    @After
    public void tearDown() {
        screen.tearDown();
    }

    /**
     * Settling before returning lets the assertions see the results of opening, not a screen still
     * in progress.
     */
    private Audio527207 open(Intent intent) {
        screen.open(intent);
        screen.settle();
        return screen.controller.get();
    }

    private Audio527207 open() {
        return open(new Intent(app, Audio527207.class));
    }

    /**
     * Recreating mimics a rotation; the controller's new activity is returned because the old
     * instance is destroyed.
     */
    private Audio527207 rotate() {
        screen.controller.recreate();
        screen.settle();
        return screen.controller.get();
    }

    private void close() {
        screen.close();
        screen.settle();
    }

    private String rowTitle(Audio527207 activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.track_row_title)).getText().toString();
    }

    private boolean rowIsCurrent(Audio527207 activity, int position) {
        return row(activity, position).findViewById(R.id.track_row_current).getVisibility() == View.VISIBLE;
    }

    private void tap(Audio527207 activity, int position) {
        row(activity, position).performClick();
        screen.settle();
    }

    private void click(Audio527207 activity, int id) {
        activity.findViewById(id).performClick();
        screen.settle();
    }

    /**
     * Moves the main looper's clock ahead by millis and runs what falls due, which lets tracks
     * play on to their end.
     */
    private void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        screen.settle();
    }

    private String titleShown(Audio527207 activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private boolean visible(Audio527207 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private JSONObject savedFile() throws Exception {
        File file = new File(app.getFilesDir(), PLAYLIST_FILE);
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Reads the screen's preferences file; null means the key was never written.
     */
    private String pref(String key) {
        return app.getSharedPreferences("com.dramelix.KallysMashup2.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    @Test
    public void firstOpenExpandsAndSavesThenASecondOpenLoadsTheSavedFile() throws Exception {
        Audio527207 activity = open();
        // On a first open, LOAD is followed by EXPAND, and the saved folder and four items show
        // that the expanded playlist was written.
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals(4, activity.<RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount());
        assertEquals("First Tone", rowTitle(activity, 0));
        assertEquals("Live Radio", rowTitle(activity, 3));
        JSONObject saved = savedFile();
        assertEquals("Audio527207/playlist_968019_683406_527207", saved.getString("folder"));
        assertEquals(4, saved.getJSONArray("items").length());
        close();

        managerActions.clear();
        activity = open();
        // A second open loads the file the first one saved and only saves it back, without
        // expanding.
        assertEquals("[LOAD, SAVE]", managerActions.toString());
        assertEquals("Second Tone", rowTitle(activity, 1));
        // the loaded playlist still finds its asset tracks
        tap(activity, 1);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
        // Builds a one-asset playlist by hand and writes it with a load time two days back (2 *
        // 86,400,000 ms), so it counts as older than a day.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = Audio527207.class.getName();
        expander.path = "old";
        Playlist old = expander.expand(new String[]{"old.ogg"}, new String[]{"Old"}, new String[]{""},
                new String[]{"ASSET"}).build();
        old.loadTime = System.currentTimeMillis() - 2 * 86400000L;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(app.getFilesDir(), PLAYLIST_FILE)))) {
            new Playlist.PlaylistLoader(old).writeTo(out);
        }

        Audio527207 activity = open();
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals("First Tone", rowTitle(activity, 0));
        // The new load time must exceed the old one plus a day, i.e. fall within the last day,
        // which shows the file was rewritten by a new expansion.
        assertTrue(savedFile().getLong("loadTime") > old.loadTime + 86400000L);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsDoWhatTheySay() {
        Audio527207 activity = open();
        tap(activity, 0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("First Tone", titleShown(activity));
        assertTrue(visible(activity, R.id.pause));
        assertFalse(visible(activity, R.id.play));
        assertTrue(rowIsCurrent(activity, 0));
        assertFalse(rowIsCurrent(activity, 1));

        click(activity, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(visible(activity, R.id.play));
        click(activity, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("First Tone", service.getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as if the user had dragged it to 600; the service's
        // position must follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        screen.settle();
        assertEquals(600, service.getCurrentPosition());

        click(activity, R.id.next);
        assertEquals("Second Tone", titleShown(activity));
        assertTrue(rowIsCurrent(activity, 1));
        click(activity, R.id.prev);
        assertEquals("First Tone", service.getCurrentItem().title);

        shadowOf(activity).clickMenuItem(R.id.stop);
        screen.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(visible(activity, R.id.play));
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        Audio527207 activity = open();
        tap(activity, 2);
        // Track 2 ends within 1100 ms and playback moves to Live Radio; the next 1100 ms ends that
        // last track.
        advance(1100);
        assertEquals("Live Radio", service.getCurrentItem().title);
        advance(1100);
        // repeat off: the last track ends playback
        assertEquals(AudioService.State.Stopped, service.getState());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // With repeat set to all, the end of the last track (index 3) wraps round to the first.
        tap(activity, 3);
        advance(1100);
        assertEquals("First Tone", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndMenuAndPersist() {
        Audio527207 activity = open();
        // Each tap on the repeat indicator steps from off to one track, then to all tracks, then
        // back to off, announcing the new mode by toast.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));

        // After recreation the modes come back from the saved preferences: shuffle reaches the
        // service, and repeat-one replays Second Tone when it ends.
        activity = rotate();
        tap(activity, 1);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        advance(1600);
        // repeating the current song plays it again at its end
        assertEquals("Second Tone", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndGoToCurrentTrackShowsItsToast() throws Exception {
        Audio527207 activity = open();
        long firstLoad = savedFile().getLong("loadTime");
        managerActions.clear();
        // Waits five seconds so the refreshed playlist's load time is strictly later than the
        // first one.
        advance(5000);

        MenuItem refresh = activity.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the expansion runs and collapses
        // once the screen has settled.
        assertTrue(refresh.isActionViewExpanded());
        screen.settle();
        assertFalse(refresh.isActionViewExpanded());
        // A refresh only expands; it does not load the saved file first.
        assertEquals("[EXPAND]", managerActions.toString());
        assertTrue(savedFile().getLong("loadTime") > firstLoad);

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // No track was tapped in this test, so there is no current track to go to.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnce() {
        Audio527207 activity = open(new Intent(app, Audio527207.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Second Tone", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Second Tone", titleShown(activity));

        // The state stays Paused after recreation, showing that the extra starts playback only
        // once.
        click(activity, R.id.pause);
        rotate();
        assertEquals(AudioService.State.Paused, service.getState());
    }

    @Test
    public void rotationKeepsWhatTheScreenShows() {
        Audio527207 activity = open();
        tap(activity, 1);
        activity = rotate();
        assertEquals("Second Tone", titleShown(activity));
        assertTrue(visible(activity, R.id.pause));
        assertTrue(rowIsCurrent(activity, 1));
        assertEquals(4, activity.<RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        // Makes the shadow media player throw when given the URL of track 2, Remote Track.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/remote.mp3"),
                new IOException("unsupported"));
        Audio527207 activity = open();
        tap(activity, 2);
        assertEquals("Unable to play Remote Track", titleShown(activity));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(visible(activity, R.id.play));
    }

    @Test
    public void arraysOfUnequalLengthGiveNoTracks() {
        // Two paths and two descriptions but only one title: mismatched arrays yield an empty
        // playlist rather than a partial one.
        Playlist playlist = new Playlist.PlaylistExpander(app).expand(new String[]{"a.ogg", "b.ogg"},
                new String[]{"A"}, new String[]{"", ""}, new String[]{"ASSET", "ASSET"}).build();
        assertEquals(0, playlist.size());
    }
}
