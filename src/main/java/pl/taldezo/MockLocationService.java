/*
 * A foreground service that takes a point, an accuracy and a jitter flag from its start intent and
 * then republishes that point once a second. Each point goes to every system test provider it
 * managed to register and enable, and to the Play Services fused client once its mock mode is
 * confirmed. An integer session counter, raised on each valid start and in onDestroy, lets
 * asynchronous Play Services callbacks recognise that they belong to an earlier run and ignore
 * themselves. Static volatile flags publish the run state, and onDestroy resets them after tearing
 * down providers and queueing the disabling of mock mode.
 */
package pl.taldezo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MockLocationService extends Service {

    private static final String TAG = "Myk";

    private static final String CHANNEL = "mock";

    static final String ACTION_STOP = "pl.taldezo.action.STOP";
    static final String ACTION_RETRY_GOOGLE = "pl.taldezo.action.RETRY_GOOGLE";

    /**
     * These flags are static and volatile because Play Services listeners and other code may read
     * them without a reference to this service instance. running becomes true only after providers
     * are set up, and onDestroy clears it last.
     */
    static volatile boolean running = false;
    static volatile boolean fusedMockActive = false;
    static volatile boolean googleDeliveryFailing = false;
    static volatile boolean googleModePending = false;
    /**
     * The last accepted coordinates; the loop and the notification text read them, and they change
     * only when a start intent passes validation.
     */
    static volatile double lat, lng;

    // Jitter losowo przesuwa punkt o najwyżej JITTER_M metrów w każdej osi.
    private static final double JITTER_M = 1.5;
    /**
     * The tick re-posts itself after this delay, so points are pushed roughly once a second,
     * measured from the end of each push.
     */
    private static final long INTERVAL_MS = 1000;

    // Liczba błędów z rzędu, po której googleDeliveryFailing przechodzi na true.
    static final int GOOGLE_FAILURES_FOR_STATUS = 3;

    // Gdy Google Play Services działa, mock leci przez fused provider.
    FusedLocationProviderClient fused;

    // Zawsze działa też klasyczny gps i zwykłe network jako osobny test provider.
    LocationManager lm;
    Random random = new Random();

    /**
     * Raised on each valid start and again in onDestroy; callbacks compare the value they captured
     * against it to detect that they are stale.
     */
    private int session = 0;
    /**
     * Count of consecutive failed fused deliveries; any success resets it, and so does setupFused.
     */
    private int googleFailures = 0;
    /**
     * Consecutive failure counts per system provider; a missing key means the provider has no
     * failure streak at the moment.
     */
    private final Map<String, Integer> systemFailures = new HashMap<>();
    private static final int FAILURE_LOG_EVERY = 60;
    /**
     * Static so the chain of mode changes spans service instances: a disable queued in onDestroy
     * still finishes before an enable from the next start.
     */
    static Task<Void> lastGoogleModeChange;

    /**
     * Everything here runs on the main thread, including the Play Services listeners, which by
     * default also run there, so session and the counters need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A provider stays in this set until removeTestProvider succeeds, so a failed removal is
     * retried by the next removeProviders.
     */
    private final Set<String> registeredProviders = new LinkedHashSet<>();
    /**
     * Only providers that were both added and enabled appear here, and only these receive
     * locations.
     */
    private final List<String> activeProviders = new ArrayList<>();

    private float accuracy = 5;
    private boolean jitter = false;

    /**
     * Pushes first and then reschedules itself, so posting it once starts an endless loop until
     * removeCallbacks.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            pushLocation();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY nie przywraca usługi po zabiciu; tu dodatkowo zabezpieczamy
        // restart intent=null, który nie niesie parametrów mocka.
        if (intent == null) {
            Log.w(TAG, "Restart usługi bez parametrów sesji, zatrzymuję");
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_RETRY_GOOGLE.equals(intent.getAction())) {
            // A retry only makes sense during a run; if this intent started an idle service, the
            // service stops again at once.
            if (!running) stopSelf();
            else if (!fusedMockActive) setupFused();
            return START_NOT_STICKY;
        }

        // A missing extra yields NaN here, and that value then goes through the same validation as
        // real input.
        double newLat = intent.getDoubleExtra("lat", Double.NaN);
        double newLng = intent.getDoubleExtra("lng", Double.NaN);
        float newAccuracy = intent.getFloatExtra("acc", Float.NaN);
        boolean valid = LocationInput.isValidCoordinate(newLat, newLng)
                && LocationInput.isValidAccuracy(newAccuracy);

        // Rejected input leaves the previous point and session untouched.
        if (valid) {
            lat = newLat;
            lng = newLng;
            accuracy = newAccuracy;
            jitter = intent.getBooleanExtra("jitter", false);
            session++;
        }

        // startForeground runs even for rejected input, before stopSelf, because a service started
        // as foreground must call it promptly or the system raises an error.
        Notification n = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }

        if (!valid) {
            Log.w(TAG, String.format(Locale.US,
                    "Odrzucono parametry sesji: lat=%s lng=%s acc=%s",
                    newLat, newLng, newAccuracy));
            stopSelf();
            return START_NOT_STICKY;
        }

        // A SecurityException from addTestProvider means this app is not the selected mock
        // location app in developer options.
        try {
            setupProviders();
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.toast_select_mock_app, Toast.LENGTH_LONG).show();
            stopSelf();
            return START_NOT_STICKY;
        }

        setupFused();
        running = true;
        // Removing the tick before posting keeps a single loop when a running service is restarted
        // with a new point, and the first push happens immediately.
        handler.removeCallbacks(tick);
        handler.post(tick);

        return START_NOT_STICKY;
    }

    // Rejestruje testowe providery gps, network i (od API 31) fused.
    private void setupProviders() {
        // Start from a clean slate so that activeProviders cannot hold duplicates after a restart.
        removeProviders();
        List<String> wanted = new ArrayList<>();
        wanted.add(LocationManager.GPS_PROVIDER);
        wanted.add(LocationManager.NETWORK_PROVIDER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted.add(LocationManager.FUSED_PROVIDER);
        }

        for (String p : wanted) {
            try {
                // Clears a test provider left behind by an earlier run; the
                // IllegalArgumentException thrown when none exists is ignored.
                try { lm.removeTestProvider(p); } catch (IllegalArgumentException ignored) {}
                registeredProviders.remove(p);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    lm.addTestProvider(p, new ProviderProperties.Builder()
                            .setHasAltitudeSupport(true)
                            .setHasSpeedSupport(true)
                            .setHasBearingSupport(true)
                            .setPowerUsage(ProviderProperties.POWER_USAGE_LOW)
                            .setAccuracy(ProviderProperties.ACCURACY_FINE)
                            .build());
                } else {
                    // The booleans are requiresNetwork, requiresSatellite, requiresCell,
                    // hasMonetaryCost (all false) and supportsAltitude, supportsSpeed,
                    // supportsBearing (all true).
                    lm.addTestProvider(p,
                            false, false, false, false,
                            true, true, true, ProviderProperties.POWER_USAGE_LOW,
                            ProviderProperties.ACCURACY_FINE);
                }
                registeredProviders.add(p);
                try {
                    // If enabling fails, the provider is unregistered again and the error
                    // rethrown, so the outer catch skips only this provider.
                    lm.setTestProviderEnabled(p, true);
                } catch (RuntimeException e) {
                    removeRegisteredProvider(p);
                    throw e;
                }
                activeProviders.add(p);
            } catch (SecurityException e) {
                throw e;
            } catch (RuntimeException e) {
                Log.w(TAG, "Nie udało się przygotować providera " + p, e);
            }
        }
    }

    // Włącza tryb mock w Play Services; przy braku uprawnień lub błędzie
    // test providery działają dalej.
    private void setupFused() {
        // Clears all fused state first, so a retry or restart never reports an old confirmation.
        fusedMockActive = false;
        googleModePending = false;
        googleFailures = 0;
        googleDeliveryFailing = false;
        int requestSession = session;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Brak uprawnienia do lokalizacji, pomijam Play Services");
            return;
        }
        try {
            if (fused == null) fused = LocationServices.getFusedLocationProviderClient(this);
            googleModePending = true;
            changeGoogleMode(fused, true)
                .addOnSuccessListener(v -> {
                    // A late confirmation from an earlier session is dropped, so it cannot mark
                    // mock mode active for a run that never requested it.
                    if (requestSession != session) return;
                    googleModePending = false;
                    fusedMockActive = true;
                })
                .addOnFailureListener(e -> {
                    if (requestSession == session) {
                        googleModePending = false;
                        fusedMockActive = false;
                    }
                    Log.w(TAG, "setMockMode(true) nie powiodło się", e);
                });
        } catch (Exception e) {
            googleModePending = false;
            fusedMockActive = false;
            Log.w(TAG, "Google Play Services niedostępne", e);
        }
    }

    // Zmiany trybu mock wykonywane są po kolei, po zakończeniu poprzedniej.
    private static Task<Void> changeGoogleMode(FusedLocationProviderClient client, boolean enabled) {
        // continueWithTask waits for the previous change whether it succeeded or failed. For
        // example, if onDestroy queues false and a new start queues true before false completes,
        // true runs second and the final mode is enabled.
        if (lastGoogleModeChange == null || lastGoogleModeChange.isComplete()) {
            lastGoogleModeChange = requestGoogleMode(client, enabled);
        } else {
            lastGoogleModeChange = lastGoogleModeChange
                    .continueWithTask(previous -> requestGoogleMode(client, enabled));
        }
        return lastGoogleModeChange;
    }

    private static Task<Void> requestGoogleMode(FusedLocationProviderClient client, boolean enabled) {
        try {
            // A SecurityException is turned into a failed Task so that callers handle every
            // failure through the same listener.
            return client.setMockMode(enabled);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    private void pushLocation() {
        double la = lat, ln = lng;
        if (jitter) {
            // nextDouble lies in [0, 1), so the offset lies in [-1.5, 1.5) metres; a draw of 0.9
            // gives (0.4)·2·1.5 = 1.2 m north.
            double northM = (random.nextDouble() - 0.5) * 2.0 * JITTER_M;
            double eastM = (random.nextDouble() - 0.5) * 2.0 * JITTER_M;
            double[] p = Geo.offset(la, ln, northM, eastM);
            la = p[0];
            ln = p[1];
        }
        // All providers in one tick share the same wall-clock time and elapsed-realtime stamp.
        long time = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtimeNanos();

        for (String p : activeProviders) {
            try {
                lm.setTestProviderLocation(p, buildLocation(p, la, ln, time, elapsed));
                onSystemDelivery(p, null);
            } catch (Exception e) {
                onSystemDelivery(p, e);
            }
        }

        // The fused client is fed only after setMockMode(true) has been confirmed for the current
        // session.
        if (fusedMockActive)
            pushToGoogle(buildLocation(LocationManager.FUSED_PROVIDER, la, ln, time, elapsed));
    }

    private Location buildLocation(String provider, double la, double ln,
                                   long time, long elapsed) {
        Location loc = new Location(provider);
        loc.setLatitude(la);
        loc.setLongitude(ln);
        loc.setAltitude(100);
        loc.setAccuracy(accuracy);
        loc.setSpeed(0);
        loc.setBearing(0);
        loc.setTime(time);
        // setTestProviderLocation rejects locations whose time or elapsed realtime is unset, so
        // both are always filled in.
        loc.setElapsedRealtimeNanos(elapsed);
        loc.setVerticalAccuracyMeters(accuracy);
        loc.setSpeedAccuracyMetersPerSecond(0.1f);
        loc.setBearingAccuracyDegrees(1);
        return loc;
    }

    private void pushToGoogle(Location loc) {
        // Results that arrive after a restart or destroy belong to an old session and are not
        // counted.
        int requestSession = session;
        try {
            fused.setMockLocation(loc)
                    .addOnSuccessListener(v -> {
                        if (requestSession == session) onGoogleDelivery(null);
                    })
                    .addOnFailureListener(e -> {
                        if (requestSession == session) onGoogleDelivery(e);
                    });
        } catch (SecurityException permissionLost) {
            fusedMockActive = false;
            Log.w(TAG, "Cofnięto uprawnienie do lokalizacji, wstrzymuję Play Services", permissionLost);
        } catch (Exception e) {
            // Synchronous errors count exactly like asynchronous failures.
            onGoogleDelivery(e);
        }
    }

    private void onGoogleDelivery(Exception error) {
        if (error == null) {
            if (googleFailures > 0) {
                Log.i(TAG, "Play Services znowu przyjmuje punkty (po " + googleFailures + " błędach)");
            }
            googleFailures = 0;
            googleDeliveryFailing = false;
            return;
        }

        // For example, failure 1 is logged, failure 3 sets googleDeliveryFailing, and failure 60
        // is logged again; one success clears both the count and the flag.
        googleFailures++;
        if (shouldLogFailure(googleFailures)) {
            Log.w(TAG, "fused.setMockLocation nie powiodło się (" + googleFailures + " z rzędu)", error);
        }
        if (googleFailures >= GOOGLE_FAILURES_FOR_STATUS) {
            googleDeliveryFailing = true;
        }
    }

    private void onSystemDelivery(String provider, Exception error) {
        Integer failures = systemFailures.get(provider);
        if (error == null) {
            if (failures != null) {
                systemFailures.remove(provider);
                Log.i(TAG, provider + " znowu przyjmuje punkty (po " + failures + " błędach)");
            }
            return;
        }
        // The same counting as the fused path, but kept per provider and without a status flag.
        int count = failures == null ? 1 : failures + 1;
        systemFailures.put(provider, count);
        if (shouldLogFailure(count)) {
            Log.w(TAG, "setTestProviderLocation(" + provider + ") nie powiodło się (" + count + " z rzędu)", error);
        }
    }

    // Loguje pierwszy błąd i co FAILURE_LOG_EVERY-ty, bez zalewania logcat co sekundę.
    private static boolean shouldLogFailure(int failures) {
        // For example, failures 1, 60 and 120 are logged, while failure 2 or 61 is not.
        return failures == 1 || failures % FAILURE_LOG_EVERY == 0;
    }

    private void removeProviders() {
        // Active providers are disabled before being removed, and a failed disable is logged but
        // does not stop the removal.
        for (String p : activeProviders) {
            try { lm.setTestProviderEnabled(p, false); } catch (RuntimeException e) {
                Log.w(TAG, "Nie udało się wyłączyć providera " + p, e);
            }
        }
        activeProviders.clear();
        systemFailures.clear();

        // The loop iterates over a copy because removeRegisteredProvider changes the set.
        for (String p : new ArrayList<>(registeredProviders)) {
            removeRegisteredProvider(p);
        }
    }

    private void removeRegisteredProvider(String provider) {
        try {
            lm.removeTestProvider(provider);
            registeredProviders.remove(provider);
        } catch (RuntimeException e) {
            Log.w(TAG, "Nie udało się usunąć providera " + provider, e);
        }
    }

    private Notification buildNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates its name, so calling this on every
        // start is harmless.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // The Stop action sends ACTION_STOP back to this service; request codes 0 and 1 keep the
        // two PendingIntents distinct.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, MockLocationService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_pin)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(String.format(Locale.US, "%.6f, %.6f", lat, lng))
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_pin),
                        getString(R.string.btn_stop), stop).build())
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Raising session first makes any callbacks still in flight stale, so they cannot set
        // flags again after the resets below.
        session++;
        handler.removeCallbacks(tick);
        removeProviders();
        if (fused != null) {
            try {
                // The disable is queued behind any pending enable, so the mode changes run in
                // order.
                changeGoogleMode(fused, false)
                        .addOnFailureListener(e -> Log.w(TAG, "setMockMode(false) nie powiodło się", e));
            } catch (SecurityException e) {
                Log.w(TAG, "Brak uprawnienia, nie mogę wyłączyć trybu mock w Play Services", e);
            } catch (Exception e) {
                Log.w(TAG, "setMockMode(false) nie powiodło się", e);
            }
        }
        fusedMockActive = false;
        googleModePending = false;
        googleDeliveryFailing = false;
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started; binding to it returns nothing.
        return null;
    }
}
