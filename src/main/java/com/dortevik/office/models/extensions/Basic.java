/*
 * A changeable Gson model used both to read and to update the basic section. Every field is a
 * String, and any field left null is dropped from the JSON that OomaOfficeAPI sends. An update
 * therefore changes only the fields that were set.
 */
package com.dortevik.office.models.extensions;

import com.google.gson.annotations.Expose;

/**
 * Gson model of the basic section of an extension's settings: its name, its e-mail and, only when
 * changed, its password (a read leaves the password null).
 */
public class Basic {

    @Expose
    private String name;
    @Expose
    private String email;
    @Expose
    private String password;

    /**
     * 
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name
     *     The name
     */
    public void setName(String name) {
        // Setting only some fields before setExtensionPreferences leaves the others unchanged.
        this.name = name;
    }

    /**
     * 
     * @return
     *     The email
     */
    public String getEmail() {
        return email;
    }

    /**
     * 
     * @param email
     *     The email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * 
     * @return
     *     The password
     */
    public String getPassword() {
        return password;
    }

    /**
     * 
     * @param password
     *     The password
     */
    public void setPassword(String password) {
        // Set only to change the password; left null, it stays out of the PUT.
        this.password = password;
    }

}
