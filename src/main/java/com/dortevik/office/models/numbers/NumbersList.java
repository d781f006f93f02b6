/*
 * Gson wrapper that puts a PhoneNumbers object under the JSON key phone_numbers, leaving that
 * object's own fields to its class.
 */
package com.dortevik.office.models.numbers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NumbersList {

    /**
     * Null when the response has no phone_numbers key.
     */
    @SerializedName("phone_numbers")
    @Expose
    private PhoneNumbers phoneNumbers;

    /**
     * 
     * @return
     *     The phoneNumbers
     */
    public PhoneNumbers getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * 
     * @param phoneNumbers
     *     The phoneNumbers
     */
    public void setPhoneNumbers(PhoneNumbers phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

}
