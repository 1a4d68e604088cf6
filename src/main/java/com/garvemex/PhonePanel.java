/*
 * Builds an embeddable phone view for a host activity. It reuses R.layout.activity_phone and adds
 * Contacts, Recents and Keypad tabs. The constructor inflates the layout, then wires the tabs,
 * search box and keypad, applies dark colours when the host LauncherActivity reports dark mode,
 * and requests permissions. Contacts are cached in allContacts so that search filters in memory,
 * while Recents are re-queried from the call log on every tab switch. Calls from every tab funnel
 * into makeCall, which drives the in-call bar and a Handler-based counter that endCall stops.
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
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Registered as the listener on every ContactAdapter it builds, so taps in Contacts, search
 * results and Recents all end in makeCall.
 */
public class PhonePanel implements ContactAdapter.OnCallClickListener {

    /**
     * Requests are issued on the host activity, so results for code 200 arrive at the host's
     * callback and not in this class.
     */
    private static final int PERMISSION_REQUEST = 200;
    /**
     * Serves as the Context for permission checks, content queries, system services and the call
     * intent. When it is a LauncherActivity, it also supplies dark mode and hidePhone.
     */
    private final AppCompatActivity activity;
    private final View rootView;

    private RecyclerView contactsList, recentsList;
    private TextView btStatus, callName, callTimer, dialNumber;
    private TextView tabContacts, tabRecents, tabKeypad;
    private LinearLayout inCallBar;
    private ImageView btnEndCall;
    private View keypadView;
    private EditText searchContacts;

    private BluetoothAdapter bluetoothAdapter;
    private Handler timerHandler;
    private int callSeconds = 0;
    private boolean inCall = false;
    /**
     * Characters typed on the keypad; every edit is followed by copying the whole buffer into
     * dialNumber.
     */
    private StringBuilder dialBuffer = new StringBuilder();
    /**
     * Latest full contact list. filterContacts only reads it, and loadContacts replaces it with a
     * new list rather than editing it.
     */
    private List<ContactInfo> allContacts = new ArrayList<>();

    public PhonePanel(AppCompatActivity activity) {
        this.activity = activity;
        this.timerHandler = new Handler(Looper.getMainLooper());
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Inflated with a null parent, so the root's XML layout params are not applied until the
        // host attaches the view.
        rootView = LayoutInflater.from(activity).inflate(R.layout.activity_phone, null);

        contactsList = rootView.findViewById(R.id.contactsList);
        recentsList = rootView.findViewById(R.id.recentsList);
        btStatus = rootView.findViewById(R.id.btStatus);
        inCallBar = rootView.findViewById(R.id.inCallBar);
        callName = rootView.findViewById(R.id.callName);
        callTimer = rootView.findViewById(R.id.callTimer);
        btnEndCall = rootView.findViewById(R.id.btnEndCall);
        keypadView = rootView.findViewById(R.id.keypadView);
        dialNumber = rootView.findViewById(R.id.dialNumber);
        tabContacts = rootView.findViewById(R.id.tabContacts);
        tabRecents = rootView.findViewById(R.id.tabRecents);
        tabKeypad = rootView.findViewById(R.id.tabKeypad);
        searchContacts = rootView.findViewById(R.id.searchContacts);

        ImageView btnBack = rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            // Back acts only when the host is a LauncherActivity; in any other host the click does
            // nothing.
            if (this.activity instanceof LauncherActivity) {
                ((LauncherActivity) this.activity).hidePhone();
            }
        });
        btnEndCall.setOnClickListener(v -> endCall());

        tabContacts.setOnClickListener(v -> showContacts());
        tabRecents.setOnClickListener(v -> showRecents());
        tabKeypad.setOnClickListener(v -> showKeypad());

        searchContacts.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Filters on every text change, including deleting back to empty, which restores the
            // full list.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterContacts(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        setupKeypad();

        // isDark is read once here for the view colours and again each time an adapter is built.
        if (isDark()) {
            applyDarkMode();
        }

        // Loads contacts now only when all four permissions are already granted; otherwise the
        // list stays unset until refresh is called.
        requestPermissionsIfNeeded();
    }

    /**
     * Relies on the layout's child order: index 0 is the top bar, 1 the search bar and 2 the tab
     * bar. Reordering the XML would recolour the wrong views or break the ViewGroup cast.
     */
    private void applyDarkMode() {
        rootView.setBackgroundColor(0xFF000000);
        // Top bar
        ViewGroup topBar = (ViewGroup) ((ViewGroup) rootView).getChildAt(0);
        topBar.setBackgroundColor(0xFF1C1C1E);
        for (int i = 0; i < topBar.getChildCount(); i++) {
            View child = topBar.getChildAt(i);
            // The title is matched by its exact text "Phone"; other children of the top bar keep
            // their colours.
            if (child instanceof TextView && ((TextView) child).getText().toString().equals("Phone")) {
                ((TextView) child).setTextColor(0xFFFFFFFF);
            }
        }
        // Search bar
        View searchBar = ((ViewGroup) rootView).getChildAt(1);
        searchBar.setBackgroundColor(0xFF1C1C1E);
        searchContacts.setBackgroundColor(0xFF2C2C2E);
        searchContacts.setTextColor(0xFFFFFFFF);
        searchContacts.setHintTextColor(0xFF8E8E93);
        // Tab bar
        View tabBar = ((ViewGroup) rootView).getChildAt(2);
        tabBar.setBackgroundColor(0xFF1C1C1E);
        // Lists
        contactsList.setBackgroundColor(0xFF000000);
        recentsList.setBackgroundColor(0xFF000000);
        // Keypad
        keypadView.setBackgroundColor(0xFF000000);
        dialNumber.setTextColor(0xFFFFFFFF);
        // In-call bar
        inCallBar.setBackgroundColor(0xFF1C1C1E);
        callName.setTextColor(0xFFFFFFFF);
    }

    /**
     * The host adds this view to its own hierarchy, and the panel keeps working on that same
     * instance.
     */
    public View getView() {
        return rootView;
    }

    /**
     * Each tab method shows one of the three content views, hides the other two and highlights its
     * own label. The search box is visible only on Contacts.
     */
    private void showContacts() {
        contactsList.setVisibility(View.VISIBLE);
        recentsList.setVisibility(View.GONE);
        keypadView.setVisibility(View.GONE);
        searchContacts.setVisibility(View.VISIBLE);
        tabContacts.setTextColor(0xFF007AFF);
        tabRecents.setTextColor(0xFF8E8E93);
        tabKeypad.setTextColor(0xFF8E8E93);
    }

    private void showRecents() {
        contactsList.setVisibility(View.GONE);
        recentsList.setVisibility(View.VISIBLE);
        keypadView.setVisibility(View.GONE);
        searchContacts.setVisibility(View.GONE);
        tabContacts.setTextColor(0xFF8E8E93);
        tabRecents.setTextColor(0xFF007AFF);
        tabKeypad.setTextColor(0xFF8E8E93);
        // Re-queried on every visit, so calls made since the last visit appear without calling
        // refresh.
        loadRecents();
    }

    private void showKeypad() {
        contactsList.setVisibility(View.GONE);
        recentsList.setVisibility(View.GONE);
        keypadView.setVisibility(View.VISIBLE);
        searchContacts.setVisibility(View.GONE);
        tabContacts.setTextColor(0xFF8E8E93);
        tabRecents.setTextColor(0xFF8E8E93);
        tabKeypad.setTextColor(0xFF007AFF);
    }

    /**
     * All twelve keys share one listener that appends the pressed key's own label, so each label
     * must be exactly the character to dial.
     */
    private void setupKeypad() {
        int[] keyIds = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9,
            R.id.keyStar, R.id.keyHash};
        for (int id : keyIds) {
            TextView key = rootView.findViewById(id);
            key.setOnClickListener(v -> {
                dialBuffer.append(((TextView) v).getText());
                dialNumber.setText(dialBuffer.toString());
            });
        }
        ImageView btnDelete = rootView.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(v -> {
            // A short press removes the last character and does nothing when the buffer is empty.
            if (dialBuffer.length() > 0) {
                dialBuffer.deleteCharAt(dialBuffer.length() - 1);
                dialNumber.setText(dialBuffer.toString());
            }
        });
        // A long press clears the whole buffer; returning true consumes the event, so the
        // short-click delete does not also fire.
        btnDelete.setOnLongClickListener(v -> {
            dialBuffer.setLength(0);
            dialNumber.setText("");
            return true;
        });
        ImageView btnDialCall = rootView.findViewById(R.id.btnDialCall);
        btnDialCall.setOnClickListener(v -> {
            if (dialBuffer.length() > 0) {
                // The typed text serves as both name and number, so the in-call bar shows the raw
                // digits.
                ContactInfo contact = new ContactInfo(dialBuffer.toString(), dialBuffer.toString());
                makeCall(contact);
            }
        });
    }

    /**
     * Re-runs the Bluetooth status and the contact load. The constructor never sets the status
     * line and the panel has no permission-result callback, so this is where both pick up the
     * current state.
     */
    public void refresh() {
        updateBluetoothStatus();
        loadContacts();
    }

    /**
     * Same pattern as the standalone screen, plus READ_CALL_LOG for the Recents tab.
     */
    private void requestPermissionsIfNeeded() {
        List<String> needed = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.READ_CONTACTS);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.CALL_PHONE);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.READ_CALL_LOG);

        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(activity, needed.toArray(new String[0]), PERMISSION_REQUEST);
        } else {
            loadContacts();
        }
    }

    /**
     * The early returns decide which label wins. For example, a disabled adapter shows "BT Off"
     * even when BLUETOOTH_CONNECT is also missing.
     */
    private void updateBluetoothStatus() {
        if (bluetoothAdapter == null) {
            btStatus.setText("No Bluetooth");
            btStatus.setTextColor(0xFFFF3B30);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            btStatus.setText("BT Off");
            btStatus.setTextColor(0xFFFF3B30);
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            btStatus.setText("BT: Permission needed");
            btStatus.setTextColor(0xFFFF9500);
            return;
        }
        Set<BluetoothDevice> paired = bluetoothAdapter.getBondedDevices();
        if (paired != null && !paired.isEmpty()) {
            BluetoothDevice first = paired.iterator().next();
            // Shows only the first bonded device's name, with no check that it is connected.
            btStatus.setText(first.getName());
            btStatus.setTextColor(0xFF34C759);
        } else {
            btStatus.setText("No devices");
            btStatus.setTextColor(0xFFFF9500);
        }
    }

    private void loadContacts() {
        // Without READ_CONTACTS an empty adapter is installed and allContacts keeps its previous
        // contents.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            contactsList.setLayoutManager(new LinearLayoutManager(activity));
            contactsList.setAdapter(new ContactAdapter(new ArrayList<>(), this, isDark()));
            return;
        }
        allContacts = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        ContentResolver cr = activity.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                         ContactsContract.CommonDataKinds.Phone.NUMBER},
            null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                if (name != null && number != null) {
                    // "Ann" with "555 1234" or "5551234" keys to "Ann5551234" and is kept once;
                    // punctuation differences are still kept as separate entries.
                    String key = name + number.replaceAll("\\s", "");
                    if (!seen.contains(key)) {
                        seen.add(key);
                        allContacts.add(new ContactInfo(name, number));
                    }
                }
            }
            cursor.close();
        }
        contactsList.setLayoutManager(new LinearLayoutManager(activity));
        contactsList.setAdapter(new ContactAdapter(allContacts, this, isDark()));
    }

    /**
     * Names match case-insensitively in the default locale, while numbers match as a raw substring
     * of the typed query. So "555" matches "555-1234", but "5551" does not match "555 1234". Every
     * call builds a fresh adapter and keeps whatever layout manager is already set.
     */
    private void filterContacts(String query) {
        if (query.isEmpty()) {
            contactsList.setAdapter(new ContactAdapter(allContacts, this, isDark()));
            return;
        }
        String lower = query.toLowerCase(Locale.getDefault());
        List<ContactInfo> filtered = new ArrayList<>();
        for (ContactInfo c : allContacts) {
            if (c.name.toLowerCase(Locale.getDefault()).contains(lower) || c.number.contains(query)) {
                filtered.add(c);
            }
        }
        contactsList.setAdapter(new ContactAdapter(filtered, this, isDark()));
    }

    /**
     * False for any host other than LauncherActivity.
     */
    private boolean isDark() {
        return activity instanceof LauncherActivity && ((LauncherActivity) activity).isDarkMode();
    }

    private void loadRecents() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            recentsList.setLayoutManager(new LinearLayoutManager(activity));
            recentsList.setAdapter(new ContactAdapter(new ArrayList<>(), this, isDark()));
            return;
        }

        List<ContactInfo> recents = new ArrayList<>();
        ContentResolver cr = activity.getContentResolver();
        // Sorted newest first by DATE, so the 50-entry cap keeps the most recent calls.
        Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI,
            new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
                         CallLog.Calls.DATE, CallLog.Calls.TYPE},
            null, null,
            CallLog.Calls.DATE + " DESC");

        if (cursor != null) {
            int count = 0;
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
            // count rises only for rows that have a number, so rows without one do not use up any
            // of the 50 slots.
            while (cursor.moveToNext() && count < 50) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                long date = cursor.getLong(2);
                int type = cursor.getInt(3);

                String typeStr;
                // Types other than incoming, outgoing and missed get an empty label.
                switch (type) {
                    case CallLog.Calls.INCOMING_TYPE: typeStr = "Incoming"; break;
                    case CallLog.Calls.OUTGOING_TYPE: typeStr = "Outgoing"; break;
                    case CallLog.Calls.MISSED_TYPE: typeStr = "Missed"; break;
                    default: typeStr = ""; break;
                }

                // Falls back to the number when the cached name is null or empty.
                String displayName = (name != null && !name.isEmpty()) ? name : number;
                String subtitle = typeStr + " \u00b7 " + sdf.format(new Date(date));

                if (number != null) {
                    recents.add(new ContactInfo(displayName, number));
                    count++;
                }
            }
            cursor.close();
        }

        recentsList.setLayoutManager(new LinearLayoutManager(activity));
        recentsList.setAdapter(new ContactAdapter(recents, this, isDark()));
    }

    @Override
    public void onCallClick(ContactInfo contact) {
        makeCall(contact);
    }

    private void makeCall(ContactInfo contact) {
        // Every call source passes through this check first; without CALL_PHONE only a toast
        // appears.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "Call permission not granted", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // fromParts encodes the keypad's # so it is dialled rather than read as a fragment.
        callIntent.setData(Uri.fromParts("tel", contact.number, null));
        activity.startActivity(callIntent);

        // Shared with the timer runnable and endCall; resetting here means a new call always
        // starts counting from zero.
        inCall = true;
        callSeconds = 0;
        callName.setText(contact.name);
        callTimer.setText("Calling...");
        inCallBar.setVisibility(View.VISIBLE);

        // A previous call's timer is dropped so only one ticks.
        timerHandler.removeCallbacksAndMessages(null);
        // Waits 3000 ms before showing 00:00 and starting ticks, and is skipped if endCall clears
        // inCall first.
        timerHandler.postDelayed(() -> {
            if (inCall) {
                callTimer.setText("00:00");
                startCallTimer();
            }
        }, 3000);
    }

    private void startCallTimer() {
        timerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!inCall) return;
                callSeconds++;
                // For example, 125 seconds shows 02:05; minutes are not capped, so 6000 seconds
                // shows 100:00.
                callTimer.setText(String.format("%02d:%02d", callSeconds / 60, callSeconds % 60));
                timerHandler.postDelayed(this, 1000);
            }
        });
    }

    private void endCall() {
        // The flag, timer and bar are reset first, so the UI returns to idle whether or not the
        // telecom hang-up runs.
        inCall = false;
        timerHandler.removeCallbacksAndMessages(null);
        inCallBar.setVisibility(View.GONE);
        try {
            TelecomManager tm = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
            // ANSWER_PHONE_CALLS is not among the permissions requested here, so tm.endCall runs
            // only if the host has obtained it.
            if (tm != null && ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                tm.endCall();
            }
        } catch (Exception e) {
        }
    }

}
