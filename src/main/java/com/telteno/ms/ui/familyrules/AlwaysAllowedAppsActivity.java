/*
 * Lists the always-allowed apps in a vertical RecyclerView with dividers between items. A progress
 * bar stays visible until the AlwaysAllowedAppsViewModel's appList first delivers a value; then
 * the adapter's items are replaced, the list is redrawn, and the bar is hidden. The ViewModel is
 * scoped to this activity through ViewModelProvider, so it survives configuration changes, and
 * LiveData redelivers the last list to the new observer.
 */
package com.telteno.ms.ui.familyrules;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telteno.ms.R;
import com.telteno.ms.ui.BaseFullScreenActivity;
import com.telteno.ms.ui.UiHelper;

import java.util.List;

public class AlwaysAllowedAppsActivity extends BaseFullScreenActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427359);
        UiHelper.lockOrientationForTablet(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.always_allowed_apps_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration listDivider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(this, 2131165331);
        // A missing divider drawable fails here with a clear message instead of failing later
        // inside setDrawable.
        if(dividerDrawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        listDivider.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(listDivider);
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(getPackageManager());
        recyclerView.setAdapter(adapter);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.always_allowed_apps_progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        AlwaysAllowedAppsViewModel viewModel = viewModelProvider.get(AlwaysAllowedAppsViewModel.class);
        // The observer is tied to this activity's lifecycle, so updates arrive only while it is
        // started, and it is removed when the activity is destroyed.
        viewModel.appList.observe(this, new Observer<List<String>>(){

            @Override
            public void onChanged(List<String> value) {
                // The whole list is swapped at once, so notifyDataSetChanged is used rather than
                // ranged notifications.
                adapter.items = value;
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected final String resolveDialog(String name) {
        // This screen has no named dialogs, so every name resolves to null.
        return null;
    }

    @Override
    public final String getScreenName() {
        return "always_allowed_apps_activity";
    }
}
