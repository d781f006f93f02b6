/*
 * Parcelable contact model with identity, display and number fields, plus sentinel strings for
 * anonymous and restricted callers.
 */
package com.dortevik.office.models;

import android.os.Parcelable;

import java.util.ArrayList;

public interface Contact extends Parcelable {
    public static final String ANONYMOUS_NUMBER = "0000000000";
    public static final String RESTRICTED_NUMBER = "Restricted";

    long getId();

    void setId(long id);

    String getLookUpKey();

    void setLookUpKey(String lookUpKey);

    String getName();

    void setName(String name);

    String getSortKey();

    void setSortKey(String sortKey);

    String getOrganization();

    void setOrganization(String organization);

    /**
     * Number is the same-package model type, not java.lang.Number, since package members take
     * precedence over java.lang.
     */
    ArrayList<Number> getNumbers();

    void setNumbers(ArrayList<Number> numbers);

}
