package com.dortevik.office.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for all entity types
 */
public abstract class HttpEntity {

    /**
     * The whole body is held in memory, and every getInputStream call reads it again from the
     * start.
     */
    byte[] mEntityBytes;

    /**
     * For subclasses that fill mEntityBytes themselves instead of reading a stream.
     */
    HttpEntity() {
    }

    /**
     * Constructs a entity and converts the entity bytes to an array of bytes
     * @param entityStream entity bytes
     */
    public HttpEntity(InputStream entityStream) {
        // A read failure is only printed. The bytes read before it are kept, so the entity may
        // hold a partial body.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            StreamUtils.writeInputStream(entityStream, outStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mEntityBytes = outStream.toByteArray();
    }

    /**
     * Returns the input stream of the entity body
     * @return entity input stream
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mEntityBytes);
    }

    /**
     * Returns the length of the entity body in bytes
     * @return length of the entity body in bytes
     */
    public int getLength() {
        return mEntityBytes.length;
    }

    public abstract String getMimeType();

}
