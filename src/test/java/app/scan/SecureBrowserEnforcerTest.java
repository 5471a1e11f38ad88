/*
 * Checks that SecureBrowserEnforcer, given a task whose top activity is a browser, still allows
 * the task but starts the home screen and then the app's BrowserActivity. The secure browser
 * carries the task's URL and an "enforced" flag.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.browser.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureBrowserEnforcerTest {

    /** A browser coming to the front is replaced by the secure browser, with the page it was to show. */
    @Test
    public void browserTaskOpensTheSecureBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo chrome = new ResolveInfo();
        chrome.activityInfo = new ActivityInfo();
        chrome.activityInfo.packageName = "com.android.chrome";
        chrome.activityInfo.name = "com.google.android.apps.chrome.Main";
        // Registers that package as resolving a browsable http view, so the package manager
        // reports it as a browser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.site.example"))
                .addCategory(Intent.CATEGORY_BROWSABLE), chrome);

        TaskInfo task = new TaskInfo();
        task.topActivity = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        // The task's own intent carries the URL that the secure browser is expected to open.
        task.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example/today"));
        // The call returns true even though the browser is replaced. The replacement is seen in
        // the started activities below, not in the return value.
        assertTrue(new SecureBrowserEnforcer(app).shouldAllow(task));

        // the most recent start first: the secure browser after the home screen
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://news.example/today", browser.getDataString());
        // The extra defaults to false here, so a missing flag fails the assertion.
        assertTrue(browser.getBooleanExtra("enforced", false));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
