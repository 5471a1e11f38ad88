/*
 * Drives the sign-in screen end to end against the stub cloud. openSignIn stores an accepted EULA,
 * launches the app and taps through to SafeLoginActivity, whose WebView holds the portal page.
 * postForm then does the browser's work over a plain HttpURLConnection. redirect hands the
 * portal's Location back to the WebView's client as a proxied WebResourceRequest, and host.settle
 * lets the app finish its reaction. The shared host is closed after every test so no activity
 * carries into the next.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.WelcomeScreenActivity;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.scan.ProtectionManager;
import app.scan.Setting;
import app.scan.SubscriptionManager;

/**
 * Sign-in to the account portal (its stand-in) from the home page of a new install; the test plays
 * the WebView's browser part: it fetches the page, posts the form and hands the redirect to the
 * screen's WebView client.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends CloudStub {
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh host, an empty
     * trail and no current screen.
     */
    private final AppHost host = new AppHost();

    @After
    public void closeTheApp() {
        ScreensTestHelp.closeAll(host);
    }

    /** [Continue] on the home page after the EULA: the sign-in screen's WebView loads the portal. */
    private WebView openSignIn() {
        StartApp.storeState(host, "eula-accepted");
        host.launchFromLauncher();
        // The result is ignored, so the test goes on whether or not a permission dialog is
        // showing.
        host.tap("Allow");
        // The failure message lists the screen's texts, so a missing Continue shows what was there
        // instead.
        assertTrue(host.screenTexts().toString(), host.tap("Continue"));
        assertTrue(host.trail.toString(), host.current() instanceof SafeLoginActivity);
        assertFalse(host.current().findViewById(R.id.error_view).isShown());
        // The WebView is taken as child 0 of scroll_view; the cast fails at once if the layout
        // puts another view first.
        return (WebView) ((ViewGroup) host.current().findViewById(R.id.scroll_view)).getChildAt(0);
    }

    /** Fetches the page, posts the form and gives the address the portal redirects to. */
    private static String postForm(String page, String form) throws IOException {
        // The GET checks that the page carries the password field, so a wrong page fails here
        // rather than at the 302 check.
        assertTrue(request("GET", page, null).contains("name=\"password\""));
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 and its Location reach the test and the app, not
        // the HTTP stack, has to handle the target.
        connection.setInstanceFollowRedirects(false);
        // With doOutput set, writing the body turns the request into a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The caller passes the form already URL-encoded (%40 for the at sign); only its UTF-8
            // bytes are written here.
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The redirect as a WebView hands it to its client; the client asks the request for its URL only. */
    private void redirect(WebView webView, String url) {
        // Every method of the proxy returns the same Uri, so only getUrl gives a usable answer; a
        // boolean method such as isForMainFrame would throw ClassCastException when its result is
        // unboxed.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // True means the app took the address over instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
        // settle runs the work the client started before the caller asserts.
        host.settle();
    }

    @Test
    public void signInStoresTheAccountAndTheLicenceServerRefusesItsCode() throws Exception {
        WebView webView = openSignIn();
        // The last loaded URL is parsed so the query the screen built for the portal can be
        // checked.
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("account.vendor.example", page.getHost());
        assertNotNull(page.getQueryParameter("session_id"));
        assertEquals("STATE_LOGIN", page.getQueryParameter("state"));
        assertNotNull(page.getQueryParameter("lang"));

        // Checked before sign-in, so the later true shows the consent comes from the sign-in
        // itself.
        assertFalse(ProtectionManager.getInstance().getEngine().isEnabled(Setting.HAS_APP_CONTROL_CONSENT));
        redirect(webView, postForm(page.toString(), "email=alex%40example.com&password=alex-password&action=signin"));
        // The client UUID, user UUID and profile name come from the portal's redirect and must end
        // up in ApplicationSettings.
        assertEquals("6f1c2d3e-0000-4000-8000-000000000001",
                ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.CCR_CLIENT_UUID));
        assertEquals("6f1c2d3e-0000-4000-8000-000000000101",
                ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_USER_UUID));
        assertEquals("Alex", ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_PROFILE_NAME));
        assertTrue(ProtectionManager.getInstance().getEngine().isEnabled(Setting.HAS_APP_CONTROL_CONSENT));
        assertTrue(host.trail.toString(), host.trail.contains("WelcomeScreenActivity"));
        // After storing the account the app asks the licence server for a subscription; the server
        // refuses it, and awaitText waits for the refusal message.
        ActivationTest.awaitText(host, host.app.getString(R.string.error_subscription_update_failed));
        assertTrue(host.current() instanceof WelcomeScreenActivity);
        // The refusal leaves setting value 13 empty and the state Free, as in a new install.
        assertTrue(TextUtils.isEmpty(FsmsUpdateInformation.getInstance(host.app).getSettingValue13()));
        assertEquals(ServiceState.Free, SubscriptionManager.getInstance().getServiceState());
    }

    @Test
    public void wrongPasswordShowsThePortalsErrorAndCancelLeaves() throws Exception {
        WebView webView = openSignIn();
        String page = shadowOf(webView).getLastLoadedUrl();
        // A wrong password still redirects; the portal's error text then comes through to the
        // screen.
        redirect(webView, postForm(page, "email=alex%40example.com&password=wrong&action=signin"));
        assertTrue(host.screenTexts().toString(), host.screenTexts().contains("The e-mail address or password is wrong."));
        // Try again must be on screen; the same page address is then posted again.
        assertTrue(host.tap("Try again"));

        // Cancel with empty fields ends the sign-in flow and goes back to MainActivity.
        redirect(webView, postForm(page, "email=&password=&action=cancel"));
        assertTrue(host.trail.toString(), host.current() instanceof MainActivity);
    }
}
