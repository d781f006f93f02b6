/*
 * Builds each endpoint URL from the stored base URI, appends the access token with withToken, and
 * sends every call through execute. execute serializes the body with a Gson that reads and writes
 * only @Expose fields and parses dates with the call-log format. Login must run in order:
 * authPhase1 clears the token and stores the request token, then authPhase2 sends that request
 * token with the credentials and stores the access token that every later call appends. The
 * singleton, the stored AuthPhase1 and the volatile token are shared by all threads that use the
 * client.
 */
package com.dortevik.office.api;

import com.dortevik.office.models.auth.AuthPhase1;
import com.dortevik.office.models.auth.AuthPhase2;
import com.dortevik.office.models.calllog.CallLogs;
import com.dortevik.office.models.company.Extensions;
import com.dortevik.office.models.device.Mobile;
import com.dortevik.office.models.extensions.ExtensionPreferences;
import com.dortevik.office.models.numbers.NumbersList;
import com.dortevik.office.models.voicemail.ListOfMessagesToUpdate;
import com.dortevik.office.models.voicemail.Message;
import com.dortevik.office.models.voicemail.MessageToUpdate;
import com.dortevik.office.models.voicemail.Messages;
import com.dortevik.office.network.HttpEntity;
import com.dortevik.office.network.HttpRequest;
import com.dortevik.office.network.HttpRequest.HttpMethod;
import com.dortevik.office.network.HttpResponse;
import com.dortevik.office.network.JsonHttpEntity;
import com.dortevik.office.network.StreamUtils;
import com.dortevik.office.network.exceptions.Network400Exception;
import com.dortevik.office.network.exceptions.Network401Exception;
import com.dortevik.office.network.exceptions.Network404Exception;
import com.dortevik.office.network.exceptions.Network500Exception;
import com.dortevik.office.network.exceptions.Network503Exception;
import com.dortevik.office.network.exceptions.NetworkException;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.utilities.DateUtils;
import com.dortevik.office.utilities.OomaLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Client of the phone service's REST API. The base URL is the server_uri preference, so
 * AppPreferenceManager must be initialised first. The token from authPhase2 is kept in memory
 * only and sent as the access_token query parameter. An HTTP error status is thrown as the
 * matching Network...Exception carrying the body's text; a failed connection as IOException.
 */
public class OomaOfficeAPI {

    private static final String PRODUCTION_URI = "https://apiv2.example";
    private static final String ACCESS_TOKEN = "access_token";
    /**
     * Sent as limit by getVoicemails, so callers page with offsets that are multiples of it.
     */
    private static final int VOICEMAILS_PER_PAGE = 10;

    private static OomaOfficeAPI mInstance;

    private final Gson mGson;
    /**
     * Written by authPhase1 and read by authPhase2. It is never cleared after a login, so a second
     * authPhase2 without a new authPhase1 sends the same request token again.
     */
    private AuthPhase1 mAuthPhase1;
    /**
     * Volatile because login tasks write it and other threads read it in withToken without taking
     * a lock.
     */
    private volatile String mAccessToken;

    private OomaOfficeAPI() {
        // Only @Expose fields, and nulls are not sent, so a device with enabled == null leaves
        // that flag out of an update.
        mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                        SimpleDateFormat format = DateUtils.getInstance().getDateCallLogsFormat();
                        // SimpleDateFormat keeps parse state in the instance, so parsing locks on
                        // the shared format object. This only keeps out other code that
                        // synchronizes on the same object.
                        synchronized (format) {
                            try {
                                return format.parse(json.getAsString());
                            } catch (ParseException e) {
                                // Wrapping the ParseException keeps it a JsonParseException, so
                                // execute's catch reports an unparseable date as NetworkException.
                                throw new JsonParseException(e);
                            }
                        }
                    }
                }).create();
    }

    /**
     * Synchronized, because login, call log and voicemail tasks ask for it from several threads.
     */
    public static synchronized OomaOfficeAPI getInstance() {
        // Lazy creation under the class lock, so concurrent first calls still share one Gson and
        // one token.
        if (mInstance == null) {
            mInstance = new OomaOfficeAPI();
        }
        return mInstance;
    }

    /**
     * Null until authPhase2 succeeds, and again once a new login starts.
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Scheme and host without a trailing slash, such as "https://apiv2.example".
     */
    public String getOomaUri() {
        // The preference is read on every call, so a setOomaUri takes effect on the next request
        // without any restart.
        return AppPreferenceManager.getInstance().getString(AppPreferenceManager.SERVER_URI, PRODUCTION_URI);
    }

    public void setOomaUri(String uri) {
        AppPreferenceManager.getInstance().putString(AppPreferenceManager.SERVER_URI, uri);
    }

    public boolean isProduction() {
        // This is an exact string comparison: a stored URI that differs only by case or a trailing
        // slash counts as not production.
        return PRODUCTION_URI.equals(getOomaUri());
    }

    /**
     * Starts a login: drops the current token and keeps the request token for authPhase2.
     */
    public AuthPhase1 authPhase1() throws NetworkException, IOException {
        // The old token is cleared before the request, so if phase 1 fails the client is left
        // without any token.
        mAccessToken = null;
        mAuthPhase1 = execute(HttpMethod.GET, getOomaUri() + "/auth/phase1", null, AuthPhase1.class);
        return mAuthPhase1;
    }

    /**
     * Sends the credentials with the request token of authPhase1 and keeps the access token.
     * Bad credentials throw Network401Exception.
     */
    public AuthPhase2 authPhase2(String username, String password, String extension) throws NetworkException, IOException {
        JsonObject body = new JsonObject();
        // Without an earlier authPhase1 the two request fields are left out and only the
        // credentials are sent.
        if (mAuthPhase1 != null) {
            body.addProperty("request_token", mAuthPhase1.getRequestToken());
            body.addProperty("request_secret", mAuthPhase1.getRequestSecret());
        }
        body.addProperty("username", username);
        body.addProperty("password", password);
        body.addProperty("extension", extension);
        AuthPhase2 result = execute(HttpMethod.POST, getOomaUri() + "/auth/phase2", body, AuthPhase2.class);
        // execute returns null only when a 2xx answer has no entity; the token then keeps its
        // previous value, which is null after authPhase1.
        if (result != null) {
            mAccessToken = result.getAccessToken();
        }
        return result;
    }

    /**
     * Returns null when the extension has no mobile device yet (404).
     */
    public Mobile getMobile(int extension) throws NetworkException, IOException {
        try {
            // Only a 404 becomes null; 401, 500 and other errors still reach the caller as
            // exceptions.
            return execute(HttpMethod.GET, withToken(mobileUrl(extension)), null, Mobile.class);
        } catch (Network404Exception e) {
            OomaLog.i("No mobile device for extension " + extension);
            return null;
        }
    }

    /**
     * Creates the extension's mobile device.
     */
    public void setMobile(Mobile mobile, int extension) throws NetworkException, IOException {
        // The type is null, so any body in the answer is ignored and the method only fails by
        // exception.
        execute(HttpMethod.POST, withToken(mobileUrl(extension)), mobile, null);
    }

    /**
     * Changes the extension's mobile device; flags left null are not sent and stay as they are.
     */
    public void updateMobile(Mobile mobile, int extension) throws NetworkException, IOException {
        execute(HttpMethod.PUT, withToken(mobileUrl(extension)), mobile, null);
    }

    /**
     * The extension's settings: basic, voicemail, call forwarding and advanced sections.
     */
    public ExtensionPreferences getExtensionPreferences(int extension) throws NetworkException, IOException {
        return execute(HttpMethod.GET, withToken(preferencesUrl(extension)), null, ExtensionPreferences.class);
    }

    /**
     * Changes the extension's settings; sections and keys left null are not sent and stay as they are.
     */
    public void setExtensionPreferences(ExtensionPreferences preferences, int extension) throws NetworkException, IOException {
        execute(HttpMethod.PUT, withToken(preferencesUrl(extension)), preferences, null);
    }

    public NumbersList getNumbers() throws NetworkException, IOException {
        return execute(HttpMethod.GET, withToken(getOomaUri() + "/numbers"), null, NumbersList.class);
    }

    public CallLogs getCallLogs() throws NetworkException, IOException {
        return execute(HttpMethod.GET, withToken(getOomaUri() + "/call_logs"), null, CallLogs.class);
    }

    /**
     * The company directory.
     */
    public Extensions getExtesions() throws NetworkException, IOException {
        return execute(HttpMethod.GET, withToken(getOomaUri() + "/extensions"), null, Extensions.class);
    }

    /**
     * One page of up to 10 messages, from the offset start (0, 10, 20...).
     */
    public Messages getVoicemails(int start) throws NetworkException, IOException {
        // For example, start 20 gives /voicemails?start=20&limit=10, which is the third page with
        // messages 21 to 30.
        String url = getOomaUri() + "/voicemails?start=" + start + "&limit=" + VOICEMAILS_PER_PAGE;
        return execute(HttpMethod.GET, withToken(url), null, Messages.class);
    }

    /**
     * url is a message's url with its access token cut off; the token is added again. The
     * answer's url is the audio file, which needs no token.
     */
    public Message getVoicemailMp3(String url) throws NetworkException, IOException {
        // withToken joins with & when the url already contains ?, so other query parameters left
        // on the url are kept.
        return execute(HttpMethod.GET, withToken(url), null, Message.class);
    }

    /**
     * isRead true marks the message heard, false marks it new again.
     */
    public void markAsRead(String msgId, boolean isRead) throws NetworkException, IOException {
        ListOfMessagesToUpdate list = new ListOfMessagesToUpdate();
        // MessageToUpdate receives the negation of isRead: marking a message read passes false,
        // and marking it unread passes true.
        list.getMessages().add(new MessageToUpdate(msgId, !isRead));
        execute(HttpMethod.PUT, withToken(getOomaUri() + "/voicemails"), list, null);
    }

    /**
     * HttpRequest has no DELETE, so deletion is a POST to the message's delete path.
     */
    public void deleteVoicemail(String msgId) throws NetworkException, IOException {
        // The id is form-encoded, so a / or space in it cannot change the path; a space becomes +.
        String url = getOomaUri() + "/voicemails/" + URLEncoder.encode(msgId, "UTF-8") + "/delete";
        // An empty JSON object is passed so that the POST always carries a JSON body.
        execute(HttpMethod.POST, withToken(url), new JsonObject(), null);
    }

    private String mobileUrl(int extension) {
        return getOomaUri() + "/extensions/" + extension + "/mobile";
    }

    private String preferencesUrl(int extension) {
        return getOomaUri() + "/extensions/" + extension + "/preferences";
    }

    private String withToken(String url) throws IOException {
        // With no token the parameter is still appended, but empty: /numbers becomes
        // /numbers?access_token=. Any error the server then returns is mapped by execute.
        String token = mAccessToken != null ? URLEncoder.encode(mAccessToken, "UTF-8") : "";
        return url + (url.contains("?") ? "&" : "?") + ACCESS_TOKEN + "=" + token;
    }

    /**
     * Sends body as JSON (when not null) and parses a 2xx answer as type (when not null). A body
     * that is not the expected JSON is thrown as NetworkException.
     */
    private <T> T execute(HttpMethod method, String url, Object body, Class<T> type) throws NetworkException, IOException {
        HttpRequest request = new HttpRequest(method);
        if (body != null) {
            request.setEntity(new JsonHttpEntity(mGson.toJson(body)));
        }
        // The call runs here; the status and entity are then read back from the same request
        // object.
        request.execute(url);
        HttpResponse response = request.getResponse();
        HttpEntity entity = response.getEntity();
        int status = response.getStatusCode();

        // Any status outside 200..299 is an error, and that includes redirects.
        if (status < 200 || status > 299) {
            // The error body is read fully as UTF-8 and trimmed. If nothing is left, the HTTP
            // reason phrase is used instead.
            String message = entity != null ? readText(entity.getInputStream()).trim() : "";
            if (message.isEmpty()) {
                message = response.getStatusMessage();
            }
            OomaLog.e(method + " request failed: " + status + " " + message);
            switch (status) {
                case 400:
                    throw new Network400Exception(message);
                case 401:
                    throw new Network401Exception(message);
                case 404:
                    throw new Network404Exception(message);
                case 500:
                    throw new Network500Exception(message);
                case 503:
                    throw new Network503Exception(message);
                default:
                    // Statuses without their own class are thrown with the code in front, such as
                    // "403 " followed by the message.
                    throw new NetworkException(status + " " + message);
            }
        }

        // A call that asks for no type, or an answer without an entity, yields null, and callers
        // receive it unchanged.
        if (type == null || entity == null) {
            return null;
        }
        try {
            return mGson.fromJson(new InputStreamReader(entity.getInputStream(), "UTF-8"), type);
        } catch (JsonParseException e) {
            // Malformed JSON, a field of the wrong type, or a date the adapter cannot parse all
            // end up here as NetworkException.
            throw new NetworkException("Unexpected answer: " + e.getMessage());
        }
    }

    /**
     * Loads the whole stream into memory and decodes it as UTF-8. Only error bodies are read this
     * way.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.writeInputStream(in, out);
        return out.toString("UTF-8");
    }

}
