package com.dorvavex.bstgwanja;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at index in activity_000_classes, or the app's label for
     * -1.
     */
    public static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Any index out of range, -1 included, falls through to the app's label.
        if (index >= 0 && index < classes.length) {
            try {
                // The array holds class names relative to the package, so the package name is
                // prefixed to form the full component name.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
