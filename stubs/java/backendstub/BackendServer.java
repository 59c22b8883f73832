/*
 * Stand-in for the paper's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the app's REST paths (<base>api/v1.0/... and <base>api/v1.1/..., see rest()) and its
 * backend endpoint (<base>backend, GET ?action=... and JSON POSTs with an "action", see backend())
 * from the JSON files of a Store, in the shapes the app parses. Dates go out in Store.DATE_FORMAT.
 * Start: BackendServer.start(port, dataDir) (port 0 = a free port, dataDir null = the sample data
 * in the folder of the system property "backendstub.data", default "stubs/data" under the working
 * directory), or main(args) with optional args: data folder, port.
 */
package backendstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class BackendServer {

    private final HttpServer server;
    private final Store store;
    private final File dataDir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** The paper of the request being answered, and the time it is answered at. */
    private JsonObject paper;
    private long now;
    private String[] seg;

    private BackendServer(int port, File dataDir, boolean keep) throws IOException {
        this.dataDir = dataDir;
        store = new Store(dataDir, keep);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Throws UncheckedIOException when the port is taken or the data folder can't be read. */
    public static BackendServer start(int port, File dataDir) {
        File dir = dataDir != null ? dataDir : new File(System.getProperty("backendstub.data", "stubs/data"));
        try {
            return new BackendServer(port, dir, dataDir != null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 0 ? new File(args[0]) : null);
        System.out.println("Backend stand-in listening on " + s.getBaseUrl() + " (data: " + s.dataDir.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonElement answer = null;
        synchronized (this) {
            now = System.currentTimeMillis();
            paper = null;
            String path = ex.getRequestURI().getPath();
            try {
                if (path.equals("/backend")) {
                    answer = backend(ex);
                } else if (path.startsWith("/api/v1.")) {
                    answer = rest(path.substring("/api/v".length()).split("/"));
                }
            } catch (RuntimeException | ParseException e) {
                System.err.println("backendstub: " + path + ": " + e); // an id or date that is not there
            }
        }
        byte[] body = gson.toJson(answer != null ? answer : new JsonObject()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer != null ? 200 : 404, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // ---------------------------------------------------------------- REST paths

    /** s = version, paper, path...; the paper's own id inside the path is "P" in the patterns. */
    private JsonElement rest(String[] s) throws ParseException {
        paper = s.length > 2 ? store.get("papers", s[1]) : null;
        if (paper == null) {
            return null;
        }
        seg = new String[s.length - 1];
        seg[0] = s[0];
        System.arraycopy(s, 2, seg, 1, s.length - 2);
        String[] a;
        if ((a = m("1.0/app/articles/P/*")) != null) {
            long since = Store.dayStart(day(a[0]));
            return o("articles", arr(articles(x -> l(x, "date") >= since).stream().map(this::summary)));
        }
        if (m("1.0/articles/featured/P") != null) {
            return arr(articles(x -> l(x, "featured") != null && l(x, "featured") == 1).stream().map(x -> x.get("id")));
        }
        if ((a = m("1.0/videos/P/*")) != null) {
            return arr(store.list("videos", this::ofPaper).stream().sorted(Comparator.comparingLong(v -> -l(v, "id")))
                    .limit(Long.parseLong(a[0])).map(v -> o("id", v.get("id"), "videoId", v.get("videoId"), "host", v.get("host"),
                            "thumbURI", v.get("thumbURI"), "title", v.get("title"), "description", v.get("description"))));
        }
        if ((a = m("1.0/articles/galleries/P/*")) != null) {
            return arr(articles(x -> x.has("galleries")).stream().limit(Long.parseLong(a[0])).map(this::teaser));
        }
        if ((a = m("1.0/articles/galleries/items/P/*")) != null) {
            return galleryItems(article(a[0]));
        }
        if ((a = m("1.0/liveticker/P/*/*/*")) != null) {
            long d = Store.dayStart(day(a[0])), from = d + Long.parseLong(a[1]) * Store.DAY, to = d + (Long.parseLong(a[2]) + 1) * Store.DAY;
            return arr(matches(x -> x.has("ticker") && l(x, "date") >= from && l(x, "date") < to).stream().map(this::tickerEntry));
        }
        if ((a = m("1.0/matchcalendar/P/*")) != null) {
            long d = Store.dayStart(day(a[0]));
            return arr(matches(x -> Store.dayStart(l(x, "date")) == d).stream()
                    .sorted(Comparator.comparingLong((JsonObject x) -> l(league(x), "tickerOrder")).thenComparingLong(x -> l(x, "date")))
                    .map(this::calendarEntry));
        }
        if ((a = m("1.0/app/articles/category/P/*/*")) != null) {
            String category = a[0];
            return category(category) == null ? null : o("articles_by_category",
                    arr(articles(x -> s(x, "category").equals(category)).stream().limit(Long.parseLong(a[1])).map(this::teaser)));
        }
        if ((a = m("1.0/app/league/articles/P/*/*")) != null) {
            String league = a[0];
            return o("articles", arr(articles(x -> Store.in(x, "leagues", league) || x.has("match") && s(match(x), "league").equals(league))
                    .stream().limit(Long.parseLong(a[1])).map(x -> full(x, false))));
        }
        if ((a = m("1.0/app/team/articles/P/*/*")) != null) {
            long team = Long.parseLong(a[0]);
            return o("articles", arr(articles(x -> Store.in(x, "teams", team) || x.has("match") && plays(match(x), team))
                    .stream().limit(Long.parseLong(a[1])).map(x -> full(x, false))));
        }
        if ((a = m("1.0/app/team/squad/P/*/*")) != null) {
            return squad(team(a[0]), a[1]);
        }
        if ((a = m("1.0/app/team/*")) != null) {
            return o("team", teamRef(team(a[0])));
        }
        if ((a = m("1.0/table/*")) != null) {
            return o("table", arr(table(paperLeague(a[0]), s(paper.getAsJsonObject("season"), "id"), false).stream()));
        }
        if ((a = m("1.0/app/league/topscorers/P/*/*/*")) != null) {
            return o("topscorers", topscorers(paperLeague(a[0]), a[1], Long.parseLong(a[2])));
        }
        if (m("1.0/app/season/current/P") != null) {
            return o("season", paper.get("season"));
        }
        if (m("1.0/league/details/P") != null) {
            return o("leagues", arr(paperLeagues().stream().map(this::leagueDetails)));
        }
        if (m("1.0/appconfig/P") != null) {
            return o("app_config", arr(o("key", "STARTPAGE_SECTIONS", "value", gson.toJson(paper.get("startpage")))));
        }
        if (m("1.0/app/articles/dateOfIssue/max/P") != null) {
            return o("dateOfIssue", articles(x -> true).stream().map(x -> l(x, "date")).findFirst().orElse(null));
        }
        if ((a = m("1.0/app/articles/readcounter/*")) != null) {
            return o("reads", count(article(a[0])));
        }
        if ((a = m("1.0/app/liveticker/readcounter/*/*/*")) != null) {
            return o("reads", count(tickerMatch(a[0])));
        }
        if ((a = m("1.0/app/liveticker/*")) != null) {
            return o("liveticker", ticker(tickerMatch(a[0])));
        }
        if ((a = m("1.0/app/match/*")) != null) {
            return matchObj(paperMatch(a[0]));
        }
        if ((a = m("1.1/app/articles/full/byurl/*/*")) != null) {
            String slug = a[0];
            return full(articles(x -> slug(s(x, "headline")).equals(slug)).get(0), "1".equals(a[1]));
        }
        if ((a = m("1.1/app/articles/full/bymatch/P/*")) != null) {
            String match = a[0];
            return arr(articles(x -> match.equals(s(x, "match"))).stream().map(x -> full(x, false)));
        }
        if ((a = m("1.1/app/articles/full/*/*")) != null) {
            return full(article(a[0]), "1".equals(a[1]));
        }
        if ((a = m("1.1/matches/*/*")) != null) {
            String league = paperLeague(a[0]).get("id").getAsString(), season = a[1];
            return o("matches", arr(matches(x -> s(x, "league").equals(league) && s(x, "season").equals(season)).stream()
                    .sorted(Comparator.comparingLong((JsonObject x) -> l(x, "day")).thenComparingLong(x -> l(x, "date")))
                    .map(this::scheduleEntry)));
        }
        if ((a = m("1.1/app/match/preview/*")) != null) {
            return preview(paperMatch(a[0]));
        }
        return null;
    }

    /** Captures the "*" segments when the path fits the pattern, else null. */
    private String[] m(String pattern) {
        String[] p = pattern.split("/");
        if (p.length != seg.length) {
            return null;
        }
        List<String> captured = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*")) {
                captured.add(seg[i]);
            } else if (!seg[i].equals(p[i].equals("P") ? s(paper, "id") : p[i])) {
                return null;
            }
        }
        return captured.toArray(new String[0]);
    }

    private static long day(String yyyyMMdd) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
        f.setLenient(false);
        return f.parse(yyyyMMdd).getTime();
    }

    private JsonArray galleryItems(JsonObject a) {
        List<JsonArray> images = new ArrayList<>();
        images.add(arr(a.get("image"), a.get("imageDescription"), null));
        a.getAsJsonArray("galleries").forEach(g -> images.add(g.getAsJsonArray()));
        JsonArray result = new JsonArray();
        for (int i = 0; i < images.size(); i++) {
            JsonArray g = images.get(i);
            result.add(o("id", l(a, "id") * 100 + i, "fkArticle", a.get("id"), "fkPaper", paper.get("id"), "imageKey", g.get(0),
                    "imageDescription", g.get(1), "copyright", g.get(2), "sortOrder", i));
        }
        return result;
    }

    private JsonElement count(JsonObject record) {
        record.addProperty("reads", record.has("reads") ? l(record, "reads") + 1 : 1);
        return record.get("reads");
    }

    // ---------------------------------------------------------------- backend endpoint

    private JsonElement backend(HttpExchange ex) throws IOException {
        JsonObject q = new JsonObject();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            q.addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if ("POST".equals(ex.getRequestMethod())) {
            JsonElement body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (body.isJsonObject()) {
                body.getAsJsonObject().entrySet().forEach(e -> q.add(e.getKey(), e.getValue()));
            }
        }
        paper = store.get("papers", s(q, "paperID"));
        String action = String.valueOf(s(q, "action"));
        if (action.equals("getpaperleaguesandteams")) {
            return paper == null ? null : leaguesAndTeams();
        }
        if (action.equals("getnotifications")) {
            return paper == null ? null : notifications(device(q, false));
        }
        if (action.equals("updatetoken")) {
            JsonObject d = device(q, true);
            for (String key : new String[] {"paperID", "os", "os_name", "appVersion"}) {
                if (q.has(key)) {
                    d.add(key, q.get(key));
                }
            }
            if (store.get("users", s(q, "fkUser")) != null) {
                d.add("fkUser", q.get("fkUser"));
            }
            store.save("devices");
            return o("fkPushDevice", s(d, "id"), "fkUser", s(d, "fkUser"), "dataVersion", paper != null ? paper.get("dataVersion") : null);
        }
        if (action.equals("storesettings")) {
            if (paper == null || !q.has("data") || !q.get("data").isJsonObject()) {
                return o("result", "Keine Einstellungen übermittelt.");
            }
            JsonObject d = device(q, true);
            if (!d.has("settings")) {
                d.add("settings", new JsonObject());
            }
            d.getAsJsonObject("settings").add(s(paper, "id"), q.get("data"));
            store.save("devices");
            return o("result", "OK", "fkPushDevice", s(d, "id"));
        }
        if (action.equals("usercheck") || action.equals("newuser")) {
            String name = String.valueOf(s(q, "user")).trim();
            JsonObject user = store.list("users", u -> s(u, "user").equalsIgnoreCase(name)).stream().findFirst().orElse(null);
            if (action.equals("newuser")) {
                if (user != null) {
                    return o("result", "Diese E-Mail-Adresse ist bereits registriert.");
                }
                user = store.add("users", o("user", name, "password", s(q, "password"), "nickname", s(q, "nickname"), "paperID", s(q, "paperID")), 901);
                store.save("users");
            } else if (user == null || !s(user, "password").equals(s(q, "password"))) {
                return o("result", "E-Mail-Adresse oder Passwort falsch.");
            }
            JsonObject d = device(q, q.has("device"));
            if (d != null) {
                d.addProperty("fkUser", s(user, "id"));
                store.save("devices");
            }
            return o("result", "OK", "fkUser", s(user, "id"), "fkPushDevice", d != null ? s(d, "id") : null);
        }
        if (action.equals("logoutuser")) {
            JsonObject d = device(q, false);
            if (d != null) {
                d.remove("fkUser");
                store.save("devices");
            }
            return o("result", "OK");
        }
        return null;
    }

    /** The device of the push id, else of the token (q's "device"); a new one for a token when create is set. */
    private JsonObject device(JsonObject q, boolean create) {
        String id = s(q, "fkPushDevice"), token = s(q, "device");
        JsonObject d = id != null && !id.isEmpty() ? store.get("devices", id) : null;
        if (d == null && token != null && !token.isEmpty()) {
            d = store.list("devices", x -> token.equals(s(x, "token"))).stream().findFirst().orElse(null);
        }
        if (d == null && create) {
            d = store.add("devices", new JsonObject(), 5001);
        }
        if (d != null && token != null && !token.isEmpty()) {
            d.addProperty("token", token);
        }
        return d;
    }

    private JsonObject leaguesAndTeams() {
        JsonObject result = new JsonObject(), leagues = new JsonObject(), categories = new JsonObject();
        for (JsonObject league : paperLeagues()) {
            leagues.add("" + leagues.size(), o("leagueId", s(league, "id"), "league", league.get("name"), "region", name(league, "region"),
                    "teamType", name(league, "teamType"), "isCup", isCup(league)));
            JsonObject teams = new JsonObject();
            for (String id : Store.ids(league, "teams")) {
                JsonObject team = team(id);
                teams.add("" + teams.size(), o("teamId", id, "team", team.get("name"), "clubId", s(team, "club")));
            }
            result.add(s(league, "id"), teams);
        }
        for (JsonElement c : paper.getAsJsonArray("categories")) {
            categories.add("" + categories.size(), o("categoryId", s(c.getAsJsonObject(), "id"), "category", c.getAsJsonObject().get("name")));
        }
        result.add("leagues", leagues);
        result.add("categories", categories);
        return result;
    }

    /** The paper's notifications, only those the device's push settings ask for when it has some. */
    private JsonObject notifications(JsonObject device) {
        JsonElement settings = device != null && device.has("settings") ? device.getAsJsonObject("settings").get(s(paper, "id")) : null;
        JsonObject result = new JsonObject();
        for (JsonObject n : store.list("notifications", this::ofPaper)) {
            if (settings == null || wanted(n, settings.getAsJsonObject())) {
                result.add(s(n, "id"), o("notificationId", s(n, "id"), "title", n.get("title"), "url", base() + s(n, "url"),
                        "type", s(n, "type"), "event", s(n, "event"), "date", Store.format(l(n, "date"))));
            }
        }
        return result;
    }

    private static boolean wanted(JsonObject n, JsonObject settings) {
        String flag = new String[] {"all", "news", "results", "ticker"}[(int) (long) l(n, "type")];
        return !n.has("league") && !n.has("category")
                || n.has("league") && on(settings.get("LEAGUES" + s(n, "league")), flag)
                || n.has("category") && on(settings.get("CATEGORIES" + s(n, "category")), "all");
    }

    private static boolean on(JsonElement setting, String flag) {
        return setting != null && setting.isJsonObject()
                && ("1".equals(s(setting.getAsJsonObject(), "all")) || "1".equals(s(setting.getAsJsonObject(), flag)));
    }

    // ---------------------------------------------------------------- selections

    private boolean ofPaper(JsonObject x) {
        return s(x, "paper").equals(s(paper, "id"));
    }

    private String base() {
        return s(paper, "protocol") + "://" + s(paper, "domain") + "/";
    }

    /** The paper's published articles that pass the filter, newest first. */
    private List<JsonObject> articles(Predicate<JsonObject> filter) {
        return store.list("articles", x -> ofPaper(x) && l(x, "date") <= now && filter.test(x)).stream()
                .sorted(Comparator.comparingLong(x -> -l(x, "date"))).collect(Collectors.toList());
    }

    private JsonObject article(String id) {
        JsonObject a = store.get("articles", id);
        return a != null && ofPaper(a) && l(a, "date") <= now ? a : null;
    }

    private List<JsonObject> paperLeagues() {
        return Store.ids(paper, "leagues").stream().map(id -> store.get("leagues", id)).collect(Collectors.toList());
    }

    private JsonObject paperLeague(String id) {
        return Store.in(paper, "leagues", id) ? store.get("leagues", id) : null;
    }

    /** The matches of the paper's leagues that pass the filter, by date. */
    private List<JsonObject> matches(Predicate<JsonObject> filter) {
        return store.list("matches", x -> Store.in(paper, "leagues", s(x, "league")) && filter.test(x)).stream()
                .sorted(Comparator.comparingLong(x -> l(x, "date"))).collect(Collectors.toList());
    }

    private JsonObject paperMatch(String id) {
        return matches(x -> s(x, "id").equals(id)).get(0);
    }

    private JsonObject tickerMatch(String tickerId) {
        return matches(x -> tickerId.equals(s(x, "ticker"))).get(0);
    }

    private JsonObject match(JsonObject article) {
        return store.get("matches", s(article, "match"));
    }

    private JsonObject league(JsonObject match) {
        return store.get("leagues", s(match, "league"));
    }

    private JsonObject team(Object id) {
        return store.get("teams", id);
    }

    private JsonObject player(JsonElement id) {
        return store.get("players", id.getAsString());
    }

    private static boolean plays(JsonObject match, long team) {
        return l(match, "home") == team || l(match, "away") == team;
    }

    private JsonObject category(String id) {
        for (JsonElement c : paper.getAsJsonArray("categories")) {
            if (s(c.getAsJsonObject(), "id").equals(id)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- match state

    private long elapsed(JsonObject m) {
        return Math.floorDiv(now - l(m, "date"), Store.MINUTE);
    }

    /** 0 before kick-off (or called off), 1 first half, 2 half-time, 3 second half, 4 over. */
    private int state(JsonObject m) {
        long e = elapsed(m);
        return m.has("resultCode") || e < 0 ? 0 : e < 45 ? 1 : e < 60 ? 2 : e < 105 ? 3 : 4;
    }

    private boolean running(JsonObject m) {
        int state = state(m);
        return state > 0 && state < 4;
    }

    private boolean happened(JsonObject m, int minute) {
        int state = state(m);
        long e = elapsed(m);
        return state == 4 || state > 0 && minute <= (state == 1 ? e : state == 2 ? 45 : e - 15);
    }

    /** The entries of an event list (goals, cards, subs, texts: [minute, ...]) that have happened, by index. */
    private Map<Integer, JsonArray> events(JsonObject m, String key) {
        Map<Integer, JsonArray> result = new java.util.LinkedHashMap<>();
        JsonArray list = m.has(key) ? m.getAsJsonArray(key) : new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            JsonArray e = list.get(i).getAsJsonArray();
            if (happened(m, e.get(0).getAsInt())) {
                result.put(i, e);
            }
        }
        return result;
    }

    /** {home, away}: the stored score of a finished match, else the goals that have fallen (up to half-time). */
    private int[] score(JsonObject m, boolean halftime) {
        String key = halftime ? "half" : "score";
        if (m.has(key) && state(m) == 4) {
            return new int[] {m.getAsJsonArray(key).get(0).getAsInt(), m.getAsJsonArray(key).get(1).getAsInt()};
        }
        int[] result = new int[2];
        for (JsonArray g : events(m, "goals").values()) {
            if (!halftime || g.get(0).getAsInt() <= 45) {
                result[s(player(g.get(1)), "team").equals(s(m, "home")) ? 0 : 1]++;
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- answer shapes

    private JsonObject leagueRef(JsonObject league) {
        return o("id", league.get("id"), "name", league.get("name"), "isCup", isCup(league), "fkLeagueHierarchy", id(league, "hierarchy"),
                "fkRegion", id(league, "region"), "fkTeamType", id(league, "teamType"), "region", league.get("region"),
                "teamType", league.get("teamType"));
    }

    private JsonObject leagueDetails(JsonObject league) {
        JsonObject teamType = league.getAsJsonObject("teamType"), sportsType = league.getAsJsonObject("sportsType");
        return o("id", league.get("id"), "name", league.get("name"), "region", name(league, "region"), "sportsType", name(league, "sportsType"),
                "teamType", name(league, "teamType"), "fkTeamType", id(league, "teamType"), "fkLeagueHierarchy", id(league, "hierarchy"),
                "isCup", isCup(league), "explanation", league.get("explanation"), "professionalLeague", 0, "terminated", 0,
                "league_hierarchy", league.get("hierarchy"), "sports_type", sportsType, "region_details", league.get("region"),
                "team_type", o("id", teamType.get("id"), "name", teamType.get("name"), "fkSportsType", sportsType.get("id"), "sportsType", sportsType));
    }

    private JsonObject teamRef(JsonObject team) {
        List<JsonObject> leagues = store.list("leagues", x -> Store.in(x, "teams", s(team, "id")));
        return o("id", team.get("id"), "name", team.get("name"), "shortName", team.get("shortName"), "stadium", team.get("stadium"),
                "fkTeamType", leagues.isEmpty() ? null : id(leagues.get(0), "teamType"), "leagues", arr(leagues.stream().map(this::leagueRef)));
    }

    private JsonObject playerRef(JsonObject p) {
        return o("id", p.get("id"), "firstName", p.get("firstName"), "lastName", p.get("lastName"), "nameShort", nameShort(p),
                "position", p.get("position"));
    }

    private JsonObject matchObj(JsonObject m) {
        JsonObject league = league(m), home = team(s(m, "home")), away = team(s(m, "away"));
        int state = state(m);
        long id = l(m, "id");
        List<JsonObject> players = store.list("players", p -> s(p, "team").equals(s(m, "home")) || s(p, "team").equals(s(m, "away")));
        JsonObject r = o("id", id, "fkLeague", league.get("id"), "fkSeason", m.get("season"), "league", arr(leagueRef(league)),
                "matchDay", m.get("day"), "matchDate", Store.format(l(m, "date")), "fkTeam_home", home.get("id"), "fkTeam_away", away.get("id"),
                "teamHome", home.get("name"), "teamAway", away.get("name"), "location", home.get("stadium"), "referee", m.get("referee"),
                "visitors", state == 4 ? m.get("visitors") : null, "resultCode", m.get("resultCode"),
                "teams", arr(teamRef(home), teamRef(away)), "players", arr(players.stream().map(this::playerRef)));
        int[] score = score(m, false), half = score(m, true);
        if (state == 4) {
            r.add("goalsHome", n(score[0]));
            r.add("goalsAway", n(score[1]));
            r.add("goalsHomeHalftime", n(half[0]));
            r.add("goalsAwayHalftime", n(half[1]));
        } else if (state > 0) {
            r.add("liveGoalsHome", n(score[0]));
            r.add("liveGoalsAway", n(score[1]));
        }
        JsonArray goals = new JsonArray(), cards = new JsonArray(), lineups = new JsonArray(), subs = new JsonArray();
        events(m, "goals").forEach((i, g) -> goals.add(o("id", id * 100 + i, "fkPlayer", g.get(1), "fkTeam", player(g.get(1)).get("team"),
                "fkPlayer_assist", g.size() > 2 ? g.get(2) : null, "type", 10, "minute", g.get(0), "overtime", false)));
        events(m, "cards").forEach((i, c) -> cards.add(o("id", id * 100 + 50 + i, "fkPlayer", c.get(1), "fkTeam", player(c.get(1)).get("team"),
                "minute", c.get(0), "cardType", c.get(2))));
        if (elapsed(m) >= -60 && !m.has("resultCode")) {
            players.forEach(p -> lineups.add(o("id", id * 10000 + l(p, "id"), "fkPlayer", p.get("id"), "fkTeam", p.get("team"),
                    "shirtNumber", p.get("no"), "startingLineup", l(p, "no") <= 11 ? 1 : 0)));
            events(m, "subs").forEach((i, s) -> subs.add(o("id", id * 100 + 80 + i, "fkLineup_in", id * 10000 + s.get(1).getAsLong(),
                    "fkLineup_out", id * 10000 + s.get(2).getAsLong(), "minute", s.get(0), "overtime", false)));
        }
        r.add("goals", goals);
        r.add("cards", cards);
        r.add("lineups", lineups);
        r.add("substitutions", subs);
        if (m.has("ticker")) {
            r.add("liveticker", ticker(m));
        }
        return r;
    }

    /** DSPLiveticker: the ticker's head and its entries, made from the match's events as far as they have happened. */
    private JsonObject ticker(JsonObject m) {
        int state = state(m);
        long base = l(m, "ticker") * 1000;
        JsonArray data = new JsonArray();
        JsonArray texts = m.has("texts") ? m.getAsJsonArray("texts") : new JsonArray();
        for (int i = 0; i < texts.size(); i++) {
            int minute = texts.get(i).getAsJsonArray().get(0).getAsInt();
            if (minute < 0) {
                data.add(entry(base + i, 20, null, 0, texts.get(i).getAsJsonArray().get(1).getAsString(), null));
            } else if (happened(m, minute)) {
                data.add(entry(base + i, 10, minute, null, texts.get(i).getAsJsonArray().get(1).getAsString(), null));
            }
        }
        events(m, "goals").forEach((i, g) -> {
            JsonObject p = player(g.get(1));
            JsonObject e = entry(base + 100 + i, 8, g.get(0).getAsInt(), null, "Tor für " + s(team(s(p, "team")), "name") + "! " + name(p), p);
            e.addProperty("ref", l(m, "id") * 100 + i);
            if (g.size() > 2) {
                e.addProperty("textOptional", "Vorlage: " + name(player(g.get(2))));
            }
            data.add(e);
        });
        String[] cardNames = {"", "Gelbe Karte", "Gelb-Rote Karte", "Rote Karte"};
        int[] cardEvents = {0, 5, 7, 6};
        events(m, "cards").forEach((i, c) -> data.add(entry(base + 200 + i, cardEvents[c.get(2).getAsInt()], c.get(0).getAsInt(), null,
                cardNames[c.get(2).getAsInt()] + " für " + name(player(c.get(1))), player(c.get(1)))));
        events(m, "subs").forEach((i, s) -> data.add(entry(base + 300 + i, 9, s.get(0).getAsInt(), null,
                "Wechsel: " + name(player(s.get(1))) + " kommt für " + name(player(s.get(2))), player(s.get(1)))));
        int[] score = score(m, false);
        if (state > 0) {
            data.add(entry(base + 901, 1, 0, 1, "Anpfiff", null));
        }
        if (state >= 2) {
            data.add(entry(base + 902, 2, 45, 2, "Halbzeit", null));
        }
        if (state >= 3) {
            data.add(entry(base + 903, 3, 46, 3, "Anpfiff zur zweiten Halbzeit", null));
        }
        if (state == 4) {
            data.add(entry(base + 904, 4, 90, 4, "Abpfiff, Endstand " + score[0] + ":" + score[1], null));
        }
        return o("liveTicker", o("id", m.get("ticker"), "fkMatch", m.get("id"), "matchDate", Store.format(l(m, "date")), "state", state,
                "league", leagueRef(league(m)), "user", paper.get("reporter")), "liveTickerData", data);
    }

    private static JsonObject entry(long id, int event, Integer minute, Integer state, String text, JsonObject player) {
        return o("id", id, "event", event, "minute", minute, "second", minute != null ? 0 : null,
                "state", state != null ? state : minute <= 45 ? 1 : 3, "text", text,
                "fkPlayer1", player != null ? player.get("id") : null, "fkTeam", player != null ? player.get("team") : null);
    }

    /** One row of the liveticker list (Liveticker.create). */
    private JsonObject tickerEntry(JsonObject m) {
        JsonObject league = league(m), home = team(s(m, "home")), away = team(s(m, "away"));
        int[] score = score(m, false);
        boolean started = state(m) > 0;
        return o("id", m.get("ticker"), "fkMatch", m.get("id"), "isRunning", running(m), "matchDate", Store.format(l(m, "date")),
                "stadium", home.get("stadium"), "goalsHome", started ? score[0] : null, "goalsAway", started ? score[1] : null,
                "league", o("id", league.get("id"), "name", league.get("name"), "livetickerSortOrder", league.get("tickerOrder")),
                "teamHome", o("id", home.get("id"), "name", home.get("name")), "teamAway", o("id", away.get("id"), "name", away.get("name")));
    }

    /** One row of the match calendar (Match.create). */
    private JsonObject calendarEntry(JsonObject m) {
        JsonObject league = league(m), home = team(s(m, "home")), away = team(s(m, "away"));
        int[] score = score(m, false);
        boolean started = state(m) > 0;
        return o("id", m.get("id"), "matchDate", Store.format(l(m, "date")), "location", home.get("stadium"),
                "goalsHome", started ? score[0] : null, "goalsAway", started ? score[1] : null, "fkTeam_home", home.get("id"),
                "fkTeam_away", away.get("id"), "resultCode", m.get("resultCode"), "_sortOrder", league.get("tickerOrder"),
                "league", o("id", league.get("id"), "name", league.get("name"), "fkTeamType", id(league, "teamType"), "teamType", league.get("teamType")),
                "team_home", o("name", home.get("name")), "team_away", o("name", away.get("name")));
    }

    /** DSPMatchScheduleInfo. */
    private JsonObject scheduleEntry(JsonObject m) {
        JsonObject league = league(m), home = team(s(m, "home")), away = team(s(m, "away"));
        boolean finished = state(m) == 4;
        int[] score = score(m, false), half = score(m, true);
        return o("id", m.get("id"), "fkLeague", league.get("id"), "league", leagueRef(league), "matchDay", m.get("day"),
                "matchDate", Store.format(l(m, "date")), "fkTeam_home", home.get("id"), "teamHome", home.get("name"),
                "fkTeam_away", away.get("id"), "teamAway", away.get("name"), "location", home.get("stadium"), "referee", m.get("referee"),
                "resultCode", m.get("resultCode"), "finished", finished, "visitors", finished ? m.get("visitors") : null,
                "goalsHome", finished ? score[0] : null, "goalsAway", finished ? score[1] : null,
                "goalsHomeHalftime", finished ? half[0] : null, "goalsAwayHalftime", finished ? half[1] : null);
    }

    /** The league's table of a season from its finished matches, best first; handball points as "plus:minus" unless asNumber. */
    private List<JsonObject> table(JsonObject league, String season, boolean asNumber) {
        boolean soccer = id(league, "sportsType") == 1;
        Map<String, int[]> rows = new HashMap<>(); // won, tide, lost, goals from, goals against
        Store.ids(league, "teams").forEach(t -> rows.put(t, new int[5]));
        for (JsonObject m : matches(x -> s(x, "league").equals(s(league, "id")) && s(x, "season").equals(season) && state(x) == 4)) {
            int[] score = score(m, false), home = rows.get(s(m, "home")), away = rows.get(s(m, "away"));
            int result = Integer.compare(score[0], score[1]);
            home[1 - result]++;
            away[1 + result]++;
            home[3] += score[0];
            home[4] += score[1];
            away[3] += score[1];
            away[4] += score[0];
        }
        Comparator<Map.Entry<String, int[]>> order = Comparator.comparingInt(e -> -((soccer ? 3 : 2) * e.getValue()[0] + e.getValue()[1]));
        List<Map.Entry<String, int[]>> sorted = rows.entrySet().stream()
                .sorted(order.thenComparingInt(e -> e.getValue()[4] - e.getValue()[3]).thenComparingInt(e -> -e.getValue()[3]))
                .collect(Collectors.toList());
        List<JsonObject> table = new ArrayList<>();
        for (Map.Entry<String, int[]> e : sorted) {
            int[] v = e.getValue();
            int points = (soccer ? 3 : 2) * v[0] + v[1];
            table.add(o("fkTeam", Long.parseLong(e.getKey()), "teamName", team(e.getKey()).get("name"), "fkLeague", league.get("id"),
                    "fkSeason", Long.parseLong(season), "tablePosition", table.size() + 1, "matchesWon", v[0], "matchesTide", v[1],
                    "matchesLost", v[2], "matchesRevalued", 0, "goalsFrom", v[3], "goalsAgainst", v[4], "goalDiff", v[3] - v[4],
                    "points", soccer || asNumber ? points : points + ":" + (2 * v[2] + v[1])));
        }
        return table;
    }

    private JsonArray topscorers(JsonObject league, String season, long limit) {
        Map<String, Integer> goals = new HashMap<>();
        for (JsonObject m : matches(x -> s(x, "league").equals(s(league, "id")) && s(x, "season").equals(season))) {
            events(m, "goals").values().forEach(g -> goals.merge(g.get(1).getAsString(), 1, Integer::sum));
        }
        return arr(goals.entrySet().stream().sorted(Comparator.comparingInt((Map.Entry<String, Integer> e) -> -e.getValue())
                .thenComparing(e -> s(player(new JsonPrimitive(e.getKey())), "lastName"))).limit(limit).map(e -> {
                    JsonObject p = player(new JsonPrimitive(e.getKey()));
                    return o("fkTeam", p.get("team"), "teamName", team(s(p, "team")).get("name"), "goals", e.getValue(),
                            "player", o("id", p.get("id"), "person", o("firstName", p.get("firstName"), "lastName", p.get("lastName"))));
                }));
    }

    /** The team's players with their goals, assists and appearances in the season's matches. */
    private JsonArray squad(JsonObject team, String season) {
        if (store.list("leagues", x -> Store.in(paper, "leagues", s(x, "id")) && Store.in(x, "teams", s(team, "id"))).isEmpty()) {
            return null;
        }
        List<JsonObject> played = matches(x -> s(x, "season").equals(season) && plays(x, l(team, "id")) && state(x) > 0);
        Map<String, String> countries = Map.of("de", "Deutschland", "dk", "Dänemark", "pl", "Polen", "tr", "Türkei");
        return arr(store.list("players", p -> s(p, "team").equals(s(team, "id"))).stream().map(p -> {
            String id = s(p, "id"), country = p.has("country") ? s(p, "country") : "de";
            int goals = 0, assists = 0, lineups = 0;
            for (JsonObject m : played) {
                for (JsonArray g : events(m, "goals").values()) {
                    goals += g.get(1).getAsString().equals(id) ? 1 : 0;
                    assists += g.size() > 2 && g.get(2).getAsString().equals(id) ? 1 : 0;
                }
                lineups += l(p, "no") <= 11 || events(m, "subs").values().stream().anyMatch(s -> s.get(1).getAsString().equals(id)) ? 1 : 0;
            }
            return o("fkPlayer", p.get("id"), "fkTeam", p.get("team"), "firstName", p.get("firstName"), "lastName", p.get("lastName"),
                    "nameShort", nameShort(p), "age", p.get("age"), "positionGroup", p.get("position"), "countryCode1", country,
                    "countryName1", countries.get(country), "goals", goals, "assists", assists, "countLineups", lineups);
        }));
    }

    /** Earlier meetings of the two teams, and their rows of the league's table (not for cups). */
    private JsonObject preview(JsonObject m) {
        JsonObject league = league(m);
        long home = l(m, "home"), away = l(m, "away");
        List<JsonObject> previous = matches(x -> plays(x, home) && plays(x, away) && state(x) == 4 && l(x, "date") < l(m, "date"));
        previous.sort(Comparator.comparingLong(x -> -l(x, "date")));
        List<JsonObject> statistics = isCup(league) ? new ArrayList<>() : table(league, s(m, "season"), true).stream()
                .filter(row -> l(row, "fkTeam") == home || l(row, "fkTeam") == away).collect(Collectors.toList());
        return o("previous_matches", arr(previous.stream().map(this::scheduleEntry)), "statistics", arr(statistics.stream()));
    }

    /** The article as the start page's list reads it (Article(JSONObject)). */
    private JsonObject summary(JsonObject a) {
        return o("id", a.get("id"), "headline", a.get("headline"), "subHeadline", a.get("subHeadline"), "headword", a.get("headword"),
                "teaserText", html(s(a, "teaser")), "teaser_image_url", base() + "fotos/at/full/" + s(a, "image"),
                "dateOfIssue", Store.format(l(a, "date")), "lastEdited", Store.format(l(a, "date")), "articleCategory", category(s(a, "category")));
    }

    /** DSPArticleTeaser and DSPArticleGalleries. */
    private JsonObject teaser(JsonObject a) {
        return o("id", a.get("id"), "headline", a.get("headline"), "subheadline", a.get("subHeadline"), "teaserText", html(s(a, "teaser")),
                "teaserImageKey", a.get("image"), "imageDescription", a.get("imageDescription"), "urlName", slug(s(a, "headline")),
                "articleCategory", category(s(a, "category")).get("name"), "dateOfIssue", Store.format(l(a, "date")));
    }

    /** DSPArticle, with up to three related articles (same league or category) when asked. */
    private JsonObject full(JsonObject a, boolean related) {
        long id = l(a, "id");
        JsonObject author = store.get("authors", s(a, "author"));
        JsonArray paragraphs = new JsonArray();
        a.getAsJsonArray("paragraphs").forEach(e -> {
            JsonObject p = e.getAsJsonObject();
            paragraphs.add(o("fkArticle", id, "headline", p.get("headline"), "text", html(s(p, "text")), "textPlain", p.get("text"),
                    "imageKey", p.get("image"), "imageDescription", p.get("imageDescription"), "videos", p.get("videos")));
        });
        JsonArray galleries = new JsonArray();
        if (a.has("galleries")) {
            a.getAsJsonArray("galleries").forEach(e -> galleries.add(o("imageKey", e.getAsJsonArray().get(0),
                    "imageDescription", e.getAsJsonArray().get(1), "copyright", e.getAsJsonArray().get(2))));
        }
        JsonArray eleven = new JsonArray();
        if (a.has("teamOfTheWeek")) {
            a.getAsJsonArray("teamOfTheWeek").forEach(e -> {
                JsonObject p = player(e.getAsJsonArray().get(1));
                eleven.add(o("positionName", e.getAsJsonArray().get(0), "fkPlayer", p.get("id"), "fkTeam", p.get("team"),
                        "player", o("id", p.get("id"), "person", o("firstName", p.get("firstName"), "lastName", p.get("lastName")))));
            });
        }
        JsonObject r = o("id", id, "headline", a.get("headline"), "subHeadline", a.get("subHeadline"), "headword", a.get("headword"),
                "teaserText", html(s(a, "teaser")), "teaserTextPlain", a.get("teaser"), "teaserImageKey", a.get("image"),
                "imageDescription", a.get("imageDescription"), "urlName", slug(s(a, "headline")), "dateOfIssue", Store.format(l(a, "date")),
                "lastEdited", Store.format(l(a, "date")), "renderHTMLInApp", 0, "displayAuthor", author != null ? 1 : 0,
                "featured", a.has("featured") ? a.get("featured") : new JsonPrimitive(0), "fkMatch", a.get("match"),
                "match", a.has("match") ? matchObj(match(a)) : null, "articleCategory", category(s(a, "category")),
                "user", author != null ? o("firstName", author.get("firstName"), "lastName", author.get("lastName"), "gender", author.get("gender")) : null,
                "paragraphs", paragraphs, "galleries", galleries,
                "teams", arr(Store.ids(a, "teams").stream().map(t -> o("fkTeam", Long.parseLong(t), "team", teamRef(team(t))))),
                "leagues", arr(Store.ids(a, "leagues").stream().map(l -> leagueRef(store.get("leagues", l)))),
                "teamOfTheWeekPlayers", a.has("teamOfTheWeek") ? eleven : null);
        if (related) {
            r.add("related_articles", arr(articles(x -> l(x, "id") != id && (s(x, "category").equals(s(a, "category"))
                    || Store.ids(x, "leagues").stream().anyMatch(Store.ids(a, "leagues")::contains))).stream().limit(3).map(x -> full(x, false))));
        }
        return r;
    }

    // ---------------------------------------------------------------- small helpers

    private static String html(String text) {
        return "<p>" + text.replace("[br]", "<br>").replaceAll("\\[link url=(\\S+) (?:label|text)=([^\\]]*)\\]", "<a href=\"$1\">$2</a>") + "</p>";
    }

    static String slug(String headline) {
        return headline.toLowerCase(Locale.GERMAN).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String name(JsonObject player) {
        return s(player, "firstName") + " " + s(player, "lastName");
    }

    private static String nameShort(JsonObject player) {
        return s(player, "firstName").charAt(0) + ". " + s(player, "lastName");
    }

    private static boolean isCup(JsonObject league) {
        return league.has("isCup") && league.get("isCup").getAsBoolean();
    }

    /** The id, or the name, of a nested {id, name} object. */
    private static Long id(JsonObject o, String key) {
        return l(o.getAsJsonObject(key), "id");
    }

    private static JsonElement name(JsonObject o, String key) {
        return o.getAsJsonObject(key).get("name");
    }

    private static Long l(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsLong() : null;
    }

    private static String s(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonPrimitive n(int value) {
        return new JsonPrimitive(value);
    }

    /** A JSON object of key/value pairs; a null value leaves its key out. */
    private static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement && !((JsonElement) v).isJsonNull()) {
                r.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                r.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                r.addProperty((String) kv[i], (Boolean) v);
            } else if (v != null && !(v instanceof JsonElement)) {
                r.addProperty((String) kv[i], v.toString());
            }
        }
        return r;
    }

    private static JsonArray arr(java.util.stream.Stream<? extends JsonElement> items) {
        JsonArray r = new JsonArray();
        items.forEach(r::add);
        return r;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray r = new JsonArray();
        Arrays.stream(items).forEach(r::add);
        return r;
    }
}
