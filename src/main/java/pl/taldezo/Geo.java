package pl.taldezo;

/** Konwersje geodezyjne wspólne dla całej aplikacji. */
final class Geo {

    static final double EARTH_RADIUS_M = 6_371_008.8;

    private Geo() {
    }

    /**
     * Zwraca współrzędne geodezyjnie oddalone o {@code northM/eastM} metrów
     * od lat/lng, po kulistym modelu Ziemi. Układ wektorów (lokalne ENU:
     * północ, wschód, góra) budowany jest w 3D — dzięki temu proste ruchy
     * N/E nie zwężają się przy biegunach.
     */
    static double[] offset(double lat, double lng, double northM, double eastM) {
        double distance = Math.hypot(northM, eastM);
        // Zero distance would divide by zero below, so the point comes back as is, with only its
        // longitude wrapped.
        if (distance == 0) {
            return new double[] {lat, wrapLongitude(lng)};
        }

        double latR = Math.toRadians(lat);
        double lngR = Math.toRadians(lng);
        double sinLat = Math.sin(latR);
        double cosLat = Math.cos(latR);
        double sinLng = Math.sin(lngR);
        double cosLng = Math.cos(lngR);

        // Pozycja na sferze oraz lokalne ENU: wschód, północ, góra.
        double px = cosLat * cosLng;
        double py = cosLat * sinLng;
        double pz = sinLat;
        double ex = -sinLng;
        double ey = cosLng;
        double ez = 0d;
        double nx = -sinLat * cosLng;
        double ny = -sinLat * sinLng;
        double nz = cosLat;

        // Odległość kątowa po wielkim kole dla całkowitego przesunięcia.
        double angularDistance = distance / EARTH_RADIUS_M;
        double cosDistance = Math.cos(angularDistance);
        // Dividing by distance turns (northM, eastM) into a unit direction. northScale and
        // eastScale are then its components times the sine of the angle.
        double sinOverDistance = Math.sin(angularDistance) / distance;
        double northScale = northM * sinOverDistance;
        double eastScale = eastM * sinOverDistance;

        // Nowy punkt leży na sferze jednostkowej, więc nie trzeba go normalizować.
        double rx = px * cosDistance + nx * northScale + ex * eastScale;
        double ry = py * cosDistance + ny * northScale + ey * eastScale;
        double rz = pz * cosDistance + nz * northScale + ez * eastScale;

        // atan2 over the horizontal length avoids the asin domain error when rounding pushes rz
        // slightly past 1.
        double newLat = Math.toDegrees(Math.atan2(rz, Math.hypot(rx, ry)));
        double newLng = Math.toDegrees(Math.atan2(ry, rx));

        return new double[] {newLat, wrapLongitude(newLng)};
    }

    static double wrapLongitude(double lng) {
        if (lng >= -180d && lng < 180d) {
            return lng;
        }

        double wrapped = ((lng + 180d) % 360d + 360d) % 360d - 180d;
        // Rounding a tiny negative remainder can give exactly 180. It is mapped to -180 so results
        // stay in [-180, 180).
        return wrapped == 180d ? -180d : wrapped;
    }
}
