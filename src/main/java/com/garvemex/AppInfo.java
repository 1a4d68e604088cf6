/*
 * Holds one launchable app's display label, package name, icon and launch intent.
 */
package com.garvemex;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class AppInfo {
    public String label;
    public String packageName;
    public Drawable icon;
    public Intent launchIntent;
}
