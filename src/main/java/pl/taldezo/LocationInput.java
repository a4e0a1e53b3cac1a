/*
 * Turns text typed or pasted by the user into a validated latitude/longitude pair and a positive
 * accuracy radius. parseCoordinates first treats purely numeric text as one whole pair. Otherwise
 * it scans the text for candidates and returns the first one that parses and lies within ±90/±180.
 * A candidate is either an "@lat,lng,zoom" URL fragment or a standalone run of digits and
 * separators. Comma decimals work only in semicolon-separated pairs, so "52,1; 21,0" parses but
 * "52,1, 21,0" does not.
 */
package pl.taldezo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parsowanie i walidacja danych wpisywanych przez użytkownika. */
final class LocationInput {

    private static final String NUMBER = "-?\\d+(?:\\.\\d+)?";
    private static final String LOCAL_NUMBER = "-?\\d+(?:[.,]\\d+)?";

    static final float MAX_ACCURACY_M = 10_000f;

    private static final Pattern SEMICOLON_PAIR = Pattern.compile(
        "(" + LOCAL_NUMBER + ")\\s*;\\s*(" + LOCAL_NUMBER + ")"
    );
    /**
     * The two numbers are separated by a comma with optional spaces or by whitespace alone, e.g.
     * "51.73 19.44"; only dot decimals are allowed.
     */
    private static final Pattern STANDARD_PAIR = Pattern.compile(
        "(" + NUMBER + ")(?:\\s*,\\s*|\\s+)(" + NUMBER + ")"
    );
    /**
     * Matches text that, after leading spaces, begins with a digit, sign or separator and holds
     * only digits, whitespace and punctuation; such text must parse as a pair as a whole.
     */
    private static final Pattern NUMERIC_INPUT = Pattern.compile("\\s*[\\d.,;+\\-][\\d\\s\\p{Punct}]*");
    private static final Pattern CANDIDATE = Pattern.compile(
        "@(" + NUMBER + "),(" + NUMBER + "),\\d+(?:\\.\\d+)?[zma](?=$|[,/?#&\\s])"
            + "|-?\\d[\\d.,;+\\-\\s]*"
    );
    private static final Pattern ACCURACY = Pattern.compile("\\d+(?:\\.\\d+)?");

    private LocationInput() {
    }

    /**
     * Odczytuje pierwszą parę współrzędnych z pola tekstowego.
     * Obsługa europejskiego formatu z przecinkiem jako separatorem dziesiętnym występuje tylko wtedy,
     * gdy para jest rozdzielona średnikiem. Fragmenty adresów URL w postaci @lat,lng,zoom
     * są wykrywane przed prostym wykrywaniem par liczbowych.
     *
     * @return {lat, lng} albo null, gdy tekstu nie da się jednoznacznie zinterpretować
     */
    static double[] parseCoordinates(String text) {
        if (text == null) return null;

        if (NUMERIC_INPUT.matcher(text).matches()) {
            // A numeric input that fails here returns null at once, without scanning for a pair
            // inside it.
            return parsePair(text.trim());
        }

        Matcher matcher = CANDIDATE.matcher(text);
        while (matcher.find()) {
            double[] coords;
            if (matcher.group(1) != null) {
                coords = coordinates(matcher);
            } else {
                // The greedy run can swallow trailing spaces, so the end is recomputed from the
                // trimmed value; the neighbour check then looks just past the last real character.
                String value = matcher.group().trim();
                int start = matcher.start();
                int end = start + value.length();
                // Skips runs glued to a letter, digit, underscore, dot or sign, e.g. digits inside
                // "abc51.7,19.4".
                if ((start > 0 && isTokenChar(text.charAt(start - 1)))
                    || (end < text.length() && isTokenChar(text.charAt(end)))) {
                    continue;
                }
                // Drops a trailing comma before a word, e.g. "51.7, 19.4, Warsaw" yields the run
                // "51.7, 19.4," which becomes "51.7, 19.4".
                if (value.endsWith(",") && matcher.end() < text.length()
                    && Character.isLetter(text.charAt(matcher.end()))) {
                    value = value.substring(0, value.length() - 1).trim();
                }
                coords = parsePair(value);
            }
            if (coords != null) return coords;
        }
        return null;
    }

    private static double[] parsePair(String text) {
        Pattern pattern = text.indexOf(';') >= 0 ? SEMICOLON_PAIR : STANDARD_PAIR;
        Matcher matcher = pattern.matcher(text);
        return matcher.matches() ? coordinates(matcher) : null;
    }

    private static double[] coordinates(Matcher matcher) {
        double lat = Double.parseDouble(matcher.group(1).replace(',', '.'));
        double lng = Double.parseDouble(matcher.group(2).replace(',', '.'));
        // An out-of-range pair gives null, so the caller's loop moves on to the next candidate.
        if (!isValidCoordinate(lat, lng)) return null;
        return new double[] {lat, lng};
    }

    private static boolean isTokenChar(char value) {
        return Character.isLetterOrDigit(value)
            || value == '_'
            || value == '.'
            || value == '+'
            || value == '-';
    }

    static boolean isValidCoordinate(double lat, double lng) {
        // Bounds are inclusive, so a longitude of exactly 180 is accepted.
        return lat >= -90d && lat <= 90d && lng >= -180d && lng <= 180d;
    }

    /** Parsuje dodatni promień niepewności w metrach, nie większy niż MAX_ACCURACY_M. */
    static Float parseAccuracy(String text) {
        if (text == null) return null;

        // A comma counts as the decimal point, so "2,5" becomes 2.5; the pattern allows no sign,
        // so negative input is rejected.
        String normalized = text.trim().replace(',', '.');
        if (!ACCURACY.matcher(normalized).matches()) return null;

        float accuracy = Float.parseFloat(normalized);
        return isValidAccuracy(accuracy) ? accuracy : null;
    }

    static boolean isValidAccuracy(float accuracyMeters) {
        // Zero is rejected, and the upper bound of 10 000 m is inclusive.
        return accuracyMeters > 0f && accuracyMeters <= MAX_ACCURACY_M;
    }
}
