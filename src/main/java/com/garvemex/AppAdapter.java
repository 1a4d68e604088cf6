/*
 * Shows a list of AppInfo entries as item_app rows, each with an icon and a label, and starts an
 * entry's stored launch intent through the adapter's context when its row is tapped. View holders
 * are inflated once each and rebound as rows scroll. The list is kept by reference, not copied, so
 * changes to it show only after the adapter is notified.
 */
package com.garvemex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One page of the home grid: icon and label per app; a tap starts the app's launch intent.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {

    private final Context context;
    private final List<AppInfo> apps;

    public AppAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false applies the parent's layout params but leaves
        // attaching the row to RecyclerView.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position indexes straight into the shared list, so that list must not shrink without
        // the adapter being told.
        AppInfo app = apps.get(position);
        holder.appIcon.setImageDrawable(app.icon);
        holder.appLabel.setText(app.label);
        // Apps without a launch intent do nothing on tap.
        holder.itemView.setOnClickListener(v -> {
            if (app.launchIntent != null) {
                context.startActivity(app.launchIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appLabel;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The child views are looked up once per holder here rather than on every bind.
            appIcon = itemView.findViewById(R.id.appIcon);
            appLabel = itemView.findViewById(R.id.appLabel);
        }
    }
}
