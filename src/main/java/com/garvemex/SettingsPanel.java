/*
 * Builds the launcher's settings view from the panel_settings layout, ties its controls to one
 * private SharedPreferences file, and reports changes through SettingsListener so the host can
 * react. The constructor inflates the view and reads stored values into the theme buttons,
 * wallpaper preview, overlay seek bar and per-app switches. It then attaches handlers that write
 * back to the same preferences. Wallpaper picking takes two calls: pickWallpaper starts an image
 * picker through the activity, and the activity must pass the result to handleImageResult, which
 * copies the image into app storage. Static helpers give the launchable-app list, the hidden set
 * and the wallpaper path to code that has no panel instance.
 */
package com.garvemex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Launcher settings panel: theme, wallpaper, overlay darkness and app visibility.
 */
public class SettingsPanel {

    /**
     * Theme, visibility and wallpaper callbacks fire after the setting is stored; onOverlayChanged
     * fires on every user drag step, while the value is stored only when the drag ends.
     */
    public interface SettingsListener {
        void onDarkModeChanged(boolean dark);
        void onOverlayChanged(int alpha);
        void onAppVisibilityChanged();
        void onWallpaperChanged();
    }

    /**
     * Every setting lives in this one private preferences file, and the static getters open it by
     * the same name, so renaming it or a key leaves stored values behind.
     */
    private static final String PREFS = "launcher_settings";
    private static final String KEY_DARK_MODE = "dark_mode";
    private static final String KEY_OVERLAY = "overlay_alpha";
    private static final String KEY_HIDDEN_APPS = "hidden_apps";
    /**
     * Request code passed to startActivityForResult and matched in handleImageResult to pick out
     * this panel's result.
     */
    private static final int PICK_IMAGE = 300;

    private final AppCompatActivity activity;
    private final SettingsListener listener;
    private final View rootView;

    private TextView btnLight, btnDark;
    private ImageView wallpaperPreview;
    private SeekBar overlaySeekBar;
    private TextView overlayLabel;
    private LinearLayout appVisibilityContainer;

    public SettingsPanel(AppCompatActivity activity, SettingsListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Inflated without a parent; the caller gets it through getView and attaches it. Views are
        // looked up right after, before any method below touches them.
        this.rootView = LayoutInflater.from(activity).inflate(R.layout.panel_settings, null);

        btnLight = rootView.findViewById(R.id.btnLightMode);
        btnDark = rootView.findViewById(R.id.btnDarkMode);
        wallpaperPreview = rootView.findViewById(R.id.wallpaperPreview);
        overlaySeekBar = rootView.findViewById(R.id.overlaySeekBar);
        overlayLabel = rootView.findViewById(R.id.overlayLabel);

        ImageView btnBack = rootView.findViewById(R.id.btnSettingsBack);
        btnBack.setOnClickListener(v -> {
            // The back button only acts when the host is a LauncherActivity; with any other host
            // the click does nothing.
            if (activity instanceof LauncherActivity) {
                ((LauncherActivity) activity).hideSettings();
            }
        });

        // Theme toggle
        boolean isDark = isDarkMode();
        // Buttons are styled from the stored value before listeners attach. Each click stores
        // first, then restyles, then notifies, so the listener already sees the new value through
        // isDarkMode.
        updateThemeButtons(isDark);
        btnLight.setOnClickListener(v -> {
            setDarkMode(false);
            updateThemeButtons(false);
            if (listener != null) listener.onDarkModeChanged(false);
        });
        btnDark.setOnClickListener(v -> {
            setDarkMode(true);
            updateThemeButtons(true);
            if (listener != null) listener.onDarkModeChanged(true);
        });

        // Apply dark mode to panel itself on first load
        if (isDark) applyDarkToSelf();

        // Wallpaper
        loadWallpaperPreview();
        TextView btnChoose = rootView.findViewById(R.id.btnChooseWallpaper);
        btnChoose.setOnClickListener(v -> pickWallpaper());

        // Overlay
        int savedOverlay = getOverlayAlpha();
        // setProgress runs before the change listener is attached, so the stored value raises no
        // callback and the label is filled by hand. The label is a truncated integer percent: the
        // default 102 gives 102 * 100 / 255 = 40, shown as "40%", and 128 gives 50.
        overlaySeekBar.setProgress(savedOverlay);
        overlayLabel.setText((savedOverlay * 100 / 255) + "%");
        overlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                overlayLabel.setText((progress * 100 / 255) + "%");
                // Only user drags notify the listener, giving a live preview; changes made in code
                // update just the label.
                if (fromUser && listener != null) listener.onOverlayChanged(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored once when the finger lifts, not on each step, so a drag writes the
                // preference a single time.
                saveOverlayAlpha(seekBar.getProgress());
            }
        });

        // App visibility
        appVisibilityContainer = rootView.findViewById(R.id.appVisibilityContainer);
        // Must run after appVisibilityContainer is assigned on the line above, since
        // populateAppVisibility clears and fills it.
        populateAppVisibility();
    }

    public View getView() {
        return rootView;
    }

    /**
     * Recolours the panel by walking a fixed view tree: child 0 of the root must be a ViewGroup
     * top bar and child 1 a ScrollView whose first child holds the sections, or the casts throw
     * ClassCastException. It runs only from the constructor, so switching theme inside the panel
     * restyles just the two buttons until the panel is built again.
     */
    private void applyDarkToSelf() {
        rootView.setBackgroundColor(0xFF000000);
        ViewGroup root = (ViewGroup) rootView;
        // Top bar
        ViewGroup topBar = (ViewGroup) root.getChildAt(0);
        topBar.setBackgroundColor(0xFF1C1C1E);
        for (int i = 0; i < topBar.getChildCount(); i++) {
            View child = topBar.getChildAt(i);
            // The title is found by its shown text, so a changed or translated "Settings" string
            // keeps its light colour.
            if (child instanceof TextView && "Settings".equals(((TextView) child).getText().toString())) {
                ((TextView) child).setTextColor(0xFFFFFFFF);
            }
        }
        // Scroll content
        ScrollView sv = (ScrollView) root.getChildAt(1);
        sv.setBackgroundColor(0xFF000000);
        ViewGroup scrollContent = (ViewGroup) sv.getChildAt(0);
        scrollContent.setBackgroundColor(0xFF000000);
        for (int i = 0; i < scrollContent.getChildCount(); i++) {
            View child = scrollContent.getChildAt(i);
            // Direct TextView children count as section headers and stay as they are; only
            // ViewGroup children are styled as cards.
            if (child instanceof TextView) continue; // section headers
            if (child instanceof ViewGroup) {
                child.setBackgroundColor(0xFF1C1C1E);
                setCardTextDark((ViewGroup) child);
            }
        }
        overlayLabel.setTextColor(0xFF8E8E93);
    }

    /**
     * Recurses through nested groups and whitens only TextViews whose text is exactly Theme,
     * WALLPAPER or OVERLAY DARKNESS; all other text keeps its colour.
     */
    private void setCardTextDark(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                String text = tv.getText().toString();
                if ("Theme".equals(text) || "WALLPAPER".equals(text) || "OVERLAY DARKNESS".equals(text)) {
                    tv.setTextColor(0xFFFFFFFF);
                }
            } else if (child instanceof ViewGroup) {
                setCardTextDark((ViewGroup) child);
            }
        }
    }

    /**
     * The selected button gets the selected drawable and white text, the other the unselected
     * drawable and grey text, so exactly one looks active.
     */
    private void updateThemeButtons(boolean isDark) {
        if (isDark) {
            btnDark.setBackgroundResource(R.drawable.settings_btn_selected);
            btnDark.setTextColor(0xFFFFFFFF);
            btnLight.setBackgroundResource(R.drawable.settings_btn_unselected);
            btnLight.setTextColor(0xFF8E8E93);
        } else {
            btnLight.setBackgroundResource(R.drawable.settings_btn_selected);
            btnLight.setTextColor(0xFFFFFFFF);
            btnDark.setBackgroundResource(R.drawable.settings_btn_unselected);
            btnDark.setTextColor(0xFF8E8E93);
        }
    }

    /**
     * Rebuilds the list from scratch: one row per launchable app with icon, name and a switch that
     * is on when the package is not in the hidden set, with a divider between rows. Name and
     * divider colours are fixed at build time from the stored theme.
     */
    private void populateAppVisibility() {
        appVisibilityContainer.removeAllViews();
        List<AppInfo> allApps = getLaunchableApps(activity);

        Set<String> hiddenApps = getHiddenApps();
        boolean isDark = isDarkMode();
        for (int i = 0; i < allApps.size(); i++) {
            AppInfo app = allApps.get(i);

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 8, 0, 8);

            // App icon with rounded corners
            ImageView icon = new ImageView(activity);
            // Sizes are dp turned into pixels; at density 2.0 the icon is 80 px and the corner
            // radius below is 80 * 0.22 = 17.6 px.
            int iconSize = (int)(40 * activity.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.setMarginEnd((int)(12 * activity.getResources().getDisplayMetrics().density));
            icon.setLayoutParams(iconParams);
            icon.setImageDrawable(app.icon);
            final float radius = iconSize * 0.22f;
            // The outline is computed from the view's laid-out size when asked, and
            // setClipToOutline clips the icon drawable to that rounded rectangle.
            icon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            icon.setClipToOutline(true);
            row.addView(icon);

            // App name
            TextView name = new TextView(activity);
            // Zero width with weight 1 lets the name take all the space left between icon and
            // switch.
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            name.setLayoutParams(nameParams);
            name.setText(app.label);
            name.setTextSize(15);
            name.setTextColor(isDark ? 0xFFFFFFFF : 0xFF000000);
            row.addView(name);

            // Switch
            Switch toggle = new Switch(activity);
            toggle.setChecked(!hiddenApps.contains(app.packageName));
            // Rereads the hidden set from preferences on each change instead of using the snapshot
            // above, so toggles made one after another all add up. The row stays in this list with
            // its switch off when an app is hidden.
            toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Set<String> current = getHiddenApps();
                if (isChecked) {
                    current.remove(app.packageName);
                } else {
                    current.add(app.packageName);
                }
                saveHiddenApps(current);
                if (listener != null) listener.onAppVisibilityChanged();
            });
            row.addView(toggle);

            appVisibilityContainer.addView(row);

            // Thin divider between rows (not after last)
            if (i < allApps.size() - 1) {
                View divider = new View(activity);
                LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
                // Starting the divider at the icon width plus its 12 dp margin lines it up with
                // the name text; at density 2.0 that is 80 + 24 = 104 px.
                divParams.setMarginStart((int)(12 * activity.getResources().getDisplayMetrics().density) + iconSize);
                divider.setLayoutParams(divParams);
                divider.setBackgroundColor(isDark ? 0xFF38383A : 0xFFE5E5EA);
                appVisibilityContainer.addView(divider);
            }
        }
    }

    /**
     * Launchable apps other than this launcher, sorted by label; the home grid and the visibility
     * list both show this list.
     */
    public static List<AppInfo> getLaunchableApps(Activity activity) {
        // Each activity matching MAIN with the LAUNCHER category gives one entry, so a package
        // with two launcher activities appears twice.
        PackageManager pm = activity.getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);

        List<AppInfo> allApps = new ArrayList<>();
        for (ResolveInfo ri : resolveInfos) {
            String pkg = ri.activityInfo.packageName;
            // Skips every activity of this app's own package.
            if (pkg.equals(activity.getPackageName())) continue;
            AppInfo app = new AppInfo();
            app.packageName = pkg;
            app.label = ri.loadLabel(pm).toString();
            app.icon = ri.loadIcon(pm);
            allApps.add(app);
        }

        // Labels compare ignoring case; the sort is stable, so labels that compare equal keep
        // their query order.
        Collections.sort(allApps, (a, b) -> a.label.compareToIgnoreCase(b.label));
        return allApps;
    }

    // ── Hidden apps ──
    public static Set<String> getHiddenApps(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Returns a fresh HashSet, so callers may add and remove entries and save it later without
        // touching the set held by preferences; a missing key gives an empty set.
        return new HashSet<>(prefs.getStringSet(KEY_HIDDEN_APPS, new HashSet<>()));
    }
    private Set<String> getHiddenApps() { return getHiddenApps(activity); }
    /**
     * Replaces the whole stored set; apply writes in the background, but later reads in this
     * process already see the new set.
     */
    private void saveHiddenApps(Set<String> hidden) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_HIDDEN_APPS, hidden).apply();
    }

    // ── Dark mode ──
    public boolean isDarkMode() {
        // Light is the default when nothing was stored.
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_DARK_MODE, false);
    }
    private void setDarkMode(boolean dark) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_DARK_MODE, dark).apply();
    }

    // ── Overlay ──
    public int getOverlayAlpha() {
        // Alpha as taken from the seek bar's progress; 102 when nothing was stored.
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_OVERLAY, 102);
    }
    private void saveOverlayAlpha(int alpha) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_OVERLAY, alpha).apply();
    }

    // ── Wallpaper ──
    private void loadWallpaperPreview() {
        // Prefers the saved custom image and otherwise shows the bundled drawable. If decodeFile
        // returns null for an unreadable file, the preview is left empty.
        File custom = getCustomWallpaperFile();
        if (custom.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(custom.getAbsolutePath());
            wallpaperPreview.setImageBitmap(bmp);
        } else {
            wallpaperPreview.setImageResource(R.drawable.wallpaper);
        }
    }

    private void pickWallpaper() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The result comes back to the activity, not to this panel, so the activity has to forward
        // it to handleImageResult.
        activity.startActivityForResult(intent, PICK_IMAGE);
    }

    public void handleImageResult(int requestCode, int resultCode, Intent data) {
        // Only results for this panel's PICK_IMAGE request are handled; other results are ignored.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            // Preview and listener are updated only when the picked image was saved.
            if (uri != null && saveWallpaper(uri)) {
                loadWallpaperPreview();
                if (listener != null) listener.onWallpaperChanged();
            }
        }
    }

    /**
     * Decodes the whole image, then writes it again as JPEG at quality 90 into the fixed
     * app-private file, replacing any earlier wallpaper. Returns compress's result; any exception,
     * such as an unreadable URI, is printed and gives false.
     */
    private boolean saveWallpaper(Uri uri) {
        try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
            if (is == null) return false;
            Bitmap bmp = BitmapFactory.decodeStream(is);
            // Undecodable image: keep the existing wallpaper file untouched
            if (bmp == null) return false;
            File file = getCustomWallpaperFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                return bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same file name as the two static helpers below; all three must match or the panel and its
     * callers will look at different files.
     */
    public File getCustomWallpaperFile() {
        return new File(activity.getFilesDir(), "custom_wallpaper.jpg");
    }

    /**
     * Static form for callers with an activity but no panel instance.
     */
    public static boolean hasCustomWallpaper(Activity activity) {
        return new File(activity.getFilesDir(), "custom_wallpaper.jpg").exists();
    }

    public static String getCustomWallpaperPath(Activity activity) {
        return new File(activity.getFilesDir(), "custom_wallpaper.jpg").getAbsolutePath();
    }
}
