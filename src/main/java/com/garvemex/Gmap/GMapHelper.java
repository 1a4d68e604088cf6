/*
 * Static factories that add the navigation overlays to a ready GoogleMap and turn off its built-in
 * controls. GmapView calls all three once from onMapReady and keeps the returned marker and
 * polyline for later updates.
 */
package com.garvemex.Gmap;

import com.garvemex.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

class GMapHelper {

    /**
     * The arrow is flat and anchored at its centre, so it lies on the map surface and setRotation
     * turns it around its middle. It starts at 0,0 until a location or a camera move repositions
     * it.
     */
    public static Marker createUserArrow(GoogleMap gmap) {
        return gmap.addMarker(new MarkerOptions()
                .position(new LatLng(0, 0))
                .flat(true)
                     .anchor(0.5f, 0.5f)
                     .icon(BitmapDescriptorFactory
                     .fromResource(R.drawable.navigation_arrow))
        );
    }

    /**
     * Returns an empty polyline; its points are supplied later through setPoints.
     */
    public static Polyline createRoutePath(GoogleMap gmap) {
        return gmap.addPolyline(new PolylineOptions()
                .color(0xFF00B5FF)
                .width(18)
                .startCap(new RoundCap())
                .endCap(new RoundCap())
                .jointType(JointType.ROUND));
    }

    public static void setGmapOptions(GoogleMap googleMap) {
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        
    }
}
