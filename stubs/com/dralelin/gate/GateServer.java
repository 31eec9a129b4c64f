/*
 * Serves /Mtapp/ paths on loopback: handle reads the form body, then answer picks the path's
 * required fields and refuses the first absent or empty one with code 1002. Only after that does
 * it compare the URL-decoded signature header with sign, refusing a mismatch with 1001, so a
 * missing field is reported ahead of a bad signature. Unknown paths get a bare 404 and are not
 * recorded. Every other request, refused or not, is appended with its form and answer to three
 * parallel lists under the object lock, which received and answers filter by path. Order ids join
 * appid, the epoch second and a zero-padded counter shared by all orders.
 */
package com.dralelin.gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the game's gate server (aimi_sdk.json's "domain"): /Mtapp/login, /Mtapp/placeOrderV1
 * and /Mtapp/reportRole on 127.0.0.1. Each form POST must carry the URL-encoded "signature" header:
 * lower-case MD5 of the key-sorted "k=v&..." parameters followed by the appkey. Answers are built
 * from what was sent; a bad signature or a missing field gets a non-zero code and a msg.
 */
public class GateServer {

    private static final String[] LOGIN_FIELDS = {"username", "token"};
    private static final String[] ORDER_FIELDS = {"appid", "username", "channel", "amount", "roleid",
            "serverid", "productid"};
    private static final String[] ROLE_FIELDS = {"app_id", "type", "uid", "username", "role_id", "server_id"};

    private final String appkey;
    private HttpServer server;
    private final List<String> paths = new ArrayList<>();
    private final List<Map<String, String>> params = new ArrayList<>();
    private final List<JSONObject> answers = new ArrayList<>();
    private int orderCount;

    public GateServer(String appkey) {
        this.appkey = appkey;
    }

    /**
     * @param port 0 for any free port
     * @return the base URL, e.g. "http://127.0.0.1:18360" (no trailing slash, as aimi_sdk.json's domain)
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Mtapp/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The form parameters of every request to that path (e.g. "/Mtapp/reportRole"), in order.
     */
    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).equals(path)) list.add(params.get(i));
        }
        return list;
    }

    /**
     * The answers given to that path, in order.
     */
    public synchronized List<JSONObject> answers(String path) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).equals(path)) list.add(answers.get(i));
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        JSONObject answer;
        try {
            answer = answer(path, form, exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        synchronized (this) {
            paths.add(path);
            params.add(form);
            answers.add(answer);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> form, HttpExchange exchange) throws JSONException {
        String[] fields;
        switch (path) {
            case "/Mtapp/login": fields = LOGIN_FIELDS; break;
            case "/Mtapp/placeOrderV1": fields = ORDER_FIELDS; break;
            case "/Mtapp/reportRole": fields = ROLE_FIELDS; break;
            default: return null;
        }
        for (String field : fields) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                return error(1002, "missing field " + field);
            }
        }
        String signature = exchange.getRequestHeaders().getFirst("signature");
        if (signature == null || !URLDecoder.decode(signature, StandardCharsets.UTF_8).equals(sign(form))) {
            return error(1001, "signature error");
        }
        JSONObject data = new JSONObject();
        switch (path) {
            case "/Mtapp/login":
                String appid = header(exchange, "appid");
                String username = form.get("username");
                data.put("appid", appid);
                data.put("uid", DigestUtils.md5Hex(appid + "/" + username).substring(0, 12));
                data.put("username", username);
                data.put("token", DigestUtils.md5Hex(form.get("token") + appkey));
                data.put("channel_id", header(exchange, "channel-id"));
                data.put("channel_name", header(exchange, "channel-name"));
                break;
            case "/Mtapp/placeOrderV1":
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                String orderid;
                synchronized (this) {
                    orderid = form.get("appid") + timestamp + String.format("%04d", ++orderCount);
                }
                data.put("timestamp", timestamp);
                data.put("orderid", orderid);
                data.put("sign", DigestUtils.md5Hex(orderid + form.get("amount") + timestamp + appkey));
                break;
            default:
                return new JSONObject().put("code", 0).put("msg", "ok");
        }
        return new JSONObject().put("code", 0).put("msg", "ok").put("data", data);
    }

    /**
     * As AimiProxy signs: key-sorted "k=v&..." plus the appkey, MD5 in lower-case hex.
     */
    private String sign(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(form).entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return DigestUtils.md5Hex(sb + appkey);
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        if (body.isEmpty()) return form;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}
