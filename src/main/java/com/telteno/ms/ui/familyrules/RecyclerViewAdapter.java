/*
 * Shows a list of package names as rows with an app icon and label, using the always-allowed apps
 * item layout. Each package is resolved through PackageManager the first time it is bound, and the
 * icon and label are cached by package name in itemCache, so later binds and scrolling do not
 * query PackageManager again. Callers fill the package-private items list, whose order is the row
 * order.
 */
package com.telteno.ms.ui.familyrules;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteno.ms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * Row order; duplicate names share one cache entry.
     */
    List<String> items = new ArrayList<>();
    /**
     * Keyed by package name and never cleared, so an entry reflects the package as it was on first
     * bind.
     */
    private final Map<String, ItemData> itemCache = new HashMap<>();
    private final PackageManager packageManager;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new RecyclerViewHolder(layoutInflater.inflate(R.layout.item_always_allowed_apps, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RecyclerViewHolder holder = (RecyclerViewHolder) viewHolder;
        String packageName = items.get(position);
        // A package that cannot be found is cached with no icon and its package name as the label,
        // so it is not looked up again.
        if (!itemCache.containsKey(packageName)) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
                String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                itemCache.put(packageName, new ItemData(icon, label));
            } catch (PackageManager.NameNotFoundException e) {
                itemCache.put(packageName, new ItemData(null, packageName));
            }
        }
        ItemData itemData = itemCache.get(packageName);
        if (itemData.icon != null) {
            holder.icon.setImageDrawable(itemData.icon);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label aligned with rows that have icons.
            holder.icon.setVisibility(View.INVISIBLE);
        }
        holder.label.setText(itemData.label);

    }

    RecyclerViewAdapter(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView label;

        RecyclerViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            label = view.findViewById(R.id.label);
        }
    }

    /**
     * Cached result of a package lookup; icon is null when the package was not found.
     */
    static class ItemData {
        private Drawable icon;
        private String label;

        ItemData(Drawable icon, String label) {
            this.icon = icon;
            this.label = label;
        }
    }
}
