/*
 * Exposes a one-row status summary and an uninstall trigger through a content provider. A query on
 * the "info" path builds a matrix cursor from the settings singleton, update information, package
 * version, device id, feature flags and subscription state. An insert carrying a true uninstall
 * flag, from a caller that passes the signature and package-prefix check, sends an ordered
 * broadcast whose final receiver requests uninstallation. Both paths override internal hooks of
 * GuardedContentProvider.
 */
package com.telteno.ms.settings;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;

import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.DateFormat;
import java.util.Date;

import app.scan.DeviceIdentifier;
import app.scan.FeatureFlag;
import app.scan.GuardedContentProvider;
import app.scan.ProtectionManager;
import app.scan.ScanServiceClient;
import app.scan.SubscriptionInfo;
import app.scan.SubscriptionManager;

/**
 * This class provides access to basic application information -
 * it uses own public resource locator
 */

public class ApplicationInfoProvider extends GuardedContentProvider {

    /**
     * Maps only the "info" path under the provider authority to code 1. Any other uri yields
     * NO_MATCH, so queryInternal returns null for it.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.telteno.ms.dc.ms.settings.applicationinfoprovider", "info", 1);
    }

    /**
     * The column order must match the order of values in the row that queryInternal builds.
     */
    private final String[] columns = new String[] {
            "UNIQUE_ID", "EXPIRATION_DATE", "LAST_UPDATE_CHECK", "LAST_DATABASE_UPDATE",
            "APP_VERSION", "DB_VERSION", "APP_STATUS", "INFECTION_STATUS", "ACTIVATED",
            "ORDER_STATE"
    };

    @Override
    public final Cursor queryInternal(Uri uri) {
        MobileSecurityApplication app =
                (MobileSecurityApplication) MobileSecurityApplication.getInstance();
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case 1: {
                MatrixCursor matrixCursor = new MatrixCursor(columns);
                // Until the application is initialized, no settings, update information or feature
                // state is read.
                if (app == null || !app.isInitialized()) {
                    matrixCursor.addRow(new Object[]{null, null, null, null, null, null, null, null, null, null});
                    cursor = null;
                } else {
                    ApplicationSettings appsett = ApplicationSettings.isBatchEditing();
                    FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getInstance());
                    String appVersion = null;
                    try {
                        // A missing package entry leaves the version null instead of failing the
                        // whole query.
                        appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    String uniqueId = DeviceIdentifier.getDeviceId(app);
                    String expirationDate;
                    Date infoDate = info.getDate();
                    if (infoDate != null) {
                        // Dates use the default locale's date style, so the text changes with the
                        // device locale.
                        expirationDate = DateFormat.getDateInstance().format(infoDate);
                    } else {
                        expirationDate = null;
                    }
                    boolean infectionStatus = appsett.getBoolean(ApplicationSettings.Key.INFECTION_STATUS);
                    // Any version string other than empty, including null, counts as activated.
                    boolean activated = !"".equals(info.getVersionString());
                    ScanServiceClient client = ProtectionManager.getInstance().featureController;
                    // Without a feature controller, the DB_VERSION column is null.
                    String dbVersion = client != null ? client.getToken() : null;
                    String lastUpdateCheck;
                    Date date = appsett.getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
                    if (date != null) {
                        lastUpdateCheck = DateFormat.getDateInstance().format(date);
                    } else {
                        lastUpdateCheck = null;
                    }
                    SubscriptionInfo subscriptionInfo = SubscriptionManager.getInstance().getSubscriptionInfo();
                    // Browsing protection is reported as on when either its own flag or parental
                    // control is active.
                    boolean browsingProtection = FeatureFlag.BROWSING_PROTECTION.isActive(app)
                            || FeatureFlag.PARENTAL_CONTROL.isActive(app);
                    String state_deb;
                    // For example, with only antivirus and finder active this gives "AV:true
                    // AP:false BP:false SC:true PC:false".
                    state_deb = String.format("AV:%b AP:%b BP:%b SC:%b PC:%b",
                            FeatureFlag.ANTI_VIRUS.isActive(app),
                            FeatureFlag.APPLICATION_PRIVACY.isActive(app),
                            browsingProtection,
                            FeatureFlag.FINDER.isActive(app),
                            FeatureFlag.PARENTAL_CONTROL.isActive(app));

                    // LAST_DATABASE_UPDATE is always null here. ORDER_STATE holds the ordinal of
                    // the subscription status, so reordering that enum changes the number readers
                    // see.
                    matrixCursor.addRow(new Object[]{uniqueId, expirationDate, lastUpdateCheck, null, appVersion,
                            dbVersion, state_deb, infectionStatus, activated,
                            subscriptionInfo.status.ordinal()});
                    cursor = matrixCursor;
                }
            }
            break;
        }
        return cursor;
    }

    /**
     * Does no setup and reports success; all work happens per request.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public final Uri insertInternal(Uri uri, ContentValues values) {
        Uri retValue = null;
        String key = "fsms.action.uninstall.request";
        // Only a true value under the uninstall key acts; every other insert returns null.
        if (values.containsKey(key) && values.getAsBoolean(key)) {
            if (isCallerTrusted()) {
                Intent intent = new Intent("telteno.CustomBroadcastIntent.password_verification_success");
                intent.putExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false);
                // Because the broadcast is ordered, the receiver passed here runs last as the
                // result receiver, after any other receivers. It requests uninstallation only when
                // the intent action still matches.
                MobileSecurityApplication.getInstance().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("telteno.CustomBroadcastIntent.password_verification_success")) {
                            PackageUtility.requestUninstall(context);
                        }
                    }
                }, null, -1, null, null);
                // Returning the uri signals that the request was accepted; the uninstall itself
                // happens later, in the receiver.
                retValue = uri;
            }
        }
        return retValue;
    }

    /**
     * Requires the first package of the calling UID to share this app's signature and to start
     * with "com.telteno.ms". Any exception, such as an unknown UID, gives false.
     */
    private boolean isCallerTrusted() {
        // These defaults mean that any failure before both values are set ends in false.
        String callingApplicationPackageName = "";
        boolean signatureMatches = false;
        try {
            int uid = Binder.getCallingUid();
            PackageManager packageManager = getContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageManager.getPackagesForUid(uid)[0], PackageManager.GET_SIGNATURES);
            callingApplicationPackageName = packageInfo.packageName;
            // Compares the signatures of the calling uid with those of this process's uid.
            signatureMatches = packageManager.checkSignatures(uid, Process.myUid())
                    == PackageManager.SIGNATURE_MATCH;
        } catch (Exception e) {
        }
        return signatureMatches && callingApplicationPackageName.startsWith("com.telteno.ms");
    }
}
