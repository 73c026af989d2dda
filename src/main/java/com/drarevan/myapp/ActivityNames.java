/*
 * Looks up a screen's visible label from the activity class name stored at an index of an array
 * resource, falling back to that bare name.
 */
package com.drarevan.myapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityNames {
    // The label of the activity named at that index of R.array.activity_000_classes
    public static String getTitle(Context context, int index) {
        String name = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        PackageManager pm = context.getPackageManager();
        try {
            // The class is taken to sit directly in the app's package: "Home" becomes
            // "<package>.Home". An index outside the array throws. An activity missing from the
            // manifest throws NameNotFoundException, and the listed name is returned instead.
            return pm.getActivityInfo(new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + name), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return name;
        }
    }
}
