/*
 * Holds the id and user type of a direct message's receiver; both are set once, at construction,
 * and never change.
 */
package com.zenvobex.android.taxista.genericdriver.model;

/**
 * The receiver of a direct chat message.
 */
public class Contact {

    private final String mId;
    private final int mTypeUser;

    public Contact(String id, int typeUser) {
        mId = id;
        mTypeUser = typeUser;
    }

    public String getId() {
        return mId;
    }

    public int getTypeUser() {
        return mTypeUser;
    }
}
