/*
 * Registers the OfflineMapNative view with React Native and creates an OfflineMapView for each
 * instance. Props from JS are forwarded to matching setters on the view, and two bubbling events
 * are exported so the view can report touches back to JS. The map file is opened only when JS
 * sends the "load" command, which is the step that creates the view's layers and theme.
 */
package com.garvemex.Map;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.StateWrapper;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class MapViewManager extends SimpleViewManager<OfflineMapView> {
  ReactApplicationContext context;
  OfflineMapView offlineMapView;

  /**
   * Shared across views made by this manager, it holds the last mapStyle seen in any view's
   * initial props.
   */
  private String mapStyle;

  public MapViewManager(ReactApplicationContext context) {
    super();
    this.context = context;
  }

  @Override
  public String getName() {
    return "OfflineMapNative";
  }

  @Override
  public OfflineMapView createViewInstance(final ThemedReactContext context) {
    return new OfflineMapView(context, mapStyle);
  }

  @Override
  protected OfflineMapView createViewInstance(int viewId, ThemedReactContext context, ReactStylesDiffMap initialProps, StateWrapper stateWrapper) {
    if (initialProps != null && initialProps.getString("mapStyle") != null) {
      mapStyle = initialProps.getString("mapStyle");
    }
    return super.createViewInstance(viewId, context, initialProps, stateWrapper);
  }

  // Clean up
  @Override
  public void onDropViewInstance(OfflineMapView mapView) {
    // Only the map view is torn down here; the view's own destroy(), which also closes its data
    // source, is not called.
    mapView.onDestroy();
  }

  @ReactProp(name = "location")
  public void setLocation(OfflineMapView mapView, ReadableMap location) {
    // Each key is read as a double; timestamp is then truncated to a long and accuracy narrowed to
    // a float.
    Double lat = location.getDouble("lat");
    Double lng = location.getDouble("lng");
    Double heading = location.getDouble("heading");
    Float accuracy = (float) location.getDouble("accuracy");
    Long timestamp = (long) location.getDouble("timestamp");

    Location l = new Location(lat, lng, heading, accuracy);
    // OfflineMapView subtracts consecutive timestamps to get the follow-animation duration.
    l.setTimestamp(timestamp);
    mapView.setUserLocation(l);
  }

  @ReactProp(name = "routePath")
  public void setRoutePath(OfflineMapView mapView, ReadableArray routePath) {
    mapView.setRoutePath(routePath);
  }

  @ReactProp(name = "mapStyle")
  public void setMapStyle(OfflineMapView mapView, String mapStyle) {
    mapView.setMapStyle(mapStyle);
  }

  @ReactProp(name = "followUser")
  public void setFollowUser(OfflineMapView mapView, Boolean followUser) {
    mapView.setFollowUserLocation(followUser);
  }

  @Override
  public Map getExportedCustomBubblingEventTypeConstants() {
    // Both event names map their bubbled phase to a JS prop of the same name, fired by
    // OfflineMapView on touch moves and long presses.
    return MapBuilder.builder().put("onUserMove", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onUserMove"))).put("onMapLongClick", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onMapLongClick"))).build();
  }

  @Override
  public void receiveCommand(OfflineMapView mapView, String commandType, ReadableArray args) {
    super.receiveCommand(mapView, commandType, args);

    args.getInt(0);

    // Only "load" acts: it opens the map file, after which routes, the location layer and the
    // theme take effect. Any other command name is ignored.
    switch (commandType) {
      case "load":
        mapView.openMap();
        break;
      default: {
      }
    }
  }


  public void moveToCurrentLocation(boolean enabled) {
  }
}
