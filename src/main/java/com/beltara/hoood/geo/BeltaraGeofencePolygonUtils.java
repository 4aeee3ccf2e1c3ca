package com.beltara.hoood.geo;

import com.beltara.hoood.util.MathUtils;

import java.util.List;

import static java.lang.Math.PI;
import static java.lang.Math.sin;
import static java.lang.Math.tan;
import static java.lang.Math.toRadians;

/**
 * Point in polygon on the sphere: the polygon is closed, its edges are great-circle segments
 * (geodesic) or rhumb lines, and a point is inside when a ray from it to the South Pole crosses the
 * edges an odd number of times.
 */
public class BeltaraGeofencePolygonUtils {

    /** One polygon point, in degrees. */
    public static class LatLng {
        public final double latitude;
        public final double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static boolean containsLocation(double latitude, double longitude, List<LatLng> polygon, boolean geodesic) {
        int size = polygon.size();
        if (size == 0) return false;
        double lat3 = toRadians(latitude);
        double lng3 = toRadians(longitude);
        LatLng prev = polygon.get(size - 1);
        double lat1 = toRadians(prev.latitude);
        double lng1 = toRadians(prev.longitude);
        int crossings = 0;
        for (LatLng point : polygon) {
            double dLng3 = MathUtils.wrap(lng3 - lng1, -PI, PI);
            // The point is a vertex.
            if (lat3 == lat1 && dLng3 == 0) return true;
            double lat2 = toRadians(point.latitude);
            double lng2 = toRadians(point.longitude);
            // Longitudes are taken relative to the edge's first point.
            if (crosses(lat1, lat2, MathUtils.wrap(lng2 - lng1, -PI, PI), lat3, dLng3, geodesic)) crossings++;
            lat1 = lat2;
            lng1 = lng2;
        }
        return (crossings & 1) != 0;
    }

    /**
     * Whether the segment from (lat1, 0) to (lat2, lng2) crosses the ray going south from
     * (lat3, lng3). Longitudes lie in (-PI, PI].
     */
    private static boolean crosses(double lat1, double lat2, double lng2, double lat3, double lng3, boolean geodesic) {
        // The point's longitude is outside the segment's longitudes (half-open on the east side).
        if ((lng3 >= 0 && lng3 >= lng2) || (lng3 < 0 && lng3 < lng2)) return false;
        if (lat3 <= -PI / 2) return false;
        // An edge touching a pole is skipped.
        if (lat1 <= -PI / 2 || lat2 <= -PI / 2 || lat1 >= PI / 2 || lat2 >= PI / 2) return false;
        if (lng2 <= -PI) return false;
        double linearLat = (lat1 * (lng2 - lng3) + lat2 * lng3) / lng2;
        // Both ends north of the equator: the edge bulges north, so a point below the chord is
        // below the edge.
        if (lat1 >= 0 && lat2 >= 0 && lat3 < linearLat) return false;
        // Both ends south: the edge bulges south, so a point above the chord is above the edge.
        if (lat1 <= 0 && lat2 <= 0 && lat3 >= linearLat) return true;
        if (lat3 >= PI / 2) return true;
        return geodesic
                ? tan(lat3) >= tanLatGreatCircle(lat1, lat2, lng2, lng3)
                : MathUtils.mercator(lat3) >= mercatorLatRhumb(lat1, lat2, lng2, lng3);
    }

    /** tan of the latitude at lng3 on the great circle through (lat1, 0) and (lat2, lng2). */
    private static double tanLatGreatCircle(double lat1, double lat2, double lng2, double lng3) {
        return (tan(lat1) * sin(lng2 - lng3) + tan(lat2) * sin(lng3)) / sin(lng2);
    }

    /** Mercator latitude at lng3 on the rhumb line through (lat1, 0) and (lat2, lng2). */
    private static double mercatorLatRhumb(double lat1, double lat2, double lng2, double lng3) {
        return (MathUtils.mercator(lat1) * (lng2 - lng3) + MathUtils.mercator(lat2) * lng3) / lng2;
    }
}
