package com.norratra.iot.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the vendor's IoT cloud that the app talks to (the user, device, bind, room, scene,
 * share, message and firmware services, the OAuth token service and the SMS gateway), for the
 * push service's message queue (polled by the JPush client stand-in), for the mob.com weather API,
 * for WeChat's sns API and for the vendor's Wi-Fi/GSM devices themselves. Everything lives in
 * memory. HTTP on 127.0.0.1 (JDK com.sun.net.httpserver); every path is also served under any
 * prefix. A stand-in Wi-Fi device listens on a loopback UDP port for provisioning datagrams.
 * Requests of a logged-in user carry the token from the {@code Authorization} response header in
 * their {@code Authorization} header ("Bearer " prefix optional); without one they get HTTP 401.
 */
public class CloudStandIn {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();

    final Accounts accounts = new Accounts(this);
    final Devices devices = new Devices(this);
    final Social social = new Social(this);
    final Scenes scenes = new Scenes(this);
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("standin-timer"));
    private final Map<String, List<JsonObject>> pushes = new HashMap<>();
    private HttpServer server;
    private ExecutorService workers;
    private DatagramSocket udp;
    private long nextId = 1000;

    /** Routes of the app (relative paths); "{}" is a path parameter. Matched on the path's end. */
    private static final String[] OPEN = {"login/", "register/", "sms/", "oauth/", "weather/", "sns/",
            "system/saveRegisterUser", "system/apkDownload", "jpush/pull"};
    private static final String[] ROUTES = {
            "device/findByNameMySql/{}", "device/findByNameMySqlImg/{}", "device/findDeviceStatusValue",
            "device/topicSync", "device/updateCustomName", "deviceType/findDeviceAll",
            "bind/create", "bind/findInfo", "bind/delete/batch",
            "system/bindOnAccountExist", "system/bindAccountIsExist", "system/unbindOnWechat",
            "system/saveRegisterUser", "system/findByIdOrMobileCode", "system/changeBindMobileCode",
            "system/updateName", "system/updateImageHead", "system/saveFeedback", "system/checkApkVersion",
            "system/apkDownload", "login/findUser", "login/smsCodeLogin",
            "register/mobile/identifyingCode", "register/mobile/validateIdentifyingCode",
            "register/mobile/user", "register/mobile/reset", "register/mobile/resetCheckcCedential",
            "sms/getIdentifyingCode", "oauth/token",
            "sns/oauth2/access_token", "sns/oauth2/refresh_token", "sns/userinfo",
            "weather/citys", "weather/query",
            "deviceVersion/checkIotVersion", "deviceVersion/sendTopicDeviceIot",
            "message/getMessage/{}", "message/getMessage", "message/getReadStatus/{}",
            "message/updateRead", "message/updateBatchRead", "message/updateClear",
            "profiles/saveScene", "profiles/updateScene", "profiles/findSceneInfo", "profiles/taskOperation",
            "profiles/deleteScene", "profiles/performedManuallyScene", "profiles/findSceneCondition",
            "profiles/findUserDeviceInfo", "profiles/findScenePerformInfo", "profiles/saveDeviceTiming",
            "profiles/findDeviceTiming", "profiles/deleteDeviceTiming", "profiles/findDeviceTimingDefinite",
            "profiles/updateDeviceTiming", "profiles/addDelayTime", "profiles/deleteDelayTime",
            "profiles/findDeviceCountDown", "profiles/saveDeviceCountDown", "profiles/deleteDeviceCountDown",
            "roomManage/findByUserId", "roomManage/findByUserRoom", "roomManage/findByRoomDevices",
            "roomManage/createRoom", "roomManage/roomDeviceOperate", "roomManage/deleteRoom",
            "share/create", "share/getByBindUserId/{}", "share/getShareDevices", "share/delete",
            "share/update", "share/getBindUser/{}", "share/getShareUser/{}", "jpush/pull"};

    /** Starts the server on 127.0.0.1:port (0 = a free port) and the UDP device on a free port. */
    public static CloudStandIn start(int port) throws IOException {
        CloudStandIn c = new CloudStandIn();
        c.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        c.workers = Executors.newFixedThreadPool(8, daemon("standin-http"));
        c.server.setExecutor(c.workers);
        c.server.createContext("/", c::handle);
        c.server.start();
        c.udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread t = daemon("standin-device").newThread(c::deviceLoop);
        t.start();
        c.timer.scheduleAtFixedRate(() -> {
            synchronized (c) {
                c.scenes.tick(System.currentTimeMillis());
            }
        }, 1, 1, TimeUnit.SECONDS);
        return c;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int devicePort() {
        return udp.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        udp.close();
        timer.shutdownNow();
        workers.shutdownNow();
    }

    /** The SMS gateway's last code sent to this phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return accounts.lastCode(phone);
    }

    /** Queues a push for the alias (a userId), as the real cloud would send it through JPush. */
    public synchronized void pushTo(String alias, String contentType, String title, String message, String extra) {
        social.record(alias, contentType, message, extra);
        queuePush(alias, contentType, title, message, extra);
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn c = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud stand-in: serverUrl = " + c.baseUrl());
        System.out.println("  weather: " + c.baseUrl() + "v1/weather/query, WeChat: " + c.baseUrl() + "sns/userinfo");
        System.out.println("  push queue: " + c.baseUrl() + "jpush/pull?alias=<userId>");
        System.out.println("  Wi-Fi device (provisioning) on UDP 127.0.0.1:" + c.devicePort() + " (deviceUdpPort)");
    }

    // ---------------------------------------------------------------- plumbing

    void queuePush(String alias, String contentType, String title, String message, String extra) {
        // A push with no alias is dropped; JPush itself can also send to all devices, which this
        // queue cannot.
        if (alias == null) {
            return;
        }
        pushes.computeIfAbsent(alias, k -> new ArrayList<>())
                .add(o("contentType", contentType, "title", title, "message", message, "extra", extra));
        log("[push] to " + alias + ": " + contentType + " " + (title == null ? "" : title + " ") + message);
    }

    static void log(String s) {
        System.out.println("[cloud] " + s);
    }

    synchronized String newId() {
        return String.valueOf(++nextId);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** The stand-in Wi-Fi device: answers "PROVISION\nssid\npassword" with its MAC. */
    private void deviceLoop() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String[] lines = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\n", -1);
                if (lines.length < 3 || !"PROVISION".equals(lines[0].trim()) || lines[1].trim().isEmpty()) {
                    continue;
                }
                String mac;
                synchronized (this) {
                    mac = devices.provision(lines[1].trim());
                }
                byte[] out = mac.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!udp.isClosed()) {
                    log("device: " + e);
                }
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = new Req(ex);
            resp = route(req);
        } catch (NumberFormatException e) {
            resp = json(400, o("success", false, "code", 400, "message", "bad number: " + e.getMessage(),
                    "errorCode", 400, "msg", "bad number"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = json(500, o("success", false, "code", 500, "message", String.valueOf(e), "errorCode", 500, "msg", "error"));
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().add("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(resp.body);
        }
    }

    private Resp route(Req req) {
        String route = null;
        for (String r : ROUTES) {
            String[] rs = r.split("/");
            int n = rs.length, m = req.segments.length;
            boolean param = rs[n - 1].equals("{}");
            if (m < n || (param && req.segments[m - 1].isEmpty())) {
                continue;
            }
            boolean ok = true;
            for (int i = 0; i < n && ok; i++) {
                ok = (param && i == n - 1) || rs[i].equals(req.segments[m - n + i]);
            }
            if (ok) {
                route = r;
                req.pathParam = param ? req.segments[m - 1] : null;
                break;
            }
        }
        if (route == null) {
            return json(404, o("success", false, "code", 404, "message", "no such path: " + req.path));
        }
        synchronized (this) {
            req.user = accounts.userOf(req.header("Authorization"));
            boolean open = false;
            for (String p : OPEN) {
                open |= route.startsWith(p);
            }
            if (!open && req.user == null) {
                return json(401, o("success", false, "code", 401, "message", "unauthorized", "errorCode", 401,
                        "msg", "unauthorized", "error", "unauthorized", "error_description", "login required"));
            }
            return dispatch(route.replace("/{}", ""), req);
        }
    }

    private Resp dispatch(String route, Req r) {
        switch (route) {
            case "jpush/pull": {
                // Removes the alias's queue as it returns it, so each push reaches only the first
                // poll, where JPush delivers to every device under an alias; an alias with nothing
                // queued gets an empty array.
                List<JsonObject> list = pushes.remove(r.p("alias"));
                return json(200, GSON.toJsonTree(list == null ? new ArrayList<>() : list));
            }
            case "device/findByNameMySql": return devices.findByName(r);
            case "device/findByNameMySqlImg": return devices.findByNameImg(r);
            case "device/findDeviceStatusValue": return devices.statusValue(r);
            case "device/topicSync": return devices.topicSync(r);
            case "device/updateCustomName": return devices.updateCustomName(r);
            case "deviceType/findDeviceAll": return devices.types();
            case "bind/create": return devices.bind(r);
            case "bind/findInfo": return devices.boundPage(r);
            case "bind/delete/batch": return devices.unbind(r);
            case "deviceVersion/checkIotVersion": return devices.firmwareList(r);
            case "deviceVersion/sendTopicDeviceIot": return devices.upgrade(r);
            case "roomManage/findByUserId": return devices.rooms(r);
            case "roomManage/findByUserRoom": return devices.roomChoices(r);
            case "roomManage/findByRoomDevices": return devices.roomDevices(r);
            case "roomManage/createRoom": return devices.createRoom(r);
            case "roomManage/roomDeviceOperate": return devices.updateRoom(r);
            case "roomManage/deleteRoom": return devices.deleteRooms(r);
            case "message/getMessage": return r.pathParam != null ? social.latest(r) : social.page(r);
            case "message/getReadStatus": return social.unread(r);
            case "message/updateRead": return social.read(r);
            case "message/updateBatchRead": return social.readMany(r);
            case "message/updateClear": return social.clear(r);
            case "share/create": return social.share(r);
            case "share/getByBindUserId": return social.sharedToMe(r);
            case "share/getShareDevices": return social.sharedBetween(r);
            case "share/delete": return social.deleteShare(r);
            case "share/update": return social.acceptShare(r);
            case "share/getBindUser": return social.usersIShareTo(r);
            case "share/getShareUser": return social.usersSharingToMe(r);
            default:
                if (route.startsWith("profiles/")) {
                    return scenes.handle(route.substring(9), r);
                }
                return accounts.handle(route, r);
        }
    }

    // ---------------------------------------------------------------- request / response

    /** One parsed request: query, form, multipart and JSON-object members all land in params. */
    static final class Req {
        final String method, path;
        final String[] segments;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        JsonElement json;
        String pathParam, user;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath();
            String[] s = raw.replaceAll("^/+|/+$", "").split("/");
            segments = new String[s.length];
            for (int i = 0; i < s.length; i++) {
                segments[i] = decode(s[i].replace("+", "%2B"));
            }
            path = raw;
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.US), h.getValue().get(0));
            }
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = headers.getOrDefault("content-type", "").toLowerCase(Locale.US);
            if (type.startsWith("multipart/")) {
                parseMultipart(body, headers.get("content-type"));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (body.length > 0) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{") || text.startsWith("[")) {
                    json = new JsonParser().parse(text);
                    if (json.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                            if (e.getValue().isJsonPrimitive()) {
                                params.put(e.getKey(), e.getValue().getAsString());
                            }
                        }
                    }
                }
            }
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        String p(String name) {
            return params.get(name);
        }

        /** The parameter, or the caller's own id when it is absent. */
        String userId() {
            String u = p("userId");
            return u == null || u.isEmpty() ? user : u;
        }

        int i(String name, int def) {
            String v = p(name);
            return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
        }

        JsonObject obj() {
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        /** A JSON array member of the body, or a comma list / JSON array text in a parameter. */
        List<String> list(String name) {
            List<String> out = new ArrayList<>();
            JsonElement e = obj().get(name);
            String v = p(name);
            if (e == null && v != null && v.trim().startsWith("[")) {
                e = new JsonParser().parse(v);
            }
            if (e != null && e.isJsonArray()) {
                for (JsonElement x : e.getAsJsonArray()) {
                    out.add(x.getAsString());
                }
            } else if (v != null) {
                for (String x : v.split(",")) {
                    if (!x.trim().isEmpty()) {
                        out.add(x.trim());
                    }
                }
            }
            return out;
        }

        private void parseForm(String q) {
            if (q == null || q.isEmpty()) {
                return;
            }
            for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                String k = decode(eq < 0 ? kv : kv.substring(0, eq));
                params.put(k, eq < 0 ? "" : decode(kv.substring(eq + 1)));
            }
        }

        private void parseMultipart(byte[] body, String type) {
            String b = type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                    break;
                }
                int head = indexOf(body, crlf2, start);
                int next = indexOf(body, delim, head < 0 ? start : head);
                if (head < 0 || next < 0) {
                    break;
                }
                String h = new String(body, start, head - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
                String name = h.replaceAll("(?is).*?\\bname=\"([^\"]*)\".*", "$1");
                if (h.matches("(?is).*\\bfilename=.*")) {
                    files.put(name, data);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pat, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
                for (int j = 0; j < pat.length; j++) {
                    if (data[i + j] != pat[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return s;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Resp header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    /** Builds a JSON object from key/value pairs; null values are left out. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) {
                continue;
            }
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof String ? new JsonPrimitive((String) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonArray arr(List<?> items) {
        JsonArray a = new JsonArray();
        for (Object x : items) {
            a.add(x instanceof JsonElement ? (JsonElement) x : GSON.toJsonTree(x));
        }
        return a;
    }

    static Resp json(int status, JsonElement body) {
        return new Resp(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Resp text(String s) {
        return new Resp(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** The entity or list itself, in no envelope. */
    static Resp plain(Object body) {
        return json(200, body instanceof JsonElement ? (JsonElement) body : GSON.toJsonTree(body));
    }

    static Resp notFound(String what) {
        return json(404, o("code", 404, "message", what + " not found"));
    }

    /** ResponseData success: {success, code:200, message, content}. */
    static Resp ok(Object content) {
        return json(200, o("success", true, "code", 200, "message", "success", "content", content));
    }

    /** ResponseData failure, HTTP 200 with the business code in the body. */
    static Resp fail(int code, String message) {
        return json(200, o("success", false, "code", code, "message", message));
    }

    /** Success in the errorCode form: {success, errorCode:0, msg, data}. */
    static Resp okErrorCode(JsonObject data) {
        return json(200, o("success", true, "errorCode", 0, "msg", "success", "data", data == null ? new JsonObject() : data));
    }

    static Resp failErrorCode(int errorCode, String msg, JsonObject data) {
        return json(200, o("success", false, "errorCode", errorCode, "msg", msg, "data", data == null ? new JsonObject() : data));
    }

    /** Success told by the code alone: {code, content}. */
    static Resp okCode(JsonElement content) {
        return json(200, o("code", 200, "content", content));
    }

    /** A solid-colour PNG of the given size, Base64 (no line breaks). */
    static String png(int rgb, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
