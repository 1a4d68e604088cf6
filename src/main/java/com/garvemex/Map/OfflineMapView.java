/*
 * Hosts a VTM map inside a React Native view. The constructor only sets up the viewport and a
 * gesture listener. The base map, layers and theme appear only after openMap runs; until then,
 * setters either store their value or return early. Each location fix goes to the user-location
 * layer and, while following, drives an animation whose duration is the gap between consecutive
 * fix timestamps. Touch moves and long presses are sent to JS as onUserMove and onMapLongClick.
 */
package com.garvemex.Map;

import android.util.Log;
import android.view.MotionEvent;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.theme.IRenderTheme;

public class OfflineMapView extends MapView {
  private RouteLayer routeLayer;
  private UserLocationLayer userLocationLayer;
  private MapController mapController;
  private DataSource dataSource;
  private Location userLocation;
  /**
   * Timestamp of the previous fix; null until the first one arrives.
   */
  private Long lastAnimationTimestamp;
  private Boolean followUserLocation = true;
  private MapPreferences mPrefs;
  /**
   * Set by openMap; renderTheme and position saving do nothing until it is true.
   */
  private Boolean mapLoaded = false;
  /**
   * The currently applied theme, kept so it can be disposed when replaced.
   */
  private IRenderTheme theme;
  private String mapStyle;
  private ThemedReactContext context;
  private Map map;

  public OfflineMapView(ThemedReactContext context, String mapStyle) {
    super(context);
    this.context = context;
    this.mapStyle = mapStyle;
    this.map = map();

    mapController = new MapController(map);

    mPrefs = new MapPreferences("garvemex_map_prefs", context);

    // Shifts the view centre vertically away from the middle of the screen, keeping the horizontal
    // centre.
    map.viewport().setMapViewCenter(0f, .5f);

    // Makes scale and rotate gestures pivot on the view centre rather than on the fingers.
    map.getEventLayer().setFixOnCenter(true);
    // Registers the long-press listener as a map layer.
    map.layers().add(new MapEventsReceiver(mMap));
  }

  public void openMap() {
    dataSource = new DataSource(context);
    VectorTileLayer tileLayer = map.setBaseMap(dataSource);
    // Panning is limited to the bounding box stored in the map file.
    map.viewport().setMapLimit(dataSource.getMapInfo().boundingBox);
    map.viewport().setMinZoomLevel(7);
    addLayers(tileLayer);

    // Tilt the map like navigation
    MapPosition pos = map.getMapPosition();
    pos.setTilt(30);
    pos.setZoom(17);

    map.setMapPosition(pos);

    mPrefs.load(map);
    mapLoaded = true;

    // renderTheme returned early before mapLoaded was set, so a style stored in mapStyle earlier
    // is applied here.
    renderTheme();
  }

  /**
   * Layers are added in draw order, so labels and the location marker sit above the route and the
   * buildings.
   */
  private void addLayers(VectorTileLayer tileLayer) {
    // Route layer
    this.routeLayer = new RouteLayer(map);
    map.layers().add(this.routeLayer);

    map.layers().add(new BuildingLayer(map, tileLayer, false, true));
    map.layers().add(new LabelLayer(map, tileLayer));

    this.userLocationLayer = new UserLocationLayer(this.context, map);
    map.layers().add(userLocationLayer);
  }

  public void setUserLocation(Location location) {
    userLocation = location;
    if (mapLoaded) {
      // Once loaded, the current map position is saved on every fix.
      mPrefs.save(map);
    }

    if (userLocationLayer == null) {
      return;
    }

    userLocationLayer.setUserLocation(location);

    if (lastAnimationTimestamp == null) {
      // Seeding one below the first fix gives a gap of 1, which MapController skips. For example,
      // a first fix at 5000 does not animate, and a next fix at 6000 animates over 1000.
      lastAnimationTimestamp = location.getTimestamp() - 1;
    }

    Long timestamp = location.getTimestamp() - lastAnimationTimestamp;
    lastAnimationTimestamp = location.getTimestamp();

    if (followUserLocation) {
      mapController.animateToLocation(location, timestamp);
    }
  }

  public void setRoutePath(ReadableArray path) {
    if (routeLayer == null) {
      return;
    }

    this.routeLayer.setPath(path);
  }

  public void setMapStyle(String style) {
    this.mapStyle = style;
    renderTheme();
  }

  protected void renderTheme() {
    if (!mapLoaded) {
      return;
    }

    try {
      IRenderTheme previous = theme;

      this.theme = map.setTheme(new Theme(mapStyle));
      // Disposed only once the new theme is set, so a style that fails to parse keeps the map's
      // current theme.
      if (previous != null) {
        previous.dispose();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setFollowUserLocation(boolean followUserLocation) {
    this.followUserLocation = followUserLocation;

    if (userLocationLayer == null) {
      return;
    }

    userLocationLayer.setFollowUserLocation(followUserLocation);

    // Re-enabling follow snaps straight to the last known fix without animating.
    if (userLocation != null && followUserLocation) {
      mapController.moveToLocation(userLocation);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    super.onTouchEvent(motionEvent);

    // Every move event emits onUserMove with no payload, after the map has handled the touch.
    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
      context.getJSModule(RCTEventEmitter.class).receiveEvent(this.getId(), "onUserMove", null);
    }
    // Returning true consumes the whole touch sequence after the map has processed it.
    return true;
  }

  public void destroy() {
    this.onDestroy();

    if (dataSource != null) {
      // Closed after the view is destroyed and then cleared, so a second call skips it.
      dataSource.close();
      dataSource = null;
    }
  }



  /**
   * Receives map gestures and reports only long presses to JS.
   */
  class MapEventsReceiver extends Layer implements GestureListener {
    MapEventsReceiver(Map map) {
      super(map);
    }

    @Override
    public boolean onGesture(Gesture g, org.oscim.event.MotionEvent e) {
      Log.v("MapEventsReceiver", "onGesture");
      if (g instanceof Gesture.LongPress) {
        OfflineMapView.this.context.getJSModule(RCTEventEmitter.class).receiveEvent(OfflineMapView.this.getId(), "onMapLongClick", null);
      }
      // Returning false leaves the gesture for other layers to handle as well.
      return false;
    }
  }
}
