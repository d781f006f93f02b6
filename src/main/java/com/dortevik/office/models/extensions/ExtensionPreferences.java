/*
 * Outer Gson wrapper holding one Extension under the JSON key extension, so a body shaped as an
 * object with that single member parses into it.
 */
package com.dortevik.office.models.extensions;

import com.google.gson.annotations.Expose;

public class ExtensionPreferences {

    @Expose
    private Extension extension;

    /**
     * 
     * @return
     *     The extension
     */
    public Extension getExtension() {
        return extension;
    }

    /**
     * 
     * @param extension
     *     The extension
     */
    public void setExtension(Extension extension) {
        this.extension = extension;
    }

}
