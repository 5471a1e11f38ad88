/*
 * Checks how the web reputation service answers when the stored licence data says the subscription
 * has expired. Robolectric builds the service, and the test uses it through its local binder.
 * checkUrl answers through an AIDL callback that puts each response on a queue. check waits on
 * that queue while running the main looper, so that work posted there can finish.
 */
package com.telteno.ms.reputation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telteno.ms.CloudStub;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The web reputation service for users without a licence, for whom the code rates no URL.
 */
@RunWith(RobolectricTestRunner.class)
public class WebReputationTest extends CloudStub {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<RequestResponse> answers = new LinkedBlockingQueue<>();
    /**
     * A Stub subclass, so the service can call back through the binder interface; responses are
     * only queued here and read by check.
     */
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

    /**
     * Sends one URL and waits up to 20 s for an answer, polling the queue 50 ms at a time and
     * idling the main looper between polls; the answer must name the same URL.
     */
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
        // ServiceState is stored by its ordinal, written as a decimal string, together with an
        // expiry date.
        infoXml.put("avupdate_product_license_information_servicestate", Integer.toString(ServiceState.Expired.ordinal()));
        infoXml.put("avupdate_product_subscriptionexpires", "01.01.2020");
        FsmsUpdateInformation.getInstance(app).storeInfoXml(infoXml);
        WebReputationService service = Robolectric.buildService(WebReputationService.class).create().get();
        // onBind returns the service's own stub, and asInterface on a local binder returns that
        // object, so the call runs in-process.
        RequestResponse response = check(IWebReputation.Stub.asInterface(service.onBind(new Intent())), "http://news.example/");
        assertEquals(-8, response.status);
        assertEquals(5, response.result);
    }
}
