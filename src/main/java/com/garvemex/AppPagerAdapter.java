/*
 * Splits a flat app list into fixed-size pages and serves each page as one item of a RecyclerView.
 * Each bound page gets its own inner grid adapter built over that page's slice of apps, so the
 * outer adapter only tracks pages.
 */
package com.garvemex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AppPagerAdapter extends RecyclerView.Adapter<AppPagerAdapter.PageViewHolder> {

    private final Context context;
    private final List<List<AppInfo>> pages;

    /**
     * Pages are consecutive slices of allApps holding rows * cols apps each, and the last slice
     * may be shorter. For example, 23 apps with 4 rows and 5 columns give pages of 20 and 3. With
     * no apps, one empty page is added so the page count is never zero.
     */
    public AppPagerAdapter(Context context, List<AppInfo> allApps, int rows, int cols) {
        this.context = context;
        int perPage = rows * cols;
        this.pages = new ArrayList<>();
        for (int i = 0; i < allApps.size(); i += perPage) {
            pages.add(allApps.subList(i, Math.min(i + perPage, allApps.size())));
        }
        if (pages.isEmpty()) {
            pages.add(new ArrayList<>());
        }
    }

    public int getPageCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.page_apps, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        List<AppInfo> pageApps = pages.get(position);
        // The inner grid always lays out five columns per row. The constructor's cols only decides
        // how many apps fall on each page.
        holder.grid.setLayoutManager(new GridLayoutManager(context, 5));
        holder.grid.setAdapter(new AppAdapter(context, pageApps));
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {
        RecyclerView grid;
        PageViewHolder(@NonNull View itemView) {
            super(itemView);
            grid = itemView.findViewById(R.id.pageGrid);
        }
    }
}
