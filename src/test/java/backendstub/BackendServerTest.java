package backendstub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.Helper;
import de.melbetia.app.HttpHelper;
import de.melbetia.app.model.API;
import de.melbetia.app.model.Article;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPArticleGalleries;
import de.melbetia.app.model.DSPArticleTeaser;
import de.melbetia.app.model.DSPHandballTablePlacement;
import de.melbetia.app.model.DSPImageGalleryItem;
import de.melbetia.app.model.DSPLeagueDetailsData;
import de.melbetia.app.model.DSPLeagueTopscorer;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPMatchScheduleInfo;
import de.melbetia.app.model.DSPSeason;
import de.melbetia.app.model.DSPSoccerTablePlacement;
import de.melbetia.app.model.DSPSquad;
import de.melbetia.app.model.DSPTeam;
import de.melbetia.app.model.DSPVideo;
import de.melbetia.app.model.DateDeserializer;
import de.melbetia.app.model.Liveticker;
import de.melbetia.app.model.Match;
import de.melbetia.app.model.Notification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every path the app builds, answered by the backend stand-in with its sample data (paper 261) and
 * parsed the way the app parses it: Gson with DateDeserializer for the DSP models, the hand
 * parsers of Article, Liveticker, Match and Notification, org.json keys for the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {

    private static BackendServer server;
    private static String v10, v11, backend;
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();

    @BeforeClass
    public static void start() throws Exception {
        server = BackendServer.start(0, null);
        // The paths after the app's base, as API and Helper.getBackendURL build them.
        v10 = server.getBaseUrl() + API.API_1_0.substring(API.BASE.length()) + "261/";
        v11 = server.getBaseUrl() + API.API_1_1.substring(API.BASE.length()) + "261/";
        backend = server.getBaseUrl() + Helper.getBackendURL(RuntimeEnvironment.getApplication()).substring(API.BASE.length());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static String get(String url) {
        String body = HttpHelper.GET(url, "Basic x");
        assertNotNull(url, body);
        return body;
    }

    private <T> List<T> list(JSONArray array, Class<T> type) throws Exception {
        List<T> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(gson.fromJson(array.getJSONObject(i).toString(), type));
        }
        assertFalse(type.getSimpleName(), result.isEmpty());
        return result;
    }

    private <T> T one(String url, Class<T> type) {
        return gson.fromJson(get(url), type);
    }

    @Test
    public void everyRestPathAnswersInTheShapeTheAppParses() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
        String today = day.format(new Date());

        JSONArray start = new JSONObject(get(v10 + "app/articles/261/" + day.format(new Date(System.currentTimeMillis() - 30 * 86400000L))))
                .getJSONArray("articles");
        assertEquals(14, start.length());
        for (int i = 0; i < start.length(); i++) {
            assertTrue(Article.isValid(start.getJSONObject(i)));
            Article article = new Article(start.getJSONObject(i));
            assertNotNull(article.getId());
            assertNotNull(article.getDateOfIssue());
            assertTrue(article.getTeaser_image_url().contains("/full/"));
        }
        for (String id : get(v10 + "articles/featured/261").replace("[", "").replace("]", "").split(",")) {
            assertNotNull(getArticle(Long.parseLong(id.trim())).getId());
        }
        for (DSPVideo video : list(new JSONArray(get(v10 + "videos/261/10")), DSPVideo.class)) {
            assertNotNull(video.getId());
        }
        for (DSPArticleGalleries gallery : list(new JSONArray(get(v10 + "articles/galleries/261/10")), DSPArticleGalleries.class)) {
            for (DSPImageGalleryItem item : list(new JSONArray(get(v10 + "articles/galleries/items/261/" + gallery.getId())), DSPImageGalleryItem.class)) {
                assertNotNull(item.getImageKey());
            }
        }

        // Today: a running ticker and matches in the calendar, whatever the day.
        JSONArray tickers = new JSONArray(get(v10 + "liveticker/261/" + today + "/-7/14"));
        boolean running = false;
        for (int i = 0; i < tickers.length(); i++) {
            Liveticker ticker = Liveticker.create(tickers.getJSONObject(i));
            running |= ticker.isRunning() && Helper.sameDay(ticker.getDate(), new Date());
            assertNotNull(ticker.getFkMatch());
        }
        assertTrue(running);
        JSONArray calendar = new JSONArray(get(v10 + "matchcalendar/261/" + today));
        List<Match> matches = new ArrayList<>();
        for (int i = 0; i < calendar.length(); i++) {
            matches.add(Match.create(calendar.getJSONObject(i)));
        }
        Collections.sort(matches);
        assertTrue(matches.size() >= 3);

        list(new JSONObject(get(v10 + "app/articles/category/261/3321/20")).getJSONArray("articles_by_category"), DSPArticleTeaser.class);
        assertTrue(list(new JSONObject(get(v10 + "app/league/articles/261/2/20")).getJSONArray("articles"), DSPArticle.class).size() > 5);
        list(new JSONObject(get(v10 + "app/team/articles/261/101/20")).getJSONArray("articles"), DSPArticle.class);
        for (DSPSquad member : list(new JSONArray(get(v10 + "app/team/squad/261/101/30")), DSPSquad.class)) {
            assertNotNull(member.getFkPlayer());
            assertNotNull(member.getPositionGroup());
        }
        DSPTeam team = gson.fromJson(new JSONObject(get(v10 + "app/team/101")).getJSONObject("team").toString(), DSPTeam.class);
        assertEquals(Long.valueOf(2), team.getLeague().getId());
        assertEquals(Long.valueOf(187), team.getCup().getId());
        list(new JSONObject(get(v10 + "table/2")).getJSONArray("table"), DSPSoccerTablePlacement.class);
        assertTrue(list(new JSONObject(get(v10 + "table/182")).getJSONArray("table"), DSPHandballTablePlacement.class)
                .get(0).getPointsAsString().contains(":"));
        for (DSPLeagueTopscorer scorer : list(new JSONObject(get(v10 + "app/league/topscorers/261/2/30/20")).getJSONArray("topscorers"), DSPLeagueTopscorer.class)) {
            assertNotNull(scorer.getPlayer().getPerson().getLastName());
        }
        assertEquals(Long.valueOf(30), gson.fromJson(new JSONObject(get(v10 + "app/season/current/261")).getJSONObject("season").toString(), DSPSeason.class).getId());
        for (DSPLeagueDetailsData league : list(new JSONObject(get(v10 + "league/details/261")).getJSONArray("leagues"), DSPLeagueDetailsData.class)) {
            assertNotNull(league.getSportsType());
            assertNotNull(league.getLeague_hierarchy().getSortOrder());
        }
        JSONObject config = new JSONObject(get(v10 + "appconfig/261")).getJSONArray("app_config").getJSONObject(0);
        assertEquals("STARTPAGE_SECTIONS", config.getString("key"));
        JSONArray sections = new JSONArray(config.getString("value").replaceAll("\\\\", ""));
        for (int i = 0; i < sections.length(); i++) {
            sections.getJSONObject(i).getString("title");
            sections.getJSONObject(i).getInt("numberOfRows");
        }
        assertTrue(new JSONObject(get(v10 + "app/articles/dateOfIssue/max/261")).getLong("dateOfIssue") > 0);
        new JSONObject(get(v10 + "app/articles/readcounter/3001"));
        new JSONObject(get(v10 + "app/liveticker/readcounter/7005/1/1"));
        assertEquals(413, new JSONObject(get(v10 + "app/liveticker/7005")).getJSONObject("liveticker").getJSONObject("liveTicker").getLong("fkMatch"));

        DSPMatch live = one(v10 + "app/match/413", DSPMatch.class);
        assertTrue(live.isLivetickerRunning());
        assertTrue(live.hasLivetickerGoals());
        assertNotNull(live.getPlayer(live.getGoals().get(0).getFkPlayer()));
        assertEquals(live.getLiveGoalsHome() + live.getLiveGoalsAway(), live.getGoals().size());
        DSPMatch over = one(v10 + "app/match/412", DSPMatch.class);
        assertEquals(3, (int) over.getGoalsHome());
        assertEquals(3, over.getResultAfterGoal(over.getGoals().get(2).getId())[0] + over.getResultAfterGoal(over.getGoals().get(2).getId())[1]);

        DSPArticle report = one(v11 + "app/articles/full/3002/1", DSPArticle.class);
        assertEquals(Long.valueOf(414), report.getMatch().getId());
        assertFalse(report.getRelated_articles().isEmpty());
        assertNotNull(one(v11 + "app/articles/full/byurl/" + report.getUrlName() + "/1", DSPArticle.class).getId());
        list(new JSONArray(get(v11 + "app/articles/full/bymatch/261/414")), DSPArticle.class);
        for (DSPMatchScheduleInfo info : list(new JSONObject(get(v11 + "matches/2/30")).getJSONArray("matches"), DSPMatchScheduleInfo.class)) {
            assertNotNull(info.getMatchDay());
            assertNotNull(info.getMatchDate());
        }
        // Paper 261 is no handball paper, so the app reads every preview's statistics as soccer rows.
        for (String match : new String[] {"413", "507"}) {
            JSONObject preview = new JSONObject(get(v11 + "app/match/preview/" + match));
            list(preview.getJSONArray("statistics"), DSPSoccerTablePlacement.class);
        }
        list(new JSONObject(get(v11 + "app/match/preview/413")).getJSONArray("previous_matches"), DSPMatchScheduleInfo.class);
    }

    private DSPArticle getArticle(long id) {
        return one(v11 + "app/articles/full/" + id + "/1", DSPArticle.class);
    }

    @Test
    public void backendActionsKeepWhatTheAppPosts() throws Exception {
        JSONObject data = new JSONObject(get(backend + "?action=getpaperleaguesandteams&paperID=261"));
        JSONObject leagues = data.getJSONObject("leagues");
        for (int i = 0; i < leagues.length(); i++) {
            JSONObject league = leagues.getJSONObject("" + i);
            boolean cup = !"false".equalsIgnoreCase(league.getString("isCup"));
            assertEquals(league.getString("leagueId").equals("187"), cup);
            assertTrue(Long.valueOf(data.getJSONObject(league.getString("leagueId")).getJSONObject("0").getString("teamId")) > 0);
        }
        assertEquals("3321", data.getJSONObject("categories").getJSONObject("0").getString("categoryId"));

        JSONObject token = post("{'action':'updatetoken','device':'token-a','paperID':'261','fkPushDevice':'','fkUser':''}");
        String device = token.getString("fkPushDevice");
        assertEquals(1, token.getInt("dataVersion"));
        JSONObject stored = post("{'action':'storesettings','paperID':'261','device':'token-a','fkPushDevice':'" + device + "',"
                + "'data':{'LEAGUES182':{'leagueID':'182','all':'0','news':'1','results':'0','ticker':'0'}}}");
        assertEquals("OK", stored.getString("result"));
        assertEquals(device, stored.getString("fkPushDevice"));
        // The device now hears only of handball news and of notifications without league or category.
        JSONObject notifications = new JSONObject(get(backend + "?action=getnotifications&paperID=261&fkPushDevice=" + device));
        List<String> ids = new ArrayList<>();
        for (Iterator<String> keys = notifications.keys(); keys.hasNext(); ) {
            Notification notification = new Notification(notifications.getJSONObject(keys.next()));
            assertNotNull(notification.getSeen());
            assertNotNull(notification.getDate());
            ids.add(notification.getIdString());
        }
        Collections.sort(ids);
        assertEquals("[9005, 9007]", ids.toString());
        assertEquals(7, new JSONObject(get(backend + "?action=getnotifications&paperID=261")).length());

        String login = "'paperID':'261','device':'token-a','fkPushDevice':'" + device + "','user':'leser@portal-nord.example','nickname':''";
        assertEquals("E-Mail-Adresse oder Passwort falsch.", post("{'action':'usercheck','password':'falsch'," + login + "}").getString("result"));
        JSONObject user = post("{'action':'usercheck','password':'geheim123'," + login + "}");
        assertEquals("901", user.getString("fkUser"));
        assertEquals(device, user.getString("fkPushDevice"));
        assertEquals("901", post("{'action':'updatetoken','device':'token-a','paperID':'261','fkPushDevice':'" + device + "'}").getString("fkUser"));
        assertEquals("OK", post("{'action':'logoutuser','device':'token-a','paperID':'261'}").getString("result"));
        assertFalse(post("{'action':'updatetoken','device':'token-a','paperID':'261','fkPushDevice':'" + device + "'}").has("fkUser"));

        JSONObject created = post("{'action':'newuser','password':'pw12345','user':'neu@portal-nord.example','nickname':'Neu','paperID':'261'}");
        assertEquals("OK", created.getString("result"));
        assertTrue(Long.parseLong(created.getString("fkUser")) > 901);
        assertFalse(created.has("fkPushDevice"));
        assertEquals("Diese E-Mail-Adresse ist bereits registriert.",
                post("{'action':'newuser','password':'x','user':'neu@portal-nord.example','paperID':'261'}").getString("result"));
        assertNull(HttpHelper.GET(backend + "?action=getpaperleaguesandteams&paperID=999", "Basic x"));
    }

    private JSONObject post(String body) throws Exception {
        String answer = HttpHelper.POST(new JSONObject(body), backend, "Basic x");
        assertNotNull(body, answer);
        return new JSONObject(answer);
    }
}
