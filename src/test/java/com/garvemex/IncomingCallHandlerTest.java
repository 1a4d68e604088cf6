/*
 * Tests the incoming-call overlay shown in the launcher by driving TelephonyManager's call state
 * through Robolectric and reading the caller fields and buttons in incomingCallContainer.
 * RecordingTelecom replaces TelecomManager for every test here and records each accept or end
 * request in a static list, which launcher() clears before starting the activity. Contacts come
 * from a HostProvider under the contacts authority, and permissions are granted with
 * PhonePanelTest.grant.
 */
package com.garvemex;

import android.Manifest;
import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = IncomingCallHandlerTest.RecordingTelecom.class)
public class IncomingCallHandlerTest {

    /** The host's telecom manager, noting the call changes asked of it. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        /**
         * The list is static so that the tests can read it without holding the shadow instance;
         * launcher() resets it.
         */
        static final List<String> requests = new ArrayList<>();

        @Implementation
        @Override
        protected void acceptRingingCall() {
            // Records the request instead of answering a real call.
            requests.add("accept");
        }

        @Implementation
        @Override
        public boolean endCall() {
            requests.add("end");
            // Reports success, as if the call had ended.
            return true;
        }
    }

    static LauncherActivity launcher() {
        // Clearing first means each test sees only the requests its own clicks make.
        RecordingTelecom.requests.clear();
        return LauncherActivityTest.start();
    }

    static void callState(LauncherActivity a, int state, String number) {
        // Sets the state and number that the shadow reports to call-state listeners.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
    }

    static ViewGroup overlay(LauncherActivity a) {
        return a.findViewById(R.id.incomingCallContainer);
    }

    static List<String> caller(LauncherActivity a) {
        // The order is name, number, initial, matching the expected lists in the tests.
        return Arrays.asList(PhonePanelTest.text(overlay(a), R.id.incomingCallerName),
                PhonePanelTest.text(overlay(a), R.id.incomingCallerNumber),
                PhonePanelTest.text(overlay(a), R.id.incomingCallerInitial));
    }

    @Test
    public void ringingContactShowsNameNumberAndInitialOnceAndAcceptHidesIt() {
        // One contact, "ann" at 5551234; a phone_lookup query for that number returns this row.
        HostProvider.register("com.android.contacts", "display_name", "data1").add("ann", "5551234");
        PhonePanelTest.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS);
        LauncherActivity a = launcher();
        assertEquals(View.GONE, overlay(a).getVisibility());

        // Ringing is sent twice to check that a repeated state does not add a second caller view;
        // the child count must stay at 1.
        callState(a, TelephonyManager.CALL_STATE_RINGING, "5551234");
        callState(a, TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertEquals(View.VISIBLE, overlay(a).getVisibility());
        assertEquals(1, overlay(a).getChildCount());
        // "A" is the upper-cased first letter of "ann".
        assertEquals(Arrays.asList("ann", "5551234", "A"), caller(a));

        overlay(a).findViewById(R.id.btnAcceptCall).performClick();
        assertEquals(View.GONE, overlay(a).getVisibility());
        // Accepting sends exactly one request, and it is "accept".
        assertEquals(Collections.singletonList("accept"), RecordingTelecom.requests);
    }

    @Test
    public void unknownOrMissingNumberShowsNumberOrUnknownAndCallStatesHideIt() {
        LauncherActivity a = launcher();
        // Without contact access nothing is matched, so the number fills the name field, the
        // number field stays empty and the initial is "?".
        callState(a, TelephonyManager.CALL_STATE_RINGING, "5550000");
        assertEquals(Arrays.asList("5550000", "", "?"), caller(a));
        // Going off-hook hides the overlay even though no button was pressed.
        callState(a, TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertEquals(View.GONE, overlay(a).getVisibility());

        callState(a, TelephonyManager.CALL_STATE_RINGING, null);
        // A ringing call with a null number shows "Unknown" in the name field.
        assertEquals(Arrays.asList("Unknown", "", "?"), caller(a));
        callState(a, TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(View.GONE, overlay(a).getVisibility());
        // Idle also removes the caller view, not just hiding the container.
        assertEquals(0, overlay(a).getChildCount());
    }

    @Test
    public void declineHidesAndEndsTheCallOnlyWithPermission() {
        LauncherActivity a = launcher();
        // Without ANSWER_PHONE_CALLS, decline still hides the overlay but sends telecom no
        // request.
        callState(a, TelephonyManager.CALL_STATE_RINGING, "5550000");
        overlay(a).findViewById(R.id.btnDeclineCall).performClick();
        assertEquals(View.GONE, overlay(a).getVisibility());
        assertEquals(Collections.emptyList(), RecordingTelecom.requests);

        // The permission is granted to the running activity, and the next ringing call's decline
        // then sends "end".
        PhonePanelTest.grant(Manifest.permission.ANSWER_PHONE_CALLS);
        callState(a, TelephonyManager.CALL_STATE_RINGING, "5550000");
        overlay(a).findViewById(R.id.btnDeclineCall).performClick();
        assertEquals(View.GONE, overlay(a).getVisibility());
        assertEquals(Collections.singletonList("end"), RecordingTelecom.requests);
    }
}
