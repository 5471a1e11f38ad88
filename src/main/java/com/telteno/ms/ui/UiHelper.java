/*
 * Static helpers that the app's activities and fragments call to route startup, show error dialogs
 * and toasts, build subscription and purchase choices, fill URL and text placeholders, and open
 * links, stores, settings and statistics screens. Almost all state is read through shared
 * singletons: the application instance, the subscription manager's service state, secure settings
 * storage and the update information, so results depend on what those hold at call time. The
 * startup redirect methods finish the calling activity whenever they launch another screen and
 * signal that with a true result. The subscription option list drives both the buy button label
 * and the SMS confirmed labels.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telteno.browser.BrowserActivity;
import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.reputation.WebReputationManager;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import app.scan.ActivationCodeValidator;
import app.scan.PlatformUtils;
import app.scan.ActivationState;
import app.scan.DeviceIdentifier;
import app.scan.FeatureFlag;
import app.scan.ProtectionManager;
import app.scan.SecureStorage;
import app.scan.SubscriptionInfo;
import app.scan.SubscriptionManager;
import app.scan.UpstreamEvent;

public final class UiHelper {
   /**
    * Matches three groups of four upper-case letters or digits, each joined by an optional hyphen,
    * so both ABCD1234EF56 and ABCD-1234-EF56 match; the hyphenated form is 14 characters, the same
    * limit the LengthFilter below enforces.
    */
   public static final Pattern ACTIVATION_CODE_PATTERN = Pattern.compile("^[A-Z0-9]{4}-?[A-Z0-9]{4}-?[A-Z0-9]{4}$");
   /**
    * Filters run in array order: the character check, then the 14-character cap, then
    * upper-casing, so lower-case letters pass the first filter and are upper-cased last.
    */
   public static final InputFilter[] ACTIVATION_CODE_FILTERS = new InputFilter[]{new InputFilter() {
      // Returning null accepts the inserted text unchanged, while returning an empty string drops
      // the whole inserted chunk, so a single bad character in a paste rejects all of it.
      public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
         int index = start;

         do {
            if(index >= end) {
               source = null;
               break;
            }

            char c = source.charAt(index);
            // Character 45 is the hyphen; Character.isLetterOrDigit also accepts non-ASCII letters
            // and digits, which the pattern above would later reject.
            if(!Character.isLetterOrDigit(c) && c != 45) {
               source = "";
               break;
            }

            ++index;
         } while(true);

         return source;
      }
   }, new InputFilter.LengthFilter(14), new InputFilter.AllCaps()};

   /**
    * Returns true when either screen dimension is under 550 dp, so a 360 by 640 dp screen gives
    * true and an 800 by 1280 dp screen gives false; a device reporting the TV feature always gives
    * false, whatever its size.
    */
   public static boolean isTablet(Activity activity) {
      boolean result;
      if(activity.getPackageManager().hasSystemFeature("com.google.android.tv")) {
         result = false;
      } else {
         DisplayMetrics metrics = new DisplayMetrics();
         activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
         // Pixels are divided by density to get dp, so a 1080-pixel width at density 3.0 is 360
         // dp.
         float widthDp = (float)metrics.widthPixels / metrics.density;
         float heightDp = (float)metrics.heightPixels / metrics.density;
         result = widthDp < 550.0F || heightDp < 550.0F;
      }

      return result;
   }

   public static void readViewTag(View view) {
      if(view.getTag() != null) {
         view.getTag();
      }

   }

   public static void lockOrientationForTablet(Activity activity) {
      // Locks orientation only when isTablet returns true, which follows the screen-size rule
      // above and not the method name.
      if(isTablet(activity)) {
         activity.setRequestedOrientation(7);
      }

   }

   public static void lockOrientation(Activity activity) {
      activity.setRequestedOrientation(14);
   }

   /**
    * A true result means another screen was started and this activity has already been finished;
    * false means the caller may continue with its own setup.
    */
   public static boolean redirectToSetupIfNeeded(Activity activity) {
      MobileSecurityApplication application = (MobileSecurityApplication)activity.getApplicationContext();
      boolean needsSplash;
      if(application.isInitialized()) {
         FsmsUpdateInformation information = FsmsUpdateInformation.getInstance(application);
         String safeCode = ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE);
         // A stored activation code that differs from the update information's value counts as
         // changed and sends the user back to the splash screen; a null stored code never counts
         // as changed.
         boolean codeChanged = safeCode != null && !safeCode.equals(information.getSettingValue13());
         // The EULA check runs only once the code is unchanged and the service state is known, so
         // the splash screen takes priority over the EULA screen.
         if(!codeChanged && information.getServiceState() != ServiceState.Undefined) {
            if(!ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED)) {
               // Started from the application context and not the activity, then the activity
               // finishes immediately so the user cannot return to it with Back.
               activity.startActivity(new Intent(MobileSecurityApplication.getInstance(), EulaActivity.class));
               activity.finish();
               return true;
            }

            needsSplash = false;
         } else {
            needsSplash = true;
         }
      } else {
         needsSplash = true;
      }

      if(needsSplash) {
         activity.startActivity(new Intent(activity, SplashScreenActivity.class));
         activity.finish();
         return true;
      }

      return false;
   }

   /**
    * Shows the warning either when the OS reports background restriction (checked only on API 28
    * and later) or when the heartbeat value exceeds 48 hours and the device has been up longer
    * than that value.
    */
   static boolean redirectToBackgroundWarningIfNeeded(Activity activity) {
      Context context = MobileSecurityApplication.getInstance();
      boolean notRestricted;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         notRestricted = !PlatformUtils.isBackgroundRestricted((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).booleanValue();
      } else {
         notRestricted = true;
      }

      // 172800000 ms is 48 hours. Example: a 50-hour heartbeat value with 10 hours of uptime
      // returns false, because the device may simply have rebooted; with 60 hours of uptime the
      // warning opens.
      if(notRestricted && (TrackingHelper.getTimeSinceLastHeartbeat() <= 172800000L || SystemClock.uptimeMillis() <= TrackingHelper.getTimeSinceLastHeartbeat())) {
         return false;
      }

      activity.startActivity(new Intent(activity, BackgroundRestrictionWarningActivity.class));
      activity.finish();
      return true;
   }

   public static boolean requestStartupPermissions(Activity activity) {
      boolean requested;
      // Starts the permission screen only if at least one STARTUP-category permission is missing,
      // and sends the category as its ordinal, so the receiver must map the ordinal back to the
      // enum.
      if(RuntimePermissionCategory.STARTUP.hasMissingPermissions((Context)activity)) {
         Intent intent = new Intent(activity, RuntimePermissionsActivity.class);
         intent.putExtra("permission_query_category", RuntimePermissionCategory.STARTUP.ordinal());
         // The result comes back to the calling activity's onActivityResult under request code
         // 48711, so that activity must handle that code.
         activity.startActivityForResult(intent, 48711);
         requested = true;
      } else {
         requested = false;
      }

      return requested;
   }

   /**
    * Maps an error code to a message, shows a dialog of type 106 with a fixed title, and returns
    * the dialog's tag from AppDialog; codes that map to no message show nothing and return null.
    */
   public static String showErrorDialog(int errorCode, AppDialog.IDialogListener listener, FragmentActivity activity, String tag) {
      String message;
      label80: {
         String text;
         switch(errorCode) {
         case -29:
            text = activity.getString(2131755569, new Object[]{"Acme Guard"});
            break;
         case -28:
         case -21:
         case -8:
         case -6:
            // These codes share one of two messages, chosen by whether the subscription service
            // state is still Undefined.
            if(SubscriptionManager.getInstance().getServiceState() != ServiceState.Undefined) {
               text = activity.getString(2131755577);
            } else {
               text = activity.getString(2131755766);
            }
            break;
         case -27:
            text = activity.getString(2131755432);
            break;
         case -26:
            text = activity.getString(2131755515);
            break;
         case -25:
         case -18:
         case -17:
         case -12:
         case -10:
         case -9:
         case -7:
         case -5:
            text = activity.getString(2131755211);
            break;
         case -23:
            text = activity.getString(2131755516);
            break;
         case -22:
            text = activity.getString(2131755184);
            break;
         case -20:
            text = activity.getString(2131755183);
            break;
         case -19:
            text = activity.getString(2131755718);
            break;
         case -14:
            text = activity.getString(2131755694);
            break;
         case -13:
            text = activity.getString(2131755228);
            break;
         case -11:
         // Codes -11, -1 and 1 break out of the labelled block with a null message, so no dialog
         // is shown for them.
         case -1:
         case 1:
            message = null;
            break label80;
         case -4:
            text = activity.getString(2131755690);
            break;
         case -3:
            text = activity.getString(2131755433);
            break;
         case -2:
            text = activity.getString(2131755645);
            break;
         default:
            // Any code not listed, including new ones, falls back to a generic message, so it
            // still produces a dialog.
            text = activity.getString(2131755431);
         }

         message = text;
      }

      // TextUtils.isEmpty covers both null and an empty resolved string, so an empty resource also
      // suppresses the dialog.
      if(!TextUtils.isEmpty(message)) {
         Bundle bundle = new Bundle();
         bundle.putString("title", activity.getString(2131755312));
         bundle.putString("message", message);
         tag = AppDialog.showDialog(106, bundle, tag, activity, listener);
      } else {
         tag = null;
      }

      return tag;
   }

   /**
    * Identical to showErrorDialog; it only forwards its arguments.
    */
   public static String createErrorDialog(int errorCode, AppDialog.IDialogListener listener, FragmentActivity activity, String tag) {
      return showErrorDialog(errorCode, listener, activity, tag);
   }

   public static void startQuickTips(Activity activity, int type, Bundle extras) {
      Intent intent = new Intent(activity, QuickTipsActivity.class);
      if(extras != null) {
         intent.putExtras(extras);
      }

      // The type extra is put after the caller's extras, so it overrides any entry in the extras
      // bundle under the same key.
      intent.putExtra("com.telteno.fsms.QuickTipsType", type);
      activity.startActivity(intent);
   }

   public static String formatActivationCode(String code) {
      String result;
      if(code != null) {
         // Removes every character outside A-Z and 0-9, hyphens and lower-case letters included,
         // before normalizing; for example ab-CD12 becomes CD12.
         result = ActivationCodeValidator.normalize(code.replaceAll("[^A-Z0-9]", ""));
      } else {
         result = null;
      }

      return result;
   }

   public static String formatDataSize(Context context, long size) {
      String result;
      // Sizes below 1024 use the byte-count string; anything larger is divided once by 1024 as a
      // float, so 1536 becomes 1.5 and 2097152 becomes 2048.0 under the same second string.
      if(size < 1024L) {
         result = context.getString(2131755340, new Object[]{Long.valueOf(size)});
      } else {
         result = context.getString(2131755341, new Object[]{Float.valueOf((float)size / 1024.0F)});
      }

      return result;
   }

   /**
    * Replaces each placeholder token in turn; a token not present in the text is skipped, and
    * every token except the language code token is guarded by a contains check.
    */
   public static String replacePlaceholders(Context context, String text) {
      if(text.contains("[FSMS_MNC]") || text.contains("[FSMS_MCC]")) {
         String subscriberId = DeviceIdentifier.getSubscriberId(context);
         String mcc;
         // The subscriber id is split by position: the first three characters become the MCC and
         // characters 3 to 4 the MNC. For example 310260123456789 gives 310 and 26. A non-empty id
         // shorter than five characters makes substring throw.
         if(subscriberId != null && subscriberId.length() != 0) {
            mcc = subscriberId.substring(0, 3);
         } else {
            mcc = null;
         }

         String mncSubscriberId = DeviceIdentifier.getSubscriberId(context);
         String mnc;
         if(mncSubscriberId != null && mncSubscriberId.length() != 0) {
            mnc = mncSubscriberId.substring(3, 5);
         } else {
            mnc = null;
         }

         String mccValue = mcc;
         if(mcc == null) {
            mccValue = "";
         }

         mcc = mnc;
         if(mnc == null) {
            mcc = "";
         }

         // A missing subscriber id turns both tokens into empty strings rather than leaving them
         // in the text.
         text = text.replace("[FSMS_MCC]", mccValue).replace("[FSMS_MNC]", mcc);
      }

      String result = text;
      if(text.contains("[FSMS_SUBCODE]")) {
         // The subscription code comes straight from the update information; a null value there
         // makes String.replace throw.
         result = text.replace("[FSMS_SUBCODE]", FsmsUpdateInformation.getInstance(context).getSettingValue13());
      }

      text = result;
      if(result.contains("[FSMS_AFFILIATE_ID]")) {
         // The affiliate id token is always replaced with 0.
         text = result.replace("[FSMS_AFFILIATE_ID]", "0");
      }

      result = text;
      if(text.contains("[FSMS_LANGUAGE]")) {
         result = text.replace("[FSMS_LANGUAGE]", Locale.getDefault().getLanguage());
      }

      // Read a third time here; the IMSI token becomes an empty string when no subscriber id is
      // available.
      String imsi = DeviceIdentifier.getSubscriberId(context);
      text = result;
      if(imsi == null) {
         text = result;
         if("FS_GP".equals("PARTNER")) {
            text = result;
            if(result.contains("[FSMS_IMSI]")) {
               text = result.replace("imsi=[FSMS_IMSI]&", "");
            }
         }
      }

      result = text;
      if(text.contains("[FSMS_IMSI]")) {
         String imsiValue;
         if(imsi == null) {
            imsiValue = "";
         } else {
            imsiValue = imsi;
         }

         result = text.replace("[FSMS_IMSI]", imsiValue);
      }

      // Runs unconditionally as the last step, so the language code token always ends up as 1.
      return result.replace("[FSMS_LANG_CODE]", "1");
   }

   /**
    * Only two action strings are handled and any other action is silently ignored.
    */
   public static void handleUpsellAction(String action, Context context, FragmentActivity activity, IPurchaseOperationStartedListener listener) {
      if(action.equals("IN_APP_PURCHASE")) {
         // A subscribed user is sent to the store; otherwise the activity is cast to the purchase
         // wrapper interface, so the activity passed in must implement it or a ClassCastException
         // follows.
         if(SubscriptionManager.getInstance().getServiceState() == ServiceState.Subscribed) {
            PackageUtility.openStore(context);
         } else {
            ((IabActivityHelper.IIabWrapper)activity).setStartedListener(listener);
         }
      } else if(action.equals("IS_SUBSCRIPTION_UPSELL")) {
         // Clears the stored user, activation code and license identifiers before opening the
         // login screen, so the user has to sign in again from scratch.
         SecureStorage settings = ApplicationSettings.isBatchEditing();
         settings.storeValue(ApplicationSettings.Key.SAFE_USER_UUID, (String)null);
         settings.storeValue(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, (String)null);
         settings.storeValue(ApplicationSettings.Key.SAFE_LICENSE_UUID, (String)null);
         activity.startActivity(new Intent(MobileSecurityApplication.getInstance(), SafeLoginActivity.class));
      }

   }

   /**
    * Reads the configured option list from resources, keeping resource order; a subscribed user
    * gets at most the in-app purchase entry, and everyone else gets all entries except the
    * quick-tips flag.
    */
   public static ArrayList<String> getSubscriptionOptions(Resources resources, boolean includeEnterNewCode) {
      SubscriptionManager manager = SubscriptionManager.getInstance();
      ServiceState state = manager.getServiceState();
      manager.getSubscriptionInfo();
      ArrayList<String> options = new ArrayList<>();
      String[] configured = resources.getStringArray(R.array.xml_status_summary_configuration);
      if(state == ServiceState.Subscribed) {
         if(Arrays.asList(configured).contains("IN_APP_PURCHASE")) {
            options.add("IN_APP_PURCHASE");
         }
      } else {
         int count = configured.length;

         for(int i = 0; i < count; ++i) {
            String option = configured[i];
            // The enter-new-code entry passes only when includeEnterNewCode is true; for example
            // the list IN_APP_PURCHASE, IS_SUBSCRIPTION_ENTER_NEW_CODE with false gives only
            // IN_APP_PURCHASE.
            if(!option.equals("IS_SUBSCRIPTION_QUICKTIPS_VISIBLE") && (includeEnterNewCode || !option.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE"))) {
               options.add(option);
            }
         }
      }

      return options;
   }

   /**
    * Produces one identical label for each SMS-confirmed entry, so the array is empty when that
    * entry is not configured or when the user is subscribed, since the option list then holds no
    * such entry.
    */
   public static CharSequence[] getSmsConfirmedLabels(Resources resources) {
      ArrayList<String> options = getSubscriptionOptions(resources, false);
      ArrayList<CharSequence> labels = new ArrayList<>();
      Iterator<String> iterator = options.iterator();

      while(iterator.hasNext()) {
         String option = iterator.next();
         if(option.equals("IS_SUBSCRIPTION_SMS_CONFIRMED")) {
            labels.add(resources.getString(2131755716));
         }
      }

      return labels.toArray(new CharSequence[labels.size()]);
   }

   public static boolean isPurchaseAllowed(SubscriptionInfo info, ArrayList<String> options, ServiceState state, int minDays) {
      boolean allowed;
      // daysRemaining + 1 > minDays means at least minDays days remain: with minDays 7, six days
      // gives 7 > 7 and is refused, while seven days is allowed. A null options list skips the
      // option check entirely.
      if(info.daysRemaining() + 1L > (long)minDays && (state == ServiceState.Valid || state == ServiceState.Trial) && (options == null || options.contains("IN_APP_PURCHASE"))) {
         allowed = true;
      } else {
         allowed = false;
      }

      return allowed;
   }

   /**
    * Scans the raw resource array, so unlike getSubscriptionOptions it ignores the service state.
    */
   public static boolean hasEnterNewCodeOption(Resources resources) {
      String[] options = resources.getStringArray(R.array.xml_status_summary_configuration);
      for(String option : options) {
         if(option.equals("IS_SUBSCRIPTION_ENTER_NEW_CODE")) {
            return true;
         }
      }

      return false;
   }

   public static boolean showToastIfDisabled(Context context, View view, int messageId) {
      boolean shown;
      // Only setting items and buttons carry the enabled flag read here; any other view type
      // returns false and shows nothing.
      if(!(view instanceof FsmsSettingItem)) {
         if(!(view instanceof FsmsButton)) {
            shown = false;
            return shown;
         }

         if(!((FsmsButton)view).enabledState) {
            Toast.makeText(context, messageId, 0).show();
            shown = true;
            return shown;
         }
      } else if(!((FsmsSettingItem)view).enabledState) {
         Toast.makeText(context, messageId, 0).show();
         shown = true;
         return shown;
      }

      shown = false;
      return shown;
   }

   public static void showSubscriptionToast(Context context, int messageId) {
      SubscriptionInfo info = SubscriptionManager.getInstance().getSubscriptionInfo();
      // The caller's message is replaced by a fixed one whenever the days remaining are negative
      // or the status is Expired, Undefined or Free; otherwise the caller's message is shown with
      // the long duration.
      if(info.daysRemaining() < 0L || info.status == SubscriptionInfo.ActivationStatus.Expired || info.status == SubscriptionInfo.ActivationStatus.Undefined || info.status == SubscriptionInfo.ActivationStatus.Free) {
         messageId = 2131755714;
      }

      Toast.makeText(context, messageId, 1).show();
   }

   public static boolean showDisabledToast(Context context, View view) {
      return showToastIfDisabled(context, view, 2131755680);
   }

   /**
    * Chooses the buy button label from the non-subscribed option list and the service state, with
    * in-app purchase taking priority over everything else.
    */
   public static String getBuyButtonText() {
      Context context = MobileSecurityApplication.getInstance();
      ArrayList<String> options = getSubscriptionOptions(context.getResources(), false);
      String text;
      if(options.contains("IN_APP_PURCHASE")) {
         text = context.getString(2131755178);
      } else {
         ActivationState.getInstance();
         // An empty option list is handled the same as the estore entry: the method logs and
         // returns the literal string Hide buy button instead of a resource text.
         if(!options.isEmpty() && !options.contains("IS_SUBSCRIPTION_ESTORE")) {
            // Subscribed gets one label, Free, Expired and Trial share another, and every other
            // state gets a fixed portal label.
            if(SubscriptionManager.getInstance().getServiceState() == ServiceState.Subscribed) {
               text = context.getString(2131755195);
            } else if(SubscriptionManager.getInstance().getServiceState() != ServiceState.Free && SubscriptionManager.getInstance().getServiceState() != ServiceState.Expired && SubscriptionManager.getInstance().getServiceState() != ServiceState.Trial) {
               text = "Acme Portal";
            } else {
               text = context.getString(2131755706);
            }
         } else {
            UpstreamEvent.log("E", "UiHelper", "Trying to use deprecated estore subscription type");
            text = "Hide buy button";
         }
      }

      return text;
   }

   /**
    * Like hasEnterNewCodeOption, this checks the raw configuration and ignores the service state.
    */
   public static boolean hasInAppPurchaseOption(Resources resources) {
      String[] options = resources.getStringArray(R.array.xml_status_summary_configuration);
      for(String option : options) {
         if(option.equals("IN_APP_PURCHASE")) {
            return true;
         }
      }

      return false;
   }

   /**
    * Opens the URL through a chain of choices, returning after the first launch: the in-app
    * browser, then the system default handler, then a specific browser package, then the first
    * other exported handler. Null or empty URLs do nothing.
    */
   public static void openUrl(Context context, String url) {
      try {
         if(url != null && url.length() != 0) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            // The clone is taken before any component is set, so the fallback intent still targets
            // no specific activity.
            Intent fallbackIntent = (Intent)intent.clone();
            boolean hasReputationState = WebReputationManager.getActivationState() != -9;
            FeatureFlag feature = FeatureFlag.BROWSING_PROTECTION;
            // The in-app browser is used only when the license tier allows browsing protection and
            // the reputation activation state equals -9.
            if(FeatureFlag.LicenseTier.current().isAllowed(context, feature) && !hasReputationState) {
               intent.setClass(context, BrowserActivity.class);
               context.startActivity(intent);
               return;
            }

            // 65536 is PackageManager.MATCH_DEFAULT_ONLY, so only activities that accept the
            // default category count as the default handler.
            ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 65536);
            if(resolved != null) {
               PackageItemInfo resolvedInfo = resolved.activityInfo;
               // A vendor-specific resolver activity, compared in lower case, is treated the same
               // as the platform chooser: as no default handler.
               if(!resolvedInfo.name.toLowerCase(Locale.US).equals("com.huawei.android.internal.app.hwresolveractivity")) {
                  String name = resolvedInfo.name;
                  // Class.forName can throw ClassNotFoundException, which the outer catch passes
                  // on unchecked.
                  Class<?> resolverActivityClass = Class.forName("com.android.internal.app.ResolverActivity");
                  String resolverName = resolverActivityClass.getName();
                  // A chooser is not a real default handler
                  if(name.equals(resolverName)) {
                     resolved = null;
                  }
               } else {
                  resolved = null;
               }
            }

            if(resolved != null) {
               ActivityInfo activityInfo = resolved.activityInfo;
               // A default handler is launched directly only if it is exported and is not this
               // app's own browser activity; otherwise the fallback path is taken.
               if(!activityInfo.name.equals(BrowserActivity.class.getName()) && activityInfo.exported) {
                  intent.setClassName(activityInfo.applicationInfo.packageName, activityInfo.name);

                  // If launching the default handler fails, the exception is swallowed and the
                  // code moves on to the fallback intent, which still has no component set.
                  try {
                     context.startActivity(intent);
                     return;
                  } catch (Exception e) {
                     // fall back to another browser below
                  }
               } else {
                  fallbackIntent = intent;
               }
            } else {
               fallbackIntent = intent;
            }

            // A specific browser package is tried next, but only when that package is installed
            // and enabled.
            if(DeviceIdentifier.isPackageEnabled(context, "com.android.chrome")) {
               fallbackIntent.setPackage("com.android.chrome");
               context.startActivity(fallbackIntent);
               return;
            }

            // Takes the first exported handler that is not in this app's browser package; if none
            // is found the method returns without opening anything.
            Iterator<ResolveInfo> iterator = context.getPackageManager().queryIntentActivities(fallbackIntent, 65536).iterator();
            ResolveInfo candidate;
            do {
               if(!iterator.hasNext()) {
                  return;
               }

               candidate = iterator.next();
            } while(candidate.activityInfo.packageName.equals(BrowserActivity.class.getPackage().getName()) || !candidate.activityInfo.exported);

            Object[] logArgs = new Object[]{candidate.activityInfo.packageName, candidate.activityInfo.name};
            fallbackIntent.setClassName(candidate.activityInfo.packageName, candidate.activityInfo.name);
            context.startActivity(fallbackIntent);
         }
      } catch (Throwable thrown) {
         // Throwables, checked ones included, leave the method unchanged through the rethrow
         // helper, so callers can receive a checked exception this method does not declare.
         throw rethrow(thrown);
      }
   }

   /**
    * Reduces the subscription status to NotActivated, Valid or Expired for display.
    */
   public static SubscriptionInfo.ActivationStatus getLicenseStatus() {
      SubscriptionInfo info = SubscriptionManager.getInstance().getSubscriptionInfo();
      SubscriptionInfo.ActivationStatus status = info.status;
      SubscriptionInfo.ActivationStatus result;
      if(status != SubscriptionInfo.ActivationStatus.NotActivated && status != SubscriptionInfo.ActivationStatus.Undefined) {
         // Free is checked before the days remaining, so a Free license reports Valid even with a
         // negative day count.
         if(status == SubscriptionInfo.ActivationStatus.Free) {
            result = SubscriptionInfo.ActivationStatus.Valid;
         } else if(info.daysRemaining() < 0L || status == SubscriptionInfo.ActivationStatus.Expired) {
            result = SubscriptionInfo.ActivationStatus.Expired;
         } else {
            result = SubscriptionInfo.ActivationStatus.Valid;
         }
      } else {
         result = SubscriptionInfo.ActivationStatus.NotActivated;
      }

      return result;
   }

   static boolean formatItemView(Context context, View itemView, View labelView, boolean colorLabel) {
      ReducedLineSpacingTextView textView = (ReducedLineSpacingTextView)labelView;
      textView.setSingleLine(true);
      String text = textView.getText().toString();
      Spannable spannable = new SpannableString(text);
      // The custom typeface span covers only the first word, and only when a space occurs after
      // index 0; text with no space or with a leading space is left unstyled.
      int spaceIndex = text.indexOf(" ");
      if(spaceIndex > 0) {
         Typeface typeface = Typefaces.loadTypeface(context, "fonts/fsecuresans.otf");
         spannable.setSpan(new ReducedLineSpacingTextView.CustomTypefaceSpan("", typeface), 0, spaceIndex, 17);
         textView.setText(spannable);
      }

      BackgroundDrawable.applyTheme(context);
      // Both branches color the item background; colorLabel only adds the same color to the
      // label's own background.
      if(colorLabel) {
         itemView.setBackgroundColor(-16764007);
         textView.setBackgroundColor(-16764007);
      } else {
         itemView.setBackgroundColor(-16764007);
      }

      textView.setTextColor(-1);
      // Always returns true.
      return true;
   }

   public static String buildDialogFor(String tag, FragmentActivity activity, AppDialog.IDialogListener listener) {
      // Shows dialog type 212 with no arguments and returns the tag from AppDialog.
      return AppDialog.showDialog(212, (Bundle)null, tag, activity, listener);
   }

   /**
    * Option 2 opens the store and option 3 the login screen; every other value does nothing.
    */
   public static void handleActionOption(Activity activity, int option) {
      if(option == 2) {
         PackageUtility.openStore(activity);
      } else if(option == 3) {
         activity.startActivity(new Intent(MobileSecurityApplication.getInstance(), SafeLoginActivity.class));
      }

   }

   public static void refreshFeatureView(Fragment fragment) {
      if(fragment instanceof BaseFeatureView) {
         ((BaseFeatureView)fragment).checkUnsubscribeDialog();
      }

   }

   /**
    * Uses the application context, so FLAG_ACTIVITY_NEW_TASK is required for starting an activity
    * from outside an activity.
    */
   public static void openProtectionStatistics() {
      Context context = MobileSecurityApplication.getInstance();
      Intent intent = new Intent(context, ProtectionStatisticsActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra(ProtectionStatisticsActivity.statisticsExtraKey, false);
      context.startActivity(intent);
      // Local statistics are cleared right after the screen is launched, and the protection
      // service is then refreshed with the emptied counts.
      ProtectionManager.getInstance().localStats.clear();
      ProtectionService.refresh(context);
   }

   public static void openSettings(Context context, boolean uninstall) {
      Intent intent = new Intent();
      // Signed-in users with a child profile get the child settings screen, and the uninstall
      // extra is not passed to it.
      if(ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) && ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
         intent.setClass(context, SettingsActivityChild.class);
      } else {
         intent.setClass(context, SettingsActivity.class);
         intent.putExtra("do_uninstall", uninstall);
      }

      // CLEAR_TOP reuses an existing settings instance in the task and removes the activities
      // above it.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intent);
   }

   /**
    * Changes only layer 1 of a LayerDrawable background, so the background needs at least two
    * layers; a null or non-layered background is left as is.
    */
   public static void setBackgroundInset(View view, int top, int bottom) {
      Drawable background = view.getBackground();
      if(background != null) {
         if(LayerDrawable.class.isAssignableFrom(background.getClass())) {
            // Padding is read before the inset change and written back afterwards, so the view
            // keeps its original padding once the layer is inset.
            int paddingBottom = view.getPaddingBottom();
            int paddingTop = view.getPaddingTop();
            int paddingLeft = view.getPaddingLeft();
            int paddingRight = view.getPaddingRight();
            ((LayerDrawable)background).setLayerInset(1, 0, top, 0, bottom);
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            return;
         }
      }

   }

   /**
    * Appends lang and locale parameters and then hide_purchase=1; for language en-US and a query
    * of x=1, the query becomes x=1&lang=en-US&locale=en_US&hide_purchase=1. Empty input returns
    * null.
    */
   public static String buildUrlWithLanguage(String url) {
      String result = null;
      if(!TextUtils.isEmpty(url)) {
         Uri.Builder builder = Uri.parse(url).buildUpon();
         String language = PlatformUtils.getLanguage(MobileSecurityApplication.getInstance());
         builder.appendQueryParameter("lang", language);
         builder.appendQueryParameter("locale", language.replace("-", "_"));
         // The URL is rebuilt from the first builder's string before the last parameter is added,
         // so the parameters stay in the order shown.
         Uri.Builder purchaseBuilder = Uri.parse(builder.build().toString()).buildUpon();
         purchaseBuilder.appendQueryParameter("hide_purchase", "1");
         result = purchaseBuilder.build().toString();
      }

      return result;
   }

   public static void openMarketPage(Context context) {
      PackageManager packageManager = context.getPackageManager();
      boolean installed = false;

      try {
         packageManager.getPackageInfo("", 0);
         installed = true;
      } catch (PackageManager.NameNotFoundException e) {
         // not installed, open the market page instead
      }

      if(installed) {
         Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(""));
         if(packageManager.resolveActivity(intent, 0) != null) {
            context.startActivity(intent);
         } else {
            context.startActivity(packageManager.getLaunchIntentForPackage(""));
         }
      } else {
         Intent intent = new Intent("android.intent.action.VIEW");
         intent.setData(Uri.parse("market://details?id="));
         if(intent.resolveActivity(packageManager) != null) {
            context.startActivity(intent);
         }
      }

   }

   public static void resetAndOpenSplash(Context context) {
      // Resets protection state before the splash screen starts, so the splash screen sees the
      // reset state.
      ProtectionManager.getInstance().reset(context);
      Intent intent = new Intent(context, SplashScreenActivity.class);
      intent.setFlags(268468224);
      context.startActivity(intent);
   }

   /**
    * Parses the HTML and swaps every URLSpan for a ClickableSpan over the same range with the same
    * flags, so taps reach the callback instead of opening the URL.
    */
   public static void setLinkifiedText(TextView view, String html, final ITextViewLinkCallback callback) {
      Spanned text = Html.fromHtml(html);
      SpannableStringBuilder builder = new SpannableStringBuilder(text);
      int length = text.length();
      URLSpan[] spans = builder.getSpans(0, length, URLSpan.class);
      int count = spans.length;

      for(int i = 0; i < count; ++i) {
         final URLSpan span = spans[i];
         // The callback receives the original URLSpan, so it can still read the link target after
         // the span has been removed from the text.
         builder.setSpan(new ClickableSpan() {
            public final void onClick(View widget) {
               callback.onLinkClick(widget, span);
            }
         }, builder.getSpanStart(span), builder.getSpanEnd(span), builder.getSpanFlags(span));
         // The span is removed after its range and flags have been copied; removing it first would
         // make getSpanStart return -1.
         builder.removeSpan(span);
      }

      view.setText(builder);
      // LinkMovementMethod is what routes taps to ClickableSpans; without it the links are not
      // clickable.
      view.setMovementMethod(LinkMovementMethod.getInstance());
      // The parsed text, still holding its URLSpans, is stored as the view's tag.
      view.setTag(text);
   }

   /**
    * Reads only the first two ids, so fewer than two throws ArrayIndexOutOfBoundsException and any
    * extra ids are ignored; the second id becomes layer 1, drawn on top.
    */
   public static LayerDrawable createLayeredDrawable(Resources resources, int... drawableIds) {
      Drawable[] drawables = new Drawable[2];
      int index = 0;

      for(int i = 0; i < 2; ++i) {
         drawables[index] = resources.getDrawable(drawableIds[i]);
         ++index;
      }

      return new LayerDrawable(drawables);
   }

   public static int getOverlayColor() {
      // An ARGB color: black with alpha 0xAA out of 0xFF.
      return 0xAA000000;
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so the compiler accepts checked
      // exceptions; the declared return value is never produced, and it lets callers write throw
      // rethrow(thrown).
      throw (T)thrown;
   }

   /**
    * Runnable so it can be posted to run after layout; before layout getHitRect returns an empty
    * rectangle and the enlarged touch area would be wrong.
    */
   public static class TouchResizer implements Runnable {
      private final View targetView;

      public TouchResizer(View view, byte marker) {
         this(view);
      }

      public TouchResizer(View view) {
         this.targetView = view;
      }

      public void run() {
         Rect hitRect = new Rect();
         this.targetView.getHitRect(hitRect);
         // Each side grows by 20 pixels, not dp, so a 40 by 40 pixel view gets an 80 by 80 pixel
         // touch area.
         hitRect.left -= 20;
         hitRect.right += 20;
         hitRect.top -= 20;
         hitRect.bottom += 20;
         TouchDelegate delegate = new TouchDelegate(hitRect, this.targetView);
         // The delegate goes on the parent, which holds only one touch delegate at a time, so
         // resizing another child of the same parent replaces this one.
         if(View.class.isInstance(this.targetView.getParent())) {
            ((View)this.targetView.getParent()).setTouchDelegate(delegate);
         }

      }
   }

   public interface ITextViewLinkCallback {
      /**
       * Called from the ClickableSpan installed by setLinkifiedText, with the tapped view and the
       * original URLSpan.
       */
      void onLinkClick(View view, URLSpan span);
   }
}
