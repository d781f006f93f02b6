/*
 * A Parcelable holder with a fixed data type and a changeable number and label. The Parcel
 * constructor and writeToParcel must keep the same field order, and CREATOR lets Android rebuild a
 * Number from a Parcel.
 */
package com.dortevik.office.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One way to reach a contact. dataType 0 is a phone number, 1 an e-mail address and 2 an office
 * extension; number holds the number or address and phoneType its display label.
 */
public class Number implements Parcelable {
    private int mDataType;
    private String mNumber;
    private String mPhoneType;

    public Number(int dataType) {
        // The number and label stay null until their setters are called.
        mDataType = dataType;
    }

    /**
     * Reads in the same order that writeToParcel writes: data type, number, phone type.
     */
    public Number(Parcel parcel) {
        mDataType = parcel.readInt();
        mNumber = parcel.readString();
        // A string written as null is read back as null, so unset fields survive the round trip.
        mPhoneType = parcel.readString();
    }

    public int getDataType() {
        return mDataType;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getPhoneType() {
        return mPhoneType;
    }

    public void setPhoneType(String phoneType) {
        mPhoneType = phoneType;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mDataType);
        parcel.writeString(mNumber);
        parcel.writeString(mPhoneType);
    }

    public static final Parcelable.Creator<Number> CREATOR = new Parcelable.Creator<Number>() {
        @Override
        public Number createFromParcel(Parcel parcel) {
            return new Number(parcel);
        }

        @Override
        public Number[] newArray(int i) {
            return new Number[i];
        }
    };

}
