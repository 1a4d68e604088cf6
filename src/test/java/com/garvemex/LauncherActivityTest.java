/*
 * Tests the home pager and the dock of LauncherActivity, and provides helpers that other test
 * classes reuse. start builds the activity through its whole setup and then lets the main looper
 * run 500 ms of posted work; idle advances that clock again, and findText searches a view tree for
 * a TextView with exactly the given text.
 */
package com.garvemex;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LauncherActivityTest {

    static LauncherActivity start() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() {
        // Moves Robolectric's main-looper clock forward and runs every task that falls due in that
        // window, including delayed posts up to 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The TextView showing exactly this text under root, or null. */
    static TextView findText(View root, String text) {
        // The search is depth-first, checks a view before its children, returns the first match in
        // child order and compares text exactly, including case.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View home(LauncherActivity a) {
        return a.findViewById(R.id.appPager);
    }

    @Test
    public void homeShowsVisibleAppsAndTapStartsThem() {
        HostApps.register("org.example.maps", "Maps");
        HostApps.register("org.example.radio", "Radio");
        // The hidden set is written with commit, which is synchronous, so it is stored before
        // onCreate reads the visible apps.
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher_settings", Context.MODE_PRIVATE)
                .edit().putStringSet("hidden_apps", Collections.singleton("org.example.radio")).commit();
        LauncherActivity a = start();

        // Radio is in the hidden set, so no row shows its label.
        assertNull(findText(home(a), "Radio"));
        ((View) findText(home(a), "Maps").getParent()).performClick();
        // The label's parent is the tapped row; the intent it starts is the launch intent found
        // for the registered package.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("org.example.maps", started.getComponent().getPackageName());
    }

    @Test
    public void dockOpensPhonePanelAndLongPressRemovesEntry() {
        LauncherActivity a = start();
        RecyclerView dock = a.findViewById(R.id.dock);
        ViewGroup panels = a.findViewById(R.id.panelContainer);

        // Child 0 is the phone entry, the first dock entry added in onCreate; idle lets the
        // panel's posted work run.
        dock.getChildAt(0).performClick();
        idle();
        assertEquals(View.VISIBLE, panels.getVisibility());
        assertNotNull(findText(panels, "Phone"));
        panels.findViewById(R.id.btnBack).performClick();
        assertEquals(View.GONE, panels.getVisibility());

        // A long press removes the entry, so both the adapter count and the laid-out children drop
        // from 3 to 2.
        dock.getChildAt(0).performLongClick();
        idle();
        assertEquals(2, dock.getAdapter().getItemCount());
        assertEquals(2, dock.getChildCount());
    }
}
