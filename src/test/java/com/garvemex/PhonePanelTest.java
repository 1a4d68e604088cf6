/*
 * Tests the phone panel opened from the dock or through showPhone: contact order and search,
 * recent calls from the call log, the keypad, handling of a missing call permission, reloading on
 * a permission result, and the Bluetooth label. The @Before step registers four contacts, two of
 * them "ann" with numbers that differ only by a space. Each test grants its permissions before
 * opening the panel, because permissionResultReloadsContacts shows that contacts load only on a
 * refresh. grant, text, names and ALL are also used by other test classes.
 */
package com.garvemex;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PhonePanelTest {

    /**
     * The four permissions these tests grant for contacts, dialling, Bluetooth device names and
     * the call log.
     */
    static final String[] ALL = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_CALL_LOG};

    @Before
    public void contacts() {
        // NOCASE collation puts "ann" before "Bob" and "Zoe"; the two "ann" rows appear as one
        // entry, so four rows give three names.
        HostProvider.register("com.android.contacts", "display_name COLLATE NOCASE", "data1")
                .add("Zoe", "555 0101").add("ann", "555 123").add("Bob", "555 0202").add("ann", "555123");
    }

    static void grant(String... permissions) {
        // Permissions are granted to the application, so they hold for any activity and for later
        // checks within the same test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static LauncherActivity openPhone() {
        LauncherActivity a = LauncherActivityTest.start();
        a.showPhone();
        LauncherActivityTest.idle();
        return a;
    }

    /** The names the list shows, top to bottom. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are read, so these are the rows on screen, not every adapter
            // item.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.contactName)).getText().toString());
        }
        return names;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dockPhoneListsContactsAndCallShowsTickingInCallBar() {
        grant(ALL);
        LauncherActivity a = LauncherActivityTest.start();
        ((RecyclerView) a.findViewById(R.id.dock)).getChildAt(0).performClick();
        LauncherActivityTest.idle();
        RecyclerView list = a.findViewById(R.id.contactsList);
        assertEquals(Arrays.asList("ann", "Bob", "Zoe"), names(list));

        // Row 1 is Bob; his call button starts an ACTION_CALL intent with "555 0202".
        list.getChildAt(1).findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("555 0202", call.getData().getSchemeSpecificPart());
        assertEquals(View.VISIBLE, a.findViewById(R.id.inCallBar).getVisibility());
        assertEquals("Bob", text(a.getWindow().getDecorView(), R.id.callName));
        // The timer shows "Calling..." first, then "00:01" at 3 s and "00:02" at 4 s, so the
        // displayed count runs about two seconds behind the time since dialling.
        assertEquals("Calling...", text(a.getWindow().getDecorView(), R.id.callTimer));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("00:01", text(a.getWindow().getDecorView(), R.id.callTimer));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:02", text(a.getWindow().getDecorView(), R.id.callTimer));

        a.findViewById(R.id.btnEndCall).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.inCallBar).getVisibility());
        // After the call ends the timer stops, and its text stays at "00:02".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("00:02", text(a.getWindow().getDecorView(), R.id.callTimer));
    }

    @Test
    public void searchMatchesNamePartInAnyCaseOrNumberAndEmptyRestoresAll() {
        grant(ALL);
        LauncherActivity a = openPhone();
        RecyclerView list = a.findViewById(R.id.contactsList);
        EditText search = a.findViewById(R.id.searchContacts);

        // "ZO" matches part of "Zoe" regardless of case, "0202" matches part of Bob's number, and
        // an empty query brings back all three names.
        search.setText("ZO");
        LauncherActivityTest.idle();
        assertEquals(Collections.singletonList("Zoe"), names(list));
        search.setText("0202");
        LauncherActivityTest.idle();
        assertEquals(Collections.singletonList("Bob"), names(list));
        search.setText("");
        LauncherActivityTest.idle();
        assertEquals(Arrays.asList("ann", "Bob", "Zoe"), names(list));
    }

    @Test
    public void recentsListNewestFirstWithNumberForMissingName() {
        // Rows are expected newest first by date; the row with a null name shows its number "333",
        // and the row with a null number, though newest, is left out.
        HostProvider.register(CallLog.AUTHORITY, "name", "number", "date", "type")
                .add("Old", "111", 1000L, CallLog.Calls.INCOMING_TYPE)
                .add(null, "333", 3000L, CallLog.Calls.MISSED_TYPE)
                .add("Mid", "222", 2000L, CallLog.Calls.OUTGOING_TYPE)
                .add("No number", null, 4000L, CallLog.Calls.INCOMING_TYPE);
        grant(ALL);
        LauncherActivity a = openPhone();
        a.findViewById(R.id.tabRecents).performClick();
        LauncherActivityTest.idle();
        // Switching to the recents tab hides the contacts list.
        assertEquals(View.GONE, a.findViewById(R.id.contactsList).getVisibility());
        assertEquals(Arrays.asList("333", "Mid", "Old"), names(a.findViewById(R.id.recentsList)));
    }

    @Test
    public void keypadBuildsNumberAndDialsIt() {
        grant(ALL);
        LauncherActivity a = openPhone();
        a.findViewById(R.id.tabKeypad).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.keypadView).getVisibility());
        // Pressing 1, 2, *, 9 and then delete removes the last key, leaving "12*"; a long press on
        // delete clears the whole number, and dialling an empty number starts nothing.
        for (int id : new int[]{R.id.key1, R.id.key2, R.id.keyStar, R.id.key9}) {
            a.findViewById(id).performClick();
        }
        a.findViewById(R.id.btnDelete).performClick();
        assertEquals("12*", text(a.findViewById(R.id.keypadView), R.id.dialNumber));
        a.findViewById(R.id.btnDelete).performLongClick();
        assertEquals("", text(a.findViewById(R.id.keypadView), R.id.dialNumber));
        a.findViewById(R.id.btnDialCall).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        // "0#" is dialled as typed, and with no contact name it also appears as the in-call name.
        a.findViewById(R.id.key0).performClick();
        a.findViewById(R.id.keyHash).performClick();
        a.findViewById(R.id.btnDialCall).performClick();
        assertEquals("0#", shadowOf(a).getNextStartedActivity().getData().getSchemeSpecificPart());
        assertEquals("0#", text(a.findViewById(R.id.inCallBar), R.id.callName));
    }

    @Test
    public void callWithoutPermissionToastsAndDoesNotDial() {
        // Only READ_CONTACTS is granted, so the list loads but tapping a row cannot dial.
        grant(Manifest.permission.READ_CONTACTS);
        LauncherActivity a = openPhone();
        // Earlier starts are cleared so that the null check sees only what the tap started.
        shadowOf(a).clearNextStartedActivities();
        ((RecyclerView) a.findViewById(R.id.contactsList)).getChildAt(0).performClick();
        assertEquals("Call permission not granted", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(View.GONE, a.findViewById(R.id.inCallBar).getVisibility());
    }

    @Test
    public void permissionResultReloadsContacts() {
        LauncherActivity a = openPhone();
        RecyclerView list = a.findViewById(R.id.contactsList);
        // Without permissions the contact list is empty.
        assertEquals(0, list.getAdapter().getItemCount());
        grant(ALL);
        // The request code and results are not checked; any permission result makes
        // LauncherActivity refresh its phone panel, which now loads the three names.
        a.onRequestPermissionsResult(200, ALL, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void bluetoothLabelForNoAdapterOffAndPairedDevice() {
        grant(ALL);
        // With the adapter enabled, the label shows the name of the bonded device.
        BluetoothDevice kit = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(kit).setName("Car Kit");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(kit));
        LauncherActivity a = openPhone();
        assertEquals("Car Kit", text(a.findViewById(R.id.panelContainer), R.id.btStatus));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Hiding and showing runs refresh again, so the adapter being switched off is picked up.
        a.hidePhone();
        a.showPhone();
        assertEquals("BT Off", text(a.findViewById(R.id.panelContainer), R.id.btStatus));

        // With Bluetooth unsupported, getDefaultAdapter returns null, and a newly made panel
        // reports "No Bluetooth".
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        PhonePanel noAdapter = new PhonePanel(a);
        noAdapter.refresh();
        assertEquals("No Bluetooth", text(noAdapter.getView(), R.id.btStatus));
    }
}
