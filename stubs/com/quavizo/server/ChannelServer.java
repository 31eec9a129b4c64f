/*
 * Serves every path under "/" on loopback, matched with its leading slash removed. Query and body
 * parameters are merged, the body winning on a repeated key, and each request is recorded under
 * its path before any answer, 404s included. The init path needs appid and appkey; the two role
 * paths need seven fields, and the data path also needs game_level and an op of 1 or 2. The first
 * gap is refused with code 1. The heartbeat says ok only for uids given to addUser, and page paths
 * echo their name. Pairs lacking a key or "=" are dropped, and settings reads the volatile fields
 * at each init, so changes reach only later inits.
 */
package com.quavizo.server;

import app.sdk.ApiConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the TSGame channel's server, on 127.0.0.1: answers ApiConfig.initPath with the
 * channel's settings, checks role reports (gameRolePath, gameDataPath), answers the heartbeat
 * ("ok" while the user is known to it) and serves placeholder login/pay/exit/user-centre pages.
 */
public class ChannelServer {

    /** Settings the init answer carries; tests may change them before init. */
    public volatile String showFloat = "1";
    public volatile int heartBeatInterval = 30;
    public volatile String appLogAid = "20001";

    private HttpServer server;
    private String base;
    private final Set<String> knownUsers = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();

    /** Starts on the port (0: any free one); returns the base URL, ending in "/". */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.start();
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** A user the heartbeat answers "ok" for. */
    public void addUser(String uid) {
        knownUsers.add(uid);
    }

    public void removeUser(String uid) {
        knownUsers.remove(uid);
    }

    /** The params of each request received at the path (e.g. ApiConfig.gameRolePath), in order. */
    public List<Map<String, String>> requests(String path) {
        synchronized (received) {
            return received.containsKey(path) ? new ArrayList<>(received.get(path)) : new ArrayList<Map<String, String>>();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        synchronized (received) {
            received.computeIfAbsent(path, k -> new ArrayList<>()).add(params);
        }
        try {
            if (path.equals(ApiConfig.initPath)) {
                String missing = missing(params, "appid", "appkey");
                send(exchange, "application/json", missing != null ? refuse(missing) : new JSONObject()
                        .put("code", 0).put("msg", "ok").put("data", settings(params.get("appid"))).toString());
            } else if (path.equals(ApiConfig.gameRolePath) || path.equals(ApiConfig.gameDataPath)) {
                String missing = missing(params, "gameid", "username", "token", "serverid", "servername", "role_id", "role_name");
                if (missing == null && path.equals(ApiConfig.gameDataPath)) {
                    missing = missing(params, "game_level", "op");
                    if (missing == null && !params.get("op").equals("1") && !params.get("op").equals("2")) {
                        missing = "op";
                    }
                }
                send(exchange, "application/json", missing != null ? refuse(missing) : "{\"code\":0,\"msg\":\"ok\"}");
            } else if (path.equals("heartbeat")) {
                boolean known = params.get("uid") != null && knownUsers.contains(params.get("uid"));
                send(exchange, "application/json", known ? "{\"state\":\"ok\",\"msg\":\"\"}"
                        : "{\"state\":\"offline\",\"msg\":\"用户已下线\"}");
            } else if (path.startsWith("page/")) {
                send(exchange, "text/html; charset=utf-8", "<html><head><title>" + path.substring(5)
                        + "</title></head><body>" + path.substring(5) + "</body></html>");
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private JSONObject settings(String appid) throws JSONException {
        return new JSONObject()
                .put("gameid", appid)
                .put("login_url", base + "page/login")
                .put("pay_url", base + "page/pay")
                .put("exit_url", base + "page/exit")
                .put("user_center_url", base + "page/user_center")
                .put("quick_login_url", base + "page/quick_login")
                .put("kefu_info", "客服电话：400-000-0000（9:00-21:00）")
                .put("show_float", showFloat)
                .put("show_title_bar", "1")
                .put("show_question_button", "1")
                .put("package_names", new JSONArray().put("com.tsdongyouxi.tsgame"))
                .put("toutiao_limit_amount", "6")
                .put("heartbeat", new JSONObject().put("interval", heartBeatInterval)
                        .put("url", base + "heartbeat").put("exit_path", "page/exit").put("login_state", 1))
                .put("extend", new JSONObject().put("applog", new JSONObject().put("aid", appLogAid)));
    }

    private static String missing(Map<String, String> params, String... names) {
        for (String name : names) {
            if (params.get(name) == null || params.get(name).isEmpty()) {
                return name;
            }
        }
        return null;
    }

    private static String refuse(String field) throws JSONException {
        return new JSONObject().put("code", 1).put("msg", "missing " + field).toString();
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
