package com.telteno.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;


import app.scan.ActivationState;
import app.scan.Version;
import com.telteno.ufo.util.FileUtility;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.File;

/**
 * Static helpers around the update package path stored under SOFTWARE_UPDATE_PACKAGE_PATH. An
 * empty stored string means no package is set.
 */
public final class SoftwareUpdatePackageUtility {

    private static String logTag = "SoftwareUpdatePackageUtility";

    /**
     * The path value is stored in the ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH.
     * If this key value is empty, the software update package path has not been set.
     *
     * @return Package path or empty string.
     */
    public static String getPackagePath() {
        return ApplicationSettings.isBatchEditing().getString(
                ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH);
    }

    /**
     * Compares the stored software update package with the expected package size from FSMS update
     * information. An existing package file is deleted from phone storage and the stored path is cleared.
     *
     * @param context Context of the activity.
     * @return always false.
     */
    public static boolean checkAndCleanPackage(Context context) {
        // Whatever the file holds, this leaves no stored package behind. The return value is
        // constant, so callers learn nothing from it.
        String currentSum;

        FsmsUpdateInformation fsmsInfo = FsmsUpdateInformation.getInstance(context);

        // The expected size is read from getTimeout(). It is an int compared against the long file
        // length below.
        int _PackageSize = fsmsInfo.getTimeout();
        Version.parse(fsmsInfo.getSettingValue9());

        String filePath = ApplicationSettings.isBatchEditing().getString(
                ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH);
        // Only a non-empty path that names a regular file is examined. A directory or a missing
        // file leaves the path stored.
        if (!filePath.equals("")) {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {

                long len = file.length();
                len = file.length();
                // The size comparison does not affect what follows. The file is deleted and the
                // path cleared whether the length matches or not.
                if (len == _PackageSize) {

                    ActivationState.getInstance();
                }

                new File(ApplicationSettings.isBatchEditing().getString(
                        ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH)).delete();

                ApplicationSettings.isBatchEditing().storeValue(
                        ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH, "");
            }
        }

        // Re-reads the path after the first pass. The delete-and-clear repeats only if the stored
        // path still names an existing regular file.
        currentSum = ApplicationSettings.isBatchEditing().getString(
                ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH);
        boolean updateFileExists = false;
        if (!currentSum.equals("")) {
            File file = new File(currentSum);
            updateFileExists = file.exists() && file.isFile();
        }

        if (updateFileExists) {
            new File(ApplicationSettings.isBatchEditing().getString(
                    ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH)).delete();
            ApplicationSettings.isBatchEditing().storeValue(
                    ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH, "");
        }

        return false;
    }

    /**
     * Checks system settings for allowing installation of unknown sources. Unknown source (3rd party) apps are
     * apps not downloaded from market.
     *
     * @param context - context of the activity.
     * @return true if unknown sources allowed. Otherwise false.
     */
    public static boolean isInstallNonMarketAppsAllowed(Context context) {

        // Defaults to 0 when the setting is absent. Any positive value counts as allowed.
        int state = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        boolean nonMarketAppAllowed = state > 0;

        return nonMarketAppAllowed;
    }

    /**
     * Validates URI for package installation request.
     * File must exist and filename length must be greater than zero.
     *
     * @param uri - file URI to be validated.
     * @return true if valid URI. Otherwise false.
     */
    public static boolean isValidPackageUri(Uri uri) {

        // A null URI, a null path, a missing file, a directory, or an empty file name all give
        // false.
        boolean validInstallRequest = false;

        if (uri != null) {

            String secondaryUri = uri.getPath();

            if (secondaryUri != null) {

                File packageFile = new File(secondaryUri);
                validInstallRequest = packageFile.exists() && packageFile.isFile();

                if (validInstallRequest) {

                    String packageFileName = packageFile.getName();
                    validInstallRequest = packageFileName.length() > 0;
                }
            }
        }

        return validInstallRequest;
    }

    /**
     * Deletes package file from storage
     */
    public static void deletePackageFile() {

        // The path is cleared even if the delete fails, because the delete result is ignored.
        // getPackagePath() returns an empty string afterwards.
        new File(ApplicationSettings.isBatchEditing().getString(
                ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH)).delete();

        ApplicationSettings.isBatchEditing().storeValue(
                ApplicationSettings.Key.SOFTWARE_UPDATE_PACKAGE_PATH, "");
    }

    /**
     * Installs package with given URI
     *
     * @param context  - context of the activity.
     * @param filePath - URI of the valid software update package
     */
    public static void installPackage(Context context, String filePath) {
        // A call made while an install is in progress is dropped without notice. The flag is set
        // before the activity starts and is cleared by InstallHelperActivity.
        if (!InstallHelperActivity.installInProgress) {


            InstallHelperActivity.installInProgress = true;

            // filePath is appended as an already-encoded path. Reserved characters must be
            // percent-encoded by the caller, and getPath() decodes them again.
            Uri fileUri = new Uri.Builder()
                    .scheme("file")
                    .appendEncodedPath(filePath)
                    .build();

            Intent startInstallActedIntent = new Intent(context, InstallHelperActivity.class);
            startInstallActedIntent.setData(fileUri);
            // NEW_TASK is required because the context may not be an Activity.
            startInstallActedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(startInstallActedIntent);
        }
    }

    /**
     * Installation helper activity which starts system package installer and observing installation result.
     * In case of failure, package file is deleted from storage.
     */
    public static class InstallHelperActivity extends Activity {

        /**
         * unknownSourcesAllowed holds the setting as it was at creation. installLaunched keeps
         * onResume from launching twice. launchedDirectly marks a launch that returns no result.
         */
        private volatile boolean unknownSourcesAllowed = false;
        private volatile boolean installLaunched = false;
        private volatile boolean launchedDirectly = false;
        private volatile boolean skipNextResume = false;
        private Uri packageUri;
        private static volatile boolean installInProgress = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent startIntent = getIntent();
            if (startIntent != null) {
                packageUri = startIntent.getData();
                // The snapshot lets onActivityResult detect that the user enabled unknown sources
                // while the installer was showing.
                unknownSourcesAllowed = isInstallNonMarketAppsAllowed(this);
            } else {
                installInProgress = false;
                deletePackageFile();
                finish();
            }
        }

        @Override
        protected void onResume() {
            super.onResume();

            // onResume runs after onCreate and again when the installer returns. Only the first
            // pass launches; later passes can only end the flow.
            if (!installLaunched) {
                if (isValidPackageUri(packageUri)) {

                    String filename = packageUri.getLastPathSegment();
                    if (FileUtility.isValidFileName(filename)) {

                        installLaunched = startPackageInstaller(packageUri);
                        if (!installLaunched) {
                            installInProgress = false;
                            deletePackageFile();
                            finish();
                        }

                    } else {

                        installInProgress = false;
                        deletePackageFile();
                        finish();
                    }
                } else {

                    installInProgress = false;
                    deletePackageFile();
                    finish();
                }
            } else {

                // in case launch was done without startActivityForResult, activity is finished here.
                if (skipNextResume) {
                    skipNextResume = false;
                } else if (launchedDirectly) {

                    installInProgress = false;
                    deletePackageFile();
                    finish();
                }
            }
        }

        @Override
        protected void onDestroy() {
            // Resetting here also covers destruction without finish(), so later installPackage
            // calls are not blocked.
            installInProgress = false;
            super.onDestroy();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 1111 must match the request code passed in startPackageInstaller.
            if (requestCode == 1111 &&
                    !unknownSourcesAllowed &&
                    isInstallNonMarketAppsAllowed(this)) {
                // unknown sources were not allowed when the activity started, but are allowed now.
                // no matter what was returned, we have to start installation with same package again.
                unknownSourcesAllowed = true;
                installLaunched = startPackageInstaller(this.packageUri);
                if (installLaunched) {
                    skipNextResume = true;
                    return;
                }
            }
            // Any other result, including a failed relaunch, ends the flow and discards the
            // package.
            installInProgress = false;
            deletePackageFile();
            finish();
        }

        private boolean startPackageInstaller(Uri uri) {
            boolean startMade = false;
            try {
                if (uri != null) {

                    String installerApp = "com.android.packageinstaller";
                    // From API level 24 the explicit component uses the other installer package. A
                    // missing component throws ActivityNotFoundException, which is caught and
                    // reported as false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        installerApp = "com.google.android.packageinstaller";
                    }

                    Intent startInstallIntent = new Intent(Intent.ACTION_VIEW);
                    ComponentName startTarget = new ComponentName(
                            installerApp,
                            "com.android.packageinstaller.PackageInstallerActivity");

                    startInstallIntent.setComponent(startTarget);
                    startInstallIntent.setDataAndType(
                            uri,
                            "application/vnd.android.package-archive");

                    // With unknown sources allowed, the installer starts without a result and
                    // onResume ends the flow on return. Otherwise NEW_TASK is left out, since a
                    // result request in a new task is cancelled at once.
                    if (isInstallNonMarketAppsAllowed(this)) {

                        launchedDirectly = true;
                        startInstallIntent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        this.startActivity(startInstallIntent);

                    } else {

                        startInstallIntent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        this.startActivityForResult(startInstallIntent, 1111);

                    }

                    // True only means a start was requested, not that installation succeeded.
                    startMade = true;
                }
            } catch (ActivityNotFoundException activityNotFoundException) {
            }

            return startMade;
        }
    }

    public static boolean isInstallHelperActive() {
        return InstallHelperActivity.installInProgress;
    }
}
