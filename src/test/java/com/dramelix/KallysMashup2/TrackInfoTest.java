/*
 * Tests the track info action from the audio screen's context menu. Picking it shows a progress
 * dialog while a background task gathers the details, then an alert dialog with a title and
 * sections that are each a heading, line and text. Asset tracks get their tags from a
 * MediaMetadataRetriever shadow, keyed by the asset's offset. Live streams fetch station figures
 * over HTTP, which RadioServer, a silent socket or a closed port answer. The activity exposes
 * infoTask, the running fetch, and lastBadHtml, the last stream URI whose station could not be
 * reached, and the tests check both.
 */
package com.dramelix.KallysMashup2;

import static com.dramelix.KallysMashup2.AudioScreenHarness.item;
import static com.dramelix.KallysMashup2.AudioScreenHarness.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Track info from the audio screen's context menu (group 6): tags of an asset track, the station's
 * figures for the live stream, and a stream whose station cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Application app;
    private AudioScreenHarness screen;
    private Audio527207 activity;

    @Before
    public void setUp() {
        screen = new AudioScreenHarness();
        app = screen.app;
        activity = screen.open(null);
        screen.settle();
    }

    @After
    public void tearDown() {
        screen.tearDown();
    }

    /** Chooses "Track info" in the context menu of a playlist row; the progress dialog comes up. */
    private void trackInfo(int position) {
        // Group 6 is the track info item. Its title is checked so that a renumbered menu fails
        // here rather than later.
        MenuItem item = item(menu(activity, position), 6);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        activity.onContextItemSelected(item);
    }

    /** Waits for the background task, then returns the track info dialog it led to. */
    private AlertDialog infoDialog() throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each
        // time so the task's result can open the dialog.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Whether a section's heading, line and text all show (all three must agree). */
    private static boolean shows(Dialog dialog, int heading, int line, int text) {
        // All three views of a section must share one visibility, or the test fails here.
        int visibility = dialog.findViewById(heading).getVisibility();
        assertEquals(visibility, dialog.findViewById(line).getVisibility());
        assertEquals(visibility, dialog.findViewById(text).getVisibility());
        return visibility == View.VISIBLE;
    }

    /** The playlist's live stream. */
    private AudioItem stream() {
        // Reads the activity's private playlist field by reflection. Track 3 is the live stream.
        return ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getTrack(3);
    }

    private long offset(String asset) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio527207/playlist_968019_683406_527207/" + asset)) {
            // Each asset's start offset in the app's assets is what tells the two tracks' file
            // descriptors apart.
            return fd.getStartOffset();
        }
    }

    private void assertProgressShowing() {
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
    }

    @Test
    public void assetTrackShowsItsTags_andSectionsWithoutTextHide() throws Exception {
        // An asset's descriptor is known by its offset in the app's assets: the first track's asset
        // has tags, the second's none.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long firstOffset = offset("track1.ogg");
        // With equal offsets the first track's tags would also show for the second, and the
        // no-tags half would prove nothing.
        assertTrue(firstOffset != offset("track2.ogg"));
        DataSource first = DataSource.toDataSource("asset@" + firstOffset);
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tone Album");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        trackInfo(0);
        assertProgressShowing();
        AlertDialog dialog = infoDialog();
        assertEquals("Tagged Tone", text(dialog, R.id.title_text));
        assertTrue(shows(dialog, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
        assertEquals("Tone Artist", text(dialog, R.id.artist_text));
        assertTrue(shows(dialog, R.id.album_heading, R.id.album_line, R.id.album_text));
        assertEquals("Tone Album", text(dialog, R.id.album_text));
        assertTrue(shows(dialog, R.id.year_heading, R.id.year_line, R.id.year_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertFalse(shows(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        assertTrue(shows(dialog, R.id.description_heading, R.id.description_line, R.id.description_text));
        // The description is shown even though no tag set it.
        assertEquals("A one second tone.", text(dialog, R.id.description_text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Robolectric's showDialog prepares a dialog only when it creates it (Android prepares it
        // on every show): a fresh one shows the next track.
        activity.removeDialog(2);

        // No tags: the playlist's title, and the tag sections are hidden.
        trackInfo(1);
        dialog = infoDialog();
        assertEquals("Second Tone", text(dialog, R.id.title_text));
        assertFalse(shows(dialog, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
        assertFalse(shows(dialog, R.id.album_heading, R.id.album_line, R.id.album_text));
        assertFalse(shows(dialog, R.id.year_heading, R.id.year_line, R.id.year_text));
        assertTrue(shows(dialog, R.id.description_heading, R.id.description_line, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheStationFigures_andCancellingStopsTheFetch() throws Exception {
        // The later half of this test reads the station figures from RadioServer's /7.html.
        RadioServer.start();
        AudioItem stream = stream();
        String streamUri = stream.uri;

        // A station that takes the connection and never answers: the fetch waits until cancelled.
        BackgroundTask task;
        // Backlog 1 on loopback: the connection is accepted by the system but nothing reads or
        // writes, so the fetch blocks.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            stream.uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
            trackInfo(3);
            assertProgressShowing();
            task = activity.infoTask;
            // Cancelling the progress dialog cancels the task and clears infoTask, which the next
            // two asserts check.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(activity.infoTask);
        }
        // The socket was closed when the try ended, which unblocks the fetch. Waiting for FINISHED
        // makes sure no late result slips past the next asserts.
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // A cancelled fetch does not mark the stream as unreachable.
        assertNull(activity.lastBadHtml);

        // Points the stream back at RadioServer, which answers the status page.
        stream.uri = streamUri;
        trackInfo(3);
        AlertDialog dialog = infoDialog();
        String nl = System.getProperty("line.separator");
        // The station name, an empty line, then the current song, joined with the platform line
        // separator.
        assertEquals("Live Radio" + nl + nl + "Test Song Title", text(dialog, R.id.title_text));
        assertTrue(shows(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        // The expected figures are the ones RadioServer's status body serves.
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 2, 2) + nl
                + activity.getString(R.string.metadata_peak_listeners, 5) + nl
                + activity.getString(R.string.metadata_max_listeners, 32) + nl
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        assertFalse(shows(dialog, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void streamWhoseStationIsDownIsShownWithoutDetailsAndNotFetchedAgain() throws Exception {
        int freePort;
        // Binding port 0 gets a free port, and closing the socket straight away leaves nothing
        // listening there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        AudioItem stream = stream();
        stream.uri = "http://127.0.0.1:" + freePort + "/stream";

        trackInfo(3);
        assertNotNull(activity.infoTask);
        AlertDialog dialog = infoDialog();
        // The refused stream's URI is remembered as unreachable.
        assertEquals(stream.uri, activity.lastBadHtml);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertFalse(shows(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        dialog.cancel();

        // The same stream again: no task is started, its info is shown straight away.
        trackInfo(3);
        // Because the URI is remembered as unreachable, no fetch is started this time.
        assertNull(activity.infoTask);
        // The dialog is shown only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
