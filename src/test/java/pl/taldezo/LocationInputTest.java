/*
 * Pins which texts LocationInput.parseCoordinates turns into {lat, lng} and which give null, and
 * which accuracy strings parseAccuracy accepts as a Float.
 */
package pl.taldezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocationInputTest {

    @Test
    public void acceptedCoordinateForms() {
        // Accepted: comma decimals split by a semicolon, a @lat,lng inside a link, a pair in a
        // sentence, a non-numeric third field, and an out-of-range first pair (95) skipped for a
        // later valid one.
        String[] forms = {
            "51.7, 19.4",
            "51.7 19.4",
            "51,7; 19,4",
            "https://maps.example/@51.7,19.4,15z?entry=x",
            "Spotkanie przy 51.7, 19.4 o dziesiątej",
            "51.7, 19.4, abc",
            "@95.0,19.0,15z albo 51.7, 19.4",
        };
        for (String form : forms) {
            assertArrayEquals(form, new double[] {51.7, 19.4}, LocationInput.parseCoordinates(form), 0);
        }
    }

    @Test
    public void refusedCoordinates() {
        // Refused: out-of-range values, a pair glued to letters, a numeric third value, and comma
        // decimals with a comma between them.
        String[] refused = {null, "91, 19", "51, 181", "abc51.7, 19.4", "51.7, 19.4, 3", "51,7, 19,4", "tekst"};
        for (String text : refused) {
            assertNull(text, LocationInput.parseCoordinates(text));
        }
    }

    @Test
    public void accuracy() {
        assertEquals(Float.valueOf(7.5f), LocationInput.parseAccuracy(" 7,5 "));
        assertEquals(Float.valueOf(10000f), LocationInput.parseAccuracy("10000"));
        // Accuracy must be a plain positive decimal up to 10000; a comma decimal and surrounding
        // spaces pass, while a sign, an exponent, NaN or zero do not.
        String[] refused = {null, "", "+5", "-5", "1e3", "NaN", "0", "10000.5"};
        for (String text : refused) {
            assertNull(text, LocationInput.parseAccuracy(text));
        }
    }
}
