/*
 * A read-only Gson model with three exposed strings filled by reflection. No setters exist, so
 * entries are only ever read.
 */
package com.dortevik.office.models.company;

import com.google.gson.annotations.Expose;

/**
 * Gson model of one company directory entry. number is the extension's digits as a string, and
 * type "user" marks a user's extension.
 */
public class Extension {

    /**
     * A string, so it must be parsed before use as the int extension that OomaOfficeAPI methods
     * take.
     */
    @Expose
    private String number;
    @Expose
    private String name;
    @Expose
    private String type;

    /**
     * 
     * @return
     *     The number
     */
    public String getNumber() {
        return number;
    }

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
     * @return
     *     The type
     */
    public String getType() {
        return type;
    }

}
