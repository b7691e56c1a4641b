package com.norratra.iot.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.norratra.iot.standin.CloudStandIn.Req;
import static com.norratra.iot.standin.CloudStandIn.Resp;
import static com.norratra.iot.standin.CloudStandIn.arr;
import static com.norratra.iot.standin.CloudStandIn.failErrorCode;
import static com.norratra.iot.standin.CloudStandIn.json;
import static com.norratra.iot.standin.CloudStandIn.o;
import static com.norratra.iot.standin.CloudStandIn.okErrorCode;

/**
 * Part of the cloud stand-in: user accounts, login tokens, the SMS gateway, WeChat's sns API, the
 * mob.com weather API, feedback and the app version service.
 */
final class Accounts {

    static final class User {
        String userId, mobileCode, nickName, imageUrl, openId, unionId, credential;
        int loginType = 1;
        long lastLogin;

        JsonObject json() {
            return o("userId", userId, "userName", mobileCode != null ? mobileCode : nickName, "mobileCode", mobileCode,
                    "imageUrl", imageUrl, "nickName", nickName, "openid_app", openId, "unionid", unionId,
                    "isBind", openId != null ? 1 : 0, "loginType", loginType, "lastLoginTimestamp", lastLogin);
        }
    }

    private static final class Code {
        String code;
        long sent;
        int type;
    }

    private static final long ACCESS_MS = 2 * 3600_000L, REFRESH_MS = 30 * 24 * 3600_000L, CODE_MS = 10 * 60_000L;
    static final String APK_VERSION = "2.0.0";
    private static final String[][] AREAS = {{"北京", "北京"}, {"上海", "上海"}, {"天津", "天津"},
            {"广东", "广州", "深圳", "珠海"}, {"浙江", "杭州", "宁波"}, {"江苏", "南京", "苏州"},
            {"四川", "成都"}, {"湖北", "武汉"}};
    private static final String[] SKIES = {"晴", "多云", "阴", "小雨"}, AIR = {"优", "良", "轻度污染"};

    private final CloudStandIn cloud;
    final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>(), refresh = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, List<Long>> sends = new HashMap<>();
    private final Map<String, Long> verified = new HashMap<>();
    private final Map<String, String> wxTokens = new HashMap<>(), wxRefresh = new HashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();

    Accounts(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    User user(String id) {
        return id == null ? null : users.get(id);
    }

    User byPhone(String phone) {
        for (User u : users.values()) {
            if (phone != null && phone.equals(u.mobileCode)) {
                return u;
            }
        }
        return null;
    }

    String nick(String userId) {
        User u = user(userId);
        return u == null ? null : u.nickName;
    }

    String lastCode(String phone) {
        Code c = codes.get(phone);
        return c == null ? null : c.code;
    }

    /** The user of a live access token ("Bearer " prefix optional), or null. */
    String userOf(String header) {
        if (header == null) {
            return null;
        }
        Object[] t = tokens.get(header.replaceFirst("(?i)^bearer\\s+", "").trim());
        return t != null && (Long) t[1] > System.currentTimeMillis() && users.containsKey(t[0]) ? (String) t[0] : null;
    }

    /** Issues a token pair for the user: response headers Authorization and refresh_token. */
    private JsonObject issue(User u, Resp resp) {
        String access = UUID.randomUUID().toString().replace("-", ""), ref = UUID.randomUUID().toString().replace("-", "");
        long now = System.currentTimeMillis();
        tokens.put(access, new Object[]{u.userId, now + ACCESS_MS});
        refresh.put(ref, new Object[]{u.userId, now + REFRESH_MS});
        resp.header("Authorization", "Bearer " + access).header("refresh_token", ref);
        return o("access_token", access, "token_type", "bearer", "refresh_token", ref,
                "expires_in", ACCESS_MS / 1000, "scope", "all", "userId", u.userId);
    }

    private User newUser(String phone) {
        User u = new User();
        u.userId = cloud.newId();
        u.mobileCode = phone;
        u.nickName = phone != null ? "用户" + phone.substring(Math.max(0, phone.length() - 4)) : "微信用户";
        users.put(u.userId, u);
        return u;
    }

    private Resp login(User u, int type) {
        u.loginType = type;
        u.lastLogin = System.currentTimeMillis();
        Resp resp = userData(u);
        issue(u, resp);
        return resp;
    }

    private static Resp userData(User u) {
        return okErrorCode(o("user", u.json()));
    }

    /** Checks and (when use) consumes the phone's SMS code; returns an error code or 0. */
    private int checkCode(String phone, String code, boolean use) {
        if (code == null || code.trim().isEmpty()) {
            return 11009;
        }
        Code c = codes.get(phone);
        if (c == null || !c.code.equals(code.trim()) || System.currentTimeMillis() - c.sent > CODE_MS) {
            return 11006;
        }
        if (use) {
            codes.remove(phone);
        }
        return 0;
    }

    private boolean wasVerified(String phone) {
        Long t = verified.remove(phone);
        return t != null && System.currentTimeMillis() - t < CODE_MS;
    }

    Resp handle(String route, Req r) {
        String phone = r.p("mobileCode");
        switch (route) {
            case "register/mobile/identifyingCode":
            case "sms/getIdentifyingCode":
                return sendCode(phone, r.i("smsType", 0));
            case "register/mobile/validateIdentifyingCode": {
                int err = checkCode(phone, r.p("checkCode"), false);
                if (err != 0) {
                    return failErrorCode(err, "验证码错误", null);
                }
                verified.put(phone, System.currentTimeMillis());
                return okErrorCode(null);
            }
            case "register/mobile/user": {
                if (byPhone(phone) != null) {
                    return failErrorCode(11002, "手机号已注册", null);
                }
                String cred = r.p("credential");
                int err = cred == null || cred.isEmpty() ? 11010 : checkCode(phone, r.p("checkCode"), true);
                if (err != 0) {
                    return failErrorCode(err, "注册失败", null);
                }
                User u = newUser(phone);
                u.credential = cred;
                return login(u, 1);
            }
            case "login/smsCodeLogin": {
                User u = byPhone(phone);
                if (u == null) {
                    return failErrorCode(11003, "手机号未注册", null);
                }
                int err = checkCode(phone, r.p("checkCode"), true);
                if (err != 0) {
                    return failErrorCode(err, "验证码错误", null);
                }
                return login(u, 1);
            }
            case "login/findUser": {
                User u = byPhone(phone);
                return u == null ? failErrorCode(11003, "手机号未注册", null) : userData(u);
            }
            case "system/findByIdOrMobileCode": {
                User u = user(r.p("userId"));
                u = u != null ? u : byPhone(r.p("userId"));
                return u == null ? failErrorCode(11003, "用户不存在", null) : userData(u);
            }
            case "register/mobile/reset": {
                User u = byPhone(phone);
                String cred = r.p("credential");
                if (u == null) {
                    return failErrorCode(11003, "手机号未注册", null);
                }
                if (cred == null || cred.isEmpty() || !wasVerified(phone)) {
                    return failErrorCode(11006, "请先验证手机号", null);
                }
                u.credential = cred;
                return okErrorCode(null);
            }
            case "register/mobile/resetCheckcCedential": {
                User u = byPhone(phone);
                return u != null && u.credential != null && u.credential.equals(r.p("credential"))
                        ? okErrorCode(null) : failErrorCode(11011, "密码错误", null);
            }
            case "oauth/token":
                return token(r);
            case "system/saveRegisterUser":
                return wechatLogin(r);
            case "system/bindAccountIsExist":
                return bindIdentity(r, false);
            case "system/bindOnAccountExist":
                return bindIdentity(r, true);
            case "system/unbindOnWechat": {
                String openId = r.p("openid");
                for (User u : users.values()) {
                    if (openId != null && !openId.isEmpty() && openId.equals(u.openId)) {
                        u.openId = null;
                        u.unionId = null;
                        return okErrorCode(null);
                    }
                }
                return failErrorCode(12004, "未绑定微信", null);
            }
            case "system/changeBindMobileCode": {
                User u = user(r.p("userId"));
                User other = byPhone(phone);
                if (u == null) {
                    return failErrorCode(11003, "用户不存在", null);
                }
                if (other != null && other != u) {
                    return failErrorCode(11002, "手机号已注册", null);
                }
                if (!wasVerified(phone)) {
                    return failErrorCode(11006, "请先验证手机号", null);
                }
                u.mobileCode = phone;
                return okErrorCode(null);
            }
            case "system/updateName": {
                User u = user(r.p("userId"));
                String name = r.p("nickName");
                if (u == null || name == null || name.trim().isEmpty() || name.length() > 12) {
                    return failErrorCode(11012, "修改失败", null);
                }
                u.nickName = name.trim();
                return okErrorCode(null);
            }
            case "system/updateImageHead": {
                User u = user(r.p("userId"));
                byte[] img = r.files.get("imageUrl");
                if (u == null || img == null || img.length == 0) {
                    return failErrorCode(11013, "上传失败", null);
                }
                u.imageUrl = Base64.getEncoder().encodeToString(img);
                return okErrorCode(null);
            }
            case "system/saveFeedback": {
                String content = r.p("content");
                if (content == null || content.trim().isEmpty()) {
                    return failErrorCode(11014, "内容不能为空", null);
                }
                JsonObject f = o("userId", r.userId(), "content", content, "contact", r.p("contact"),
                        "image", r.files.containsKey("image") ? r.files.get("image").length : null, "createAt", CloudStandIn.now());
                feedback.add(f);
                CloudStandIn.log("feedback: " + f);
                return okErrorCode(null);
            }
            case "system/checkApkVersion":
                return compareVersions(r.p("version"), APK_VERSION) < 0
                        ? okErrorCode(o("apkVersionEntity", o("version", APK_VERSION, "whatsNewCn", "修复已知问题，提升稳定性",
                        "whatsNewEn", "Bug fixes and stability improvements")))
                        : failErrorCode(0, "已是最新版本", null);
            case "system/apkDownload":
                // Serves one line of text under the Android package type and an app.apk filename,
                // not an installable package.
                return new Resp(200, "application/vnd.android.package-archive",
                        ("stand-in apk " + APK_VERSION + "\n").getBytes(StandardCharsets.UTF_8))
                        .header("Content-Disposition", "attachment; filename=\"app.apk\"");
            case "sns/oauth2/access_token":
            case "sns/oauth2/refresh_token":
            case "sns/userinfo":
                return wechat(route, r);
            case "weather/citys":
            case "weather/query":
                return weather(route, r);
            default:
                return CloudStandIn.notFound(route);
        }
    }

    private Resp sendCode(String phone, int type) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            return failErrorCode(11001, "手机号格式错误", null);
        }
        if (type < 1 || type > 5) {
            return failErrorCode(11008, "短信类型错误", null);
        }
        User u = byPhone(phone);
        if ((type == 1 || type == 4) && u != null) {
            return failErrorCode(11002, "手机号已注册", null);
        }
        if (type == 2 && u == null) {
            return failErrorCode(11003, "手机号未注册", null);
        }
        long now = System.currentTimeMillis();
        Code last = codes.get(phone);
        if (last != null && last.type == type && now - last.sent < 60_000L) {
            return failErrorCode(11005, "发送过于频繁", null);
        }
        List<Long> times = sends.computeIfAbsent(phone, k -> new ArrayList<>());
        times.removeIf(t -> now - t > 24 * 3600_000L);
        if (times.size() >= 10) {
            return failErrorCode(11004, "超过每日发送次数", null);
        }
        times.add(now);
        Code c = new Code();
        c.code = String.format("%06d", CloudStandIn.RANDOM.nextInt(1_000_000));
        c.sent = now;
        c.type = type;
        codes.put(phone, c);
        // The code only goes to standard output, where the real gateway sends a text message;
        // lastSmsCode reads back the same stored code.
        System.out.println("[sms] to " + phone + ": your code is " + c.code + " (type " + type + ")");
        return okErrorCode(null);
    }

    /** oauth/token: grant_type password (username = phone) or refresh_token. */
    private Resp token(Req r) {
        String grant = r.p("grant_type");
        User u = null;
        if ("password".equals(grant)) {
            u = byPhone(r.p("username"));
            if (u == null || u.credential == null || !u.credential.equals(r.p("password"))) {
                u = null;
            }
        } else if ("refresh_token".equals(grant)) {
            Object[] t = refresh.remove(r.p("refresh_token") == null ? "" : r.p("refresh_token"));
            u = t != null && (Long) t[1] > System.currentTimeMillis() ? user((String) t[0]) : null;
        } else {
            return json(400, o("error", "unsupported_grant_type", "error_description", "不支持的授权类型"));
        }
        if (u == null) {
            return json(400, o("error", "invalid_grant", "error_description", "用户名或密码错误"));
        }
        if ("password".equals(grant)) {
            u.loginType = 1;
            u.lastLogin = System.currentTimeMillis();
        }
        Resp resp = json(200, new JsonObject());
        JsonObject body = issue(u, resp);
        Resp out = json(200, body);
        out.headers.putAll(resp.headers);
        return out;
    }

    /** system/saveRegisterUser: logs in (or signs up) the WeChat user described by the body. */
    private Resp wechatLogin(Req r) {
        JsonObject b = r.obj();
        String openId = str(b, "openid", str(b, "openid_app", null));
        if (openId == null || openId.isEmpty()) {
            return failErrorCode(12005, "缺少openid", null);
        }
        User u = null;
        for (User x : users.values()) {
            if (openId.equals(x.openId)) {
                u = x;
            }
        }
        if (u == null) {
            u = newUser(null);
            u.openId = openId;
            u.unionId = str(b, "unionid", null);
            u.nickName = str(b, "nickname", str(b, "nickName", u.nickName));
        }
        return login(u, 3);
    }

    /**
     * identityType 1: the (phone) user binds the WeChat account in identify (JSON with openid);
     * otherwise the (WeChat) user binds the phone in identify with password credential. Codes:
     * 12001 already bound, 12002 the other account can be taken over, 12003 the other account is
     * bound to another WeChat/phone (data.user). force (bindOnAccountExist) takes it over.
     */
    private Resp bindIdentity(Req r, boolean force) {
        User me = user(r.userId());
        String identify = r.p("identify");
        int type = r.i("identityType", 0);
        if (me == null || identify == null || identify.isEmpty()) {
            return failErrorCode(12001, "参数错误", null);
        }
        if (type == 1) {
            String openId;
            try {
                openId = new com.google.gson.JsonParser().parse(identify).getAsJsonObject().get("openid").getAsString();
            } catch (RuntimeException e) {
                return failErrorCode(12001, "微信信息错误", null);
            }
            if (me.openId != null && !force) {
                return failErrorCode(12001, "已绑定微信", null);
            }
            User other = null;
            for (User x : users.values()) {
                if (x != me && openId.equals(x.openId)) {
                    other = x;
                }
            }
            if (other != null && !force) {
                return failErrorCode(other.mobileCode == null ? 12002 : 12003, "该微信已注册", o("user", other.json()));
            }
            if (other != null) {
                other.openId = null;
            }
            me.openId = openId;
            return okErrorCode(o("userId", me.userId));
        }
        User other = byPhone(identify);
        if (me.mobileCode != null && !force) {
            return failErrorCode(12001, "已绑定手机号", null);
        }
        Long at = verified.get(identify);
        if (at == null || System.currentTimeMillis() - at > CODE_MS) {
            return failErrorCode(11006, "请先验证手机号", null);
        }
        if (other == null) {
            me.mobileCode = identify;
            me.credential = r.p("credential");
            return okErrorCode(o("userId", me.userId));
        }
        if (!force) {
            return failErrorCode(other.openId == null ? 12002 : 12003, "该手机号已注册", o("user", other.json()));
        }
        other.openId = me.openId;
        other.unionId = me.unionId;
        me.openId = null;
        return okErrorCode(o("userId", other.userId));
    }

    private Resp wechat(String route, Req r) {
        String openId;
        if (route.endsWith("access_token")) {
            String code = r.p("code");
            // Unlike WeChat, which also requires the app secret and accepts each code once, any
            // non-empty code with an appid succeeds here, as often as it is sent; the same code
            // always maps to the same openid because it is hashed into a name-based UUID.
            if (code == null || code.isEmpty() || r.p("appid") == null) {
                return json(200, o("errcode", 40029, "errmsg", "invalid code"));
            }
            openId = "o" + UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 27);
        } else if (route.endsWith("refresh_token")) {
            openId = wxRefresh.get(r.p("refresh_token"));
            if (openId == null) {
                return json(200, o("errcode", 40030, "errmsg", "invalid refresh_token"));
            }
        } else {
            openId = wxTokens.get(r.p("access_token"));
            if (openId == null || !openId.equals(r.p("openid"))) {
                return json(200, o("errcode", 40001, "errmsg", "invalid credential, access_token is invalid"));
            }
            // The profile is made up from the openid: the nickname ends with its last four
            // characters, the unionid is u followed by the openid without its leading o, and sex,
            // place and avatar never change.
            return json(200, o("openid", openId, "nickname", "微信用户" + openId.substring(openId.length() - 4),
                    "sex", 1, "language", r.p("lang"), "province", "广东", "city", "深圳", "country", "中国",
                    "headimgurl", "", "privilege", new JsonArray(), "unionid", "u" + openId.substring(1)));
        }
        // These tokens never expire or get removed, though expires_in reports WeChat's 7200
        // seconds, and a refresh issues a new pair while the old tokens stay valid.
        String access = CloudStandIn.randomHex(16), ref = CloudStandIn.randomHex(16);
        wxTokens.put(access, openId);
        wxRefresh.put(ref, openId);
        return json(200, o("access_token", access, "expires_in", 7200, "refresh_token", ref, "openid", openId,
                "scope", "snsapi_userinfo", "unionid", "u" + openId.substring(1)));
    }

    private Resp weather(String route, Req r) {
        // Any non-empty key is accepted, and only the provinces and cities in AREAS are known, far
        // fewer than the real weather API lists.
        if (r.p("key") == null || r.p("key").isEmpty()) {
            return json(200, o("retCode", "10001", "msg", "appkey不合法"));
        }
        if (route.endsWith("citys")) {
            JsonArray list = new JsonArray();
            for (String[] a : AREAS) {
                JsonArray cities = new JsonArray();
                for (int i = 1; i < a.length; i++) {
                    cities.add(o("city", a[i], "district", arr(java.util.Collections.singletonList(o("district", a[i])))));
                }
                list.add(o("province", a[0], "city", cities));
            }
            return json(200, o("retCode", "200", "msg", "success", "result", list));
        }
        String city = strip(r.p("city"), "市"), province = strip(r.p("province"), "省");
        for (String[] a : AREAS) {
            for (int i = 1; i < a.length; i++) {
                if (a[i].equals(city) && (province.isEmpty() || a[0].equals(province))) {
                    String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    // The figures are not real weather: all of them come from the hash of city
                    // plus date, so a city gives the same reading all day; for example h = 45
                    // gives sky index 1, 12 + 5 = 17℃, humidity 30 + 45 = 75%, air index 0, wind
                    // level 2 and sunrise 06:15.
                    int h = Math.abs((city + day).hashCode());
                    JsonObject w = o("city", city, "province", a[0], "date", day, "weather", SKIES[h % 4],
                            "temperature", (12 + h % 20) + "℃", "humidity", "湿度：" + (30 + h % 60) + "%",
                            "pollutionIndex", String.valueOf(20 + h % 120), "airCondition", AIR[h % 3],
                            "wind", "东南风" + (1 + h % 4) + "级", "sunrise", "06:" + (10 + h % 40), "sunset", "18:" + (10 + h % 40),
                            "updateTime", CloudStandIn.now());
                    JsonArray result = new JsonArray();
                    result.add(w);
                    return json(200, o("retCode", "200", "msg", "success", "result", result));
                }
            }
        }
        return json(200, o("retCode", "20402", "msg", "查询不到该城市的相关信息"));
    }

    private static String strip(String s, String suffix) {
        s = s == null ? "" : s.trim();
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    private static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int num(String s) {
        String d = s.replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }
}
