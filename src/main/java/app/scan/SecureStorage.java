/*
 * Keeps settings as an in-memory map from integer key to JSON text, mirrored in
 * files/settings/<fileName>. The public constructors always encrypt that file with
 * AndroidIdCipher. Every write goes through storeValue, which updates the cache and then either
 * saves and notifies listeners at once or, during a batch, queues the key. Later, endBatchEdit
 * saves once and hands back the queued keys for notification. Reads go through readRaw, which
 * falls back to registered defaults; the typed getters return 0, false, the epoch or null on any
 * failure. lock guards all shared state, and listeners run outside it.
 */
package app.scan;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.internal.Primitives;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SecureStorage<T extends CodeHolder> {
    /**
     * One SimpleDateFormat per thread, since the class is not thread-safe. Its pattern matches the
     * Gson date format, so dates written directly and nested dates share one form.
     */
    public static final ThreadLocal<DateFormat> DATE_FORMAT;
    /**
     * Returned by getDate for missing or unparseable values; the same instance goes to every
     * caller.
     */
    private static Date EPOCH_DATE;
    public final Gson gson;
    /**
     * Guarded by lock and copied before each notification.
     */
    private final ArrayList<ChangeListener> listeners;
    private final Object lock;
    /**
     * Nesting depth of batch edits; while it is above 0, writes stay in memory and their keys go
     * to pendingEntries.
     */
    private volatile int batchDepth;
    private final CipherSource cipher;
    /**
     * Keyed by the holder object, while cache is keyed by getKey(); readRaw checks defaults only
     * for keys absent from cache.
     */
    private final Map<T, Object> defaultValues;
    private final String fileName;
    private final File settingsDir;
    private volatile Map<Integer, String> cache;
    /**
     * Keys changed during the current batch, each listed once. It is created by the outermost
     * beginBatchEdit.
     */
    private volatile ArrayList<T> pendingEntries;
    private final Context context;
    private final boolean encrypted;

    static {
        EPOCH_DATE = new Date(0L);
        DATE_FORMAT = new ThreadLocal<DateFormat>(){
            @Override
            protected DateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            }
        };
    }

    /**
     * Deletes every file in the settings directory but not the directory. Existing instances keep
     * their caches and rewrite their files on the next save.
     */
    public static void clearSettingsDir(Context context) {
        File dir = new File(context.getFilesDir(), "settings");
        if (dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
    }

    public SecureStorage(Context context, String string) {
        this(context, string, null, true);
    }

    public SecureStorage(Context context, String string, Map<T, Object> map) {
        this(context, string, map, true);
    }

    private SecureStorage(Context context, String string, Map<T, Object> map, boolean bl) {
        this.lock = new Object();
        this.gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        this.batchDepth = 0;
        this.listeners = new ArrayList<>();
        synchronized (this.lock) {
            this.context = context;
            this.fileName = string;
            this.settingsDir = new File(this.context.getFilesDir(), "settings");
            if (!this.settingsDir.exists()) {
                this.settingsDir.mkdir();
            }
            if (map == null) {
                map = new HashMap();
            }
            this.defaultValues = map;
            this.encrypted = bl;
            // The cipher must be chosen before loadFromFile, which decrypts with it.
            if (this.encrypted) {
                this.cipher = AndroidIdCipher.getInstance(context);
            } else {
                this.cipher = null;
            }
            this.cache = this.loadFromFile();
            return;
        }
    }

    /**
     * Only the outermost call creates a new pending list; nested calls just deepen the count.
     */
    public final void beginBatchEdit() {
        synchronized (this.lock) {
            ++this.batchDepth;
            if (this.batchDepth == 1) {
                this.pendingEntries = new ArrayList();
            }
            return;
        }
    }

    /**
     * Ends one batch level. Only the call that brings the depth to 0 saves and notifies. After
     * begin, begin, putString(A), the first call does nothing and the second saves and notifies A.
     */
    public final void notifyPendingChanges() {
        ArrayList<T> arrayList = this.endBatchEdit();
        if (arrayList != null) {
            Iterator<T> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CodeHolder codeHolder = iterator.next();
                this.notifyListeners((T)codeHolder);
            }
        }
    }

    /**
     * Allowed only at depth exactly 1. Batched writes were never saved, so reloading the file
     * drops them.
     */
    public final void cancelBatchEdit() {
        synchronized (this.lock) {
            if (this.batchDepth != 1) {
                throw new UnsupportedOperationException("cancelBatchEdit");
            }
            this.batchDepth = 0;
            this.pendingEntries.clear();
            this.cache = this.loadFromFile();
            return;
        }
    }

    private Boolean isBatchEditing() {
        synchronized (this.lock) {
            return this.batchDepth > 0;
        }
    }

    /**
     * Listeners are not notified, and pending batch keys are left in place.
     */
    public final void clearAll() {
        synchronized (this.lock) {
            new File(this.settingsDir, this.fileName).delete();
            this.cache = new HashMap();
            return;
        }
    }

    /**
     * Defaults are never written to the file and apply only while the key is absent from cache.
     */
    public final <R> void putDefault(T t, R r) {
        synchronized (this.lock) {
            this.defaultValues.put(t, r);
            return;
        }
    }

    /**
     * Strings are stored unquoted and other values as Gson JSON. A null value is stored as a
     * present null, which hides any default.
     */
    public final <R> void putValue(T t, R r, Class<R> clazz) {
        if (r != null) {
            String string = r instanceof String ? (String)r : this.gson.toJson(r, clazz);
            this.storeValue(t, string);
        } else {
            this.storeValue(t, (String)null);
        }
    }

    public final <R> void putTypedValue(T t, R r, Type type) {
        if (r != null) {
            String string = r instanceof String ? (String)r : this.gson.toJson(r, type);
            this.storeValue(t, string);
        } else {
            this.storeValue(t, (String)null);
        }
    }

    public final void putString(T t, String string) {
        this.storeValue(t, string);
    }

    public final void putInt(T t, int n) {
        // Gson writes 5 as the text "5".
        this.storeValue(t, this.gson.toJson(n, Integer.TYPE));
    }

    public final void putBoolean(T t, boolean bl) {
        this.storeValue(t, this.gson.toJson(bl, Boolean.TYPE));
    }

    public final void putDate(T t, Date date) {
        // The epoch in a UTC time zone would be stored as "1970-01-01T00:00:00.000+0000".
        this.storeValue(t, date != null ? DATE_FORMAT.get().format(date) : null);
    }

    /**
     * Writes the whole map as one batch, so the file is saved once. When called inside an outer
     * batch, endBatchEdit returns null and the outer batch notifies later. Listeners are called
     * after lock is released.
     */
    public final void putAll(Map<T, Object> values) {
        boolean committed;
        ArrayList<T> list;
        synchronized (this.lock) {
            committed = false;
            this.beginBatchEdit();
            try {
                for (Map.Entry<T, Object> entry : values.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof Date) {
                        T key = entry.getKey();
                        Date date = (Date) value;
                        this.storeValue(key, date != null ? DATE_FORMAT.get().format(date) : null);
                        continue;
                    }
                    // The runtime class drives serialization; null values go through the null
                    // branch of putTypedValue.
                    this.putTypedValue(entry.getKey(), value, value != null ? value.getClass() : Object.class);
                }
                list = this.endBatchEdit();
                committed = true;
            } finally {
                // On an exception, the depth is unwound: depth 1 discards the edits by reloading,
                // and a nested batch only loses its level.
                if (!committed) {
                    if (this.batchDepth == 1) {
                        this.cancelBatchEdit();
                    } else if (this.batchDepth > 1) {
                        --this.batchDepth;
                    } else {
                        this.pendingEntries.clear();
                        this.cache = this.loadFromFile();
                    }
                }
            }
        }
        if (list != null) {
            Iterator<T> iterator = list.iterator();
            while (iterator.hasNext()) {
                CodeHolder codeHolder = iterator.next();
                this.notifyListeners((T)codeHolder);
            }
        }
    }

    /**
     * Non-string values come back as their stored JSON text.
     */
    public final String getString(T t) {
        try {
            return this.readRaw(t);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * A missing or unparseable value gives 0, which cannot be told apart from a stored 0.
     */
    public final int getInt(T t) {
        try {
            String string = this.readRaw(t);
            if (string != null) {
                return Primitives.wrap(Integer.TYPE).cast(this.gson.fromJson(new StringReader(string), Integer.TYPE));
            }
        }
        catch (Exception exception) {
        }
        return 0;
    }

    public final long getLong(T t) {
        try {
            String string = this.readRaw(t);
            if (string != null) {
                return Primitives.wrap(Long.TYPE).cast(this.gson.fromJson(new StringReader(string), Long.TYPE));
            }
        }
        catch (Exception exception) {
        }
        return 0L;
    }

    public final Boolean getBoolean(T t) {
        try {
            String string = this.readRaw(t);
            if (string != null) {
                return Primitives.wrap(Boolean.class).cast(this.gson.fromJson(new StringReader(string), Boolean.class));
            }
            return Boolean.FALSE;
        }
        catch (Exception exception) {
            return Boolean.FALSE;
        }
    }

    public final Date getDate(T t) {
        try {
            String string = this.readRaw(t);
            if (string != null) {
                return DATE_FORMAT.get().parse(string);
            }
            return EPOCH_DATE;
        }
        catch (Exception ex) {
            return EPOCH_DATE;
        }
    }

    public final <R> R getValue(T t, Class<R> clazz) {
        try {
            String string = this.readRaw(t);
            if (string != null) {
                // Primitives.wrap lets a primitive class such as int.class be used with cast.
                return (R) Primitives.wrap(clazz).cast(this.gson.fromJson(new StringReader(string), clazz));
            }
        }
        catch (Exception ex) {
        }
        return null;
    }

    /**
     * For generic targets such as a List type, whose element type a Class cannot carry.
     */
    public final <R> R getTypedValue(T t, Type type) {
        try {
            String string = this.readRaw(t);
            if (string != null) {
                return (R) this.gson.fromJson(new StringReader(string), type);
            }
        }
        catch (Exception exception) {
        }
        return null;
    }

    /**
     * Rejects a listener already present (by equals) and returns false.
     */
    public final boolean addListener(ChangeListener changeListener) {
        if (changeListener == null) {
            throw new NullPointerException("pListener");
        }
        synchronized (this.lock) {
            if (this.listeners.contains(changeListener)) {
                return false;
            }
            return this.listeners.add(changeListener);
        }
    }

    public final boolean removeListener(ChangeListener changeListener) {
        if (changeListener == null) {
            throw new NullPointerException("pListener");
        }
        synchronized (this.lock) {
            return this.listeners.remove(changeListener);
        }
    }

    /**
     * Lets callers hold the same monitor to group several calls atomically.
     */
    public Object getLock() {
        return this.lock;
    }

    /**
     * cache is keyed by getKey(), so two holders sharing a key would overwrite each other. Keys 1,
     * 2, 1 return false at the third, and an empty array returns true.
     */
    protected static boolean hasUniqueKeys(CodeHolder[] codeHolderArray) {
        HashSet hashSet = new HashSet();
        for (CodeHolder codeHolder : codeHolderArray) {
            int n = codeHolder.getKey();
            if (hashSet.contains(n)) {
                return false;
            }
            hashSet.add(n);
        }
        return true;
    }

    private void notifyListeners(T t) {
        ArrayList<ChangeListener> arrayList;
        synchronized (this.lock) {
            // The snapshot lets listeners add or remove listeners during a callback. An exception
            // in one listener does not stop the others.
            arrayList = new ArrayList<ChangeListener>(this.listeners);
        }
        for (ChangeListener changeListener : arrayList) {
            try {
                changeListener.onChanged(t);
                continue;
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * A null read, a decryption giving nothing, a "null" document or any exception gives an empty
     * map. A damaged file therefore starts empty and is replaced on the next save.
     */
    private Map<Integer, String> loadFromFile() {
        try {
            File file = new File(this.settingsDir, this.fileName);
            byte[] byArray = new FileBytes(file).readBytes();
            if (byArray != null) {
                if (this.encrypted) {
                    byArray = this.cipher.decryptBytes(byArray);
                    if (byArray == null || byArray.length == 0) {
                        return new HashMap<>();
                    }
                }
                String string = new String(byArray);
                file.getAbsolutePath();

                // SettingsMapType makes Gson produce Integer keys, matching getKey().
                Map<Integer, String> map = (Map)this.gson.fromJson(new StringReader(string), new SettingsMapType().getType());
                if (map != null) {
                    return map;
                }
                return new HashMap<>();

            }
            return new HashMap<>();
        }
        catch (Exception exception) {
            return new HashMap<>();
        }
    }

    /**
     * Rewrites the whole map each time; callers hold lock. Both directions use the platform
     * default charset, so load and save stay symmetric.
     */
    private void saveToFile(Map<Integer, String> map) {
        byte[] byArray;
        String string = map == null ? this.gson.toJson(JsonNull.INSTANCE) : this.gson.toJson(map, map.getClass());
        if (this.encrypted) {
            byArray = this.cipher.encryptBytes(string.getBytes());
        } else {
            byArray = string.getBytes();
        }
        File file = new File(this.settingsDir, this.fileName);
        new FileBytes(file).writeBytes(byArray);
        file.getAbsolutePath();
    }

    public final void storeValue(T t, String string) {
        boolean bl = false;
        synchronized (this.lock) {
            // The cache changes before any save, so readers see the new value even while a batch
            // defers the write.
            this.cache.put(t.getKey(), string);
            if (!this.isBatchEditing().booleanValue()) {
                this.saveToFile(this.cache);
                bl = true;
            } else if (!this.pendingEntries.contains(t)) {
                this.pendingEntries.add(t);
            }
        }
        if (bl) {
            this.notifyListeners(t);
        }
    }

    /**
     * The cache is checked first, so an explicit null hides a default. String defaults come back
     * as is, Date defaults formatted, and others as Gson JSON.
     */
    private String readRaw(T t) {
        Integer n = t.getKey();
        synchronized (this.lock) {
            if (this.cache.containsKey(n)) {
                return this.cache.get(n);
            }
            if (this.defaultValues.containsKey(t)) {
                Object defaultValue = this.defaultValues.get(t);
                if (defaultValue instanceof String) {
                    return (String)defaultValue;
                }
                if (defaultValue instanceof Date) {
                    return DATE_FORMAT.get().format((Date)defaultValue);
                }
                if (defaultValue != null) {
                    return this.gson.toJson(defaultValue, defaultValue.getClass());
                }
                return null;
            }
        }
        return null;
    }

    /**
     * The save and the key hand-off happen only when the depth returns to 0; inner levels return
     * null.
     */
    private ArrayList<T> endBatchEdit() {
        synchronized (this.lock) {
            --this.batchDepth;
            if (this.batchDepth < 0) {
                throw new UnsupportedOperationException("endBatchEdit");
            }
            if (this.batchDepth == 0) {
                this.saveToFile(this.cache);
                ArrayList<T> arrayList = new ArrayList<T>(this.pendingEntries);
                this.pendingEntries.clear();
                return arrayList;
            }
            return null;
        }
    }
}
