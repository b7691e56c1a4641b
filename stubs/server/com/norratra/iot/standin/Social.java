package com.norratra.iot.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.norratra.iot.standin.CloudStandIn.Req;
import static com.norratra.iot.standin.CloudStandIn.Resp;
import static com.norratra.iot.standin.CloudStandIn.arr;
import static com.norratra.iot.standin.CloudStandIn.fail;
import static com.norratra.iot.standin.CloudStandIn.json;
import static com.norratra.iot.standin.CloudStandIn.o;
import static com.norratra.iot.standin.CloudStandIn.ok;
import static com.norratra.iot.standin.CloudStandIn.okCode;

/** Part of the cloud stand-in: device sharing between users, and the users' messages. */
final class Social {

    static final class Share {
        String id, shareUserId, bindUserId, deviceName;
    }

    static final class Msg {
        String id, userId, kind;
        JsonElement content, extras;
        int read, clear, receive;
        long createAt;

        JsonObject json() {
            return o("messageId", id, "type", kind, "content", content, "extras", extras, "readStatus", read,
                    "clearStatus", clear, "receiveStatus", receive, "sendCode", 200, "createAt", createAt,
                    "toPlatform", "android", "toAudience", userId);
        }
    }

    private static final String[] KINDS = {"ShareMessage", "Alarm", "DeviceMessage"};
    private final CloudStandIn cloud;
    final List<Share> shares = new ArrayList<>();
    final Map<String, Msg> msgs = new LinkedHashMap<>();

    Social(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    boolean sharedTo(Devices.Dev d, String userId) {
        for (Share s : shares) {
            if (s.deviceName.equals(d.name) && s.bindUserId.equals(userId) && s.shareUserId.equals(d.owner)) {
                return true;
            }
        }
        return false;
    }

    /** The owner and the users the device is shared to. */
    Set<String> usersOf(Devices.Dev d) {
        Set<String> out = new LinkedHashSet<>();
        if (d.owner != null) {
            out.add(d.owner);
        }
        for (Share s : shares) {
            if (s.deviceName.equals(d.name) && s.shareUserId.equals(d.owner)) {
                out.add(s.bindUserId);
            }
        }
        return out;
    }

    void forget(Devices.Dev d) {
        shares.removeIf(s -> s.deviceName.equals(d.name));
    }

    private Msg add(String userId, String kind, JsonElement content, JsonElement extras) {
        Msg m = new Msg();
        m.id = cloud.newId();
        m.userId = userId;
        m.kind = kind;
        m.content = content;
        m.extras = extras;
        m.createAt = System.currentTimeMillis();
        msgs.put(m.id, m);
        return m;
    }

    private JsonObject normal(Devices.Dev d, String type) {
        Devices.Room room = d.roomId == null ? null : cloud.devices.rooms.get(d.roomId);
        return o("type", type, "place", room == null ? "设备尚未添加房间" : room.name, "customName", d.customName,
                "deviceTypeId", d.typeId, "deviceName", d.name);
    }

    /** A device alarm: an Alarm message and push for its owner and share recipients. */
    void alarm(Devices.Dev d, String text) {
        for (String u : usersOf(d)) {
            add(u, "Alarm", new JsonPrimitive(text), normal(d, "Alarm"));
            cloud.queuePush(u, "Alarm", null, text, CloudStandIn.GSON.toJson(o("deviceName", d.name)));
        }
    }

    /** Records the message a push of one of the three kinds stands for (pushTo). */
    void record(String userId, String kind, String message, String extra) {
        if (cloud.accounts.user(userId) == null || message == null) {
            return;
        }
        try {
            if ("Alarm".equals(kind)) {
                Devices.Dev d = cloud.devices.devs.get(str(new JsonParser().parse(extra).getAsJsonObject(), "deviceName"));
                add(userId, kind, new JsonPrimitive(message), d == null ? o("type", "Alarm") : normal(d, "Alarm"));
            } else if ("DeviceMessage".equals(kind) || "ShareMessage".equals(kind)) {
                add(userId, kind, new JsonParser().parse(message).getAsJsonObject(), new JsonPrimitive(""));
            }
        } catch (RuntimeException e) {
            CloudStandIn.log("push not recorded as message: " + e);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    // ---------------------------------------------------------------- sharing

    /** share/create: 404 no such user, 103 to yourself, 104 recipient has it, 105 not your device. */
    Resp share(Req r) {
        JsonObject b = r.obj();
        String from = r.p("shareUserId") == null ? r.user : r.p("shareUserId");
        Accounts.User to = cloud.accounts.byPhone(r.p("mobileCode")), me = cloud.accounts.user(from);
        if (to == null || me == null) {
            return fail(404, "用户不存在");
        }
        if (to == me) {
            return fail(103, "不能分享给自己");
        }
        JsonArray params = b.has("params") && b.get("params").isJsonArray() ? b.getAsJsonArray("params") : new JsonArray();
        JsonArray offered = new JsonArray();
        for (JsonElement p : params) {
            String name = p.getAsJsonObject().has("deviceName") ? p.getAsJsonObject().get("deviceName").getAsString() : "";
            Devices.Dev d = cloud.devices.devs.get(name.toUpperCase());
            if (d == null || !from.equals(d.owner)) {
                return fail(105, "不能分享他人分享的设备");
            }
            if (sharedTo(d, to.userId)) {
                return fail(104, "对方已拥有该设备");
            }
            offered.add(o("deviceName", d.name, "customName", d.customName, "deviceTypeId", d.typeId));
        }
        if (offered.size() == 0) {
            return fail(400, "没有要分享的设备");
        }
        JsonObject c = o("type", "DeviceShare", "shareUserId", from, "shareNickname", me.nickName,
                "nickname", to.nickName, "mobileCode", to.mobileCode, "params", offered);
        add(to.userId, "ShareMessage", c, new JsonPrimitive(""));
        cloud.queuePush(to.userId, "ShareMessage", null, CloudStandIn.GSON.toJson(o("type", "DeviceShare",
                "shareNickname", me.nickName, "nickname", to.nickName)), null);
        return ok(null);
    }

    /** share/update: the recipient accepts (status 1) or refuses the offer in message messageId. */
    Resp acceptShare(Req r) {
        Msg m = msgs.get(r.p("messageId") == null ? "" : r.p("messageId"));
        if (m == null || !m.userId.equals(r.user) || !"ShareMessage".equals(m.kind)
                || !"DeviceShare".equals(m.content.getAsJsonObject().get("type").getAsString())) {
            return fail(404, "分享消息不存在");
        }
        if (m.receive != 0) {
            return fail(409, "已处理");
        }
        JsonObject c = m.content.getAsJsonObject();
        String from = c.get("shareUserId").getAsString();
        m.read = 1;
        if (r.i("status", 1) != 1) {
            m.receive = 2;
            return ok(null);
        }
        for (JsonElement p : c.getAsJsonArray("params")) {
            Devices.Dev d = cloud.devices.devs.get(p.getAsJsonObject().get("deviceName").getAsString());
            if (d != null && from.equals(d.owner) && !sharedTo(d, m.userId)) {
                Share s = new Share();
                s.id = cloud.newId();
                s.shareUserId = from;
                s.bindUserId = m.userId;
                s.deviceName = d.name;
                shares.add(s);
            }
        }
        m.receive = 1;
        String myNick = cloud.accounts.nick(m.userId);
        JsonObject back = o("type", "ShareReceive", "shareUserId", from, "shareNickname", c.get("shareNickname"),
                "nickname", myNick, "mobileCode", c.get("mobileCode"), "params", c.get("params"));
        add(from, "ShareMessage", back, new JsonPrimitive(""));
        cloud.queuePush(from, "ShareMessage", null, CloudStandIn.GSON.toJson(o("type", "ShareReceive",
                "shareNickname", c.get("shareNickname"), "nickname", myNick)), null);
        return ok(null);
    }

    private List<Devices.Dev> between(String from, String to) {
        List<Devices.Dev> out = new ArrayList<>();
        for (Share s : shares) {
            Devices.Dev d = cloud.devices.devs.get(s.deviceName);
            if (s.shareUserId.equals(from) && s.bindUserId.equals(to) && d != null && from.equals(d.owner)) {
                out.add(d);
            }
        }
        return out;
    }

    Resp sharedToMe(Req r) {
        JsonArray a = new JsonArray();
        for (Share s : shares) {
            Devices.Dev d = cloud.devices.devs.get(s.deviceName);
            if (s.bindUserId.equals(r.pathParam) && d != null && s.shareUserId.equals(d.owner)) {
                a.add(o("deviceShareId", s.id, "shareUserId", s.shareUserId, "bindUserId", s.bindUserId,
                        "device", cloud.devices.info(d)));
            }
        }
        return ok(a);
    }

    Resp sharedBetween(Req r) {
        String from = r.p("shareUserId"), to = r.p("bindUserId");
        if (from == null || to == null) {
            return json(200, o("code", 400, "message", "shareUserId and bindUserId required"));
        }
        return okCode(o("devices", arr(cloud.devices.infos(between(from, to)))));
    }

    /** share/delete: the named devices, or all devices shared between the two users. */
    Resp deleteShare(Req r) {
        String from = r.p("shareUserId"), to = r.p("bindUserId");
        List<String> names = r.list("deviceNames");
        if (from == null || to == null || !r.user.equals(from) && !r.user.equals(to)) {
            return fail(403, "无权操作");
        }
        List<String> done = new ArrayList<>();
        for (Iterator<Share> it = shares.iterator(); it.hasNext(); ) {
            Share s = it.next();
            if (s.shareUserId.equals(from) && s.bindUserId.equals(to) && (names.isEmpty() || names.contains(s.deviceName))) {
                it.remove();
                done.add(s.deviceName);
            }
        }
        return done.isEmpty() ? fail(404, "分享不存在") : ok(done);
    }

    private Resp users(String me, boolean iShare) {
        Map<String, List<Devices.Dev>> byUser = new LinkedHashMap<>();
        for (Share s : shares) {
            if ((iShare ? s.shareUserId : s.bindUserId).equals(me)) {
                String other = iShare ? s.bindUserId : s.shareUserId;
                byUser.put(other, iShare ? between(me, other) : between(other, me));
            }
        }
        JsonArray a = new JsonArray();
        for (Map.Entry<String, List<Devices.Dev>> e : byUser.entrySet()) {
            Accounts.User u = cloud.accounts.user(e.getKey());
            List<String> names = new ArrayList<>();
            for (Devices.Dev d : e.getValue()) {
                names.add(d.name);
            }
            if (u != null && !names.isEmpty()) {
                a.add(o("shareUserId", iShare ? me : u.userId, "bindUserId", iShare ? u.userId : me,
                        "deviceShareCount", names.size(), "imageUrl", u.imageUrl, "nickname", u.nickName, "deviceNames", names));
            }
        }
        return ok(a);
    }

    /** share/getBindUser/{shareUserId}: the users I share devices to. */
    Resp usersIShareTo(Req r) {
        return users(r.pathParam, true);
    }

    /** share/getShareUser/{bindUserId}: the users who share devices to me. */
    Resp usersSharingToMe(Req r) {
        return users(r.pathParam, false);
    }

    // ---------------------------------------------------------------- messages

    private List<Msg> of(String userId, String kind) {
        List<Msg> out = new ArrayList<>();
        for (Msg m : msgs.values()) {
            if (m.userId.equals(userId) && m.clear == 0 && (kind == null || m.kind.equals(kind))) {
                out.add(0, m);
            }
        }
        return out;
    }

    /** message/getMessage/{userId}: the latest message of each kind; readStatus 0 if any is unread. */
    Resp latest(Req r) {
        JsonObject out = new JsonObject();
        for (String kind : KINDS) {
            List<Msg> list = of(r.pathParam, kind);
            if (!list.isEmpty()) {
                JsonObject j = list.get(0).json();
                boolean unread = false;
                for (Msg m : list) {
                    unread |= m.read == 0;
                }
                j.addProperty("readStatus", unread ? 0 : 1);
                out.add(kind, j);
            }
        }
        return ok(out);
    }

    Resp page(Req r) {
        String kind = r.p("type");
        int page = r.i("currentPage", 0), size = r.i("pageSize", 15);
        if (kind == null || !java.util.Arrays.asList(KINDS).contains(kind) || page < 0 || size <= 0) {
            return json(200, o("code", 400, "message", "bad type or page"));
        }
        List<Msg> list = of(r.userId(), kind);
        JsonArray a = new JsonArray();
        for (Msg m : list.subList(Math.min(list.size(), page * size), Math.min(list.size(), (page + 1) * size))) {
            a.add(m.json());
        }
        return okCode(o("pageResult", o("totalElements", list.size(), "totalPages", (list.size() + size - 1) / size),
                "content", a));
    }

    Resp unread(Req r) {
        int n = 0;
        for (Msg m : of(r.pathParam, null)) {
            n += m.read == 0 ? 1 : 0;
        }
        return ok(n);
    }

    private Msg mine(Req r, String id) {
        Msg m = id == null ? null : msgs.get(id);
        return m != null && m.userId.equals(r.user) ? m : null;
    }

    Resp read(Req r) {
        Msg m = mine(r, r.p("messageId"));
        if (m == null) {
            return fail(404, "消息不存在");
        }
        m.read = 1;
        return ok(null);
    }

    Resp readMany(Req r) {
        List<String> done = new ArrayList<>();
        for (String id : r.list("messageIds")) {
            Msg m = mine(r, id);
            if (m != null) {
                m.read = 1;
                done.add(id);
            }
        }
        return ok(done);
    }

    Resp clear(Req r) {
        List<String> done = new ArrayList<>();
        for (String id : r.list("messageIds")) {
            Msg m = mine(r, id);
            if (m != null && m.clear == 0) {
                m.clear = 1;
                m.read = 1;
                done.add(id);
            }
        }
        return ok(done);
    }
}
