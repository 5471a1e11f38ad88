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
    private Context context;

    public AntiTheftCommandSender() {
    }

    public AntiTheftCommandSender(final Context context) {
        this.context = context;
    }
    
    /**
     * Reflection lookups run only once. A failed lookup stays null, and later calls return early
     * without retrying.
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
    public final void store(final String s, final String s2) {
        final String title = FsmsUpdateInformation.getInstance(context).getTitle();
        AntiTheftManager.getInstance().getDataHelper().onRegistered(title, s, s2);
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
            finalKey = versionString.substring(7, 12);
        }
        
        final PasswordStateTracker adminHelper = instance.getDeviceAdminHelper();
        final Intent intent = new Intent(adminHelper.context, RemoteATService.class);
        intent.setAction("com.telteno.ms.remote.at.LOCK");
        intent.putExtra("extra.at.reply.addr", title);
        intent.putExtra("extra.at.admin.id", adminId);
        intent.putExtra("extra.at.lock.key", finalKey);
        adminHelper.context.startService(intent);
    }

    /**
     * Sends the RESET action; nothing is removed locally.
     */
    @Override
    public final void delete(final String adminId) {
        final String title = FsmsUpdateInformation.getInstance(context).getTitle();
        AntiTheftManager.getInstance();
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
        final LocationCheck holder = new LocationCheck(instance.context);
        final Intent intent = new Intent(holder.context, RemoteATService.class);
        intent.setAction("com.telteno.ms.remote.at.LOCATE");
        intent.putExtra("extra.at.reply.addr", title);
        intent.putExtra("extra.at.admin.id", adminId);
        holder.context.startService(intent);
    }

    /**
     * Goes through the SIM helper, unlike store(), which uses the data helper.
     */
    @Override
    public final void put(final String s, final String s2) {
        final String title = FsmsUpdateInformation.getInstance(context).getTitle();
        AntiTheftManager.getInstance().getSimHelper().setCredentials(title, s, "-1", s2);
    }
    
    /**
     * Maps a path to a short location label. Empty input gives "". Unmatched paths give their
     * first 8 characters.
     */
    public static String getStorageLocation(final String s) {
        if (TextUtils.isEmpty((CharSequence)s)) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        final String file_SEPARATOR = File.separator;
        sb.append(file_SEPARATOR);
        sb.append("system");
        sb.append(file_SEPARATOR);
        String s2 = "system";
        // Each prefix includes a trailing separator, so "/systemx/a" does not count as "system".
        // The Downloads check precedes the external storage root, because Downloads normally lies
        // under it and would otherwise be labelled "sdcard".
        if (!s.startsWith(sb.toString())) {
            final StringBuilder sb2 = new StringBuilder();
            sb2.append(file_SEPARATOR);
            sb2.append("data");
            sb2.append(file_SEPARATOR);
            if (!s.startsWith(sb2.toString())) {
                final StringBuilder sb3 = new StringBuilder();
                sb3.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
                sb3.append(file_SEPARATOR);
                if (!s.startsWith(sb3.toString())) {
                    final StringBuilder sb4 = new StringBuilder();
                    sb4.append(Environment.getExternalStorageDirectory().getPath());
                    sb4.append(file_SEPARATOR);
                    if (!s.startsWith(sb4.toString())) {
                        final StringBuilder sb5 = new StringBuilder();
                        sb5.append(file_SEPARATOR);
                        sb5.append("mnt");
                        sb5.append(file_SEPARATOR);
                        sb5.append("asec");
                        sb5.append(file_SEPARATOR);
                        if (s.startsWith(sb5.toString())) {
                            s2 = "asec";
                        }
                        else {
                            final StringBuilder sb6 = new StringBuilder();
                            sb6.append(file_SEPARATOR);
                            sb6.append("mnt");
                            sb6.append(file_SEPARATOR);
                            sb6.append("secure");
                            sb6.append(file_SEPARATOR);
                            sb6.append("asec");
                            sb6.append(file_SEPARATOR);
                            if (s.startsWith(sb6.toString())) {
                                s2 = "asec";
                            }
                            else {
                                // "/vendor/app/x.apk" gives "/vendor/", and a path of 8 characters
                                // or fewer is returned whole.
                                s2 = s;
                                if (s.length() > 8) {
                                    s2 = s.substring(0, 8);
                                }
                            }
                        }
                    }
                    else {
                        s2 = "sdcard";
                    }
                }
                else {
                    s2 = "download";
                }
            }
            else {
                s2 = "data";
            }
        }
        return s2;
    }

    // Clears the unthemed entries of a ThemedResourceCache through reflection
    static void clearThemedCache(final Object o) {
        if (!AntiTheftCommandSender.classLookupDone) {
            try {
                AntiTheftCommandSender.themedCacheClass = Class.forName("android.content.res.ThemedResourceCache");
            }
            catch (ClassNotFoundException ex) {
            }
            AntiTheftCommandSender.classLookupDone = true;
        }
        final Class<?> cacheClass = AntiTheftCommandSender.themedCacheClass;
        if (cacheClass == null) {
            return;
        }
        if (!AntiTheftCommandSender.fieldLookupDone) {
            try {
                (AntiTheftCommandSender.unthemedEntriesField = cacheClass.getDeclaredField("mUnthemedEntries")).setAccessible(true);
            }
            catch (NoSuchFieldException ex2) {
            }
            AntiTheftCommandSender.fieldLookupDone = true;
        }
        final Field field = AntiTheftCommandSender.unthemedEntriesField;
        if (field == null) {
            return;
        }
        LongSparseArray entries = null;
        try {
            entries = (LongSparseArray) field.get(o);
        }
        catch (IllegalAccessException ex3) {
        }
        // A null field value leaves nothing to clear.
        if (entries != null) {
            entries.clear();
        }
    }
    
}
