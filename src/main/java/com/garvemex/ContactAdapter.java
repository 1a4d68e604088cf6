/*
 * Binds contacts to rows that show an initial, a name and a number. A tap on either the row or its
 * call button is reported to one listener. A dark flag, fixed at construction, recolors rows
 * during binding.
 */
package com.garvemex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {

    private final List<ContactInfo> contacts;
    private final OnCallClickListener listener;
    /**
     * Stays false with the two-argument constructor, so rows keep the colors from the inflated
     * layout.
     */
    private boolean darkMode = false;

    /**
     * Receives the contact whose row or call button was tapped. Both taps pass the same contact.
     */
    public interface OnCallClickListener {
        void onCallClick(ContactInfo contact);
    }

    public ContactAdapter(List<ContactInfo> contacts, OnCallClickListener listener) {
        this.contacts = contacts;
        this.listener = listener;
    }

    public ContactAdapter(List<ContactInfo> contacts, OnCallClickListener listener, boolean darkMode) {
        this.contacts = contacts;
        this.listener = listener;
        this.darkMode = darkMode;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContactInfo contact = contacts.get(position);
        holder.contactInitial.setText(contact.getInitial());
        holder.contactName.setText(contact.name);
        holder.contactNumber.setText(contact.number);
        // The button and the whole row share one action, so a tap anywhere on the row takes the
        // same call path as the button.
        holder.btnCall.setOnClickListener(v -> listener.onCallClick(contact));
        holder.itemView.setOnClickListener(v -> listener.onCallClick(contact));

        // Only the dark case sets colors here. With darkMode false, nothing is recolored and the
        // layout's colors stay.
        if (darkMode) {
            holder.itemView.setBackgroundColor(0xFF1C1C1E);
            holder.contactName.setTextColor(0xFFFFFFFF);
            holder.contactNumber.setTextColor(0xFF8E8E93);
            holder.contactInitial.setBackgroundResource(R.drawable.contact_circle);
        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Looks up the row's four child views once, when the holder is created, so binding does no
     * view lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView contactInitial;
        TextView contactName;
        TextView contactNumber;
        ImageView btnCall;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            contactInitial = itemView.findViewById(R.id.contactInitial);
            contactName = itemView.findViewById(R.id.contactName);
            contactNumber = itemView.findViewById(R.id.contactNumber);
            btnCall = itemView.findViewById(R.id.btnCall);
        }
    }
}
