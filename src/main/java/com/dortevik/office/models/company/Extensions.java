/*
 * Wraps the extensions array of the directory answer returned by OomaOfficeAPI.getExtesions.
 */
package com.dortevik.office.models.company;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson wrapper for the extensions JSON key: the company directory. The list stays null when the
 * key is missing.
 */
public class Extensions {

    @Expose
    private List<Extension> extensions;

    /**
     * 
     * @return
     *     The extensions
     */
    public List<Extension> getExtensions() {
        // Callers must check for null before iterating.
        return extensions;
    }

}
