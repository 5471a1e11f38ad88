/*
 * Translates PrefStore calls into anti-theft actions. store and put pass registration credentials
 * to AntiTheftManager's data and SIM helpers, while update, delete and remove start
 * RemoteATService with the LOCK, RESET and LOCATE actions, each carrying the admin id. Every
 * instance method reads settings through the context field, so the Context constructor is the one
 * to use; the no-arg constructor leaves it null. Two static helpers stand apart:
 * getStorageLocation labels a file path by storage area, and clearThemedCache empties a platform
 * resource cache through reflection, keeping its lookups in static fields.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Each command goes to RemoteATService or an AntiTheftManager helper. The reply address is
 * FsmsUpdateInformation's title.
 */
public final class AntiTheftCommandSender implements PrefStore {
    /**
     * Set only by the one-argument constructor and passed to FsmsUpdateInformation.getInstance by
     * every PrefStore method; delete also starts its service from it.
     */
    private Context context;

    public AntiTheftCommandSender() {
    }

    public AntiTheftCommandSender(final Context context) {
        this.context = context;
    }
    
    /**
     * Each done flag is set after the first attempt whether or not the lookup succeeded, so a
     * missing class or field is never searched for again and clearThemedCache returns early on
     * every later call.
     */
    private static Class<?> themedCacheClass;
    private static boolean classLookupDone;
    private static Field unthemedEntriesField;
    private static boolean fieldLookupDone;
    static Field reflectedFieldCache;
    static Field reflectedField;
    static boolean lookupSucceeded;
    static boolean lookupFailed;

    @Override
    public final void store(final String adminId, final String signature) {
        // The reply address is read on each call, so a changed title applies to the next command.
        final String title = FsmsUpdateInformation.getInstance(context).getTitle();
        AntiTheftManager.getInstance().getDataHelper().onRegistered(title, adminId, signature);
    }

    @Override
    public final void update(final String adminId, final String lockKey) {
        final FsmsUpdateInformation settings = FsmsUpdateInformation.getInstance(context);
        final String title = settings.getTitle();
        final AntiTheftManager instance = AntiTheftManager.getInstance();
        final String versionString = settings.getVersionString();
        
        String finalKey = lockKey;
        
        // Without a device password, part of the 12-character version string is used as the lock key
        if (!instance.getDeviceAdminHelper().isPasswordSet() && versionString != null && versionString.length() == 12) {
            // Keeps the last five characters (indices 7 to 11), so "ABCDEFG12345" would send
            // "12345". A set device password, a null version string or any other length keeps the
            // caller's lockKey.
            finalKey = versionString.substring(7, 12);
        }
        
        // The service is started from the device admin helper's context, not from this instance's
        // context field.
        final PasswordStateTracker adminHelper = instance.getDeviceAdminHelper();
        final Intent intent = new Intent(adminHelper.context, RemoteATService.class);
        intent.setAction("com.telteno.ms.remote.at.LOCK");
        intent.putExtra("extra.at.reply.addr", title);
        intent.putExtra("extra.at.admin.id", adminId);
        intent.putExtra("extra.at.lock.key", finalKey);
        adminHelper.context.startService(intent);
    }

    @Override
    public final void delete(final String adminId) {
        final String title = FsmsUpdateInformation.getInstance(context).getTitle();
        AntiTheftManager.getInstance();
        // RESET carries no key, only the reply address and admin id.
        final Intent intent = new Intent(context, RemoteATService.class);
        intent.setAction("com.telteno.ms.remote.at.RESET");
        intent.putExtra("extra.at.reply.addr", title);
        intent.putExtra("extra.at.admin.id", adminId);
        context.startService(intent);
    }

    @Override
    public final void remove(final String adminId) {
        final String title = FsmsUpdateInformation.getInstance(context).getTitle();
        final AntiTheftManager instance = AntiTheftManager.getInstance();
        // remove requests a location report (LOCATE), started from a LocationCheck built on the
        // manager's context.
        final LocationCheck holder = new LocationCheck(instance.context);
        final Intent intent = new Intent(holder.context, RemoteATService.class);
        intent.setAction("com.telteno.ms.remote.at.LOCATE");
        intent.putExtra("extra.at.reply.addr", title);
        intent.putExtra("extra.at.admin.id", adminId);
        holder.context.startService(intent);
    }

    @Override
    public final void put(final String adminId, final String signature) {
        final String title = FsmsUpdateInformation.getInstance(context).getTitle();
        // The third credential argument is always "-1"; only title, adminId and signature vary.
        AntiTheftManager.getInstance().getSimHelper().setCredentials(title, adminId, "-1", signature);
    }
    
    /**
     * Checks prefixes in order: /system/, /data/, the public Downloads directory, the external
     * storage root, then /mnt/asec/ or /mnt/secure/asec/. Downloads comes before the storage root
     * because it usually lies beneath it and would otherwise be labelled "sdcard". Null or empty
     * input gives "". An unmatched path yields its first eight characters, so "/vendor/app/x.apk"
     * gives "/vendor/".
     */
    public static String getStorageLocation(final String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        // Every prefix ends in the separator, so a bare "/system" does not match and falls through
        // to the last rule, which returns it whole.
        final StringBuilder systemPrefix = new StringBuilder();
        final String separator = File.separator;
        systemPrefix.append(separator);
        systemPrefix.append("system");
        systemPrefix.append(separator);
        String location = "system";
        if (!path.startsWith(systemPrefix.toString())) {
            final StringBuilder dataPrefix = new StringBuilder();
            dataPrefix.append(separator);
            dataPrefix.append("data");
            dataPrefix.append(separator);
            if (!path.startsWith(dataPrefix.toString())) {
                final StringBuilder downloadsPrefix = new StringBuilder();
                downloadsPrefix.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
                downloadsPrefix.append(separator);
                if (!path.startsWith(downloadsPrefix.toString())) {
                    final StringBuilder sdcardPrefix = new StringBuilder();
                    sdcardPrefix.append(Environment.getExternalStorageDirectory().getPath());
                    sdcardPrefix.append(separator);
                    if (!path.startsWith(sdcardPrefix.toString())) {
                        final StringBuilder asecPrefix = new StringBuilder();
                        asecPrefix.append(separator);
                        asecPrefix.append("mnt");
                        asecPrefix.append(separator);
                        asecPrefix.append("asec");
                        asecPrefix.append(separator);
                        if (path.startsWith(asecPrefix.toString())) {
                            location = "asec";
                        }
                        else {
                            final StringBuilder secureAsecPrefix = new StringBuilder();
                            secureAsecPrefix.append(separator);
                            secureAsecPrefix.append("mnt");
                            secureAsecPrefix.append(separator);
                            secureAsecPrefix.append("secure");
                            secureAsecPrefix.append(separator);
                            secureAsecPrefix.append("asec");
                            secureAsecPrefix.append(separator);
                            if (path.startsWith(secureAsecPrefix.toString())) {
                                location = "asec";
                            }
                            else {
                                location = path;
                                if (path.length() > 8) {
                                    location = path.substring(0, 8);
                                }
                            }
                        }
                    }
                    else {
                        location = "sdcard";
                    }
                }
                else {
                    location = "download";
                }
            }
            else {
                location = "data";
            }
        }
        return location;
    }

    // Clears the unthemed entries of a ThemedResourceCache through reflection
    static void clearThemedCache(final Object cache) {
        if (!AntiTheftCommandSender.classLookupDone) {
            try {
                // A ClassNotFoundException leaves themedCacheClass null, and the check below then
                // returns silently.
                AntiTheftCommandSender.themedCacheClass = Class.forName("android.content.res.ThemedResourceCache");
            }
            catch (ClassNotFoundException ignored) {
            }
            AntiTheftCommandSender.classLookupDone = true;
        }
        final Class<?> cacheClass = AntiTheftCommandSender.themedCacheClass;
        if (cacheClass == null) {
            return;
        }
        if (!AntiTheftCommandSender.fieldLookupDone) {
            // setAccessible lets field.get read the field whatever its declared access. If
            // getDeclaredField fails, the field stays null.
            try {
                (AntiTheftCommandSender.unthemedEntriesField = cacheClass.getDeclaredField("mUnthemedEntries")).setAccessible(true);
            }
            catch (NoSuchFieldException ignored) {
            }
            AntiTheftCommandSender.fieldLookupDone = true;
        }
        final Field field = AntiTheftCommandSender.unthemedEntriesField;
        if (field == null) {
            return;
        }
        LongSparseArray entries = null;
        try {
            // The map is cleared in place on the passed object. An IllegalAccessException leaves
            // entries null, so nothing is cleared.
            entries = (LongSparseArray) field.get(cache);
        }
        catch (IllegalAccessException ignored) {
        }
        if (entries != null) {
            entries.clear();
        }
    }
    
}
