/*
 * Shows a full-screen list of phone contacts, places calls to them and displays a local in-call
 * bar with a running time counter. onCreate wires the views and then checks permissions. Contacts
 * load either at once or after the permission result arrives, and the Bluetooth status line is
 * recomputed at that point too. A tap on a contact reaches makeCall through onCallClick; makeCall
 * starts the call and schedules the counter on a main-thread Handler, whose queue endCall and
 * onDestroy clear. The inCall flag and callSeconds are shared by makeCall, the timer runnable and
 * endCall.
 */
package com.garvemex;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as the adapter's call-click listener, so the adapter built in loadContacts reports taps
 * straight back to this activity.
 */
public class PhoneActivity extends AppCompatActivity implements ContactAdapter.OnCallClickListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are passed to super only.
     */
    private static final int PERMISSION_REQUEST = 100;
    private RecyclerView contactsList;
    private TextView btStatus, callName, callTimer;
    private LinearLayout inCallBar;
    private ImageView btnEndCall;
    private BluetoothAdapter bluetoothAdapter;
    private Handler timerHandler;
    /**
     * Counter behind the timer label; reset to 0 for each call and incremented once per tick.
     */
    private int callSeconds = 0;
    /**
     * True from makeCall until endCall; both the delayed start and every tick check it, so once it
     * is false no tick reschedules itself.
     */
    private boolean inCall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown; hideSystemUI then applies
        // the immersive flags before the layout is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUI();
        setContentView(R.layout.activity_phone);

        contactsList = findViewById(R.id.contactsList);
        btStatus = findViewById(R.id.btStatus);
        inCallBar = findViewById(R.id.inCallBar);
        callName = findViewById(R.id.callName);
        callTimer = findViewById(R.id.callTimer);
        btnEndCall = findViewById(R.id.btnEndCall);

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());
        btnEndCall.setOnClickListener(v -> endCall());

        // Bound to the main looper so posted runnables can touch views directly.
        timerHandler = new Handler(Looper.getMainLooper());
        // Null on hardware without Bluetooth; updateBluetoothStatus tests for that before any
        // other call on it.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The status is computed here and again after the permission result.
        updateBluetoothStatus();
        // Either loads contacts right away or leaves loading to onRequestPermissionsResult.
        requestPermissionsIfNeeded();
    }

    private void hideSystemUI() {
        // The sticky immersive flag lets swiped-in bars show briefly and hide again without
        // clearing these flags.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Collects only permissions not yet granted. For example, if only CALL_PHONE is missing, the
     * request array holds that single entry. If nothing is missing, no dialog appears and contacts
     * load immediately.
     */
    private void requestPermissionsIfNeeded() {
        List<String> needed = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.READ_CONTACTS);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.CALL_PHONE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);

        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), PERMISSION_REQUEST);
        } else {
            loadContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are not read here; updateBluetoothStatus and loadContacts each re-check
        // their own permission, so a denial yields the permission-needed text or an empty list.
        if (requestCode == PERMISSION_REQUEST) {
            updateBluetoothStatus();
            loadContacts();
        }
    }

    /**
     * Checks run in a fixed order: adapter present, adapter enabled, BLUETOOTH_CONNECT granted,
     * then bonded devices. The first failing check sets the text and returns.
     */
    private void updateBluetoothStatus() {
        if (bluetoothAdapter == null) {
            btStatus.setText("Bluetooth: Not available");
            btStatus.setTextColor(0xFFFF3B30);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            btStatus.setText("Bluetooth: Disabled");
            btStatus.setTextColor(0xFFFF3B30);
            return;
        }
        // Check for paired devices
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            btStatus.setText("Bluetooth: Permission needed");
            btStatus.setTextColor(0xFFFF9500);
            return;
        }
        Set<BluetoothDevice> paired = bluetoothAdapter.getBondedDevices();
        if (paired != null && !paired.isEmpty()) {
            // Only the first element of the bonded set is shown; which device that is depends on
            // the set's iteration order, and being bonded does not mean it is connected.
            BluetoothDevice first = paired.iterator().next();
            btStatus.setText("Bluetooth: " + first.getName());
            btStatus.setTextColor(0xFF34C759);
        } else {
            btStatus.setText("Bluetooth: No paired devices");
            btStatus.setTextColor(0xFFFF9500);
        }
    }

    /**
     * Without READ_CONTACTS an empty adapter is still installed, so the list is drawn empty
     * instead of being left without an adapter.
     */
    private void loadContacts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            contactsList.setLayoutManager(new LinearLayoutManager(this));
            contactsList.setAdapter(new ContactAdapter(new ArrayList<>(), this));
            return;
        }

        List<ContactInfo> contacts = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        ContentResolver cr = getContentResolver();
        // Queries one row per phone number, sorted by display name, so a contact with two numbers
        // yields two rows.
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                         ContactsContract.CommonDataKinds.Phone.NUMBER},
            null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Indices follow the projection order: 0 is the name and 1 is the number.
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                if (name != null && number != null) {
                    // Whitespace is stripped before keying. For example, "Ann" with "555 1234" and
                    // "5551234" both give "Ann5551234" and are kept once. Dashes or other
                    // punctuation still produce separate entries.
                    String key = name + number.replaceAll("\\s", "");
                    if (!seen.contains(key)) {
                        seen.add(key);
                        contacts.add(new ContactInfo(name, number));
                    }
                }
            }
            cursor.close();
        }

        contactsList.setLayoutManager(new LinearLayoutManager(this));
        contactsList.setAdapter(new ContactAdapter(contacts, this));
    }

    @Override
    public void onCallClick(ContactInfo contact) {
        makeCall(contact);
    }

    /**
     * Without CALL_PHONE only a toast is shown, and the in-call state is left unchanged.
     */
    private void makeCall(ContactInfo contact) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Call permission not granted", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // fromParts encodes a # in the number so it is dialled rather than read as a fragment.
        callIntent.setData(Uri.fromParts("tel", contact.number, null));
        // ACTION_CALL places the call directly rather than opening the dialer for confirmation.
        startActivity(callIntent);

        // Show in-call bar
        inCall = true;
        // The bar and counter are local UI only; no call-state events are observed here, so the
        // bar stays until endCall.
        callSeconds = 0;
        callName.setText(contact.name);
        callTimer.setText("Calling...");
        inCallBar.setVisibility(View.VISIBLE);

        // Start the timer after a short delay, dropping the previous call's timer
        timerHandler.removeCallbacksAndMessages(null);
        // After 3000 ms the label switches from "Calling..." to 00:00 and ticking begins, unless
        // endCall has cleared inCall in the meantime.
        timerHandler.postDelayed(() -> {
            if (inCall) {
                callTimer.setText("00:00");
                startCallTimer();
            }
        }, 3000);
    }

    private void startCallTimer() {
        // The runnable reposts itself every 1000 ms and increments before formatting, so the first
        // value after 00:00 is 00:01. For example, callSeconds 75 shows as 01:15.
        timerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!inCall) return;
                callSeconds++;
                callTimer.setText(String.format("%02d:%02d", callSeconds / 60, callSeconds % 60));
                timerHandler.postDelayed(this, 1000);
            }
        });
    }

    private void endCall() {
        inCall = false;
        // Removing every callback drops both the pending 3-second start and the next scheduled
        // tick.
        timerHandler.removeCallbacksAndMessages(null);
        inCallBar.setVisibility(View.GONE);

        // End call via TelecomManager if available
        try {
            // requestPermissionsIfNeeded never asks for ANSWER_PHONE_CALLS, so tm.endCall runs
            // only if that permission was granted by other means. Otherwise only the local bar is
            // hidden.
            TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            if (tm != null && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                tm.endCall();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears pending runnables so no tick touches views after the activity is destroyed.
        timerHandler.removeCallbacksAndMessages(null);
    }
}
