/*
 * Builds the home screen: a horizontal, page-snapping list of launchable apps, a dock of three
 * built-in entries, and a container that shows one panel at a time. SettingsPanel holds the saved
 * settings for wallpaper, overlay alpha, hidden apps and dark mode, and calls back here through
 * SettingsListener when they change. The dock reports removals through DockChangeListener. In
 * onCreate the settings panel must exist before the saved state is applied, because the overlay
 * step reads that instance. The phone and music panels are made on first use and dropped on a
 * theme change, and the music panel and the incoming-call handler are released on destroy.
 */
package com.garvemex;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Home screen: wallpaper with a dark overlay, pages of launchable apps and a dock whose built-in
 * entries open the phone, music and settings panels over it.
 */
public class LauncherActivity extends AppCompatActivity
        implements DockAdapter.DockChangeListener, SettingsPanel.SettingsListener {

    /**
     * The page shape is passed to AppPagerAdapter, together with the filtered app list, each time
     * the list is rebuilt.
     */
    private static final int ROWS = 3;
    private static final int COLS = 5;

    private ImageView wallpaper;
    private View wallpaperOverlay;
    private RecyclerView appPager;
    private FrameLayout panelContainer;
    private DockAdapter dockAdapter;
    /**
     * This list is shared with DockAdapter; removals change it in place and then hand it back
     * through updateApps.
     */
    private final List<AppInfo> dockApps = new ArrayList<>();

    private SettingsPanel settingsPanel;
    private PhonePanel phonePanel;
    private NowPlayingPanel nowPlayingPanel;
    private IncomingCallHandler incomingCallHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        wallpaper = findViewById(R.id.wallpaper);
        wallpaperOverlay = findViewById(R.id.wallpaperOverlay);
        appPager = findViewById(R.id.appPager);
        panelContainer = findViewById(R.id.panelContainer);

        // The saved settings are read through this panel; it is shown from the dock.
        settingsPanel = new SettingsPanel(this, this);

        appPager.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Snapping makes each fling stop on a whole page, so the horizontal list behaves as a
        // pager.
        new PagerSnapHelper().attachToRecyclerView(appPager);

        // Dock entries carry only a package name and an icon; no label or launch intent is set on
        // them here.
        dockApps.add(dockEntry("com.garvemex.phone", R.drawable.ic_phone_app));
        dockApps.add(dockEntry("com.garvemex.music", R.drawable.ic_music_app));
        dockApps.add(dockEntry("com.garvemex.settings", R.drawable.ic_settings_app));
        dockAdapter = new DockAdapter(this, dockApps);
        dockAdapter.setDockChangeListener(this);
        RecyclerView dock = findViewById(R.id.dock);
        dock.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        dock.setAdapter(dockAdapter);

        // The handler is given the overlay container that it fills when a call rings.
        incomingCallHandler = new IncomingCallHandler(this, findViewById(R.id.incomingCallContainer));

        // The saved state is applied by calling the same callbacks that the settings panel fires
        // later, so startup and later changes take one code path.
        onWallpaperChanged();
        onOverlayChanged(settingsPanel.getOverlayAlpha());
        onAppVisibilityChanged();
    }

    private AppInfo dockEntry(String packageName, int icon) {
        AppInfo app = new AppInfo();
        app.packageName = packageName;
        // The drawable is resolved against this activity's context, so it follows the current
        // theme.
        app.icon = ContextCompat.getDrawable(this, icon);
        return app;
    }

    /**
     * Delegates to whichever settings panel is current; onDarkModeChanged replaces that panel.
     */
    public boolean isDarkMode() {
        return settingsPanel.isDarkMode();
    }

    // ── Panels ──
    private void showPanel(View panel) {
        // Clearing first keeps exactly one panel in the container and detaches any earlier one,
        // because adding a view that still has a parent throws.
        panelContainer.removeAllViews();
        panelContainer.addView(panel);
        panelContainer.setVisibility(View.VISIBLE);
    }

    private void hidePanel() {
        panelContainer.removeAllViews();
        panelContainer.setVisibility(View.GONE);
    }

    public void showPhone() {
        // The phone panel is made once and reused, and refresh runs on each show after it is
        // attached, so its data is reloaded every time it opens.
        if (phonePanel == null) phonePanel = new PhonePanel(this);
        showPanel(phonePanel.getView());
        phonePanel.refresh();
    }

    public void hidePhone() {
        // Each hide method clears whatever panel is showing, not only the one it is named for.
        hidePanel();
    }

    public void showMusic() {
        // The music panel is also kept between shows and refreshed on each one, so repeated
        // showing reuses a single instance.
        if (nowPlayingPanel == null) nowPlayingPanel = new NowPlayingPanel(this);
        showPanel(nowPlayingPanel.getView());
        nowPlayingPanel.refresh();
    }

    public void hideMusic() {
        hidePanel();
    }

    public void showSettings() {
        showPanel(settingsPanel.getView());
    }

    public void hideSettings() {
        hidePanel();
    }

    // ── Dock ──
    @Override
    public void onAppRemovedFromDock(String packageName) {
        // Every entry with a matching package name is removed; an unknown name leaves the dock
        // unchanged.
        dockApps.removeIf(app -> app.packageName.equals(packageName));
        dockAdapter.updateApps(dockApps);
    }

    // ── Settings ──
    @Override
    public void onDarkModeChanged(boolean dark) {
        // Panels read the theme when they are made, so they are made again.
        phonePanel = null;
        // The old music panel is released before its reference is dropped, because nothing would
        // reach it afterwards.
        if (nowPlayingPanel != null) nowPlayingPanel.release();
        nowPlayingPanel = null;
        // A new settings panel is built and shown at once, so the open settings view is replaced
        // with one in the new theme.
        settingsPanel = new SettingsPanel(this, this);
        showSettings();
    }

    @Override
    public void onOverlayChanged(int alpha) {
        // Maps the stored 0–255 alpha onto the view's 0–1 range; for example, 128 gives about
        // 0.50.
        wallpaperOverlay.setAlpha(alpha / 255f);
    }

    @Override
    public void onAppVisibilityChanged() {
        // Rebuilds the whole list on every call: hidden packages are skipped and each kept app
        // gets its launch intent before a new adapter replaces the old one.
        Set<String> hidden = SettingsPanel.getHiddenApps(this);
        List<AppInfo> apps = new ArrayList<>();
        for (AppInfo app : SettingsPanel.getLaunchableApps(this)) {
            if (hidden.contains(app.packageName)) continue;
            // getLaunchIntentForPackage can return null; AppAdapter then ignores taps on that app.
            app.launchIntent = getPackageManager().getLaunchIntentForPackage(app.packageName);
            apps.add(app);
        }
        appPager.setAdapter(new AppPagerAdapter(this, apps, ROWS, COLS));
    }

    @Override
    public void onWallpaperChanged() {
        if (SettingsPanel.hasCustomWallpaper(this)) {
            // The custom image is decoded from its saved file path on each call; otherwise the
            // bundled wallpaper is shown.
            wallpaper.setImageBitmap(BitmapFactory.decodeFile(SettingsPanel.getCustomWallpaperPath(this)));
        } else {
            wallpaper.setImageResource(R.drawable.wallpaper);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on with its request code, without filtering here.
        settingsPanel.handleImageResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission result, whatever its request code, refreshes an existing phone panel, so
        // contacts load once access is granted.
        if (phonePanel != null) phonePanel.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is always created in onCreate, so it is released without a check; the music
        // panel may never have been made.
        incomingCallHandler.release();
        if (nowPlayingPanel != null) nowPlayingPanel.release();
    }
}
