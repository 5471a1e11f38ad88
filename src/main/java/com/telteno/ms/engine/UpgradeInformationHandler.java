/*
 * Defines the upgrade steps as enum constants, each implementing applyUpgrade against one
 * UpgradeInformation snapshot. Most steps detect an app update as lastClientVersion being nonzero
 * and different from currentClientVersion, so a fresh install with last version 0 never counts as
 * updated; an OS change is any difference between lastApiVersion and currentApiVersion. SETTINGS
 * writes the current versions back to storage, so a later UpgradeInformation sees no change, while
 * the steps here read only the snapshot they are given.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.browserhistory.SafeBrowsingService;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.parentalcontrol.ParentalControlSettings;

import app.scan.ActivationState;
import app.scan.FeatureFlag;
import app.scan.ProtectionManager;
import app.scan.SecureStorage;

/**
 * Steps that are run when the client version or the OS API version has
 * changed.
 */
public enum UpgradeInformationHandler
{
   /**
    * Upgrade Application Control and engine.
    */
   APPLICATION_CONTROL()
   {
      /** {@inheritDoc} */
      @Override
      public final void applyUpgrade(
            final Context context,
            final UpgradeInformation upgradeInformation)
      {
         // On an OS API change the engine is loaded and then saved; on an app-only change it is
         // only saved; with neither, the engine is not touched.
         final boolean apiUpdated = upgradeInformation.lastApiVersion !=
               upgradeInformation.currentApiVersion;
         final boolean appUpdated =
               upgradeInformation.lastClientVersion != 0 &&
                     (upgradeInformation.lastClientVersion !=
                           upgradeInformation.currentClientVersion);

         if (apiUpdated)
         {
            ProtectionManager.getInstance().getEngine().load();
         }

         if (appUpdated || apiUpdated)
         {
            ProtectionManager.getInstance().getEngine().save();
         }
      }
   },

   /**
    * Check if the user wants to use browsing protection and reset if needed.
    */
   SAFE_BROWSER()
   {
      /** {@inheritDoc} */
      @Override
      public final void applyUpgrade(
            final Context context,
            final UpgradeInformation upgradeInformation)
      {
         // The warning is armed only when browsing protection is enabled, the device now runs API
         // 23 or higher, it previously ran below 23, and an earlier app version is known. Example:
         // last API 22, current 23, last client 5 arms it; last client 0 does not.
         final boolean enabled = ApplicationSettings.isBatchEditing().getBoolean(
               ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION);
         if (!enabled) return;

         if (upgradeInformation.currentApiVersion < 23) return;

         final boolean upgrade23 =
               upgradeInformation.lastApiVersion < 23 &&
                     upgradeInformation.lastClientVersion != 0;
         if (upgrade23)
         {
            SafeBrowsingService.armWarning();
         }
      }
   },

   /** Call ProtectionManager.start to initialize the features. */
   FEATURE_INIT()
   {
      /** {@inheritDoc} */
      @Override
      public final void applyUpgrade(
            final Context context,
            final UpgradeInformation upgradeInformation)
      {
         // Features start only once the service state is no longer Undefined; the upgraded flag
         // passed to start uses the same app-update rule as the other steps.
         final FsmsUpdateInformation fsmsUpdateInformation =
               FsmsUpdateInformation.getInstance(context);
         if (fsmsUpdateInformation.getServiceState() != ServiceState.Undefined)
         {
            boolean upgraded = upgradeInformation.lastClientVersion != 0 &&
                    upgradeInformation.lastClientVersion !=
                          upgradeInformation.currentClientVersion;
            ProtectionManager.getInstance().start(true, upgraded);
         }
      }
   },

   /** Reset browser history after upgrade. */
   BROWSER_HISTORY()
   {
      /** {@inheritDoc} */
      @Override
      public final void applyUpgrade(
            final Context context,
            final UpgradeInformation upgradeInformation)
      {
         // The browser history reset follows an app version change only, not an OS API change.
         final boolean appUpdated =
               upgradeInformation.lastClientVersion != 0 &&
                     (upgradeInformation.lastClientVersion !=
                           upgradeInformation.currentClientVersion);

         if (appUpdated)
         {
            ProtectionManager.getInstance();
            ProtectionManager.resetBrowserHistory();
         }
      }
   },

   SETTINGS(){
      @Override
      public final void applyUpgrade(
            Context context, UpgradeInformation upgradeInformation)
      {
         // Persists the current API level and version code as JSON through the storage's gson, so
         // the next snapshot reads them as last known.
         final SecureStorage appSettings = ApplicationSettings.isBatchEditing();
         final boolean apiUpdated = upgradeInformation.lastApiVersion !=
               upgradeInformation.currentApiVersion;

         if (apiUpdated)
         {
            appSettings.storeValue(ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION,
                                   appSettings.gson.toJson(
                                         Integer.valueOf(upgradeInformation.currentApiVersion), int.class));
         }

         final int currentClientVersion = upgradeInformation.currentClientVersion;

         // Re-reads the stored value, which can be 0 while the snapshot holds 1 for an updated
         // install without a stored version; any difference from the current code is overwritten.
         if (appSettings.getInt(ApplicationSettings.Key.APP_VERSION) != currentClientVersion)
         {
            appSettings.storeValue(ApplicationSettings.Key.APP_VERSION,
                                   appSettings.gson.toJson(
                                         Integer.valueOf(currentClientVersion), int.class));
         }

         // After an app update, a pending tenant ID provisioning flag is cleared once activation
         // is enabled or a non-empty activation code is stored; otherwise it stays set.
         boolean needsProvisioning = upgradeInformation.lastClientVersion != 0 &&
                                     (upgradeInformation.lastClientVersion != upgradeInformation.currentClientVersion);
         if (needsProvisioning)
         {
            if (appSettings.getBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED))
            {
               ActivationState.getInstance();
               boolean isActive = ActivationState.isEnabled();
               if (isActive || !TextUtils.isEmpty(
                     ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE)))
               {
                  appSettings.storeValue(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED,
                                         appSettings.gson.toJson(Boolean.FALSE, boolean.class));
               }
            }
         }
      }
   },

   SAFE2_TO_SAFE3(){
      @Override
      public final void applyUpgrade(Context context, UpgradeInformation upgradeInformation)
      {
      }
   },

   CHECK_DIGIPARENTING_LOGIN(){
      @Override
      public final void applyUpgrade(Context context, UpgradeInformation upgradeInformation)
      {
         ActivationState.getInstance();
      }
   },

   ACCESSIBILITY_FOR_PC(){
      @Override
      public final void applyUpgrade(Context context, UpgradeInformation upgradeInformation)
      {
         FsAccessibility.isAvailable();
         // Nothing changes if the accessibility service is already enabled; otherwise, on API 23
         // (M) or higher with parental control active, app control is enabled in the engine and
         // the protection service is started.
         if (FsAccessibility.isServiceEnabled(context))
         {
            return;
         }

         if (upgradeInformation.currentApiVersion >= Build.VERSION_CODES.M)
         {
            if (!FeatureFlag.PARENTAL_CONTROL.isActive(context))
            {
               return;
            }

            ProtectionManager.getInstance().getEngine().setAppControlEnabled(true);
            ProtectionService.start(context);
         }
      }
   },
   PARENTAL_CONTROL_SETTINGS() {
      @Override
      public final void applyUpgrade(Context context, UpgradeInformation upgradeInformation) {
         // Only app updates from a known earlier version are handled here. For a last version code
         // below 1720000000, when the CHAT category's status code is -1, a new category settings
         // object marking every blockable category false is stored.
         final boolean appUpdated = upgradeInformation.lastClientVersion != 0
               && (upgradeInformation.lastClientVersion != upgradeInformation.currentClientVersion);
         if (!appUpdated) return;
         if (upgradeInformation.lastClientVersion < 1720000000) {
            ActivationState.getInstance();
            ParentalControlSettings parentalControlSettings = ParentalControlSettings.loadFromFile();
            if (parentalControlSettings.getStatusCode(
                  OrspCommon.OrspCategory.CHAT.code) == -1) {
               ParentalControlSettings.CategorySettings defaultCategoryStatuses =
                     new ParentalControlSettings.CategorySettings();
               for (OrspCommon.OrspCategory category
                     : ParentalControlSettings.blockableCategories) {
                  defaultCategoryStatuses.CategoryStatuses.put(category.code, Boolean.FALSE);
               }
               parentalControlSettings.putValue(ParentalControlSettings.Setting.CATEGORY_SETTINGS,
                     defaultCategoryStatuses, ParentalControlSettings.CategorySettings.class);
            }
         }
         // For a last version code in [1770014660, 1780000000) with parental control enabled,
         // IS_MS_PARENTAL_RULES_CLEARED_BY_BUG is stored as true and event 83 tracked, but only if
         // the loaded settings' isBatchEditing returns true and the engine reports no pending
         // update. Example: 1770020000 qualifies; 1780000000 does not.
         if (upgradeInformation.lastClientVersion >= 1770014660
            && upgradeInformation.lastClientVersion < 1780000000
               && FeatureFlag.PARENTAL_CONTROL.isEnabled(context)) {
            ActivationState.getInstance();
            ParentalControlSettings parentalControlSettings = ParentalControlSettings.loadFromFile();
            if (parentalControlSettings.isBatchEditing() &&
                  !ProtectionManager.getInstance().getEngine().isUpdateNeeded()) {
               ParentalControlSettings parentalControlSettings1 = ParentalControlSettings
                     .loadFromFile();
               parentalControlSettings1.storeValue(ParentalControlSettings.Setting.
                     IS_MS_PARENTAL_RULES_CLEARED_BY_BUG,
                     parentalControlSettings1.gson.toJson(Boolean.TRUE, boolean.class));
               TrackingHelper.getInstance().trackEvent(83);
            }
         }
      }
   };

   /**
    * Each constant implements this with the context and the snapshot; nothing is returned, so
    * steps act only through storage, engine and service calls.
    */
   public abstract void applyUpgrade(Context context, UpgradeInformation upgradeInformation);}
