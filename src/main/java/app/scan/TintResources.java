/*
 * Loads color state lists and drawables, with drawables handed to AppCompatDrawableManager. Below
 * API 23, color state lists are parsed from XML and cached per Context by resource id, each with
 * the configuration it was built under. Lookups and inserts share one map under cacheLock. Each
 * thread gets its own TypedValue.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

/**
 * Use this static methods to load color state lists and drawables without worrying about platform differences
 */
@SuppressLint("RestrictedAPI")
public final class TintResources {

    /**
     * One reusable TypedValue per thread, so isColorResource does not allocate on each call and no
     * mutable value is shared between threads.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * Weak keys let a Context be collected once nothing else references it, and its cached lists
     * go with it. WeakHashMap is not synchronized, so every access holds cacheLock.
     */
    private static final WeakHashMap<Context, SparseArray<ColorCacheEntry>> colorCache = new WeakHashMap<>(0);
    private static final Object cacheLock = new Object();

    /**
     * On M and later the platform loads and caches the list. Below M, lists are cached per Context
     * and reloaded when the configuration changes. Plain colors, and XML that fails to inflate,
     * fall back to ContextCompat.
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }

        // A cache hit returns only if it was built under the current configuration.
        ColorStateList stateList = getCachedColorStateList(context, resId);
        if (stateList != null) {
            return stateList;
        }
        // Only a successful parse is cached, so plain colors and failed inflations are looked up
        // again on every call.
        stateList = loadColorStateListFromXml(context, resId);
        if (stateList != null) {
            addCachedColorStateList(context, resId, stateList);
            return stateList;
        }
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        AppCompatDrawableManager manager = AppCompatDrawableManager.get();
        return manager.getDrawable(context, resId);
    }

    private static ColorStateList loadColorStateListFromXml(Context context, int resId) {
        // A resource that resolves to a plain color value is not parsed as XML. Returning null
        // sends it to the ContextCompat fallback.
        if (isColorResource(context, resId)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xmlParser = resources.getXml(resId);
        try {
            // Inflation errors are swallowed, which gives null and therefore the fallback.
            return ColorStateListInflaterCompat.createFromXml(resources, xmlParser, context.getTheme());
        } catch (Exception e) {
            // not going to handle the problem
        }

        return null;
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (cacheLock) {
            SparseArray<ColorCacheEntry> entries = colorCache.get(context);
            // No map, or an empty one, for this Context counts as a miss.
            if (entries == null || entries.size() <= 0) {
                return null;
            }
            ColorCacheEntry entry = entries.get(resId);
            if (entry == null) {
                return null;
            }

            // Configuration.equals decides whether the entry is still valid. After a change such
            // as a rotation, the stale entry is removed here and the caller reloads and caches a
            // new list.
            if (entry.config.equals(context.getResources().getConfiguration())) {
                return entry.colors;
            } else {
                entries.remove(resId);
            }
        }
        return null;
    }

    private static void addCachedColorStateList(Context context, int resId, ColorStateList value) {
        synchronized (cacheLock) {
            SparseArray<ColorCacheEntry> entries = colorCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorCache.put(context, entries);
            }
            // SparseArray.append also accepts keys smaller than existing ones. An existing entry
            // for resId is replaced, so only one list is kept per id.
            entries.append(resId, new ColorCacheEntry(value, context.getResources().getConfiguration()));
        }
    }

    private static boolean isColorResource(Context context, int resId) {
        Resources resources = context.getResources();
        TypedValue value = getTypedValue();
        // Passing true resolves references, so an alias to a color literal still counts as a
        // color.
        resources.getValue(resId, value, true);
        // The color-int type range covers every color literal form, such as #rgb and #aarrggbb.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return true;
        }
        return false;
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = typedValueCache.get();
        if (tv == null) {
            // no values for this thread, we create one
            tv = new TypedValue();
            typedValueCache.set(tv);
        }
        return tv;
    }

    /**
     * Pairs a parsed list with the configuration it was loaded under, so getCachedColorStateList
     * can tell when the list is stale.
     */
    static class ColorCacheEntry {

        final ColorStateList colors;
        final Configuration config;

        ColorCacheEntry(ColorStateList colors, Configuration config) {
            this.colors = colors;
            this.config = config;
        }
    }
}
