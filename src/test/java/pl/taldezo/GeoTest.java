/*
 * Checks Geo.offset, which moves a point by metres north (third argument) and east (fourth),
 * against a haversine distance computed here, and checks longitude wrapping and a move across the
 * pole.
 */
package pl.taldezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoTest {

    /** Great-circle distance in metres, by the haversine formula. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        // The central angle is 2·asin(√h), scaled by the same radius that offset uses, so the two
        // agree to the micrometre.
        return 2 * Geo.EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    @Test
    public void movesTheDistanceAsked() {
        double[] p = Geo.offset(51.73, 19.44, 300, 400);
        // 300 m north and 400 m east must end 500 m away, the 3-4-5 hypotenuse, so both axes form
        // one straight move.
        assertEquals(500, distance(51.73, 19.44, p[0], p[1]), 1e-6);
        double[] north = Geo.offset(51.73, 19.44, 1000, 0);
        assertEquals(51.73 + Math.toDegrees(1000 / Geo.EARTH_RADIUS_M), north[0], 1e-9);
        assertEquals(19.44, north[1], 1e-9);
        double[] east = Geo.offset(51.73, 19.44, 0, 1000);
        assertEquals(1000, distance(51.73, 19.44, east[0], east[1]), 1e-6);
        assertTrue(east[1] > 19.44);
    }

    @Test
    public void wrapsLongitudeAndCrossesThePole() {
        double[] across = Geo.offset(0, 179.9999, 0, 100);
        // From 0.0001° short of 180, 100 m east at the equator overshoots 180 by 100/R in degrees
        // minus 0.0001, so the result lies just above -180.
        assertEquals(-180 + (100 / Geo.EARTH_RADIUS_M * 180 / Math.PI - 0.0001), across[1], 1e-9);
        assertArrayEquals(new double[] {10, -170}, Geo.offset(10, 190, 0, 0), 0);
        // 180 itself maps to -180, so wrapped longitudes lie in [-180, 180).
        assertEquals(-180, Geo.wrapLongitude(180), 0);

        double[] overPole = Geo.offset(89.999, 0, 500, 0);
        // 500 m north from 89.999 passes the pole by toDegrees(500/R) − 0.001 degrees, so latitude
        // comes back down by that much and longitude flips from 0 to -180.
        assertEquals(90 - (Math.toDegrees(500 / Geo.EARTH_RADIUS_M) - 0.001), overPole[0], 1e-9);
        assertEquals(-180, overPole[1], 1e-9);
    }
}
