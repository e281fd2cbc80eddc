/*
 * Tests the photo gallery screen: its thumbnail grid, opening a photo full size, saving a photo as
 * wallpaper and sharing a photo. Each test starts a new Gallery201083 and acts on the grid's
 * children, either tapping one or long-pressing to open an AlertDialog whose list positions are
 * WALLPAPER and SHARE. It then checks the intents started, the files written to the public
 * Pictures folder, the dialogs and the toasts. A WallpaperManager shadow records the bytes set as
 * wallpaper, and a content provider registered under the media store authority records the file
 * paths inserted into it. Before each test the provider is installed again and ImageLoader's
 * static instance is cleared.
 */
package com.dramelix.KallysMashup2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder the tests read photos from, to compare bytes with what the app wrote or shared.
     */
    private static final String FOLDER = "Gallery201083/gallery_968019_683406_201083/";
    /**
     * List positions in the dialog that a long press opens.
     */
    private static final int WALLPAPER = 0;
    private static final int SHARE = 1;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Public Pictures subfolder where the wallpaper copies are expected.
     */
    private final File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Kallys Mashup 2");

    /**
     * The system's wallpaper service: Robolectric's own shadow needs an SDK 36 class on SDK 35.
     */
    @Implements(WallpaperManager.class)
    public static final class WallpaperService {
        /**
         * Every byte of the last stream passed to setStream. It is static, so the test can read it
         * without a handle on the shadow.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
            wallpaper = data.readAllBytes();
            return 1;
        }
    }

    /** The media store of a device with legacy storage (targetSdk 28): file paths may be inserted. */
    public static final class LegacyMediaStore extends ContentProvider {
        /**
         * Inserted paths in order. Index n - 1 holds the row with id n.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Emptied when the provider is created, which happens at each test's setup.
            paths.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            // The id is the list size after adding. For example, the first insert gives the uri
            // with id 1 appended, which is the uri the wallpaper test expects in the ATTACH_DATA
            // intent.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void freshProcess() throws Exception {
        // Registered under MediaStore.AUTHORITY, so any insert the app makes through the content
        // resolver lands in LegacyMediaStore.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // Each test is a new app process: no thumbnails loaded yet.
        Field instance = ImageLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static Gallery201083 startGallery() {
        return Robolectric.buildActivity(Gallery201083.class).setup().get();
    }

    private static RecyclerView grid(Gallery201083 gallery) {
        return gallery.findViewById(R.id.recycler);
    }

    private static ImageView thumbnail(Gallery201083 gallery, int position) {
        // A child index matches the photo's position only while the grid shows all three photos
        // from the top.
        return grid(gallery).getChildAt(position).findViewById(R.id.thumbnail);
    }

    /** Long-presses the photo and picks an entry of its context menu. */
    private static void pick(Gallery201083 gallery, int position, int entry) {
        grid(gallery).getChildAt(position).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        // Runs the work the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(FOLDER + name)) {
            return in.readAllBytes();
        }
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    public void gridShowsOneThumbnailPerPhotoOnceLoaded() throws Exception {
        Gallery201083 gallery = startGallery();
        // Three photos give three children.
        assertEquals(3, grid(gallery).getChildCount());
        // Thumbnails load off the main thread. The loop polls up to 200 times, 10 ms apart, until
        // the last one is drawn, and idles the looper so posted results are delivered.
        for (int i = 0; i < 200 && thumbnail(gallery, 2).getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Expected width and height of each photo's thumbnail: 32 x 24, 24 x 32 and 32 x 32.
        int[][] sizes = {{32, 24}, {24, 32}, {32, 32}};
        for (int i = 0; i < 3; i++) {
            ImageView view = thumbnail(gallery, i);
            assertSize(sizes[i][0], sizes[i][1], ((BitmapDrawable) view.getDrawable()).getBitmap());
            // Each view's tag is expected to be empty once its thumbnail is shown.
            assertNull(view.getTag());
        }
    }

    @Test
    public void tapOpensThatPhotoFullSize() {
        Gallery201083 gallery = startGallery();
        grid(gallery).getChildAt(1).performClick();

        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery201083_Content.class.getName(), intent.getComponent().getClassName());
        Gallery201083_Content content = Robolectric.buildActivity(Gallery201083_Content.class, intent).setup().get();
        AspectRatioImageView photo = content.findViewById(R.id.photo);
        // The full-size bitmap is 48 x 64, twice the 24 x 32 thumbnail of the same photo.
        assertSize(48, 64, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        // fitted into the screen at the photo's 3:4 ratio, touching two of its sides
        int screenWidth = ((View) photo.getParent()).getWidth();
        int screenHeight = ((View) photo.getParent()).getHeight();
        assertTrue(photo.getWidth() == screenWidth || photo.getHeight() == screenHeight);
        // A 3:4 ratio means width * 4 equals height * 3. For example, width 300 and height 400
        // both give 1200, and a rounding difference of up to 4 is allowed.
        assertEquals(photo.getWidth() * 4, photo.getHeight() * 3, 4.0);
    }

    @Test
    public void wallpaperIsCopiedToPicturesAndOfferedThroughTheChooser() {
        // The permission is granted up front, so no rationale dialog gets in the way.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery201083 gallery = startGallery();

        pick(gallery, 0, WALLPAPER);
        File copy = new File(pictures, "wallpaper.png");
        assertTrue(copy.exists());
        // The copy's absolute path is the first row inserted into the media store.
        assertEquals(copy.getAbsolutePath(), LegacyMediaStore.paths.get(0));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());

        // a second copy never overwrites the first
        pick(gallery, 1, WALLPAPER);
        assertTrue(new File(pictures, "wallpaper1.png").exists());
        assertNotNull(shadowOf(gallery).getNextStartedActivity());

        // the chooser's app sets the wallpaper: that change is not announced as ours
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    @Config(shadows = WallpaperService.class)
    public void withoutAChooserTheWallpaperIsSetDirectlyAndTheChangeToasted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checks on, starting an intent that no activity resolves fails, so the
        // chooser cannot open and the wallpaper is set directly.
        shadowOf(app).checkActivities(true);
        Gallery201083 gallery = startGallery();

        pick(gallery, 2, WALLPAPER);
        // The bytes handed to WallpaperManager are exactly those of the third photo's asset.
        assertArrayEquals(asset("photo3.png"), WallpaperService.wallpaper);
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionIsExplainedAndAskedBeforeCopying() {
        // Asks for the rationale, so a dialog explains the need for storage before any request is
        // made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Gallery201083 gallery = startGallery();

        pick(gallery, 0, WALLPAPER);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining the rationale asks for no permission at all.
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        pick(gallery, 0, WALLPAPER);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // When the permission is denied, no copy is made.
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(new File(pictures, "wallpaper.png").exists());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the permission is granted and really held, the same result makes the copy.
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(pictures, "wallpaper.png").exists());
    }

    @Test
    public void shareSendsTheProviderUriThatOpensThePhoto() throws Exception {
        Gallery201083 gallery = startGallery();
        pick(gallery, 1, SHARE);

        // The send intent wrapped inside the chooser.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = gallery.getContentResolver();
        // The shared uri resolves to a PNG whose bytes equal the second photo's asset.
        assertEquals("image/png", resolver.getType(uri));
        try (InputStream shared = resolver.openInputStream(uri)) {
            assertArrayEquals(asset("photo2.png"), shared.readAllBytes());
        }
    }
}
