package com.norratra.iot.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.norratra.iot.standin.CloudStandIn.Req;
import static com.norratra.iot.standin.CloudStandIn.Resp;
import static com.norratra.iot.standin.CloudStandIn.arr;
import static com.norratra.iot.standin.CloudStandIn.fail;
import static com.norratra.iot.standin.CloudStandIn.o;
import static com.norratra.iot.standin.CloudStandIn.ok;

/**
 * Part of the cloud stand-in: scenes and their conditions, device timers, countdowns and scene
 * delays; a clock runs them against the devices.
 */
final class Scenes {

    static final class Scene {
        String id, userId, name, conditionId, province, city, time, delayTime, timingId, createAt;
        int enabled = 1;
        List<String> weeks = new ArrayList<>();
        List<JsonObject> performs = new ArrayList<>();
    }

    static final class Timing {
        String id, userId, deviceName, openTime, closeTime;
        JsonArray openPerform, closePerform;
        List<String> weeks = new ArrayList<>();
        int enabled = 1;
    }

    static final class CountDown {
        String id, userId, deviceName;
        JsonArray perform;
        long due;
    }

    private static final String[][] CONDITIONS = {{"1", "手动执行"}, {"2", "定时执行"}, {"3", "sunrise"}, {"4", "sunset"}};
    private final CloudStandIn cloud;
    final Map<String, Scene> sceneMap = new LinkedHashMap<>();
    final Map<String, Timing> timings = new LinkedHashMap<>();
    final Map<String, CountDown> countDowns = new LinkedHashMap<>();
    private String lastMinute;

    Scenes(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    private static String conditionName(String id) {
        for (String[] c : CONDITIONS) {
            if (c[0].equals(id)) {
                return c[1];
            }
        }
        return null;
    }

    /** Minutes of the day of "HH:mm", or -1. */
    static int mins(String t) {
        if (t == null || !t.trim().matches("\\d{1,2}:\\d{2}")) {
            return -1;
        }
        String[] p = t.trim().split(":");
        int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
        return h < 24 && m < 60 ? h * 60 + m : -1;
    }

    static String hhmm(int mins) {
        return String.format(Locale.US, "%02d:%02d", mins / 60, mins % 60);
    }

    private JsonObject json(Scene s) {
        return o("id", s.id, "sceneName", s.name, "conditionName", conditionName(s.conditionId), "conditionId", s.conditionId,
                "createAt", s.createAt, "province", s.province, "city", s.city, "timingId", s.timingId, "time", s.time,
                "delayTime", s.delayTime, "isEnabled", s.enabled);
    }

    private static JsonObject json(Timing t) {
        return o("id", t.id, "deviceName", t.deviceName, "openTime", t.openTime, "closeTime", t.closeTime,
                "weeks", arr(t.weeks), "isEnabled", t.enabled);
    }

    private static JsonObject json(CountDown c) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(c.due);
        return o("deviceTimingId", c.id, "deviceName", c.deviceName,
                "delayTime", hhmm(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)));
    }

    private static JsonArray jsonArray(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        JsonElement e = new JsonParser().parse(text);
        return e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    /** Runs perform items {deviceName, instruct, onOff} on the devices the user may use. */
    private void run(Iterable<? extends JsonElement> performs, String userId, String why) {
        for (JsonElement e : performs) {
            JsonObject p = e.getAsJsonObject();
            Devices.Dev d = cloud.devices.devs.get(String.valueOf(str(p, "deviceName")));
            String instruct = str(p, "instruct");
            if (cloud.devices.mayUse(d, userId) && instruct != null && !instruct.isEmpty()) {
                CloudStandIn.log(why + ": " + d.name + " <- " + instruct + " = " + cloud.devices.apply(d, instruct));
            }
        }
    }

    void forget(Devices.Dev d) {
        for (Scene s : sceneMap.values()) {
            s.performs.removeIf(p -> d.name.equals(str(p, "deviceName")));
        }
        timings.values().removeIf(t -> t.deviceName.equals(d.name));
        countDowns.values().removeIf(c -> c.deviceName.equals(d.name));
    }

    /** Called every second: due countdowns, then (once a minute) timers and timed scenes. */
    void tick(long now) {
        for (Iterator<CountDown> it = countDowns.values().iterator(); it.hasNext(); ) {
            CountDown c = it.next();
            if (c.due <= now) {
                it.remove();
                run(c.perform, c.userId, "countdown " + c.id);
            }
        }
        Date date = new Date(now);
        String minute = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
        if (minute.equals(lastMinute)) {
            return;
        }
        lastMinute = minute;
        String hm = minute.substring(11), day = new SimpleDateFormat("EEEE", Locale.US).format(date);
        for (Timing t : timings.values()) {
            if (t.enabled > 0 && t.weeks.contains(day)) {
                if (hm.equals(t.openTime) && t.openPerform != null) {
                    run(t.openPerform, t.userId, "timer " + t.id);
                }
                if (hm.equals(t.closeTime) && t.closePerform != null) {
                    run(t.closePerform, t.userId, "timer " + t.id);
                }
            }
        }
        for (Scene s : sceneMap.values()) {
            if (s.enabled > 0 && s.timingId != null && s.weeks.contains(day)
                    && hm.equals(s.delayTime != null ? s.delayTime : s.time)) {
                s.delayTime = null;
                run(s.performs, s.userId, "scene " + s.name);
            }
        }
    }

    Resp handle(String route, Req r) {
        String user = r.userId();
        switch (route) {
            case "findSceneCondition": {
                JsonArray a = new JsonArray();
                for (String[] c : CONDITIONS) {
                    a.add(o("id", c[0], "conditionName", c[1], "createAt", "2018-01-01 00:00:00"));
                }
                return ok(a);
            }
            case "findUserDeviceInfo":
                return ok(arr(cloud.devices.infos(cloud.devices.owned(user))));
            case "findSceneInfo": {
                JsonArray a = new JsonArray();
                for (Scene s : sceneMap.values()) {
                    if (s.userId.equals(user)) {
                        a.add(json(s));
                    }
                }
                return ok(a);
            }
            case "saveScene":
                return saveScene(r, user);
            case "updateScene":
                return updateScene(r, user);
            case "findScenePerformInfo": {
                Scene s = scene(r.p("sceneId"), user);
                if (s == null) {
                    return fail(404, "场景不存在");
                }
                JsonArray performs = new JsonArray(), timing = new JsonArray();
                for (JsonObject p : s.performs) {
                    Devices.Dev d = cloud.devices.devs.get(str(p, "deviceName"));
                    performs.add(o("deviceName", str(p, "deviceName"), "customName", d == null ? null : d.customName,
                            "deviceTypeId", d == null ? null : d.typeId, "onOff", str(p, "onOff"), "instruct", str(p, "instruct")));
                }
                for (String w : s.timingId == null ? new ArrayList<String>() : s.weeks) {
                    timing.add(o("time", s.time, "week", w));
                }
                return ok(o("scenePerform", performs, "timing", timing));
            }
            case "deleteScene": {
                Scene s = scene(r.p("sceneId"), user);
                if (s == null) {
                    return fail(404, "场景不存在");
                }
                sceneMap.remove(s.id);
                return ok("删除成功");
            }
            case "performedManuallyScene": {
                Scene s = scene(r.p("sceneId"), r.user);
                if (s == null) {
                    return fail(404, "场景不存在");
                }
                if (s.performs.isEmpty()) {
                    return fail(500, "设备任务不存在");
                }
                run(s.performs, s.userId, "scene " + s.name);
                return ok("执行成功");
            }
            case "taskOperation": {
                int on = r.i("isEnabled", -1), kind = r.i("distinction", 0);
                String id = r.p("relateId");
                Scene s = kind == 1 ? scene(id, r.user) : null;
                Timing t = kind == 2 ? timings.get(String.valueOf(id)) : null;
                if (on < 0 || on > 1 || s == null && (t == null || !t.userId.equals(r.user))) {
                    return fail(404, "任务不存在");
                }
                if (s != null) {
                    s.enabled = on;
                } else {
                    t.enabled = on;
                }
                return ok("修改成功");
            }
            case "addDelayTime": {
                Scene s = byTiming(r.p("timingId"), r.user);
                if (s == null) {
                    return fail(404, "定时不存在");
                }
                int base = mins(s.delayTime != null ? s.delayTime : mins(r.p("time")) >= 0 ? r.p("time") : s.time);
                int to = base + r.i("delayTime", 0);
                if (base < 0 || to < 0 || to >= 24 * 60) {
                    return fail(400, "延时超出当天范围");
                }
                s.delayTime = hhmm(to);
                return ok(s.delayTime);
            }
            case "deleteDelayTime": {
                Scene s = byTiming(r.p("timingId"), r.user);
                if (s == null) {
                    return fail(404, "定时不存在");
                }
                s.delayTime = null;
                return ok("删除成功");
            }
            default:
                return timersAndCountDowns(route, r, user);
        }
    }

    private Scene scene(String id, String user) {
        Scene s = id == null ? null : sceneMap.get(id);
        return s != null && s.userId.equals(user) ? s : null;
    }

    private Scene byTiming(String timingId, String user) {
        for (Scene s : sceneMap.values()) {
            if (s.timingId != null && s.timingId.equals(timingId) && s.userId.equals(user)) {
                return s;
            }
        }
        return null;
    }

    private boolean nameTaken(String user, String name, Scene except) {
        for (Scene s : sceneMap.values()) {
            if (s != except && s.userId.equals(user) && s.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private List<JsonObject> performs(String text, String user) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray a = jsonArray(text);
        for (JsonElement e : a == null ? new JsonArray() : a) {
            Devices.Dev d = cloud.devices.devs.get(String.valueOf(str(e.getAsJsonObject(), "deviceName")));
            if (d != null && user.equals(d.owner)) {
                out.add(o("deviceName", d.name, "instruct", str(e.getAsJsonObject(), "instruct"),
                        "onOff", str(e.getAsJsonObject(), "onOff")));
            }
        }
        return out;
    }

    /** Sets the condition; a timed one gets a timing id and time (sunrise 06:00, sunset 18:00). */
    private String setCondition(Scene s, String cond, String time) {
        if (conditionName(cond) == null) {
            return "条件不存在";
        }
        s.conditionId = cond;
        if (cond.equals("1")) {
            s.timingId = s.time = s.delayTime = null;
            s.weeks.clear();
            return null;
        }
        s.time = time != null ? time : s.time != null ? s.time : cond.equals("3") ? "06:00" : cond.equals("4") ? "18:00" : null;
        if (mins(s.time) < 0) {
            return "时间格式错误";
        }
        s.timingId = s.timingId != null ? s.timingId : cloud.newId();
        return null;
    }

    private Resp saveScene(Req r, String user) {
        String name = r.p("sceneName") == null ? "" : r.p("sceneName").trim();
        if (name.isEmpty()) {
            return fail(400, "场景名称不能为空");
        }
        if (nameTaken(user, name, null)) {
            return fail(409, "资源已存在");
        }
        Scene s = new Scene();
        s.name = name;
        s.userId = user;
        s.province = r.p("province");
        s.city = r.p("city");
        s.enabled = r.i("isEnabled", 1);
        s.weeks.addAll(r.list("week"));
        String err = setCondition(s, r.p("conditionId"), r.p("time"));
        if (err == null && s.timingId != null && s.weeks.isEmpty()) {
            err = "请选择重复日期";
        }
        if (err != null) {
            return fail(400, err);
        }
        s.id = cloud.newId();
        s.createAt = CloudStandIn.now();
        s.performs = performs(r.p("scenePerform"), user);
        sceneMap.put(s.id, s);
        return ok(json(s));
    }

    private Resp updateScene(Req r, String user) {
        Scene s = scene(r.p("sceneId"), user);
        if (s == null) {
            return fail(404, "场景不存在");
        }
        String name = r.p("sceneName");
        if (name != null && !name.trim().isEmpty() && nameTaken(user, name.trim(), s)) {
            return fail(409, "资源已存在");
        }
        String time = r.p("time");
        if (time != null && mins(time) < 0) {
            return fail(400, "时间格式错误");
        }
        if (name != null && !name.trim().isEmpty()) {
            s.name = name.trim();
        }
        String err = setCondition(s, r.p("conditionId") != null ? r.p("conditionId") : s.conditionId, time);
        if (err != null) {
            return fail(400, err);
        }
        s.province = r.p("province") != null ? r.p("province") : s.province;
        s.city = r.p("city") != null ? r.p("city") : s.city;
        for (String w : r.list("addWeek")) {
            if (!s.weeks.contains(w)) {
                s.weeks.add(w);
            }
        }
        s.weeks.removeAll(r.list("deleteWeek"));
        for (JsonObject p : performs(r.p("deleteScenePerform"), user)) {
            s.performs.removeIf(x -> str(p, "deviceName").equals(str(x, "deviceName")));
        }
        for (JsonObject p : performs(r.p("alterScenePerform"), user)) {
            for (JsonObject x : s.performs) {
                if (str(p, "deviceName").equals(str(x, "deviceName"))) {
                    x.add("instruct", p.get("instruct"));
                    x.add("onOff", p.get("onOff"));
                }
            }
        }
        for (JsonObject p : performs(r.p("addScenePerform"), user)) {
            s.performs.removeIf(x -> str(p, "deviceName").equals(str(x, "deviceName")));
            s.performs.add(p);
        }
        return ok("修改成功");
    }

    private Resp timersAndCountDowns(String route, Req r, String user) {
        Devices.Dev d = cloud.devices.devs.get(String.valueOf(r.p("deviceName")).toUpperCase());
        switch (route) {
            case "findDeviceTiming": {
                JsonArray a = new JsonArray();
                for (Timing t : timings.values()) {
                    if (t.userId.equals(user) && t.deviceName.equalsIgnoreCase(String.valueOf(r.p("deviceName")))) {
                        a.add(json(t));
                    }
                }
                return ok(a);
            }
            case "saveDeviceTiming":
            case "updateDeviceTiming": {
                boolean add = route.startsWith("save");
                Timing old = add ? null : timings.get(String.valueOf(r.p("deviceTimingId")));
                if (add ? !cloud.devices.mayUse(d, user) : old == null || !old.userId.equals(user)) {
                    return fail(404, add ? "设备不存在" : "定时不存在");
                }
                Timing t = new Timing();
                t.id = add ? cloud.newId() : old.id;
                t.userId = user;
                t.deviceName = add ? d.name : old.deviceName;
                t.enabled = add ? r.i("isEnabled", 1) : old.enabled;
                t.weeks.addAll(add ? r.list("week") : old.weeks);
                t.weeks.removeAll(r.list("deleteWeek"));
                for (String w : r.list("addWeek")) {
                    if (!t.weeks.contains(w)) {
                        t.weeks.add(w);
                    }
                }
                t.openTime = newTime(r.p("openTime"), add ? null : old.openTime);
                t.closeTime = newTime(r.p("closeTime"), add ? null : old.closeTime);
                t.openPerform = r.p("openPerform") != null ? jsonArray(r.p("openPerform")) : add ? null : old.openPerform;
                t.closePerform = r.p("closePerform") != null ? jsonArray(r.p("closePerform")) : add ? null : old.closePerform;
                if (t.weeks.isEmpty() || t.openTime == null && t.closeTime == null
                        || t.openTime != null && t.openTime.equals(t.closeTime)
                        || t.openTime != null && mins(t.openTime) < 0 || t.closeTime != null && mins(t.closeTime) < 0) {
                    return fail(400, "定时设置错误");
                }
                timings.put(t.id, t);
                return ok(json(t));
            }
            case "deleteDeviceTiming":
            case "findDeviceTimingDefinite": {
                Timing t = timings.get(String.valueOf(r.p("deviceTimingId")));
                if (t == null || !t.userId.equals(r.user)) {
                    return fail(404, "定时不存在");
                }
                if (route.startsWith("delete")) {
                    timings.remove(t.id);
                    return ok("删除成功");
                }
                JsonArray a = new JsonArray();
                for (String w : t.weeks) {
                    a.add(o("deviceTimingId", t.id, "week", w));
                }
                return ok(a);
            }
            case "findDeviceCountDown": {
                JsonArray a = new JsonArray();
                for (CountDown c : countDowns.values()) {
                    if (d != null && c.deviceName.equals(d.name) && c.userId.equals(user)) {
                        a.add(json(c));
                    }
                }
                return ok(a);
            }
            case "saveDeviceCountDown": {
                int minutes = r.i("countDownTime", 0);
                JsonArray perform = jsonArray(r.p("countDownPerform"));
                long due = System.currentTimeMillis() + minutes * 60_000L;
                Calendar end = Calendar.getInstance(), today = Calendar.getInstance();
                end.setTimeInMillis(due);
                if (!cloud.devices.mayUse(d, user)) {
                    return fail(404, "设备不存在");
                }
                if (minutes < 1 || perform == null || end.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)) {
                    return fail(400, "倒计时设置错误");
                }
                countDowns.values().removeIf(x -> x.deviceName.equals(d.name));
                CountDown c = new CountDown();
                c.id = cloud.newId();
                c.userId = user;
                c.deviceName = d.name;
                c.perform = perform;
                c.due = due;
                countDowns.put(c.id, c);
                return ok(json(c));
            }
            case "deleteDeviceCountDown": {
                CountDown c = countDowns.get(String.valueOf(r.p("timingId")));
                if (c == null || !c.userId.equals(user) || d != null && !c.deviceName.equals(d.name)) {
                    return fail(404, "倒计时不存在");
                }
                countDowns.remove(c.id);
                return ok("删除成功");
            }
            default:
                return CloudStandIn.notFound(route);
        }
    }

    /** A timer time from the request: absent keeps the old one, "0" or "" clears it. */
    private static String newTime(String sent, String old) {
        return sent == null ? old : sent.equals("0") || sent.isEmpty() ? null : sent;
    }
}
