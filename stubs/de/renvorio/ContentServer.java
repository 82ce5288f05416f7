/*
 * Stand-in for the player's content server, not part of the app: a small working replacement on
 * loopback for what UpdateService, Downloader and the log upload call, and no more. Devices
 * register and get a code and secret, a code is assigned a project (a folder under
 * stubs/content/<user>/<project>), playlist.php and manifest.php describe that folder's files with
 * their MD5 sums, the files are served, log.php keeps what is posted, and a web socket
 * (protocol screenEditor, path /ws) takes subscriptions and status and pushes content updates.
 * It prints what it serves.
 */
package de.renvorio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContentServer {
    /** What the server holds for each registered device. */
    public static class Registration {
        public String secret;
        public String user;
        public String project;
        public String displayName;
        public long lastStatus;
    }

    public final File contentRoot;
    public final Map<String, Registration> devices = new ConcurrentHashMap<>();
    /** Posted logs: uid to the fields log and report. */
    public final Map<String, Map<String, String>> logs = new ConcurrentHashMap<>();
    /** The paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, List<WebSocket>> subscribers = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final WebSocketServer sockets;

    public ContentServer(File contentRoot) throws IOException {
        this.contentRoot = contentRoot;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        List<IProtocol> protocols = Collections.singletonList(new Protocol("screenEditor"));
        List<Draft> drafts = Collections.singletonList(new Draft_6455(Collections.emptyList(), protocols));
        sockets = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0), drafts) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                if (!"/ws".equals(handshake.getResourceDescriptor())) {
                    conn.close(1008, "unknown path");
                }
            }
            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                for (List<WebSocket> list : subscribers.values()) {
                    list.remove(conn);
                }
            }
            @Override
            public void onMessage(WebSocket conn, String message) {
                try {
                    received(conn, message);
                } catch (Exception e) {
                    System.out.println("[server] bad frame " + message + ": " + e);
                }
            }
            @Override
            public void onError(WebSocket conn, Exception ex) {
                System.out.println("[server] web socket error: " + ex);
            }
            @Override
            public void onStart() { }
        };
        sockets.setReuseAddr(true);
    }

    public static ContentServer start(File contentRoot) throws Exception {
        ContentServer server = new ContentServer(contentRoot);
        server.http.start();
        server.sockets.start();
        for (int i = 0; i < 100 && server.sockets.getPort() == 0; i++) {
            Thread.sleep(20);
        }
        System.out.println("[server] serving " + contentRoot + " at " + server.url() + " and " + server.webSocketUrl());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String webSocketUrl() {
        return "ws://127.0.0.1:" + sockets.getPort() + "/ws";
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        sockets.stop(1000);
    }

    /** Assigns a project to a device code and pushes the update to the device. */
    public void assign(String code, String user, String project, String displayName) throws Exception {
        Registration device = devices.get(code);
        device.user = user;
        device.project = project;
        device.displayName = displayName;
        JSONObject message = new JSONObject(Map.of("message", "requestContentUpdate", "user", user, "project", project + ".mfd"));
        String frame = new JSONArray(List.of(8, "code/" + code, message.toString())).toString();
        List<WebSocket> list = subscribers.getOrDefault(code, Collections.emptyList());
        System.out.println("[server] assign " + user + "/" + project + " to " + code + ", push to " + list.size() + " socket(s)");
        for (WebSocket conn : list) {
            conn.send(frame);
        }
    }

    private void received(WebSocket conn, String message) throws Exception {
        JSONArray frame = new JSONArray(message);
        String code = frame.getString(frame.length() - 1).replaceFirst("^code/", "");
        if (frame.getInt(0) == 5) {
            subscribers.computeIfAbsent(code, k -> new CopyOnWriteArrayList<>()).add(conn);
            System.out.println("[server] ws subscribe " + code);
        } else if (frame.getInt(0) == 2 && devices.containsKey(code)) {
            devices.get(code).lastStatus = System.currentTimeMillis();
            System.out.println("[server] ws status " + code);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] answer;
        try {
            if (path.equals("/register.php")) {
                answer = register(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/playlist.php")) {
                answer = playlist(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/log.php")) {
                answer = log(exchange.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/user/")) {
                answer = content(path);
            } else {
                answer = null;
            }
        } catch (Exception e) {
            answer = ("{\"type\":\"error\",\"message\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
            status = 500;
        }
        if (answer == null) {
            status = 404;
            answer = new byte[0];
        }
        System.out.println("[server] " + exchange.getRequestMethod() + " " + path + " -> " + status + ", " + answer.length + " bytes");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] register(JSONObject request) throws Exception {
        String code;
        do {
            code = String.valueOf(100000 + random.nextInt(900000));
        } while (devices.containsKey(code));
        Registration device = new Registration();
        device.secret = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        devices.put(code, device);
        System.out.println("[server] registered " + request.optString("os") + " device " + request.optString("mac") + " as " + code);
        return new JSONObject().put("id", code).put("secret", device.secret).toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] playlist(JSONObject request) throws Exception {
        Registration device = devices.get(request.optString("id"));
        JSONObject answer = new JSONObject();
        if (device == null || !device.secret.equals(request.optString("secret"))) {
            return answer.put("type", "rekey").toString().getBytes(StandardCharsets.UTF_8);
        }
        answer.put("type", "playlist");
        answer.put("assigned", device.project != null);
        answer.put("displaydata", new JSONObject().put("DisplayName", device.displayName == null ? "" : device.displayName));
        if (device.project == null) {
            answer.put("playlist", "");
        } else {
            answer.put("playlist", "/user/" + device.user + "/" + device.project + "_Mfd");
            answer.put("manifest", manifest(new File(new File(contentRoot, device.user), device.project)).toString());
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The project's files with their MD5 sums, and one sum over all of them. */
    private JSONArray manifest(File project) throws Exception {
        List<String> files = new ArrayList<>();
        listFiles(project, "", files);
        Collections.sort(files);
        Map<String, String> sums = new HashMap<>();
        StringBuilder all = new StringBuilder();
        for (String file : files) {
            sums.put(file, md5(Files.readAllBytes(new File(project, file).toPath())));
            all.append(file).append(':').append(sums.get(file)).append('\n');
        }
        String manifestMd5 = md5(all.toString().getBytes(StandardCharsets.UTF_8));
        JSONArray manifest = new JSONArray();
        for (String file : files) {
            manifest.put(new JSONObject().put("file", "./" + file).put("md5", sums.get(file)).put("manifest_md5", manifestMd5));
        }
        return manifest;
    }

    private static void listFiles(File dir, String prefix, List<String> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, prefix + child.getName() + "/", files);
            } else {
                files.add(prefix + child.getName());
            }
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** /user/<user>/<project>_Mfd/manifest.php or /user/<user>/<project>_Mfd/<file> */
    private byte[] content(String path) throws Exception {
        String[] parts = path.split("/", 5);
        if (parts.length < 5 || !parts[3].endsWith("_Mfd") || parts[4].contains("..")) {
            return null;
        }
        File project = new File(new File(contentRoot, parts[2]), parts[3].substring(0, parts[3].length() - 4));
        if (parts[4].equals("manifest.php")) {
            return project.isDirectory() ? manifest(project).toString().getBytes(StandardCharsets.UTF_8) : null;
        }
        File file = new File(project, parts[4]);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private byte[] log(String query, String form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : (form + "&" + query).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        Map<String, String> entry = new HashMap<>();
        entry.put("log", fields.get("log"));
        entry.put("report", fields.get("report"));
        logs.put(String.valueOf(fields.get("uid")), entry);
        System.out.println("[server] log from " + fields.get("uid") + ": " + String.valueOf(fields.get("log")).length() + " characters");
        return new JSONObject().put("status", "ok").put("uid", String.valueOf(fields.get("uid"))).toString().getBytes(StandardCharsets.UTF_8);
    }
}
