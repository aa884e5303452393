package com.mivorio.dev230101.app216861;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitleHelper {

    private ActivityTitleHelper() {
    }

    // The manifest label of the activity at this index of activity_000_classes; -1 or a class the
    // manifest lacks gives the soundboard's own title.
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            PackageManager manager = context.getPackageManager();
            try {
                // The array holds class names relative to the application package, which is put in
                // front here.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                // Flags 0 asks for no extra metadata, since only the label is wanted.
                return manager.getActivityInfo(name, 0).loadLabel(manager).toString();
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return context.getString(R.string.Audio21179_activity_title);
    }
}
