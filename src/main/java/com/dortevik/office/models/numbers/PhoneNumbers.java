/*
 * Wraps the assignments array, one Assignment for each company number.
 */
package com.dortevik.office.models.numbers;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson wrapper for the assignments JSON key. The list stays null when that key is missing.
 */
public class PhoneNumbers {

    @Expose
    private List<Assignment> assignments;

    /**
     * 
     * @return
     *     The assignments
     */
    public List<Assignment> getAssignments() {
        return assignments;
    }

}
