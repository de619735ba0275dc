/*
 * Stand-in for the app's backend web services (the account, contest and app services that
 * RPCClient calls), which cannot be had here. A small working replacement on the JDK's HTTP
 * server: it speaks RPCClient's wire format (a SOAP envelope holding <RequestJson>, the reply JSON
 * inside <{api}Result>; SinaWeiboLogin gets the JSON bare), checks each request's sign with the
 * same SHOW_APP_SECRET, keeps all its state in memory and computes every answer from that state
 * and the request. It answers HTTP 200 with the result code in the JSON, and serves the pictures
 * (generated seed pictures and uploaded photos) by GET at its own URLs. Its operator closes each
 * contest week (closeWeek, or POST /operator/close-week when it runs on its own).
 * Run: SHOW_APP_SECRET=... java stub.backend.BackendServer PORT, and point the app at it with
 * -Dshow.server=http://127.0.0.1:PORT (tests use start() and stop(), on a free loopback port).
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.imageio.ImageIO;

public class BackendServer {

    /** Uploads a user may have in the show at once. */
    static final int QUOTA = 2;
    static final String LATEST_VERSION = "3.4";
    static final String PK_TYPES = "mxwl";

    static class User {
        int id;
        String token, nickname, sex = "0", email = "", country = "", state = "", city = "", region = "",
                address = "", zipcode = "", mobile = "", birthday = "", qq = "";
        boolean black, admin, voted;
    }

    static class Photo {
        int id, votes;
        User owner;
        boolean deleted, face;
        String mobile, qq, weibo;
        Map<Character, int[]> pk = new HashMap<>(); // type -> {level, passed, point}
    }

    static class Champion {
        int id;
        String name, desc, weibo, astro, location, title;
    }

    private static BackendServer shared;

    /** Each call answered, as "api code", oldest first (the start command prints them). */
    public static final List<String> CALLS = java.util.Collections.synchronizedList(new ArrayList<>());

    private final HttpServer http;
    private final String secret; // every request's sign is checked with it, as RPCClient appends the same one
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, User> accounts = new HashMap<>(); // "sina:uid", "qq:openid", "renren:token"
    private final List<User> users = new ArrayList<>();
    private final List<Photo> photos = new ArrayList<>();
    private final Set<String> votes = new HashSet<>(); // "photo/user": one vote a user a photo
    private final List<Champion> champions = new ArrayList<>(); // oldest first
    private final Map<Integer, Integer> draws = new HashMap<>(); // user -> userdraw of the open lottery
    private final Map<Integer, String> claims = new HashMap<>(); // user -> where its prize goes
    private final List<JsonObject> feedback = new ArrayList<>(), analytics = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private Champion lottery;
    private int weekFrom; // photos from this index on were uploaded since the last close
    private long lotteryEnd;
    private int prizes;
    private String adStart, adEnd; // the banner ad runs between these days

    public BackendServer(int port, String secret) throws IOException {
        this.secret = secret;
        seed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void close() {
        http.stop(0);
    }

    /** Starts the shared server once on a free loopback port; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (shared == null) {
            shared = new BackendServer(0, System.getenv().getOrDefault("SHOW_APP_SECRET", ""));
        }
        return shared.url();
    }

    public static synchronized void stop() {
        if (shared != null) {
            shared.close();
            shared = null;
        }
    }

    public static void main(String[] args) throws IOException {
        String secret = System.getenv().getOrDefault("SHOW_APP_SECRET", "");
        System.out.println("backend stand-in at " + new BackendServer(Integer.parseInt(args[0]), secret).url());
    }

    // ---- seed ------------------------------------------------------------------------------

    private void seed() {
        String[][] people = { { "sina:1000001", "小美", "上海", "上海", "12" },
                { "qq:SEEDQQ02", "丽丽", "广东", "广州", "30" }, { "sina:1000003", "晓雨", "北京", "北京", "5" } };
        for (int i = 0; i < people.length; i++) {
            User u = account(people[i][0]);
            u.nickname = people[i][1];
            u.state = people[i][2];
            u.city = people[i][3];
            Photo p = newPhoto(u, picture(240, 320, new Color(60 + 60 * i, 120, 200 - 50 * i)), true);
            p.votes = Integer.parseInt(people[i][4]);
        }
        users.get(0).admin = true;
        String[][] tops = { { "晓雨", "第1期", "xiaoyu", "双鱼座", "北京", "谢谢大家的支持" },
                { "丽丽", "第2期", "lili", "天秤座", "广州", "开心，下周继续加油" } };
        for (String[] t : tops) {
            Champion c = newChampion(picture(240, 320, new Color(220, 80 + 60 * (champions.size() + 1), 120)));
            c.name = t[0]; c.desc = t[1]; c.weibo = t[2]; c.astro = t[3]; c.location = t[4]; c.title = t[5];
        }
        openLottery(champions.get(champions.size() - 1));
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        adStart = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now - day));
        adEnd = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now + 30 * day));
        for (int i = 1; i <= 3; i++) {
            files.put("/img/ad" + i + ".jpg", picture(320, 100, new Color(250, 160 - 40 * i, 40 * i)));
        }
        files.put("/app/show.apk", picture(96, 96, new Color(40, 170, 90)));
        files.put("/img/avatar.jpg", picture(96, 96, new Color(230, 200, 170)));
        messages.add("本周美人榜开始投票啦");
        messages.add("上周冠军已揭晓，快来抽奖");
    }

    /** A plain picture: a solid ground with a light oval in the middle, as JPEG. */
    static byte[] picture(int w, int h, Color ground) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(ground);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(250, 225, 205));
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        return jpeg(img);
    }

    static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A thumbnail 160 pixels wide; the picture itself when it can't be read. */
    static byte[] thumbnail(byte[] picture) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(picture));
            if (src == null) {
                return picture;
            }
            int h = Math.max(1, src.getHeight() * 160 / src.getWidth());
            BufferedImage img = new BufferedImage(160, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.drawImage(src, 0, 0, 160, h, null);
            g.dispose();
            return jpeg(img);
        } catch (IOException e) {
            return picture;
        }
    }

    private User account(String key) {
        User u = accounts.get(key);
        if (u == null) {
            u = new User();
            u.id = users.size() + 1;
            u.token = md5(key + u.id + System.nanoTime());
            u.nickname = "用户" + u.id;
            users.add(u);
            accounts.put(key, u);
        }
        return u;
    }

    private Photo newPhoto(User owner, byte[] picture, boolean face) {
        Photo p = new Photo();
        p.id = photos.size() + 1;
        p.owner = owner;
        p.face = face;
        files.put("/img/p" + p.id + ".jpg", picture);
        files.put("/img/p" + p.id + "s.jpg", thumbnail(picture));
        photos.add(p);
        return p;
    }

    // ---- the operator ----------------------------------------------------------------------

    /**
     * Closes the contest week: the most-voted photo uploaded since the last close (the earliest of
     * a tie) becomes the next champion, from its owner's profile and its picture; a lottery opens
     * for it for seven days, and a message tells of it. Returns the champion's id, or 0 when no
     * photo was entered that week.
     */
    public synchronized int closeWeek() {
        Photo best = null;
        for (Photo p : photos.subList(weekFrom, photos.size())) {
            if (!p.deleted && (best == null || p.votes > best.votes)) {
                best = p;
            }
        }
        weekFrom = photos.size();
        if (best == null) {
            return 0;
        }
        Champion c = newChampion(files.get("/img/p" + best.id + ".jpg"));
        c.name = best.owner.nickname;
        c.desc = "第" + c.id + "期";
        c.weibo = or(best.weibo, "");
        c.astro = "";
        c.location = best.owner.city;
        c.title = "";
        openLottery(c);
        messages.add(c.desc + "冠军" + c.name + "已揭晓，快来抽奖");
        return c.id;
    }

    /** The next champion, with its picture at its own URL, newest last. */
    private Champion newChampion(byte[] picture) {
        Champion c = new Champion();
        c.id = champions.size() + 1;
        files.put("/img/c" + c.id + ".jpg", picture);
        champions.add(c);
        return c;
    }

    /** The champion's lottery: seven days, its prizes, no draws yet. */
    private void openLottery(Champion c) {
        lottery = c;
        lotteryEnd = System.currentTimeMillis() + 7 * 24L * 3600 * 1000;
        prizes = 3;
        draws.clear();
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "text/xml; charset=utf-8";
        synchronized (this) {
            if (ex.getRequestURI().getPath().equals("/operator/close-week")) {
                out = ("champion " + closeWeek() + "\n").getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else if ("GET".equals(ex.getRequestMethod())) {
                out = files.get(ex.getRequestURI().getPath());
                if (out == null) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                type = "image/jpeg";
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction"));
                String api = action.substring(action.lastIndexOf('/') + 1);
                String host = "http://" + ex.getRequestHeaders().getFirst("Host");
                JsonObject reply = answer(api, between(body, "RequestJson"), between(body, "bytes"), host);
                CALLS.add(api + " " + reply.get(api.equals("ProductAd2") ? "app_res_code" : "code").getAsString());
                String json = reply.toString();
                String ns = action.substring(0, action.length() - api.length());
                out = (api.equals("SinaWeiboLogin") ? json : "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                        + "<" + api + "Response xmlns=\"" + ns + "\"><" + api + "Result>"
                        + json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        + "</" + api + "Result></" + api + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String between(String body, String tag) {
        int a = body.indexOf("<" + tag + ">"), b = body.indexOf("</" + tag + ">");
        return a < 0 || b < a ? null : body.substring(a + tag.length() + 2, b);
    }

    // ---- calls -----------------------------------------------------------------------------

    /** The reply JSON of one call: checks the sign, then computes the answer of the api. */
    JsonObject answer(String api, String requestJson, String bytes, String host) {
        String codeKey = api.equals("ProductAd2") ? "app_res_code" : "code";
        JsonObject r = new JsonObject();
        int k = requestJson == null ? -1 : requestJson.lastIndexOf(",\"sign\":\"");
        if (k < 0 || !md5(requestJson.substring(0, k) + "}" + secret)
                .equalsIgnoreCase(requestJson.substring(k + 9, requestJson.lastIndexOf('"')))) {
            return code(r, codeKey, -206);
        }
        JsonObject q;
        try {
            q = JsonParser.parseString(requestJson).getAsJsonObject();
        } catch (RuntimeException e) {
            return code(r, codeKey, -201);
        }
        return code(r, codeKey, call(api, q, r, bytes, host));
    }

    static JsonObject code(JsonObject r, String key, int code) {
        r.addProperty(key, String.valueOf(code));
        return r;
    }

    /** Fills r with the answer of api to q and returns its result code. */
    private int call(String api, JsonObject q, JsonObject r, String bytes, String host) {
        User me = auth(q);
        switch (api) {
        case "SinaWeiboLogin":
        case "QQLogin":
        case "RenRenLogin": {
            String id = s(q, api.startsWith("Sina") ? "uid" : api.startsWith("QQ") ? "openid" : "sns_access_token");
            if (id == null || id.isEmpty() || s(q, "sns_access_token") == null) {
                return -308;
            }
            User u = account(api.substring(0, api.startsWith("Sina") ? 4 : api.length() - 5).toLowerCase() + ":" + id);
            r.addProperty("userid", String.valueOf(u.id));
            r.addProperty("access_token", u.token);
            r.addProperty("nickname", enc(u.nickname));
            r.addProperty("sex", u.sex);
            r.addProperty("profile_image_url", enc(host + "/img/avatar.jpg"));
            return 200;
        }
        case "GetUserInfoByID":
            if (me == null) {
                return -308;
            }
            r.addProperty("userid", String.valueOf(me.id));
            String[] profile = { me.email, me.nickname, me.country, me.state, me.city, me.address, me.zipcode, me.mobile,
                    me.birthday, me.qq };
            String[] keys = { "email", "username", "country", "state", "city", "address", "zipcode", "mobile", "birthday",
                    "qq" };
            for (int i = 0; i < keys.length; i++) {
                r.addProperty(keys[i], enc(profile[i]));
            }
            r.addProperty("sex", me.sex);
            return 200;
        case "UpdateUserProfile":
            if (me == null) {
                return -308;
            }
            me.nickname = or(s(q, "username"), me.nickname);
            me.sex = or(s(q, "sex"), me.sex);
            me.country = or(s(q, "country"), "");
            me.state = or(s(q, "state"), "");
            me.city = or(s(q, "city"), "");
            me.region = or(s(q, "region"), "");
            me.address = or(s(q, "address"), "");
            me.zipcode = or(s(q, "zipcode"), "");
            me.mobile = or(s(q, "mobile"), "");
            me.birthday = or(s(q, "birthday"), "");
            me.qq = or(s(q, "qq"), "");
            return 200;
        case "UpdateDeviceToken":
            return me == null ? -308 : 1;
        case "RegisterAccount":
        case "Login":
        case "ClientForgetPassword": {
            String email = s(q, "email");
            boolean known = users.stream().anyMatch(u -> !u.email.isEmpty() && u.email.equals(email));
            if (!api.equals("RegisterAccount")) {
                return known ? 200 : -208;
            } else if (email == null || !email.contains("@")) {
                return -203;
            } else if (known) {
                return -204;
            }
            account("email:" + email).email = email;
            return 200;
        }
        case "UpdatePassword":
            return me == null ? -308 : 200;
        case "GetTopShow": {
            JsonArray list = new JsonArray();
            int last = "0".equals(s(q, "all")) ? champions.size() - 1 : 0; // "0": the latest only
            for (int i = champions.size() - 1; i >= last; i--) {
                Champion c = champions.get(i);
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id);
                o.addProperty("name", c.name);
                o.addProperty("desc", c.desc);
                o.addProperty("weibo", c.weibo);
                o.addProperty("astro", c.astro);
                o.addProperty("location", c.location);
                o.addProperty("title", c.title);
                o.addProperty("picdetail", host + "/img/c" + c.id + ".jpg");
                list.add(o);
            }
            r.add("list", list);
            return 200;
        }
        case "GetPhoto":
        case "GetHotPhoto": {
            String key = s(q, "key");
            List<Photo> found = new ArrayList<>();
            for (Photo p : photos) {
                if (!p.deleted && (key == null || String.valueOf(p.id).equals(key)
                        || p.owner.nickname.toLowerCase().contains(key.toLowerCase()))) {
                    found.add(p);
                }
            }
            Comparator<Photo> newest = (a, b) -> b.id - a.id;
            found.sort(api.equals("GetHotPhoto") ? Comparator.<Photo>comparingInt(p -> -p.votes).thenComparing(newest)
                    : newest);
            int size = Math.max(1, n(q, "pagesize"));
            int from = Math.min(found.size(), Math.max(0, n(q, "pageindex") - 1) * size);
            r.add("list", list(found.subList(from, Math.min(from + size, found.size())), n(q, "userid"), host));
            return 200;
        }
        case "GetMyPhoto": {
            if (me == null) {
                return -308;
            }
            List<Photo> mine = mine(me);
            mine.sort((a, b) -> b.id - a.id);
            r.add("list", list(mine, me.id, host));
            r.addProperty("isblack", me.black ? "1" : "0");
            r.addProperty("num", Math.max(0, QUOTA - mine.size()));
            return 200;
        }
        case "GetPhotoByID": {
            Photo p = photo(n(q, "id"));
            if (p == null) {
                return -551;
            }
            JsonObject o = item(p, n(q, "userid"), host);
            o.addProperty("nickname", enc(p.owner.nickname));
            o.addProperty("votenum", p.votes);
            o.addProperty("userid", p.owner.id);
            for (Map.Entry<String, com.google.gson.JsonElement> e : o.entrySet()) {
                r.add(e.getKey(), e.getValue());
            }
            return 200;
        }
        case "VotePhoto": {
            Photo p = photo(n(q, "id"));
            if (me == null) {
                return -308;
            } else if (p == null || p.deleted) {
                return -551;
            }
            r.addProperty("votenum", String.valueOf(p.votes));
            if (!votes.add(p.id + "/" + me.id)) {
                return -549;
            }
            me.voted = true;
            r.addProperty("votenum", String.valueOf(++p.votes));
            return 200;
        }
        case "UploadMZLadyInfo": {
            if (me == null) {
                return -308;
            } else if (me.black) {
                return -553;
            } else if (mine(me).size() >= QUOTA) {
                return -550;
            }
            byte[] picture;
            try {
                picture = Base64.getMimeDecoder().decode(bytes == null ? "" : bytes);
            } catch (IllegalArgumentException e) {
                picture = new byte[0];
            }
            if (picture.length == 0) {
                return -201;
            }
            JsonObject point = q.has("point") && q.get("point").isJsonObject() ? q.getAsJsonObject("point") : q;
            Photo p = newPhoto(me, picture, "1".equals(s(point, "scanface")));
            p.mobile = s(q, "mobile");
            p.qq = s(q, "qq");
            p.weibo = s(q, "weibo");
            return 200;
        }
        case "DeletePhoto":
        case "AdminDeletePhoto": {
            Photo p = photo(n(q, "id"));
            if (me == null) {
                return -308;
            } else if (p == null || p.deleted) {
                return -551;
            } else if (api.equals("DeletePhoto") ? p.owner != me : !me.admin) {
                return -552;
            }
            p.deleted = true;
            p.owner.black |= api.equals("AdminDeletePhoto");
            return 200;
        }
        case "GetPhotoPKValue": {
            Photo p = photo(n(q, "id"));
            if (p == null) {
                return -557;
            }
            JsonArray status = new JsonArray();
            for (char t : PK_TYPES.toCharArray()) {
                int[] pk = p.pk.getOrDefault(t, new int[3]);
                JsonObject o = new JsonObject();
                o.addProperty("type", String.valueOf(t));
                o.addProperty("next", pk[0] == 0 || pk[1] == 1 && pk[0] < 3 ? "1" : "0");
                o.addProperty("level", String.valueOf(pk[0]));
                o.addProperty("result", String.valueOf(pk[1]));
                o.addProperty("point", String.valueOf(pk[2]));
                status.add(o);
                r.addProperty(String.valueOf(t), String.valueOf(pk[0]));
            }
            r.add("pkstatus", status);
            return 200;
        }
        case "PhotoPK": {
            Photo p = photo(n(q, "id"));
            String type = s(q, "type");
            if (p == null || p.deleted || type == null || type.length() != 1 || PK_TYPES.indexOf(type.charAt(0)) < 0) {
                return -557;
            }
            int[] pk = p.pk.computeIfAbsent(type.charAt(0), t -> new int[3]);
            if (pk[0] == 3 || pk[0] > 0 && pk[1] == 0) {
                return -557;
            }
            pk[0]++;
            pk[2] = p.face ? 30 + Math.floorMod(Objects.hash(p.id, type, pk[0], p.votes), 71) : 0;
            pk[1] = pk[2] >= (pk[0] == 1 ? 50 : 70) ? 1 : 0;
            r.addProperty("level", String.valueOf(pk[0]));
            r.addProperty("pkresult", String.valueOf(pk[1]));
            r.addProperty("point", pk[2]);
            r.addProperty("city", enc(or(p.owner.city, "北京")));
            r.addProperty("province", enc(or(p.owner.state, "北京")));
            return 200;
        }
        case "GetLotteryInfo":
            if (System.currentTimeMillis() > lotteryEnd) {
                return -554;
            }
            r.addProperty("id", lottery.id);
            r.addProperty("userdraw", draws.getOrDefault(n(q, "userid"), 0));
            r.addProperty("expire", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lotteryEnd)));
            return 200;
        case "LotteryDraw": {
            if (me == null) {
                return -308;
            } else if (System.currentTimeMillis() > lotteryEnd || n(q, "id") != lottery.id) {
                return -554;
            } else if (!me.voted || draws.containsKey(me.id)) {
                return -555;
            }
            boolean win = prizes > 0;
            prizes -= win ? 1 : 0;
            draws.put(me.id, win ? 2 : 1);
            r.addProperty("userdraw", win ? "2" : "1");
            r.addProperty("content", win ? "50元话费充值卡" : "");
            return 200;
        }
        case "UpdateLotteryDraw":
            if (me == null) {
                return -308;
            } else if (n(q, "id") != lottery.id || draws.getOrDefault(me.id, 0) != 2
                    || or(s(q, "mobile"), "").isEmpty() && or(s(q, "qq"), "").isEmpty()) {
                return -554; // no prize to claim, or nowhere to send it
            }
            claims.put(me.id, "mobile " + s(q, "mobile") + ", qq " + s(q, "qq"));
            draws.put(me.id, 3);
            return 200;
        case "DynamicAd":
            for (String tier : new String[] { "high", "mid", "low" }) {
                JsonArray list = new JsonArray();
                for (int i = 1; i <= 2; i++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("title", "美妆精选" + i);
                    o.addProperty("url", host + "/img/ad" + i + ".jpg?" + tier); // the picture for the tier's screens
                    o.addProperty("wapurl", host + "/img/ad" + i + ".jpg");
                    o.addProperty("appinstallinfo", "com.example.beauty" + i);
                    o.addProperty("sortnum", String.valueOf(i));
                    o.addProperty("weight", String.valueOf(60 - 20 * i));
                    list.add(o);
                }
                r.add("ad_push_" + tier, list);
            }
            return 200;
        case "ProductAd":
        case "ProductAd2": {
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            for (String tier : new String[] { "high", "mid", "low" }) {
                JsonArray list = new JsonArray();
                if (adStart.compareTo(today) <= 0 && today.compareTo(adEnd) <= 0) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", "3");
                    o.addProperty("title", "新品美妆间");
                    o.addProperty("startdate", adStart);
                    o.addProperty("expiredate", adEnd);
                    o.addProperty("url", host + "/img/ad3.jpg");
                    o.addProperty("linkurl", host + "/img/ad3.jpg");
                    JsonArray sub = new JsonArray();
                    for (int i = 1; i <= 2; i++) {
                        JsonObject s = new JsonObject();
                        s.addProperty("title", "美妆精选" + i);
                        s.addProperty("linkurl", host + "/img/ad" + i + ".jpg");
                        sub.add(s);
                    }
                    o.add("sub", sub);
                    list.add(o);
                }
                r.add("ad_push_" + tier, list);
            }
            return 200;
        }
        case "PushProducts": {
            JsonObject o = new JsonObject();
            o.addProperty("md5", md5(files.get("/app/show.apk")));
            o.addProperty("title", "美妆相机");
            o.addProperty("appdesc", "一键美妆，自拍更美");
            o.addProperty("appdownloadurl", host + "/app/show.apk");
            JsonArray list = new JsonArray();
            list.add(o);
            r.add("list", list);
            return 200;
        }
        case "Update": {
            r.addProperty("isnew", older(s(q, "version"), LATEST_VERSION) ? "yes" : "no");
            r.addProperty("version", LATEST_VERSION);
            r.addProperty("size", files.get("/app/show.apk").length / 1024 + 1 + "K");
            r.addProperty("installsize", files.get("/app/show.apk").length / 512 + 1 + "K");
            r.addProperty("updateurl", host + "/app/show.apk");
            r.addProperty("detailurl", host + "/img/ad3.jpg");
            r.addProperty("releasedate", "2014-06-01");
            r.addProperty("md5", md5(files.get("/app/show.apk")));
            JsonArray lists = new JsonArray(); // items of features separated by ";"
            for (String features : new String[] { "新增美妆间;人脸美化更自然", "修复已知问题" }) {
                JsonObject fun = new JsonObject();
                fun.addProperty("fun", features);
                lists.add(fun);
            }
            r.add("lists", lists);
            return 200;
        }
        case "GetMessageList": {
            JsonArray list = new JsonArray();
            for (int i = 0; i < messages.size(); i++) {
                JsonObject o = new JsonObject();
                o.addProperty("id", i + 1);
                o.addProperty("content", enc(messages.get(i)));
                list.add(o);
            }
            r.add("list", list);
            return 200;
        }
        case "FeedBack":
            feedback.add(q);
            return 200;
        case "ArcsoftTrack":
            analytics.add(q);
            return 200;
        default:
            return -202;
        }
    }

    /** The user that q's userid and access_token name, or null for a bad token. */
    private User auth(JsonObject q) {
        int id = n(q, "userid");
        User u = id > 0 && id <= users.size() ? users.get(id - 1) : null;
        return u != null && u.token.equals(s(q, "access_token")) ? u : null;
    }

    private Photo photo(int id) {
        return id > 0 && id <= photos.size() ? photos.get(id - 1) : null;
    }

    private List<Photo> mine(User u) {
        List<Photo> mine = new ArrayList<>();
        for (Photo p : photos) {
            if (p.owner == u && !p.deleted) {
                mine.add(p);
            }
        }
        return mine;
    }

    private JsonArray list(List<Photo> found, int viewer, String host) {
        JsonArray list = new JsonArray();
        for (Photo p : found) {
            list.add(item(p, viewer, host));
        }
        return list;
    }

    /** A photo as the lists show it to viewer; nickname is plain, as PhotoInfo doesn't decode it. */
    private JsonObject item(Photo p, int viewer, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("nickname", p.owner.nickname);
        o.addProperty("votenum", String.valueOf(p.votes));
        o.addProperty("picthumb", host + "/img/p" + p.id + "s.jpg");
        o.addProperty("picdetail", host + "/img/p" + p.id + ".jpg");
        o.addProperty("userid", String.valueOf(p.owner.id));
        o.addProperty("status", p.deleted ? "-1" : "1");
        o.addProperty("isvote", votes.contains(p.id + "/" + viewer) ? "1" : "0");
        return o;
    }

    // ---- values ----------------------------------------------------------------------------

    /** A string value of the request, URL-decoded as the Params encode their text. */
    static String s(JsonObject q, String key) {
        if (!q.has(key) || q.get(key).isJsonNull() || !q.get(key).isJsonPrimitive()) {
            return null;
        }
        try {
            return URLDecoder.decode(q.get(key).getAsString(), "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return q.get(key).getAsString();
        }
    }

    /** An int value (a number or a numeric string), 0 when absent. */
    static int n(JsonObject q, String key) {
        try {
            return Integer.parseInt(s(q, key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String or(String value, String otherwise) {
        return value == null ? otherwise : value;
    }

    /** URL-encodes text for the reply fields that the app's reply classes decode. */
    static String enc(String text) {
        try {
            return text == null ? null : URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean older(String version, String latest) {
        String[] a = or(version, "0").split("\\."), b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
