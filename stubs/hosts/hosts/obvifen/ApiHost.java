package hosts.obvifen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the app's own HTTP API (BasicService.URL, the endpoints that com.obvifen.service.ws.*
 * call, and the version host BasicService.APP_VERSION), which can't be had. State lives in memory for
 * the life of the process; answers are JSON with the field names of the app's models (UserModel,
 * LoginResultModel, EcgDataModel, AddUserModel, ...), errors are the HttpException body
 * {errorCode, message[, fieldErrors]} with status 400. Every call that is not about signing in,
 * registering, passwords, versions, files or the OSS credentials needs the token of a login in the
 * Authorization header (401 otherwise). SMS codes (registration, password change) are kept per
 * phone and printed where the real server would text them. The live stream's WebSocket
 * (BasicService.mqUrl) is handed to StreamHost, the STS credentials at /api/app/token come from
 * OssHost.
 */
public class ApiHost extends Dispatcher {

    /** Lifetime of a login token in seconds (LoginResultModel.expired). */
    public static final long TOKEN_SECONDS = 2 * 60 * 60;
    static final String TIME = "yyyy-MM-dd HH:mm:ss";

    final SecureRandom random = new SecureRandom();
    final OssHost oss;
    public final StreamHost stream = new StreamHost(this);

    final Map<Long, JsonObject> users = new LinkedHashMap<>();
    final Map<Long, String> passwords = new HashMap<>();
    final Map<String, Long> logins = new HashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, Long> tokenExpiry = new HashMap<>();
    final Map<String, String> registerCodes = new HashMap<>();
    final Map<String, String> passwordCodes = new HashMap<>();
    final Map<Long, Set<Long>> family = new HashMap<>();
    final List<JsonObject> bindRequests = new ArrayList<>();
    final Map<Long, JsonObject> locations = new HashMap<>();
    final Map<Long, JsonObject> alarms = new HashMap<>();
    final Map<Long, String> sleepKeys = new HashMap<>();
    final Map<Long, String> chargers = new HashMap<>();
    final Map<String, JsonObject> fitpatches = new HashMap<>();
    final Map<Integer, JsonObject> records = new LinkedHashMap<>();
    final Map<Integer, List<JsonObject>> events = new HashMap<>();
    final Map<Integer, String> shareCodes = new HashMap<>();
    final Map<String, JsonObject> authCodes = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final JsonArray organizations = new JsonArray();
    final JsonArray doctors = new JsonArray();
    final JsonArray allergies = new JsonArray();
    final JsonArray sleepQualities = new JsonArray();
    final JsonArray news = new JsonArray();
    final JsonObject appInfo = new JsonObject();
    /** Log lines (LogModel) and log files the app uploaded, in arrival order. */
    public final List<JsonObject> logs = new ArrayList<>();
    public final List<byte[]> logFiles = new ArrayList<>();
    JsonObject appRelease;
    JsonObject firmwareRelease;
    final String sign = hex(16);
    long nextAccountId = 10001;
    int nextRecordId = 1;
    long nextBindId = 1;
    long nextEventId = 1;
    String baseUrl = "";

    public ApiHost(OssHost oss) {
        this.oss = oss;
        dictionary(allergies, "penicillin", "Penicillin", "sulfa", "Sulfonamides", "aspirin", "Aspirin", "iodine", "Iodine contrast");
        dictionary(sleepQualities, "1", "Good", "2", "Fair", "3", "Poor");
        addOrganization("1", "Cardiology Centre", "d1", "Lee", "Anna");
        addOrganization("2", "Community Clinic", "d2", "Wang", "Min");
    }

    /** Where the app reaches this host (http://host:port), used for links it hands out. */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        appInfo.addProperty("storeUrl", baseUrl + "/store");
        JsonArray share = new JsonArray();
        share.add("ECG report");
        share.add(baseUrl + "/share");
        share.add(baseUrl + "/api/images?filename=share.png");
        appInfo.add("share", share);
    }

    public synchronized void addOrganization(String id, String name, String doctorId, String lastName, String firstName) {
        JsonObject org = new JsonObject();
        org.addProperty("id", id);
        org.addProperty("name", name);
        organizations.add(org);
        JsonObject doctor = new JsonObject();
        doctor.addProperty("id", doctorId);
        doctor.addProperty("orgId", id);
        doctor.addProperty("organizationUserName", lastName + " " + firstName);
        doctor.addProperty("firstName", firstName);
        doctor.addProperty("lastName", lastName);
        doctors.add(doctor);
    }

    /** Publishes a patch firmware: its version text and the file served at its appPath. */
    public synchronized void publishFirmware(String versionDisplay, byte[] file) {
        String name = "FitPatch-H1_" + versionDisplay + ".hex";
        files.put(name, file);
        firmwareRelease = new JsonObject();
        firmwareRelease.addProperty("version", versionDisplay);
        firmwareRelease.addProperty("versionDisplay", versionDisplay);
        firmwareRelease.addProperty("releaseNote", "");
        firmwareRelease.addProperty("appPath", "/api/files?filename=" + name);
    }

    /** Publishes an app release (version is the version code the app compares with its own). */
    public synchronized void publishApp(String version, String versionDisplay, String releaseNote, byte[] apk) {
        String name = "ObviFen_" + versionDisplay + ".apk";
        files.put(name, apk);
        appRelease = new JsonObject();
        appRelease.addProperty("version", version);
        appRelease.addProperty("versionDisplay", versionDisplay);
        appRelease.addProperty("releaseNote", releaseNote);
        appRelease.addProperty("appPath", baseUrl + "/api/files?filename=" + name);
        appRelease.addProperty("forceUpdate", false);
    }

    /** Publishes a picture the app loads by name from its image address (BasicService.IMAGE_URL). */
    public synchronized void publishImage(String name, byte[] picture) {
        files.put(name, picture);
    }

    /** Publishes a news article of a category (3: the tutorials) whose page is at url. */
    public synchronized void publishNews(int category, String title, String url) {
        JsonObject article = new JsonObject();
        article.addProperty("id", news.size() + 1);
        article.addProperty("category", category);
        article.addProperty("title", title);
        article.addProperty("url", url);
        article.addProperty("time", now());
        news.add(article);
    }

    /** Issues a service card (auth code) of a type that adds the given days to an account. */
    public synchronized String issueAuthCode(String type, int days) {
        String code = hex(4).toUpperCase(Locale.US);
        JsonObject card = new JsonObject();
        card.addProperty("authCode", code);
        card.addProperty("type", type);
        card.addProperty("days", days);
        card.add("users", new JsonArray());
        authCodes.put(code, card);
        return code;
    }

    /** A copy of a record as the app would read it, or null. */
    public synchronized JsonObject record(int id) {
        JsonObject r = records.get(id);
        return r == null ? null : r.deepCopy();
    }

    public synchronized void setChargerVersion(long accountId, int version) {
        chargers.put(accountId, String.valueOf(version));
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                return stream.upgrade(request);
            }
            return route(request.getMethod(), request.getRequestUrl(), request);
        } catch (RuntimeException e) {
            return error(400, 1000, "bad request: " + e);
        }
    }

    MockResponse route(String method, HttpUrl url, RecordedRequest request) {
        String path = url.encodedPath();
        byte[] raw = request.getBody().readByteArray();
        String body = new String(raw, java.nio.charset.StandardCharsets.UTF_8);
        Matcher m;
        switch (path) {
            case "/login": return login(obj(body));
            case "/api/register": return register(obj(body));
            case "/api/account/register/verification": return sendCode(registerCodes, str(obj(body), "phone"), false);
            case "/api/account/changePassword/sendSmsCode": return sendCode(passwordCodes, str(obj(body), "phone"), true);
            case "/api/account/changePassword": return changePassword(obj(body));
            case "/api/verification/captcha": return captcha();
            case "/api/app/token": return json(oss.issueCredentials());
            case "/api/app/info": return json(appInfo);
            case "/api/app/sign": return text(sign);
            case "/api/news/listjson": {
                JsonArray list = new JsonArray();
                for (JsonElement article : news) {
                    if (str(article.getAsJsonObject(), "category").equals(url.queryParameter("category"))) list.add(article);
                }
                return json(list);
            }
            case "/api/sys/soft/FitPatch-H1/4": return appRelease == null ? text("") : json(appRelease);
            case "/api/sys/soft/FitPatch-H1/1": return firmwareRelease == null ? text("") : json(firmwareRelease);
            case "/geocoder/v2/": return geocode(url.queryParameter("location"));
            case "/api/files":
            case "/api/images": {
                byte[] file = files.get(url.queryParameter("filename"));
                return file == null ? error(404, 1000, "no such file") : new MockResponse().setBody(new Buffer().write(file));
            }
            default:
        }
        // the lookup by phone comes before any login (the SDK's and the app's login-or-register)
        if (path.equals("/api/account/find")) {
            String key = url.queryParameter("phone") != null ? url.queryParameter("phone") : url.queryParameter("name");
            Long id = logins.get(key);
            return id == null ? text("") : json(users.get(id));
        }
        Long me = account(request.getHeader("Authorization"));
        if (me == null) {
            return error(401, 401, "token invalid or expired");
        }
        JsonObject user = users.get(me);
        if (path.equals("/api/account/getJson")) {
            JsonObject other = visible(me, parseLong(url.queryParameter("id")));
            return other == null ? error(400, 1000, "account not found") : json(other);
        }
        if (path.equals("/api/account/saveJson")) {
            if (!String.valueOf(me).equals(url.queryParameter("id"))) {
                return error(400, 1000, "can only change own account");
            }
            for (Map.Entry<String, JsonElement> e : obj(body).entrySet()) {
                if (!e.getKey().equals("id") && !e.getKey().equals("phone") && !e.getValue().isJsonNull()) {
                    user.add(e.getKey(), e.getValue());
                }
            }
            linkOrganization(user);
            return json(user);
        }
        if (path.equals("/api/account/avatar")) {
            // the answer is the new image's path, relative to the API's address, as the app shows it
            String name = "avatar_" + me + "_" + hex(4) + ".jpg";
            files.put(name, raw);
            user.addProperty("imagepath", "/api/images?filename=" + name);
            return text(str(user, "imagepath"));
        }
        if (path.equals("/api/account/bindRequest")) {
            return bindRequest(me, obj(body));
        }
        if (path.equals("/api/account/bindResponseRecords")) {
            JsonArray list = new JsonArray();
            for (JsonObject b : bindRequests) {
                if (String.valueOf(me).equals(str(b, "targetAccountId"))) list.add(b);
            }
            return json(list);
        }
        if (path.equals("/api/account/bind/listjson")) {
            JsonArray list = new JsonArray();
            for (Long id : familyOf(me)) list.add(users.get(id));
            return json(list);
        }
        if (path.equals("/api/account/bind/read")) {
            JsonObject b = bindById(url.queryParameter("id"), me);
            if (b == null) return error(400, 1000, "no such request");
            b.addProperty("isRead", true);
            return json(b);
        }
        if ((m = match("/api/account/bind/(\\d+)/agree", path)) != null) {
            for (JsonObject b : bindRequests) {
                if (m.group(1).equals(str(b, "accountId")) && String.valueOf(me).equals(str(b, "targetAccountId"))
                        && "1".equals(str(b, "status"))) {
                    b.addProperty("status", "2");
                    familyOf(me).add(Long.valueOf(m.group(1)));
                    familyOf(Long.valueOf(m.group(1))).add(me);
                    return json(b);
                }
            }
            return error(400, 1000, "no pending request from " + m.group(1));
        }
        if ((m = match("/api/account/unbind/(\\d+)", path)) != null) {
            Long other = Long.valueOf(m.group(1));
            if (!familyOf(me).remove(other)) return error(400, 1000, "not bound");
            familyOf(other).remove(me);
            for (JsonObject b : bindRequests) {
                Set<String> pair = new HashSet<>();
                pair.add(str(b, "accountId"));
                pair.add(str(b, "targetAccountId"));
                if (pair.contains(String.valueOf(me)) && pair.contains(m.group(1))) b.addProperty("status", "4");
            }
            return text("");
        }
        if (path.equals("/api/location/saveJson")) {
            JsonObject l = obj(body);
            l.addProperty("accountId", String.valueOf(me));
            l.addProperty("time", now());
            locations.put(me, l);
            return json(l);
        }
        if ((m = match("/api/location/account/(\\d+)", path)) != null) {
            Long id = Long.valueOf(m.group(1));
            if (visible(me, id) == null) return error(400, 1000, "account not found");
            return locations.containsKey(id) ? json(locations.get(id)) : text("");
        }
        if (path.equals("/api/sys/dict/allergy")) return json(allergies);
        if (path.equals("/api/sys/dict/sleep-quality")) return json(sleepQualities);
        if (path.equals("/api/account/sleep/putSleepQuality")) {
            sleepKeys.put(me, str(obj(body), "sleepKey"));
            return text("");
        }
        if (path.equals("/api/account/sleep/getSleepQuality")) {
            return text(sleepKeys.containsKey(me) ? sleepKeys.get(me) : "");
        }
        if (path.equals("/api/organization/find")) return json(organizations);
        if (path.equals("/api/organizationUser/getDoctors")) {
            JsonArray list = new JsonArray();
            for (JsonElement d : doctors) {
                if (str(d.getAsJsonObject(), "orgId").equals(url.queryParameter("orgId"))) list.add(d);
            }
            return json(list);
        }
        if (path.equals("/api/activation/authorizationCode/activate")) return activate(me, obj(body));
        if (path.equals("/api/activation/authorizationCode/getUserAuthCodeList")) {
            JsonArray list = new JsonArray();
            for (JsonObject card : authCodes.values()) {
                for (JsonElement u : card.getAsJsonArray("users")) {
                    JsonObject use = u.getAsJsonObject();
                    if (use.get("accountId").getAsLong() == me) {
                        JsonObject c = new JsonObject();
                        c.addProperty("authCode", str(card, "authCode"));
                        c.addProperty("type", str(card, "type"));
                        c.add("activateTime", use.get("activateMillis"));
                        c.add("expireTime", use.get("expireMillis"));
                        list.add(c);
                    }
                }
            }
            return json(list);
        }
        if ((m = match("/api/authcode/(\\w+)", path)) != null) {
            JsonObject card = authCodes.get(m.group(1));
            JsonArray list = new JsonArray();
            if (card != null) {
                for (JsonElement u : card.getAsJsonArray("users")) {
                    JsonObject use = u.getAsJsonObject();
                    JsonObject who = users.get(use.get("accountId").getAsLong());
                    JsonObject a = new JsonObject();
                    a.add("fullName", who.get("fullName"));
                    a.add("phone", who.get("phone"));
                    a.add("imagepath", who.get("imagepath"));
                    a.add("activeTime", use.get("activeTime"));
                    a.addProperty("remark", "");
                    list.add(a);
                }
            }
            return json(list);
        }
        if ((m = match("/api/account/(\\d+)/ecg/alarmSetting/(getJson|saveJson)", path)) != null) {
            Long id = Long.valueOf(m.group(1));
            if (!id.equals(me)) return error(400, 1000, "can only use own alarm settings");
            if (m.group(2).equals("saveJson")) alarms.put(id, obj(body));
            return alarms.containsKey(id) ? json(alarms.get(id)) : text("");
        }
        if ((m = match("/api/account/(\\d+)/charger", path)) != null) {
            String v = chargers.get(Long.valueOf(m.group(1)));
            return text(v == null ? "" : v);
        }
        if (path.equals("/api/ecg/fitpatch-h1/saveJson")) {
            JsonObject f = obj(body);
            f.addProperty("accountId", me);
            fitpatches.put(str(f, "mac"), f);
            return json(f);
        }
        if (path.equals("/api/ecg/fitpatch-h1")) {
            JsonObject f = fitpatches.get(url.queryParameter("mac"));
            return f == null ? text("") : json(f);
        }
        if (path.equals("/api/sys/log/saveJson")) {
            logs.add(obj(body));
            return text("");
        }
        if (path.equals("/api/sys/log/batchSaveJson")) {
            for (JsonElement e : new JsonParser().parse(body).getAsJsonArray()) logs.add(e.getAsJsonObject());
            return text("");
        }
        if (path.equals("/api/logfile")) {
            logFiles.add(raw);
            return text("");
        }
        return ecg(method, path, url, body, me);
    }

    MockResponse ecg(String method, String path, HttpUrl url, String body, long me) {
        Matcher m;
        if (path.equals("/api/ecg/record") && method.equals("POST")) {
            JsonObject open = unfinished(me);
            if (open != null) {
                JsonObject e = open.deepCopy();
                e.addProperty("errorCode", 1002);
                e.addProperty("message", "last record " + str(open, "id") + " is not closed");
                return new MockResponse().setResponseCode(400).setBody(e.toString());
            }
            if (!serviceValid(users.get(me))) return error(400, 1001, "account not activated");
            JsonObject r = obj(body);
            r.addProperty("id", nextRecordId);
            r.addProperty("userid", me);
            // made while the account's service (VIP) runs: the report shows its VIP parts
            r.addProperty("vip", true);
            // not scored until an analysis of it is made (none is made on this host)
            if (!r.has("score")) r.addProperty("score", 0);
            if (!r.has("timebegin")) r.addProperty("timebegin", now());
            records.put(nextRecordId++, r);
            return json(r);
        }
        if (path.equals("/api/ecg/record") && method.equals("GET")) {
            String who = url.queryParameter("accountId");
            long id = who == null || who.isEmpty() ? me : Long.parseLong(who);
            if (visible(me, id) == null) return error(400, 1000, "account not found");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject r : records.values()) {
                if (r.get("userid").getAsLong() == id) list.add(0, r);
            }
            int offset = parseInt(url.queryParameter("offset"), 0);
            int limit = parseInt(url.queryParameter("limit"), list.size());
            JsonArray page = new JsonArray();
            for (int i = offset; i < list.size() && i < offset + limit; i++) page.add(list.get(i));
            return json(page);
        }
        if (path.equals("/api/ecg/record") && method.equals("DELETE")) {
            JsonObject r = own(me, parseInt(url.queryParameter("id"), -1));
            if (r == null) return error(400, 1000, "no such record");
            drop(r.get("id").getAsInt());
            return text("");
        }
        if (path.equals("/api/ecg/record/unfinished")) {
            JsonObject open = unfinished(me);
            return open == null ? text("") : json(open);
        }
        if (path.equals("/api/ecg/record/cleanOfflineData")) {
            // the patch's offline recording is being wiped: its open offline (type 3) record goes too
            for (JsonObject r : new ArrayList<>(records.values())) {
                if (r.get("userid").getAsLong() == me && r.has("type") && r.get("type").getAsInt() == 3 && isNull(r, "timeend")) {
                    drop(r.get("id").getAsInt());
                }
            }
            return text("");
        }
        if ((m = match("/api/ecg/record/(\\d+)", path)) != null) {
            JsonObject r = readable(me, Integer.parseInt(m.group(1)));
            return r == null ? error(400, 1000, "no such record") : json(r);
        }
        if ((m = match("/api/ecg/shareReport/getShareCode/(\\d+)", path)) != null) {
            int id = Integer.parseInt(m.group(1));
            if (readable(me, id) == null) return error(400, 1000, "no such record");
            if (!shareCodes.containsKey(id)) shareCodes.put(id, hex(3).toUpperCase(Locale.US));
            return text(shareCodes.get(id));
        }
        if ((m = match("/api/ecg/(\\d+)/(close|event|totalstatistic|report/lasted)", path)) != null) {
            int id = Integer.parseInt(m.group(1));
            JsonObject r = m.group(2).equals("close") ? own(me, id) : readable(me, id);
            if (r == null) return error(400, 1000, "no such record");
            switch (m.group(2)) {
                case "close":
                    for (Map.Entry<String, JsonElement> e : obj(body).entrySet()) {
                        if (!e.getKey().equals("id") && !e.getKey().equals("userid") && !e.getValue().isJsonNull()) {
                            r.add(e.getKey(), e.getValue());
                        }
                    }
                    return json(r);
                case "event": {
                    JsonArray list = new JsonArray();
                    if (events.containsKey(id)) for (JsonObject e : events.get(id)) list.add(e);
                    return json(list);
                }
                default:
                    // no analysis or doctor's report has been made of the record on this host
                    return json(new JsonArray());
            }
        }
        return error(404, 1000, "no such endpoint " + method + " " + path);
    }

    /**
     * An event of a record, kept per record: one the patch's wearer marked on the live stream
     * (UserEventCommand), or one the analysis or a doctor found in it.
     */
    public synchronized void addEvent(long recordId, int initOffset, int termOffset, int type, int avgHr) {
        JsonObject e = new JsonObject();
        e.addProperty("id", nextEventId++);
        e.addProperty("recordid", recordId);
        e.addProperty("eventtype", type);
        e.addProperty("initoffset", initOffset);
        e.addProperty("termoffset", termOffset);
        e.addProperty("avgheartrate", avgHr);
        e.addProperty("count", 1);
        e.addProperty("editflag", 0);
        List<JsonObject> list = events.get((int) recordId);
        if (list == null) events.put((int) recordId, list = new ArrayList<>());
        list.add(e);
    }

    /** The account a token was issued to while it is valid, else null. */
    synchronized Long account(String token) {
        if (token == null || !tokens.containsKey(token)) return null;
        if (tokenExpiry.get(token) < System.currentTimeMillis()) {
            tokens.remove(token);
            tokenExpiry.remove(token);
            return null;
        }
        return tokens.get(token);
    }

    MockResponse login(JsonObject body) {
        Long id = logins.get(str(body, "nameOrEmailOrPhone"));
        if (id == null) return error(400, 1000, "账号未注册");
        if (!passwords.get(id).equals(str(body, "password"))) return error(400, 1000, "密码错误");
        String token = hex(16);
        tokens.put(token, id);
        tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        JsonObject user = users.get(id);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.addProperty("expired", TOKEN_SECONDS);
        result.addProperty("accountId", id);
        result.add("limitUserNum", user.get("limitUserNum"));
        result.addProperty("code", parseInt(str(user, "agentCode"), 0));
        return json(result);
    }

    MockResponse register(JsonObject body) {
        String name = str(body, "name");
        String phone = str(body, "phone").isEmpty() ? name : str(body, "phone");
        if (phone.isEmpty() || str(body, "password").isEmpty()) return error(400, 10001, "phone and password are needed");
        if (logins.containsKey(phone) || logins.containsKey(name)) return error(400, 10004, "该手机号已注册");
        if (body.has("verifyCode") && !str(body, "verifyCode").equals(registerCodes.get(phone))) {
            return fieldError("verificationcode", "验证码错误");
        }
        registerCodes.remove(phone);
        long id = nextAccountId++;
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        // an account registered with its phone only has no name yet: the app asks for it after the first login
        if (!name.isEmpty()) user.addProperty("fullName", name);
        user.addProperty("phone", phone);
        user.addProperty("limitUserNum", 5);
        if (!str(body, "code").isEmpty()) user.addProperty("agentCode", str(body, "code"));
        if (!str(body, "expirationTime").isEmpty()) user.addProperty("expirationTime", str(body, "expirationTime"));
        users.put(id, user);
        passwords.put(id, str(body, "password"));
        logins.put(phone, id);
        if (!name.isEmpty()) logins.put(name, id);
        return json(user);
    }

    /** A picture of four random digits; like a sign-in check's stand-in it asks nothing more of the app. */
    MockResponse captcha() {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(96, 36, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 96, 36);
        g.setColor(java.awt.Color.DARK_GRAY);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 24));
        g.drawString(String.format(Locale.US, "%04d", random.nextInt(10000)), 18, 27);
        g.dispose();
        Buffer png = new Buffer();
        try {
            javax.imageio.ImageIO.write(image, "png", png.outputStream());
        } catch (java.io.IOException e) {
            return error(500, 1000, "captcha: " + e);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(png);
    }

    /**
     * Baidu's reverse geocoder (BasicService.GEOCODER, moved here with the server setting), which
     * can't be had: with no map data here, a place's address is its coordinates.
     */
    MockResponse geocode(String location) {
        // Only location is read, and no ak key is checked: the public reverse geocoder answers a
        // request with a missing or wrong ak with a non-zero status, while here every well-formed
        // request gets status 0.
        String[] latLng = location.split(",");
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", String.format(Locale.US, "%.4f N %.4f E",
                Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.add("result", result);
        return json(answer);
    }

    MockResponse sendCode(Map<String, String> codes, String phone, boolean registered) {
        if (phone.isEmpty()) return fieldError("phone", "phone is needed");
        if (registered != logins.containsKey(phone)) {
            return error(400, registered ? 1000 : 10004, registered ? "该手机号未注册" : "该手机号已注册");
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(phone, code);
        // the SMS the real server would send
        System.out.println("SMS to " + phone + ": verification code " + code);
        return text("");
    }

    MockResponse changePassword(JsonObject body) {
        String phone = str(body, "phone");
        Long id = logins.get(phone);
        if (id == null) return error(400, 1000, "该手机号未注册");
        if (!str(body, "verificationcode").equals(passwordCodes.get(phone))) return fieldError("verificationcode", "验证码错误");
        if (str(body, "newpassword").isEmpty()) return error(400, 1000, "new password is needed");
        passwordCodes.remove(phone);
        passwords.put(id, str(body, "newpassword"));
        return text("");
    }

    MockResponse bindRequest(long me, JsonObject body) {
        Long target = parseLong(str(body, "targetAccountId"));
        if (target == null || !users.containsKey(target) || target == me) return fieldError("phone", "no such account");
        if (familyOf(me).contains(target)) return fieldError("phone", "already bound");
        JsonObject from = users.get(me);
        JsonObject b = new JsonObject();
        b.addProperty("id", String.valueOf(nextBindId++));
        b.addProperty("accountId", String.valueOf(me));
        b.addProperty("targetAccountId", String.valueOf(target));
        b.add("fullName", from.get("fullName"));
        b.add("phone", from.get("phone"));
        b.add("imagepath", from.get("imagepath"));
        b.addProperty("verificationInfo", str(body, "verificationInfo"));
        b.addProperty("status", "1");
        b.addProperty("isRead", false);
        bindRequests.add(b);
        return json(b);
    }

    MockResponse activate(long me, JsonObject body) {
        JsonObject card = authCodes.get(str(body, "authCode"));
        if (card == null) return error(400, 1000, "no such auth code");
        if (card.getAsJsonArray("users").size() > 0) return error(400, 1000, "auth code already used");
        JsonObject user = users.get(me);
        long from = Math.max(System.currentTimeMillis(), serviceValid(user) ? parseTime(str(user, "expirationTime")) : 0);
        long until = from + card.get("days").getAsLong() * 24 * 60 * 60 * 1000;
        user.addProperty("expirationTime", new SimpleDateFormat(TIME, Locale.US).format(new Date(until)));
        JsonObject use = new JsonObject();
        use.addProperty("accountId", me);
        use.addProperty("activeTime", now());
        use.addProperty("activateMillis", System.currentTimeMillis());
        use.addProperty("expireMillis", until);
        card.getAsJsonArray("users").add(use);
        return json(user);
    }

    boolean serviceValid(JsonObject user) {
        return parseTime(str(user, "expirationTime")) > System.currentTimeMillis();
    }

    void linkOrganization(JsonObject user) {
        for (JsonElement o : organizations) {
            if (str(o.getAsJsonObject(), "id").equals(str(user, "organizationId"))) user.add("organization", o);
        }
        for (JsonElement d : doctors) {
            if (str(d.getAsJsonObject(), "id").equals(str(user, "organizationUserId"))) user.add("organizationUser", d);
        }
    }

    JsonObject unfinished(long me) {
        JsonObject open = null;
        for (JsonObject r : records.values()) {
            if (r.get("userid").getAsLong() == me && isNull(r, "timeend")) open = r;
        }
        return open;
    }

    void drop(int id) {
        records.remove(id);
        events.remove(id);
        shareCodes.remove(id);
    }

    JsonObject own(long me, int id) {
        JsonObject r = records.get(id);
        return r != null && r.get("userid").getAsLong() == me ? r : null;
    }

    JsonObject readable(long me, int id) {
        JsonObject r = records.get(id);
        return r != null && visible(me, r.get("userid").getAsLong()) != null ? r : null;
    }

    JsonObject visible(long me, Long id) {
        return id != null && (id == me || familyOf(me).contains(id)) ? users.get(id) : null;
    }

    Set<Long> familyOf(long id) {
        Set<Long> set = family.get(id);
        if (set == null) family.put(id, set = new HashSet<>());
        return set;
    }

    JsonObject bindById(String id, long me) {
        for (JsonObject b : bindRequests) {
            if (str(b, "id").equals(id) && String.valueOf(me).equals(str(b, "targetAccountId"))) return b;
        }
        return null;
    }

    MockResponse json(JsonElement e) {
        return new MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8").setBody(e.toString());
    }

    static MockResponse text(String s) {
        return new MockResponse().setHeader("Content-Type", "text/plain;charset=UTF-8").setBody(s);
    }

    static MockResponse error(int status, int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("errorCode", code);
        e.addProperty("message", message);
        return new MockResponse().setResponseCode(status).setBody(e.toString());
    }

    static MockResponse fieldError(String field, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("errorCode", 999);
        e.addProperty("message", message);
        JsonObject fields = new JsonObject();
        fields.addProperty(field, message);
        e.add("fieldErrors", fields);
        return new MockResponse().setResponseCode(400).setBody(e.toString());
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static JsonObject obj(String body) {
        JsonElement e = body.trim().isEmpty() ? null : new JsonParser().parse(body);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String key) {
        return o == null || isNull(o, key) ? "" : o.get(key).getAsString();
    }

    static boolean isNull(JsonObject o, String key) {
        return !o.has(key) || o.get(key).isJsonNull();
    }

    static Long parseLong(String s) {
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static long parseTime(String s) {
        try {
            return new SimpleDateFormat(TIME, Locale.US).parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static String now() {
        return new SimpleDateFormat(TIME, Locale.US).format(new Date());
    }

    String hex(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static void dictionary(JsonArray into, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            JsonObject e = new JsonObject();
            e.addProperty("key", keyValues[i]);
            e.addProperty("value", keyValues[i + 1]);
            into.add(e);
        }
    }
}
