/*
 * Imitates the app's cloud backend, a Tesla car and account API, and an MQTT broker, all from one
 * process, so the app can be run against it. Requests go through a single handler that reads the
 * JSON or form body, merges the query into it, and routes by path while holding the class lock, so
 * handlers never run at the same time. Any exception becomes a 500 reply. Every /system/ path
 * except login, app config and app version needs a Bearer token that login created. That token
 * lives only in memory, as do every change made to the seed data and the Tesla tokens.
 */
package com.app.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the cloud platform (boxes, rooms, account, app config), the Tesla account service
 * and the MQTT broker the app talks to. HTTP on 127.0.0.1:8080 (any Host), an embedded moquette
 * broker on 127.0.0.1:1883; state lives in memory, seeded from seed.json (path = first argument,
 * default stubs/server/seed.json). After each write it publishes what the box would report.
 * -Dstub.http / -Dstub.mqtt move it to other ports (for runs side by side).
 */
public class StubServer {
    static final int HTTP_PORT = Integer.getInteger("stub.http", 8080), MQTT_PORT = Integer.getInteger("stub.mqtt", 1883);
    static final String BASE = "http://127.0.0.1:" + HTTP_PORT;
    static final String[] TOPICS = {"/ral/+/systemstate/sync", "/ral/+/properties/report", "/ral/+/properties/write/reply",
            "/ral/+/others/reply", "/ral/+/online", "/ral/+/offline", "/ral/+/disconnected"};
    static final Set<String> BOX_PATHS = Set.of("/system/home/systemState", "/system/home/getElecRecord", "/system/home/getLastTheme",
            "/system/smartHome/deviceGroups", "/system/business/changeMode", "/system/business/changeScene", "/system/business/changeWindSpeed");
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    static final Map<String, String> tokens = new HashMap<>();       // login token -> userName
    static final Map<String, String> oauthStates = new HashMap<>();  // state -> code_verifier
    static final Map<String, String> oauthCodes = new HashMap<>();   // code (from the state) -> code_verifier
    static final Map<String, String> teslaTokens = new HashMap<>();  // tesla token -> email
    static final JsonArray feedback = new JsonArray();
    static JsonObject seed;
    static Server broker;
    static final ScheduledExecutorService REPORTS = Executors.newSingleThreadScheduledExecutor();
    static int counter;

    record Res(int status, String type, byte[] body) {}

    static class Req {
        String method, path, auth;
        JsonObject body = new JsonObject(); // query parameters and the JSON or form body

        String p(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    public static void main(String[] args) throws IOException {
        seed = JsonParser.parseString(Files.readString(Paths.get(args.length > 0 ? args[0] : "stubs/server/seed.json"))).getAsJsonObject();
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(MQTT_PORT));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(props));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.createContext("/", StubServer::handle);
        http.start();
        System.out.println("stub server ready: http 127.0.0.1:" + HTTP_PORT + ", mqtt 127.0.0.1:" + MQTT_PORT);
    }

    static void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        Res res;
        try {
            if (text.startsWith("{")) r.body = JsonParser.parseString(text).getAsJsonObject();
            else form(text, r.body);
            form(ex.getRequestURI().getRawQuery(), r.body);
            synchronized (StubServer.class) {
                res = route(r);
            }
        } catch (Exception e) {
            res = json(500, err(500, "服务器内部错误: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length);
        ex.getResponseBody().write(res.body);
        ex.close();
        String shown = res.type.startsWith("application/json") ? new String(res.body, StandardCharsets.UTF_8) : res.type;
        System.out.println(r.method + " " + ex.getRequestURI() + (text.isEmpty() ? "" : " " + text.replace('\n', ' '))
                + " -> " + res.status + " " + (shown.length() > 160 ? shown.substring(0, 160) + "…" : shown));
    }

    static void form(String s, JsonObject into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.addProperty(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static Res route(Req r) {
        String path = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        if (path.startsWith("/api/")) return tesla(r, path);
        if (path.startsWith("/oauth/")) return oauthPage(r, path);
        if (path.startsWith("/pages/")) {
            JsonArray page = seed.getAsJsonObject("pages").getAsJsonArray(path.substring(7));
            return page == null ? html(404, "页面不存在", "", "") : html(200, page.get(0).getAsString(), page.get(1).getAsString(), "");
        }
        if (path.equals("/files/app.apk")) {
            // The download is a text line repeated 256 times, not an Android package, so it cannot
            // be installed.
            byte[] b = ("RAL stub apk, version " + seed.getAsJsonObject("version").get("number") + "\n").repeat(256).getBytes(StandardCharsets.UTF_8);
            return new Res(200, "application/vnd.android.package-archive", b);
        }
        if (path.equals("/system/passport/login")) return json(200, login(r));
        if (path.startsWith("/system/launch/")) {
            if (path.endsWith("/appConfig")) {
                JsonObject d = new JsonObject();
                d.addProperty("aboutUsUrl", BASE + "/pages/about");
                d.addProperty("helpUrl", BASE + "/pages/help");
                d.addProperty("appIntroUrl", BASE + "/pages/intro");
                return json(200, ok(d));
            }
            if (path.endsWith("/appVersion")) return json(200, ok(seed.get("version")));
        }
        if (!path.startsWith("/system/")) return json(404, err(404, "接口不存在"));
        String user = r.auth != null && r.auth.startsWith("Bearer ") ? tokens.get(r.auth.substring(7).trim()) : null;
        if (user == null) return json(401, err(401, "登录已失效，请重新登录"));
        JsonObject reply = system(r, path, user(user));
        return reply == null ? json(404, err(404, "接口不存在")) : json(200, reply);
    }

    // ---------------------------------------------------------------- platform

    static JsonObject system(Req r, String path, JsonObject user) {
        switch (path) {
            case "/system/passport/loginOut":
                tokens.remove(r.auth.substring(7).trim());
                return ok(null);
            case "/system/user/profile":
                return ok(pick(user, "avatar", "userNickname", "userName", "uuid"));
            case "/system/user/edit": {
                String nick = r.p("userNickname");
                if (empty(nick)) return err(1, "昵称不能为空");
                user.addProperty("userNickname", nick.trim());
                return ok(null);
            }
            case "/system/user/updatePwd": {
                if (!str(user, "password").equals(r.p("oldPassword"))) return err(1, "原密码错误");
                if (empty(r.p("newPassword"))) return err(1, "新密码不能为空");
                user.addProperty("password", r.p("newPassword"));
                return ok(null);
            }
            case "/system/app/feedback": {
                if (empty(r.p("content"))) return err(1, "反馈内容不能为空");
                JsonObject f = pick(r.body, "uuid", "content");
                f.addProperty("userName", str(user, "userName"));
                feedback.add(f);
                return ok(null);
            }
            case "/system/home/listEdge": {
                JsonArray a = new JsonArray();
                for (JsonElement b : seed.getAsJsonArray("boxes")) a.add(pick(b.getAsJsonObject(), "edgeNo", "name", "status", "master"));
                return ok(a);
            }
            case "/system/home/cityWeather":
                return ok(seed.get("weather"));
            case "/system/home/listNotice":
                return ok(seed.get("notices"));
            case "/system/home/systemInfo":
                return ok(seed.get("systemInfo"));
            case "/system/smartHome/getInfo": {
                JsonObject d = device(r.p("deviceId"), null);
                return d == null || !"room".equals(str(d, "type")) ? err(1, "房间不存在") : ok(roomInfo(d));
            }
            case "/system/smartHome/tempTrend": {
                JsonObject d = device(r.p("deviceId"), null);
                if (d == null || !"room".equals(str(d, "type"))) return err(1, "房间不存在");
                JsonArray s = seed.getAsJsonObject("trend").getAsJsonArray(r.p("type"));
                if (s == null) return err(1, "不支持的统计类型");
                // the series shifted so that its last point is the room's current temperature
                double shift = Double.parseDouble(str(d, "temperature")) - s.get(s.size() - 1).getAsJsonArray().get(1).getAsDouble();
                return ok(series(s, shift));
            }
            case "/system/smartHome/getSkeleton":
            case "/system/smartHome/getStatus":
            case "/system/smartHome/commands":
                return smartHome(r, path);
        }
        if (path.startsWith("/system/writeProperties/")) return writeProperty(r, path.substring(24));
        if (path.equals("/system/config/runtime")) return runtime(r, box(r.p("entityNo")));
        if (!BOX_PATHS.contains(path)) return null;
        JsonObject box = box(r.p("edgeNo"));
        if (box == null) return err(1, "主机不存在");
        String edgeNo = str(box, "edgeNo");
        switch (path) {
            case "/system/home/systemState": {
                JsonObject d = new JsonObject();
                d.add("airQuality", box.get("airQuality"));
                d.add("system", box.get("system"));
                d.add("status", box.get("status"));
                d.add("runtime", box.get("runtime"));
                return ok(d);
            }
            case "/system/home/getElecRecord": {
                JsonArray s = seed.getAsJsonObject("energy").getAsJsonArray(r.p("type"));
                return s == null ? err(1, "不支持的统计类型") : ok(series(s, 0));
            }
            case "/system/home/getLastTheme":
                return ok(pick(box, "logo"));
            case "/system/smartHome/deviceGroups":
                return "car".equals(r.p("type")) ? ok(cars(edgeNo)) : ok(groups(box));
            case "/system/business/changeMode":
            case "/system/business/changeScene":
            case "/system/business/changeWindSpeed": {
                if (box.get("status").getAsInt() != 1) return err(1, "主机离线，操作失败");
                JsonObject sys = box.getAsJsonObject("system");
                if (path.endsWith("Mode")) {
                    if (!has(seed.getAsJsonArray("sysModes"), r.p("mode"))) return err(1, "不支持的模式");
                    sys.addProperty("mode", r.p("mode"));
                    sys.addProperty("systemSwitch", !"false".equals(r.p("switch")));
                } else if (path.endsWith("Scene")) {
                    if (!has(seed.getAsJsonArray("scenes"), r.p("scene"))) return err(1, "不支持的工况");
                    sys.addProperty("scene", r.p("scene"));
                } else {
                    if (!has(seed.getAsJsonArray("fanSpeeds"), r.p("windSpeed"))) return err(1, "不支持的风速");
                    sys.addProperty("fanSpeed", r.p("windSpeed"));
                }
                JsonObject msg = new JsonObject();
                msg.add("content", sys.deepCopy());
                publish(edgeNo, "systemstate/sync", msg);
                return ok(null);
            }
        }
        return null;
    }

    static JsonObject login(Req r) {
        JsonObject u = user(r.p("username"));
        if (u == null || !str(u, "password").equals(r.p("password"))) return err(1, "用户名或密码错误");
        String token = "tk" + (++counter) + "-" + str(u, "uuid");
        tokens.put(token, str(u, "userName"));
        JsonObject mqtt = seed.getAsJsonObject("mqtt").deepCopy();
        mqtt.add("subscriptions", G.toJsonTree(TOPICS));
        JsonObject d = new JsonObject();
        d.addProperty("token", token);
        d.add("mqtt", mqtt);
        return ok(d);
    }

    static JsonArray groups(JsonObject box) {
        JsonArray out = new JsonArray();
        for (JsonElement ge : box.getAsJsonArray("groups")) {
            JsonObject g = ge.getAsJsonObject().deepCopy();
            JsonArray list = new JsonArray();
            for (JsonElement de : seed.getAsJsonArray("devices")) {
                JsonObject d = de.getAsJsonObject();
                if (!d.get("group").equals(g.get("id"))) continue;
                JsonObject e = pick(d, "deviceId", "deviceNo", "areaName", "name", "type", "temperature", "humidity");
                JsonElement sw = d.has("status") ? d.getAsJsonObject("status").get("switch") : d.get("switch");
                e.add("power", sw);
                list.add(e);
            }
            g.add("list", list);
            out.add(g);
        }
        return out;
    }

    static JsonObject runtime(Req r, JsonObject box) {
        JsonObject room = box == null ? device(null, r.p("entityNo")) : null;
        if (box == null && (room == null || !"room".equals(str(room, "type")))) return err(1, "设备不存在");
        String edgeNo = box != null ? str(box, "edgeNo") : str(room, "edgeNo");
        if (box(edgeNo).get("status").getAsInt() != 1) return err(1, "主机离线，操作失败");
        JsonElement en = r.body.get("enable");
        JsonArray times = r.body.has("runtime") && r.body.get("runtime").isJsonArray() ? r.body.getAsJsonArray("runtime") : null;
        if (en == null || en.isJsonNull() || times == null) return err(1, "参数错误");
        JsonArray list = new JsonArray(), reported = new JsonArray();
        for (JsonElement t : times) {
            String s = str(t.getAsJsonObject(), "startTime"), e = str(t.getAsJsonObject(), "endTime");
            if (!s.matches("([01]\\d|2[0-3]):[0-5]\\d") || !e.matches("([01]\\d|2[0-3]):[0-5]\\d")) return err(1, "时间格式错误");
            list.add(pick(t.getAsJsonObject(), "startTime", "endTime"));
            JsonObject p = new JsonObject();
            p.addProperty("start", s);
            p.addProperty("end", e);
            reported.add(p);
        }
        JsonObject rt = new JsonObject();
        rt.addProperty("enable", en.getAsBoolean());
        rt.add("list", list);
        (box != null ? box : room).add("runtime", rt);
        JsonObject content = new JsonObject();
        content.addProperty("deviceId", r.p("entityNo"));
        content.addProperty("enable", en.getAsBoolean());
        content.add("list", reported);
        JsonObject msg = new JsonObject();
        msg.addProperty("type", box != null ? "sysRuntimeSet" : "deviceRuntimeSet");
        msg.add("content", content);
        publish(edgeNo, "others/reply", msg);
        return ok(null);
    }

    // ---------------------------------------------------------------- rooms and devices

    static JsonObject roomInfo(JsonObject d) {
        JsonObject p = new JsonObject();
        p.add("humidity", value(d.get("humidity"), null));
        p.add("temperature", value(d.get("temperature"), null));
        JsonObject modeType = new JsonObject();
        modeType.add("elements", elements(seed.getAsJsonArray("modeElements"), d.getAsJsonArray("modes")));
        p.add("mode", value(d.get("mode"), modeType));
        p.add("switch", value(d.get("switch"), seed.get("switchType")));
        for (String k : new String[]{"tempSet", "coTempSet", "heTempSet"}) {
            if (d.has(k)) p.add(k, value(d.getAsJsonObject(k).get("value"), pick(d.getAsJsonObject(k), "min", "max", "step")));
        }
        if (d.has("winds")) {
            JsonObject windType = new JsonObject();
            windType.add("elements", elements(seed.getAsJsonArray("windElements"), d.getAsJsonArray("winds")));
            p.add("windSpeedSet", value(d.get("wind"), windType));
        }
        JsonObject info = pick(d, "deviceId", "deviceNo", "coEquipType", "heEquipType", "name", "runtime");
        info.add("properties", p);
        return info;
    }

    static JsonObject writeProperty(Req r, String what) {
        if (what.equals("teslaProtocol")) return bindTesla(r);
        JsonObject d = device(null, r.p("deviceNo"));
        if (d == null || !"room".equals(str(d, "type")) || (r.p("edgeNo") != null && !r.p("edgeNo").equals(str(d, "edgeNo"))))
            return err(1, "设备不存在");
        if (box(str(d, "edgeNo")).get("status").getAsInt() != 1) return err(1, "主机离线，操作失败");
        JsonObject props = new JsonObject(), data = new JsonObject();
        switch (what) {
            case "tempSet": {
                String key = d.has("tempSet") ? "tempSet" : modeKey(str(d, "mode")).contains("refrigeration") ? "coTempSet" : "heTempSet";
                JsonObject ts = d.getAsJsonObject(key);
                String v = r.p("temperature");
                double t, min = ts.get("min").getAsDouble(), max = ts.get("max").getAsDouble(), step = ts.get("step").getAsDouble();
                try {
                    t = Double.parseDouble(v);
                } catch (Exception e) {
                    return err(1, "温度值无效");
                }
                if (t < min || t > max) return err(1, "温度超出范围（" + str(ts, "min") + "~" + str(ts, "max") + "℃）");
                double k = (t - min) / step;
                if (Math.abs(k - Math.rint(k)) > 1e-6) return err(1, "温度须按 " + str(ts, "step") + "℃ 调节");
                ts.addProperty("value", v.trim());
                props.addProperty(key, v.trim());
                data.addProperty("tempSet", v.trim());
                break;
            }
            case "modeSet": {
                String m = r.p("mode");
                if (!has(d.getAsJsonArray("modes"), m)) return err(1, "设备不支持该模式");
                d.addProperty("mode", m);
                props.addProperty("mode", m);
                data.addProperty("mode", m);
                // a room with separate cooling/heating set points reports the one now in force
                if (!d.has("tempSet")) {
                    String key = modeKey(m).contains("refrigeration") ? "coTempSet" : "heTempSet";
                    props.add(key, d.getAsJsonObject(key).get("value"));
                }
                break;
            }
            case "powerSet": {
                JsonObject st = seed.getAsJsonObject("switchType");
                String v = r.p("power");
                boolean on;
                if (str(st, "trueValue").equals(v) || "true".equals(v)) on = true;
                else if (str(st, "falseValue").equals(v) || "false".equals(v)) on = false;
                else return err(1, "开关值无效");
                d.addProperty("switch", on);
                props.addProperty("switch", on);
                data.addProperty("switch", on);
                break;
            }
            case "windSpeedSet": {
                String w = r.p("windSpeed");
                if (!d.has("winds") || !has(d.getAsJsonArray("winds"), w)) return err(1, "设备不支持该风速");
                d.addProperty("wind", w);
                props.addProperty("windSpeedSet", w);
                data = null;
                break;
            }
            default:
                return null;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("deviceId", str(d, "deviceNo"));
        msg.add("properties", props);
        publish(str(d, "edgeNo"), "properties/write/reply", msg);
        if (data == null) return ok(null);
        JsonObject reply = new JsonObject();
        reply.add("properties", data);
        return ok(reply);
    }

    static JsonObject smartHome(Req r, String path) {
        JsonObject d = device(null, r.p("deviceNo"));
        if (d == null || "room".equals(str(d, "type"))) return err(1, "设备不存在");
        if (path.endsWith("getSkeleton")) {
            JsonObject s = pick(d, "name", "icon");
            s.add("properties", d.get("skeleton"));
            return ok(s);
        }
        JsonObject status = d.getAsJsonObject("status");
        if (path.endsWith("getStatus")) return ok(wrap("properties", status.deepCopy()));
        if (box(str(d, "edgeNo")).get("status").getAsInt() != 1) return err(1, "主机离线，操作失败");
        JsonObject props = r.body.has("properties") && r.body.get("properties").isJsonObject() ? r.body.getAsJsonObject("properties") : null;
        if (props == null || props.size() == 0) return err(1, "参数错误");
        for (Map.Entry<String, JsonElement> e : props.entrySet()) {
            JsonElement old = status.get(e.getKey());
            if (old == null) return err(1, "设备没有属性 " + e.getKey());
            JsonElement v = e.getValue();
            boolean same = v.isJsonPrimitive() && (old.getAsJsonPrimitive().isBoolean() ? v.getAsJsonPrimitive().isBoolean()
                    : old.getAsJsonPrimitive().isNumber() ? v.getAsJsonPrimitive().isNumber() : v.getAsJsonPrimitive().isString());
            if (!same) return err(1, "属性 " + e.getKey() + " 的值无效");
        }
        props.entrySet().forEach(e -> status.add(e.getKey(), e.getValue()));
        JsonObject msg = new JsonObject();
        msg.addProperty("deviceId", str(d, "deviceNo"));
        msg.add("properties", props);
        publish(str(d, "edgeNo"), "properties/report", msg);
        return ok(null);
    }

    // ---------------------------------------------------------------- Tesla

    static JsonArray cars(String edgeNo) {
        JsonArray a = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("cars")) {
            if (str(c.getAsJsonObject(), "edgeNo").equals(edgeNo)) a.add(pick(c.getAsJsonObject(), "deviceNo", "modelName", "status", "protocol"));
        }
        return a;
    }

    static JsonObject bindTesla(Req r) {
        JsonObject box = box(r.p("edgeNo"));
        if (box == null) return err(1, "主机不存在");
        JsonObject car = null;
        for (JsonElement c : seed.getAsJsonArray("cars")) {
            JsonObject o = c.getAsJsonObject();
            if (str(o, "deviceNo").equals(r.p("deviceNo")) && str(o, "edgeNo").equals(str(box, "edgeNo"))) car = o;
        }
        if (car == null) return err(1, "主机下没有该车辆设备");
        if (r.p("token") == null || !teslaTokens.containsKey(r.p("token"))) return err(1, "特斯拉授权无效");
        JsonObject tc = teslaCar(null, r.p("vin"));
        if (tc == null) return err(1, "特斯拉账号下没有该车辆");
        JsonObject protocol = new JsonObject();
        protocol.addProperty("carId", str(tc, "id"));
        protocol.addProperty("token", r.p("token"));
        car.addProperty("status", 1);
        car.addProperty("vin", r.p("vin"));
        car.addProperty("protocol", protocol.toString());
        return ok(null);
    }

    static Res tesla(Req r, String path) {
        if (path.equals("/api/tapi_auth/tesla_fleet_oauth_url")) {
            int n = ++counter;
            oauthStates.put("st" + n, "cv" + n + "-stub-verifier");
            JsonObject o = new JsonObject();
            o.addProperty("url", BASE + "/oauth/authorize?state=st" + n);
            o.addProperty("code_verifier", "cv" + n + "-stub-verifier");
            return json(200, o);
        }
        if (path.equals("/api/tapi_auth/via_tesla_fleet")) {
            String verifier = oauthCodes.get(r.p("code"));
            if (verifier == null || !verifier.equals(r.p("code_verifier"))) return json(400, wrap("error", "invalid_grant"));
            oauthCodes.remove(r.p("code"));
            String token = "tesla-tk" + (++counter);
            teslaTokens.put(token, str(r.body, "email"));
            return json(200, wrap("auth_token", wrap("key", token)));
        }
        if (path.startsWith("/api/tapi_car")) {
            String t = r.auth == null ? "" : r.auth.replaceFirst("^(Bearer|Token) ", "").trim();
            if (!teslaTokens.containsKey(t)) return json(401, wrap("detail", "Invalid token."));
            if (path.equals("/api/tapi_car")) {
                JsonArray a = new JsonArray();
                for (JsonElement c : seed.getAsJsonObject("tesla").getAsJsonArray("cars")) a.add(pick(c.getAsJsonObject(), "id", "vin", "display_name"));
                return json(200, wrap("response", a));
            }
            JsonObject c = teslaCar(path.substring(14), null);
            if (c == null) return json(404, wrap("detail", "Not found."));
            JsonObject d = pick(c, "id", "vin", "display_name");
            d.add("vehicle_config", pick(c, "car_type"));
            return json(200, wrap("response", d));
        }
        return json(404, wrap("detail", "Not found."));
    }

    static Res oauthPage(Req r, String path) {
        // The callback only shows a fixed page. The code and email in its query are read later by
        // the token exchange, not here.
        if (path.equals("/oauth/callback")) return html(200, "授权完成", "特斯拉账号已授权，正在返回应用。", "");
        String state = r.p("state"), verifier = oauthStates.get(state);
        // Unlike a real Tesla authorization page, this one never asks the user to sign in or
        // consent. Any state the stub issued is approved at once for the seeded email, and a
        // refresh one second later sends the browser to the callback with a code.
        if (!path.equals("/oauth/authorize") || verifier == null) return html(400, "授权失败", "无效的授权请求。", "");
        oauthCodes.put("code-" + state, verifier);
        String email = str(seed.getAsJsonObject("tesla"), "email");
        String to = BASE + "/oauth/callback?code=code-" + state + "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8);
        return html(200, "特斯拉账号授权", "已登录 " + email + "，正在授权……<a href=\"" + to + "\">继续</a>",
                "<meta http-equiv=\"refresh\" content=\"1;url=" + to + "\">");
    }

    static JsonObject teslaCar(String id, String vin) {
        for (JsonElement c : seed.getAsJsonObject("tesla").getAsJsonArray("cars")) {
            JsonObject o = c.getAsJsonObject();
            if (str(o, "id").equals(id) || str(o, "vin").equals(vin)) return o;
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    /** Sent half a second after the write, once its HTTP reply is out, as a box reports after it acts. */
    static void publish(String edgeNo, String suffix, JsonObject payload) {
        String topic = "/ral/" + edgeNo + "/" + suffix, text = G.toJson(payload);
        REPORTS.schedule(() -> report(topic, text), 500, TimeUnit.MILLISECONDS);
    }

    static void report(String topic, String text) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8)).build(), "stub-server");
        System.out.println("MQTT " + topic + " " + text);
    }

    static JsonObject box(String edgeNo) {
        for (JsonElement b : seed.getAsJsonArray("boxes")) if (str(b.getAsJsonObject(), "edgeNo").equals(edgeNo)) return b.getAsJsonObject();
        return null;
    }

    static JsonObject device(String deviceId, String deviceNo) {
        for (JsonElement e : seed.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            if (str(d, "deviceId").equals(deviceId) || str(d, "deviceNo").equals(deviceNo)) return d;
        }
        return null;
    }

    static JsonObject user(String userName) {
        for (JsonElement u : seed.getAsJsonArray("users")) if (str(u.getAsJsonObject(), "userName").equals(userName)) return u.getAsJsonObject();
        return null;
    }

    static String modeKey(String value) {
        for (JsonElement e : seed.getAsJsonArray("modeElements")) if (str(e.getAsJsonObject(), "value").equals(value)) return str(e.getAsJsonObject(), "key");
        return "";
    }

    static JsonArray elements(JsonArray all, JsonArray offered) {
        JsonArray a = new JsonArray();
        for (JsonElement e : all) if (offered.contains(e.getAsJsonObject().get("value"))) a.add(e);
        return a;
    }

    static JsonArray series(JsonArray points, double shift) {
        JsonArray a = new JsonArray();
        for (JsonElement e : points) {
            JsonObject o = new JsonObject();
            o.add("time", e.getAsJsonArray().get(0));
            o.addProperty("value", Math.round((e.getAsJsonArray().get(1).getAsDouble() + shift) * 10) / 10.0);
            a.add(o);
        }
        return a;
    }

    static JsonObject value(JsonElement v, JsonElement dataType) {
        JsonObject o = new JsonObject();
        o.add("value", v);
        if (dataType != null) o.add("dataType", dataType);
        return o;
    }

    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (from.has(k)) o.add(k, from.get(k).deepCopy());
        return o;
    }

    static JsonObject wrap(String key, Object v) {
        JsonObject o = new JsonObject();
        o.add(key, v instanceof JsonElement ? (JsonElement) v : G.toJsonTree(v));
        return o;
    }

    static boolean has(JsonArray a, String v) {
        return v != null && a.contains(new JsonPrimitive(v));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = err(0, "");
        if (data != null) o.add("data", data);
        return o;
    }

    static JsonObject err(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    static Res json(int status, JsonObject o) {
        return new Res(status, "application/json; charset=utf-8", G.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Res html(int status, String title, String text, String head) {
        return new Res(status, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\">" + head + "<title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
