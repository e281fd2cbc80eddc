/*
 * Tests, under Robolectric, the audio screen's long-press menu actions for setting a track as
 * ringtone, notification or alarm sound, and the share actions from both menus. Picking a menu
 * item queues a SetRingtoneService intent in ringtoneRequests. runRingtoneService then runs that
 * intent on the test thread, and the service's local broadcasts land in replies. The
 * write-settings switch is an app op that allowWriteSettings flips, while storage permission goes
 * through the activity's own request and result calls. Each test opens a fresh screen through
 * AudioScreenHarness and tears it down afterwards.
 */
package com.dramelix.KallysMashup2;

import static com.dramelix.KallysMashup2.AudioScreenHarness.item;
import static com.dramelix.KallysMashup2.AudioScreenHarness.menu;
import static com.dramelix.KallysMashup2.AudioScreenHarness.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Set as ringtone, notification or alarm sound, and sharing, from the audio screen's menus. settle()
 * hands started services their intents, keeping SetRingtoneService's for the test to run.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Asset folder of the playlist's tracks, which the copy in the first test is compared against.
     */
    private static final String FOLDER = "Audio527207/playlist_968019_683406_527207";

    private Application app;
    private AudioScreenHarness screen;
    private Audio527207 activity;
    /**
     * SetRingtoneService intents caught by the harness instead of being run, in the order the
     * screen started them.
     */
    private final List<Intent> ringtoneRequests = new ArrayList<>();
    /**
     * Short names of the service's local broadcasts in arrival order, so a test can compare the
     * whole history as one string.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's fake MediaStore refuses DATA as scoped storage does; a targetSdk 28 app may
        // write it, so inserts are only recorded
        ShadowContentResolver.registerProviderInternal("media", null);
        screen = new AudioScreenHarness();
        app = screen.app;
        // Registering this handler keeps the harness from running the service on its own, so a
        // test can inspect the intent and decide when to run it.
        screen.handlers.put(SetRingtoneService.class.getName(), ringtoneRequests::add);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only what follows the last dot, so an action ending in ".RINGTONE_SET" is
                // recorded as "RINGTONE_SET".
                replies.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        screen.tearDown();
    }

    private void open() {
        activity = screen.open(null);
        screen.settle();
    }

    private void select(int position, int group) {
        // position is the playlist row whose context menu is built, and group picks the item in
        // it: 1 ringtone, 2 notification, 3 alarm and 4 share, as the tests use them.
        activity.onContextItemSelected(item(menu(activity, position), group));
        screen.settle();
    }

    private void runRingtoneService(Intent intent) {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // onHandleIntent is called directly, so the work runs synchronously on the test thread.
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so without this idle the replies
        // list would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The switch that the system's "modify system settings" screen turns. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED is the refused state. The mode is set for this process's uid and package,
        // which is the pair the system checks for the app.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void notificationSoundIsCopiedRegisteredAndMadeTheDefault() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Row 0, group 2: the first track as notification sound.
        select(0, 2);
        runRingtoneService(ringtoneRequests.get(0));

        // Where the service is expected to copy the asset: the public Notifications folder, under
        // the asset's own file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.ogg");
        try (InputStream asset = app.getAssets().open(FOLDER + "/track1.ogg")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The first recorded insert is the one the service made, since the media provider only
        // records inserts.
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("First Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).endsWith("ogg"));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default is a row of the external audio table: the regex strips a trailing
        // "/<digits>", so ".../audio/media/7" becomes ".../audio/media".
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), sound.toString().replaceAll("/\\d+$", ""));
        assertEquals("[RINGTONE_SET]", replies.toString());

        // a track that cannot be read changes nothing and reports an error
        runRingtoneService(ringtoneRequests.get(0).putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "missing"));
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Still one insert, which shows the failed run registered nothing.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals("[RINGTONE_SET, ERROR]", replies.toString());
    }

    @Test
    public void writeSettingsThenStoragePermissionLeadToTheServiceAndRefusalsStopThere() {
        allowWriteSettings(false);
        open();
        ShadowActivity shadow = shadowOf(activity);
        // without the write-settings permission the dialog's OK opens the system screen; coming back
        // without it ends the request
        select(1, 3);
        Intent settings = confirm();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.dramelix.KallysMashup2", settings.getDataString());
        // The cancelled result code is the same on both returns, so only the app op decides what
        // the activity does next.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getLastRequestedPermission());

        // coming back with it: storage is asked for next, under the menu's request code
        select(1, 3);
        // The switch is turned on while the settings screen is away, before the result comes back,
        // as a user would do.
        allowWriteSettings(true);
        shadow.receiveResult(confirm(), Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest storageRequest = shadow.getLastRequestedPermission();
        // The storage request reuses the menu group as its request code, so 3 here means alarm.
        assertEquals(3, storageRequest.requestCode);

        // granted: the alarm sound is set from the chosen track
        activity.onRequestPermissionsResult(3, storageRequest.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        screen.settle();
        assertEquals(1, ringtoneRequests.size());
        Intent request = ringtoneRequests.get(0);
        // A default of 0 matches no ringtone type, so the type must really be in the intent for
        // this to pass.
        assertEquals(RingtoneManager.TYPE_ALARM, request.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Second Tone", request.<AudioItem>getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM).title);

        // denied: nothing is started
        select(0, 1);
        storageRequest = shadow.getLastRequestedPermission();
        assertEquals(1, storageRequest.requestCode);
        activity.onRequestPermissionsResult(1, storageRequest.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        screen.settle();
        // Still the single alarm request from before: the denial added nothing.
        assertEquals(1, ringtoneRequests.size());
    }

    /** Presses OK in the write-settings dialog; returns the settings screen's intent. */
    private Intent confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, including the start of the settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the started intent off the shadow's queue, so the next confirm sees only the next
        // one.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void refusalsShowTheirToastAndStartNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Row 3 is the playlist's live stream, which the notification item refuses.
        select(3, 2);
        assertEquals("Unable to set the notification sound: a live stream cannot be used.", ShadowToast.getTextOfLatestToast());

        // Read-only storage counts as no usable external storage for the alarm item.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        select(0, 3);
        assertEquals("Unable to set the alarm sound: no external storage available.", ShadowToast.getTextOfLatestToast());
        // Neither refusal queued a service intent.
        assertTrue(ringtoneRequests.isEmpty());

        // without phone service the ringtone is not offered
        assertNotNull(item(menu(activity, 0), 1));
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(menu(activity, 0), 1));
    }

    @Test
    public void sharingSendsTheTrackOrWhatIsPlaying() {
        open();
        // Row 2 is the remote track, so its shared text carries its URL from RadioServer's
        // address.
        select(2, 4);
        assertEquals("Listening to Remote Track http://localhost:8765/remote.mp3", sharedText());
        select(0, 4);
        assertEquals("Listening to First Tone", sharedText());

        // The toolbar share, before any row has been clicked, names "Kallys Mashup 2".
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Kallys Mashup 2", sharedText());
        // Clicking row 1 makes it the current track, so the toolbar share then names it.
        row(activity, 1).performClick();
        screen.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Second Tone", sharedText());
    }

    private String sharedText() {
        // getNextStartedActivity consumes the queue, so each call returns the share started by the
        // step just before it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
