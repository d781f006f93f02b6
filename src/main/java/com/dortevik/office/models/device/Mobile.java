/*
 * Serves both ways: getMobile reads it from an answer, and setMobile and updateMobile send it.
 */
package com.dortevik.office.models.device;

import com.google.gson.annotations.Expose;

/**
 * Gson wrapper for the device JSON key: the extension's mobile device. The field stays null when
 * that key is missing.
 */
public class Mobile {

    @Expose
    private Device device;

    /**
     * 
     * @return
     *     The device
     */
    public Device getDevice() {
        return device;
    }

    /**
     * 
     * @param device
     *     The device
     */
    public void setDevice(Device device) {
        // With a null device, OomaOfficeAPI's Gson leaves the device key out of the JSON it sends.
        this.device = device;
    }

}
