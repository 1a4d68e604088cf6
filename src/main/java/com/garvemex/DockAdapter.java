/*
 * Shows dock apps as icons with rounded corners, a short bounce on tap, and a long press that asks
 * a listener to remove the app. After the bounce, three built-in package names open screens on the
 * launcher activity; any other app starts its launch intent. The adapter keeps its own copy of the
 * app list, and only updateApps replaces it.
 */
package com.garvemex;

import android.content.Context;
import android.graphics.Outline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DockAdapter extends RecyclerView.Adapter<DockAdapter.ViewHolder> {

    private final Context context;
    private final List<AppInfo> apps;
    /**
     * Optional. While it is null, long presses are still consumed but nothing is reported.
     */
    private DockChangeListener listener;

    public interface DockChangeListener {
        void onAppRemovedFromDock(String packageName);
    }

    public DockAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        // Copies the list, so later changes to the caller's list do not reach the dock until
        // updateApps is called.
        this.apps = new ArrayList<>(apps);
    }

    public void setDockChangeListener(DockChangeListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_dock, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppInfo app = apps.get(position);
        holder.dockIcon.setImageDrawable(app.icon);

        // Posted so it runs after layout, when the icon has a width; a zero width skips rounding.
        // The corner radius is 22% of the width, so 100 px gives 22 px. The radius is fixed at
        // that moment, while the outline's size follows the view's current bounds.
        holder.dockIcon.post(() -> {
            int w = holder.dockIcon.getWidth();
            if (w > 0) {
                final float radius = w * 0.22f;
                holder.dockIcon.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    }
                });
                holder.dockIcon.setClipToOutline(true);
            }
        });

        // Returning true consumes the long press, so the click action does not also run. This
        // adapter removes nothing itself; its list only changes through updateApps.
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onAppRemovedFromDock(app.packageName);
            }
            return true;
        });

        holder.itemView.setOnClickListener(v -> {
            // Scales to 90% over 100 ms, then back to full size over another 100 ms, and only then
            // acts, so the action follows the whole bounce. The built-in names call
            // LauncherActivity screens only when the context is that activity. Any other app with
            // a null launch intent does nothing.
            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(() ->
                            v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100)
                                    .withEndAction(() -> {
                                        if ("com.garvemex.phone".equals(app.packageName)) {
                                            if (context instanceof LauncherActivity) {
                                                ((LauncherActivity) context).showPhone();
                                            }
                                        } else if ("com.garvemex.music".equals(app.packageName)) {
                                            if (context instanceof LauncherActivity) {
                                                ((LauncherActivity) context).showMusic();
                                            }
                                        } else if ("com.garvemex.settings".equals(app.packageName)) {
                                            if (context instanceof LauncherActivity) {
                                                ((LauncherActivity) context).showSettings();
                                            }
                                        } else if (app.launchIntent != null) {
                                            context.startActivity(app.launchIntent);
                                        }
                                    }).start())
                    .start();
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Replaces the copy's contents and redraws every item, since no per-item changes are computed.
     */
    public void updateApps(List<AppInfo> newApps) {
        apps.clear();
        apps.addAll(newApps);
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView dockIcon;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            dockIcon = itemView.findViewById(R.id.dockIcon);
        }
    }
}
