/*
 * Lists unresolved infections read from the app's scan content provider and deletes them through
 * the scan service client. A cursor loader fills the adapter in onLoadFinished. When the query
 * returns no rows, it clears the stored infection flag and cancels notification -5, and an empty
 * list finishes the activity. Deletes start from the clear button for every listed item, or from
 * the detail dialog for one item. The registered scan callback records progress and errors in
 * package-private flags, and on completion DeleteCompleteReporter runs on the UI thread and reads
 * those flags to choose a toast and a review request.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.RateAndReviewRequestManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.InfectionDetailsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.scan.ChangeListener;
import app.scan.FeatureFlag;
import app.scan.IScanCallback;
import app.scan.NotificationHelper;
import app.scan.ProtectionManager;
import app.scan.ScanServiceClient;

/**
 * Lists the unresolved infections and lets the user delete them.
 */
public class AntiVirusInfectionListActivity extends BaseFullScreenActivity 
    implements View.OnClickListener, BaseDialog.DialogResultListener, AdapterView.OnItemClickListener,
    ChangeListener, LoaderManager.LoaderCallbacks {

    /**
     * These flags are package-private because DeleteCompleteReporter reads them after a
     * delete completes to choose the toast and the review request.
     */
    boolean scanFailed = false;
    /**
     * Holds the rows of the latest load. Its count drives the clear button, the back-key
     * confirmation and whether the activity finishes.
     */
    private InfectionListAdapter adapter;
    private Button clearButton;
    /**
     * The item behind the open detail dialog; it is saved across recreation and cleared once a
     * single delete has been sent.
     */
    private InfectedFile selectedInfection;
    public static final String DIALOG_INFECTION_DETAIL = "avila.infection_detail";
    public static final String DIALOG_PROGRESS_DELETE = "avila.progress.delete";
    static final String DIALOG_CONFIRM_CLOSE_ACTIVITY = "avila.confirm_leaving";
    private static final String SAVED_INSTANCE_INFECTION = "avila.detail_item_infection";
    static final String SAVED_INSTANCE_TOAST_SHOWN = "avila.toast_shown_already";
    boolean deleteInProgress = false;

    /**
     * Set once a delete toast is shown and saved in the instance state, so a recreated activity
     * does not repeat the toast; each new delete resets it.
     */
    boolean toastShown;

    /**
     * True for a delete started from the detail dialog; it suppresses the done toast.
     */
    boolean detailDeleted;
    boolean reviewPending = false;
    boolean deleteSucceeded = false;
    /**
     * Ensures the storage permission screen opens at most once until its result comes back.
     */
    private boolean storagePermissionRequested;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1;

    /**
     * The list sent by the last bulk delete, resent when the storage permission screen returns OK.
     */
    private List<InfectedFile> pendingDeleteList;

    /**
     * Registered in onCreate and unregistered in onDestroy. AIDL stub methods called from another
     * process run on binder threads, which is why completion is handed to runOnUiThread.
     */
    private final IScanCallback.Stub scanCallback  = new IScanCallback.Stub() {

        @Override
        public final void onItemDeleted(final int numberDeleted) {
            // Each deleted item clears the earlier failure and review marks and marks the delete
            // as running.
            scanFailed = false;
            deleteInProgress = true;
            reviewPending = false;
        }

        @Override
        public final void onDeleteComplete() {
            deleteInProgress = false;
            runOnUiThread(new DeleteCompleteReporter(AntiVirusInfectionListActivity.this));
        }

        @Override
        public final void onDeleteError(final String fileName, final int errorCode) {
            // Error 3 only marks a failure. Error 4 marks a failure and also opens the storage
            // permission screen, once until its result arrives. Any other code marks a review
            // request instead of a failure.
            if (3 == errorCode) {
                scanFailed = true;
            } else if (4 == errorCode) {
                scanFailed = true;
               if (!AntiVirusInfectionListActivity.this.storagePermissionRequested) {
                   final Intent permissionScreen = new Intent(MobileSecurityApplication.getInstance(),
                           AntiVirusStoragePermissionActivity.class);
                   startActivityForResult(permissionScreen, STORAGE_PERMISSION_REQUEST_CODE);
                   AntiVirusInfectionListActivity.this.storagePermissionRequested = true;
               }
            } else {
                reviewPending = true;
            }
        }
    };

    @Override
    public final void onChanged(Object key) {
        Key settingsKey = (Key) key;
        // A change to either scan setting cancels notification -5 and closes the list; other keys
        // are ignored.
        if (settingsKey == Key.VIRUS_SCAN_UPON_INSTALLATION || settingsKey == Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED) {
            // Scan settings changed: cancel the infection notification and close this activity
            NotificationHelper helper = new NotificationHelper(MobileSecurityApplication.getInstance());
            helper.notificationManager.cancel(-5);
            finish();
        }
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Columns follow the projection in onCreateLoader: c3 package name, c2 file path, c5
        // severity, c4 detection name, c8 application flag.
        Cursor cursor = (Cursor) data;
        // The adapter is cleared first, so each load replaces the rows instead of appending to
        // them.
        adapter.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String packageName = cursor.getString(0);
                    String filePath = cursor.getString(1);
                    int severity = cursor.getInt(2);
                    String detectionName = cursor.getString(3);
                    int applicationFlag = cursor.getInt(4);
                    InfectedFile file = new InfectedFile(filePath, packageName, detectionName, severity, applicationFlag);
                    adapter.add(file);
                    cursor.moveToNext();
                }
            } else {
                // No rows means nothing is unresolved, so the stored infection flag is written as
                // JSON false and the infection notification is cancelled.
                final ApplicationSettings settingsStore = ApplicationSettings.isBatchEditing();
                settingsStore.storeValue(Key.INFECTION_STATUS, settingsStore.gson.toJson(Boolean.FALSE, boolean.class));
                final NotificationHelper notifications = new NotificationHelper(MobileSecurityApplication.getInstance());
                notifications.notificationManager.cancel(-5);
            }
        }
        // With items loaded, the clear button becomes usable; with none, the activity closes.
        if (adapter.getCount() > 0) {
            clearButton.setEnabled(true);
            adapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fsms_anti_virus_infection_list);
        clearButton = (Button) findViewById(R.id.AvClearButton);
        clearButton.setOnClickListener(this);
        clearButton.setEnabled(false);
        // The clear button stays disabled until the first load brings rows.
        adapter = new InfectionListAdapter(MobileSecurityApplication.getInstance());

        ListView list = (ListView) findViewById(R.id.AvListView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        View emptyView = findViewById(R.id.EmptyListText);
        list.setEmptyView(emptyView);

        // Restores the selected item for the detail dialog and whether the toast was already
        // shown.
        if (savedInstanceState != null) {
            selectedInfection = (InfectedFile) savedInstanceState.getParcelable(AntiVirusInfectionListActivity.SAVED_INSTANCE_INFECTION);
            toastShown = savedInstanceState.getBoolean(AntiVirusInfectionListActivity.SAVED_INSTANCE_TOAST_SHOWN, false);
        }
        

        ProtectionManager pManager = ProtectionManager.getInstance();
        // Registers the callback with the scan service client before the loader starts, so delete
        // events from this screen reach the flags below.
        if (pManager.featureController != null) {
            pManager.featureController.sendScanRequest(scanCallback, true);
        }
        getLoaderManager().initLoader(0, null, this);
        
    } // onCreate

    @Override
    public void onResume() {
        super.onResume();
        // The anti-virus feature may have been disabled meanwhile
        if (!FeatureFlag.ANTI_VIRUS.isActive(getApplicationContext())) {
            finish();
            return;
        }
        ApplicationSettings.isBatchEditing().addListener(this);
        // If the delete progress dialog is still up but the delete finished while the activity was
        // paused, the dialog is dismissed here. While the delete still runs, the clear button
        // stays disabled.
        if (DIALOG_PROGRESS_DELETE.equals(dialogTag)) {
            if (!deleteInProgress) {
                dismissDialog();
                clearButton.setEnabled(adapter.getCount() > 0);
            } else {
                clearButton.setEnabled(false); 
            }
        } else {
            clearButton.setEnabled(adapter.getCount() > 0);
        }
    } // onResume

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Pressing back with items left asks for confirmation; onDialogDismissed finishes only for
        // dialog type 2.
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter.getCount() > 0) {
            showDialog(DIALOG_CONFIRM_CLOSE_ACTIVITY);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedInfection != null) {
            outState.putParcelable(AntiVirusInfectionListActivity.SAVED_INSTANCE_INFECTION, selectedInfection);
        }
        outState.putBoolean(AntiVirusInfectionListActivity.SAVED_INSTANCE_TOAST_SHOWN, toastShown);
        
    }

    @Override
    public void onPause() {
        ApplicationSettings.isBatchEditing().removeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        ScanServiceClient pManager = ProtectionManager.getInstance().featureController;
        if (pManager != null) {
            // Unregisters the callback that onCreate registered.
            pManager.sendScanRequest(scanCallback, false);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (clearButton == v) {
            // Deletes every listed item. The notification is cancelled and the toast and detail
            // flags are reset so that DeleteCompleteReporter reports this bulk delete.
            showDialog(DIALOG_PROGRESS_DELETE);
            clearButton.setEnabled(false);

            NotificationHelper helper = new NotificationHelper(MobileSecurityApplication.getInstance());
            helper.notificationManager.cancel(-5);
            TrackingHelper.getInstance().trackEvent(21);
            toastShown = false;
            detailDeleted = false;
            ScanServiceClient pManager = ProtectionManager.getInstance().featureController;
            if (pManager != null) {
                List<InfectedFile> threats = new ArrayList<InfectedFile>();
                // Copies every adapter item; the same list is kept in pendingDeleteList so a
                // storage permission grant can resend it.
                for (int i = 0; i < adapter.getCount(); i++) {
                    threats.add(adapter.getItem(i));
                }
                // deleteSucceeded records whether reportInfectedFiles returned a positive number.
                deleteSucceeded = pManager.reportInfectedFiles(threats) > 0;
                pendingDeleteList = threats;
            }
            
        }
    } // onClick

    @Override
    public final void onDialogDismissed(final int DialogType, final String dialogName) {
        super.onDialogDismissed(DialogType, dialogName);
        if (DIALOG_CONFIRM_CLOSE_ACTIVITY.equals(dialogName)) {
            // Type 2 from the close confirmation finishes the activity; other types keep the list
            // open.
            if (DialogType == 2) {
                finish();
            }
        }
    }

    @Override
    public final void onDialogResult(final String source, final int action, final Bundle data) {
        // Only action -1 from the detail dialog with a selection deletes that single item.
        // detailDeleted suppresses the done toast in DeleteCompleteReporter.
        if (DIALOG_INFECTION_DETAIL.equals(source) && action == -1 && selectedInfection != null) {
            toastShown = false;
            detailDeleted = true;
            ScanServiceClient pManager = ProtectionManager.getInstance().featureController;
            if (pManager != null) {
                deleteSucceeded = pManager.reportInfectedFiles(Collections.singletonList(selectedInfection)) > 0;
            }
            selectedInfection = null;
        } else { // If nothing else happened above, make sure we re-enabled the clear button
            // Any other result, including other sources or other actions from the detail dialog,
            // re-enables the clear button when items are listed.
            clearButton.setEnabled(adapter.getCount() > 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        clearButton.setEnabled(false); // Don't allow us to wipe out list while inside the dialog
        selectedInfection = adapter.getItem(pos);
        showDialog(DIALOG_INFECTION_DETAIL);
    }



    /**
     * The detail dialog is shown directly through the fragment manager and null is returned, and
     * it is skipped when nothing is selected. The confirm and progress dialogs are built by
     * AppDialog and their result is returned.
     */
    @Override
    protected final String resolveDialog(final String dialogName) {
        if (DIALOG_INFECTION_DETAIL.equals(dialogName)) {
            if (selectedInfection != null) {
                final Bundle dialogArgs = new Bundle();
                dialogArgs.putParcelable("infectedFile", selectedInfection);
                dialogArgs.putString("infectedFileName", selectedInfection.fileName);

                final InfectionDetailsDialog details = InfectionDetailsDialog.newInstance(dialogArgs);
                details.show(getSupportFragmentManager(), DIALOG_INFECTION_DETAIL);
            }
        } else if (DIALOG_CONFIRM_CLOSE_ACTIVITY.equals(dialogName)) {
            return AppDialog.showDialog(201, null, DIALOG_CONFIRM_CLOSE_ACTIVITY,
                    this, this);
        } else if (DIALOG_PROGRESS_DELETE.equals(dialogName)) {
            return AppDialog.showDialog(4, null, DIALOG_PROGRESS_DELETE, this, this);
        }
        return null;
    }

    public final @Override String getScreenName() {
        return "antivirus_infection_list_activity";
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        Context context = MobileSecurityApplication.getInstance();
        String pkgName = context.getPackageName();
        // The content URI is built from the app's own package name plus the provider's infections
        // path.
        Uri uri = Uri.parse("content://" + pkgName + ".ScanContentProvider/infections");

        String[] projection = {"c3", "c2", "c5", "c4", "c8"};
        String selection = "c6 = ?";
        // Only rows whose c6 equals 0 are listed, and the sort clause also caps the result at 30
        // rows in descending c1 order.
        String[] selectionArgs = {Integer.toString(0)};
        String orderBy = "c1 DESC LIMIT 30";

        return new CursorLoader(context, uri, projection, selection, selectionArgs, orderBy);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // Only an OK result with a stored bulk list resends that list. In every case the
            // request flag is cleared, so a later error 4 can ask again.
            if (resultCode == Activity.RESULT_OK && this.pendingDeleteList != null) {
                ProtectionManager pManager = ProtectionManager.getInstance();
                if (pManager.featureController != null) {
                   deleteSucceeded = pManager.featureController.reportInfectedFiles(pendingDeleteList) > 0;
                }
            }
            this.storagePermissionRequested = false;
        }
    }

    /**
     * Posted to the UI thread by onDeleteComplete; it holds a direct reference to the activity
     * whose flags it reads.
     */
    static class DeleteCompleteReporter implements Runnable {

        private AntiVirusInfectionListActivity activity;

        DeleteCompleteReporter(AntiVirusInfectionListActivity activity)
        {
            this.activity = activity;
        }

        /**
         * Always dismisses the progress dialog and shows at most one toast per delete. The fail
         * toast appears when scanFailed is set. Otherwise the done toast appears only for a
         * clear-button delete whose deleteSucceeded is false. A pending review request is made
         * whether or not a toast appears.
         */
        @Override
        public void run() {
            this.activity.dismissDialog();
            if ((!this.activity.deleteInProgress) && (!this.activity.toastShown))
            {
                if (this.activity.scanFailed)
                {
                    Toast.makeText(this.activity, this.activity.getText(R.string.av_delete_list_fail), 1).show();
                    this.activity.toastShown = true;
                } else if ((!this.activity.detailDeleted) && (!this.activity.deleteSucceeded)) {
                    Toast.makeText(this.activity, this.activity.getText(R.string.av_delete_list_done), 1).show();
                    this.activity.toastShown = true;
                }
            }
            if (this.activity.reviewPending)
            {
                RateAndReviewRequestManager.requestReviewIfEligible();
            }
        }
    }
} // class
