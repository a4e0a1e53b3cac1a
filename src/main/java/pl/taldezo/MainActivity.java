/*
 * Single screen that collects coordinates, accuracy and a jitter flag, saves them to preferences,
 * and starts or stops MockLocationService as a foreground service with those values as extras.
 * Before starting, it probes whether the app may add a test location provider. A denial or a
 * failed check leads to a dialog that opens developer settings. While visible, it polls
 * MockLocationService's static fields every 1.5 s to redraw the status header, dot, text and
 * start/stop buttons; after a click, a gray pending state shows until the next poll.
 */
package pl.taldezo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    private static final String TAG = "Myk";

    /**
     * Used on first launch and by the reset button; it is in a format parseCoordinates accepts.
     */
    static final String DEFAULT_COORDS = "51.730037, 19.445984";
    static final String DEFAULT_ACCURACY = "5";
    static final int PERMISSIONS_REQUEST = 1;
    /**
     * Serves both as the polling period and as the delay before a pending status is replaced.
     */
    private static final long STATUS_INTERVAL_MS = 1500;

    /** Kolejne kroki dokładności w metrach. */
    static final float[] ACCURACY_STEPS = {1, 3, 5, 10, 20, 50, 100};

    private SharedPreferences prefs;
    private EditText coords;
    private EditText accuracy;
    private CheckBox jitter;
    private TextView status;
    private TextView statusTitle;
    private View statusDot;
    private View statusRing;
    private Button btnStart;
    private Button btnStop;

    /** Stan usługi odświeżany pollingiem, gdy ekran jest widoczny. */
    private final Runnable statusUpdater = new Runnable() {
        // Each run reposts itself on the status view's handler, so the loop continues until
        // removeCallbacks in onPause or showPendingStatus.
        @Override public void run() {
            refreshStatus();
            status.postDelayed(this, STATUS_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This preferences file holds the keys coords, accuracy and jitter, which start() writes
        // only after the input validates.
        prefs = getSharedPreferences("mockgps", MODE_PRIVATE);
        coords = findViewById(R.id.coords);
        accuracy = findViewById(R.id.accuracy);
        jitter = findViewById(R.id.jitter);
        status = findViewById(R.id.status);
        statusTitle = findViewById(R.id.statusTitle);
        statusDot = findViewById(R.id.statusDot);
        statusRing = findViewById(R.id.statusRing);
        btnStart = findViewById(R.id.btnStart);
        btnStop = findViewById(R.id.btnStop);

        // Restores the values saved by the last successful start, or the defaults on first launch.
        coords.setText(prefs.getString("coords", DEFAULT_COORDS));
        accuracy.setText(prefs.getString("accuracy", DEFAULT_ACCURACY));
        jitter.setChecked(prefs.getBoolean("jitter", false));

        findViewById(R.id.btnPaste).setOnClickListener(v -> pasteFromClipboard());
        btnStart.setOnClickListener(v -> start());
        btnStop.setOnClickListener(v -> stop());
        findViewById(R.id.btnDefault).setOnClickListener(v -> coords.setText(DEFAULT_COORDS));
        findViewById(R.id.btnAccuracyLess).setOnClickListener(v -> stepAccuracy(-1));
        findViewById(R.id.btnAccuracyMore).setOnClickListener(v -> stepAccuracy(1));
        findViewById(R.id.btnDevOptions).setOnClickListener(v -> showSetupDialog());

        // The request is asynchronous; onCreate does not wait for the result.
        requestMissingPermissions();
    }

    /**
     * Requests only the permissions still missing; fine and coarse location are asked for
     * together. The notification permission is asked only on API 33 and later, where it is a
     * runtime permission. An empty list shows no dialog.
     */
    private void requestMissingPermissions() {
        List<String> perms = new ArrayList<>();
        if (!hasLocationPermission()) {
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
            perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!perms.isEmpty()) {
            requestPermissions(perms.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes and requests that did not include location, such as a
        // notification-only prompt, so the denial toast is not shown for them.
        if (requestCode != PERMISSIONS_REQUEST || !asksForLocation(permissions)) return;
        if (hasLocationPermission()) {
            // Jeśli tryb Google czekał wyłącznie na nadanie uprawnień, ponowimy start bez przerywania działającej sesji.
            if (MockLocationService.running && !MockLocationService.fusedMockActive) {
                startService(new Intent(this, MockLocationService.class)
                    .setAction(MockLocationService.ACTION_RETRY_GOOGLE));
            }
        } else {
            Toast.makeText(this, R.string.toast_location_denied, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean asksForLocation(String[] permissions) {
        for (String p : permissions) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(p)
                    || Manifest.permission.ACCESS_COARSE_LOCATION.equals(p)) return true;
        }
        return false;
    }

    /** Wystarcza lokalizacja dokładna lub przybliżona. */
    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes any queued run first so that resuming does not start a second polling loop
        // alongside an old one.
        status.removeCallbacks(statusUpdater);
        statusUpdater.run();   // odświeżenie od razu, dalej cyklicznie
    }

    @Override
    protected void onPause() {
        status.removeCallbacks(statusUpdater);
        super.onPause();
    }

    /** Optymistyczny wygląd natychmiast po kliknięciu; polling zastąpi go stanem rzeczywistym. */
    private void showPendingStatus(int statusText) {
        setStatusHeader(statusText, R.color.status_gray);
        // Replaces any queued poll with one a full interval away, so the optimistic gray header
        // stays visible for about 1.5 s before the real state overwrites it.
        status.removeCallbacks(statusUpdater);
        status.postDelayed(statusUpdater, STATUS_INTERVAL_MS);
    }

    private void refreshStatus() {
        if (MockLocationService.running) {
            // The dot is green only when the fused mock is active and delivery is not failing; a
            // running session in any other Google state is orange.
            boolean googleOk = MockLocationService.fusedMockActive
                && !MockLocationService.googleDeliveryFailing;
            setStatusHeader(
                R.string.status_title_running,
                googleOk ? R.color.status_green : R.color.status_orange);
            showSessionControls(true);
            // Locale.US keeps dots as decimal separators regardless of the device language.
            status.setText(String.format(Locale.US, getString(R.string.status_running),
                MockLocationService.lat, MockLocationService.lng,
                getString(googleStatus())));
        } else {
            setStatusHeader(R.string.status_title_stopped, R.color.status_gray);
            showSessionControls(false);
            status.setText(R.string.status_stopped);
        }
    }

    private void showSessionControls(boolean running) {
        btnStart.setVisibility(running ? View.GONE : View.VISIBLE);
        btnStop.setVisibility(running ? View.VISIBLE : View.GONE);
        statusRing.setBackgroundTintList(ColorStateList.valueOf(
            getColor(running ? R.color.ring_active : R.color.ring_idle)));
    }

    /** Przechodzi do sąsiedniego kroku z ACCURACY_STEPS w podanym kierunku. */
    private void stepAccuracy(int direction) {
        // Unparsable or out-of-range text resets to 5. For example, from 7 going up gives 10 and
        // going down gives 5. At 100 going up, or at 1 going down, the value stays the same.
        Float current = LocationInput.parseAccuracy(accuracy.getText().toString());
        float next;
        if (current == null) {
            next = Float.parseFloat(DEFAULT_ACCURACY);
        } else if (direction > 0) {
            next = current;
            for (float step : ACCURACY_STEPS) {
                if (step > current) {
                    next = step;
                    break;
                }
            }
        } else {
            next = current;
            for (int i = ACCURACY_STEPS.length - 1; i >= 0; i--) {
                if (ACCURACY_STEPS[i] < current) {
                    next = ACCURACY_STEPS[i];
                    break;
                }
            }
        }

        // Whole values are shown without a decimal part, e.g. 10.0 becomes "10"; a fractional
        // value such as 0.5, which stays unchanged below the first step, keeps its fraction.
        String value = next == Math.rint(next)
            ? String.valueOf((int) next)
            : String.format(Locale.US, "%s", next);
        accuracy.setText(value);
        accuracy.setError(null);
    }

    private void setStatusHeader(int titleRes, int colorRes) {
        statusTitle.setText(titleRes);
        statusDot.setBackgroundTintList(ColorStateList.valueOf(getColor(colorRes)));
    }

    private static int googleStatus() {
        // There are four texts: off or starting while the fused mock is inactive (depending on
        // googleModePending), and failing or on once it is active.
        if (!MockLocationService.fusedMockActive) {
            return MockLocationService.googleModePending
                ? R.string.status_google_starting : R.string.status_google_off;
        }
        return MockLocationService.googleDeliveryFailing
            ? R.string.status_google_failing : R.string.status_google_on;
    }

    private void pasteFromClipboard() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        // An empty clipboard leaves the field unchanged.
        if (clip == null || clip.getItemCount() == 0) return;
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        double[] p = LocationInput.parseCoordinates(text.toString());
        // A parsed pair is rewritten as "lat, lng" with six decimals; otherwise the raw clipboard
        // text is pasted so the user can fix it, and start() will reject it until then.
        coords.setText(p != null
            ? String.format(Locale.US, "%.6f, %.6f", p[0], p[1])
            : text);
    }

    private void start() {
        // Validation runs in order: coordinates (toast), accuracy (inline error), mock access
        // (dialog). Any failure stops before anything is saved or started.
        double[] p = LocationInput.parseCoordinates(coords.getText().toString());
        if (p == null) {
            Toast.makeText(this, R.string.error_coords, Toast.LENGTH_LONG).show();
            return;
        }
        Float acc = LocationInput.parseAccuracy(accuracy.getText().toString());
        if (acc == null) {
            accuracy.setError(getString(R.string.error_accuracy));
            accuracy.requestFocus();
            return;
        }
        accuracy.setError(null);

        // DENIED and UNKNOWN both abort the start; only GRANTED continues.
        switch (checkMockAccess()) {
            case DENIED:
                showDevOptionsDialog(R.string.dialog_denied_title, R.string.dialog_denied_message);
                return;
            case UNKNOWN:
                showDevOptionsDialog(R.string.dialog_check_failed_title, R.string.dialog_check_failed_message);
                return;
            default:
                break;
        }

        // A missing location permission does not block the start; the service still starts, and a
        // later grant triggers the retry in onRequestPermissionsResult.
        if (!hasLocationPermission()) {
            Toast.makeText(this, R.string.toast_location_permission, Toast.LENGTH_LONG).show();
            requestMissingPermissions();
        }

        // Stores the raw field text rather than the parsed values, so the fields show exactly what
        // the user typed next time.
        prefs.edit()
                .putString("coords", coords.getText().toString())
                .putString("accuracy", accuracy.getText().toString())
                .putBoolean("jitter", jitter.isChecked())
                .apply();

        Intent i = new Intent(this, MockLocationService.class)
                .putExtra("lat", p[0])
                .putExtra("lng", p[1])
                .putExtra("acc", acc.floatValue())
                .putExtra("jitter", jitter.isChecked());
        startForegroundService(i);
        // Flips the buttons immediately instead of waiting for the next poll to confirm the
        // running state.
        showSessionControls(true);
        showPendingStatus(R.string.status_starting);
    }

    private void stop() {
        // The buttons flip at once; the next poll shows the service's actual state.
        stopService(new Intent(this, MockLocationService.class));
        showSessionControls(false);
        showPendingStatus(R.string.status_stopping);
    }

    private void showSetupDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.section_setup)
                .setMessage(R.string.setup_help)
                .setPositiveButton(R.string.btn_dev_options, (d, w) -> openDevOptions())
                .setNegativeButton(R.string.dialog_close, null)
                .show();
    }

    private void showDevOptionsDialog(int title, int message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_open_settings, (d, w) -> openDevOptions())
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    enum MockAccess { GRANTED, DENIED, UNKNOWN }

    @SuppressWarnings("deprecation")
    private MockAccess checkMockAccess() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            String probe = "mockgps_probe";
            // Removes a probe possibly left from an earlier attempt; the IllegalArgumentException
            // thrown when none exists is expected and ignored.
            try { lm.removeTestProvider(probe); } catch (IllegalArgumentException ignored) { }
            // API 31 and later use the ProviderProperties builder; older versions use the
            // deprecated positional overload, which is why the warning is suppressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                lm.addTestProvider(probe, new ProviderProperties.Builder().build());
            } else {
                lm.addTestProvider(probe, false, false, false, false, true, true, true,
                        ProviderProperties.POWER_USAGE_LOW,
                        ProviderProperties.ACCURACY_FINE);
            }
            lm.removeTestProvider(probe);
            return MockAccess.GRANTED;
        } catch (SecurityException denied) {
            return MockAccess.DENIED;
        } catch (RuntimeException failure) {
            Log.w(TAG, "Nie udało się sprawdzić dostępu do mock location", failure);
            return MockAccess.UNKNOWN;
        }
    }

    private void openDevOptions() {
        // Falls back to the general settings screen if the developer settings activity cannot be
        // started; that second call has no catch of its own.
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
