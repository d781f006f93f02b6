/*
 * Entity for text bodies that can decode its buffered bytes into one string. It always reports
 * text/xml as its type.
 */
package com.dortevik.office.network;

import com.dortevik.office.utilities.OomaLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * String implementation of HttpEntity
 */
public class StringHttpEntity extends HttpEntity {

    public StringHttpEntity(InputStream entityStream) {
        super(entityStream);
    }

    /**
     * Returns string representation of the entity
     * @return string representation of the entity
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
    public String getString() {
        StringBuilder entityBuilder = new StringBuilder();

        // Decoding uses the platform default charset, since InputStreamReader is given none.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(mEntityBytes)));

        try {
            String readedLine;
            // readLine strips line terminators and lines are appended with no separator, so the
            // bytes "a\nb" yield "ab".
            do {
                readedLine = reader.readLine();
                if (readedLine != null) {
                    entityBuilder.append(readedLine);
                }
            }
            while (readedLine != null);
        } catch (IOException e) {
            // On a read error the message is logged and the text gathered so far is returned.
            OomaLog.e("Error while converting stream to string: " + e.getMessage());
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                //do nothing
            }
        }
        return entityBuilder.toString();
    }

    @Override
    public String getMimeType() {
        return EntityFactory.MIME_TEXT_XML;
    }

}
