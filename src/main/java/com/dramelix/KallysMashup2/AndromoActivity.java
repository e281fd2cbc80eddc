package com.dramelix.KallysMashup2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, and offers the shared menu
 * (About, and the other screens named by getParentClassNamesArray).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the current theme belongs to a style family, as its theme_style attribute says.
     */
    public static class ThemeChecker {
        public boolean check(Context context, String style) {
            TypedValue value = new TypedValue();
            return context.getTheme().resolveAttribute(R.attr.theme_style, value, true)
                    && style.contentEquals(value.string);
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * The subclass has built its views by now, so they can take the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(
                    background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    toolbarTheme != 0 ? ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1);
        }
    }

    /**
     * Called once the toolbar's background and foreground colours are known; a background of -1
     * means the toolbar has no plain colour. Screens that colour their own views override this.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    protected void setToolbarTitle(int stringRes) {
        // the support action bar takes the activity title
        setTitle(stringRes);
    }

    /** Called when a delayed ad may be loaded; the screens load theirs. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Adds the shared items to the menu: About and, when the parents are reachable, the other
     * screens. With showAsAction they go on the toolbar when there is room.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        int actionFlag = showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER;

        if (isParentReachable()) {
            PackageManager pm = getPackageManager();
            String[] classNames = getParentClassNamesArray();
            for (int i = 0; i < classNames.length; i++) {
                if (classNames[i].equals(getClass().getName())) {
                    continue;
                }
                // an open parent is brought back rather than stacked again
                Intent intent = new Intent().setClassName(this, classNames[i])
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try {
                    CharSequence label = pm.getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(pm);
                    menu.add(R.id.menu_parent_activities, i, Menu.NONE, label)
                            .setIntent(intent)
                            .setShowAsAction(actionFlag);
                } catch (PackageManager.NameNotFoundException e) {
                    // a class the manifest doesn't declare can't be opened
                }
            }
        }

        menu.add(Menu.NONE, R.id.menu_about, Menu.NONE, R.string.menu_about).setShowAsAction(actionFlag);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getGroupId() == R.id.menu_parent_activities) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
