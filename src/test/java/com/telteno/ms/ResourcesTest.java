/*
 * Checks the app's resources under a plain Application. One test inflates every file under
 * src/main/res/layout into a throwaway FrameLayout and collects the innermost cause of each
 * failure. The other test pins the literal integer ids used in code to the resource names they
 * must match.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's resources: every layout inflates, and the literal ids of the code are the resources' ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflates() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The theme is set before inflating, so theme attributes used by the layouts can resolve.
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The path is relative, so the test needs the module directory as its working directory.
        String[] files = new File("src/main/res/layout").list();
        List<String> failures = new ArrayList<>();
        for (String file : files) {
            String name = file.replace(".xml", "");
            // The file name without .xml is looked up as a layout id in the activity's package.
            int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            try {
                // merge layouts need a parent to attach to
                inflater.inflate(id, new FrameLayout(activity), true);
            } catch (RuntimeException e) {
                // Walks to the root cause, so the failure list names the underlying error rather
                // than the inflater's wrapper exception.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(name + ": " + cause);
            }
        }
        // More than 50 files guards against reading a wrong or empty directory, where an empty
        // failure list would prove nothing.
        assertTrue(files.length > 50);
        // Comparing to an empty list puts every failing layout and its cause into the assert
        // message.
        assertEquals("layouts that fail to inflate", new ArrayList<String>(), failures);
    }

    @Test
    public void literalIdsAreTheNamedResources() {
        Resources res = Robolectric.buildActivity(FragmentActivity.class).get().getResources();
        // Ids are looked up under this package name, which is not the package of the R class used
        // above.
        String pkg = "com.telteno.ms.dc";
        // MainActivity: setContentView(2131427446) and findViewById(2131231286)
        assertEquals(2131427446, R.layout.layout_main_drawer);
        assertEquals(2131231286, res.getIdentifier("home_drawer_layout", "id", pkg));
        assertEquals(R.id.home_drawer_layout, 2131231286);
        // the product name passed by SidegradePromoDialog and AntiVirusStoragePermissionActivity
        assertEquals(res.getString(R.string.app_name), res.getString(2131755114));
        // FamilyRulesFragment's remaining-time plural
        assertEquals(2131623937, res.getIdentifier("minutes", "plurals", pkg));
        // Quantity 5 selects the plural form and the argument 5 fills its format, giving "5
        // minutes".
        assertEquals("5 minutes", res.getQuantityString(2131623937, 5, 5));
        // HomeFragment's green status icon and BackgroundDrawable's flag
        assertEquals(R.drawable.home_status_green, 2131165554);
        assertEquals(R.bool.background_shapes_always_visible, 2130968648);
    }
}
