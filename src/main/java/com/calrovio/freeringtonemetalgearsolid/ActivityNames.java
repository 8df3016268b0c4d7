/*
 * Looks up a screen's label. The index picks a class name from the activity_000_classes array, the
 * name is joined to the package name to form the activity's component, and the package manager
 * loads the label declared for that activity.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the app's screens by their position in activity_000_classes.
 */
final class ActivityNames {

  private ActivityNames() {
  }

  /**
   * The label of the screen at that index, or the app's label for an index out of range.
   */
  static String getName(Context context, int index) {
    String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
    PackageManager packageManager = context.getPackageManager();
    if (index >= 0 && index < classNames.length) {
      try {
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
        return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    // Reached for an index out of range and for a class that the package manager cannot find.
    return context.getApplicationInfo().loadLabel(packageManager).toString();
  }
}
