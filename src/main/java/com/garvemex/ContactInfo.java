package com.garvemex;

/**
 * One contact or call-log row: the name shown and the number dialled.
 */
public class ContactInfo {
    public String name;
    public String number;

    public ContactInfo(String name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * First letter of the name in upper case, or "?" for an empty name.
     */
    public String getInitial() {
        return name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
    }
}
