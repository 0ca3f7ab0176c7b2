// Stand-in for the store's backend server, which can't be had: an HTTP server on 127.0.0.1 (JDK httpserver + fastjson) answering every endpoint the app calls.
package com.torsazo.ticwear.appstore.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The store API, APK downloads, the billing service and the log upload. Answers are computed from
 * catalog.json beside this file and from the state kept here (likes, installs, comments, orders,
 * statistics reports). Billing answers unpaid until a test calls {@link #markPaid}; no request and no
 * setting marks paid. Users are told apart by the wwid (else uid) query parameter the app adds to its
 * requests; a rating names only its session id, which stands for the user a test signed in with it.
 */
public final class StoreServer {
    private static final String CATALOG = "com/torsazo/ticwear/appstore/server/catalog.json";
    private static final Pattern SIZE = Pattern.compile("@(\\d+)w_(\\d+)h");

    private final JSONObject catalog;
    private final Map<Integer, JSONObject> apps = new LinkedHashMap<>(), topics = new LinkedHashMap<>(), developers = new HashMap<>();
    private final Map<String, JSONObject> byPackage = new HashMap<>();
    private final Map<String, String> filterGroup = new HashMap<>(), filterName = new HashMap<>(); // by filter id
    private final Map<String, byte[]> apks = new HashMap<>();

    private final List<String> requests = new ArrayList<>();
    private final Map<String, Set<Integer>> history = new HashMap<>(); // user + " " + collect|install_success|download_success
    private final List<JSONObject> comments = new ArrayList<>();
    private final Map<String, Integer> counts = new HashMap<>(), searches = new HashMap<>(); // counts: event + " " + package
    private final List<Object> reports = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>(); // session id -> user
    private final Map<String, String[]> tokens = new HashMap<>(), orders = new LinkedHashMap<>(); // -> user, package
    private final Set<String> paid = new HashSet<>(); // user + " " + package; user "*" = everyone
    private final Set<String> damaged = new HashSet<>(); // packages whose downloads arrive damaged
    private boolean noFaceSections;

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;

    /** Starts a server on a free port of 127.0.0.1 and returns once it listens. */
    public static StoreServer start() throws IOException {
        InputStream in = StoreServer.class.getClassLoader().getResourceAsStream(CATALOG);
        if (in == null) in = new FileInputStream(new File(System.getProperty("basedir", "."), "stubs/server/" + CATALOG));
        try (InputStream s = in) {
            return new StoreServer(new String(readAll(s), UTF_8));
        }
    }

    private StoreServer(String catalogText) throws IOException {
        catalog = JSON.parseObject(catalogText, Feature.OrderedField);
        for (JSONObject a : objects(catalog.getJSONArray("apps"))) {
            apps.put(a.getIntValue("id"), a);
            byPackage.put(a.getString("apk_package_name"), a);
        }
        for (JSONObject t : objects(catalog.getJSONArray("topics"))) topics.put(t.getIntValue("id"), t);
        for (JSONObject d : objects(catalog.getJSONArray("developers"))) developers.put(d.getIntValue("developer_id"), d);
        for (JSONObject g : objects(catalog.getJSONArray("filters"))) {
            for (JSONObject f : objects(g.getJSONArray("secondary_filtration_list"))) {
                filterGroup.put(f.getString("filtration_id"), g.getString("primary_filtration"));
                filterName.put(f.getString("filtration_id"), f.getString("filtration_name"));
            }
        }
        comments.addAll(objects(catalog.getJSONArray("comments")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String baseUrl() { return base; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Marks an order id paid (for the user who ordered), or an item (package name or app id) for every user. */
    public synchronized void markPaid(String orderOrItem) {
        String[] order = orders.get(orderOrItem);
        JSONObject app = byPackage.containsKey(orderOrItem) ? byPackage.get(orderOrItem) : apps.get(num(orderOrItem));
        if (order == null && app == null) throw new IllegalArgumentException("no order or item " + orderOrItem);
        paid.add(order != null ? order[0] + " " + order[1] : "* " + app.getString("apk_package_name"));
    }

    /** Every request received, as "METHOD path?query body". */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** Bodies of the installed-apps statistics reports, parsed. */
    public synchronized List<Object> reports() { return new ArrayList<>(reports); }

    /** Comments: the catalog's, then those posted, as {appid, rating, text, user, time[, app]}. */
    public synchronized List<JSONObject> comments() { return new ArrayList<>(comments); }

    /** Ties a session id to a user (wwid), as the account service does at sign-in; ratings with other sessions are refused. */
    public synchronized void signIn(String sessionId, String user) { sessions.put(sessionId, user); }

    /** Ids of the apps a user (wwid, else uid) likes. */
    public synchronized Set<Integer> likes(String user) { return new LinkedHashSet<>(set(user, "collect")); }

    /** Order ids made through doPay, oldest first. */
    public synchronized List<String> orders() { return new ArrayList<>(orders.keySet()); }

    /** Reports of an event (download_success, install_success, delete, collect, cancel_collect) for a package. */
    public synchronized int count(String event, String pkg) { return counts.getOrDefault(event + " " + pkg, 0); }

    /** From now on the package's download arrives with its last byte changed; the md5 reported stays that of the intact APK. */
    public synchronized void damage(String pkg) { damaged.add(pkg); }

    /** While set, the watch-face home answers success with no sections. */
    public synchronized void noFaceSections(boolean none) { noFaceSections = none; }

    // ---- HTTP ----

    private static final class Reply {
        final int code;
        final String type;
        final byte[] data;
        String range;

        Reply(int code, String type, byte[] data) {
            this.code = code;
            this.type = type;
            this.data = data;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath(), query = exchange.getRequestURI().getRawQuery();
            byte[] body = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                        + (body.length == 0 ? "" : " " + new String(body, UTF_8)));
                reply = route(path, query(query), body, exchange.getRequestHeaders().getFirst("Range"));
            }
        } catch (Exception e) {
            reply = json(500, fail(1, String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache"); // answers follow the kept state: no Volley cache
        if (reply.range != null) exchange.getResponseHeaders().set("Content-Range", reply.range);
        boolean none = reply.data.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.code, none ? -1 : reply.data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!none) out.write(reply.data);
        }
    }

    private Reply route(String rawPath, Map<String, List<String>> q, byte[] body, String range) {
        String[] s = rawPath.replaceAll("^/+|/+$", "").split("/");
        for (int i = 0; i < s.length; i++) s[i] = decode(s[i]);
        String p = "/" + String.join("/", s) + "/", user = arg(q, "wwid").isEmpty() ? arg(q, "uid") : arg(q, "wwid");
        if (p.startsWith("/img/")) return image(seg(s, 1));
        if (p.startsWith("/api/download/")) return download(apps.get(num(seg(s, 2))), user, range);
        if (p.startsWith("/mammon/")) return billing(s, q, body);
        if (p.equals("/log/")) return json(200, ok(null));
        JSONObject answer = api(p, s, q, body, user);
        return answer == null ? json(404, fail(1, "no such endpoint " + p)) : json(200, answer);
    }

    private JSONObject api(String p, String[] s, Map<String, List<String>> q, byte[] body, String user) {
        if (p.equals("/api/v3/wearstorehome/")) return ok(home("store_home", user));
        if (p.startsWith("/api/v3/wearapphome/")) {
            boolean faces = num(seg(s, 3)) == 6;
            return ok(faces && noFaceSections ? new JSONArray() : home(faces ? "watchface_home" : "store_home", user));
        }
        if (p.startsWith("/api/v3/sublist/")) return ok(sublist(seg(s, 3), "store_home", num(seg(s, 4)), num(seg(s, 5)), user));
        if (p.startsWith("/api/v3/watchface/sublist/")) return ok(sublist(seg(s, 4), "watchface_home", num(seg(s, 5)), num(seg(s, 6)), user));
        if (p.startsWith("/api/v3/search/")) return search(seg(s, 3), num(seg(s, 4)), num(seg(s, 5)), user);
        if (p.equals("/api/v3/filtration/")) return ok(catalog.getJSONArray("filters"));
        if (p.startsWith("/api/v3/filtration/sublist/")) return filter(q, num(seg(s, 4)), num(seg(s, 5)), user);
        if (p.startsWith("/api/detail/") || p.startsWith("/api/wearappdetail/")) return detail(apps.get(num(seg(s, 2))), user);
        if (p.startsWith("/api/detail_package/")) return detail(byPackage.get(seg(s, 2)), user);
        if (p.startsWith("/api/v3/wearappversion/")) return versions(apps.get(num(seg(s, 3))));
        if (p.equals("/api/developer/")) {
            return developer(num(arg(q, "developer_id")), num(arg(q, "page_index")), num(arg(q, "page_size")), user);
        }
        if (p.equals("/api/special_topic/")) return topic(topics.get(num(arg(q, "topic_id"))), false, user);
        if (p.equals("/api/v3/special_topic/")) return topic(topics.get(num(arg(q, "topic_id"))), true, user);
        if (p.startsWith("/api/v3/watchface/history-topic/")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject t : topics.values()) if (t.getBooleanValue("watchface")) list.add(t);
            list.sort(Comparator.comparingLong((JSONObject t) -> t.getLongValue("time")).reversed());
            JSONArray out = new JSONArray();
            for (JSONObject t : page(list, num(seg(s, 4)), num(seg(s, 5)))) out.add(banner(t));
            return ok(out);
        }
        if (p.startsWith("/api/wearapphistory/")) { // {kind}/{category, 0 = all}/{page}/{size}
            List<JSONObject> mine = new ArrayList<>();
            for (int id : set(user, seg(s, 2))) mine.add(0, apps.get(id));
            return ok(views(page(ofCategory(mine, num(seg(s, 3))), num(seg(s, 4)), num(seg(s, 5))), user));
        }
        if (p.startsWith("/api/wearapptags/")) { // {filter id}/{category}/{page}/{size}
            List<JSONObject> tagged = new ArrayList<>();
            for (JSONObject a : ofCategory(listed(), num(seg(s, 3)))) if (filtersOf(a).contains(seg(s, 2))) tagged.add(a);
            return ok(views(page(tagged, num(seg(s, 4)), num(seg(s, 5))), user));
        }
        if (p.equals("/api/get_comment/")) return comment(num(arg(q, "appid")), user);
        if (p.equals("/api/update_comment/")) return updateComment(q, body);
        if (p.startsWith("/api/v2/user/")) return userEvent(seg(s, 3), arg(q, "apk_package_name"), user);
        if (p.equals("/api/check_apps_version/")) return checkVersions(body, user);
        if (p.equals("/api/check_app_version/")) {
            JSONObject app = byPackage.get(arg(q, "apk_package_name"));
            return app == null ? fail(1, "unknown package") : ok(view(app, user));
        }
        if (p.equals("/api/preloaded/")) {
            List<JSONObject> list = new ArrayList<>();
            for (Object pkg : catalog.getJSONArray("preloaded")) list.add(byPackage.get(pkg));
            return ok(views(list, user));
        }
        if (p.equals("/api/hot_query/")) {
            JSONArray out = new JSONArray();
            for (JSONObject hot : objects(catalog.getJSONArray("hot_queries"))) {
                int n = hot.getIntValue("freq") + searches.getOrDefault(hot.getString("query").toLowerCase(Locale.ROOT), 0);
                out.add(obj("query", hot.getString("query"), "freq", String.valueOf(n)));
            }
            return ok(out);
        }
        if (p.equals("/api/launch/image/")) {
            JSONObject launch = catalog.getJSONObject("launch");
            return ok(obj("text_color", launch.getString("text_color"), "image_url", url(launch.getString("image_url"))));
        }
        if (p.equals("/report/app/message/")) {
            Object report = JSON.parse(new String(body, UTF_8));
            reports.add(report);
            return ok(report instanceof JSONArray ? ((JSONArray) report).size() : 1);
        }
        if (p.equals("/api/get_pay_token/")) {
            JSONObject app = byPackage.get(arg(q, "apk_package_name"));
            if (app == null || !priced(app)) return fail(1, app == null ? "unknown package" : "free item");
            String token = "tk-" + UUID.randomUUID();
            tokens.put(token, new String[] {user, app.getString("apk_package_name")});
            return ok(obj("token", token));
        }
        if (p.equals("/api/check_app_paid/")) {
            String pkg = arg(q, "apk_package_name"), who = arg(q, "user_wwid").isEmpty() ? user : arg(q, "user_wwid");
            if (!byPackage.containsKey(pkg)) return fail(1, "unknown package");
            return isPaid(who, pkg) ? ok(null) : fail(1, "not_paid");
        }
        return null;
    }

    // ---- catalog views ----

    private JSONArray home(String key, String user) {
        JSONArray out = new JSONArray();
        for (JSONObject sec : objects(catalog.getJSONArray(key))) {
            JSONObject col = obj("column_type", sec.getString("column_type"), "title", sec.getString("title"),
                    "type", sec.getString("type"), "priority", sec.getIntValue("priority"));
            col.put("app_list", sec.containsKey("topics") ? banners(sec) : views(page(sectionApps(sec), 1, 10), user));
            out.add(col);
        }
        return out;
    }

    private JSONArray sublist(String type, String key, int page, int size, String user) {
        for (String k : new String[] {key, key.equals("store_home") ? "watchface_home" : "store_home"}) {
            for (JSONObject sec : objects(catalog.getJSONArray(k))) {
                if (!type.equals(sec.getString("type"))) continue;
                return sec.containsKey("topics") ? new JSONArray(page(banners(sec), page, size))
                        : views(page(sectionApps(sec), page, size), user);
            }
        }
        return new JSONArray();
    }

    private List<JSONObject> sectionApps(JSONObject sec) {
        List<JSONObject> list = new ArrayList<>();
        for (Object id : sec.getJSONArray("apps")) list.add(apps.get(id));
        if ("download_count".equals(sec.getString("sort"))) list.sort(byDownloads());
        return list;
    }

    /** Names containing the key, any case; with no hit the first page recommends the most downloaded. */
    private JSONObject search(String key, int page, int size, String user) {
        String k = key.trim().toLowerCase(Locale.ROOT);
        if (page <= 1) searches.merge(k, 1, Integer::sum);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject a : listed()) if (!k.isEmpty() && a.getString("name").toLowerCase(Locale.ROOT).contains(k)) hits.add(a);
        return ok(obj("app_list_items", views(page(hits, page, size), user),
                "recommend_app_list", views(page <= 1 && hits.isEmpty() ? top(listed(), 3) : hits.subList(0, 0), user)));
    }

    /** Filters (by id, or by name) in one group are alternatives; every group with a selection must match. */
    private JSONObject filter(Map<String, List<String>> q, int page, int size, String user) {
        List<String> ids = new ArrayList<>(all(q, "filtration_id"));
        for (String name : all(q, "filtration_name")) {
            String id = "?" + name; // a name no filter has matches nothing
            for (Map.Entry<String, String> f : filterName.entrySet()) if (f.getValue().equals(name)) id = f.getKey();
            ids.add(id);
        }
        Map<String, Set<String>> groups = new HashMap<>();
        for (String id : ids) groups.computeIfAbsent(filterGroup.getOrDefault(id, id), x -> new HashSet<>()).add(id);
        List<JSONObject> faces = new ArrayList<>(), hits = new ArrayList<>();
        for (JSONObject a : listed()) {
            if (!a.containsKey("filters")) continue;
            faces.add(a);
            boolean match = true;
            for (Set<String> wanted : groups.values()) match &= !Collections.disjoint(wanted, filtersOf(a));
            if (match) hits.add(a);
        }
        return ok(obj("app_list_items", views(page(hits, page, size), user),
                "recommend_app_list", views(page <= 1 && hits.isEmpty() ? top(faces, 3) : hits.subList(0, 0), user)));
    }

    private JSONObject detail(JSONObject app, String user) {
        if (app == null) return fail(1, "no such app");
        List<JSONObject> related = new ArrayList<>();
        for (JSONObject a : listed()) if (a != app && a.getIntValue("category_id") == app.getIntValue("category_id")) related.add(a);
        JSONObject v = view(app, user);
        v.put("recommend_list", views(top(related, 4), user));
        return ok(v);
    }

    /** Version history, newest first. */
    private JSONObject versions(JSONObject app) {
        if (app == null) return fail(1, "no such app");
        List<JSONObject> list = new ArrayList<>();
        for (Object o : app.getJSONArray("versions")) {
            JSONArray v = (JSONArray) o;
            list.add(obj("wear_version_code", v.getIntValue(0), "wear_version_name", v.getString(1),
                    "change_log", v.getString(2), "update_time", v.getLongValue(3)));
        }
        list.sort(Comparator.comparingInt((JSONObject v) -> v.getIntValue("wear_version_code")).reversed());
        return ok(list);
    }

    private JSONObject developer(int id, int page, int size, String user) {
        JSONObject dev = developers.get(id);
        if (dev == null) return fail(1, "no such developer");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject a : listed()) if (a.getIntValue("developer_id") == id) mine.add(a);
        JSONObject answer = ok(views(page(mine, page, size), user));
        answer.putAll(dev);
        answer.put("developer_image", url(dev.getString("developer_image")));
        return answer;
    }

    /** A topic: as a banner record with its apps in cate_list[0] (v2), or as TopicV3Response. */
    private JSONObject topic(JSONObject topic, boolean v3, String user) {
        if (topic == null) return fail(1, "no such topic");
        List<JSONObject> list = new ArrayList<>();
        for (Object id : topic.getJSONArray("apps")) list.add(apps.get(id));
        JSONArray items = views(list, user);
        if (!v3) {
            JSONObject record = banner(topic);
            record.put("cate_list", Collections.singletonList(obj("title", topic.getString("title"), "type", "banner_app", "app_list", items)));
            return ok(record);
        }
        JSONObject style = topic.getJSONObject("style"), answer = ok(obj("app_list_items", items, "banner_style", topic.getString("banner_style"),
                "banner_detail_image", url(topic.getString("image_detail")), "banner_history_image", url(topic.getString("image_detail")),
                "title", topic.getString("title"), "title_color", style.getString("title_color"), "subtitle", topic.getString("subtitle"),
                "subtitle_color", style.getString("subtitle_color"), "description", topic.getString("description"),
                "description_text_color", style.getString("description_color"), "download_button_color", style.getString("download_color"),
                "background_color", style.getString("background"), "banner_id", topic.getString("id"),
                "homepage_image", url(topic.getString("image_home"))));
        answer.put("background_img", url(topic.getString("image_detail")));
        answer.putAll(style);
        return answer;
    }

    private JSONArray banners(JSONObject sec) {
        JSONArray out = new JSONArray();
        for (Object id : sec.getJSONArray("topics")) out.add(banner(topics.get(id)));
        return out;
    }

    /** A topic as a banner record (AppInfo2 shape); image_home/image_detail stay names the app maps to its own drawables. */
    private JSONObject banner(JSONObject topic) {
        return obj("id", topic.getIntValue("id"), "banner_id", topic.getIntValue("id"), "title", topic.getString("title"),
                "subtitle", topic.getString("subtitle"), "description", topic.getString("description"), "text_summary", topic.getString("description"),
                "image_home", topic.getString("image_home"), "image_detail", topic.getString("image_detail"),
                "homepage_image", url(topic.getString("image_home")), "banner_history_image", url(topic.getString("image_detail")),
                "banner_style", topic.getString("banner_style"), "style", topic.getJSONObject("style"));
    }

    /** An app as the app reads it: catalog fields plus what follows from its versions, bytes, developer and the kept state. */
    private JSONObject view(JSONObject app, String user) {
        JSONObject v = new JSONObject(true);
        v.putAll(app);
        for (String k : new String[] {"versions", "filters", "hidden"}) v.remove(k);
        JSONArray cur = latest(app);
        byte[] apk = apk(app);
        String pkg = app.getString("apk_package_name"), md5 = hash("MD5", apk);
        List<String> sign = Collections.singletonList(hash("SHA-1", ("developer " + app.getIntValue("developer_id")).getBytes(UTF_8)));
        int id = app.getIntValue("id"), likers = 0, n = app.getIntValue("comments_count");
        v.putAll(obj("wear_version_code", cur.getIntValue(0), "version_code", cur.getIntValue(0), "wear_version_name", cur.getString(1),
                "version", cur.getString(1), "changelog", cur.getString(2), "update_time", cur.getLongValue(3), "wear_apk_md5", md5,
                "apk_md5", md5, "wear_file_size", apk.length, "file_size", apk.length, "wear_apk_sign", sign, "apk_sign", sign));
        boolean priced = priced(app);
        v.put("need_pay", priced ? 1 : 0);
        v.put("app_pay_status", !priced ? "free" : isPaid(user, pkg) ? "paid" : "not_paid");
        for (Map.Entry<String, Set<Integer>> e : history.entrySet()) if (e.getKey().endsWith(" collect") && e.getValue().contains(id)) likers++;
        v.put("is_collected", set(user, "collect").contains(id));
        v.put("num_collected", app.getIntValue("num_collected") + likers);
        double sum = app.getDoubleValue("score") * n;
        for (JSONObject c : comments) {
            if (c.getIntValue("appid") != id) continue;
            n++;
            sum += c.getIntValue("rating");
        }
        v.put("comments_count", n);
        v.put("score", n == 0 ? 0 : Math.round(sum / n * 10000) / 10000.0);
        v.put("download_count", downloads(app));
        JSONObject dev = developers.get(app.getIntValue("developer_id"));
        if (dev != null) v.putAll(obj("developer_name", dev.getString("developer_name"), "developer_email", dev.getString("developer_email")));
        List<String> tags = new ArrayList<>();
        for (String f : filtersOf(app)) tags.add(filterName.get(f));
        v.put("tags", tags);
        v.put("logo_url", url(app.getString("logo_url")));
        v.put("logo_url_list", Collections.singletonList(url(app.getString("logo_url"))));
        JSONArray shots = new JSONArray();
        for (Object shot : app.containsKey("snapshot_pic") ? app.getJSONArray("snapshot_pic") : new JSONArray()) {
            shots.add(obj("id", id * 10 + shots.size() + 1, "pic_url", url((String) shot)));
        }
        v.put("snapshot_pic", shots);
        return v;
    }

    private JSONArray views(List<JSONObject> list, String user) {
        JSONArray out = new JSONArray();
        for (JSONObject a : list) if (a != null) out.add(view(a, user));
        return out;
    }

    private List<JSONObject> listed() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : apps.values()) if (!a.getBooleanValue("hidden")) list.add(a);
        return list;
    }

    private static List<JSONObject> ofCategory(List<JSONObject> list, int category) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : list) if (a != null && (category == 0 || a.getIntValue("category_id") == category)) out.add(a);
        return out;
    }

    private List<JSONObject> top(List<JSONObject> list, int n) {
        List<JSONObject> sorted = new ArrayList<>(list);
        sorted.sort(byDownloads());
        return sorted.subList(0, Math.min(n, sorted.size()));
    }

    private Comparator<JSONObject> byDownloads() { return Comparator.comparingInt(this::downloads).reversed(); }

    private int downloads(JSONObject app) {
        return app.getIntValue("download_count") + count("download_success", app.getString("apk_package_name"));
    }

    /** Pages are 1-based, as every request class counts them. */
    private static <T> List<T> page(List<T> list, int page, int size) {
        size = size > 0 ? size : 10;
        int from = Math.min((Math.max(page, 1) - 1) * size, list.size());
        return new ArrayList<>(list.subList(from, Math.min(from + size, list.size())));
    }

    private static JSONArray latest(JSONObject app) {
        JSONArray best = null;
        for (Object o : app.getJSONArray("versions")) {
            if (best == null || ((JSONArray) o).getIntValue(0) > best.getIntValue(0)) best = (JSONArray) o;
        }
        return best;
    }

    private static Set<String> filtersOf(JSONObject app) {
        Set<String> out = new LinkedHashSet<>();
        if (app.containsKey("filters")) for (Object f : app.getJSONArray("filters")) out.add((String) f);
        return out;
    }

    private static boolean priced(JSONObject app) { return Double.parseDouble(app.getString("price")) > 0; }

    private boolean isPaid(String user, String pkg) { return paid.contains("* " + pkg) || paid.contains(user + " " + pkg); }

    private Set<Integer> set(String user, String kind) { return history.computeIfAbsent(user + " " + kind, k -> new LinkedHashSet<>()); }

    private String url(String name) { return name == null || name.isEmpty() || name.startsWith("http") ? name : base + "/img/" + name; }

    // ---- kept state: comments, events, version checks ----

    /** The user's latest comment on the app; no data when the user has none. */
    private JSONObject comment(int appId, String user) {
        JSONObject latest = null;
        for (JSONObject o : comments) if (o.getIntValue("appid") == appId && !user.isEmpty() && user.equals(o.getString("user"))) latest = o;
        return ok(latest == null ? null : obj("score", latest.getIntValue("rating"), "content", latest.getString("text"), "time", latest.getLongValue("time")));
    }

    private JSONObject updateComment(Map<String, List<String>> q, byte[] body) {
        JSONObject fields = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, UTF_8));
        for (String k : new String[] {"appid", "rating", "text", "sessionid", "app"}) if (!arg(q, k).isEmpty()) fields.put(k, arg(q, k));
        String user = sessions.get(fields.getString("sessionid"));
        int rating = fields.getIntValue("rating");
        if (user == null) return fail(-1, "session expired");
        if (!apps.containsKey(fields.getIntValue("appid")) || rating < 1 || rating > 5) return fail(1, "no such app or rating not 1 to 5");
        comments.add(obj("appid", fields.getIntValue("appid"), "rating", rating, "text", fields.getString("text"), "user", user,
                "time", System.currentTimeMillis() / 1000, "app", fields.getString("app")));
        return ok(null);
    }

    private JSONObject userEvent(String event, String pkg, String user) {
        JSONObject app = byPackage.get(pkg);
        if (app == null) return fail(1, "unknown package " + pkg);
        int id = app.getIntValue("id");
        switch (event) {
            case "collect": set(user, "collect").add(id); break;
            case "cancel_collect": set(user, "collect").remove(id); break;
            case "download_success": case "install_success": set(user, event).add(id); break;
            case "delete": set(user, "install_success").remove(id); break;
            default: return fail(1, "unknown event " + event);
        }
        counts.merge(event + " " + pkg, 1, Integer::sum);
        return ok(null);
    }

    /** Body: package names; every known one answers. */
    private JSONObject checkVersions(byte[] body, String user) {
        JSONArray out = new JSONArray();
        for (Object pkg : JSON.parseArray(new String(body, UTF_8))) if (byPackage.containsKey(pkg)) out.add(view(byPackage.get(pkg), user));
        return ok(out);
    }

    // ---- billing, downloads, images ----

    /** The billing service: doPay (token -> order and the URL its QR code names). */
    private Reply billing(String[] s, Map<String, List<String>> q, byte[] body) {
        if (!seg(s, 1).equals("doPay")) return json(404, obj("errCode", 1));
        JSONObject b = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, UTF_8));
        String token = arg(q, "token").isEmpty() ? b.getString("token") : arg(q, "token");
        String payType = arg(q, "payType").isEmpty() ? b.getString("payType") : arg(q, "payType");
        String[] t = tokens.remove(token); // a token pays once
        if (t == null) return json(200, obj("errCode", -1));
        boolean known = false;
        for (JSONObject way : objects(catalog.getJSONArray("pay_ways"))) known |= way.getString("id").equals(payType);
        if (!known) return json(200, obj("errCode", 1));
        String id = String.format(Locale.ROOT, "order-%04d", orders.size() + 1);
        orders.put(id, t);
        return json(200, obj("errCode", 0, "result", obj("code_url", base + "/mammon/qr/" + id, "id", id)));
    }

    private Reply download(JSONObject app, String user, String range) {
        if (app == null) return json(404, fail(1, "no such app"));
        String pkg = app.getString("apk_package_name");
        if (priced(app) && !isPaid(user, pkg)) return json(403, fail(1, "not_paid"));
        byte[] apk = apk(app);
        if (damaged.contains(pkg)) (apk = apk.clone())[apk.length - 1] ^= 1;
        String[] span = range != null && range.startsWith("bytes=") ? range.substring(6).split("-", -1) : null;
        int from = span == null ? 0 : Math.min(num(span[0]), apk.length);
        int to = span == null || span[1].isEmpty() ? apk.length : Math.min(num(span[1]) + 1, apk.length);
        Reply r = new Reply(span == null ? 200 : 206, "application/vnd.android.package-archive", Arrays.copyOfRange(apk, from, to));
        if (span != null) r.range = "bytes " + from + "-" + (to - 1) + "/" + apk.length;
        return r;
    }

    /** A small zip per package and version: its coordinates plus a few KB of seeded filler. */
    private byte[] apk(JSONObject app) {
        JSONArray cur = latest(app);
        String pkg = app.getString("apk_package_name");
        return apks.computeIfAbsent(pkg + ":" + cur.getIntValue(0), key -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                String props = "package=" + pkg + "\nversionCode=" + cur.getIntValue(0) + "\nversionName=" + cur.getString(1) + "\n";
                entry(zip, "META-INF/app.properties", props.getBytes(UTF_8));
                byte[] filler = new byte[2048 + Math.floorMod(key.hashCode(), 4096)];
                new Random(key.hashCode()).nextBytes(filler);
                entry(zip, "classes.dex", filler);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry zipEntry = new ZipEntry(name);
        zipEntry.setTime(1514764800000L);
        zip.putNextEntry(zipEntry);
        zip.write(data);
        zip.closeEntry();
    }

    /** A plain PNG in a colour taken from the name, sized by the app's "@{w}w_{h}h.src" suffix when there is one. */
    private static Reply image(String name) {
        Matcher size = SIZE.matcher(name);
        boolean sized = size.find();
        int w = sized ? Math.max(1, Math.min(256, Integer.parseInt(size.group(1)))) : 64;
        int h = sized ? Math.max(1, Math.min(256, Integer.parseInt(size.group(2)))) : 64, rgb = name.split("@")[0].hashCode();
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < h; y++) {
                    deflate.write(0);
                    for (int x = 0; x < w; x++) deflate.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            png.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return new Reply(200, "image/png", png.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(UTF_8);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(8).putInt(data.length).put(typeBytes).array());
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- small helpers ----

    private static JSONObject ok(Object data) { return obj("status", 0, "data", data); }

    private static JSONObject fail(int status, String error) { return obj("status", status, "error", error); }

    private static Reply json(int code, JSONObject o) {
        return new Reply(code, "application/json; charset=utf-8", JSON.toJSONString(o).getBytes(UTF_8));
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        if (a != null) for (Object o : a) out.add((JSONObject) o);
        return out;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            q.computeIfAbsent(decode(i < 0 ? pair : pair.substring(0, i)), k -> new ArrayList<>()).add(i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return q;
    }

    /** First value of a query parameter; absent, or the text "null" the app sends for a null, gives "". */
    private static String arg(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || "null".equals(v.get(0)) ? "" : v.get(0);
    }

    private static List<String> all(Map<String, List<String>> q, String key) { return q.getOrDefault(key, Collections.emptyList()); }

    private static String seg(String[] s, int i) { return i < s.length ? s[i] : ""; }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String hash(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
