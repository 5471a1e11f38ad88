package com.telteno.ms.reputation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.CloudStub;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.BrowsingWarningActivityAOSP;
import com.telteno.parentalcontrol.ParentalControlSettings;
import com.telteno.spapi.SpApiService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.OrspService;

/**
 * checkUrl of the web reputation service against the URL-rating stand-in (stubs/data/
 * url-categories.tsv), with browsing protection on; the licence is stored as the update server's
 * info.xml would store it. Robolectric does not run bound services: the test hands the bind the
 * services' own binders and gives SpApiService the start intent the app sent it.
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

    private void storeLicence(ServiceState state) {
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.YEAR, 1);
        Hashtable<String, String> infoXml = new Hashtable<>();
        infoXml.put("avupdate_product_license_information_servicestate", Integer.toString(state.ordinal()));
        infoXml.put("avupdate_product_subscriptionexpires", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(expiry.getTime()));
        FsmsUpdateInformation.getInstance(app).storeInfoXml(infoXml);
        ApplicationSettings.isBatchEditing().putBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION, true);
        ApplicationSettings.isBatchEditing().putDate(ApplicationSettings.Key.LAST_UPDATE_DATE, new Date());
        ApplicationSettings.isBatchEditing().putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, false);
        ParentalControlSettings.loadFromFile().setParentalControlEnabled(false);
    }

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
    public void harmfulSafeAndBankingSites() throws Exception {
        storeLicence(ServiceState.Valid);
        IWebReputation reputation = startReputation();
        RequestResponse harmful = check(reputation, "http://harmful.example/login");
        assertEquals(0, harmful.status);
        assertEquals(3, harmful.result);
        assertEquals(4, check(reputation, "http://news.example/today").result);
        assertEquals(7, check(reputation, "https://www.bank.example/").result);
        // from the cache now
        assertEquals(3, check(reputation, "http://harmful.example/other?q=1").result);
    }

    @Test
    public void parentalControlBlocksItsCategories() throws Exception {
        storeLicence(ServiceState.Valid);
        IWebReputation reputation = startReputation();
        assertEquals(4, check(reputation, "http://dating.example/").result);
        // dating blocked (as by default); switching parental control on makes the manager renew its rules
        ParentalControlSettings.loadFromFile().setFlag(OrspCommon.OrspCategory.DATING.code, false);
        ParentalControlSettings.loadFromFile().setParentalControlEnabled(true);
        idle(0);
        assertEquals(2, check(reputation, "http://dating.example/").result);
    }

    @Test
    public void expiredSubscriptionAnswersMinus8() throws Exception {
        storeLicence(ServiceState.Expired);
        WebReputationService service = Robolectric.buildService(WebReputationService.class).create().get();
        RequestResponse response = check(IWebReputation.Stub.asInterface(service.onBind(new Intent())), "http://news.example/");
        assertEquals(-8, response.status);
        assertEquals(5, response.result);
    }

    @Test
    public void blockedUrlOpensTheWarning() throws Exception {
        storeLicence(ServiceState.Valid);
        startReputation();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://harmful.example/login"))).setup().get();
        Intent warning = null;
        for (long end = System.currentTimeMillis() + 20000; warning == null && System.currentTimeMillis() < end; idle(50)) {
            warning = shadowOf(browser).getNextStartedActivity();
        }
        assertNotNull("no warning started", warning);
        assertEquals(BrowsingWarningActivityAOSP.class.getName(), warning.getComponent().getClassName());

        BrowsingWarningActivityAOSP shown = Robolectric.buildActivity(BrowsingWarningActivityAOSP.class, warning).setup().get();
        idle(0);
        DialogFragment dialog = (DialogFragment) shown.getSupportFragmentManager().findFragmentByTag("dialog.blocked");
        TextView text = dialog.requireView().findViewById(com.telteno.ms.R.id.fsms_dialog_browsing_blocked_warning);
        assertTrue(text.getText().toString(), text.getText().toString().contains("harmful.example/login"));
    }
}
