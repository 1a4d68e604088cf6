/*
 * Draws the user's position on a location-texture layer, using arrow and marker icons decoded from
 * SVG raw resources. Behaviour depends on followUserLocation. While following, the renderer draws
 * at the view centre, incoming fixes are only stored, and the arrow's rotation follows the negated
 * map bearing on each map event. When not following, each fix moves the indicator and sets the
 * arrow to the fix heading.
 */
package com.garvemex.Map;

import android.content.Context;

import com.garvemex.R;

import java.io.IOException;
import java.io.InputStream;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.LocationTextureLayer;
import org.oscim.map.Map;
import org.oscim.renderer.LocationCallback;
import org.oscim.utils.IOUtils;

public class UserLocationLayer extends LocationTextureLayer implements Map.UpdateListener {
  private Location userLocation;
  private Map map;
  /**
   * Read by the renderer through the rotation callback.
   */
  private float arrowHeading = 0f;
  private Boolean followUserLocation = true;
  private Context context;

  public UserLocationLayer(Context context, Map map) {
    super(map);
    this.context = context;

    Bitmap normalArrow = decodeSvgIcon(R.raw.arrow);
    Bitmap markerIcon = decodeSvgIcon(R.raw.marker);
    locationRenderer.setBitmapArrow(normalArrow);
    locationRenderer.setBitmapMarker(markerIcon);
    locationRenderer.setCallback(
      new LocationCallback() {
        @Override
        public float getRotation() {
            return arrowHeading;
        }

        @Override
        public boolean hasRotation() {
            return true;
        }
      }
    );
  }

  private Bitmap decodeSvgIcon(int rawId) {
    Bitmap bitmap = null;
    InputStream inputStream = null;
    try {
      inputStream = this.context.getResources().openRawResource(rawId);
      // Both icon sides are 50 multiplied by the device scale factor; if an IOException occurs,
      // null is returned instead.
      bitmap = CanvasAdapter.decodeSvgBitmap(inputStream,  (int)(50 * CanvasAdapter.getScale()),  (int)(50 * CanvasAdapter.getScale()), 100);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(inputStream);
    }

    return bitmap;
  }

  public void setUserLocation(Location userLocation) {
    this.userLocation = userLocation;

    // While following, setCenter keeps the indicator at the view centre, so its position and
    // heading are not updated here.
    if (followUserLocation) {
      return;
    }

    this.arrowHeading = userLocation.getHeading().floatValue();
    setPosition(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getAccuracy());
  }

  public void setFollowUserLocation(boolean followUserLocation) {
    this.followUserLocation = followUserLocation;

    // Toggles whether the renderer draws the indicator at the view centre or at the last set
    // position.
    locationRenderer.setCenter(followUserLocation);
  }

  @Override
  public void onMapEvent(Event event, MapPosition mapPosition) {
    if (!followUserLocation) {
      return;
    }

    // MapController sets the bearing to the negated heading, so this recovers the heading: a
    // heading of 90 gives a bearing of -90 and an arrow rotation of 90.
    arrowHeading = -mapPosition.getBearing();
  }
}
