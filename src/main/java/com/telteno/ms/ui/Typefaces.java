/*
 * Process-wide cache of Typeface objects keyed by asset path, so each font asset is created once
 * until clearCache empties it.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {

    private final static Hashtable<String, Typeface> cache = new Hashtable<String,Typeface>();

    public static Typeface loadTypeface(final Context context, final String assetPath)
    {
        // The check, the creation and the store happen under one lock, so concurrent callers never
        // create the same font twice.
        synchronized (cache)
        {
            if (!cache.containsKey(assetPath))
            {
                try
                {
                    final Typeface t = Typeface.createFromAsset(context.getAssets(), assetPath);
                    cache.put(assetPath, t);
                }
                catch (final Exception e)
                {
                    e.getMessage();
                    // A failed load returns null and caches nothing, so the next call retries.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }

    public static void clearCache()
    {
        cache.clear();
    }

}
