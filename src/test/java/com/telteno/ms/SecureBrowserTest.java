/*
 * Registers binders for the two services the browser binds, then opens BrowserActivity with
 * ACTION_MAIN and no address. The test types an address and presses Go. It then requires that the
 * page loads that exact address, that the browser stays the current screen, and that
 * FsmsToastService is never started.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.reputation.WebReputationService;
import com.telteno.spapi.SpApiService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.scan.OrspService;

/**
 * The secure browser opened without an address (ACTION_MAIN, as the banking page's "Open browser"
 * opens it) takes a typed address, for a new install after the EULA: without a licence the
 * reputation service rates nothing, so a bank's page loads as it is, without the banking toast.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureBrowserTest extends CloudStub {
    private final AppHost host = new AppHost();

    @After
    public void closeTheApp() {
        ScreensTestHelp.closeAll(host);
    }

    @Test
    public void typedAddressOpensUnratedWithoutLicence() {
        StartApp.storeState(host, "eula-accepted");
        // the system binds the app's reputation service for the browser, and the rating service for it
        Intent spapi = new Intent(host.app, SpApiService.class).setAction(OrspService.class.getName());
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(spapi, new ComponentName(host.app, SpApiService.class),
                Robolectric.buildService(SpApiService.class).create().get().onBind(spapi));
        Intent bind = new Intent(host.app, WebReputationService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(host.app, WebReputationService.class),
                Robolectric.buildService(WebReputationService.class).create().get().onBind(bind));
        BrowserActivity browser = (BrowserActivity) host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, BrowserActivity.class));

        EditText address = browser.findViewById(R.id.browser_address);
        address.setText("https://www.bank.example/");
        // The Go action is sent straight to the address field, as a keyboard would send it.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        host.settle();

        WebView page = browser.findViewById(R.id.browser_page);
        assertEquals("https://www.bank.example/", shadowOf(page).getLastLoadedUrl());
        assertEquals(browser, host.current());
        // The check is made by class name in the text of all started services.
        assertFalse(shadowOf(host.app).getAllStartedServices().toString().contains("FsmsToastService"));
    }
}
