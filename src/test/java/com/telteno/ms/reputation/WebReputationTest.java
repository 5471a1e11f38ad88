package com.telteno.ms.reputation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.CloudStub;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.spapi.SpApiService;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.OrspService;

/**
 * The web reputation service for users without a licence, for whom the code rates no URL.
 * Robolectric does not run bound services: the test hands the bind the services' own binders and
 * gives SpApiService the start intent the app sent it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebReputationTest extends CloudStub {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<RequestResponse> answers = new LinkedBlockingQueue<>();
    private final IRequestCallback callback = new IRequestCallback.Stub() {
        @Override
        public void onResponse(RequestResponse response) {
            answers.add(response);
        }
    };

    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reputation service once the app's init has let it connect to SpApiService. */
    private IWebReputation startReputation() throws Exception {
        SpApiService spapi = Robolectric.buildService(SpApiService.class).create().get();
        Intent bind = new Intent(app, SpApiService.class).setAction(OrspService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, SpApiService.class), spapi.onBind(bind));
        WebReputationService service = Robolectric.buildService(WebReputationService.class).create().get();
        IWebReputation reputation = IWebReputation.Stub.asInterface(service.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WebReputationService.class),
                new ComponentName(app, WebReputationService.class), reputation.asBinder());
        for (long end = System.currentTimeMillis() + 20000; !MobileSecurityApplication.getInstance().isInitialized()
                && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        idle(0);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !new ComponentName(app, SpApiService.class).equals(started.getComponent())) {
        }
        assertNotNull("SpApiService was not started", started);
        spapi.onStartCommand(started, 0, 1);
        return reputation;
    }

    private RequestResponse check(IWebReputation reputation, String url) throws Exception {
        reputation.checkUrl(callback, url);
        RequestResponse response = null;
        for (long end = System.currentTimeMillis() + 20000; response == null && System.currentTimeMillis() < end; ) {
            idle(0);
            response = answers.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertNotNull("no answer for " + url, response);
        assertEquals(url, response.url);
        return response;
    }

    @Test
    public void expiredSubscriptionAnswersMinus8() throws Exception {
        Hashtable<String, String> infoXml = new Hashtable<>();
        infoXml.put("avupdate_product_license_information_servicestate", Integer.toString(ServiceState.Expired.ordinal()));
        infoXml.put("avupdate_product_subscriptionexpires", "01.01.2020");
        FsmsUpdateInformation.getInstance(app).storeInfoXml(infoXml);
        WebReputationService service = Robolectric.buildService(WebReputationService.class).create().get();
        RequestResponse response = check(IWebReputation.Stub.asInterface(service.onBind(new Intent())), "http://news.example/");
        assertEquals(-8, response.status);
        assertEquals(5, response.result);
    }

    /**
     * A new install has no rating rules (they follow the first update, which only the licence
     * server's acceptance brings): the harmful page is answered 5, not rated, and loads unwarned.
     */
    @Test
    public void unlicensedBrowserLoadsAHarmfulPageUnwarned() throws Exception {
        startReputation();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://harmful.example/login"))).setup().get();
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        for (long end = System.currentTimeMillis() + 20000; shadowOf(page).getLastLoadedUrl() == null
                && System.currentTimeMillis() < end; idle(50)) {
        }
        assertEquals("http://harmful.example/login", shadowOf(page).getLastLoadedUrl());
        assertNull(shadowOf(browser).getNextStartedActivity());
    }
}
