package com.mivorio.dev230101.app216861;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

final class ThemeHelper {

    // Whether the theme the manifest gives the activity has the text in its name, ignoring case
    boolean usesTheme(Context context, String name) {
        // Throws ClassCastException for a context that is not an Activity, such as the
        // application.
        Activity activity = (Activity) context;
        try {
            int themeId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            return activity.getResources().getResourceEntryName(themeId).toLowerCase().contains(name.toLowerCase());
        } catch (PackageManager.NameNotFoundException e) {
            // An activity the package manager cannot find counts as not using the theme.
            return false;
        }
    }
}
