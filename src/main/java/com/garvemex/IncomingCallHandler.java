/*
 * Shows an overlay for a ringing phone call and removes it when the call is answered, declined or
 * ends. The constructor registers a call-state listener whose events are handled on the UI thread.
 * Ringing inflates the overlay into the given container, and off-hook or idle clears it. The
 * isShowing flag ties show and hide together, so repeated events neither stack overlays nor clear
 * twice. Accept and decline go through the telecom service, and release() unregisters the
 * listener.
 */
package com.garvemex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class IncomingCallHandler {

    private final LauncherActivity activity;
    private final FrameLayout overlayContainer;
    private View overlayView;
    /**
     * True from a show until the next hide. Both methods check it, so repeated call-state events
     * are ignored.
     */
    private boolean isShowing = false;
    /**
     * Stays null when no telephony service exists, and release() then skips unregistering.
     */
    private PhoneStateListener callStateListener;

    public IncomingCallHandler(LauncherActivity activity, FrameLayout overlayContainer) {
        this.activity = activity;
        this.overlayContainer = overlayContainer;

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                callStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String phoneNumber) {
                        // Each state is handled on the UI thread because the show and hide paths
                        // add, remove and change views.
                        activity.runOnUiThread(() -> {
                            switch (state) {
                                case TelephonyManager.CALL_STATE_RINGING:
                                    showIncomingCall(phoneNumber);
                                    break;
                                case TelephonyManager.CALL_STATE_OFFHOOK:
                                    hideIncomingCall();
                                    break;
                                case TelephonyManager.CALL_STATE_IDLE:
                                    hideIncomingCall();
                                    break;
                            }
                        });
                    }
                };
                tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (SecurityException e) {
                // Without permission, no incoming call overlay is shown
            }
        }
    }

    /**
     * Stops listening for call states, for when the host activity is destroyed.
     */
    public void release() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && callStateListener != null) {
            tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Repeated RINGING events return early, so only one overlay is added per ring. A known contact
     * shows the name, the number and the name's uppercased first letter. Otherwise the number
     * takes the name slot, or "Unknown" when the number is null, and "?" is the initial.
     */
    private void showIncomingCall(String phoneNumber) {
        if (isShowing) return;
        isShowing = true;

        // Inflated without a parent. It is attached to the container only at the end, after its
        // labels and buttons are set.
        overlayView = LayoutInflater.from(activity).inflate(R.layout.overlay_incoming_call, null);

        TextView callerName = overlayView.findViewById(R.id.incomingCallerName);
        TextView callerNumber = overlayView.findViewById(R.id.incomingCallerNumber);
        TextView callerInitial = overlayView.findViewById(R.id.incomingCallerInitial);
        ImageView btnAccept = overlayView.findViewById(R.id.btnAcceptCall);
        ImageView btnDecline = overlayView.findViewById(R.id.btnDeclineCall);

        // Look up contact name
        String name = lookupContactName(phoneNumber);
        if (name != null) {
            callerName.setText(name);
            callerNumber.setText(phoneNumber != null ? phoneNumber : "");
            callerInitial.setText(name.substring(0, 1).toUpperCase());
        } else {
            callerName.setText(phoneNumber != null ? phoneNumber : "Unknown");
            callerNumber.setText("");
            callerInitial.setText("?");
        }

        // Hides right after sending the request rather than waiting for the next call state. The
        // later OFFHOOK or IDLE hide then returns early because isShowing is already false.
        btnAccept.setOnClickListener(v -> {
            acceptCall();
            hideIncomingCall();
        });

        btnDecline.setOnClickListener(v -> {
            declineCall();
            hideIncomingCall();
        });

        overlayContainer.addView(overlayView);
        overlayContainer.setVisibility(View.VISIBLE);
    }

    private void hideIncomingCall() {
        if (!isShowing) return;
        isShowing = false;
        // Removes every child of the container, not only this overlay, then hides the container.
        overlayContainer.removeAllViews();
        overlayContainer.setVisibility(View.GONE);
    }

    /**
     * Returns the display name of the first phone-lookup match. It returns null for a null or
     * empty number, missing contacts permission, a null cursor, or no match. The number is
     * URI-encoded before it is appended, so characters such as + or spaces survive in the path.
     */
    private String lookupContactName(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) return null;

        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                // Closed in finally, so the cursor is released on the match path, the no-match
                // path and any exception.
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Does nothing without ANSWER_PHONE_CALLS, and any exception from the telecom service is
     * swallowed. The click handler hides the overlay either way.
     */
    private void acceptCall() {
        try {
            TelecomManager tm = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null && ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                tm.acceptRingingCall();
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Uses the same service lookup and permission check as acceptCall, but ends the call instead
     * of answering it.
     */
    private void declineCall() {
        try {
            TelecomManager tm = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null && ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                tm.endCall();
            }
        } catch (Exception e) {
            // Ignored
        }
    }
}
