/*
 * Exercises MockLocationService directly: start() builds the service, can swap in a Mockito
 * FusedLocationProviderClient before the first startCommand, and runs the main looper, while
 * tick() advances it one second, the interval between pushes. Points reach the test providers
 * through ShadowTestProviders, so results are read back with getLastKnownLocation. The tests read
 * the service's static flags (running, fusedMockActive, googleModePending, googleDeliveryFailing),
 * which start() leaves to the caller to reset, and MainActivityTest reuses these helpers and
 * PROVIDERS.
 */
package pl.taldezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MockLocationServiceTest {

    /**
     * These are the providers every point is written to and that stopping must clear.
     */
    static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = app.getSystemService(LocationManager.class);

    @Before
    public void setUp() {
        resetStatics();
    }

    /** The service's statics outlive one test in Robolectric's sandbox. */
    static void resetStatics() {
        MockLocationService.running = false;
        MockLocationService.fusedMockActive = false;
        MockLocationService.googleDeliveryFailing = false;
        MockLocationService.googleModePending = false;
        MockLocationService.lat = 0;
        MockLocationService.lng = 0;
        MockLocationService.lastGoogleModeChange = null;
    }

    /**
     * Builds a start intent with the extras keys the service reads; MainActivity's own Start
     * intent carries the same "lat" extra.
     */
    static Intent point(double lat, double lng, float acc, boolean jitter) {
        return new Intent(RuntimeEnvironment.getApplication(), MockLocationService.class)
            .putExtra("lat", lat).putExtra("lng", lng).putExtra("acc", acc).putExtra("jitter", jitter);
    }

    /** Creates the service, puts a Play Services client in, if given, and delivers the intent. */
    static ServiceController<MockLocationService> start(Intent intent, FusedLocationProviderClient fused) {
        ServiceController<MockLocationService> controller =
            Robolectric.buildService(MockLocationService.class, intent).create();
        // The service has a client of its own after create(); replacing it before the first
        // startCommand makes the whole session use the mock.
        if (fused != null) controller.get().fused = fused;
        controller.startCommand(0, 1);
        // Runs what the start posted to the main thread, such as the first push and task
        // callbacks, before returning.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static FusedLocationProviderClient fusedAccepting() {
        FusedLocationProviderClient fused = mock(FusedLocationProviderClient.class);
        // Every call succeeds at once with a completed task.
        when(fused.setMockMode(any(Boolean.class))).thenReturn(Tasks.forResult(null));
        when(fused.setMockLocation(any())).thenReturn(Tasks.forResult(null));
        return fused;
    }

    /** Each tick pushes a new point to the test providers, with jitter within 1.5 m on each axis. */
    @Test
    public void pushesAJitteredPointEveryTick() {
        start(point(60, 20, 5, true), null);
        boolean moved = false;
        for (int i = 0; i < 20; i++) {
            // A placeholder at 0,0 is written before each tick, so a tick that pushed nothing
            // would fail the distance checks by thousands of kilometres.
            lm.setTestProviderLocation(LocationManager.GPS_PROVIDER, new Location("old"));
            tick();
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Degrees to metres: the latitude difference in radians times R; east also times
            // cos(60°) = 0.5, since longitude degrees shrink with latitude.
            double northM = (loc.getLatitude() - 60) * Math.PI / 180 * Geo.EARTH_RADIUS_M;
            double eastM = (loc.getLongitude() - 20) * Math.PI / 180 * Geo.EARTH_RADIUS_M * Math.cos(Math.toRadians(60));
            assertTrue(northM + " m north", Math.abs(northM) <= 1.5 + 1e-6);
            assertTrue(eastM + " m east", Math.abs(eastM) <= 1.5 + 1e-6);
            moved |= northM != 0 || eastM != 0;
        }
        // At least one of the 20 points must differ from the centre, so jitter that is always zero
        // fails.
        assertTrue(moved);
    }

    /** The notification shows the point and its Stop action stops the service. */
    @Test
    public void notificationShowsThePointAndStops() {
        ServiceController<MockLocationService> controller = start(point(51.5, -0.12, 5, false), null);
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        // Both coordinates appear with six decimals, matching the screen's format.
        assertEquals("51.500000, -0.120000", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.btn_stop), n.actions[0].title.toString());

        // The Stop action's PendingIntent holds an intent to this service; delivered as the second
        // start command, it makes the service stop itself.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** Bad extras, or a restart with no intent, stop the service and start no session. */
    @Test
    public void badStartsStopTheService() {
        // Latitude 91 is out of range, accuracy 0 is refused as in LocationInput, and null is what
        // a restart with no intent delivers.
        Intent[] bad = {point(91, 19, 5, false), point(51, 19, 0, false), null};
        for (Intent intent : bad) {
            // A new service per case, built without an intent, with onStartCommand called directly
            // so each bad intent is its first start.
            MockLocationService service = Robolectric.buildService(MockLocationService.class).create().get();
            service.onStartCommand(intent, 0, 1);
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertFalse(MockLocationService.running);
        }
    }

    /** Without a Play Services app the real library fails and Google mode ends off. */
    @Test
    public void withoutPlayServicesGoogleModeEndsOff() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<MockLocationService> controller = start(point(51, 19, 5, false), null);
        assertTrue(MockLocationService.running);
        assertNotNull(controller.get().fused);
        // The real client's result isn't ready at once, so this waits up to 500 × 10 ms = 5 s,
        // idling the looper each round to run its callback.
        for (int i = 0; i < 500 && MockLocationService.googleModePending; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(MockLocationService.googleModePending);
        assertFalse(MockLocationService.fusedMockActive);
        // Google mode failing still leaves the test providers receiving points.
        tick();
        assertNotNull(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    /** Mock mode turns on, each point goes to Play Services, three failures in a row set failing. */
    @Test
    public void googleModeDeliversAndReportsFailures() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FusedLocationProviderClient fused = fusedAccepting();
        start(point(51.5, -0.12, 5, false), fused);
        assertTrue(MockLocationService.fusedMockActive);
        assertFalse(MockLocationService.googleModePending);
        ArgumentCaptor<Location> sent = ArgumentCaptor.forClass(Location.class);
        // By now exactly one point has gone to Play Services, the one from start.
        verify(fused).setMockLocation(sent.capture());
        assertEquals(51.5, sent.getValue().getLatitude(), 0);
        assertEquals(-0.12, sent.getValue().getLongitude(), 0);

        when(fused.setMockLocation(any())).thenReturn(Tasks.forException(new IllegalStateException("no")));
        tick();
        tick();
        // Two failures in a row are not yet enough to flag failing.
        assertFalse(MockLocationService.googleDeliveryFailing);
        tick();
        assertTrue(MockLocationService.googleDeliveryFailing);
        when(fused.setMockLocation(any())).thenReturn(Tasks.forResult(null));
        // One success clears the flag; the five calls are the start's push plus four ticks.
        tick();
        assertFalse(MockLocationService.googleDeliveryFailing);
        verify(fused, times(5)).setMockLocation(any());
    }

    /** A setMockMode result that arrives after its session ended changes nothing. */
    @Test
    public void staleGoogleResultIsIgnored() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FusedLocationProviderClient fused = fusedAccepting();
        TaskCompletionSource<Void> pending = new TaskCompletionSource<>();
        // setMockMode(true) now returns a task that stays open until the test completes it, so the
        // session remains pending.
        when(fused.setMockMode(true)).thenReturn(pending.getTask());
        ServiceController<MockLocationService> controller = start(point(51, 19, 5, false), fused);
        assertTrue(MockLocationService.googleModePending);

        controller.destroy();
        // Completing the old task after destroy must not turn fusedMockActive on; the only lasting
        // effect allowed is mock mode being turned off.
        pending.setResult(null);
        idle();
        assertFalse(MockLocationService.fusedMockActive);
        verify(fused).setMockMode(false);
    }

    /** Stopping removes the test providers and turns Play Services mock mode off. */
    @Test
    public void stopRemovesProvidersAndMockMode() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FusedLocationProviderClient fused = fusedAccepting();
        ServiceController<MockLocationService> controller = start(point(51, 19, 5, false), fused);
        tick();
        assertNotNull(lm.getLastKnownLocation(LocationManager.FUSED_PROVIDER));

        controller.destroy();
        idle();
        // Removed providers keep no last location, and fused must also drop out of the provider
        // list.
        for (String provider : PROVIDERS) assertNull(provider, lm.getLastKnownLocation(provider));
        assertFalse(lm.getAllProviders().contains(LocationManager.FUSED_PROVIDER));
        verify(fused).setMockMode(false);
        assertFalse(MockLocationService.running);
        assertFalse(MockLocationService.fusedMockActive);
    }
}
