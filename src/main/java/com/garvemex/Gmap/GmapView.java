/*
 * A React Native map view that drives a GoogleMap for navigation, showing a rotating user arrow, a
 * route polyline and optional traffic, style, satellite and padding settings. Every setter stores
 * its value first and applies it only if googleMap exists. onMapReady then replays the stored
 * values, so props may arrive before or after the map loads. Location updates either animate the
 * camera to the user, with the arrow carried along by the camera-move listener, or move only the
 * arrow when following is off. Camera gestures and long presses are sent to JavaScript as events.
 */
package com.garvemex.Gmap;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
class GmapView extends MapView implements OnMapReadyCallback {

    GoogleMap googleMap;
    private Marker userArrow;
    private boolean followUser = true;
    private boolean showTraffic = false;
    private Padding mapPadding = new Padding();
    private Location userLocation;
    private Polyline routePath;
    private ReadableArray routeData;
    private String mapStyle;
    /**
     * True while an animation started by animateMapToLocation is running; the idle listener clears
     * it.
     */
    private boolean animating = false;
    private boolean satellite = false;
    private GmapPreferences prefs;

    /**
     * 
     * @param reactContext needed to work with the map.
     * @param googleMapOptions The default map config options
     */
    public GmapView(ThemedReactContext reactContext, GoogleMapOptions googleMapOptions) {
        super(reactContext, googleMapOptions);
        context = reactContext;
        prefs = new GmapPreferences(context);
        // MapView needs its lifecycle forwarded by hand: onCreate and onResume must run before the
        // map draws, and the manager calls onDestroy when the view is dropped.
        onCreate(null);
        onResume();
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap gmap) {
        googleMap = gmap;
        GMapHelper.setGmapOptions(googleMap);
        googleMap.setTrafficEnabled(showTraffic);
        googleMap.setPadding(mapPadding.left, mapPadding.top, mapPadding.right, mapPadding.bottom);
        userArrow = GMapHelper.createUserArrow(googleMap);
        // The polyline must exist before the stored route is replayed, because setRoutePath writes
        // into it.
        routePath = GMapHelper.createRoutePath(googleMap);
        if (routeData != null) setRoutePath(routeData);
        googleMap.setMapStyle(new MapStyleOptions(mapStyle));
        if (satellite) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        // Runs after the settings above, so the camera starts at the saved viewport, or the
        // default one, before any listener is attached.
        prefs.load(googleMap);
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Only user gestures count; camera moves started by animateCamera or moveCamera do
                // not fire onUserMove.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    dispatchEvent("onUserMove");
                }
            }
        });

        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // While following, the arrow is pinned to the camera target and bearing on every
                // frame, so it travels with the animation rather than being set directly.
                if (followUser) {
                    CameraPosition newPos = googleMap.getCameraPosition();
                    userArrow.setPosition(newPos.target);
                    userArrow.setRotation(newPos.bearing);
                }
            }
        });

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Clears the flag set in animateMapToLocation, allowing the next animation.
                animating = false;
            }
        });

        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(@NonNull LatLng latLng) {
                dispatchEvent("onMapLongClick");
            }
        });
    }

    public void setRoutePath(ReadableArray path) {
        routeData = path;
        if (googleMap == null)
            return;
        ArrayList<LatLng> routePoints = new ArrayList<LatLng>();
        // Each element must be a map with lat and lng; an empty array clears the line.
        for (int i = 0; i < path.size(); i++) {
            routePoints.add(new LatLng(path.getMap(i).getDouble("lat"), path.getMap(i).getDouble("lng")));
        }
        routePath.setPoints(routePoints);

    }

    public void setMapStyle(String mapStyle) {
        this.mapStyle = mapStyle;
        if (googleMap == null)
            return;
        googleMap.setMapStyle(new MapStyleOptions(mapStyle));

    }

    public void setSatellite(boolean isSatellite) {
        satellite = isSatellite;
        if (googleMap == null)
            return;
        if (isSatellite) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    public void setFollowUser(boolean followUser) {
        this.followUser = followUser;
        // Switching following on jumps the camera straight to the last known location without
        // animation. Switching it off leaves the camera where it is.
        if (followUser && userLocation != null && googleMap != null) {
            moveMapToLocation(userLocation);
        }
    }

    public void setShowTraffic(boolean showTraffic) {
        this.showTraffic = showTraffic;
        if (googleMap == null)
            return;
        googleMap.setTrafficEnabled(showTraffic);
    }

    /**
     * Moves the map to the new location.
     * 
     * @param newLocation the new location
     */
    public void moveMapToLocation(Location newLocation) {
        // Requires googleMap to be non-null; its callers check this first.
        CameraUpdate update = getNextCameraUpdate(newLocation);
        googleMap.moveCamera(update);
    }

    /**
     * Animate the map to the new location smoothly.
     * 
     * @param newLocation the new location
     */
    public void animateMapToLocation(Location newLocation) {
        // Updates that arrive during the 800 ms animation are dropped rather than queued, so the
        // camera catches up on the first update after it goes idle.
        if (animating)
            return;
        animating = true;
        CameraUpdate update = getNextCameraUpdate(newLocation);
        googleMap.animateCamera(update, 800, null);
    }

    /**
     * Move the user arrow to the current location.
     * 
     * @param newLocation the new location
     */
    public void moveUserArrowToLocation(Location newLocation) {
        userArrow.setPosition(new LatLng(newLocation.latitude, newLocation.longitude));
        userArrow.setRotation(newLocation.bearing);
    }

    /**
     * Move the map to the new padding area.
     * 
     * @param padding the new padding
     */
    public void setMapPadding(Padding padding) {
        mapPadding = padding;
        if (googleMap == null)
            return;
        googleMap.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    /**
     * Generate the next CameraUpdate for the map depend on the user location.
     * 
     * @param updateLocation the current user location.
     * @return the new updated position
     */
    public CameraUpdate getNextCameraUpdate(Location updateLocation) {
        // Keeps the current zoom and tilt, so a user's pinch or tilt survives following, and
        // replaces only the target and bearing with the location's values.
        CameraPosition curPos = googleMap.getCameraPosition();
        return CameraUpdateFactory
                .newCameraPosition(CameraPosition.builder()
                        .target(new LatLng(
                                updateLocation.latitude,
                                updateLocation.longitude))
                        .zoom(curPos.zoom)
                        .tilt(curPos.tilt)
                        .bearing(updateLocation.bearing)
                        .build());
    }

    /**
     * This will be called by ViewManager class.
     * It will update the user arrow and the map if followUser is true
     * 
     * @param newLocation the new provided location
     */
    public void setLocation(Location newLocation) {
        userLocation = newLocation;
        if (googleMap == null)
            return;
        // The camera position is saved before the camera moves, so the stored viewport lags one
        // update behind.
        prefs.save(googleMap);
        if (followUser) {
            animateMapToLocation(userLocation);
        } else {
            moveUserArrowToLocation(userLocation);
        }
    }

    /**
     * The view's id is its React tag, which routes the event to this component instance; no
     * payload is sent.
     */
    public void dispatchEvent(String event) {
        ((ReactContext) getContext())
                .getJSModule(RCTEventEmitter.class)
                .receiveEvent(getId(), event, null);
    }

    private ThemedReactContext context;

}
