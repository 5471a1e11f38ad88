/*
 * Shows the subscription screen: a title and status text derived from the current subscription, a
 * feature list trimmed by build-time boolean resources, and buy and upgrade buttons. Clicks and
 * callbacks become handler messages: 20 opens the key editor dialog, 10 launches
 * UpdateHelperActivity with the entered key under request code 127, 30 handles that activity's
 * result, and 40 refreshes the view after a subscription state change. Both buttons are disabled
 * while a dialog or purchase is pending and re-enabled when it is dismissed, cancelled or the
 * purchase operation starts. Three fields survive recreation through the saved-state bundle.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;

import app.scan.FeatureFlag;
import app.scan.ActivationState;
import app.scan.SubscriptionInfo;
import app.scan.SubscriptionManager;

public class UpgradeFragment extends BaseFeatureView implements View.OnClickListener, Handler.Callback, AppDialog.IDialogListener, SubscriptionManager.StateListener, IPurchaseOperationStartedListener {

    /**
     * Read once in onCreateView; together with the service state it decides whether updateButtons
     * shows the upgrade button.
     */
    private boolean hasPurchaseOptions;
    private View upgradeButton;
    private TextView buyButton;
    private TextView statusText;
    private TextView hintText;
    private TextView titleText;
    private TextView subtitleText;
    /**
     * True from launching UpdateHelperActivity in message 10 until onActivityResult sees request
     * code 127.
     */
    private boolean updaterStarted = false;
    /**
     * Set when the update helper returns -19, so that dismissing the error dialog reopens the key
     * editor instead of re-enabling the buttons.
     */
    private boolean relaunchEditor = false;
    /**
     * Result code the error dialog is built from; must be set before
     * showDialog("upgradeFrag.error_dialog") runs, and is reset to 1 on any other dialog
     * dismissal.
     */
    private int updateResult;

    @Override
    protected final String getFeatureKey() {
        return "UpgradeFragment";
    }

    @Override
    public final String getScreenName() {
        return "subscribe";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_upgrade, container, false);
        UiHelper.readViewTag(v);

        // Hide the status icons
        ImageView valid = (ImageView) v.findViewById(R.id.ImageViewValid);
        valid.setVisibility(View.GONE);
        ImageView caution = (ImageView) v.findViewById(R.id.ImageViewCaution);
        caution.setVisibility(View.GONE);

        titleText = (TextView) v.findViewById(R.id.textViewTitle);
        titleText.setText(R.string.label_your_subscription);

        // Clears every margin of the title, overriding whatever the layout file declares.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();
        mlp.setMargins(0, 0, 0, 0);

        TextView titleProtection = (TextView) v.findViewById(R.id.labelUpgradeTitlePart1);
        titleProtection.setText(getString(R.string.split_label_upgrade_title_part1, getString(R.string.product_name_family)));
        TextView titleRefill = (TextView) v.findViewById(R.id.labelUpgradeTitlePart2);
        ActivationState.getInstance();
        String keyFormatted = getString(R.string.static_subscription_key);
        titleRefill.setText(getString(R.string.split_label_upgrade_title_part2, keyFormatted));

        statusText = (TextView) v.findViewById(R.id.labelFeatureStatus);
        subtitleText = (TextView) v.findViewById(R.id.labelUpgradeSubtitle);

        // Hide the features that are not enabled in this build
        Resources res = getActivity().getResources();
        // Each feature label is hidden when its flag's boolean resource is false; the Finder
        // entry, when kept, also gets its purchase-option text filled with the product name.
        if (!res.getBoolean(FeatureFlag.ANTI_VIRUS.labelResId)) {
            v.findViewById(R.id.labelFeatureMobileSecurity).setVisibility(View.GONE);
        }
        if (!res.getBoolean(FeatureFlag.APPLICATION_PRIVACY.labelResId)) {
            v.findViewById(R.id.labelFeatureAppsList).setVisibility(View.GONE);
        }
        if (!res.getBoolean(FeatureFlag.BROWSING_PROTECTION.labelResId)) {
            v.findViewById(R.id.labelFeatureBrowsingProtection).setVisibility(View.GONE);
        }
        if (!res.getBoolean(FeatureFlag.BANKING_PROTECTION.labelResId)) {
            v.findViewById(R.id.labelFeatureBankingProtection).setVisibility(View.GONE);
        }
        if (!res.getBoolean(FeatureFlag.FINDER.labelResId)) {
            v.findViewById(R.id.labelFeatureFinder).setVisibility(View.GONE);
        } else {
            TextView poFinder = (TextView) v.findViewById(R.id.labelUpgradePurchaseOptionFinder);
            poFinder.setText(getString(R.string.label_upgrade_purchase_option_finder, getString(R.string.product_name_finder)));
        }
        if (!res.getBoolean(FeatureFlag.PARENTAL_CONTROL.labelResId)) {
            v.findViewById(R.id.labelFeatureParentalControl).setVisibility(View.GONE);
        }

        hasPurchaseOptions = UiHelper.hasEnterNewCodeOption(getResources());
        upgradeButton = v.findViewById(R.id.buttonUpgrade);
        upgradeButton.setOnClickListener(this);
        buyButton = (TextView) v.findViewById(R.id.buttonBuy);
        buyButton.setOnClickListener(this);
        hintText = (TextView) v.findViewById(R.id.textViewHint);

        // Only restored after recreation; on a fresh start the fields keep false, false and 0.
        if (savedInstanceState != null) {
            updaterStarted = savedInstanceState.getBoolean("upgradeFrag.updater_started");
            relaunchEditor = savedInstanceState.getBoolean("upgradeFrag.relaunch_editor");
            updateResult = savedInstanceState.getInt("upgradeFrag.update_result");
        }

        // Paired with removeListener in onDestroy; state changes arrive in onStateChanged.
        SubscriptionManager.getInstance().addListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After the superclass call the host activity is cast to IabActivityHelper.IIabWrapper and
        // started, so the hosting activity must implement that interface or a ClassCastException
        // is thrown.
        super.onViewCreated(view, savedInstanceState);
        ((IabActivityHelper.IIabWrapper) getActivity()).start();
    }

    @Override
    public void onResume() {
        super.onResume();

        FeatureViewTitleTextSizeSetter.setStatusTitleSize(titleText);

        refreshStatus();

        // While a dialog is open the buttons stay disabled; the dialog callbacks re-enable them
        // later.
        if (currentDialog == null && getActivity() != null) {
            buyButton.setEnabled(true);
            updateButtons();
            upgradeButton.setEnabled(true);
        }

        // The host must be MainActivity; the start-buy flag is removed before purchasing so a
        // later onResume does not start the purchase a second time.
        Bundle args = ((MainActivity) getActivity()).fragmentArguments;
        if (args != null) {

            if (args.getBoolean("UpgradeFragment.arg.start.buy", false)) {
                args.remove("UpgradeFragment.arg.start.buy");
                startPurchase();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreateView.
        outState.putBoolean("upgradeFrag.updater_started", updaterStarted);
        outState.putBoolean("upgradeFrag.relaunch_editor", relaunchEditor);
        outState.putInt("upgradeFrag.update_result", updateResult);
    }

    @Override
    public void onDestroyView() {
        // The wrapper is stopped only when the activity is really finishing, so a view rebuilt for
        // a configuration change keeps it running.
        if (getActivity().isFinishing()) {
            ((IabActivityHelper.IIabWrapper) getActivity()).stop();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        SubscriptionManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // result of the update helper started for activation
        if (requestCode == 127) {
            // Only the update helper's request code is handled; its request and result codes
            // travel as arg1 and arg2 of message 30 so the outcome is processed in handleMessage.
            updaterStarted = false;
            Message msg = handler.obtainMessage(30, requestCode, resultCode);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            // Both buttons are disabled first to block repeated taps; updateButtons runs between
            // the two calls to recompute their visibility.
            buyButton.setEnabled(false);
            updateButtons();
            upgradeButton.setEnabled(false);
        }

        if (v.getId() == upgradeButton.getId()) {
            Message msg = handler.obtainMessage(20);
            // arg1 = 1 marks a fresh activation, which makes message 20 reset AppDialog before
            // showing the editor.
            msg.arg1 = 1;
            handler.sendMessage(msg);
        } else if (v.getId() == buyButton.getId()) {
            startPurchase();
        }
    }

    /**
     * With two or more configured options a chooser dialog is shown; with exactly one it is run
     * directly; with none nothing happens.
     */
    private void startPurchase() {
        TrackingHelper.getInstance().trackEvent(19);

        ActivationState.getInstance();
        ArrayList<String> subOptions = UiHelper.getSubscriptionOptions(getResources(), false);
        if (subOptions.size() > 1) {
            // ask which buy link was pressed
            currentDialog = createDialog("upgradeFrag.purchase_type");
        } else if (!subOptions.isEmpty()) {
            // run the single link
            UiHelper.handleUpsellAction(subOptions.get(0), getActivity(), getActivity(), this);
        }
    }

    /**
     * Any dialog closing through this path gives the buttons back before the superclass dismisses
     * it.
     */
    @Override
    protected final void dismissCurrentDialog() {
        // Enable the buy / upgrade buttons again
        if (getActivity() != null) {
            buyButton.setEnabled(true);
            updateButtons();
            upgradeButton.setEnabled(true);
        }

        super.dismissCurrentDialog();
    }

    @Override
    public final void onDialogDismissed(int buttonId, String dialogTag) {
        // Button 2 on the key editor submits the typed key as message 10; every other dismissal
        // sets updateResult to 1 and either reopens the editor after a -19 result or re-enables
        // the buttons.
        if ("upgradeFrag.editor_dialog".equals(dialogTag) && buttonId == 2) {

            String subscriptionKey = AppDialog.getEditorContent();
            Bundle data = new Bundle();
            data.putString("upgradeFrag.subsKey", subscriptionKey);

            Message activateLicenceMsg = handler.obtainMessage(10);
            activateLicenceMsg.setData(data);
            handler.sendMessage(activateLicenceMsg);
        } else {
            updateResult = 1;
            if (relaunchEditor) {
                relaunchEditor = false;
                // Sent without arg1 = 1, so AppDialog.reset is skipped when the editor is
                // reopened.
                handler.sendEmptyMessage(20);
            } else if (getActivity() != null) {
                buyButton.setEnabled(true);
                updateButtons();
                upgradeButton.setEnabled(true);
            }
        }

        super.onDialogDismissed(buttonId, dialogTag);
    }

    @Override
    public final void onDialogCancelled(int buttonId, String dialogTag) {
        // buttonId indexes the same option list startPurchase counted, so the chooser's button
        // order must match that list; cancellations of other dialogs are ignored.
        if ("upgradeFrag.purchase_type".equals(dialogTag)) {
            dismissCurrentDialog();
            ArrayList<String> subscriptionlist = UiHelper.getSubscriptionOptions(getResources(), false);
            UiHelper.handleUpsellAction(subscriptionlist.get(buttonId), getActivity(), getActivity(), this); // open the selected purchase option
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 20: {
                // show the subscription key editor
                final boolean activating = msg.arg1 == 1;
                if (activating) {
                    AppDialog.reset();
                }

                // createDialog may return null; then no dialog callback will re-enable the
                // buttons, so it is done here.
                currentDialog = createDialog("upgradeFrag.editor_dialog");
                if (currentDialog == null && getActivity() != null) {
                    buyButton.setEnabled(true);
                    updateButtons();
                    upgradeButton.setEnabled(true);
                }
                return true;
            }
            case 10: {
                // activate the entered subscription key
                String subscriptionKey = msg.getData().getString("upgradeFrag.subsKey");
                // The key is normalised with formatActivationCode before it is handed to the
                // update helper.
                subscriptionKey = UiHelper.formatActivationCode(subscriptionKey);

                Intent updaterIntent = new Intent(getActivity(), UpdateHelperActivity.class);
                updaterIntent.putExtra("updatehelper.starting_dialog_code", 1);
                updaterIntent.putExtra("updatehelper.subscription_key", subscriptionKey);
                updaterIntent.putExtra("updatehelper.activation_type", 12);
                // Request code 127 matches the check in onActivityResult.
                getActivity().startActivityForResult(updaterIntent, 127);
                updaterStarted = true;
                return true;
            }
            case 30: {
                // the update helper has finished
                final int requestCode = msg.arg1;
                final int resultCode = msg.arg2;

                // -1 is Activity.RESULT_OK and 1 is also treated as success; 10 to 13 are ignored;
                // anything else shows the error dialog, e.g. -19 sets relaunchEditor and
                // updateResult to -19 before it appears.
                if (resultCode == -1 || resultCode == 1) {
                    UiHelper.showSubscriptionToast(getActivity(), R.string.main_purchase_success);
                    TrackingHelper.getInstance().trackEvent(6, "manual", true);
                } else if (resultCode == 10
                        || resultCode == 11
                        || resultCode == 12
                        || resultCode == 13) {
                    // nothing to do for these results
                } else {
                    relaunchEditor = resultCode == -19;
                    updateResult = resultCode;
                    showDialog("upgradeFrag.error_dialog");
                    TrackingHelper.getInstance().trackEvent(6, "manual", false);
                }
                return true;
            }
            case 40: {
                // the service state has changed
                refreshStatus();
                updateButtons();

                return true;
            }
        }

        return super.handleMessage(msg);
    }

    @Override
    protected final String createDialog(String dialogTag) {
        // Returns the tag of the dialog it shows, or whatever the superclass returns for other
        // tags.
        if (dialogTag.equals("upgradeFrag.editor_dialog")) {
            return AppDialog.showDialog(AppDialog.DIALOG_KEY_EDITOR, null, "upgradeFrag.editor_dialog", getActivity(), this);
        } else if (dialogTag.equals("upgradeFrag.purchase_type")) {
            return AppDialog.showDialog(307, null, "upgradeFrag.purchase_type", getActivity(), this);
        } else if (dialogTag.equals("upgradeFrag.error_dialog")) {
            return UiHelper.createErrorDialog(updateResult, this, getActivity(), "upgradeFrag.error_dialog");
        }

        return super.createDialog(dialogTag);
    }

    @Override
    public final void onStateChanged(ServiceState serviceState, SubscriptionInfo info) {
        // Posts message 40 instead of touching the views here, so the refresh runs on the
        // handler's thread.
        handler.sendEmptyMessage(40);
    }

    private void refreshStatus() {
        SubscriptionInfo subscriptionInfo = SubscriptionManager.getInstance().getSubscriptionInfo();

        boolean expiredFlag = subscriptionInfo.status == SubscriptionInfo.ActivationStatus.Expired;
        // Days are shown only when the status is neither Free nor Expired and daysLeft is 0 or
        // more; e.g. a Valid subscription with 30 days shows the text, one with -2 days hides it.
        long daysLeft = subscriptionInfo.daysRemaining();

        // Display days only for non-free and valid non-expired subscription
        if (subscriptionInfo.status != SubscriptionInfo.ActivationStatus.Free && daysLeft >= 0 && !expiredFlag) {
            statusText.setVisibility(View.VISIBLE);
            SubscriptionStatusInfoProvider statusInfo = new SubscriptionStatusInfoProvider(getActivity(),
                    SubscriptionStatusInfoProvider.SubscriptionStatusClient.UPGRADE_VIEW);
            statusText.setText(statusInfo.statusText);
        } else {
            statusText.setVisibility(View.GONE);
        }

        // The title reads "active" when either the service is Subscribed or the subscription
        // status is Valid; otherwise the subtitle is shown too.
        if ((SubscriptionManager.getInstance().getServiceState() == ServiceState.Subscribed)
                || (subscriptionInfo.status == SubscriptionInfo.ActivationStatus.Valid)) {

            titleText.setText(R.string.label_subscription_active);
            subtitleText.setVisibility(View.GONE);
        } else {
            titleText.setText(R.string.label_your_subscription);
            subtitleText.setVisibility(View.VISIBLE);
        }

        buyButton.setText(UiHelper.getBuyButtonText());

        // ARGB colours: red for an expired subscription, green for every other status.
        titleText.setTextColor(expiredFlag ? 0xFFFF0000 : 0xFF00BE5F);

        setupLinkHandling(titleText);
    }

    private void updateButtons() {

        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        ServiceState serviceState = subscriptionManager.getServiceState();
        SubscriptionInfo subscriptionInfo = subscriptionManager.getSubscriptionInfo();
        final boolean isValid = UiHelper.isPurchaseAllowed(subscriptionInfo, UiHelper.getSubscriptionOptions(getActivity().getResources(), false), serviceState, 3650);
        // The buy button is hidden whenever isPurchaseAllowed returns true.
        buyButton.setVisibility(isValid ? View.GONE : View.VISIBLE);
        upgradeButton.setVisibility(serviceState != ServiceState.Subscribed && hasPurchaseOptions ? View.VISIBLE : View.GONE);
        // A special button text is used as a trigger to hide the buy button
        if (buyButton.getText().toString().equals("Hide buy button")) {
            buyButton.setVisibility(View.GONE); //Hide buy button
            // The hint appears only when both buttons end up hidden; if the upgrade button is
            // still visible, the hint keeps its previous visibility.
            if (upgradeButton.getVisibility() != View.VISIBLE) {// no upgrade button either, so show a hint instead
                hintText.setText(getString(R.string.subscription_check_manual_updates, getString(R.string.button_activation_update_now)));
                hintText.setVisibility(View.VISIBLE);
            }
        } else {
            hintText.setVisibility(View.GONE);
        }
    }

    @Override
    protected final ClickableSpan createClickableSpan() {
        // The quick-tips link exists only when the status summary configuration contains the
        // marker string; otherwise null is returned.
        String[] array = getResources().getStringArray(R.array.xml_status_summary_configuration);
        boolean quickTipsAvail = false;
        for (String str : array) {
            if (str.equals("IS_SUBSCRIPTION_QUICKTIPS_VISIBLE")) {
                quickTipsAvail = true;
                break;
            }
        }
        if (quickTipsAvail) {
            return new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    // only the "enter new code" purchase type is offered
                    ArrayList<String> purchaseTypeList = UiHelper.getSubscriptionOptions(getResources(), true);
                    ArrayList<Integer> subsTypesList = new ArrayList<Integer>();

                    for (String subscriptionId : purchaseTypeList) {
                        if (subscriptionId.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE")) {
                            subsTypesList.add(R.string.quicktips_purchase_type_enter_code);
                        }
                    }
                    // pass the subscription types to the quick tips
                    Bundle bundle = new Bundle();
                    bundle.putIntegerArrayList("com.telteno.fsms.QuickTipsSubscriptionTypes", subsTypesList);
                    UiHelper.startQuickTips(getActivity(), 3, bundle);
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public final void onOperationStarted() {
        if (getActivity() != null) {
            buyButton.setEnabled(true);
            updateButtons();
            upgradeButton.setEnabled(true);
        }
    }

}
