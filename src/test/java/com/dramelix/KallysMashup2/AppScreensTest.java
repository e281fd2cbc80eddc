/*
 * Robolectric tests of the app's entry and navigation. The launcher intent must resolve to
 * Audio527207, whose toolbar title and control colour are checked. The shared toolbar menu leaves
 * out the current screen and starts the Photos and About screens. The about screen shows its text
 * fields, shows the analytics notice only when analytics are on, and finishes on Up. The music
 * screen is opened through AudioScreenHarness, and started activities are read back from the
 * shadow in the order they were started.
 */
package com.dramelix.KallysMashup2;

import static com.dramelix.KallysMashup2.AudioScreenHarness.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's start, its shared menu and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @Test
    public void launcherOpensMusicScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved within the app's own package, so only this app's launcher activity can answer.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertEquals(Audio527207.class.getName(), launcher.activityInfo.name);

        Audio527207 activity = openMusicScreen();
        assertEquals("Music", toolbar(activity).getTitle().toString());
        // the toolbar's colour reaches the controls through onToolbarSwatchReady
        assertEquals(0xFF3F51B5, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void sharedMenuOpensOtherScreenAndAbout() {
        Audio527207 activity = openMusicScreen();
        Menu menu = toolbar(activity).getMenu();
        assertNull("no item for the current screen", item(menu, "Music"));

        // Selecting an item records the start intent instead of showing a screen; nextStarted
        // reads it back.
        activity.onOptionsItemSelected(item(menu, "Photos"));
        assertEquals(Gallery201083.class.getName(), nextStarted(activity));
        activity.onOptionsItemSelected(item(menu, "About"));
        assertEquals(AndromoAboutActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void aboutScreenShowsDetailsAndFollowsAnalyticsSetting() {
        // A fresh about activity is built after each setting, so each visibility check sees the
        // setting that was in force when that screen was created.
        AndromoApplication.applyAnalyticsSetting(false);
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        AndromoApplication.applyAnalyticsSetting(true);
        about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals("About Kallys Mashup 2", toolbar(about).getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));

        // Up closes the screen
        assertTrue((about.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Simulates the toolbar's Up button.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    /** The music screen binds its services: the harness creates them, as Android would. */
    private static Audio527207 openMusicScreen() {
        Audio527207 activity = new AudioScreenHarness().open(null);
        // Runs what the screen posted to the main looper while opening, so the checks see its
        // final state.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String nextStarted(Activity activity) {
        // getNextStartedActivity takes the oldest recorded start off the shadow's list, so
        // successive calls return the starts in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
