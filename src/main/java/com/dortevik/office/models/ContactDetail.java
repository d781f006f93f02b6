/*
 * Mutable Contact implementation that travels between components as a Parcel. Fields are written
 * and read back in one fixed order. Getters substitute defaults for missing text, so callers get
 * an empty name or lookup key and "#" as the sort key instead of null. Organization and numbers
 * are returned as stored.
 */
package com.dortevik.office.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactDetail implements Contact {
    private long mId;
    private String mLookUpKey;
    private String mName;
    private String mSortKey;
    private String mOrganization;
    private ArrayList<Number> mNumbers;

    public ContactDetail() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value. The number list is always a freshly created list here.
     */
    public ContactDetail(Parcel parcel) {
        mId = parcel.readLong();
        mLookUpKey = parcel.readString();
        mName = parcel.readString();
        mSortKey = parcel.readString();
        mOrganization = parcel.readString();
        mNumbers = new ArrayList<Number>();
        parcel.readTypedList(mNumbers, Number.CREATOR);
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getLookUpKey() {
        return mLookUpKey != null ? mLookUpKey : "";
    }

    @Override
    public String getName() {
        return mName != null ? mName : "";
    }

    @Override
    public String getSortKey() {
        // Contacts without a sort key fall under "#".
        return mSortKey != null ? mSortKey : "#";
    }

    @Override
    public String getOrganization() {
        return mOrganization;
    }

    @Override
    public ArrayList<Number> getNumbers() {
        // Returns the stored list itself, so callers' changes affect this contact. It is null on a
        // default-constructed contact until setNumbers is called.
        return mNumbers;
    }

    @Override
    public void setId(long id) {

        mId = id;
    }

    @Override
    public void setLookUpKey(String lookUpKey) {
        mLookUpKey = lookUpKey;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public void setSortKey(String sortKey) {
        mSortKey = sortKey;
    }

    @Override
    public void setOrganization(String organization) {
        mOrganization = organization;
    }

    @Override
    public void setNumbers(ArrayList<Number> numbers) {
        mNumbers = numbers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(mId);
        parcel.writeString(mLookUpKey);
        parcel.writeString(mName);
        parcel.writeString(mSortKey);
        parcel.writeString(mOrganization);
        // Writes the raw fields, not the getter defaults, so null strings stay null after a round
        // trip.
        parcel.writeTypedList(mNumbers);
    }

    public static final Parcelable.Creator<ContactDetail> CREATOR = new Parcelable.Creator<ContactDetail>() {
        @Override
        public ContactDetail createFromParcel(Parcel parcel) {
            return new ContactDetail(parcel);
        }

        @Override
        public ContactDetail[] newArray(int i) {
            return new ContactDetail[i];
        }
    };

}
