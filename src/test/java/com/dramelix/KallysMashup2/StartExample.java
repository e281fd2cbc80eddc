/*
 * Launches the app's launcher activity the way a home screen would, waits until the playlist
 * fills, then saves a PNG of the window and prints every visible text. The launcher activity is
 * found by resolving a MAIN/LAUNCHER intent against the app's manifest rather than being named in
 * the code. AudioScreenHarness provides the services the screen binds, and its waitFor drives them
 * until the list has rows. printTexts walks the view tree depth first.
 */
package com.dramelix.KallysMashup2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as a launcher would (mvn -B test -Dtest=StartExample): saves a
 * screenshot to target/screens/ and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The playlist's remote items point at localhost:8765, so the server must be up before the
        // screen loads.
        RadioServer.start();

        // the harness creates the audio and cache services that the screen binds
        AudioScreenHarness screen = new AudioScreenHarness();
        Application app = screen.app;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolving against the package's manifest finds whichever activity is declared as the
        // launcher.
        ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(info.name);
        // setup() takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        // run the started services until the playlist is on screen
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An adapter with at least one item shows that the playlist has reached the screen.
        screen.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's current width and height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/start.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // Only the view's own visibility is checked, so an invisible or gone view hides its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
