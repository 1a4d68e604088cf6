/*
 * Makes a package look launchable to Robolectric's package manager. It installs a PackageInfo,
 * adds an activity named after the package with ".Main" and given the label, and gives that
 * activity a MAIN action with the LAUNCHER category, which is what queries for launchable apps
 * match. Call it before the activity under test is built.
 */
package com.garvemex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The host's part: launchable apps registered in Robolectric's package manager. */
final class HostApps {
    /**
     * Only static helpers; not instantiable.
     */
    private HostApps() {}

    static void register(String packageName, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // addActivityIfNotPresent returns the existing activity when the package is registered
        // again, so repeating a call keeps one activity and updates its label.
        shadowOf(pm).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }
}
