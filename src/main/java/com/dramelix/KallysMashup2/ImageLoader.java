package com.dramelix.KallysMashup2;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes asset images off the main thread and keeps them in memory once loaded.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private final Context context;
    // Loaded images by asset path; only touched on the main thread
    private final Map<String, BitmapDrawable> cache = new HashMap<>();

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Returns the image if it is already loaded. Otherwise starts loading it and returns null; the
     * callback then gets the image on the main thread.
     */
    public BitmapDrawable loadDrawable(String assetPath, ImageLoadCallback callback) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            new LoadTask(assetPath, callback).execute();
        }
        return drawable;
    }

    private final class LoadTask extends BackgroundTask<Void, Void, BitmapDrawable> {
        private final String assetPath;
        private final ImageLoadCallback callback;

        LoadTask(String assetPath, ImageLoadCallback callback) {
            this.assetPath = assetPath;
            this.callback = callback;
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            try (InputStream in = context.getAssets().open(assetPath)) {
                return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            if (drawable != null) {
                cache.put(assetPath, drawable);
                callback.onImageLoaded(drawable);
            }
        }
    }
}
