/*
 * Stand-in for the phone service's REST API that the app reaches through OomaOfficeAPI (which
 * can't be had here). A small server on com.sun.net.httpserver, bound to 127.0.0.1, with its
 * state in memory, seeded from seed.json beside this file. Run: java ... ApiServer <port>;
 * tests call ApiServer.start(0) and getPort().
 *
 * GET  /auth/phase1                      {"request_token","request_secret"}
 * POST /auth/phase2                      {"request_token","request_secret","username","password","extension"}
 *                                        -> {"access_token"}, 401 on bad credentials
 * GET|POST|PUT /extensions/{ext}/mobile  {"device":{...}}; GET 404 when there is none; POST creates,
 *                                        PUT changes the keys sent
 * GET|PUT /extensions/{ext}/preferences  {"extension":{"basic","voicemail","call_forward","advanced"}}
 *                                        of the caller's own extension; PUT changes the keys sent,
 *                                        basic.password the login's password (never answered)
 * GET  /numbers                          {"phone_numbers":{"assignments":[...]}}
 * GET  /call_logs                        {"call_logs":[...]} of the caller's extension
 * GET  /extensions                       {"extensions":[...]}
 * GET  /voicemails?start=&limit=         {"messages":[...]}, each url /voicemails/{id}?access_token=
 * GET  /voicemails/{id}                  the message, its url the audio file /media/{key}/{id}.wav
 * PUT  /voicemails                       {"messages":[{"id","is_new"}]}
 * POST /voicemails/{id}/delete
 * GET  /media/{key}/{id}.wav             the audio, no token (the key is the message's own)
 * Every other call needs ?access_token= of a login, else 401. Errors are text/plain. While
 * setMaintenance(message) holds a message, every call answers 503 with it.
 */
package com.dortevik.office.apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ApiServer implements HttpHandler {

    private final HttpServer mServer;
    private final JsonObject mState;
    private final Map<String, String> mRequestTokens = new HashMap<String, String>();
    private final Map<String, JsonObject> mAccessTokens = new HashMap<String, JsonObject>();
    private final Map<String, String> mMediaKeys = new HashMap<String, String>();
    private volatile String mMaintenance;

    private ApiServer(int port) throws IOException {
        InputStream seed = ApiServer.class.getResourceAsStream("seed.json");
        mState = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        seed.close();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** A message makes every call answer 503 with it (maintenance); null ends it. */
    public void setMaintenance(String message) {
        mMaintenance = message;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.parseInt(args[0]));
        System.out.println("API stand-in on http://127.0.0.1:" + server.getPort());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            JsonElement body = null;
            if (!"GET".equals(method)) {
                String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                body = text.trim().isEmpty() ? null : JsonParser.parseString(text);
            }

            if (mMaintenance != null) {
                sendText(exchange, 503, mMaintenance);
            } else if (path[0].equals("auth")) {
                auth(exchange, method, path, body);
            } else if (path[0].equals("media") && path.length == 3) {
                String id = path[2].replace(".wav", "");
                JsonObject message = findVoicemail(id);
                if (message == null || !path[1].equals(mMediaKeys.get(id))) {
                    sendText(exchange, 404, "No such file");
                } else {
                    send(exchange, 200, "audio/wav", wav(message.get("duration").getAsInt()));
                }
            } else {
                JsonObject account = mAccessTokens.get(query.get("access_token"));
                if (account == null) {
                    sendText(exchange, 401, "Invalid or missing access token");
                } else {
                    api(exchange, method, path, query, body, account, base);
                }
            }
        } catch (RuntimeException e) {
            sendText(exchange, 400, "Bad request: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void auth(HttpExchange exchange, String method, String[] path, JsonElement body) throws IOException {
        String route = method + " /" + String.join("/", path);
        if (route.equals("GET /auth/phase1")) {
            String token = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            mRequestTokens.put(token, secret);
            JsonObject answer = new JsonObject();
            answer.addProperty("request_token", token);
            answer.addProperty("request_secret", secret);
            sendJson(exchange, 200, answer);
        } else if (route.equals("POST /auth/phase2")) {
            JsonObject request = body.getAsJsonObject();
            String secret = mRequestTokens.remove(string(request, "request_token"));
            if (secret == null || !secret.equals(string(request, "request_secret"))) {
                sendText(exchange, 401, "Unknown request token");
                return;
            }
            for (JsonElement element : mState.getAsJsonArray("accounts")) {
                JsonObject account = element.getAsJsonObject();
                if (account.get("direct_number").getAsString().equals(string(request, "username"))
                        && account.get("extension").getAsString().equals(string(request, "extension"))
                        && account.get("password").getAsString().equals(string(request, "password"))) {
                    String token = UUID.randomUUID().toString();
                    mAccessTokens.put(token, account);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("access_token", token);
                    sendJson(exchange, 200, answer);
                    return;
                }
            }
            sendText(exchange, 401, "Wrong direct number, extension or password");
        } else {
            sendText(exchange, 404, "No such call");
        }
    }

    private void api(HttpExchange exchange, String method, String[] path, Map<String, String> query,
                     JsonElement body, JsonObject account, String base) throws IOException {
        String ext = account.get("extension").getAsString();
        String route = method + " /" + String.join("/", path);
        JsonObject answer = new JsonObject();
        if (route.equals("GET /numbers")) {
            answer.add("phone_numbers", mState.get("phone_numbers"));
        } else if (route.equals("GET /call_logs")) {
            answer.add("call_logs", listOf(mState.getAsJsonObject("call_logs"), ext));
        } else if (route.equals("GET /extensions")) {
            answer.add("extensions", mState.get("extensions"));
        } else if (route.matches("(GET|POST|PUT) /extensions/[^/]+/mobile")) {
            JsonObject owner = findAccount(path[1]);
            JsonObject device = owner != null && owner.has("device") ? owner.getAsJsonObject("device") : null;
            if (owner == null || (device == null && !method.equals("POST"))) {
                sendText(exchange, 404, "No mobile device for extension " + path[1]);
                return;
            }
            if (method.equals("POST")) {
                device = new JsonObject();
                owner.add("device", device);
            }
            if (!method.equals("GET")) {
                for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject().getAsJsonObject("device").entrySet()) {
                    if (!entry.getKey().equals("sip")) {
                        device.add(entry.getKey(), entry.getValue());
                    }
                }
            }
            // The SIP credentials are the account's own; a client cannot set them.
            answer.add("device", device.deepCopy());
            answer.getAsJsonObject("device").add("sip", owner.get("sip"));
        } else if (route.matches("(GET|PUT) /extensions/[^/]+/preferences")) {
            if (!path[1].equals(ext)) {
                sendText(exchange, 401, "The access token is not for extension " + path[1]);
                return;
            }
            JsonObject settings = mState.getAsJsonObject("preferences").getAsJsonObject(ext);
            if (method.equals("PUT")) {
                for (Map.Entry<String, JsonElement> section : body.getAsJsonObject().getAsJsonObject("extension").entrySet()) {
                    if (!settings.has(section.getKey())) {
                        settings.add(section.getKey(), new JsonObject());
                    }
                    for (Map.Entry<String, JsonElement> entry : section.getValue().getAsJsonObject().entrySet()) {
                        if (section.getKey().equals("basic") && entry.getKey().equals("password")) {
                            account.add("password", entry.getValue());
                        } else {
                            settings.getAsJsonObject(section.getKey()).add(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            answer.add("extension", settings.deepCopy());
        } else if (route.equals("GET /voicemails")) {
            JsonArray all = listOf(mState.getAsJsonObject("voicemails"), ext);
            int start = Integer.parseInt(query.get("start"));
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10;
            JsonArray page = new JsonArray();
            for (int i = start; i < all.size() && i < start + limit; i++) {
                JsonObject message = all.get(i).getAsJsonObject().deepCopy();
                message.addProperty("url", base + "/voicemails/" + message.get("id").getAsString()
                        + "?access_token=" + URLEncoder.encode(query.get("access_token"), "UTF-8"));
                page.add(message);
            }
            answer.add("messages", page);
        } else if (route.matches("GET /voicemails/[^/]+")) {
            JsonObject message = findVoicemail(path[1]);
            if (message == null) {
                sendText(exchange, 404, "No such message");
                return;
            }
            if (!mMediaKeys.containsKey(path[1])) {
                mMediaKeys.put(path[1], UUID.randomUUID().toString().replace("-", ""));
            }
            answer = message.deepCopy();
            answer.addProperty("url", base + "/media/" + mMediaKeys.get(path[1]) + "/" + path[1] + ".wav");
        } else if (route.equals("PUT /voicemails")) {
            for (JsonElement element : body.getAsJsonObject().getAsJsonArray("messages")) {
                JsonObject change = element.getAsJsonObject();
                JsonObject message = findVoicemail(change.get("id").getAsString());
                if (message == null) {
                    sendText(exchange, 404, "No such message");
                    return;
                }
                message.add("is_new", change.get("is_new"));
            }
        } else if (route.matches("POST /voicemails/[^/]+/delete")) {
            Iterator<JsonElement> messages = listOf(mState.getAsJsonObject("voicemails"), ext).iterator();
            while (messages.hasNext()) {
                if (messages.next().getAsJsonObject().get("id").getAsString().equals(path[1])) {
                    messages.remove();
                    sendJson(exchange, 200, answer);
                    return;
                }
            }
            sendText(exchange, 404, "No such message");
            return;
        } else {
            sendText(exchange, 404, "No such call");
            return;
        }
        sendJson(exchange, 200, answer);
    }

    private JsonObject findAccount(String extension) {
        for (JsonElement element : mState.getAsJsonArray("accounts")) {
            if (element.getAsJsonObject().get("extension").getAsString().equals(extension)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findVoicemail(String id) {
        for (Map.Entry<String, JsonElement> box : mState.getAsJsonObject("voicemails").entrySet()) {
            for (JsonElement element : box.getValue().getAsJsonArray()) {
                if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The list kept under the extension, created empty when there is none. */
    private static JsonArray listOf(JsonObject byExtension, String extension) {
        if (!byExtension.has(extension)) {
            byExtension.add(extension, new JsonArray());
        }
        return byExtension.getAsJsonArray(extension);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** 8 kHz, 8-bit mono PCM: a quiet 440 Hz tone, generated instead of stored. */
    private static byte[] wav(int seconds) {
        int samples = 8000 * Math.max(1, Math.min(seconds, 5));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        writeLe(out, 36 + samples, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        writeLe(out, 16, 4);
        writeLe(out, 1, 2);
        writeLe(out, 1, 2);
        writeLe(out, 8000, 4);
        writeLe(out, 8000, 4);
        writeLe(out, 1, 2);
        writeLe(out, 8, 2);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        writeLe(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (40 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return out.toByteArray();
    }

    private static void writeLe(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
