/*
 * Moves the map's viewport to a Location, either instantly or as an animation. Each method copies
 * the current MapPosition, replaces its coordinates and bearing, and applies it.
 */
package com.garvemex.Map;

import org.oscim.core.MapPosition;
import org.oscim.map.Map;

class MapController {

  private Map map;
  private Long lastAnimationTimestamp;

  public MapController(Map map) {
    this.map = map;
  }

  public void moveToLocation(Location location) {
    MapPosition position = map.getMapPosition();
    position.setPosition(location.getLatitude(), location.getLongitude());
    // Bearing is the negated heading, so a heading of 90 gives a bearing of -90.
    position.setBearing((float) -location.getHeading());
    map.setMapPosition(position);
  }

  public void animateToLocation(Location location, Long timestamp) {
    // timestamp is the gap since the previous fix and is used as the animation duration; a gap of
    // 50 returns early, while a gap of 1000 animates over 1000.
    if (timestamp < 100) {
      return;
    }

    MapPosition position = map.getMapPosition();
    position.setPosition(location.getLatitude(), location.getLongitude());
    position.setBearing((float) -location.getHeading());
    // Cancelling first makes the new animation start from wherever the previous one had reached.
    map.animator().cancel();
    map.animator().animateTo(timestamp, position);
  }
}
