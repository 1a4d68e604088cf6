/*
 * Gives JavaScript two home-screen calls: checkDefaultLauncher resolves a promise with whether
 * this app is the default HOME handler, and requestSetDefaultLauncher opens the system home-app
 * settings so the user can change it.
 */
package com.garvemex.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class HelperModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public HelperModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "HelperModule";
    }

    @ReactMethod
    public void checkDefaultLauncher(Promise promise) {
        Context context = getReactApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // When no default is chosen, MATCH_DEFAULT_ONLY resolves to the system chooser rather than
        // to an app, so the package comparison below yields false; a null result also yields
        // false.
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isDefault = resolveInfo != null && resolveInfo.activityInfo.packageName.equals(context.getPackageName());
        promise.resolve(isDefault);
    }

    @ReactMethod
    public void requestSetDefaultLauncher() {
        Activity activity = getCurrentActivity();
        // With no current activity nothing opens and the call returns silently.
        if (activity != null) {
            Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
            activity.startActivity(intent);
        }
    }
}
