/*
 * Home screen that shows the device protection status, subscription status, last update date, a
 * profile panel and a navigation grid. The status line comes from walking statusHandlers in
 * priority order: the first DeviceStatusHandler whose matches returns true becomes
 * currentStatusHandler, and a tap on the header calls its navigate. onResume registers settings,
 * anti-theft and subscription listeners, and onDestroyView removes them. Their callbacks send
 * message codes 39 to 41, and handleMessage turns each code into a view refresh. Pull-to-refresh
 * and a software-update intent extra both start UpdateHelperActivity with request code 87; the
 * result is kept in updateResult, survives recreation through the saved state, and is reported
 * through message 42.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.cosmos.CosmosManager;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.pagenavigation.GridItemView;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.ms.ui.pagenavigation.NavigationGridManager;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;
import app.scan.InfectionMonitor;
import app.scan.ActivationState;
import app.scan.NotificationHelper;
import app.scan.NotificationIntents;
import app.scan.SafeLoginLauncher;
import app.scan.ChangeListener;
import app.scan.SecureStorage;
import app.scan.SubscriptionInfo;
import app.scan.ProtectionManager;
import app.scan.FeatureFlag;
import app.scan.SubscriptionManager;

/** The home page. */
public class HomeFragment extends BaseFeatureView implements View.OnClickListener, ChangeListener,
                                                             SubscriptionManager.StateListener, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Icon and text of the status header; showDeviceStatus is the only method that writes them.
     */
    private ImageView                         statusIcon;
    private TextView                          statusText;
    /**
     * One button with two roles: onClick opens the sidegrade promotion when sidegradeEligible is
     * true, and otherwise runs the unsubscribe check.
     */
    private Button                            actionButton;
    private View                              headerView;
    private TextView                          subscriptionStatusText;
    private TextView                          lastUpdateText;
    /**
     * These three profile-panel views are looked up lazily, only in onResume's signed-in branch,
     * and nulled in onDestroyView, so onClick null-checks them before use.
     */
    private LinearLayout                      safeProfileHeader;
    private LinearLayout                      safeProfileDetails;
    private ImageView                         arrowImage;

    /**
     * Its spinner is stopped in onActivityResult once the updater started with request code 87
     * returns.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so onCreateView can
     * build the grid from its page navigator.
     */
    private MainActivity                      mainActivity;
    private NavigationGridManager             gridManager;

    /** Visual Device type */
    enum DeviceStatus
    {
        /**
         * Each value selects one icon resource in showDeviceStatus.
         */
        GREEN,
        YELLOW,
        RED
    };

    /**
     * Rebuilt in onAttach in descending priority; the order matters because the first handler that
     * matches wins.
     */
    private List<DeviceStatusHandler> statusHandlers;
    /**
     * Stays null when no handler before NORMAL matches, so a tap on the header then does nothing.
     */
    private DeviceStatusHandler       currentStatusHandler;

    /**
     * When true, onResume hides the subscription and profile panels, updateSidegradeState shows
     * the promotion header, and the action button opens SidegradePromoActivity.
     */
    private boolean                           sidegradeEligible = false;
    /**
     * Last updater result code; 142 is the reset value written after message 42 is handled without
     * a dialog and when the update error dialog is dismissed.
     */
    private int                                             updateResult = 142;
                            
    /**
     * A separate listener object is needed because this fragment's own onChanged casts every value
     * to ApplicationSettings.Key, while anti-theft settings deliver AntiTheftSettings.Key values.
     */
    private final AntiTheftSettingsChangedListener antiTheftListener = new AntiTheftSettingsChangedListener();
    
    /**
     * Class containing status information for the view.
     * Contains low-level logic for determining which icon to show in the status display.
     */
    enum DeviceStatusHandler
    {
        // Highest priority status
        EXPIRED 
        {
            // Enum constants are single shared instances, so these per-constant fields are shared
            // by every HomeFragment and hold only the result of the latest matches call.
            private boolean settingsFlag;
            private IPageNavigator.PageType pendingPage;
            
            @Override
            final boolean matches(final HomeFragment fragment)
            {
                // Reset first so that a target left by an earlier evaluation cannot leak into this
                // one.
                pendingPage = null;
                settingsFlag = false;
                
                Context context = fragment.getActivity();
                
                SubscriptionInfo subscription = SubscriptionManager.getInstance().getSubscriptionInfo();
                // Any one condition is enough: for example, daysRemaining() of -1 matches even
                // when the status itself is not Expired.
                boolean statusMatched = (subscription.daysRemaining() < 0
                                         || subscription.status == SubscriptionInfo.ActivationStatus.Expired
                                         || subscription.status == SubscriptionInfo.ActivationStatus.Undefined
                                         || subscription.status == SubscriptionInfo.ActivationStatus.Free);
                
                if (!statusMatched)
                {
                    // Subscription is active. This case doesn't match.
                    return false;
                }
                
                ActivationState.getInstance();
                // Free and non-free subscriptions get the same text; only the colour differs
                // below.
                final String statusText = context.getString(2131755713);
                if (subscription.status == SubscriptionInfo.ActivationStatus.Free)
                {
                    // A free subscription is shown as a warning, while expired or undefined ones
                    // are shown as an error.
                    fragment.showDeviceStatus(DeviceStatus.YELLOW, statusText);
                }
                else
                {
                    fragment.showDeviceStatus(DeviceStatus.RED, statusText);
                }
                
                // Only when isAccessGranted returns true is a target page stored; otherwise
                // pendingPage stays null and navigate opens no page.
                if (ActivationState.isAccessGranted(subscription, SubscriptionManager.getInstance().getServiceState()))
                {
                    // User needs to subscribe
                    pendingPage = IPageNavigator.PageType.SUBSCRIBE;
                }
                
                // Returning true even without a target page stops the lower-priority checks, so
                // their messages never replace this one.
                return true;
            }
            
            @Override
            final void navigate(final HomeFragment fragment)
            {
                // Uses the values left by the last matches call, so navigate is only meaningful
                // after updateSubscriptionStatus has run.
                if (pendingPage != null)
                {
                    fragment.mainActivity.pageNavigator.showPage(pendingPage);
                }
                else if (settingsFlag)
                {
                    final Context context = fragment.getActivity();
                    context.startActivity(NotificationIntents.getIntent(context, -20));
                }
            }
        },
        // Medium priority status
        ANTIVIRUS 
        {
            @Override
            final boolean matches(final HomeFragment fragment)
            {
                Context context = fragment.getActivity();
                // Settings store read below for the infection flag.
                SecureStorage settings = ApplicationSettings.isBatchEditing();
                
                // The switched-off check comes before the infection check, so a disabled antivirus
                // hides an infection warning; both show yellow.
                if (FeatureFlag.LicenseTier.current().isAllowed(context, FeatureFlag.ANTI_VIRUS)
                    && !FeatureFlag.ANTI_VIRUS.isActive(context))
                {
                    // Antivirus is not enabled
                    fragment.showDeviceStatus(DeviceStatus.YELLOW,
                                              context.getString(R.string.status_antivirus_is_switched_off));
                    return true;
                }
                
                // The stored infection flag alone selects this status, whatever the tracker counts
                // are.
                if (settings.getBoolean(ApplicationSettings.Key.INFECTION_STATUS))
                {
                    // Device is infected by virus
                    fragment.showDeviceStatus(DeviceStatus.YELLOW, context.getString(R.string.infected_title));
                    InfectionMonitor scanInfo = ProtectionManager.getInstance().tracker;
                    // Example: 2 infected plus 1 risky gives 3, so no notification is shown; with
                    // 0 and 0 the flag is set but nothing is tracked, so a notification is shown.
                    int infectionCount = scanInfo.infectedCount + scanInfo.riskyCount;
                    if (infectionCount <= 0)
                    {
                        // No tracked infections, so show the notification
                        NotificationHelper notificationHelper = new NotificationHelper(context);
                        // Passes an empty argument array to the notification helper.
                        notificationHelper.showNotification(-27, new Object[0]);
                    }
                    // Returns true whether or not the notification was shown.
                    return true;
                }
                
                return false;
            }
            
            @Override
            final void navigate(final HomeFragment fragment)
            {
                // Show the antivirus page
                fragment.mainActivity.pageNavigator.showPage(IPageNavigator.PageType.ANTI_VIRUS);
            }
        },
        // third priority status
        SAFE_BROWSER 
        {
            @Override
            final boolean matches(final HomeFragment fragment)
            {
                // All three conditions must hold, so an active parental control feature suppresses
                // the browsing-protection warning.
                Context context = fragment.getActivity();
                /* If Browsing Protection is not switched on, and is included
                 * in user subscription, show a note on the status bar
                 */
                if (FeatureFlag.LicenseTier.current().isAllowed(context, FeatureFlag.BROWSING_PROTECTION)
                    && !FeatureFlag.BROWSING_PROTECTION.isActive(context)
                    && !FeatureFlag.PARENTAL_CONTROL.isActive(context))
                {
                    // Same yellow level as the antivirus warnings; only the text differs.
                    fragment.showDeviceStatus(DeviceStatus.YELLOW,
                                              context.getString(R.string.status_browsing_protection_is_switched_off));
                    return true;
                }
                
                return false;
            }
            
            @Override
            final void navigate(final HomeFragment fragment)
            {
                // Opens the safe browser page when the header is tapped while this status is
                // current.
                fragment.mainActivity.pageNavigator.showPage(IPageNavigator.PageType.SAFE_BROWSER);
            }
        },
        // lowest status. no conditions checked. this is where every unmatched setting flows.
        NORMAL 
        {
            @Override
            final boolean matches(final HomeFragment fragment)
            {
                // Reached only when every handler above returned false, so the green status is
                // painted only in that case.
                Context context = fragment.getActivity();
                /* If everything's rosy, show a message to that effect instead */
                fragment.showDeviceStatus(DeviceStatus.GREEN, context.getString(R.string.status_everything_is_fine));
                // Returning false leaves currentStatusHandler null, so in the all-clear state a
                // tap on the header has no navigate target.
                return false; // Not selected as the current handler
            }
        };
        
        /**
         * Perform initial checks for a status.
         * Always give lowest priority latster in the list to make default status will catch everything.
         * @param fragment          Fragment containing views to perform statusing
         * @return              If true, this logic is active, otherwise look for next in row
         */
        abstract boolean matches(final HomeFragment fragment);
        
        /**
         * Navigate further as response for action pressed.
         */
        void navigate(final HomeFragment fragment)
        {
            // Empty representation
        }
    };

    public HomeFragment()
    {
        // Calls the ActivationState accessor when the fragment is constructed.
        ActivationState.getInstance();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflated without attaching, since the fragment host attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        UiHelper.readViewTag(view);

        // The status header, which is both the tap target for navigate and the view measured by
        // the layout listener below.
        headerView = view.findViewById(R.id.safe_device_status_view);

        // The fragment is the refresh listener, so a pull-to-refresh reaches onRefresh().
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refreshDescription);
        refreshLayout.setOnRefreshListener(this);

        // Restores the updater result stored by onSaveInstanceState under the same key.
        if (savedInstanceState != null)
        {
            updateResult = savedInstanceState.getInt("homefragment.update_result");
        }

        // Resize main panel with padding
        View statusPanel = view.findViewById(R.id.safe_device_status);
        // Captured here and changed later inside the layout listener, once the header has been
        // measured.
        final RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams)statusPanel.getLayoutParams();
        // Due to the status bar column's complexness, we have to use a listener to
        // calculate its height, otherwise, the view hasn't been set up
        final HomeFragment fragment = this;
        // The header height is unknown until the first layout pass, so the panel is sized in this
        // callback.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Wait for status row to be known, then proceed with layouting separator height constraints
                if (fragment.getActivity() != null && fragment.isAdded())
                {
                    // We only need one layout
                    fragment.headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The guard above skips the work if the fragment has been detached by the time
                    // layout happens.
                    final Resources resources = fragment.getResources();
                    final int statusPadding = resources.getDimensionPixelSize(R.dimen.home_status_margin);
                    final int separatorHeight = resources.getDimensionPixelSize(R.dimen.home_screen_status_separator_height);
                    // Example: a measured header of 120 px with a 16 px margin and a 2 px
                    // separator gives a panel height of 138 px.
                    headerParams.height = fragment.headerView.getMeasuredHeight() + statusPadding + separatorHeight;
                    // Reassigning the params makes the panel pick up the new height.
                    statusPanel.setLayoutParams(headerParams);
                }
            }
        });

        statusIcon = (ImageView)view.findViewById(R.id.status_icon);
        statusText = (TextView)view.findViewById(R.id.status_text);
        // The fragment handles every click itself and tells the views apart by id in onClick.
        headerView.setOnClickListener(this);

        actionButton = (Button)view.findViewById(R.id.main_action_btn);
        actionButton.setOnClickListener(this);

        subscriptionStatusText = (TextView)view.findViewById(R.id.subscription_status_text);
        lastUpdateText = (TextView)view.findViewById(R.id.last_update_text);

        ViewGroup navigationGrid = (ViewGroup)view.findViewById(R.id.page_navigation_grid);
        // Relies on mainActivity having been set in onAttach.
        gridManager = new NavigationGridManager(this.mainActivity, this.mainActivity.pageNavigator, navigationGrid);

        // Turns off view-bound adjustment for the title logo and the status icon only on API 23
        // and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ImageView titleLogo = (ImageView)view.findViewById(R.id.titlelogo);
            titleLogo.setAdjustViewBounds(false);
            statusIcon.setAdjustViewBounds(false);
        }
        
        return view;
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        this.mainActivity = (MainActivity)activity;
        // A fresh list on each attach, so handlers are never added twice.
        statusHandlers = new ArrayList<DeviceStatusHandler>();
        
        // In descending priority order
        statusHandlers.add(DeviceStatusHandler.EXPIRED); 
        statusHandlers.add(DeviceStatusHandler.ANTIVIRUS);
        statusHandlers.add(DeviceStatusHandler.SAFE_BROWSER); 
        statusHandlers.add(DeviceStatusHandler.NORMAL);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses the key that onCreateView reads back on recreation.
        outState.putInt("homefragment.update_result", updateResult);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 87 is the request code used both by the updater started in onResume and by onRefresh().
        if (requestCode == 87)
        {
            // Stops the pull-to-refresh spinner whichever path started the updater.
            refreshLayout.setRefreshing(false);
            updateResult = resultCode;
            // Show errors if any
            Message msg = handler.obtainMessage(42, requestCode, resultCode);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    
        // When parental control is enabled and the stored flag and batch-editing check both hold,
        // the parental rules are refreshed.
        if (FeatureFlag.PARENTAL_CONTROL.isEnabled(getContext()))
        {
            ParentalControlSettings parentalControlSettings = ParentalControlSettings.loadFromFile();
            boolean isLatestControlRulesForced = parentalControlSettings.getBoolean(ParentalControlSettings.Setting.IS_MS_PARENTAL_RULES_CLEARED_BY_BUG)
                                                                        .booleanValue();
            if (isLatestControlRulesForced && parentalControlSettings.isBatchEditing())
            {
                ProtectionService.refreshParentalRules();
            }
        }

        // Start listening for data settings changes
        ApplicationSettings.isBatchEditing().addListener(this);
        // These registrations are undone in onDestroyView.
        AntiTheftManager.getInstance().getSettings().addListener(antiTheftListener);
        SubscriptionManager.getInstance().addListener(this);

        // Set before the status text is filled by updateSubscriptionStatus.
        FeatureViewTitleTextSizeSetter.setStatusTitleSize(statusText);
        // Read latest data and display it
        updateSubscriptionStatus();
        updateLastUpdateDate();

        // Checks user profile choice
        View rootView = getView();
        SecureStorage settings = ApplicationSettings.isBatchEditing();
        // The adult and child profiles are each checked against their own sign-in flag below.
        boolean isAdultProfile = !settings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);

        // Three exclusive layouts: sidegrade hides all panels, a signed-in profile shows the
        // profile panel, and otherwise the subscription panel is shown.
        if (sidegradeEligible)
        {
            // unsubscribe button, go button in homepage
            rootView.findViewById(R.id.unsubscribe_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.subscription_panel).setVisibility(View.GONE);
            // user information panel
            rootView.findViewById(R.id.safe_profile_panel_lay).setVisibility(View.GONE);
        }
        else if ((isAdultProfile && ApplicationSettings.isBatchEditing()
                                                       .getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING))
                      || (!isAdultProfile && settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL)))
        {
            // user information panel
            if (safeProfileHeader == null)
            {
                // The click listener is attached only on the first lookup, because later resumes
                // reuse the stored view.
                safeProfileHeader = (LinearLayout) rootView.findViewById(R.id.safe_profile_panel_lay);
                safeProfileHeader.setOnClickListener(this);
            }

            if (safeProfileDetails == null)
            {
                safeProfileDetails = (LinearLayout) rootView.findViewById(R.id.safe_user_profile_details);
                safeProfileDetails.setOnClickListener(this);
            }

            if (arrowImage == null)
            {
                arrowImage = (ImageView) rootView.findViewById(R.id.safe_profile_arrow);
            }

            // shows the panel.
            rootView.findViewById(R.id.safe_profile_panel_lay).setVisibility(View.VISIBLE);
            // hides the non-subscribed service layout
            rootView.findViewById(R.id.subscription_panel).setVisibility(View.GONE);
            rootView.findViewById(R.id.unsubscribe_layout).setVisibility(View.VISIBLE);

            String safeProfileName = ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_PROFILE_NAME);
            LayerDrawable selectedAvatarDrawable;

            // Reads the same child-profile key as isAdultProfile to pick the avatar and the
            // fallback name.
            if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD))
            {
                selectedAvatarDrawable = UiHelper.createLayeredDrawable(getResources(), R.drawable.profile_border_child,
                                                                        R.drawable.profile_child);
                // An empty or missing stored name falls back to the generic children label.
                if (TextUtils.isEmpty(safeProfileName))
                {
                    safeProfileName = getResources().getString(R.string.children);
                }
            }
            else
            {
                selectedAvatarDrawable = UiHelper.createLayeredDrawable(getResources(), R.drawable.profile_border_adult,
                                                                        R.drawable.profile_adult);
                if (TextUtils.isEmpty(safeProfileName))
                {
                    // The same fallback applies for the adult profile.
                    safeProfileName = getResources().getString(R.string.adults);
                }
            }

            // Puts the layered avatar built above into the profile icon.
            ImageView safeProfileImage = (ImageView) rootView.findViewById(R.id.safe_profile_icon);
            safeProfileImage.setImageDrawable(selectedAvatarDrawable);

            TextView safeProfileNameView = (TextView) rootView.findViewById(R.id.safe_profile_name_text);
            safeProfileNameView.setText(safeProfileName);
        }
        else
        {
            // No sidegrade and no signed-in profile, so the subscription panel is shown instead.
            rootView.findViewById(R.id.safe_profile_panel_lay).setVisibility(View.GONE);
            rootView.findViewById(R.id.subscription_panel).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.unsubscribe_layout).setVisibility(View.GONE);
        }

        // Rebinds the antivirus grid item's progress bar after the views are in place.
        updateScanProgress();
        
        // Start the updater if the activity intent asks for a software update
        Intent intent = getActivity().getIntent();
        // The flag is read from the activity intent, so it can trigger the updater on any resume
        // until it is removed.
        boolean updaterParameterIsSWUpdate = intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false);
        if (updaterParameterIsSWUpdate)
        {
            // consume the extra
            intent.removeExtra("intent_UpdaterParameterIsSWUpdate");
            // Storing the edited intent back makes later getIntent calls see it without the extra,
            // so the updater starts once.
            getActivity().setIntent(intent);
            
            Intent updaterIntent = new Intent(mainActivity, UpdateHelperActivity.class);
            // do not force subscription fullscreen
            updaterIntent.putExtra("updatehelper.subscription_force_fullscreen", false);
            // Its result arrives in onActivityResult under request code 87.
            startActivityForResult(updaterIntent, 87);
        }
    }

    private void updateScanProgress()
    {
        // Null until onCreateView has built the grid manager.
        if (gridManager != null)
        {
            // Bind to grid button refresher
            gridManager.refreshGrid();
            // The tag is built from the page type name, for example "GRID_ITEM_TAG_ANTI_VIRUS".
            GridItemView buttonView = (GridItemView)gridManager.container.findViewWithTag(
                    "GRID_ITEM_TAG_" + IPageNavigator.PageType.ANTI_VIRUS.toString());
            if (buttonView != null)
            {
                // Bind the progress bar to handler in use
                ProgressBar progress = (ProgressBar)buttonView.findViewById(R.id.scan_progress_bar);
                getResources();
                // Gives the bar a new scan progress drawable on each bind.
                progress.setProgressDrawable(new ScanProgressDrawable());
                ScanProgressHandler progressHandler = ProtectionManager.getInstance().getScanStateHandler().progressHandler;
                // A weak reference lets the shared scan handler update the bar without keeping the
                // view alive after it is destroyed.
                progressHandler.primaryProgressBar = new WeakReference<>(progress);
                progressHandler.refresh();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // Removes each listener that onResume added, so no callbacks reach a fragment without
        // views.
        SubscriptionManager.getInstance().removeListener(this);
        ApplicationSettings.isBatchEditing().removeListener(this);
        AntiTheftManager.getInstance().getSettings().removeListener(antiTheftListener);
        ScanProgressHandler progressHandler = ProtectionManager.getInstance().getScanStateHandler().progressHandler;
        // Clears the bar reference and refreshes, so the shared handler stops drawing into this
        // view.
        progressHandler.primaryProgressBar = new WeakReference<>(null);
        progressHandler.refresh();
        // Cleared so that the next onResume looks these views up again in the new view hierarchy.
        safeProfileHeader = null;
        safeProfileDetails = null;
        arrowImage = null;
        super.onDestroyView();
    }

    private void updateSubscriptionStatus()
    {

        // Not attached to an activity
        Activity activity = getActivity();
        // Returns early when detached, because the handlers below need getActivity() as a context.
        if (activity == null)
        {
            return;
        }

        if (subscriptionStatusText != null)
        {
            // Setup views
            SubscriptionStatusInfoProvider statusInfo = new SubscriptionStatusInfoProvider(
                                                                                            getActivity(),
                                                                                            SubscriptionStatusInfoProvider.SubscriptionStatusClient.HOME_VIEW);
            // Text and left icon both come from the provider built for the home view.
            subscriptionStatusText.setText(statusInfo.statusText);
            subscriptionStatusText.setCompoundDrawablesWithIntrinsicBounds(statusInfo.iconResId, 0, 0, 0);

        }

        // Runs before the handlers, so the sidegrade header and button text are set even when the
        // status changes.
        updateSidegradeState();
        
        // Select the first status handler that matches
            ListIterator<DeviceStatusHandler> iterator = statusHandlers.listIterator();
            // Reset so that a stale handler cannot stay current when nothing matches.
            currentStatusHandler = null;
            while (iterator.hasNext())
            {
                DeviceStatusHandler handler = iterator.next();
                // Each matches call may also repaint the status header, so only the handler that
                // returns true owns the final display.
                if (handler.matches(this))
                {
                    currentStatusHandler = handler;
                    break;
                }
            }
    }
    
    private void updateSidegradeState()
    {
        ActivationState.getInstance();
        // The header is found through the activity, but the title through this fragment's view.
        View payloadHeader = getActivity().findViewById(R.id.subscription_panel_header);
        TextView payloadTitle = (TextView)getView().findViewById(R.id.subscription_title);
        if (sidegradeEligible)
        {
            // Display status bar with message
            payloadTitle.setText(getString(R.string.status_shs4bi_promotion, getString(R.string.product_name_shs4bi)));

            // Populate send-off action button and making the panel visible
            payloadHeader.setVisibility(View.VISIBLE);
            actionButton.setText(getString(R.string.action_continue));
        }
        else
        {
            payloadHeader.setVisibility(View.GONE);
        }
    }

    private void updateLastUpdateDate()
    {
        if (lastUpdateText != null)
        {
            // Get the latest service update date
            Date lastUpdateDate = ApplicationSettings.isBatchEditing().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
            // A missing date or the epoch value both count as no valid update. For example, a
            // stored epoch date shows the fallback text with a red alert icon.
            boolean updateFailed = lastUpdateDate == null
                                    || ApplicationSettings.EPOCH.equals(lastUpdateDate);
            if (updateFailed)
            {
                // The update date was invalid, so notify users
                lastUpdateText.setText(String.format(getString(R.string.last_update_date_text),
                                                     getString(R.string.last_update_date_recent)));
                lastUpdateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_bar_alert_24dp_red, 0, 0, 0);
            }
            else
            {
                // The update date is formatted and shown OK
                DateFormat dateFormatter = DateFormat.getDateInstance();
                String updateDate = dateFormatter.format(lastUpdateDate);
                lastUpdateText.setText(String.format(getString(R.string.last_update_date_text), updateDate));
                lastUpdateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_bar_ok_24dp_green, 0, 0, 0);
            }
        }
    }

    /** one single onClick callback for all clickable views */
    @Override
    public void onClick(final View view)
    {
        // Clicks are routed by view id, because one listener serves every clickable view.
        if (view.getId() == actionButton.getId())
        {
            if (sidegradeEligible)
            {
                // Launch sidegrade screen
                Intent intent = new Intent(getContext(), SidegradePromoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else
            {
                // Without sidegrade, the same button runs the unsubscribe check.
                checkUnsubscribeDialog();
            }
        }
        else if (view.getId() == headerView.getId())
        {
            // Allow proceeding if header was selected
            if (currentStatusHandler != null)
            {
                // Delegates to whichever handler last matched; no action when none did.
                currentStatusHandler.navigate(this);
            }
        }
        else if (this.arrowImage != null && this.safeProfileHeader != null
                     && this.safeProfileDetails != null
                     && view.getId() == this.safeProfileHeader.getId())
        {
            // Toggles the details panel; the arrow is rotated to 90 degrees when collapsed and 270
            // degrees when expanded.
            if (this.safeProfileDetails.isShown())
            {
                this.safeProfileDetails.setVisibility(View.GONE);
                this.arrowImage.setRotation(90);
            }
            else
            {
                this.safeProfileDetails.setVisibility(View.VISIBLE);
                this.arrowImage.setRotation(270);
            }
        }
        else if (this.safeProfileDetails != null && view.getId() == this.safeProfileDetails.getId())
        {
            // Tapping the details first toggles them through the header's click path, then starts
            // the switch-user flow.
            this.safeProfileHeader.performClick();
            SafeLoginLauncher.startSwitchUser(getContext());
        }
    }

    // ChangeListener
    @Override
    public final void onChanged(final Object newValue)
    {
        // Every change value is cast to ApplicationSettings.Key, which is why anti-theft changes
        // go through a separate listener.
        ApplicationSettings.Key key = (ApplicationSettings.Key)newValue;
        switch (key)
        {
            // These four keys affect the status handlers, so they send the code whose
            // handleMessage case calls updateSubscriptionStatus.
            case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
            case ENABLE_BROWSING_PROTECTION:
            case SAFE_ACTIVATION_CODE:
            case INFECTION_STATUS:
                handler.sendEmptyMessage(39);
                break;
            // Only the date line depends on this key, so it sends the code that calls
            // updateLastUpdateDate.
            case LAST_UPDATE_DATE:
                handler.sendEmptyMessage(40);
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onStateChanged(final ServiceState newState, final SubscriptionInfo subscriptionInfo)
    {
        // Any subscription state change sends the code that refreshes both the status and the scan
        // progress grid.
        handler.sendEmptyMessage(41);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleMessage(final Message msg)
    {
        // Codes 39 to 42 are the ones sent by this fragment; anything else goes to the superclass.
        switch (msg.what)
        {
            case 39:
                updateSubscriptionStatus();
                break;
                
            case 40:
                updateLastUpdateDate();
                break;
                
            case 41:
                updateSubscriptionStatus();
                updateScanProgress();
                break;
                
            case 42:
            {
                int requestCode = msg.arg1;
                int resultCode = msg.arg2;
                // If the update was unsuccessful, offer the option of a remedy within the application
                if (resultCode == 0 || resultCode == 11 || resultCode == 12 || resultCode == 13)
                {
                    // Nothing to report for these results
                }
                else
                {
                    switch (resultCode)
                    {
                        // Both -1 and 1 are reported as success.
                        case -1:
                        case 1:
                            // Update was successful
                            UiHelper.showSubscriptionToast(getActivity(), R.string.toast_update_success);
                            TrackingHelper.getInstance().trackEvent(6, "manual", Boolean.TRUE);
                            break;
                            
                        case 10:
                            // There is no network connection, so inform the user about it
                            Toast.makeText(mainActivity, R.string.connection_error_msg, Toast.LENGTH_LONG)
                                 .show();
                            break;
                            
                        // Any other code opens the update error dialog, which createDialog builds
                        // from updateResult.
                        default:
                            // Prompt the user with an error dialog
                            showDialog("updates.update_error");
                            TrackingHelper.getInstance().trackEvent(6, "manual", Boolean.FALSE);
                            break;
                    }
                }
                // If a dialog opened, updateResult must survive until onDialogDismissed, because
                // the error dialog is built from it.
                if (currentDialog == null)
                {
                    // Reset result if no dialog was opened (the dialog will reset it on dismiss))
                    updateResult = 142;
                }
                break;
            }
            default:
                // Let the superclass handle the message
                return super.handleMessage(msg);
        }
        // True marks the message as handled here.
        return true;
    }

    /**
     * Forwards only anti-theft setting changes to the fragment's message handler.
     */
    class AntiTheftSettingsChangedListener implements ChangeListener
    {
        private AntiTheftSettingsChangedListener()
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onChanged(final Object newValue)
        {
            // Values arriving here are cast to AntiTheftSettings.Key.
            AntiTheftSettings.Key key = (AntiTheftSettings.Key)newValue;
            switch (key)
            {
                // Remote anti-theft affects the status, so it sends the same code as the
                // status-related application settings.
                case ENABLE_REMOTE_ANTITHEFT:
                    handler.sendEmptyMessage(39);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Request update routine thru intent.
     */
    @Override
    public final void onRefresh()
    {
        // Same launch as the software-update path in onResume, so both results arrive under
        // request code 87.
        Intent updaterIntent = new Intent(mainActivity, UpdateHelperActivity.class);
        // Do not force subscription fullscreen
        updaterIntent.putExtra("updatehelper.subscription_force_fullscreen", false);
        startActivityForResult(updaterIntent, 87);
        
        CosmosManager.getInstance();
        // Also schedules settings retrieval and push registration and records a tracking event,
        // without waiting for the updater.
        CosmosManager.scheduleSettingsRetrieval(false);
        TrackingHelper.getInstance().trackEvent(68, Boolean.FALSE, "manual update");
        CosmosManager.scheduleRegisterPnsId();
    }
    
    @Override
    protected final String createDialog(final String dialogTag)
    {
        // The update error dialog is built from the stored updateResult.
        if ("updates.update_error".equals(dialogTag))
        {
            // A dedicated error dialog for updates
            return UiHelper.createErrorDialog(updateResult, this, mainActivity,
                                              "updates.update_error");
        }
        else
        {
            // Let the super handle other dialogs
            return super.createDialog(dialogTag);
        }
    }
    
    @Override
    public final void onDialogDismissed(final int resultCode, final String dialogTag)
    {
        super.onDialogDismissed(resultCode, dialogTag);
        
        // Resets updateResult only for the update error dialog, finishing the deferral described
        // in handleMessage.
        if ("updates.update_error".equals(dialogTag))
        {
            // Clear error if the update error should be removed
            updateResult = 142;
        }
    }

    /** Shows the icon of the given device status along with the status text. */
    private void showDeviceStatus(final DeviceStatus status, final String text)
    {
        // Each status selects its own icon resource, and all three branches set the same text.
        if (status == DeviceStatus.RED)
        {
            statusIcon.setImageResource(2131165559);
            statusText.setText(text);
        }
        else if (status == DeviceStatus.YELLOW)
        {
            statusIcon.setImageResource(2131165573);
            statusText.setText(text);
        }
        else if (status == DeviceStatus.GREEN)
        {
            statusIcon.setImageResource(2131165554);
            statusText.setText(text);
        }
    }
    
    @Override
    protected final String getFeatureKey()
    {
        // Key that identifies this feature view to the base class.
        return "HomeFragment";
    }
    
    @Override
    public final String getScreenName()
    {
        // Screen name reported for this page.
        return "home";
    }
}
