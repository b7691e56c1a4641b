package com.norratra.iot.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.norratra.iot.standin.CloudStandIn.Req;
import static com.norratra.iot.standin.CloudStandIn.Resp;
import static com.norratra.iot.standin.CloudStandIn.arr;
import static com.norratra.iot.standin.CloudStandIn.fail;
import static com.norratra.iot.standin.CloudStandIn.failErrorCode;
import static com.norratra.iot.standin.CloudStandIn.notFound;
import static com.norratra.iot.standin.CloudStandIn.o;
import static com.norratra.iot.standin.CloudStandIn.ok;
import static com.norratra.iot.standin.CloudStandIn.okErrorCode;
import static com.norratra.iot.standin.CloudStandIn.plain;
import static com.norratra.iot.standin.CloudStandIn.text;

/**
 * Part of the cloud stand-in: the device type catalogue, the devices themselves (state and command
 * frames), binding, rooms and firmware upgrades.
 */
final class Devices {

    static final class Type {
        final String id, typeId, desc, comm, img, guide;

        Type(String id, String typeId, String desc, String comm, int rgb) {
            this.id = id;
            this.typeId = typeId;
            this.desc = desc;
            this.comm = comm;
            img = CloudStandIn.png(rgb, 48, 48);
            guide = CloudStandIn.png(rgb & 0x7f7f7f | 0x808080, 96, 64);
        }
    }

    static final class Dev {
        String name, deviceId, typeId, productKey, secret, owner, customName, roomId, created, version = "1.0.0";
        long boundAt, moveStart;
        boolean online = true, alarm, valveOpen = true;
        int closed = 100, moveFrom, moveTo, battery = 80;
    }

    static final class Room {
        String id, userId, name, icon;
    }

    /** Full curtain travel in units of 100 ms (deviceOpenTime). */
    static final int OPEN_TIME = 40;
    static final String FIRMWARE = "1.1.0";
    final List<Type> types = new ArrayList<>();
    /** GSM types an unknown IMEI may be; its last digit picks one (digit % size). */
    private final List<Type> gsm = new ArrayList<>();
    final Map<String, Dev> devs = new LinkedHashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    private final CloudStandIn cloud;
    private String benchMac;

    Devices(CloudStandIn cloud) {
        this.cloud = cloud;
        String[][] cat = {{"BRQ01", "燃气探测器", "GSM", "E5533C"}, {"BYGI401G", "烟雾报警器", "GSM", "9E9E9E"},
                {"BGD01", "干接点开关", "GSM", "43A047"}, {"BMC01", "门磁", "GSM", "8E24AA"},
                {"ZDJ01", "电动窗帘", "WiFi", "1E88E5"}, {"YK-828V", "智能遥控", "WiFi", "FB8C00"},
                {"YK101W", "商用智能遥控器", "WiFi", "00897B"}};
        for (int i = 0; i < cat.length; i++) {
            Type t = new Type(String.valueOf(i + 1), cat[i][0], cat[i][1], cat[i][2], Integer.parseInt(cat[i][3], 16));
            types.add(t);
            if ("GSM".equals(t.comm)) {
                gsm.add(t);
            }
        }
    }

    Type type(String typeId) {
        for (Type t : types) {
            if (t.typeId.equals(typeId)) {
                return t;
            }
        }
        return null;
    }

    private Dev create(String name, Type t) {
        Dev d = new Dev();
        d.name = name;
        d.deviceId = cloud.newId();
        d.typeId = t.typeId;
        d.productKey = "pk" + t.typeId.replace("-", "");
        d.secret = CloudStandIn.randomHex(16);
        d.created = CloudStandIn.now();
        devs.put(name, d);
        return d;
    }

    /** The device known by this name; a 15-digit IMEI the cloud has not seen yet is registered. */
    Dev find(String name) {
        if (name == null) {
            return null;
        }
        Dev d = devs.get(name.trim().toUpperCase());
        if (d == null && name.trim().matches("\\d{15}")) {
            String imei = name.trim();
            d = create(imei, gsm.get((imei.charAt(14) - '0') % gsm.size()));
            CloudStandIn.log("GSM device " + imei + " registered as " + d.typeId);
        }
        return d;
    }

    /**
     * The Wi-Fi device got the network: it is the bench device until someone binds it. Its type is
     * the wifiDeviceType system property (the curtain ZDJ01 when unset).
     */
    String provision(String ssid) {
        Type t = type(System.getProperty("wifiDeviceType", "ZDJ01"));
        Dev d = benchMac == null ? null : devs.get(benchMac);
        if (d == null || d.owner != null || !d.typeId.equals(t.typeId)) {
            benchMac = "ACCF23" + CloudStandIn.randomHex(3);
            d = create(benchMac, t);
        }
        d.online = true;
        CloudStandIn.log("Wi-Fi device " + d.name + " joined '" + ssid + "' and is online");
        return d.name;
    }

    boolean mayUse(Dev d, String userId) {
        return d != null && d.owner != null && (d.owner.equals(userId) || cloud.social.sharedTo(d, userId));
    }

    List<Dev> owned(String userId) {
        List<Dev> out = new ArrayList<>();
        for (Dev d : devs.values()) {
            if (userId != null && userId.equals(d.owner)) {
                out.add(d);
            }
        }
        out.sort(Comparator.comparingLong(d -> d.boundAt));
        return out;
    }

    String statusValue(Dev d) {
        return d.typeId.startsWith("ZDJ") ? closed(d, System.currentTimeMillis()) + "%"
                : d.typeId.startsWith("BYG") ? d.battery + "%" : null;
    }

    /** DeviceInfos as the app reads it (no type/checked keys). */
    JsonObject info(Dev d) {
        Type t = type(d.typeId);
        Room room = d.roomId == null ? null : rooms.get(d.roomId);
        return o("userId", d.owner, "deviceName", d.name, "deviceId", d.deviceId, "productKey", d.productKey,
                "gmtCreate", d.created, "gmtModified", d.created, "deviceStatus", d.online ? "ONLINE" : "OFFLINE",
                "status", d.online ? "ONLINE" : "OFFLINE", "deviceTypeId", d.typeId, "customName", d.customName,
                "place", room == null ? null : room.name, "deviceImg", t.img, "addDeviceImg", t.img,
                "deviceStatusValue", statusValue(d));
    }

    List<JsonObject> infos(List<Dev> list) {
        List<JsonObject> out = new ArrayList<>();
        for (Dev d : list) {
            out.add(info(d));
        }
        return out;
    }

    // ---------------------------------------------------------------- device state and commands

    int closed(Dev d, long now) {
        if (d.moveStart == 0) {
            return d.closed;
        }
        long span = Math.abs(d.moveTo - d.moveFrom) * OPEN_TIME;
        if (now - d.moveStart >= span) {
            d.closed = d.moveTo;
            return d.closed;
        }
        return d.moveFrom + (int) ((d.moveTo - d.moveFrom) * (now - d.moveStart) / span);
    }

    /**
     * Applies a control frame FAFA0301xxAFAF to the device. Returns the feedback data byte (01..13
     * executed, 81..84 refused) or null when the device takes no such command.
     */
    String apply(Dev d, String frame) {
        if (frame == null || !frame.matches("FAFA0301[0-9A-F]{2}AFAF") || !d.online) {
            return null;
        }
        String cmd = frame.substring(8, 10);
        long now = System.currentTimeMillis();
        if (d.typeId.startsWith("ZDJ")) {
            if (!cmd.equals("11") && !cmd.equals("12") && !cmd.equals("13")) {
                return null;
            }
            int at = closed(d, now);
            if (cmd.equals("13")) {
                d.closed = at;
                d.moveStart = 0;
                pushStatus(d);
            } else {
                d.moveFrom = at;
                d.moveTo = cmd.equals("11") ? 0 : 100;
                d.moveStart = now;
                final long started = now;
                cloud.timer.schedule(() -> {
                    synchronized (cloud) {
                        if (d.moveStart == started) {
                            closed(d, System.currentTimeMillis() + 1);
                            pushStatus(d);
                        }
                    }
                }, Math.abs(d.moveTo - at) * OPEN_TIME + 50L, TimeUnit.MILLISECONDS);
            }
            return cmd;
        }
        boolean remote = d.typeId.equalsIgnoreCase("YK-828V") || d.typeId.equalsIgnoreCase("YK101W");
        if (!remote && !d.typeId.startsWith("BRQ") || cmd.compareTo("01") < 0 || cmd.compareTo("04") > 0) {
            return null;
        }
        if (remote) {
            return cmd;
        }
        switch (cmd) {
            case "01":
                d.alarm = false;
                return cmd;
            case "02":
                if (d.alarm) {
                    return "82";
                }
                d.alarm = true;
                // The detector sounds its test alarm once it has taken the command: the push follows the answer.
                cloud.timer.schedule(() -> {
                    synchronized (cloud) {
                        cloud.social.alarm(d, (d.customName == null ? "" : d.customName) + "报警（测试）");
                    }
                }, 500, TimeUnit.MILLISECONDS);
                return cmd;
            case "03":
                if (d.alarm) {
                    return "83";
                }
                d.valveOpen = true;
                return cmd;
            default:
                d.valveOpen = false;
                return cmd;
        }
    }

    private void pushStatus(Dev d) {
        String msg = CloudStandIn.GSON.toJson(o("deviceStatusValue", d.closed + "%"));
        for (String u : cloud.social.usersOf(d)) {
            cloud.queuePush(u, "UpdateStatus", d.name, msg, null);
        }
    }

    // ---------------------------------------------------------------- endpoints

    Resp types() {
        JsonArray a = new JsonArray();
        for (Type t : types) {
            a.add(o("id", t.id, "deviceTypeId", t.typeId, "productTypeId", "p" + t.id, "status", "1",
                    "gmtCreate", "2018-01-01 00:00:00", "gmtModified", "2018-01-01 00:00:00", "deviceDesc", t.desc,
                    "deviceImg", t.img, "binDeviceImg", t.guide, "communicationType", t.comm));
        }
        return plain(a);
    }

    Resp findByName(Req r) {
        Dev d = find(r.pathParam);
        return d == null ? notFound("device") : plain(o("id", d.deviceId, "deviceId", d.deviceId, "deviceName", d.name,
                "deviceSecret", d.secret, "deviceStatus", d.online ? "ONLINE" : "OFFLINE", "gmtCreate", d.created,
                "gmtModified", d.created, "productKey", d.productKey, "deviceTypeId", d.typeId));
    }

    Resp findByNameImg(Req r) {
        Dev d = find(r.pathParam);
        return d == null ? notFound("device")
                : plain(o("deviceName", d.name, "deviceTypeId", d.typeId, "addDeviceImg", type(d.typeId).guide));
    }

    Resp statusValue(Req r) {
        Dev d = find(r.p("deviceName"));
        if (d == null) {
            return notFound("device");
        }
        String v = statusValue(d);
        return plain(o("deviceOpenTime", String.valueOf(OPEN_TIME), "deviceStatusValue", v == null ? "" : v));
    }

    /** device/topicSync: SyncCommandResponse {success, payloadBase64Byte = feedback frame text}. */
    Resp topicSync(Req r) {
        Dev d = devs.get(r.p("deviceName") == null ? "" : r.p("deviceName").toUpperCase());
        String pk = r.p("productKey");
        if (!mayUse(d, r.user) || (pk != null && !pk.isEmpty() && !pk.equals(d.productKey))) {
            return plain(o("success", false, "errorMessage", "device not found"));
        }
        String fb = apply(d, r.p("message"));
        if (fb == null) {
            return plain(o("success", false, "errorMessage", d.online ? "command not supported" : "device offline"));
        }
        return plain(o("success", true, "rrpcCode", "SUCCESS", "messageId", cloud.newId(),
                "payloadBase64Byte", "FAFA8301" + fb + "AFAF"));
    }

    Resp updateCustomName(Req r) {
        String name = r.p("customName");
        for (Dev d : devs.values()) {
            if (d.deviceId.equals(r.p("deviceId")) && r.user.equals(d.owner) && name != null && !name.trim().isEmpty()) {
                d.customName = name.trim();
                return text("修改成功");
            }
        }
        return text("修改失败");
    }

    Resp bind(Req r) {
        String user = r.userId();
        List<String> done = new ArrayList<>();
        for (String n : r.list("deviceNames")) {
            Dev d = find(n);
            if (d != null && (d.owner == null || d.owner.equals(user))) {
                if (d.owner == null) {
                    d.owner = user;
                    d.boundAt = System.nanoTime();
                    d.customName = type(d.typeId).desc;
                }
                done.add(d.name);
            }
        }
        return done.isEmpty() ? fail(400, "没有可绑定的设备") : ok(done);
    }

    Resp boundPage(Req r) {
        int page = r.i("currentPage", 0), size = r.i("pageSize", 20);
        if (page < 0 || size <= 0) {
            return fail(400, "分页参数错误");
        }
        List<Dev> all = owned(r.userId());
        List<Dev> slice = all.subList(Math.min(all.size(), page * size), Math.min(all.size(), (page + 1) * size));
        return ok(o("pageResult", o("totalElements", all.size(), "totalPages", (all.size() + size - 1) / size),
                "content", arr(infos(slice))));
    }

    Resp unbind(Req r) {
        List<String> names = r.list("deviceNames");
        if (names.isEmpty() || names.size() > 10) {
            return fail(400, "一次最多解绑10个设备");
        }
        List<String> done = new ArrayList<>();
        for (String n : names) {
            Dev d = devs.get(n.toUpperCase());
            if (d != null && d.owner != null && d.owner.equals(r.userId())) {
                d.owner = null;
                d.customName = null;
                d.roomId = null;
                d.alarm = false;
                cloud.social.forget(d);
                cloud.scenes.forget(d);
                done.add(d.name);
            }
        }
        return ok(done);
    }

    Resp firmwareList(Req r) {
        JsonArray a = new JsonArray();
        for (Dev d : owned(r.userId())) {
            if (Accounts.compareVersions(d.version, FIRMWARE) < 0) {
                JsonObject i = info(d);
                a.add(o("deviceId", d.deviceId, "deviceName", d.name, "gmtCreate", d.created, "productKey", d.productKey,
                        "deviceTypeId", d.typeId, "customName", d.customName, "place", i.get("place"),
                        "iotVersion", FIRMWARE, "whatsNewCn", "优化连接稳定性", "whatsNewEn", "Better connection stability",
                        "createTime", "2019-01-01 00:00:00"));
            }
        }
        return plain(a);
    }

    /** Starts a firmware upgrade; the result arrives as push "Update" (UpdateSuccess or UpdateFail). */
    Resp upgrade(Req r) {
        Dev d = devs.get(r.p("deviceName") == null ? "" : r.p("deviceName").toUpperCase());
        String version = r.p("iotVersion");
        if (d == null || !d.online || !r.user.equals(d.owner)) {
            return failErrorCode(13001, "设备不在线", null);
        }
        cloud.timer.schedule(() -> {
            synchronized (cloud) {
                boolean ok = FIRMWARE.equals(version) && d.online;
                if (ok) {
                    d.version = FIRMWARE;
                }
                cloud.queuePush(d.owner, "Update", d.name, ok ? "UpdateSuccess" : "UpdateFail", null);
            }
        }, 1500, TimeUnit.MILLISECONDS);
        return okErrorCode(null);
    }

    // ---------------------------------------------------------------- rooms

    private Room room(String id, String user) {
        Room room = id == null ? null : rooms.get(id);
        return room != null && room.userId.equals(user) ? room : null;
    }

    private Room roomNamed(String user, String name) {
        for (Room room : rooms.values()) {
            if (room.userId.equals(user) && room.name.equals(name)) {
                return room;
            }
        }
        return null;
    }

    private void assign(String names, String user, String roomId) {
        if (names == null) {
            return;
        }
        for (String n : names.split(",")) {
            Dev d = devs.get(n.trim().toUpperCase());
            if (d != null && user.equals(d.owner)) {
                d.roomId = roomId;
            }
        }
    }

    private List<Dev> inRoom(String roomId) {
        List<Dev> out = new ArrayList<>();
        for (Dev d : devs.values()) {
            if (d.owner != null && roomId.equals(d.roomId)) {
                out.add(d);
            }
        }
        return out;
    }

    Resp rooms(Req r) {
        JsonArray a = new JsonArray();
        for (Room room : rooms.values()) {
            if (room.userId.equals(r.userId())) {
                a.add(o("id", room.id, "roomName", room.name, "icon", room.icon, "deviceTotal", inRoom(room.id).size()));
            }
        }
        return plain(a);
    }

    /** The devices of the named room (place set) plus the user's devices in no room (place empty). */
    Resp roomChoices(Req r) {
        Room room = roomNamed(r.userId(), r.p("roomName"));
        List<Dev> out = new ArrayList<>();
        for (Dev d : owned(r.userId())) {
            if (d.roomId == null || room != null && room.id.equals(d.roomId)) {
                out.add(d);
            }
        }
        return plain(arr(infos(out)));
    }

    Resp roomDevices(Req r) {
        Room room = room(r.p("roomId"), r.user);
        return room == null ? notFound("room") : plain(arr(infos(inRoom(room.id))));
    }

    Resp createRoom(Req r) {
        String user = r.userId(), name = r.p("roomName");
        if (name == null || name.trim().isEmpty()) {
            return failErrorCode(14001, "房间名称不能为空", null);
        }
        if (roomNamed(user, name.trim()) != null) {
            return failErrorCode(14002, "房间名称已存在", null);
        }
        Room room = new Room();
        room.id = cloud.newId();
        room.userId = user;
        room.name = name.trim();
        byte[] icon = r.files.get("icon");
        room.icon = icon != null && icon.length > 0 ? Base64.getEncoder().encodeToString(icon) : CloudStandIn.png(0xB0BEC5, 48, 48);
        rooms.put(room.id, room);
        assign(r.p("deviceNames"), user, room.id);
        return okErrorCode(o("roomId", room.id));
    }

    Resp updateRoom(Req r) {
        Room room = room(r.p("roomId"), r.userId());
        String name = r.p("roomName");
        if (room == null || name != null && !name.trim().isEmpty() && roomNamed(room.userId, name.trim()) != null
                && !room.name.equals(name.trim())) {
            return text("false");
        }
        if (name != null && !name.trim().isEmpty()) {
            room.name = name.trim();
        }
        assign(r.p("addDeviceNames"), room.userId, room.id);
        for (Dev d : inRoom(room.id)) {
            if (r.p("deleteDeviceNames") != null && r.list("deleteDeviceNames").contains(d.name)) {
                d.roomId = null;
            }
        }
        return text("true");
    }

    Resp deleteRooms(Req r) {
        int n = 0;
        for (String id : r.list("ids")) {
            Room room = room(id, r.user);
            if (room != null) {
                for (Dev d : inRoom(room.id)) {
                    d.roomId = null;
                }
                rooms.remove(id);
                n++;
            }
        }
        return text(n > 0 ? "删除成功" : "删除失败");
    }
}
