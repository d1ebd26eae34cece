/*
 * Looks up the label a user sees for one of the app's activities. The index picks a class name
 * from the activity_000_classes array, and PackageManager reads that component's label from the
 * manifest.
 */
package com.selberia.radioBanten;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the activities named in activity_000_classes.
 */
public final class ActivityNames {

    /**
     * Only static members, so the class has no instances.
     */
    private ActivityNames() {
    }

    /**
     * The label of the activity at that index, or "" when the index is out of range or the
     * activity is unknown.
     */
    public static String getActivityName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // The array holds names relative to the package, so "Main" becomes "<package>.Main". A
            // name with no manifest entry lands in the catch below.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }
}
