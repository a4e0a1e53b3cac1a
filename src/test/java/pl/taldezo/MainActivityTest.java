/*
 * Drives MainActivity under Robolectric through its views and reads the effects back from shadows:
 * started and stopped service intents, toasts, dialogs, permission requests and the "mockgps"
 * preferences. Robolectric only records a startService intent, so tests that need a running
 * service hand that intent to MockLocationServiceTest.start, which creates the service in the same
 * sandbox. Activity and service share MockLocationService's statics, which are reset before every
 * test. Status views are read only after the main looper has run its delayed work, through
 * waitForStatus.
 */
package pl.taldezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets a fresh application; its shadow records the services and activities started
     * from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Clears the service statics first, so values left by an earlier test can't leak into this
        // one.
        MockLocationServiceTest.resetStatics();
    }

    private MainActivity open() {
        // setup() runs create, start, resume and visible; calling open() again builds a new
        // activity, which is how tests check what was saved.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops anything the activity started while opening, so getNextStartedActivity returns
        // only what the test itself triggers.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int colour(int id) {
        // The dot and ring show state through their background tint, which is compared against the
        // colour resources.
        return activity.findViewById(id).getBackgroundTintList().getDefaultColor();
    }

    private static void waitForStatus() {
        // Advances the virtual clock 1.5 s, running every main-thread task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** Start on the screen sends the point to the service, which pushes it to every test provider. */
    @Test
    public void startSendsThePointToTheTestProviders() {
        open();
        click(R.id.btnStart);

        // The Start click only queues this intent; nothing runs the service until the test starts
        // it.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(MockLocationService.class.getName(), sent.getComponent().getClassName());
        MockLocationServiceTest.start(sent, null);
        LocationManager lm = app.getSystemService(LocationManager.class);
        for (String provider : MockLocationServiceTest.PROVIDERS) {
            Location loc = lm.getLastKnownLocation(provider);
            // Nothing was typed, so these are the defaults shown on first open; delta 0 holds only
            // because jitter is off by default.
            assertEquals(provider, 51.730037, loc.getLatitude(), 0);
            assertEquals(provider, 19.445984, loc.getLongitude(), 0);
            assertEquals(provider, 5f, loc.getAccuracy(), 0);
        }
    }

    /** Defaults on a first start, missing permissions requested, the last started values after. */
    @Test
    public void opensWithDefaultsThenTheLastStartedValues() {
        open();
        assertEquals(MainActivity.DEFAULT_COORDS, text(R.id.coords));
        assertEquals("5", text(R.id.accuracy));
        assertFalse(((CheckBox) activity.findViewById(R.id.jitter)).isChecked());
        assertEquals(app.getString(R.string.status_stopped), text(R.id.status));
        // A fresh sandbox grants nothing, so fine and coarse location and notifications are asked
        // for in one request.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSIONS_REQUEST, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
            asked.requestedPermissions);

        type(R.id.coords, "50.061947, 19.936856");
        type(R.id.accuracy, "20");
        click(R.id.jitter);
        // Start saves the typed values, so the next open() shows them instead of the defaults.
        click(R.id.btnStart);
        open();
        assertEquals("50.061947, 19.936856", text(R.id.coords));
        assertEquals("20", text(R.id.accuracy));
        assertTrue(((CheckBox) activity.findViewById(R.id.jitter)).isChecked());

        // Fine location and notifications are enough: coarse stays ungranted, yet no request
        // follows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS);
        open();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /** Paste rewrites a recognised pair as "lat, lng" and leaves other text; Default restores. */
    @Test
    public void pasteAndDefault() {
        open();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Pairs of clipboard text and expected field text: a recognised pair becomes six-decimal
        // "lat, lng", anything else is pasted unchanged.
        String[][] cases = {
            {"https://maps.example/place/@51.5007,-0.1246,15z/data", "51.500700, -0.124600"},
            {"50,061947; 19,936856", "50.061947, 19.936856"},
            {"no coordinates here", "no coordinates here"},
        };
        for (String[] c : cases) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", c[0]));
            click(R.id.btnPaste);
            assertEquals(c[0], c[1], text(R.id.coords));
        }
        click(R.id.btnDefault);
        assertEquals(MainActivity.DEFAULT_COORDS, text(R.id.coords));
    }

    /** − and + move to the neighbouring step, stop at the ends and reset bad text to 5. */
    @Test
    public void accuracySteps() {
        open();
        // Each case is starting text, button, result: 5 and 10 are neighbouring steps, 7 goes to
        // the next step in the button's direction, 1 and 100 are the ends and stay put, and
        // non-numeric or empty text becomes 5 whichever button is pressed.
        String[][] cases = {
            {"5", "+", "10"}, {"10", "-", "5"}, {"7", "+", "10"}, {"7", "-", "5"},
            {"1", "-", "1"}, {"100", "+", "100"}, {"abc", "+", "5"}, {"", "-", "5"},
        };
        EditText accuracy = activity.findViewById(R.id.accuracy);
        for (String[] c : cases) {
            type(R.id.accuracy, c[0]);
            // An error is set first so each case also checks that a step clears it.
            accuracy.setError("x");
            click(c[1].equals("+") ? R.id.btnAccuracyMore : R.id.btnAccuracyLess);
            assertEquals(c[0] + c[1], c[2], text(R.id.accuracy));
            assertNull(accuracy.getError());
        }
    }

    /** Bad input and a refused mock check start nothing; a missing location permission only warns. */
    @Test
    public void startRefusals() {
        open();
        // Unparseable coordinates are reported by a toast, while bad accuracy below shows as an
        // error on its field; neither starts the service.
        type(R.id.coords, "abc");
        click(R.id.btnStart);
        assertEquals(app.getString(R.string.error_coords), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        type(R.id.coords, "51, 19");
        type(R.id.accuracy, "-3");
        click(R.id.btnStart);
        assertEquals(app.getString(R.string.error_accuracy),
            ((EditText) activity.findViewById(R.id.accuracy)).getError().toString());
        assertNull(shadowOf(app).getNextStartedService());

        type(R.id.accuracy, "3");
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED on the mock-location op means the app isn't the selected mock location app:
        // a dialog explains, and neither the service nor the saved coordinates change, so values
        // are stored only after this check.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
            app.getPackageName(), AppOpsManager.MODE_ERRORED);
        click(R.id.btnStart);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_denied_title), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(app.getSharedPreferences("mockgps", 0).contains("coords"));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
            app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the op allowed but no location permission, Start only toasts a warning and still
        // starts; "51, 19" arrives as lat 51.0.
        click(R.id.btnStart);
        assertEquals(app.getString(R.string.toast_location_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(51.0, shadowOf(app).getNextStartedService().getDoubleExtra("lat", 0), 0);
    }

    /** The status shows green with Google mode delivering, orange without it, grey after Stop. */
    @Test
    public void statusFollowsTheServiceUntilStop() {
        // Fine location lets the service try Google mode with the mock client.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        assertEquals(app.getColor(R.color.status_gray), colour(R.id.statusDot));
        assertTrue(shown(R.id.btnStart));
        click(R.id.btnStart);
        FusedLocationProviderClient fused = MockLocationServiceTest.fusedAccepting();
        ServiceController<MockLocationService> service =
            MockLocationServiceTest.start(shadowOf(app).getNextStartedService(), fused);
        waitForStatus();
        assertEquals(app.getString(R.string.status_title_running), text(R.id.statusTitle));
        assertEquals(app.getColor(R.color.status_green), colour(R.id.statusDot));
        assertEquals(app.getColor(R.color.ring_active), colour(R.id.statusRing));
        // The status holds the point on one line and the Google mode state on the next.
        assertEquals("51.730037, 19.445984\n" + app.getString(R.string.status_google_on), text(R.id.status));
        assertTrue(shown(R.id.btnStop));
        assertFalse(shown(R.id.btnStart));

        // From now on each delivery to Play Services fails; 3 s of ticks gives three failures in a
        // row, the count MockLocationServiceTest shows is needed for the failing state.
        when(fused.setMockLocation(any())).thenReturn(Tasks.forException(new IllegalStateException()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForStatus();
        assertEquals(app.getColor(R.color.status_orange), colour(R.id.statusDot));
        assertEquals("51.730037, 19.445984\n" + app.getString(R.string.status_google_failing), text(R.id.status));

        click(R.id.btnStop);
        // Until the service is actually destroyed, the screen shows a stopping state rather than
        // stopped.
        assertEquals(app.getString(R.string.status_stopping), text(R.id.statusTitle));
        assertEquals(MockLocationService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The service ends only when the test destroys it; the grey state and the Start button
        // return after that.
        service.destroy();
        waitForStatus();
        assertEquals(app.getColor(R.color.status_gray), colour(R.id.statusDot));
        assertEquals(app.getColor(R.color.ring_idle), colour(R.id.statusRing));
        assertEquals(app.getString(R.string.status_stopped), text(R.id.status));
        assertTrue(shown(R.id.btnStart));
    }

    /** A location permission granted while running makes the service retry Google mode. */
    @Test
    public void grantedPermissionRetriesGoogleMode() {
        // No location permission yet, so starting leaves Google mode off even with an accepting
        // client.
        open();
        click(R.id.btnStart);
        ServiceController<MockLocationService> service =
            MockLocationServiceTest.start(shadowOf(app).getNextStartedService(),
                MockLocationServiceTest.fusedAccepting());
        assertFalse(MockLocationService.fusedMockActive);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The callback is called by hand with the grant, as the system would after the permission
        // dialog.
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST,
            new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
            new int[] {PackageManager.PERMISSION_GRANTED});
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(MockLocationService.ACTION_RETRY_GOOGLE, retry.getAction());
        // Delivered as start id 2 to the same service instance, after the first start used 1.
        service.withIntent(retry).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MockLocationService.fusedMockActive);
    }

    /** The settings button explains the setup and opens Developer options, or Settings without them. */
    @Test
    public void setupHelpOpensDeveloperOptions() {
        open();
        click(R.id.btnDevOptions);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.setup_help), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
            shadowOf(app).getNextStartedActivity().getAction());
    }
}
