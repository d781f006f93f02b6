/*
 * Holds the id and the new flag of one voicemail message, both set once by the constructor, for
 * Gson to write under the keys id and is_new.
 */
package com.dortevik.office.models.voicemail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the changeable part of a voicemail message, sent inside ListOfMessagesToUpdate.
 */
public class MessageToUpdate {

    @Expose
    private String id;
    @SerializedName("is_new")
    @Expose
    private Boolean isNew;

    /**
     * 
     * @param id
     *     The id
     * @param isNew
     *     The is_new
     */
    public MessageToUpdate(String id, Boolean isNew) {
        this.id = id;
        this.isNew = isNew;
    }

}
