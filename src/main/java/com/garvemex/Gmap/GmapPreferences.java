/*
 * Persists the last camera position of a map in private SharedPreferences and restores it. save
 * clears the file and then writes all five camera values as one batch. load moves the camera to
 * the saved values only when all five are present, and otherwise to a built-in default position.
 * GmapView saves on every location update and loads once the map is ready.
 */
package com.garvemex.Gmap;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GmapPreferences {
    private static final String PREFERENCES_FILE = "garvemex_gmap_prefs";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ZOOM = "zoom";
    private static final String KEY_BEARING = "bearing";
    private static final String KEY_TILT = "tilt";
    Context ctx;

    public GmapPreferences(Context context) {
        ctx = context;
    }

    public void clear() {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * SharedPreferences has no double type, so the raw IEEE bits are stored in a long and read
     * back unchanged; for example, a zoom of 17.5 round-trips exactly.
     */
    private void putDouble(final SharedPreferences.Editor edit,
                           final String key, final double value) {
        edit.putLong(key, Double.doubleToLongBits(value));
    }

    private double getDouble(final SharedPreferences prefs,
                             final String key) {
        // A missing key yields bits 0, which decode to 0.0; load avoids this by checking
        // containsViewport first.
        return Double.longBitsToDouble(prefs.getLong(key, 0));
    }

    public void save(GoogleMap map) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        CameraPosition position = map.getCameraPosition();

        // Clearing first removes any keys other than the five written here. apply writes to disk
        // in the background.
        editor.clear();
        putDouble(editor, KEY_LATITUDE, position.target.latitude);
        putDouble(editor, KEY_LONGITUDE, position.target.longitude);
        putDouble(editor, KEY_ZOOM, position.zoom);
        putDouble(editor, KEY_BEARING, position.bearing);
        putDouble(editor, KEY_TILT, position.tilt);
        editor.apply();
    }

    private static boolean containsViewport(SharedPreferences prefs) {
        return prefs.contains(KEY_LATITUDE)
                && prefs.contains(KEY_LONGITUDE)
                && prefs.contains(KEY_ZOOM)
                && prefs.contains(KEY_BEARING)
                && prefs.contains(KEY_TILT);
    }

    public void load(GoogleMap map) {
        CameraUpdate update;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        double longitude = 106.63420917419339;
        double latitude = 17.116533846022760;
        float zoom = 17f;
        float bearing = 0;
        float tilt = 60f;
        // If any one key is missing, for example after clear(), all five values fall back to the
        // defaults above, so saved and default values are never mixed.
        if (containsViewport(prefs)) {
            longitude = getDouble(prefs, KEY_LONGITUDE);
            latitude  = getDouble(prefs, KEY_LATITUDE);
            zoom = (float)getDouble(prefs, KEY_ZOOM);
            bearing =  (float)getDouble(prefs, KEY_BEARING);
            tilt =  (float)getDouble(prefs, KEY_TILT);
        } 
        update = CameraUpdateFactory.newCameraPosition(
             CameraPosition.builder()
             .target(new LatLng(latitude, longitude))
             .zoom(zoom)
             .tilt(tilt)
             .bearing(bearing)
             .build()
            );
        // moveCamera jumps to the position without animation.
        map.moveCamera(update);
    }
}
