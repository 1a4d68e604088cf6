/*
 * Exposes GmapView to React Native as a native component. Each React prop setter converts the
 * JavaScript value (maps of lat/lng, dp paddings, booleans, style strings) and forwards it to the
 * view, which stores it and applies it once its map is ready. The camera prop is the exception: it
 * is applied only when the map already exists. View creation runs in two steps that share the
 * googleMapOptions field, and dropping a view destroys its MapView. The exported event table lets
 * the view's onUserMove and onMapLongClick events reach JavaScript handlers of the same names.
 */
package com.garvemex.Gmap;

import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.StateWrapper;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

public class GMapManager extends SimpleViewManager<GmapView> {

    public GMapManager(ReactApplicationContext reactContext) {
        context = reactContext;
    }
    /**
     * Holds the options for the next view to be created. It is rebuilt from the initial props for
     * every view, so it describes only the latest one.
     */
    protected GoogleMapOptions  googleMapOptions;

    @Override
    protected GmapView createViewInstance(ThemedReactContext reactContext) {
        // Reads googleMapOptions, so it relies on the four-argument overload having filled that
        // field first.
        return new GmapView(reactContext, googleMapOptions);
    }
    @Override
    protected GmapView createViewInstance(int tag, ThemedReactContext reactContext, ReactStylesDiffMap initialProps, StateWrapper stateWrapper) {
        // The options are built before calling super so the two-argument overload can use them,
        // because MapView takes its options only at construction. When no backgroundColor prop is
        // given, the map keeps the option's default.
        googleMapOptions = new GoogleMapOptions();
        if (initialProps != null){
            if (initialProps.hasKey("backgroundColor"))
            googleMapOptions.backgroundColor(initialProps.getInt("backgroundColor",0xFFFFFFFF));          
        }
        return super.createViewInstance(tag, reactContext, initialProps, stateWrapper);
    }

    @Override
    public void onDropViewInstance(@NonNull GmapView view) {
        // Ends the MapView lifecycle that GmapView started with onCreate and onResume in its
        // constructor.
        view.onDestroy();
        super.onDropViewInstance(view);
    }

    @ReactProp(name = "camera")
    public void setCamera(GmapView view, ReadableMap params) {
        // Each view holds its own map, set once that map is ready.
        GoogleMap googleMap = view.googleMap;
        // Camera values that arrive before onMapReady are not stored, so they have no effect on
        // that view.
        if (googleMap == null) {
            return;
        }
        double latitude = params.getDouble("lat");
        double longitude = params.getDouble("lng");
        float tilt = (float) params.getDouble("tilt");
        float bearing = (float) params.getDouble("bearing");
        float zoom = (float) params.getDouble("zoom");
        params.getDouble("accuracy");

        // Unlike the location path, this uses all five values from the prop, including zoom and
        // tilt.
        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(latitude, longitude), zoom, tilt, bearing));
        googleMap.animateCamera(cu);
    }

    @ReactProp(name = "routePath")
    public void setRoutePath(GmapView view, ReadableArray routePath) {
        view.setRoutePath(routePath);
    }

    @ReactProp(name = "mapStyle")
    public void setMapStyle(GmapView view, String mapStyle) {
        view.setMapStyle(mapStyle);

    }

    @ReactProp(name = "satellite")
    public void setSatellite(GmapView view, boolean satellite) {
        view.setSatellite(satellite);
    }

    @ReactProp(name = "followUser")
    public void setFollowUser(GmapView view, boolean followUser) {
        view.setFollowUser(followUser);
    }

    @ReactProp(name = "showTraffic")
    public void setShowTraffic(GmapView view, boolean showTraffic) {
        view.setShowTraffic(showTraffic);
    }

    @ReactProp(name = "mapPadding")
    public void setPadding(GmapView view, ReadableMap paddingParam) {
        // Padding arrives in density-independent units and is scaled to pixels. With a density of
        // 2.75, a left of 10 gives 27.5, which the cast truncates to 27.
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        float density = metrics.density;
        Padding mapPadding = new Padding(
                (int) (paddingParam.getDouble("left") * density),
                (int) (paddingParam.getDouble("top") * density),
                (int) (paddingParam.getDouble("right") * density),
                (int) (paddingParam.getDouble("bottom") * density));

        view.setMapPadding(mapPadding);
    }

    @ReactProp(name = "location")
    public void setLocation(GmapView view, ReadableMap locationParam) {
        Location newLocation = new Location(
                locationParam.getDouble("lat"),
                locationParam.getDouble("lng"),
                (float) locationParam.getDouble("heading"));
        view.setLocation(newLocation);
    }

    /**
     * Maps each event name that GmapView.dispatchEvent sends to the JavaScript prop that receives
     * it as a bubbling event.
     */
    @Override
    public @Nullable Map getExportedCustomBubblingEventTypeConstants() {
        return MapBuilder.<String, Object>builder()
                .put(
                        "onUserMove",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onUserMove")))
                .put(
                        "onMapLongClick",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onMapLongClick")))
                .build();

    }

    @Override
    public void receiveCommand(@NonNull GmapView root, String commandId, @Nullable ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        switch (commandId) {
           // no commands are handled
        }
    }

    @NonNull
    @Override
    public String getName() {
        // The name JavaScript uses to look up this component.
        return "GMapNative";
    }

    ReactApplicationContext context;

}
