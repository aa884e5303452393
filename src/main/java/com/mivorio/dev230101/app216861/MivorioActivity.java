package com.mivorio.dev230101.app216861;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass supplies its layout through setContentView() and says
 * whether the layout's toolbar becomes the action bar.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract void onToolbarSwatchReady(int titleBackground, int titleForeground);

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before the toolbar is looked up and before the subclass looks up
        // its own views.
        setContentView();

        if (isToolbarEnabled()) {
            // When the toolbar is enabled, the layout from setContentView() must hold a view with
            // id toolbar.
            setSupportActionBar(findViewById(R.id.toolbar));
            // A missing attribute yields the default -1, which as an ARGB colour is opaque white.
            TypedArray colors = getTheme().obtainStyledAttributes(new int[] {R.attr.colorPrimary, android.R.attr.textColorPrimary});
            onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
            // The array must not be read after this.
            colors.recycle();
        }

        String[] parents = getParentClassNamesArray();
        // The Up arrow needs all four conditions. The action bar is null when no toolbar was set
        // and the theme gives none.
        if (isParentReachable() && parents != null && parents.length > 0 && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Does nothing when there is no action bar.
     */
    protected void setToolbarTitle(int titleId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    // Called when an ad may be loaded after the screen is shown; the ad stand-in needs nothing here.
    public void onDelayedAdLoad() {
    }

    /**
     * Subclasses inflate their own menu, then end with this; the flag asks for shared items, of which
     * this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
