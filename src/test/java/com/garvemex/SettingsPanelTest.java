/*
 * Robolectric tests drive the launcher's settings panel on a landscape screen with native
 * graphics. Each test starts a LauncherActivity, opens settings through the dock, acts on one
 * control, then checks the live views and, where persistence matters, a freshly started activity
 * or the "launcher_settings" shared preferences. Helpers read solid backgrounds, feed a picked
 * image through a registered content URI, synthesize seek bar touches and find visibility switches
 * by app label.
 */
package com.garvemex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class SettingsPanelTest {

    /**
     * Clicks the dock child at index 2 to reach settings, then idles so queued UI work finishes
     * before the caller inspects views.
     */
    static LauncherActivity openSettings() {
        LauncherActivity a = LauncherActivityTest.start();
        ((RecyclerView) a.findViewById(R.id.dock)).getChildAt(2).performClick();
        LauncherActivityTest.idle();
        return a;
    }

    /**
     * Casts the background to ColorDrawable, so this only works for views styled with a plain
     * color and throws for any other drawable.
     */
    static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /**
     * Reads straight from preferences, defaulting to false, so a key that was never written counts
     * as light mode.
     */
    static boolean savedDark() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("launcher_settings", Context.MODE_PRIVATE)
                .getBoolean("dark_mode", false);
    }

    @Test
    public void darkThemeIsSavedAndRestylesPanelsThenLightAgain() {
        LauncherActivity a = openSettings();
        a.findViewById(R.id.btnDarkMode).performClick();
        assertTrue(savedDark());
        // getCreatedFromResId reveals which drawable resource built the button background, proving
        // the dark button is marked selected.
        assertEquals(R.drawable.settings_btn_selected,
                shadowOf(a.findViewById(R.id.btnDarkMode).getBackground()).getCreatedFromResId());
        View panels = a.findViewById(R.id.panelContainer);
        assertEquals(0xFF000000, background(((ViewGroup) panels).getChildAt(0)));
        // Leaving settings and opening the phone panel must keep the first panel child black, so
        // the theme reaches panels beyond settings.
        a.findViewById(R.id.btnSettingsBack).performClick();
        a.showPhone();
        assertEquals(0xFF000000, background(((ViewGroup) panels).getChildAt(0)));

        a.showSettings();
        a.findViewById(R.id.btnLightMode).performClick();
        assertFalse(savedDark());
        assertEquals(R.drawable.settings_btn_unselected,
                shadowOf(a.findViewById(R.id.btnDarkMode).getBackground()).getCreatedFromResId());
        // Switching to music after choosing light mode shows the light grey 0xFFF2F2F7 background
        // instead of black.
        a.showMusic();
        assertEquals(0xFFF2F2F7, background(((ViewGroup) panels).getChildAt(0)));
    }

    /**
     * Registers the bytes under a fixed content URI, clicks the choose button, checks an
     * ACTION_PICK intent was launched, then answers it with the given result code and that URI, as
     * a gallery would.
     */
    static void pick(LauncherActivity a, byte[] image, int resultCode) {
        Uri uri = Uri.parse("content://media/external/images/1");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        a.findViewById(R.id.btnChooseWallpaper).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, resultCode, new Intent().setData(uri));
    }

    static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 bitmap makes the later width checks of 4 prove the shown drawable is the decoded
        // pick, not the default resource.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    static int wallpaperRes(LauncherActivity a) {
        // Only meaningful while the wallpaper drawable was built from a resource; a decoded bitmap
        // has no creating resource id.
        return shadowOf(((ImageView) a.findViewById(R.id.wallpaper)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pickedWallpaperIsSavedAndShownOnHomeAndPreview() {
        LauncherActivity a = openSettings();
        pick(a, png(), Activity.RESULT_OK);
        assertTrue(SettingsPanel.hasCustomWallpaper(a));
        assertEquals(4, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.wallpaper)).getDrawable()).getBitmap().getWidth());
        assertEquals(4, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.wallpaperPreview)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void cancelledOrUndecodablePickLeavesWallpaper() {
        LauncherActivity a = openSettings();
        // The cancelled result is ignored despite valid data, and the text bytes fail to decode,
        // so neither attempt replaces the default wallpaper.
        pick(a, png(), Activity.RESULT_CANCELED);
        pick(a, "not an image".getBytes(), Activity.RESULT_OK);
        assertFalse(SettingsPanel.hasCustomWallpaper(a));
        assertEquals(R.drawable.wallpaper, wallpaperRes(a));
    }

    static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touch sits at the given x and the view's vertical centre, with no meta state.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void overlayDragChangesHomeLiveAndReleaseSavesIt() {
        LauncherActivity a = openSettings();
        SeekBar seekBar = a.findViewById(R.id.overlaySeekBar);
        assertEquals("40%", PhonePanelTest.text(a.findViewById(R.id.panelContainer), R.id.overlayLabel));
        View overlay = a.findViewById(R.id.wallpaperOverlay);
        // 102/255 alpha pairs with the "40%" label because the label floors progress*100/255:
        // 10200/255 = 40.
        assertEquals(102 / 255f, overlay.getAlpha(), 0.001f);

        // Pressing at the middle and dragging to the right edge pushes progress near the maximum,
        // hence the check above 200.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f);
        touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() - 1);
        int dragged = seekBar.getProgress();
        assertTrue(dragged > 200);
        assertEquals(dragged / 255f, overlay.getAlpha(), 0.001f);
        // Integer division floors the percentage, so progress 250 gives 25000/255 = 98%.
        assertEquals((dragged * 100 / 255) + "%", PhonePanelTest.text(a.findViewById(R.id.panelContainer), R.id.overlayLabel));
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() - 1);

        // A new activity reads the saved alpha, proving releasing the thumb persisted the dragged
        // value.
        assertEquals(dragged / 255f, LauncherActivityTest.start().findViewById(R.id.wallpaperOverlay).getAlpha(), 0.001f);
    }

    static Switch visibilitySwitch(LauncherActivity a, String label) {
        // Assumes each visibility row holds the label text and places its Switch at child index 2.
        return (Switch) ((ViewGroup) LauncherActivityTest.findText(a.findViewById(R.id.appVisibilityContainer), label).getParent()).getChildAt(2);
    }

    @Test
    public void visibilitySwitchesHideAndShowAppsOnHome() {
        HostApps.register("org.example.maps", "Maps");
        HostApps.register("org.example.radio", "Radio");
        LauncherActivity a = openSettings();
        // After registering two apps, the visibility list is expected to hold three rows.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.appVisibilityContainer)).getChildCount());

        visibilitySwitch(a, "Radio").setChecked(false);
        LauncherActivityTest.idle();
        assertNull(LauncherActivityTest.findText(LauncherActivityTest.home(a), "Radio"));
        assertNotNull(LauncherActivityTest.findText(LauncherActivityTest.home(a), "Maps"));
        // A newly started activity still hides Radio, so the switch change was saved, not just
        // applied to the current home.
        assertNull(LauncherActivityTest.findText(LauncherActivityTest.home(LauncherActivityTest.start()), "Radio"));

        visibilitySwitch(a, "Radio").setChecked(true);
        LauncherActivityTest.idle();
        assertNotNull(LauncherActivityTest.findText(LauncherActivityTest.home(a), "Radio"));
    }
}
