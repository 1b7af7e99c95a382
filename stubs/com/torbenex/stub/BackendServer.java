/*
 * Stand-in for the attendance backend (the API host, the "system" config host and the picture file host),
 * which can't be had here. A small server on the JDK's HTTP server, bound to 127.0.0.1:
 * - port: the port of the setting attendance.api.url (default 18080); the system side answers under the path of
 *   attendance.system.url (default "/system/"), so UrlInterceptor's rewrite is what reaches it.
 * - every POST checks Ssitg-AppId "YOUR_APP_ID" and Ssitg-sign = md5(Ssitg-Timestamp + "&" + secret), lower-case hex;
 *   the secret is the setting attendance.stub.sign.secret (default "YOUR_SIGN_SECRET"). A wrong sign gets HTTP 401.
 * - answers the envelope {"status":200,"msg":..,"data":..}; a refused request gets another status
 *   (HTTP 200 with status 1001 for an unknown device, HTTP 400 with status 400 for an empty or blank engId).
 * - POST /api/v2/devRegister {engId, deviceSn, ...} → EngConfig: engId, engName plain; deviceId, processKey, mqttHost
 *   (setting attendance.mqtt.url, default tcp://127.0.0.1:18883), mqttUsername, mqttPassword AES-encrypted
 *   (AES/ECB/PKCS5, Base64) with the app's key "YOUR_APP_KEY_16B".
 * - POST /api/v2/devUnRegister {deviceId (encrypted, as stored)} forgets the device.
 * - POST <system>/simple/config/reportDevice records the body; getConfig answers {}; getReport the report address.
 * - GET /files/<name> serves fileRoot()/<name> (put them with putFile), with "Range: bytes=a-b" → 206;
 *   "?cut=n" breaks every answer off after n bytes (an interrupted download).
 * Tests reach it through TestServers.start() (test sources), which runs it once per JVM.
 */
package com.torbenex.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    public static final String APP_KEY = "YOUR_APP_KEY_16B";
    private static final URI API = URI.create(System.getProperty("attendance.api.url", "http://127.0.0.1:18080/"));
    private static final String SYSTEM = URI.create(System.getProperty("attendance.system.url", "http://127.0.0.1:18080/system/")).getPath();

    /** registered devices: plain deviceId → engId */
    private static final Map<String, String> DEVICES = new ConcurrentHashMap<>();
    /** bodies of the device reports received */
    public static final List<JSONObject> REPORTS = new CopyOnWriteArrayList<>();
    /** file requests received: "GET /files/a.jpg bytes=0-" */
    public static final List<String> FILE_REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static int port() {
        return API.getPort() > 0 ? API.getPort() : 18080;
    }

    /** The folder /files/ serves (setting attendance.stub.files, default target/stub-files). */
    public static File fileRoot() {
        return new File(System.getProperty("attendance.stub.files", "target/stub-files")).getAbsoluteFile();
    }

    /** Writes a file to serve and answers its URL. */
    public static String putFile(String name, byte[] data) throws IOException {
        File file = new File(fileRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return "http://127.0.0.1:" + port() + "/files/" + name;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, new File(fileRoot(), path.substring(7)));
                return;
            }
            String sign = md5(ex.getRequestHeaders().getFirst("Ssitg-Timestamp") + "&"
                    + System.getProperty("attendance.stub.sign.secret", "YOUR_SIGN_SECRET"));
            if (!"YOUR_APP_ID".equals(ex.getRequestHeaders().getFirst("Ssitg-AppId"))
                    || !sign.equals(ex.getRequestHeaders().getFirst("Ssitg-sign"))) {
                answer(ex, 401, 401, "签名错误", null);
                return;
            }
            JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (body == null) body = new JSONObject();
            if (path.equals("/api/v2/devRegister")) {
                String engId = body.getString("engId");
                if (engId == null || engId.trim().isEmpty()) {
                    answer(ex, 400, 400, "engId不能为空", null);
                    return;
                }
                String deviceId = md5(engId + "/" + body.getString("deviceSn")).substring(0, 16);
                DEVICES.put(deviceId, engId);
                JSONObject config = new JSONObject();
                config.put("engId", engId);
                config.put("engName", "工程" + engId);
                config.put("deviceId", aes(deviceId));
                config.put("processKey", aes(md5("process/" + deviceId).substring(0, 16)));
                config.put("mqttHost", aes(System.getProperty("attendance.mqtt.url", "tcp://127.0.0.1:18883")));
                config.put("mqttUsername", aes("dev_" + deviceId));
                config.put("mqttPassword", aes(md5("password/" + deviceId).substring(0, 12)));
                answer(ex, 200, 200, "success", config);
            } else if (path.equals("/api/v2/devUnRegister")) {
                if (DEVICES.remove(unAes(body.getString("deviceId"))) == null) answer(ex, 200, 1001, "设备未注册", null);
                else answer(ex, 200, 200, "success", null);
            } else if (path.equals(SYSTEM + "simple/config/reportDevice")) {
                REPORTS.add(body);
                answer(ex, 200, 200, "success", null);
            } else if (path.equals(SYSTEM + "simple/config/getConfig")) {
                answer(ex, 200, 200, "success", new JSONObject());
            } else if (path.equals(SYSTEM + "simple/config/getReport")) {
                answer(ex, 200, 200, "success", "http://127.0.0.1:" + port() + SYSTEM + "simple/config/reportDevice");
            } else {
                answer(ex, 404, 404, "not found: " + path, null);
            }
        } catch (Exception e) {
            // an answer broken off (cut, or the client went away): rethrown, so the server drops the connection
            if (ex.getResponseCode() >= 0) throw new IOException(e);
            answer(ex, 500, 500, String.valueOf(e), null);
        } finally {
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, int http, int status, String msg, Object data) throws IOException {
        JSONObject envelope = new JSONObject();
        envelope.put("status", status);
        envelope.put("msg", msg);
        envelope.put("data", data);
        byte[] bytes = JSON.toJSONString(envelope, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue)
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(http, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void serveFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long total = file.length(), start = 0, end = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        FILE_REQUESTS.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + range);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int http = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            if (!se[0].isEmpty()) start = Long.parseLong(se[0]);
            if (se.length > 1 && !se[1].isEmpty()) end = Math.min(Long.parseLong(se[1]), total - 1);
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
            http = 206;
        }
        long length = end - start + 1;
        String query = ex.getRequestURI().getQuery();
        long cut = query != null && query.startsWith("cut=") ? Math.min(Long.parseLong(query.substring(4)), length) : length;
        ex.sendResponseHeaders(http, length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            for (int n; cut > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, cut))) > 0; cut -= n) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static String aes(String plain) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static String unAes(String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(APP_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
