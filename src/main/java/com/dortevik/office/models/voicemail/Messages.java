/*
 * Holds one page of voicemail messages that Gson reads from the messages key; getMessages returns
 * that list as parsed, and it stays null when the key is absent.
 */
package com.dortevik.office.models.voicemail;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson wrapper for the messages JSON key: one page of voicemail. An empty list means there are
 * no more pages.
 */
public class Messages {

    @Expose
    private List<Message> messages;

    /**
     * 
     * @return
     *     The messages
     */
    public List<Message> getMessages() {
        return messages;
    }

}
