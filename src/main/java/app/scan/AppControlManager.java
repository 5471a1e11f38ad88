/*
 * Implements SettingsStore for app control. Boolean and integer flags go to a settings object as
 * Gson-encoded JSON text. App policies, category links, weekly time ranges, daily limits and
 * per-app usage live in SQLite tables reached through an owned database object. Package lists come
 * from PackageManager queries, with a tracked set of intent-resolved and fixed packages taken out
 * of the launcher apps. getAppPolicy stores a default policy for unseen packages before reading
 * it. confirmConsent runs the app-list sync that save() and load() only request by raising flags.
 */
package app.scan;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.browser.BrowserActivity;
import com.telteno.common.PackageUtility;
import com.telteno.ms.dis.DisManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the app context for PackageManager and service calls. ownPackageName and browserClassName
 * let getAppPolicy handle this app's own activities without the database.
 */
public final class AppControlManager implements SettingsStore {
  private final Context context;
  private final String  ownPackageName;
  private final String  browserClassName;

  private final DefaultAppControlSettings settings;
  private final AppControlDatabase        database;

  /**
   * Creates its own settings and database instances, so all stored state is reached through those
   * two objects. The own package name comes from the application singleton, not from the passed
   * context.
   */
  public AppControlManager(Context context) {
    this.settings = new DefaultAppControlSettings();
    this.database = new AppControlDatabase();
    this.context  = context;
    this.ownPackageName  = MobileSecurityApplication.getInstance().getPackageName();
    this.browserClassName = BrowserActivity.class.getName();
  }

  // ═══════════════════════════════════════════════════════════════
  //  SettingsStore — flags & timing
  // ═══════════════════════════════════════════════════════════════

  @Override
  public synchronized boolean isAppControlActive(Context context) {
    // Both the parental-control feature flag and the stored enabled setting must be true; with
    // either one off, app control reports inactive.
    return FeatureFlag.PARENTAL_CONTROL.isEnabled(context)
        && settings.getBoolean(Setting.APPLICATION_CONTROL_ENABLED);
  }

  @Override
  public void setAppControlEnabled(boolean enabled) {
    // Writes nothing to settings. It only sends the value to ActivityControlService as an intent
    // extra, and startService delivers it to the service asynchronously.
    Intent intent = new Intent(context, ActivityControlService.class);
    intent.putExtra("com.telteno.activitymonitor.extra.enableApplicationControlling", enabled);
    context.startService(intent);
  }

  @Override
  public void setSettingFlag(Setting flag, boolean enabled) {
    // Flags are serialized with Gson to JSON text before they are stored; for example true is
    // stored as the text true.
    settings.storeValue(flag, settings.gson.toJson(Boolean.valueOf(enabled), boolean.class));
  }

  @Override
  public boolean isEnabled(Setting flag) {
    return settings.getBoolean(flag);
  }

  @Override
  public void setSettingValue(Setting key, int val) {
    settings.storeValue(key, settings.gson.toJson(Integer.valueOf(val), int.class));
  }

  @Override
  public void applySettings(Map<Setting, Object> changes) {
    // The whole map goes to settings in one call, without the per-value JSON encoding the single
    // setters do.
    settings.putAll(changes);
  }

  @Override
  public int getSettingValue(Setting key) {
    return settings.getInt(key);
  }

  // ═══════════════════════════════════════════════════════════════
  //  SettingsStore — app lists
  // ═══════════════════════════════════════════════════════════════

  @Override
  public List<String> getAlwaysAllowedApps() {
    // Intersects the launcher apps with database rows whose c1 holds the AllowAlways code. An
    // AllowAlways row for a package that has no launcher activity, or that is in the tracked set,
    // is therefore left out of the result.
    Set<String> launchers = getLauncherPackages();
    List<String> alwaysAllowed = database.getApplicationNames(
        "c1=?",
        new String[]{ Integer.toString(AppPolicy.AllowAlways.code) });

    List<String> result = new ArrayList<>();
    // contains on a List is a linear scan, so this loop costs about launchers times alwaysAllowed
    // comparisons.
    for (String pkg : launchers) {
      if (alwaysAllowed.contains(pkg)) {
        result.add(pkg);
      }
    }
    return result;
  }

  @Override
  public Set<String> getPackageNames() {
    // Starts from the fresh tracked set and adds every installed application's package name.
    // Because it is a HashSet, duplicates collapse, and each call returns a new set.
    Set<String> allowedApps = getTrackedApps();
    for (Object blackApp : allowedApps) {
    }
    List<ApplicationInfo> apps;
    PackageManager pm = context.getPackageManager();
    apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    for (ApplicationInfo app : apps) {
      allowedApps.add(app.packageName);
    }
    return allowedApps;
  }

  @Override
  public Set<String> getTrackedApps() {
    // Built anew on each call. getLauncherPackages excludes every package in this set from the
    // launcher list.
    Set<String> trackedApps = new HashSet<>();
    trackedApps.add("android");

    // Resolve intents that define always-allowed system apps
    // (dialer, emergency call, SMS, contacts picker)
    Intent dial = new Intent(Intent.ACTION_DIAL);
    addResolvedPackages(context, dial, trackedApps);

    Intent emergency = new Intent("android.intent.action.CALL_EMERGENCY");
    // The tel data lets emergency-call activities that filter on the tel scheme match the intent.
    emergency.setData(Uri.fromParts("tel", "112", null));
    addResolvedPackages(context, emergency, trackedApps);

    // An sms: URI with no recipient lets SMS apps that filter only on the scheme resolve.
    Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
    addResolvedPackages(context, sms, trackedApps);

    for (String pkg : ProtectedPackages.get(context)) {
      trackedApps.add(pkg);
    }
    trackedApps.add("com.google.android.googlequicksearchbox");
    trackedApps.add("com.android.systemui.navigationbar");
    trackedApps.add("com.android.systemui");
    trackedApps.add("com.android.keyguard");

    Intent contactss = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    addResolvedPackages(context, contactss, trackedApps);

    return trackedApps;
  }

  @Override
  public Set<String> getAllAppNames() {
    // Returns the packages listed with GET_UNINSTALLED_PACKAGES but missing from the GET_META_DATA
    // listing. For example, lists {a,b,c} and {a,b} give {c}.
    Set<String> disabled           = new HashSet<>();
    Set<String> installedPackages  = new HashSet<>();
    Set<String> installedApps      = new HashSet<>();
    PackageManager pm = context.getPackageManager();
    List<PackageInfo> pkgs;
    pkgs = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
    for (PackageInfo pkg : pkgs) {
      installedPackages.add(pkg.packageName);
    }
    pkgs = pm.getInstalledPackages(PackageManager.GET_META_DATA);
    for (PackageInfo pkg : pkgs) {
      installedApps.add(pkg.packageName);
    }
    for (String packageName : installedPackages) {
      if (!installedApps.contains(packageName)) {
        disabled.add(packageName);
      }
    }
    return disabled;
  }

  /**
   * Adds the package of each component that ComponentHelper.listUserComponents picks from the
   * MATCH_DEFAULT_ONLY resolutions. A null or empty resolution list leaves the caller's set
   * unchanged.
   */
  private static void addResolvedPackages(Context context, Intent intent, Set<String> trackedApps) {
    PackageManager pm = context.getPackageManager();
    List<ResolveInfo> result = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

    List<ComponentName> components = null;
    if (result != null && result.size() != 0) {
      components = ComponentHelper.listUserComponents(pm, result);
    }

    if (components != null) {
      for (ComponentName component : components) {
        component.getPackageName();
        trackedApps.add(component.getPackageName());
      }
    }
  }

  @Override
  public List<PackageInfo> getInstalledPackages() {
    // Filters the GET_META_DATA package list down to launcher packages. The PackageInfo objects
    // keep the order in which PackageManager returned them.
    PackageManager pkgMgr  = context.getPackageManager();
    Set<String>    launchers = getLauncherPackages();
    List<PackageInfo> installedPackages = new LinkedList<>();

    List<PackageInfo> installedApps = pkgMgr.getInstalledPackages(PackageManager.GET_META_DATA);
    for (PackageInfo app : installedApps) {
      if (launchers.contains(app.packageName)) {
        installedPackages.add(app);
        String packageName = app.packageName;
      } else {
        String packageName = app.packageName;
      }
    }
    Object[] objects = new Object[] { installedApps.size(), launchers.size(), installedPackages.size() };
    return installedPackages;
  }

  /**
   * Collects packages that have a MAIN/LAUNCHER activity, minus tracked packages, the system
   * settings app, this app and the packages PackageUtility excludes. A package with several
   * launcher activities appears once.
   */
  private Set<String> getLauncherPackages() {
    PackageManager pkgMgr = context.getPackageManager();
    Set<String> trackedApps = getTrackedApps();

    Intent main = new Intent(Intent.ACTION_MAIN, null);
    main.addCategory(Intent.CATEGORY_LAUNCHER);
    // Flags 0 means launcher activities need not declare the DEFAULT category to match, unlike the
    // MATCH_DEFAULT_ONLY queries in addResolvedPackages.
    List<ResolveInfo> launchers = pkgMgr.queryIntentActivities(main, 0);

    Set<String> launcherPackages = new HashSet<>();
    for (ResolveInfo resolveInfo : launchers) {
      String pkg = resolveInfo.activityInfo.packageName;
      if (!(trackedApps.contains(pkg) || "com.android.settings".equals(pkg))) {
        launcherPackages.add(pkg);
      }
    }
    launcherPackages.remove(ownPackageName);
    launcherPackages.removeAll(PackageUtility.getExcludedPackages(context));
    return launcherPackages;
  }

  // ═══════════════════════════════════════════════════════════════
  //  SettingsStore — lifecycle
  // ═══════════════════════════════════════════════════════════════

  @Override
  public void save() {
    // Only marks uninstalled apps for removal. The delete itself happens in the sync inside
    // confirmConsent, which reads this flag and clears it afterwards.
    settings.storeValue(Setting.REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE,
        settings.gson.toJson(Boolean.TRUE, boolean.class));
  }

  @Override
  public void load() {
    // Only requests an app-list refresh. confirmConsent(true) passes the flag to the sync and
    // clears it after the sync succeeds.
    settings.storeValue(Setting.FORCE_REFRESH_APPS,
        settings.gson.toJson(Boolean.TRUE, boolean.class));
  }

  @Override
  public synchronized void addListener(StateChangeListener listener) {
    // The contains check keeps a listener from appearing twice in the database's listener list.
    if (!database.listeners.contains(listener)) {
      database.listeners.add(listener);
    }
  }

  @Override
  public synchronized void removeListener(StateChangeListener listener) {
    database.listeners.remove(listener);
  }

  @Override
  public synchronized boolean addChangeListener(ChangeListener<Setting> listener) {
    // Setting-change listeners are kept by the settings object, apart from the state listeners
    // held on the database.
    return settings.addListener(listener);
  }

  @Override
  public synchronized boolean removeChangeListener(ChangeListener listener) {
    return settings.removeListener(listener);
  }

  @Override
  public boolean isInitialized() {
    // Reads the same stored flag as the second half of isAppControlActive, but skips the
    // feature-flag check.
    return settings.getBoolean(Setting.APPLICATION_CONTROL_ENABLED);
  }

  @Override
  public synchronized boolean confirmConsent(boolean consent) {
    // With consent, the app list must sync before anything is stored. If the sync fails, the
    // method returns false and leaves both request flags and the enabled flag unchanged.
    if (consent) {
      boolean hasRefreshedApps =
          settings.getBoolean(Setting.FORCE_REFRESH_APPS);
      boolean deleteUninstallApps =
          settings.getBoolean(Setting.REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE);

      // The helper is cast to DatabaseHelper to reach syncApplicationList. The two flags tell it
      // whether to refresh the list and whether to drop uninstalled apps.
      boolean ok = ((AppControlDatabase.DatabaseHelper) database.helper).syncApplicationList(
          database.helper.getWritableDatabase(), hasRefreshedApps, deleteUninstallApps);
      if (!ok) return false;

      // The flags are cleared only after a successful sync, so a failed sync is retried with the
      // same requests next time.
      settings.storeValue(Setting.FORCE_REFRESH_APPS,
          settings.gson.toJson(Boolean.FALSE, boolean.class));
      settings.storeValue(Setting.REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE,
          settings.gson.toJson(Boolean.FALSE, boolean.class));
    }
    // Also reached when consent is false, which turns app control off without touching the
    // database.
    settings.storeValue(Setting.APPLICATION_CONTROL_ENABLED,
        settings.gson.toJson(Boolean.valueOf(consent), boolean.class));
    return true;
  }

  @Override
  public boolean isTimeLimitsEnabled() {
    return settings.getBoolean(Setting.TIME_LIMITS_ENABLED);
  }

  @Override
  public void setTimeLimitsEnabled(boolean enabled) {
    settings.storeValue(Setting.TIME_LIMITS_ENABLED,
        settings.gson.toJson(Boolean.valueOf(enabled), boolean.class));
  }

  // ═══════════════════════════════════════════════════════════════
  //  Application management — public API
  // ═══════════════════════════════════════════════════════════════

  @Override
  public synchronized ArrayList<String> getAppsList(boolean forgotten) {
    // forgotten true matches only BlockAlways rows. false also matches AllowWithTimeLimits rows,
    // through two placeholders bound in order.
    String where          = "c1=?";
    String blocked        = Integer.toString(AppPolicy.BlockAlways.code);
    String timeLimited    = Integer.toString(AppPolicy.AllowWithTimeLimits.code);
    String[] predicateArgs = { blocked };

    if (!forgotten) {
      where = "c1=?" + " OR c1=?";
      predicateArgs = new String[] { blocked, timeLimited };
    }
    return database.getApplicationNames(where, predicateArgs);
  }

  @Override
  public boolean isUpdateNeeded() {
    // True when at least one app is blocked or time-limited.
    return this.getAppsList(false).size() > 0;
  }

  @Override
  public synchronized void reset() {
    // Settings are cleared first, then all seven tables are emptied in one transaction. If a
    // delete throws SQLException, setTransactionSuccessful is skipped and endTransaction rolls
    // every delete back, while the settings stay cleared.
    settings.clearAll();

    SQLiteDatabase db = database.helper.getWritableDatabase();
    try {
      db.beginTransaction();
      db.delete("app_usage",   null, null);
      db.delete("time_limits", null, null);
      db.delete("daily_limits", null, null);
      db.delete("app_categories", null, null);
      db.delete("application_list", null, null);
      db.delete("categories",  null, null);
      db.delete("profile_application_list", null, null);
      db.setTransactionSuccessful();
    } catch (SQLException e) {
    } finally {
      db.endTransaction();
    }
  }

  // ── Policy management ──────────────────────────────────────────

  @Override
  public synchronized AppPolicy getAppPolicy(String packageName, String className) {
    // This app's own activities bypass the database: the browser activity gets AllowWithTimeLimits
    // and any other named activity gets AllowAlways. A null className falls through to the normal
    // lookup.
    if (className != null && packageName.equals(ownPackageName)) {
      boolean blockAlways = browserClassName.equals(className);
      Object[] objects = new Object[]{ ownPackageName, className, browserClassName, blockAlways };
      if (blockAlways) {
        return AppPolicy.AllowWithTimeLimits;
      } else {
        return AppPolicy.AllowAlways;
      }
    }

    // An unseen package gets a default policy stored first, so the read below can find a row for
    // it.
    if (isAppUnlisted(packageName)) {
      assignDefaultPolicy(packageName);
    }

    AppPolicy policy = database.getApplicationPolicy(packageName);
    if (policy == AppPolicy.BasedOnCategory) {
      // Combine the policies of the app's categories, the most restrictive one wins
      policy = AppPolicy.BlockAlways;
      // BlockAlways stays when the app has no id (-1) or no categories.
      int appID = database.getApplicationId(packageName);
      if (appID != -1) {
        Set<AppCategory> categories = database.getCategories(appID);
        if (categories.size() > 0) {
          // From AllowAlways, the policy only moves toward stricter values. For example,
          // categories AllowAlways then AllowWithTimeLimits give AllowWithTimeLimits.
          policy = AppPolicy.AllowAlways;
          for (AppCategory category : categories) {
            AppPolicy categoryPolicy = database.getCategoryPolicy(category);
            switch (policy) {
              case BasedOnCategory:
                policy = categoryPolicy;
                break;
              case AllowAlways:
                if (categoryPolicy == AppPolicy.AllowWithTimeLimits
                    || categoryPolicy == AppPolicy.BlockAlways) {
                  policy = categoryPolicy;
                }
                break;
              case AllowWithTimeLimits:
                if (categoryPolicy == AppPolicy.BlockAlways) {
                  policy = categoryPolicy;
                }
                break;
              case BlockAlways:
                break;
              default:
                policy = AppPolicy.AllowAlways;
                break;
            }
            // Stops early once BlockAlways is reached, because no later category can loosen it.
            if (policy == AppPolicy.BlockAlways) {
              break;
            }
          }
        }
      }
    }
    return policy;
  }

  @Override
  public synchronized void setAppPolicy(String packageName, AppPolicy policy) {
    // Each policy write notifies the database listeners with true, so default assignment in
    // getAppPolicy also triggers a notification.
    database.setApplicationPolicy(packageName, policy);
    database.notifyListeners(true);
  }

  @Override
  public synchronized void setAppPolicies(Map<String, AppPolicy> appInfo, AppPolicy policy) {
    // Replaces the whole profile_application_list with the given map in one transaction. Package
    // names are stored encrypted in c0 and policy codes in c1.
    SQLiteDatabase db = database.helper.getWritableDatabase();

    try {
      db.beginTransaction();
      db.delete("profile_application_list", null, null);

      ContentValues cv = new ContentValues();
      for (Map.Entry<String, AppPolicy> app : appInfo.entrySet()) {
        // One ContentValues is reused, so clearing it for each entry keeps values from the
        // previous row out of the insert.
        cv.clear();
        cv.put("c0", database.codec.encryptString(app.getKey()));
        cv.put("c1", Integer.valueOf(app.getValue().code));
        database.insert("profile_application_list", cv);
      }
      db.setTransactionSuccessful();
    } catch (SQLException e) {
    } finally {
      db.endTransaction();
    }

    // Runs after endTransaction, so it also runs when the profile table write was rolled back.
    database.setApplicationPolicies(appInfo, policy);
  }

  @Override
  public synchronized void assignDefaultPolicy(String packageName) {
    // Protected packages always get AllowAlways. For the others, the choice depends on the sign-in
    // key, the consent flag, a stored profile policy and BLOCK_NEW_APPS.
    ApplicationSettings appSettings = ApplicationSettings.isBatchEditing();
    boolean isProtected = false;
    for (String protectedPkg : ProtectedPackages.get(context)) {
      if (protectedPkg.equals(packageName)) {
        isProtected = true;
        break;
      }
    }

    // newApp marks a package that got BlockAlways only because no profile policy existed and
    // BLOCK_NEW_APPS is set. Only then is its hash sent in the new-package list.
    boolean newApp = false;
    AppPolicy policy;
    if (isProtected) {
      policy = AppPolicy.AllowAlways;
    } else {
      // Signed in with consent: a stored profile policy wins, otherwise BLOCK_NEW_APPS picks
      // BlockAlways or AllowWithTimeLimits. Signed in without consent gives AllowWithTimeLimits.
      // Not signed in: BLOCK_NEW_APPS picks BlockAlways or AllowAlways.
      if (appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
        boolean consentGiven = settings.getBoolean(Setting.HAS_APP_CONTROL_CONSENT);
        if (consentGiven) {
          policy = database.getProfilePolicy(packageName);
          if (policy == null) {
            if (settings.getBoolean(Setting.BLOCK_NEW_APPS)) {
              policy = AppPolicy.BlockAlways;
              newApp = true;
            } else {
              policy = AppPolicy.AllowWithTimeLimits;
            }
          }
          // Package details are queued only when DisManager reports it is available. Any exception
          // while building or queuing them is caught, so the policy is still stored below.
          DisManager.getInstance();
          if (DisManager.isDisAvailable()) {
            try {
              PackageDetails packageDetails = new PackageDetails(packageName);
              ArrayList<PackageDetails> packageDetailsList = new ArrayList<PackageDetails>();
              packageDetailsList.add(packageDetails);
              ArrayList<String> newPackageHashesList = new ArrayList<String>();
              if (newApp) {
                String hash = packageDetails.packageHash;
                newPackageHashesList.add(hash);
              }
              DisManager.enqueuePendingData(packageDetailsList, null, newPackageHashesList);
            } catch (Exception ignored) {}
          }
        } else {
          policy = AppPolicy.AllowWithTimeLimits;
        }
      } else {
        if (settings.getBoolean(Setting.BLOCK_NEW_APPS)) {
          policy = AppPolicy.BlockAlways;
        } else {
          policy = AppPolicy.AllowAlways;
        }
      }
    }

    // Every branch reaches this call, which stores the policy and notifies listeners.
    setAppPolicy(packageName, policy);
  }

  // ── Time limits ────────────────────────────────────────────────

  @Override
  public synchronized DaySchedule getDaySchedule(int day) {
    // day uses Calendar's day-of-week numbering, Sunday 1 to Saturday 7, because the callers pass
    // Calendar.DAY_OF_WEEK values.
    return database.buildTimeLimits(day);
  }

  @Override
  public synchronized void saveDaySchedule(DaySchedule dayLimit) {
    // The day's time_limits rows are replaced: old rows are deleted, then one row is inserted per
    // range, with the start in c1 and the end in c2.
    int day = dayLimit.dayOfWeek;
    ArrayList<TimeRange> ranges = dayLimit.ranges;
    database.delete("time_limits", "c0=?", new String[] { String.valueOf(day) });
    for (TimeRange range : ranges) {
      ContentValues rangeValues = new ContentValues();
      rangeValues.put("c0", Integer.valueOf(day));
      rangeValues.put("c1", Integer.valueOf(range.startTime));
      rangeValues.put("c2", Integer.valueOf(range.endTime));
      database.insert("time_limits", rangeValues);
    }

    int dailyLimit = dayLimit.dailyLimit;
    boolean limitEnabled = dayLimit.enabled;
    ContentValues values = new ContentValues();
    values.put("c0", Integer.valueOf(day));
    values.put("c1", Integer.valueOf(dailyLimit));
    values.put("c2", Boolean.valueOf(limitEnabled));
    String[] whereArgs = { String.valueOf(day) };
    // A non-null cursor is taken to mean the day's daily_limits row exists, so it is updated;
    // otherwise a new row is inserted.
    Cursor cursor = null;
    try {
      cursor = database.query("daily_limits", "c0=?", whereArgs, null);
      if (cursor != null) {
        database.update("daily_limits", "c0=?", whereArgs, values);
      } else {
        database.insert("daily_limits", values);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    // Saving a schedule resets ad hoc time to 0 through ProtectionManager's engine, not through
    // this instance's settings.
    ProtectionManager.getInstance().getEngine().setSettingValue(Setting.AD_HOC_TIME, 0);
  }

  @Override
  public synchronized int getAdHocTime() {
    // A null value is reported as 0.
    Number val = settings.getInt(Setting.AD_HOC_TIME);
    return val != null ? val.intValue() : 0;
  }

  @Override
  public synchronized void setAdHocTime(int value) {
    settings.storeValue(Setting.AD_HOC_TIME,
        settings.gson.toJson(Integer.valueOf(value), int.class));
  }

  // ── Usage tracking ─────────────────────────────────────────────

  @Override
  public synchronized int getTotalUsage() {
    return database.getTotalUsage();
  }

  /**
   * Clears per-app usage rows and ad hoc time together, so a new day starts with zero usage and no
   * extra time.
   */
  private synchronized void clearUsageData() {
    database.delete("app_usage", null, null);
    settings.storeValue(Setting.AD_HOC_TIME,
        settings.gson.toJson(Integer.valueOf(0), int.class));
  }

  @Override
  public synchronized boolean resetUsageIfNewDay() {
    boolean oldDatePassed = false;
    Calendar cal           = ServerTimeClock.getCalendar(context);
    Date lastRecordedDate  = getLastUsageDate();
    if (lastRecordedDate == null || !DateTimeUtils.isSameDay(cal.getTime(), lastRecordedDate)) {
      clearUsageData();
      oldDatePassed = true;
    }
    return oldDatePassed;
  }

  @Override
  public synchronized int getAppUsage(String packageName) {
    return database.getUsage(packageName);
  }

  @Override
  public synchronized void setUsage(String packageName, int value) {
    // Only packages with an application id are recorded; for unknown packages nothing is written
    // and no listeners are notified.
    int appID = database.getApplicationId(packageName);
    if (appID != -1) {
      Cursor cursor = null;
      try {
        String[] whereArgs = new String[] { String.valueOf(appID) };
        cursor = database.query("app_usage", "c0=?", whereArgs, null);

        ContentValues usage = new ContentValues();
        usage.put("c0", appID);
        usage.put("c1", value);
        usage.put("c2", 0);
        // An existing row keeps its last-used time in c2 while c1 takes the new value. A new row
        // starts with c2 set to 0.
        if (cursor != null) {
          int    colLast  = cursor.getColumnIndex("c2");
          long   lastUsed = cursor.getLong(colLast);
          usage.put("c2", lastUsed);
          database.update("app_usage", "c0=?", whereArgs, usage);
        } else {
          database.insert("app_usage", usage);
        }

      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      // Listeners get false here, unlike the true sent after policy changes.
      database.notifyListeners(false);
    }
  }

  private synchronized Date getLastUsageDate() {
    // Sorting by c2 descending puts the latest last-used time in the row that is read.
    Cursor res = database.query("app_usage", null, null, "c2 DESC");
    if (res != null) {
      long usedTime = res.getLong(res.getColumnIndex("c2"));
      res.close();
      return new Date(usedTime);
    }
    return null;
  }

  @Override
  public synchronized Date getDateOf(String packageName) {
    return database.getLastUsed(packageName);
  }

  @Override
  public synchronized void setLastUsed(String packageName, Date date) {
    // Mirrors setUsage. It keeps the stored usage in c1, writes the time in milliseconds to c2,
    // gives a new row usage 0, and sends no listener notification.
    int appID = database.getApplicationId(packageName);
    if (appID != -1) {
      Cursor res = null;
      try {
        String[] whereArgs = new String[] { String.valueOf(appID) };
        res = database.query("app_usage", "c0=?", whereArgs, null);

        ContentValues usage = new ContentValues();
        usage.put("c0", appID);
        usage.put("c1", 0);
        usage.put("c2", date.getTime());
        if (res != null) {
          int    coltime = res.getColumnIndex("c1");
          int    time    = res.getInt(coltime);
          usage.put("c1", time);
          database.update("app_usage", "c0=?", whereArgs, usage);
        } else {
          database.insert("app_usage", usage);
        }
      } finally {
        if (res != null) {
          res.close();
        }
      }
    }
  }

  // ── App management ─────────────────────────────────────────────

  @Override
  public synchronized void forgetApp(String packageName) {
    // With consent, the hashed package name is queued as forgotten before the local rows are
    // removed.
    if (settings.getBoolean(Setting.HAS_APP_CONTROL_CONSENT)) {
      DisManager.getInstance();
      if (DisManager.isDisAvailable()) {
        ArrayList<String> forgottenPackages = new ArrayList<>();
        forgottenPackages.add(PackageDetails.hashPackageName(packageName));
        DisManager.enqueuePendingData(null, forgottenPackages, null);
      }
    }

    int appID = database.getApplicationId(packageName);
    if (appID != -1) {
      String[] args = { String.valueOf(appID) };
      // Category links are deleted before the application row, both keyed by the same app id.
      database.delete("app_categories", "c0=?", args);
      database.delete("application_list", "ID=?", args);
    }
  }

  @Override
  public synchronized boolean isAppUnlisted(String pkg) {
    // Package names are stored encrypted, so pkg is encrypted before the lookup; a null cursor
    // means no matching row.
    Cursor cursor = database.queryApplications("c0", database.codec.encryptString(pkg));
    boolean unlisted = cursor == null;
    if (cursor != null) {
      cursor.close();
    }
    return unlisted;
  }

  @Override
  public synchronized int getTimeLeftToday() {
    ServerTimeClock.getInstance();
    // Today's schedule is chosen by the server clock's day of week, not the device clock.
    Calendar cal = ServerTimeClock.getCalendar(context);
    DaySchedule daySchedule = getDaySchedule(cal.get(Calendar.DAY_OF_WEEK));
    int limit = 0;
    if (daySchedule != null) {
      // The sum is capped at 86,400,000, which is 24 × 3600 × 1000. For example, 3,600,000 +
      // 1,800,000 gives 5,400,000. The result minus getTotalUsage() can be negative, and a null
      // schedule yields 0 minus usage.
      limit = Math.min(daySchedule.dailyLimit + daySchedule.adHocTime, 86400000);
    }
    return limit - getTotalUsage();
  }

  @Override
  public synchronized boolean isRefreshForced() {
    // Reads the same stored flag that setBlockNewApps writes.
    return settings.getBoolean(Setting.MALFUNCTION_STATUS);
  }

  @Override
  public synchronized void setBlockNewApps(boolean forceRefresh) {
    settings.storeValue(Setting.MALFUNCTION_STATUS,
        settings.gson.toJson(Boolean.valueOf(forceRefresh), boolean.class));
  }

  @Override
  public boolean isInCurfew(Calendar date) {
    // Converts the time to seconds of day, for example 07:30:15 becomes 27015. Both range ends are
    // inclusive, and the day's schedule must be non-null because its ranges are read directly.
    int seconds    = (date.get(Calendar.HOUR_OF_DAY) * 3600)
        + (date.get(Calendar.MINUTE) * 60)
        + date.get(Calendar.SECOND);
    DaySchedule day = getDaySchedule(date.get(Calendar.DAY_OF_WEEK));

    for (TimeRange limit : day.ranges) {
      if (seconds >= limit.startTime && seconds <= limit.endTime) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int getSecondsUntilCurfew(Calendar date) {
    // Returns -1 when the time is already inside a range.
    if (isInCurfew(date)) {
      return -1;
    }

    int day     = date.get(Calendar.DAY_OF_WEEK);
    int seconds = (date.get(Calendar.HOUR_OF_DAY) * 3600)
        + (date.get(Calendar.MINUTE) * 60)
        + date.get(Calendar.SECOND);
    int accum   = 0;

    // Because the first matching range is returned, the result depends on each day's ranges being
    // stored in ascending startTime order.
    for (int i = 0; i < 7; ++i) {
      // Days wrap after Saturday; for example Friday (6) plus 2 is 8, and subtracting 7 gives
      // Sunday (1).
      int d = day + i;
      if (d > Calendar.SATURDAY) {
        d -= Calendar.SATURDAY;
      }

      DaySchedule limits = getDaySchedule(d);
      if (day == d) {
        for (TimeRange range : limits.ranges) {
          if (range.startTime > seconds) {
            return range.startTime - seconds;
          }
        }
        // On the first day, accum becomes the seconds left until midnight, and each later day
        // without ranges adds 86400. For example, Friday 22:00 is 79200 s, so accum is 7200. A
        // Saturday range whose startTime is 28800 then returns 7200 + 28800 = 36000.
        accum = 86400 - seconds;
      } else {
        if (limits.ranges.size() > 0) {
          return accum + limits.ranges.get(0).startTime;
        }
        accum += 86400;
      }
    }
    // -1 also means no range starts later today and no other day of the week has any range.
    return -1;
  }

  @Override
  public int getCurfewEnd(Calendar date) {
    if (!isInCurfew(date)) {
      return -1;
    }

    // Starts from the endTime of the range containing the current time. It extends through ranges whose
    // startTime is exactly one more than the current end. For example, ranges [3600,7199] and [7200,10799]
    // at second 5000 give 10799. Returns -1 when the time is outside every range.
    int curfewEnd = -1;
    int day             = date.get(Calendar.DAY_OF_WEEK);
    DaySchedule limits  = getDaySchedule(day);

    for (TimeRange range : limits.ranges) {
      int seconds       = (date.get(Calendar.HOUR_OF_DAY) * 3600)
          + (date.get(Calendar.MINUTE) * 60)
          + date.get(Calendar.SECOND);
      boolean withinLimits = seconds >= range.startTime && seconds <= range.endTime;

      if (withinLimits) {
        // A range that contains the current time restarts the chain at its end. Ranges earlier in
        // the list only count if they are contiguous with it.
        curfewEnd = range.endTime;
      } else if (curfewEnd < 0 || curfewEnd + 1 != range.startTime) {
      } else {
        curfewEnd = range.endTime;
      }
    }

    // A chain ending at 86400 continues only into next-day ranges that begin at 0. If the next
    // day's first range does not start at 0, 86400 is returned. Otherwise the result is taken from
    // the next day's endTime values.
    if (curfewEnd == 86400) {
      // The curfew reaches midnight, continue into the next day
      day         = (day < Calendar.SATURDAY) ? day + 1 : Calendar.SUNDAY;
      limits      = getDaySchedule(day);

      for (TimeRange range : limits.ranges) {
        if (curfewEnd == 86400 && range.startTime != 0) {
          return curfewEnd;
        }
        if ((curfewEnd != 86400 || range.startTime != 0)
            && curfewEnd + 1 != range.startTime) {
          continue;
        }
        curfewEnd = range.endTime;
      }
    }

    return curfewEnd;
  }

  @Override
  public int countAppsWithPolicy(AppPolicy policy) {
    // The database counts the application rows that store this policy.
    return database.countApplications(policy);
  }
}
