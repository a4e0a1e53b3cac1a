// Stand-in for the host: Android's test location providers, which Robolectric 4.18.1 leaves as
// silent no-ops. Registered for every run in robolectric.properties.
package pl.taldezo;

import android.app.AppOpsManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

@Implements(LocationManager.class)
public class ShadowTestProviders extends ShadowLocationManager {

    private final Set<String> testProviders = new HashSet<>();

    /**
     * The other addTestProvider forms end here. Only the selected mock location app may add. The
     * framework's ProviderProperties is named in full: the superclass has its own of that name.
     */
    @Implementation
    protected void addTestProvider(String provider,
                                   android.location.provider.ProviderProperties properties,
                                   Set<String> extraAttributionTags) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        if (appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), pkg)
                != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException(pkg + " is not allowed to perform MOCK_LOCATION");
        }
        testProviders.add(provider);
        setProviderEnabled(provider, false);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        requireTestProvider(provider);
        testProviders.remove(provider);
        removeProvider(provider);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        requireTestProvider(provider);
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        requireTestProvider(provider);
        // This stub takes any Location, even an incomplete one like the new Location("old") that
        // MockLocationServiceTest passes; Android's LocationManager throws
        // IllegalArgumentException for an incomplete location, one missing its time or accuracy.
        simulateLocation(provider, location);
    }

    private void requireTestProvider(String provider) {
        if (!testProviders.contains(provider)) {
            throw new IllegalArgumentException("Provider \"" + provider + "\" unknown");
        }
    }
}
