/*
 * Hosts the main screen: it picks which feature page to show from the launch or new intent, keeps
 * the warning badges on the navigation pages current, and manages the in-app purchase helper
 * fragment. Settings listeners, a push receiver and a connectivity receiver are registered in
 * onResume and removed in onPause. They do no UI work themselves but post numbered messages to the
 * activity's Handler, and handleMessage dispatches those on the main looper. The isPaused and
 * pendingPageType fields link the lifecycle steps: a page change asked for while paused is stored
 * and applied in onResumeFragments, and startup dialogs flagged during intent resolution are shown
 * in onPostResume. The purchase helper is created by start, queried by setStartedListener, torn
 * down by stop and consulted first in onActivityResult.
 */
package com.telteno.ms.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.telteno.ms.engine.ApplicationStartupDialogType;
import com.telteno.ms.engine.ApplicationStartupDialogTypeProvider;
import com.telteno.ms.push.PushMessageProcessor;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.PushNotificationDialog;
import com.telteno.ms.ui.dialogs.RateAndReviewRequestDialogFragment;
import com.telteno.ms.ui.pagenavigation.IPageNavigator;
import com.telteno.ms.ui.pagenavigation.NavigationMenuManager;
import com.telteno.ms.ui.pagenavigation.PageNavigator;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.MissingResourceException;

import app.scan.ActivationState;
import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;
import androidx.fragment.app.DialogFragment;
import app.scan.BillingHelper;
import app.scan.ChangeListener;
import app.scan.ComponentHelper;
import app.scan.DeviceAdminHelper;
import app.scan.DeviceIdentifier;
import androidx.legacy.app.ActionBarDrawerToggle;
import app.scan.ExploitationProtectionController;
import app.scan.FeatureFlag;
import androidx.fragment.app.FragmentTransaction;
import app.scan.ProtectionManager;
import app.scan.PurchaseFragment;
import app.scan.SubscriptionInfo;
import app.scan.SubscriptionManager;
import androidx.fragment.app.FragmentManager;
import app.scan.TaskType;

/**
 * Main activity hosting the feature pages and the navigation drawer.
 */
public class MainActivity extends TrackableActivity implements SubscriptionManager.StateListener, ChangeListener, Handler.Callback, IabActivityHelper.IIabWrapper {
   /**
    * Shows pages and tracks currentPage, currentFragment and the per-page warning levels that the
    * message handler updates.
    */
   public PageNavigator pageNavigator;
   /**
    * Created in onCreate only when neither redirect fires, with this activity as its Callback, so
    * every posted code reaches handleMessage; it stays null otherwise, which is why onPostResume
    * and onDestroy check it.
    */
   Handler handler;
   /**
    * Restored from saved state or started as an empty bundle, and written back unchanged in
    * onSaveInstanceState.
    */
   Bundle fragmentArguments = null;
   /**
    * Read in onResumeFragments to refresh the resumed feature view once, then cleared;
    * resolvePageTypeFromExtra also clears it.
    */
   private boolean safeHomePending;
   /**
    * Page to show when fragments next resume. It is set by onNewIntent and onStateChanged while
    * paused, and by onPause to the current page; onSaveInstanceState also persists it.
    */
   private IPageNavigator.PageType pendingPageType = null;
   /**
    * Starts true so that intents handled before the first onResume are deferred rather than shown
    * on a paused activity.
    */
   private boolean isPaused = true;
   /**
    * Holds the forwarded intent until message 7006 starts it, then is cleared so it launches once.
    */
   private Intent updateHelperIntent = null;
   private final IabActivityHelper iabHelper = new IabActivityHelper();
   /**
    * Set by resolvePageType and consumed once in onPostResume; onResume clears it when it
    * redirects instead.
    */
   private boolean showStartupDialog = false;
   /**
    * Non-null exactly while connectivityReceiver is registered, so onPause unregisters only a
    * registered receiver.
    */
   private IntentFilter connectivityFilter;
   private final AntiTheftSettingsChangedListener antiTheftListener = new AntiTheftSettingsChangedListener();
   private final ParentalControlSettingsChangedListener parentalControlListener = new ParentalControlSettingsChangedListener();
   /**
    * Null at first, so the first resume always clears the title text size cache, because the
    * looked-up language is never null.
    */
   private String currentLanguage;
   /**
    * Stays null when the layout has no drawer, and onOptionsItemSelected then skips it.
    */
   private ActionBarDrawerToggle drawerToggle;

   /**
    * Registered for PUSH_FOREGROUND only between onResume and onPause, so foreground pushes become
    * in-app dialogs instead of being passed on.
    */
   private final PushMessageProcessor pushProcessor = new PushMessageProcessor() {
      @Override
      public final boolean shouldAbort(Bundle bundle) {
         MainActivity activity;
         try {
            activity = MainActivity.this;
            // The parsed message travels as the message object so that code 7011 can build the
            // dialog on the main thread.
            PushNotificationMessage message = parseMessage(bundle);
            activity.handler.sendMessage(activity.handler.obtainMessage(7011, message));
         } catch (URISyntaxException e) {
         }

         // Returned whether or not parsing succeeded; on URISyntaxException nothing is posted.
         return true;
      }
   };

   /**
    * Any network change posts 7004, which rebinds the anti-virus page fragment and recomputes its
    * warning.
    */
   private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            MainActivity.this.handler.sendEmptyMessage(7004);
         }
      }
   };

   /**
    * Keys that affect the badges post 7000 to recompute them. FCM_CLIENT_ID posts 7010, which
    * reruns onStateChanged with null arguments. Every other key is ignored.
    */
   @Override
   public final void onChanged(Object changedKey) {
      switch((ApplicationSettings.Key)changedKey) {
         case INFECTION_STATUS:
         case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
         case ENABLE_BROWSING_PROTECTION:
         case AV_DATA_USAGE:
            this.handler.sendEmptyMessage(7000);
            return;
         case FCM_CLIENT_ID:
            this.handler.sendEmptyMessage(7010);
            break;
         default:
            break;
      }

   }

   public MainActivity() {
   }

   /**
    * When either redirect fires, nothing is initialised, so handler and pageNavigator stay null
    * for the rest of this instance.
    */
   @Override
   public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      if (!UiHelper.redirectToBackgroundWarningIfNeeded(this)) {
         if (!UiHelper.redirectToSetupIfNeeded(this)) {
            this.handler = new Handler(this);
            UiHelper.lockOrientationForTablet(this);
            this.setContentView(2131427446);
            this.pageNavigator = new PageNavigator(this);
            IPageNavigator.PageType pageType;
            if (savedState != null) {
               this.fragmentArguments = savedState.getBundle("fragment_arguments");
               // The ordinal was written by onSaveInstanceState, so this relies on the PageType
               // order staying the same between save and restore.
               pageType = IPageNavigator.PageType.values()[savedState.getInt("cur_page")];
            } else {
               this.fragmentArguments = new Bundle();
               // May return null, for example for a launch from history or an intent with no page
               // extras, and then no page is shown here.
               pageType = this.resolvePageType(this.getIntent());
               FragmentManager fragmentManager = this.getSupportFragmentManager();
               FragmentTransaction operation = fragmentManager.beginTransaction();
               // Added only on a fresh start, because on recreation the fragment manager restores
               // the existing menu fragment and adding it again would duplicate it.
               operation.add(2131231289, new NavigationMenuManager(), null);
               operation.commit();
            }

            ProtectionManager.getInstance().getScanStateHandler().hasActiveScan();
            if (pageType != null) {
               this.pageNavigator.showPage(pageType);
            }

         }
      }
   }

   /**
    * With a drawer, the toggle becomes the drawer listener and drives the home button. Without
    * one, the action bar home-as-up affordance is switched off.
    */
   @Override
   public void onPostCreate(Bundle savedState) {
      super.onPostCreate(savedState);
      DrawerLayout drawerLayout = (DrawerLayout)this.findViewById(2131231286);
      ActionBar actionBar;
      if (drawerLayout != null) {
         this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
         drawerLayout.setDrawerListener(this.drawerToggle);
         // Sync the drawer indicator with the current drawer state.
         this.drawerToggle.syncState();
      } else {
         actionBar = this.getActionBar();
         if (actionBar != null) {
            actionBar.setDisplayOptions(0, 2);
            actionBar.setDisplayHomeAsUpEnabled(false);
         }

      }
   }

   /**
    * Resolves a page in a fixed order. An explicit pagetype extra wins first. Otherwise the
    * boolean extras are tested in sequence, and only the first match acts. Some branches start
    * work or flag a startup dialog instead of choosing a page. One-shot extras are removed so that
    * a reused intent does not repeat them. Finally, an unavailable page is replaced by SUBSCRIBE
    * or HOME.
    */
   private IPageNavigator.PageType resolvePageType(Intent intent) {
      // Launched from the recent tasks list: keep the current page.
      if ((intent.getFlags() & 1048576) > 0) {
         return null;
      } else {
         boolean showAntiVirus;
         // The tap is tracked and its extra removed so each notification tap is counted once.
         if (intent.getParcelableExtra("intent_track_push_notification_tap") != null) {
            PushNotificationMessage message = (PushNotificationMessage)intent.getParcelableExtra("intent_track_push_notification_tap");
            TrackingHelper.getInstance().trackEvent(44, message.type, message.url, message.campaignId);
            intent.removeExtra("intent_track_push_notification_tap");
         }

         IPageNavigator.PageType pageType = this.resolvePageTypeFromExtra(intent);
         if (pageType == null) {
            // Reset here because only the push, started-by-user and stats branches set it again.
            this.showStartupDialog = false;
            // Either extra opens the anti-virus page, but only intent_scanning_ongoing is removed
            // afterwards.
            if (intent.getBooleanExtra("intent_scanning_ongoing", false) || intent.getBooleanExtra("intent_show_infections", false)) {
               showAntiVirus = true;
            } else {
               showAntiVirus = false;
            }

            if (showAntiVirus) {
               pageType = IPageNavigator.PageType.ANTI_VIRUS;
               intent.removeExtra("intent_scanning_ongoing");
            } else if (intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false)) {
               pageType = IPageNavigator.PageType.HOME;
            } else if (intent.getBooleanExtra("intent_start_scanning", false)) {
               ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
               intent.removeExtra("intent_start_scanning");
               FeatureFlag feature = FeatureFlag.ANTI_VIRUS;
               Context applicationContext = this.getApplicationContext();
               if (FeatureFlag.LicenseTier.current().isAllowed(applicationContext, feature) && !scanStateHandler.isScanning()) {
                  scanStateHandler.handler.sendEmptyMessage(501);
               }
            } else if (intent.getBooleanExtra("intent_show_upgrade_view", false)) {
               SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
               SubscriptionInfo subscriptionInfo = subscriptionManager.getSubscriptionInfo();
               ActivationState.getInstance();
               // Users with access granted see SUBSCRIBE; others fall back to HOME.
               if (ActivationState.isAccessGranted(subscriptionInfo, subscriptionManager.getServiceState())) {
                  pageType = IPageNavigator.PageType.SUBSCRIBE;
               } else {
                  pageType = IPageNavigator.PageType.HOME;
               }

               intent.removeExtra("intent_show_upgrade_view");
            } else if (intent.getBooleanExtra("intent_show_push_dialog", false)) {
               // While resumed, the dialog is shown at once. Otherwise it is marked pending with
               // the provider and left for onPostResume to pick through the startup dialog type.
               if (!this.isPaused) {
                  this.showPushNotificationDialog();
               } else {
                  ApplicationStartupDialogTypeProvider.setPushDialogPending(true);
                  this.showStartupDialog = true;
               }
            } else if (intent.getBooleanExtra("intent_show_finder", false)) {
               pageType = IPageNavigator.PageType.FINDER;
            } else if (intent.getBooleanExtra("intent_show_home", false)) {
               pageType = IPageNavigator.PageType.HOME;
            } else if (intent.getBooleanExtra("intent_show_pc", false)) {
               pageType = IPageNavigator.PageType.PARENTAL_CONTROL;
            } else if (intent.getBooleanExtra("intent_purchase_error", false)) {
               pageType = IPageNavigator.PageType.SUBSCRIBE;
            } else if (intent.getBooleanExtra("intent_purchase_success", false)) {
               // Code 7005 opens UpdateHelperActivity with dialog code 3 after this method
               // returns.
               pageType = IPageNavigator.PageType.SUBSCRIBE;
               this.handler.sendEmptyMessage(7005);
            } else if (intent.getBooleanExtra("intent_forward_to_update_helper", false)) {
               // Removed before cloning so the copy cannot forward again; the clone keeps every
               // other extra and is launched from message 7006.
               intent.removeExtra("intent_forward_to_update_helper");
               this.updateHelperIntent = (Intent)intent.clone();
               this.updateHelperIntent.setClass(this, UpdateHelperActivity.class);
               this.handler.sendEmptyMessage(7006);
            } else if (intent.getBooleanExtra("intent_show_sb", false)) {
               pageType = IPageNavigator.PageType.SAFE_BROWSER;
            } else if (intent.getBooleanExtra("intent_app_started_by_user", false)) {
               intent.removeExtra("intent_app_started_by_user");
               this.showStartupDialog = true;
            } else if (intent.getBooleanExtra("intent_show_stats", false)) {
               this.showStartupDialog = true;
            }
         }

         // Stored so that getIntent, which showPushNotificationDialog reads, sees the intent with
         // its one-shot extras removed.
         this.setIntent(intent);
         // If the page fails the false availability check but passes the true one, and SUBSCRIBE
         // passes the false check, the user goes to SUBSCRIBE; every other failure goes to HOME.
         // So a FINDER request that fails the false check but passes the true one ends on
         // SUBSCRIBE when SUBSCRIBE passes its false check.
         if (pageType != null && !PageNavigator.isPageAvailable(this, pageType, false)) {
            if (PageNavigator.isPageAvailable(this, pageType, true) && PageNavigator.isPageAvailable(this, IPageNavigator.PageType.SUBSCRIBE, false)) {
               pageType = IPageNavigator.PageType.SUBSCRIBE;
            } else {
               pageType = IPageNavigator.PageType.HOME;
            }
         }

         return pageType;
      }
   }

   /**
    * The default of -1 lies outside the HOME-to-SETTINGS ordinal range and yields null. Index
    * values inside the range map by ordinal, and SAFE_HOME, STATISTICS, UNINSTALL, ABOUT, YOUNITED
    * and SETTINGS are all rewritten to HOME.
    */
   private IPageNavigator.PageType resolvePageTypeFromExtra(Intent intent) {
      int pageIndex = intent.getIntExtra("pagetype", -1);
      IPageNavigator.PageType pageType;
      if (pageIndex >= IPageNavigator.PageType.HOME.ordinal() && pageIndex <= IPageNavigator.PageType.SETTINGS.ordinal()) {
         pageType = IPageNavigator.PageType.values()[pageIndex];
         if (pageType == IPageNavigator.PageType.SAFE_HOME) {
            ActivationState.getInstance();
            this.safeHomePending = false;
            pageType = IPageNavigator.PageType.HOME;
         } else if (pageType == IPageNavigator.PageType.STATISTICS) {
            pageType = IPageNavigator.PageType.HOME;
            // STATISTICS and SETTINGS still open their own screens when available, while HOME is
            // shown underneath.
            if (PageNavigator.isPageAvailable(this, IPageNavigator.PageType.STATISTICS, true)) {
               UiHelper.openProtectionStatistics();
            }
         } else if (pageType == IPageNavigator.PageType.UNINSTALL) {
            pageType = IPageNavigator.PageType.HOME;
         } else if (pageType == IPageNavigator.PageType.ABOUT) {
            pageType = IPageNavigator.PageType.HOME;
         } else if (pageType == IPageNavigator.PageType.YOUNITED) {
            pageType = IPageNavigator.PageType.HOME;
         } else if (pageType == IPageNavigator.PageType.SETTINGS) {
            pageType = IPageNavigator.PageType.HOME;
            if (PageNavigator.isPageAvailable(this, IPageNavigator.PageType.SETTINGS, false)) {
               UiHelper.openSettings(this, false);
            }
         }
      } else {
         pageType = null;
      }

      return pageType;
   }

   /**
    * Pages from a new intent appear at once while resumed, or wait in pendingPageType for
    * onResumeFragments.
    */
   @Override
   public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      IPageNavigator.PageType pageType = this.resolvePageType(intent);
      if (pageType != null) {
         if (!this.isPaused) {
            this.pageNavigator.showPage(pageType);
         } else {
            this.pendingPageType = pageType;
         }

      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // Cleared before the redirect checks, so the push dialog branch treats the activity as
      // resumed from here on.
      this.isPaused = false;
      ComponentHelper.reportBackgroundState(this, "onResume");
      if (!this.isFinishing() && !UiHelper.redirectToBackgroundWarningIfNeeded(this) && !UiHelper.redirectToSetupIfNeeded(this)) {
         // On this early return nothing is registered. onPause then still removes the listeners,
         // but skips unregisterReceiver because connectivityFilter stays null.
         if (UiHelper.requestStartupPermissions(this)) {
            return;
         }

         // A child profile signed in to digital parenting starts the activation screen with
         // request 8000 when the loaded parental control settings fail their check;
         // onActivityResult sees that code.
         if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) && ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) && !ParentalControlSettings.loadFromFile().isBatchEditing()) {
            Intent activationIntent = new Intent(this.getApplicationContext(), DigitalParentingActivationActivity.class);
            this.startActivityForResult(activationIntent, 8000);
         }

         // Each registration here is undone in onPause, so listeners live only while the activity
         // is in the foreground.
         ApplicationSettings.isBatchEditing().addListener(this);
         AntiTheftManager.getInstance().getSettings().addListener(this.antiTheftListener);
         ExploitationProtectionController.getInstance();
         ExploitationProtectionController.getSettings().addListener(this.parentalControlListener);

         String language = "";
         try {
            // getISO3Language can throw MissingResourceException; the empty string is then
            // compared instead.
            language = Locale.getDefault().getISO3Language();
         } catch (MissingResourceException e) {
         }

         if (!language.equals(this.currentLanguage)) {
            this.currentLanguage = language;
            FeatureViewTitleTextSizeSetter.clearCache();
         }

         ProtectionManager.getInstance().registerReceiver(this, this.pushProcessor, TaskType.PUSH_FOREGROUND);
         this.connectivityFilter = new IntentFilter();
         this.connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
         this.registerReceiver(this.connectivityReceiver, this.connectivityFilter);
         return;
      }

      // Reached only when finishing or redirecting, so onPostResume does not show a startup dialog
      // on top of the redirect.
      this.showStartupDialog = false;
   }

   @Override
   public void onPostResume() {
      // Posting 7000 recomputes every badge after each resume; the null check covers instances
      // whose onCreate redirected.
      super.onPostResume();
      if (this.handler != null) {
         this.handler.sendEmptyMessage(7000);
      }

      ProtectionManager.getInstance().getScanStateHandler().setActivity(true, this);
      // The flag is cleared before use so the dialog is shown once per request.
      if (this.showStartupDialog) {
         this.showStartupDialog = false;
         // The provider picks a single dialog type. Home and Subscribe switch pages, Statistics
         // opens the statistics screen, the two dialog types show fragments, and the rest start
         // separate activities.
         ApplicationStartupDialogType dialogType = ApplicationStartupDialogTypeProvider.getStartupDialogType(this);
         Intent intent;
         switch(dialogType) {
         case Home:
            this.pageNavigator.showPage(IPageNavigator.PageType.HOME);
            break;
         case Subscribe:
            this.pageNavigator.showPage(IPageNavigator.PageType.SUBSCRIBE);
            break;
         case SafeLoginRequired:
            intent = new Intent(this, SafeLoginRequiredActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            break;
         case Statistics:
            UiHelper.openProtectionStatistics();
            break;
         case RateAndReviewRequest:
            (new RateAndReviewRequestDialogFragment()).show(this.getSupportFragmentManager(), null);
            break;
         case PushNotificationDialog:
            this.showPushNotificationDialog();
            break;
         case SidegradePromoDialog:
            intent = new Intent(this, SidegradePromoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            break;
         case EulaUpdated:
            intent = new Intent(this, EulaUpdatedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            break;
         default:
            break;
         }
      }

      // Cleared after every post-resume, so a pending push dialog flag never outlives the resume
      // it was meant for.
      ApplicationStartupDialogTypeProvider.setPushDialogPending(false);
   }

   /**
    * Pending pages are applied here rather than in onResume, because fragment transactions are
    * only reliable once the fragments have resumed. Since onPause stores the current page, each
    * resume re-shows it.
    */
   @Override
   public void onResumeFragments() {
      super.onResumeFragments();
      if (this.pendingPageType != null) {
         this.pageNavigator.showPage(this.pendingPageType);
         this.pendingPageType = null;
      }

      if (this.safeHomePending) {
         Fragment currentFragment = this.pageNavigator.currentFragment;
         if (currentFragment != null && currentFragment.isResumed()) {
            UiHelper.refreshFeatureView(currentFragment);
         }

         this.safeHomePending = false;
      }

   }

   /**
    * Back from any other page returns to HOME first; only on HOME does the default back behaviour
    * run. An IllegalStateException from it is swallowed.
    */
   @Override
   public void onBackPressed() {
      if (this.pageNavigator.currentPage != IPageNavigator.PageType.HOME) {
         this.pageNavigator.showPage(IPageNavigator.PageType.HOME);
      } else {
         try {
            super.onBackPressed();
         } catch (IllegalStateException e) {
            e.getMessage();
         }
      }

   }

   @Override
   public void onPause() {
      this.isPaused = true;
      if (this.pageNavigator != null) {
         // The page is remembered so that it is re-shown on resume and is what onSaveInstanceState
         // persists.
         this.pendingPageType = this.pageNavigator.currentPage;
      }

      ApplicationSettings.isBatchEditing().removeListener((ChangeListener)this);
      AntiTheftManager.getInstance().getSettings().removeListener(this.antiTheftListener);
      ExploitationProtectionController.getInstance();
      ExploitationProtectionController.getSettings().removeListener(this.parentalControlListener);
      ProtectionManager.getInstance().unregisterReceiver(this, TaskType.PUSH_FOREGROUND);
      // The filter is non-null only when onResume got as far as registering, so an early-returning
      // resume is not unregistered twice.
      if (this.connectivityFilter != null) {
         this.unregisterReceiver(this.connectivityReceiver);
         this.connectivityFilter = null;
      }

      super.onPause();
   }

   @Override
   public void onDestroy() {
      // Drops every queued message so that none runs against a destroyed activity.
      if (this.handler != null) {
         this.handler.removeCallbacksAndMessages(null);
      }

      ProtectionManager.getInstance().getScanStateHandler().setActivity(false, this);
      super.onDestroy();
   }

   /**
    * Any dialog of the current feature view is hidden before saving. The page written is
    * pendingPageType, which onPause sets to the current page, or HOME when it is unset.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      Fragment currentFragment = this.pageNavigator.currentFragment;
      boolean isFeatureView;
      if (currentFragment != null && BaseFeatureView.class.isAssignableFrom(currentFragment.getClass())) {
         isFeatureView = true;
      } else {
         isFeatureView = false;
      }

      if (isFeatureView) {
         BaseFeatureView featureView = (BaseFeatureView)currentFragment;
         featureView.hideCurrentDialog();
      }

      super.onSaveInstanceState(outState);
      IPageNavigator.PageType pageType;
      if (this.pendingPageType != null) {
         pageType = this.pendingPageType;
      } else {
         pageType = IPageNavigator.PageType.HOME;
      }

      outState.putInt("cur_page", pageType.ordinal());
      outState.putBundle("fragment_arguments", this.fragmentArguments);
   }

   /**
    * Anti-virus gets MEDIUM when the feature is disabled, the device is infected, a scan was
    * started but is not running, or no usable network exists. For example, with no infection, no
    * running scan and SCAN_STARTED true, the scan counts as interrupted and the badge is MEDIUM.
    */
   private void updateAntiVirusWarning() {
      boolean infected = ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.INFECTION_STATUS);
      boolean scanInterrupted;
      if (!ProtectionManager.getInstance().getScanStateHandler().isScanning() && ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.SCAN_STARTED)) {
         scanInterrupted = true;
      } else {
         scanInterrupted = false;
      }

      // The second argument is true unless AV_DATA_USAGE is 1, which changes how network
      // availability is judged.
      boolean networkAvailable = DeviceIdentifier.isNetworkAvailable(this, !(ApplicationSettings.isBatchEditing().getInt(ApplicationSettings.Key.AV_DATA_USAGE) == 1));
      boolean needsAttention;
      if (!FeatureFlag.ANTI_VIRUS.isEnabled(this) || infected || scanInterrupted || !networkAvailable) {
         needsAttention = true;
      } else {
         needsAttention = false;
      }

      this.pageNavigator.setWarningLevel(IPageNavigator.PageType.ANTI_VIRUS, needsAttention ? PageNavigator.PageWarningLevel.MEDIUM : PageNavigator.PageWarningLevel.NONE);
   }

   /**
    * While paused, only HOME is queued, replacing any earlier pending page. When resumed, the base
    * class runs first; then a current page that fails the true availability check is replaced by
    * HOME.
    */
   @Override
   public final void onStateChanged(ServiceState serviceState, SubscriptionInfo subscriptionInfo) {
      if (this.isPaused) {
         this.pendingPageType = IPageNavigator.PageType.HOME;
      } else {
         super.onStateChanged(serviceState, subscriptionInfo);
         if (!PageNavigator.isPageAvailable(this, this.pageNavigator.currentPage, true)) {
            this.pageNavigator.showPage(IPageNavigator.PageType.HOME);
         }

      }
   }

   @Override
   @SuppressLint({"DefaultLocale"})
   public boolean handleMessage(Message message) {
      Object[] logArgs = new Object[3];
      logArgs[0] = message.what;
      logArgs[1] = message.arg1;
      logArgs[2] = message.arg2;
      boolean needsAttention = false;
      switch(message.what) {
      case 7000:
         if (!this.isPaused) {
            // Evaluated as (both browsing protection and parental control disabled) or the safe
            // browser needs attention. For example, browsing on and parental control off with no
            // attention needed gives NONE.
            if (!FeatureFlag.BROWSING_PROTECTION.isEnabled(this) && !FeatureFlag.PARENTAL_CONTROL.isEnabled(this) || SafeBrowserFragment.needsAttention((Context)this)) {
               needsAttention = true;
            }

            PageNavigator navigator = this.pageNavigator;
            IPageNavigator.PageType pageType = IPageNavigator.PageType.SAFE_BROWSER;
            PageNavigator.PageWarningLevel warningLevel;
            if (needsAttention) {
               warningLevel = PageNavigator.PageWarningLevel.MEDIUM;
            } else {
               warningLevel = PageNavigator.PageWarningLevel.NONE;
            }

            navigator.setWarningLevel(pageType, warningLevel);
            this.updateAntiVirusWarning();
            // The finder page is flagged whenever device admin is not enabled.
            needsAttention = !DeviceAdminHelper.getInstance().isAdminEnabled();
            navigator = this.pageNavigator;
            pageType = IPageNavigator.PageType.FINDER;
            if (needsAttention) {
               warningLevel = PageNavigator.PageWarningLevel.MEDIUM;
            } else {
               warningLevel = PageNavigator.PageWarningLevel.NONE;
            }

            navigator.setWarningLevel(pageType, warningLevel);
            boolean isChildProfile = ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
            boolean signedInToRemoteAppControl = ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL);
            navigator = this.pageNavigator;
            pageType = IPageNavigator.PageType.PARENTAL_CONTROL;
            // The parental control page is flagged for a child profile not yet signed in to remote
            // app control.
            if (isChildProfile && !signedInToRemoteAppControl) {
               warningLevel = PageNavigator.PageWarningLevel.MEDIUM;
            } else {
               warningLevel = PageNavigator.PageWarningLevel.NONE;
            }

            navigator.setWarningLevel(pageType, warningLevel);
         }

         return true;
      case 7001:
      case 7002:
      case 7008:
      case 7009:
      default:
         return false;
      // After any refresh, 7000 is posted again only while resumed, so the badges follow scan
      // progress.
      case 7003:
         // The current view is refreshed only while a scan is active.
         if (ProtectionManager.getInstance().getScanStateHandler().hasActiveScan()) {
            ProtectionManager.getInstance().getScanStateHandler().refreshActivity();
         }

         if (!this.isPaused) {
            this.handler.sendEmptyMessage(7000);
         }

         return true;
      case 7004:
         if (!this.isPaused) {
            // The anti-virus page's fragment class is replaced with the one the scan state handler
            // reports; the fragment is swapped on screen only when that page is current.
            Class viewClass = ProtectionManager.getInstance().getScanStateHandler().getFragmentClass();
            PageNavigator navigator = this.pageNavigator;
            IPageNavigator.PageType pageType = IPageNavigator.PageType.ANTI_VIRUS;
            PageNavigator.PageItem pageItem = navigator.pageItems.get(pageType);
            pageItem.fragmentClass = viewClass;
            if (navigator.currentPage == pageType) {
               navigator.showFragment(pageItem.fragmentClass);
            }

            this.updateAntiVirusWarning();
         }

         return true;
      // Opens UpdateHelperActivity with dialog code 3; request code 0 is not singled out in
      // onActivityResult, so its result goes to the current fragment.
      case 7005:
         Intent updateIntent = new Intent(this, UpdateHelperActivity.class);
         updateIntent.putExtra("updatehelper.starting_dialog_code", 3);
         this.startActivityForResult(updateIntent, 0);
         return true;
      case 7006:
         // Cleared after launch so a repeated 7006 does nothing.
         if (this.updateHelperIntent != null) {
            this.startActivity(this.updateHelperIntent);
            this.updateHelperIntent = null;
         }

         return true;
      // Reruns the subscription state handling with null state and info.
      case 7010:
         this.onStateChanged(null, null);
         return true;
      case 7011:
         // newInstance may return null, and then no dialog is shown.
         DialogFragment dialog = PushNotificationDialog.newInstance((PushNotificationMessage)message.obj);
         if (dialog != null) {
            dialog.show(this.getSupportFragmentManager(), null);
         }

         return true;
      }
   }

   @Override
   @SuppressLint({"DefaultLocale"})
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      Object[] logArgs = new Object[2];
      boolean handled = false;
      logArgs[0] = requestCode;
      logArgs[1] = resultCode;
      super.onActivityResult(requestCode, resultCode, data);
      IabActivityHelper helper = this.iabHelper;
      if (UiHelper.hasInAppPurchaseOption(this.getResources()) && helper.hasHelperFragment(this.getSupportFragmentManager())) {
         PurchaseFragment purchaseFragment = helper.helperFragment;
         if (requestCode == 12345 && purchaseFragment.billing != null) {
            handled = purchaseFragment.state != PurchaseFragment.State.PURCHASING ? true : purchaseFragment.billing.handleActivityResult(requestCode, resultCode, data);
         }
      }

      if (!handled) {
         if (requestCode == 8000) {
            ActivationState.getInstance();
         }

         this.pageNavigator.currentFragment.onActivityResult(requestCode, resultCode, data);
      }

   }

   /**
    * The helper fragment found by its class-name tag, for example after recreation, is reused;
    * only when none exists is a new one created and added with container 0, so it has no view.
    */
   @Override
   public final void start() {
      IabActivityHelper helper = this.iabHelper;
      if (UiHelper.hasInAppPurchaseOption(this.getResources())) {
         FragmentManager fragmentManager = this.getSupportFragmentManager();
         helper.helperFragment = (PurchaseFragment)fragmentManager.findFragmentByTag(PurchaseFragment.class.getSimpleName());
         if (helper.helperFragment == null) {
            helper.helperFragment = PurchaseFragment.newInstance("https://iaps.sp.vendor.example/inapp/v1/app", "YOUR_IAP_APP_ID", BillingUIObserver.class, ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_USER_UUID));
            FragmentTransaction operation = fragmentManager.beginTransaction();
            operation.add(0, helper.helperFragment, PurchaseFragment.class.getSimpleName());
            operation.commit();
         }
      }

   }

   /**
    * Does nothing unless a helper fragment exists. Otherwise it disables billing when purchase is
    * not allowed, queries products with the built license JSON, and then notifies the listener
    * that the operation started.
    */
   @Override
   public final void setStartedListener(IPurchaseOperationStartedListener listener) {
      IabActivityHelper helper = this.iabHelper;
      if (UiHelper.hasInAppPurchaseOption(this.getResources()) && helper.hasHelperFragment(this.getSupportFragmentManager())) {
         SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
         ServiceState serviceState = subscriptionManager.getServiceState();
         boolean purchaseAllowed = UiHelper.isPurchaseAllowed(subscriptionManager.getSubscriptionInfo(), null, serviceState, 14);
         String licenseJson = IabActivityHelper.buildLicenseJson(this);
         PurchaseFragment purchaseFragment = helper.helperFragment;
         boolean purchaseDisabled = !purchaseAllowed;
         if (purchaseFragment.billing != null) {
            purchaseFragment.billing.purchaseDisabled = purchaseDisabled;
         }

         helper.helperFragment.queryProducts(licenseJson);
         if (listener != null) {
            listener.onOperationStarted();
         }

      } else {
         (new Object[1])[0] = helper.helperFragment;
      }
   }

   /**
    * Dismisses the purchase dialog and removes the fragment with commitAllowingStateLoss, so
    * teardown does not throw if state is already saved. It then unbinds the billing service,
    * resets the fragment to IDLE and drops it so that the next start builds a fresh one.
    */
   @Override
   public final void stop() {
      IabActivityHelper helper = this.iabHelper;
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      if (UiHelper.hasInAppPurchaseOption(this.getResources()) && helper.hasHelperFragment(fragmentManager)) {
         AppDialog.dismiss("iab_dialog_purchase", this);
         if (helper.helperFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(helper.helperFragment).commitAllowingStateLoss();
         }

         PurchaseFragment purchaseFragment = helper.helperFragment;
         if (purchaseFragment.billing != null) {
            BillingHelper billingHelper = purchaseFragment.billing;
            if (billingHelper.serviceConnection != null) {
               // Only a bound service with a context is unbound, but the connection and service
               // references are cleared in every case.
               if (billingHelper.context != null && billingHelper.serviceBound) {
                  billingHelper.context.unbindService(billingHelper.serviceConnection);
               }

               billingHelper.serviceBound = false;
               billingHelper.serviceConnection = null;
               billingHelper.service = null;
            }

            purchaseFragment.billing = null;
            purchaseFragment.state = PurchaseFragment.State.IDLE;
         }

         helper.helperFragment = null;
      }

   }

   /**
    * The drawer toggle gets the first chance. An unconsumed home item returns to HOME, and any
    * other item goes to the base class. Home always reports handled, even when already on HOME.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      item.getItemId();
      ActionBarDrawerToggle toggle = this.drawerToggle;
      // The home button toggles the navigation drawer.
      boolean handled = toggle != null && toggle.onOptionsItemSelected(item);

      if (!handled) {
         if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
         }

         if (this.pageNavigator.currentPage != IPageNavigator.PageType.HOME) {
            this.pageNavigator.showPage(IPageNavigator.PageType.HOME);
         }
      }

      return true;
   }

   /**
    * Reads the dialog data from the current intent, posts it as 7011 and removes both extras so
    * the same push is not shown twice. The pending flag is cleared even when no push extra was
    * present.
    */
   private void showPushNotificationDialog() {
      Intent intent = this.getIntent();
      if (intent.getBooleanExtra("intent_show_push_dialog", false)) {
         Bundle dialogData = intent.getBundleExtra("intent_push_dialog_data");

         try {
            PushNotificationMessage message = PushMessageProcessor.parseMessage(dialogData);
            this.handler.sendMessage(this.handler.obtainMessage(7011, message));
         } catch (URISyntaxException e) {
         }

         intent.removeExtra("intent_show_push_dialog");
         intent.removeExtra("intent_push_dialog_data");
      }

      ApplicationStartupDialogTypeProvider.setPushDialogPending(false);
   }

   /**
    * Fixed screen name reported to tracking for this activity.
    */
   @Override
   public final String getScreenName() {
      return "main_activity";
   }

   /**
    * Registered on the exploitation protection settings while resumed; only
    * PARENTAL_CONTROL_ENABLED changes trigger a badge refresh through 7000.
    */
   class ParentalControlSettingsChangedListener implements ChangeListener {
      private MainActivity activity;

      private ParentalControlSettingsChangedListener() {
         this.activity = MainActivity.this;
      }

      @Override
      public final void onChanged(Object changedKey) {
         if ((ParentalControlSettings.Setting)changedKey == ParentalControlSettings.Setting.PARENTAL_CONTROL_ENABLED) {
            this.activity.handler.sendEmptyMessage(7000);
         }
      }
   }

   /**
    * Registered on the anti-theft settings while resumed; only ENABLE_REMOTE_ANTITHEFT changes
    * post 7000, and every other key is ignored.
    */
   class AntiTheftSettingsChangedListener implements ChangeListener {
      private MainActivity activity;

      private AntiTheftSettingsChangedListener() {
         this.activity = MainActivity.this;
      }

      @Override
      public final void onChanged(Object changedKey) {
         switch((AntiTheftSettings.Key)changedKey) {
            case ENABLE_REMOTE_ANTITHEFT:
               this.activity.handler.sendEmptyMessage(7000);
               break;
            default:
               break;
         }
      }
   }
}
