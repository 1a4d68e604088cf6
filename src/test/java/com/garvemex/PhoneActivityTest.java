/*
 * Tests PhoneActivity, the phone screen run as an activity of its own. It reuses HostProvider
 * contacts and the PhonePanelTest helpers to check case-insensitive ordering, the single "ann" row
 * shown for two numbers that differ only by a space, and the Bluetooth label. It also checks that
 * tapping a contact dials and shows the in-call bar with a timer that restarts for a new call, and
 * that back finishes the activity.
 */
package com.garvemex;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PhoneActivityTest {

    @Test
    public void listsContactsCallsAndBackFinishes() {
        // NOCASE collation lets a sort on display_name put "ann" before "Zoe"; the two "ann" rows
        // differ only by the space in the number.
        HostProvider.register("com.android.contacts", "display_name COLLATE NOCASE", "data1")
                .add("Zoe", "555 0101").add("ann", "555 123").add("ann", "555123");
        PhonePanelTest.grant(PhonePanelTest.ALL);
        PhoneActivity a = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        LauncherActivityTest.idle();
        RecyclerView list = a.findViewById(R.id.contactsList);
        assertEquals(Arrays.asList("ann", "Zoe"), PhonePanelTest.names(list));
        // This activity's wording for the Bluetooth state, "Bluetooth: Disabled", is not the
        // wording the panel uses.
        assertEquals("Bluetooth: Disabled", PhonePanelTest.text(a.getWindow().getDecorView(), R.id.btStatus));

        list.getChildAt(1).performClick();
        // The started intent's scheme-specific part is the contact's number as stored, space
        // included.
        assertEquals("555 0101", shadowOf(a).getNextStartedActivity().getData().getSchemeSpecificPart());
        assertEquals(View.VISIBLE, a.findViewById(R.id.inCallBar).getVisibility());
        assertEquals("Zoe", PhonePanelTest.text(a.getWindow().getDecorView(), R.id.callName));
        // The first call has been running for 4 s when a second contact is tapped; 3 s into the
        // new call the timer reads "00:01", the same reading a fresh call gives, so it restarted
        // rather than carrying on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("00:01", PhonePanelTest.text(a.getWindow().getDecorView(), R.id.callTimer));
        a.findViewById(R.id.btnEndCall).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.inCallBar).getVisibility());

        a.findViewById(R.id.btnBack).performClick();
        // Back finishes the activity instead of hiding a panel.
        assertTrue(a.isFinishing());
    }
}
