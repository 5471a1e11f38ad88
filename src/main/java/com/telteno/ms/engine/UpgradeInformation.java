/*
 * Reads the stored last-known OS API level and app version from the settings storage, pairs them
 * with the device's current API level and the package version code, and exposes all four to the
 * upgrade steps in this package. When no app version is stored, the package's install and update
 * times separate a fresh install, which keeps 0, from an already updated installation, which gets
 * 1. Building an instance also sets a static flag that getClientVersionChanged returns, so the
 * flag follows the most recently built instance.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telteno.common.PackageUtility;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.SecureStorage;

/**
 * Holds the last known and the current OS API and client versions.
 */
public final class UpgradeInformation
{
   final int lastApiVersion;
   final int currentApiVersion;
   final int lastClientVersion;
   final int currentClientVersion;
   private static boolean clientVersionChanged;

   /**
    * @param context the context
    */
   UpgradeInformation(final Context context)
   {
      // The storage returned by ApplicationSettings.isBatchEditing supplies both stored versions
      // read below.
      SecureStorage appSettings = ApplicationSettings.isBatchEditing();
      lastApiVersion = appSettings.getInt(
            ApplicationSettings.Key.LAST_KNOWN_OS_API_VERSION);

      currentApiVersion = Build.VERSION.SDK_INT;

      int lastClientVersion0 = appSettings.getInt(
            ApplicationSettings.Key.APP_VERSION);

      /*
       * Without a stored app version, an installation that has already been
       * updated counts as an upgrade from an unknown version.
       */
      if (lastClientVersion0 == 0)
      {
         // A stored 0 on an installation whose update time differs from its install time becomes
         // 1, so every later lastClientVersion != 0 check treats it as an upgrade; a fresh install
         // keeps 0, which those checks treat as no upgrade.
         if (!isFreshInstall(context))
         {
            this.lastClientVersion = 1;
         }
         else
         {
            this.lastClientVersion = lastClientVersion0;
         }
      }
      else
      {
         this.lastClientVersion = lastClientVersion0;
      }

      this.currentClientVersion = PackageUtility.getVersionCode(context);

      // Example: stored 0 on a fresh install gives false; stored 5 with current version 6 gives
      // true; stored 6 with current 6 gives false.
      clientVersionChanged = lastClientVersion != 0
         && lastClientVersion != currentClientVersion;
   }

   /** @return true if the client version has changed since last upgrade */
   public static boolean getClientVersionChanged()
   {
      return clientVersionChanged;
   }

   @Override
   public final String toString()
   {
      return "UpgradeInformation{" +
             "mCurrentApiVersion=" + currentApiVersion +
             ", mLastApiVersion=" + lastApiVersion +
             ", mLastClientVersion=" + lastClientVersion +
             ", mCurrentClientVersion=" + currentClientVersion +
             '}';
   }

   private static boolean isFreshInstall(final Context context)
   {
      try {
         PackageManager pm = context.getPackageManager();

         PackageInfo info = pm.getPackageInfo(
               context.getPackageName(), 0);

         // Equal timestamps mean the package has not been updated since it was installed; if the
         // package info cannot be found, the install counts as not fresh.
         if (info.firstInstallTime == info.lastUpdateTime)
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      catch (final PackageManager.NameNotFoundException ex)
      {
         return false;
      }

   }
}
