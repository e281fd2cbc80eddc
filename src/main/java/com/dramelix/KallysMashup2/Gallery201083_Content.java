/*
 * Reads the index from the intent, looks up that entry of the photo file array and decodes the
 * asset on the main thread into the layout's image view.
 */
package com.dramelix.KallysMashup2;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one photo of the gallery full size: the one at the intent's "index_position".
 */
public class Gallery201083_Content extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_detail);

        int index = getIntent().getIntExtra("index_position", 0);
        // The index must lie within the array. A missing extra gives 0, the first photo.
        String fileName = getResources().getStringArray(R.array.Gallery201083_photo_files)[index];
        ImageView photo = (ImageView) findViewById(R.id.photo);
        try (InputStream in = getAssets().open("Gallery201083/gallery_968019_683406_201083/" + fileName)) {
            // decodeStream returns null for data it cannot decode, which leaves a drawable with no
            // bitmap.
            photo.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeStream(in)));
        } catch (IOException e) {
            // When the asset cannot be opened, the view keeps whatever the layout gave it.
            e.printStackTrace();
        }
    }
}
