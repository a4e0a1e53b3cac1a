/*
 * Each printed line gives a view's resource entry name, class, text, checkbox state, tint colour
 * and whether it is shown, walking the view tree depth first from the content root; views without
 * an id print nothing, but their children are still visited.
 */
package pl.taldezo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the manifest's launcher activity under Robolectric as Android does
 * (create, start, resume, visible) and prints each view of its screen.
 * Run it with: mvn -q test -Dtest=ShowScreen
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // This is the launcher intent from the manifest; without a launcher activity it is null
        // and the next line fails.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<? extends Activity> start =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        System.out.println("== " + activity.getTitle() + " (" + start.getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // getResourceEntryName needs a real resource id, so views without one print nothing.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            StringBuilder line = new StringBuilder(view.getResources().getResourceEntryName(view.getId()))
                .append(" [").append(view.getClass().getSimpleName()).append("]");
            if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
            if (view instanceof CheckBox) line.append(((CheckBox) view).isChecked() ? " ticked" : " unticked");
            if (view.getBackgroundTintList() != null) {
                // %08X prints the ARGB colour as eight hex digits, alpha first.
                line.append(String.format(" colour #%08X", view.getBackgroundTintList().getDefaultColor()));
            }
            // isShown is false if the view or any ancestor is not visible, so a visible view
            // inside a hidden group prints as hidden.
            System.out.println(line.append(view.isShown() ? " shown" : " hidden"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
