/*
 * Sends one HTTP request through HttpURLConnection and keeps the reply. Callers create it with a
 * method, may attach a body with setEntity, call execute, and then read getResponse. execute
 * applies the timeouts and headers and writes the buffered entity bytes. It then takes the success
 * or error stream and hands it to EntityFactory, whose entity reads the body before the finally
 * block disconnects.
 */
package com.dortevik.office.network;

import com.dortevik.office.network.exceptions.Network401Exception;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    private final Map<String, String> mHeaders = new HashMap<String, String>();

    private HttpMethod mMethod;
    private HttpEntity mEntity;
    private HttpResponse mResponse;

    public enum HttpMethod {
        GET, POST, PUT
    }

    /**
     * Both values are milliseconds: 15 s to connect and 5 s for each blocking read.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 15 * 1000;
    private static final int DEFAULT_READ_TIMEOUT = 5 * 1000;

    public HttpRequest(HttpMethod requestMethod) {
        mMethod = requestMethod;
    }

    private void setHeader(String headerName, String headerValue) {
        mHeaders.put(headerName, headerValue);
    }

    public void setEntity(HttpEntity requestEntity) {
        // For GET the entity is dropped and no Content-Type header is stored.
        if (mMethod != HttpMethod.GET) {
            mEntity = requestEntity;
            setHeader("Content-Type", requestEntity.getMimeType());
        }
    }

    public HttpResponse getResponse() {
        return mResponse;
    }

    public void execute(String url) throws IOException, Network401Exception {
        URL requestUrl = new URL(url);
        HttpURLConnection urlConnection = null;

        try {

            urlConnection = (HttpURLConnection) requestUrl.openConnection();

            urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            urlConnection.setUseCaches(false);

            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }

            // The method, headers and setDoOutput must be set before getOutputStream or
            // getInputStream opens the connection, because changing them afterwards throws.
            urlConnection.setRequestMethod(mMethod.name());
            if (mEntity != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", mEntity.getMimeType());
                // The length comes from the buffered byte array, so it matches exactly the bytes
                // written below.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(mEntity.getLength()));
                InputStream entityInputStream = mEntity.getInputStream();
                OutputStream connectionStream = urlConnection.getOutputStream();
                StreamUtils.writeInputStream(entityInputStream, connectionStream);
            }
            InputStream responseStream = null;
            try {
                responseStream = urlConnection.getInputStream();
            } catch (IOException ex) {
                // For error statuses getInputStream throws, and the error stream then supplies the
                // body so error replies still get an entity.
                responseStream = urlConnection.getErrorStream();
                // A failure whose message contains "authentication challenge" becomes
                // Network401Exception. Other failures continue with the error stream.
                if (ex.getMessage().contains("authentication challenge")) {
                    throw new Network401Exception(ex.getMessage());
                }
            }

            String mimeType = urlConnection.getHeaderField("Content-Type");

            // A reply without a Content-Type header ends up with a null entity.
            HttpEntity responseEntity = EntityFactory.getEntityByMime(responseStream, mimeType);
            mResponse = new HttpResponse(responseEntity,
                    urlConnection.getResponseMessage(), urlConnection.getResponseCode());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
