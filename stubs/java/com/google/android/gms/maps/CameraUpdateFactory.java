// Stand-in for Google Maps' CameraUpdateFactory: works out camera positions in the Mercator projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final double MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }

    /**
     * Centres the camera on the bounds at the largest zoom at which they fit a box of width x
     * height pixels less padding on each side. At zoom z the world is 256 * 2^z pixels wide.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double lngFraction = (ne.longitude - sw.longitude) / 360;
        double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
        double zoom = Math.min(MAX_ZOOM, Math.min(fittingZoom(width - 2 * padding, lngFraction),
                fittingZoom(height - 2 * padding, latFraction)));
        return new CameraUpdate(new CameraPosition.Builder().target(centre).zoom((float) zoom).build());
    }

    // A span of 0 gives infinity, so a single point is shown at the maximum zoom.
    private static double fittingZoom(int pixels, double worldFraction) {
        return Math.log(pixels / 256.0 / worldFraction) / Math.log(2);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }
}
