/*
 * Shows a scrollable grid (or list) of photo thumbnails whose file names come from string-array
 * resources, and opens a detail screen when one is tapped. A long press offers set-as-wallpaper
 * and share through a context menu whose item ids carry the photo's adapter position and whose
 * group ids pick the action. Setting a wallpaper first needs the external storage permission. It
 * then either streams the asset straight into WallpaperManager, or copies it into the public
 * Pictures folder, finds or registers it in the MediaStore and offers the system "Set as" chooser.
 * The wallpaperPending flag is shared between setAsWallpaper and the wallpaper-changed receiver,
 * which is registered in onCreate and unregistered in onDestroy, so that a success toast appears
 * only for changes this screen started.
 */
package com.dramelix.KallysMashup2;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p> Main photo index activity - supports List and Grid layouts for RecyclerView.</p>
 */
public class Gallery201083 extends AndromoActivity implements PhotoClickListener {
    // Whether the share and wallpaper context menu items are offered
    private static boolean shareEnabled = true;
    /**
     * Static so the static nested view holder can read it too; it decides there whether a context
     * menu is attached and whether the wallpaper item appears.
     */
    private static boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();

    /**
     * Only this request code is handled in onRequestPermissionsResult; any other code is passed to
     * the base activity.
     */
    private static final int PERMISSION_REQUEST_SET_AS_WALLPAPER = 2;

    // Menu item (photo position) waiting for the storage permission
    private int pendingMenuItemId = 0;
    // Request code for pending permission requests
    int pendingPermissionRequest;

    /**
     * Only used by isParentReachable, which passes it this activity and the string "material".
     */
    private static ThemeChecker helper = new ThemeChecker();

    /**
     * -1 means the ad configuration has not been fetched yet; onCreate fetches it once when the
     * value is still -1.
     */
    int adConfigId = -1;

    private int pendingIndex = -1;

    // Set while a wallpaper is being applied; the wallpaper change broadcast then
    // displays a "wallpaper was set successfully" toast.
    private boolean wallpaperPending = false;

    // RecyclerView used to display the list/grid of thumbnails for the photo index
    protected RecyclerView recyclerView;

    /**
     * Adapter for the photo thumbnails.
     */
    PhotoAdapter photoAdapter;

    // Layout manager used by the RecyclerView for displaying the thumbnails list
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Side length in pixels of each square thumbnail, worked out from the display size in onCreate
     * and handed to the adapter.
     */
    private int thumbnailSize = 0;
    /**
     * Number of grid columns, also derived in onCreate so that spanCount cells of thumbnailSize
     * pixels fill the display width.
     */
    private int spanCount = 0;
    // 0 = list, 1 = grid
    private int layoutType = 1;

    /**
     * Subfolder under the public Pictures directory that receives the copied images.
     */
    private static final String APP_SUBFOLDER_NAME = "Kallys Mashup 2";
    /**
     * Wallpaper copies always take this base name, so repeated wallpaper saves become
     * wallpaper.jpg, wallpaper1.jpg and so on via uniqueFileUri.
     */
    private static final String TMP_WALLPAPER_IMAGE_FILE_NAME = "wallpaper";
    private static final String TMP_SHARE_IMAGE_FILE_NAME = "image";

    // Copies the asset image into the public "Pictures" folder and returns the file URI
    private Uri saveImageToPictures(int photoPos, boolean isWallpaper) {
        // An empty path means the resource array has a blank entry for this position; nothing is
        // copied then.
        String imagePath = getImagePath(photoPos);
        if (imagePath != "") {
            Uri fileUri = Uri.parse(imagePath);
            if (fileUri != null) {
                String fileBaseName = fileUri.getLastPathSegment();
                // The extension keeps its leading dot, e.g. "sunset.png" gives ".png".
                String fileExtension = fileBaseName.substring(fileBaseName.lastIndexOf("."));

                // Wallpaper copies keep the original extension but swap the base name; shared
                // copies keep their original file name.
                if (isWallpaper) {
                    if (fileBaseName == null || "".equals(fileBaseName)) {
                        fileBaseName = TMP_WALLPAPER_IMAGE_FILE_NAME;
                        fileExtension = ".jpg";
                    } else {
                        fileExtension = fileBaseName.substring(fileBaseName.lastIndexOf("."));
                        fileBaseName = TMP_WALLPAPER_IMAGE_FILE_NAME;
                    }
                } else {
                    if (fileBaseName == null || "".equals(fileBaseName)) {
                        fileBaseName = TMP_SHARE_IMAGE_FILE_NAME;
                        fileExtension = ".jpg";
                    }
                }

                File picturesDir;
                // The public Pictures directory API is used where available; older builds assemble
                // the same Pictures path under external storage by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + APP_SUBFOLDER_NAME);
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + APP_SUBFOLDER_NAME);
                }

                if (!picturesDir.exists()) {
                    // The mkdirs result is not checked; if the folder cannot be made, opening the
                    // output file throws an IOException that the catch below handles.
                    picturesDir.mkdirs();
                }
                String file = picturesDir.getAbsolutePath();
                if (file != null) {
                    // Picks the first free name, e.g. with image.jpg already present the copy
                    // becomes image1.jpg.
                    file = uniqueFileUri(picturesDir.getAbsolutePath(), fileBaseName, fileExtension);
                }
                Uri uri = null;
                if (file != null) {
                    uri = Uri.parse(file);
                }
                File fileAsFile = null;
                if (uri != null) {
                    fileAsFile = new File(uri.getPath());
                }
                // Copy the asset into the target file
                if (fileAsFile != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package; for
                        // others it throws an IOException, which is handled below like any failed
                        // copy.
                        AssetFileDescriptor assetFd = getResources().getAssets().openFd(imagePath);
                        copyAssetToFile(assetFd, fileAsFile);
                        // inform media scanner about newly created file
                        Intent scan = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        this.sendBroadcast(scan);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy leaves no partial file and returns no URI.
                        fileAsFile.delete();
                        return null;
                    }
                }
                return uri;
            }
        }
        // Null is also returned when the photo has no file name entry.
        return null;
    }

    private static String uniqueFileUri(String parent, String originalFileName, String extension) {
        String fileName = originalFileName + extension;

        File file = new File(parent, fileName);
        int i = 0;
        while (file.exists()) {
            file = new File(parent, originalFileName + (++i) + extension);
            fileName = originalFileName + i + extension;
        }
        return "file://" + parent + File.separator + fileName;
    }

    /**
     * Streams the asset into the destination file in 8 KB chunks through buffered streams. Both
     * streams are closed in the finally block, and a read, write or close failure is printed and
     * rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File destinationFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));
            byte[] buf = new byte[8192];
            int length;
            // read returns -1 at end of stream; each chunk writes only the bytes actually read.
            while ((length = in.read(buf)) != -1) {
                out.write(buf, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    // Closing the buffered output stream also flushes its last partial buffer to
                    // the file.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    // Broadcast receiver used to determine when the wallpaper has finished successfully changing.
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Maps a position to an asset path under the gallery's asset folder using the full-size file
     * array. That array is indexed with the same positions as the thumbnail array used by
     * PhotoAdapter, so the two must list photos in the same order. A position outside the array
     * throws.
     */
    private String getImagePath(int photoPosition) {
        String imagePath = "";
        String[] fileListArray = getResources().getStringArray(R.array.Gallery201083_photo_files);
        if (!"".equals(fileListArray[photoPosition])) {
            imagePath = "Gallery201083/gallery_968019_683406_201083/" + fileListArray[photoPosition];
        }
        return imagePath;
    }

    /**
     * Does nothing when wallpapers are disabled. Failures are reported with a toast, and success
     * is reported later by WallpaperChangeReceiver.
     */
    private void setAsWallpaper(int photoPos) {
        if (wallpaperEnabled) {
            // The direct WallpaperManager route is used only before Gingerbread, and only when the
            // fallback is not preferred; everything else goes through the chooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isPreferred()) {
                // Use the built-in wallpaper service
                String imagePath = getImagePath(photoPos);
                if (imagePath != "") {
                    try {
                        // Set before setStream so that the ACTION_WALLPAPER_CHANGED broadcast that
                        // setStream triggers finds it true and shows the success toast.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(imagePath);
                        WallpaperManager.getInstance(this).setStream(is);
                        is.close();
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Cleared on failure so a later wallpaper change from elsewhere does not
                        // show a false success toast.
                        wallpaperPending = false;
                        Toast.makeText(Gallery201083.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Otherwise offer the system "Set as" chooser
                if (wallpaperEnabled) {
                    String imagePath = getImagePath(photoPos);
                    if (imagePath != "") {
                        // wallpaperEnabled is true on this path, so the copy is saved under the
                        // wallpaper base name.
                        Uri tempFileUri = saveImageToPictures(photoPos, wallpaperEnabled);
                        if (tempFileUri == null) {
                            Toast.makeText(Gallery201083.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Look up or register the saved file in the MediaStore
                        Uri contentUri = null;
                        File tempFile = new File(tempFileUri.getPath());
                        String filePath = tempFile.getAbsolutePath();
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                                new String[]{filePath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            // For a found row with id 42 this yields the external images URI
                            // followed by "/42".
                            contentUri = Uri.withAppendedPath(baseUri, "" + id);
                        } else if (tempFile.exists()) {
                            // When the scanner has not indexed the file yet, a row is inserted
                            // pointing at the path and the new row's URI is used.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        // When neither the lookup nor the insert gives a URI, the method ends
                        // silently without a toast.
                        if (contentUri != null) {
                            // Launch wallpaper chooser
                            Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            wallpaperIntent.setDataAndType(contentUri, "image/*");
                            wallpaperIntent.putExtra("mimeType", "image/*");
                            wallpaperIntent
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));

                            // Start the chooser activity
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperFallback.isAvailable()) {
                                    WallpaperFallback.show(this);
                                } else {
                                    try {
                                        if (imagePath != "") {
                                            try {
                                                wallpaperPending = true;
                                                InputStream is = getResources().getAssets().open(imagePath);
                                                WallpaperManager.getInstance(this).setStream(is);
                                                is.close();
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e2) {
                                                wallpaperPending = false;
                                                Toast.makeText(Gallery201083.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e2) {

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the detail activity for the photo index, passing the view index in the intent.
     */
    @Override
    public final void openPhotoDetail(int index) {
        // The detail activity is looked up by class name; if it cannot be found the exception is
        // swallowed and the tap does nothing.
        try {
            Class detailActivityClass = Class.forName("com.dramelix.KallysMashup2.Gallery201083_Content");
            Intent detailIntent = new Intent(this, detailActivityClass);

            // CLEAR_TOP reuses an existing detail activity in the task instead of stacking another
            // one.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The tapped adapter position travels under the "index_position" key.
            detailIntent.putExtra("index_position", index);
            ActivityLauncher.start(this, detailIntent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the toolbar's up navigation can reach a parent is decided by ThemeChecker for
        // the "material" check.
        return helper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery201083_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for the whole activity lifetime, matched by unregisterReceiver in onDestroy,
        // so the broadcast is still caught while another app is in front setting the wallpaper.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        if (adConfigId == -1) {
            adConfigId = AdConfig.getId(this);
        }

        setToolbarTitle(R.string.Gallery201083_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // A cell starts at a third of the shorter side; the column count is then rounded up
            // and the cell shrunk to fill the width exactly. E.g. 1080x1920: min(360,640)=360,
            // 1080/360=3 columns, no remainder, cell 360. For 1000x1920: 333, 1000/333=3 but 3 <
            // 3.003 so 4 columns, cell 1000/4=250.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / thumbnailSize;
            if (spanCount < (double) display.getWidth() / thumbnailSize) {
                spanCount++;
            }
            thumbnailSize = display.getWidth() / spanCount;

            recyclerView.setHasFixedSize(true);

            // layoutType is initialised to 1, so a grid with spanCount columns is built; unknown
            // values fall back to a list.
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            // Set up the adapter for populating the list of thumbnails
            photoAdapter = new PhotoAdapter(this, thumbnailSize, this);
            if (layoutType == 1) {
                // Spacing between cells is added only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(photoAdapter);
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded once here and again from onDelayedAdLoad into the same layout.
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; leaving the receiver registered past onDestroy
        // would leak it.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position set in PhotoViewHolder.onCreateContextMenu; the
        // group id chooses the action: 1 wallpaper, 3 share.
        int menuItemId = item.getItemId();
        // NO_POSITION (-1) arrives when the menu was built for a holder that was not bound to a
        // position.
        if (menuItemId != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        pendingPermissionRequest = PERMISSION_REQUEST_SET_AS_WALLPAPER;
                        // Remembered so onRequestPermissionsResult can set the same photo as
                        // wallpaper after the user grants access.
                        pendingMenuItemId = menuItemId;
                        if (ContextCompat.checkSelfPermission(Gallery201083.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            setAsWallpaper(pendingMenuItemId);
                        } else {
                            // When the system wants an explanation shown, a dialog comes first;
                            // only its OK button requests the permission, and Cancel leaves the
                            // wallpaper unset.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery201083.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery201083.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                                break;
                                        }
                                    }
                                };
                                new AlertDialog.Builder(Gallery201083.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
                            } else {
                                ActivityCompat.requestPermissions(Gallery201083.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Gallery201083.PERMISSION_REQUEST_SET_AS_WALLPAPER);
                            }
                        }
                    }
                    // The item counts as handled even while the permission request is still open.
                    return true;
                }
                case 2: {
                    // Group 2 is never added by onCreateContextMenu; if it arrives it falls
                    // through to the final return true.
                    break;
                }
                case 3: {
                    if (shareEnabled) {
                        Intent shareChooser = null;
                        if (shareEnabled) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");

                            String imagePath = getImagePath(menuItemId);
                            if (imagePath != "") {
                                Uri uri = Uri.parse("content://com.dramelix.KallysMashup2.provider.FileAssetProvider/" + imagePath);
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                shareChooser = Intent.createChooser(intent, getString(R.string.share_using));
                            }
                        }
                        if (shareChooser != null) {
                            // When the file entry is blank no chooser is built, and the code falls
                            // through to break and the final return true.
                            startActivity(shareChooser);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Reached by group 2 and by share when no chooser could be built; both report the item as
        // handled.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Gallery201083.PERMISSION_REQUEST_SET_AS_WALLPAPER) {
            // Only one permission is requested, so only the first result is checked; an empty
            // array (a cancelled request) or a denial leaves the wallpaper unset with no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper(pendingMenuItemId);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A broadcast receiver that checks whether the wallpaper was successfully changed.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The toast shows only when this screen started the change; wallpaper changes made
            // elsewhere are ignored.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Reset so one request yields at most one success toast.
                wallpaperPending = false;
            }
        }
    }

    /**
     * RecyclerView.Adapter implementation for displaying the list of photo thumbnails
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        /**
         * Square thumbnail side handed to each new view holder.
         */
        private int thumbnailSize = 0;
        private PhotoClickListener clickListener;

        private final LayoutInflater inflater;

        /**
         * Thumbnails come from this index array, while getImagePath reads the full-size file
         * array; both are addressed by the same position.
         */
        int photoIndexArrayId = R.array.Gallery201083_photo_index_files;
        String[] photoFiles;

        private ImageLoader imageLoader = null;
        Resources resources;

        /**
         * Constructor for PhotoAdapter
         *
         * @param context    Activity context.
         * @param _thumbnailSize Pixel height of photo thumbnails.
         */
        public PhotoAdapter(Context context, int _thumbnailSize, PhotoClickListener _clickListener) {
            inflater = LayoutInflater.from(context);
            // Loading goes through the shared ImageLoader instance for this context.
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);
            thumbnailSize = _thumbnailSize;
            clickListener = _clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        /**
         * Binds the thumbnail for the given photo file.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
            if (holder != null && holder.thumbnail != null) {
                // The view's tag is set to the path it now expects. When loadDrawable returns a
                // drawable at once, it is shown and the tag cleared; when it returns null the tag
                // stays, and the callback, which holds the same view and path, receives the later
                // result.
                final String localFilePath = "Gallery201083/gallery_968019_683406_201083/" + photoFiles[position];
                ImageLoadCallback imageLoadCallback = new ImageLoadCallback(holder.thumbnail, localFilePath);
                holder.thumbnail.setTag(localFilePath);
                BitmapDrawable thumbnail = imageLoader.loadDrawable(localFilePath, imageLoadCallback);
                if (thumbnail != null) {
                    holder.thumbnail.setImageDrawable(thumbnail);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every cell uses the grid entry layout, also in list mode.
            View gridEntryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            PhotoViewHolder viewHolder = new PhotoViewHolder(gridEntryView, thumbnailSize, clickListener);
            return viewHolder;
        }

        /**
         * View holder class for the index list/grid entries, which contain the photo
         * thumbnails.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            private PhotoClickListener clickListener;

            ImageView thumbnail = null;

            /**
             * The context menu listener is attached only when at least one of wallpaper or share
             * is enabled, so with both off a long press opens no menu.
             */
            public PhotoViewHolder(View itemView, int _thumbnailSize, PhotoClickListener _clickListener) {
                super(itemView);
                clickListener = _clickListener;

                itemView.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

               thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
               if (thumbnail != null) {
                   // Forces the thumbnail to a square of the computed size regardless of the
                   // layout's own dimensions.
                   thumbnail.setLayoutParams(new LinearLayout.LayoutParams(_thumbnailSize, _thumbnailSize));
               }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition can be NO_POSITION (-1) while the layout is changing; the
                    // value is passed on to openPhotoDetail unchanged.
                    final int position = getAdapterPosition();
                    clickListener.openPhotoDetail(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                final int index = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // The item id carries the adapter index and the group id (1 wallpaper, 3
                    // share) is what onContextItemSelected switches on.
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
