/*
 * A read-only Gson model filled from one entry of the assignments list; both fields are exposed
 * strings.
 */
package com.dortevik.office.models.numbers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one company phone number and the extension it is assigned to. The extension is a
 * string, such as "101".
 */
public class Assignment {

    @Expose
    private String extension;
    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;

    /**
     * 
     * @return
     *     The extension
     */
    public String getExtension() {
        // Compare it as a string, or parse it first; it is not an int like the extension arguments
        // in OomaOfficeAPI.
        return extension;
    }

    /**
     * 
     * @return
     *     The phoneNumber
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

}
