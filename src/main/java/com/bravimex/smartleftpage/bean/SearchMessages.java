/*
 * Message search result passed between components as a Parcelable. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them: threadId, rowId, name, msg, date,
 * person, contactId, address, recipients. Adding a field means adding it at the same position in
 * both.
 */
package com.bravimex.smartleftpage.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchMessages implements Parcelable {
    public long threadId;
    public long rowId;
    public String name;
    public String msg;
    public long date;
    public long person;
    public String contactId;
    public String address;
    /**
     * Starts as an empty array for instances built with the no-argument constructor.
     */
    public String[] recipients = new String[0];

    public SearchMessages() {
    }

    protected SearchMessages(Parcel in) {
        threadId = in.readLong();
        rowId = in.readLong();
        name = in.readString();
        msg = in.readString();
        date = in.readLong();
        person = in.readLong();
        contactId = in.readString();
        address = in.readString();
        recipients = in.createStringArray();
    }

    public static final Creator<SearchMessages> CREATOR = new Creator<SearchMessages>() {
        @Override
        public SearchMessages createFromParcel(Parcel in) {
            return new SearchMessages(in);
        }

        @Override
        public SearchMessages[] newArray(int size) {
            return new SearchMessages[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(threadId);
        dest.writeLong(rowId);
        dest.writeString(name);
        dest.writeString(msg);
        dest.writeLong(date);
        dest.writeLong(person);
        dest.writeString(contactId);
        dest.writeString(address);
        dest.writeStringArray(recipients);
    }
}
