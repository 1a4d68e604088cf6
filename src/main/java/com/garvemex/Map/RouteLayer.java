/*
 * Draws a route as an 8-wide, round-capped blue line.
 */
package com.garvemex.Map;

import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.Collection;

import org.oscim.backend.canvas.Color;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.map.Map;
import org.oscim.theme.styles.LineStyle;

class RouteLayer extends PathLayer {

  public RouteLayer(Map map) {
    super(map, new LineStyle(Color.parseColor("#00B5FF"), 8f, Paint.Cap.ROUND));
  }

  /**
   * Replaces the whole line with points read from an array of objects holding lat and lng; an
   * empty array leaves no route drawn.
   */
  public void setPath(ReadableArray path) {
    this.clearPath();
    Collection<GeoPoint> list = new ArrayList<>();
    for (int i = 0; i < path.size(); i++) {
      list.add(new GeoPoint(path.getMap(i).getDouble("lat"), path.getMap(i).getDouble("lng")));
    }

    this.setPoints(list);
  }
}
