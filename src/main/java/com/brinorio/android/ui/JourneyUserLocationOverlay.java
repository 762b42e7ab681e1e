/*
 * A user-location overlay that draws only the marker for the last fix. It skips the shadow pass
 * and draws nothing before a first fix arrives. It also removes the bearing from each incoming
 * location before the base overlay handles it.
 */
package com.brinorio.android.ui;

import android.location.Location;

import com.mapbox.mapboxsdk.overlay.GpsLocationProvider;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.safecanvas.ISafeCanvas;

public class JourneyUserLocationOverlay extends UserLocationOverlay {

    public JourneyUserLocationOverlay(MapView mapView)
    {
        super(null, mapView);
    }

    @Override
    protected void drawSafe(ISafeCanvas canvas, MapView mapView, boolean shadow)
    {
        // Overlay drawing runs in a shadow and a non-shadow pass; only the non-shadow pass draws
        // here, so the marker is not drawn twice.
        if (shadow)
            return;

        if (getLastFix() == null)
            return;

        drawMyLocation(canvas, mapView, getLastFix());
    }

    /**
     * Strips the bearing from incoming locations before passing them on.
     */
    @Override
    public void onLocationChanged(Location location,
            GpsLocationProvider provider) {
        // The Location is changed in place, so the caller's object loses its bearing as well.
        if(location.hasBearing()) {
            location.removeBearing();
        }
        super.onLocationChanged(location, provider);
    }
}
