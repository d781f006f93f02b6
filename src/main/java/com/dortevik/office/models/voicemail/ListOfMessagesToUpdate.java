/*
 * Gson body listing voicemail messages to update, serialized as a messages array of
 * MessageToUpdate entries.
 */
package com.dortevik.office.models.voicemail;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ListOfMessagesToUpdate {

    /**
     * Starts as an empty list so a new instance can be filled through getMessages, which returns
     * this same list rather than a copy.
     */
    @Expose
    private List<MessageToUpdate> messages = new ArrayList<MessageToUpdate>();

    /**
     *
     * @return
     *     The messages
     */
    public List<MessageToUpdate> getMessages() {
        return messages;
    }

    /**
     *
     * @param messages
     *     The messages
     */
    public void setMessages(List<MessageToUpdate> messages) {
        this.messages = messages;
    }
}
