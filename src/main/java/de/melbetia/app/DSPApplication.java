/*
 * Holds the app-wide in-memory state of one process: public maps and sets of articles, matches,
 * leagues, teams and cached request results that other classes use directly or through the getters
 * here. Several getters fall back to JSON cache files on a miss, parse them, and store the result
 * so later calls come from memory. onCreate runs once per process and sets up Fresco and the
 * request queue, resets saved list scroll positions, and starts background tasks for the season,
 * leagues, app config, cache cleanup and preloading as preferences require. clearData, called on
 * low memory, empties a subset of the maps.
 */
package de.melbetia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;

import de.melbetia.app.listViews.DSPBaseAdapterEntryItem;
import de.melbetia.app.listViews.DSPBaseAdapterItem;
import de.melbetia.app.listViews.DSPBaseAdapterSectionHeaderItem;
import de.melbetia.app.listViews.DSPBaseAdapterTextRowItem;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPArticleGalleries;
import de.melbetia.app.model.DSPArticleTeaser;
import de.melbetia.app.model.DSPLeagueDetailsData;
import de.melbetia.app.model.DSPLeagueTopscorer;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPMatchScheduleInfo;
import de.melbetia.app.model.DSPSquad;
import de.melbetia.app.model.DSPTeam;
import de.melbetia.app.model.DSPVideo;
import de.melbetia.app.model.DateDeserializer;
import de.melbetia.app.model.Match;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSPApplication extends Application {

    @SuppressWarnings("unused")
    private static final String TAG = DSPApplication.class.getSimpleName();
    /**
     * One minute in milliseconds: 1000 × 60 = 60,000.
     */
    public static final long ARTICLE_SWIPE_TO_REFRESH_INTERVAL = 1000 * 60;
    public static final Integer RELATED_ARTICLES = 1;
    /**
     * 2,500 milliseconds, i.e. two and a half seconds.
     */
    public static final long CLICK_TIME_INTERVAL = 2500;
    public static final long SPORTSTYPE_SOCCER_ID = 1;
    public static final long SPORTSTYPE_HANDBALL_ID = 4;
    public static final long PRELOAD_ARTICLES_MAX = 4;
    public static final long PRELOAD_CURRENT_ARTICLES_MAX_AGE = 5;
    /**
     * Number of days onCreate adds to the current time to schedule the next deletion of the cache
     * folders; a first start on day N stores day N+3 at the same clock time.
     */
    public static final int CLEAR_CACHE_INTERVAL = 3;
    /**
     * Folder names handed to DeleteCacheFilesTask in onCreate once the stored cleanup time has
     * passed.
     */
    public static final String[] FOLDERS = { "articles", "matches", "liveticker_requests", "matchCalendar" };
    public static final Set<String> HANDBALL_PAPERS = new HashSet<>(Arrays.asList("311", "1001"));

    /**
     * Values are typed Object; on a miss getMatchCalendarRequestValue fills an entry with a List
     * of adapter items read from the cache file. A key mapped to null counts as a miss.
     */
    public Map<String, Object> matchCalendarRequests = new HashMap<>();
    /**
     * Filled on a miss by getLivetickerRequestValue with the JSONArray read from the cache file.
     */
    public Map<String, Object> livetickerRequests = new HashMap<>();
    public Date lastMatchCalendarDate = null;
    public Integer teaserListScrollPosition = null;
    /**
     * A ConcurrentHashMap, so its views can be iterated while other threads add articles without a
     * ConcurrentModificationException; iteration order is not defined.
     */
    public Map<String, DSPArticle> currentArticles = new ConcurrentHashMap<>();
    public Map<String, Collection<DSPArticle>> articlesByMatch = new HashMap<>();
    public Map<String, List<DSPArticle>> leagueArticles = new HashMap<>();
    public Map<String, List<DSPLeagueTopscorer>> leagueTopscorers = new HashMap<>();
    public Map<String, List<DSPArticle>> teamArticles = new HashMap<>();
    public Map<String, List<DSPTablePlacement>> leagueTables = new HashMap<>();
    public Map<String, DSPLeagueDetailsData> leagues = new HashMap<>();
    public Map<String, DSPTeam> teams = new HashMap<>();
    public Map<String, Map<String, Object>> matchPreviews = new HashMap<>();
    /**
     * Emptied by clearData, unlike visitedMatches, which nothing here clears; getVisitedMatch
     * therefore still answers for matches seen earlier in the process after a low-memory clear.
     */
    private Map<String, DSPMatch> currentMatches = new HashMap<>();
    private Map<String, DSPMatch> visitedMatches = new HashMap<>();
    /**
     * Article ids, as strings, that getRelatedArticles excludes; clearData leaves this set alone,
     * so read state lasts for the process lifetime.
     */
    public Set<String> currentlyReadArticles = new HashSet<>();
    public Map<String, Map<Integer, List<DSPMatchScheduleInfo>>> leagueSchedules = new HashMap<>();
    public Map<String, List<DSPArticleTeaser>> categoryArticles = new HashMap<>();
    public Map<String, List<DSPSquad>> teamSquads = new HashMap<>();
    /**
     * Match id to cache-file modification time in milliseconds, recorded by loadMatchFromFile.
     */
    public Map<String, Long> lastMatchRefresh = new HashMap<>();
    /**
     * These TreeSets use natural ordering, so their elements must be mutually comparable, and
     * elements whose compareTo returns 0 are kept only once.
     */
    public Set<String> featuredArticles = new TreeSet<>();
    public Map<String, Boolean> customBannerAvailable = new HashMap<>();
    public Map<String, Long> lastLivetickerFetches = new HashMap<>();
    public Set<DSPArticleGalleries> articleGalleries = new TreeSet<>();
    public Set<DSPVideo> videos = new TreeSet<>();
    public Map<String, String> matchTournamentNames = new HashMap<>();
    public Set<String> readLivetickers = new TreeSet<>();

    /**
     * Holds a strong reference to whatever activity a caller last set; it stays until replaced.
     */
    private Activity currentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Fresco has to be initialized before any Fresco drawee view is inflated, which is why it
        // comes first in the process.
        Fresco.initialize(this);

        //Init request queue singleton
        RequestQueueSingleton.getInstance(this);

        // Every preference read and write in onCreate goes through this one file and the single
        // editor created from it.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);

        @SuppressWarnings("unused")
        String selPaper = prefs.getString("SP_KEY_SELECTED_PAPER", "");

        String fkPushDevice = prefs.getString("fkPushDevice", "");

        //If the device id has been set in the preferences set it as the firebase user id
        if(!Helper.isEmpty(fkPushDevice)) {
            // Only reached when a non-empty push device id is stored; otherwise the analytics user
            // id is left as it is.
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
            if(analytics != null) {
                analytics.setUserId(fkPushDevice);
            }
        }

        // Each list's index and top are set to -1 on every process start, so a position saved
        // during an earlier process is discarded.
        SharedPreferences.Editor editor = prefs.edit();

        //Reset scroll position
        editor.putInt("LIVETICKER_LISTVIEW_INDEX", -1);
        editor.putInt("LIVETICKER_LISTVIEW_TOP", -1);

        //Reset scroll position
        editor.putInt("TEASER_LISTVIEW_INDEX", -1);
        editor.putInt("TEASER_LISTVIEW_TOP", -1);

        //Reset scroll position
        editor.putInt("MATCHCAL_LISTVIEW_INDEX", -1);
        editor.putInt("MATCHCAL_LISTVIEW_TOP", -1);

        // commit writes synchronously and blocks until the file is written; its boolean result is
        // ignored.
        editor.commit();

        //Check if the current season needs to be loaded
        Long currentSeasonId = prefs.getLong("SP_KEY_CURRENT_SEASON_ID", -1L);
        // The season is loaded when no id is stored (-1) or when the loadSeason flag is true.
        boolean forceSeasonsDownload = prefs.getBoolean("loadSeason", false);

        if(currentSeasonId == -1L || forceSeasonsDownload == true) {
            //Current season has not been loaded yet, check if it is available in strings.xml
            if (currentSeasonId == -1L) {
                // Only on the -1 path is the CURRENT_SEASON string resource tried as a preset.
                // Example: a resource value of "15" parses to 15, which is greater than -1 and is
                // saved; a blank or non-numeric value is skipped and the stored id stays -1.
                String strCurrentSeason = getResources().getString(R.string.CURRENT_SEASON);

                if(strCurrentSeason != null && ! "".equalsIgnoreCase(strCurrentSeason.trim())) {
                    try {
                        Long lCurrentSeason = Long.parseLong(strCurrentSeason);

                        // Zero passes this check; only negative values are rejected.
                        if(lCurrentSeason > -1) {
                            //Save pre-configured seasonid
                            editor.putLong("SP_KEY_CURRENT_SEASON_ID", lCurrentSeason);
                            editor.commit();
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }

            //Load the current season
            LoadSeasonTask loadSeasonTask = new LoadSeasonTask(this);
            // Started on both paths, whether or not a preset season id was saved above.
            loadSeasonTask.execute();
        }

        //First load leagues from cache
        JSONArray leagues = HttpHelper.load(getApplicationContext(), HttpHelper.getLeaguesFileName(getApplicationContext()));

        //Check if the leagues need to be reloaded
        boolean forceLeagueDownload = prefs.getBoolean("loadLeagues", false);

        //If the leagues are not available in cache load them
        if (leagues != null && leagues.length() != 0 && forceLeagueDownload == false) {
            // The cached leagues array is used only when it is non-null, non-empty and the
            // loadLeagues flag is false; otherwise the else branch downloads them with
            // LoadLeaguesTask.
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());

            // Declared outside the loop so the log message in the inner catch can report the
            // failing index.
            int i = 0;

            try {
                // A JSONException from getJSONObject ends the loop through the outer catch without
                // logging, keeping the leagues already stored.
                for (; i < leagues.length(); ++i) {
                    JSONObject leagueObj = leagues.getJSONObject(i);

                    // Per-entry catch: a league that fails to parse is logged to Crashlytics and
                    // skipped, and the loop goes on with the next index.
                    try {
                        DSPLeagueDetailsData league = gsonBuilder.create().fromJson(leagueObj.toString(), DSPLeagueDetailsData.class);

                        if (league != null) {
                            // Keyed by the league id's string form; a later entry with the same id
                            // replaces the earlier one.
                            this.leagues.put(league.getId().toString(), league);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().log("Error loading league exception " + e.toString());

                        if(leagueObj != null) {
                            FirebaseCrashlytics.getInstance().log("Error loading league " + leagueObj.toString());
                        } else {
                            FirebaseCrashlytics.getInstance().log("Error loading league at index " + i);
                        }
                    }
                }
            } catch (JSONException e) {
            }
        } else {
            LoadLeaguesTask loadLeagueTask = new LoadLeaguesTask(this);
            loadLeagueTask.execute();
        }

        //Check if the app config needs to be reloaded
        boolean forceAppConfigDownload = prefs.getBoolean("SP_KEY_loadAppConfig", false);

        if(forceAppConfigDownload == true) {
            // Unlike seasons and leagues, the app config has no cached path here and is fetched
            // only when the flag is set.
            LoadAppConfigTask loadAppConfigTask = new LoadAppConfigTask(this);
            loadAppConfigTask.execute();
        }

        // -1 means no cleanup time has been stored yet.
        Long cleanupCachedArticlesTime = prefs.getLong("SP_KEY_CLEANUP_CACHED_ARTICLES", -1L);

        //Check if the cache cleanup has been set to the calculated timestamp
        if(cleanupCachedArticlesTime == -1L) {
            //Calculate the timestamp when the cache files need to be deleted (X days in the future)
            Calendar cal = Calendar.getInstance();
            // First start: the cleanup time becomes now plus CLEAR_CACHE_INTERVAL days and nothing
            // is deleted. Calendar rolls over month ends, so adding three days near the end of a
            // month lands in the next month.
            Date d = new Date();
            cal.setTime(d);

            cal.add(Calendar.DAY_OF_MONTH, CLEAR_CACHE_INTERVAL);
            //Save the timestamp in preferences
            editor.putLong("SP_KEY_CLEANUP_CACHED_ARTICLES", cal.getTimeInMillis());
            editor.commit();
        } else if(cleanupCachedArticlesTime < System.currentTimeMillis()) {
            //If the timestamp is in the past cleanup the cache files
            DeleteCacheFilesTask deleteChacheFilesTask = new DeleteCacheFilesTask(this);

            // Runs only on a later start whose stored time has passed; the stored time itself is
            // not changed here.
            deleteChacheFilesTask.execute(FOLDERS);
        }

        // Preloading starts only when no article is held in memory yet.
        if(this.currentArticles.isEmpty()) {
            //Preload data when no articles are held yet
            PreloadDataTask preloadDataTask = new PreloadDataTask(this);
            preloadDataTask.execute();
        }
    }

    //region "Setter and Getter"
    public void putMatchCalendarRequestValue(String key, Object value) {
        // Overwrites any value for the key; no file is written here.
        this.matchCalendarRequests.put(key, value);
    }

    /**
     * Memory first, then the cache file. A file result is stored only when non-null, so a key with
     * no usable file reads the disk again on every call.
     */
    public Object getMatchCalendarRequestValue(String key) {
        Object value = this.matchCalendarRequests.get(key);

        if(value == null) {
            List<DSPBaseAdapterItem> listItemsFromFile = this.loadMatchCalendarRequestFromFile(key);

            if(listItemsFromFile != null) {
                this.matchCalendarRequests.put(key, listItemsFromFile);
                value = listItemsFromFile;
            }
        }

        return value;
    }

    public void putLivetickerRequestValue(String key, Object value) {
        this.livetickerRequests.put(key, value);
    }

    /**
     * Same lookup order as getMatchCalendarRequestValue, but the file holds a JSONArray that is
     * returned and stored as is.
     */
    public Object getLivetickerRequestValue(String key) {
        Object value = this.livetickerRequests.get(key);

        if(value == null) {
            JSONArray data = this.loadLivetickerRequestFromFile(key);

            if(data != null) {
                this.livetickerRequests.put(key, data);
                value = data;
            }
        }

        return value;
    }

    /**
     * value must be non-null because its related list is read. Each related article is also stored
     * under its own id string, replacing any entry with that id, so getCurrentArticle finds it
     * directly.
     */
    public void putCurrentArticle(String key, DSPArticle value) {
        this.currentArticles.put(key, value);

        if(value.getRelated_articles() != null) {
            for(DSPArticle related_article : value.getRelated_articles()) {
                this.currentArticles.put(related_article.getId().toString(), related_article);
            }
        }
    }

    public DSPArticle getCurrentArticle(String key) {
        return this.currentArticles.get(key);
    }

    /**
     * Linear scan over a snapshot copy of the values; the comparison is trimmed and
     * case-insensitive, so " My-Url " equals "my-url". url must be non-null once any article has a
     * url name. With several matches the map's first one wins; null means none.
     */
    public DSPArticle getCurrentArticleByURL(String url) {
        for(DSPArticle article : new ArrayList<>(this.currentArticles.values())) {
            if(article.getUrlName() != null && article.getUrlName().trim().equalsIgnoreCase(url.trim())) {
                return article;
            }
        }

        return null;
    }

    /**
     * Writes to both maps so the match stays reachable through getVisitedMatch after clearData
     * empties currentMatches.
     */
    public void putCurrentMatch(String key, DSPMatch value) {
        this.currentMatches.put(key, value);
        this.visitedMatches.put(key, value);
    }

    /**
     * On a miss the match is read from its cache file, which also records the file time in
     * lastMatchRefresh, and put into both maps; a missing or empty file gives null.
     */
    public DSPMatch getCurrentMatch(String key) {
        DSPMatch match = this.currentMatches.get(key);

        if(match == null) {
            match = this.loadMatchFromFile(key);

            if(match != null) {
                this.currentMatches.put(key, match);
                this.visitedMatches.put(key, match);
            }
        }

        return match;
    }

    public DSPMatch getVisitedMatch(String key) {
        return this.visitedMatches.get(key);
    }

    public Date getLastMatchCalendarDate() {
        return lastMatchCalendarDate;
    }

    public void setLastMatchCalendarDate(Date lastMatchCalendarDate) {
        this.lastMatchCalendarDate = lastMatchCalendarDate;
    }

    public Integer getTeaserListScrollPosition() {
        return teaserListScrollPosition;
    }

    public void setTeaserListScrollPosition(Integer teaserListScrollPosition) {
        this.teaserListScrollPosition = teaserListScrollPosition;
    }

    public void markArticleRead(String articleId) {
        this.currentlyReadArticles.add(articleId);
    }

    public boolean isArticleRead(String articleId) {
        return this.currentlyReadArticles.contains(articleId);
    }

    /**
     * Returns null when either id is null, and an empty list when the league has no loaded
     * schedule. Otherwise every round is scanned and each entry where the team plays home or away
     * is kept, in the stored map's iteration order. Example: fkTeam 7 keeps home 7 against away 3
     * and home 2 against away 7, and skips home 2 against away 3.
     */
    public List<DSPMatchScheduleInfo> geTeamSchedule(Long fkLeague, Long fkTeam) {
        if(fkLeague == null || fkTeam == null) {
            return null;
        } else {
            List<DSPMatchScheduleInfo> teamSchedule = new ArrayList<>();

            if(this.leagueSchedules != null) {
                Map<Integer, List<DSPMatchScheduleInfo>> leagueSchedule = this.leagueSchedules.get(fkLeague.toString());

                if (leagueSchedule != null) {
                    Iterator<List<DSPMatchScheduleInfo>> rounds = leagueSchedule.values().iterator();

                    while (rounds.hasNext() == true) {
                        for (DSPMatchScheduleInfo matchInfo : rounds.next()) {
                            if (fkTeam.equals(matchInfo.getFkTeam_home()) == true || fkTeam.equals(matchInfo.getFkTeam_away()) == true) {
                                teamSchedule.add(matchInfo);
                            }
                        }
                    }
                }
            }

            return teamSchedule;
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * First keeps every qualifying entry of the article's own related list, with no cap, then
     * fills up to size from currentArticles. An entry qualifies when it has a non-blank teaser image key,
     * is not already in the list, is not the article itself and is not marked read.
     */
    public List<DSPArticle> getRelatedArticles(DSPArticle article, int size) {
        // The own-list phase has no cap, so the result can exceed size: with size 2 and three
        // qualifying own related articles, all three are returned and the second phase is skipped.
        // With size 4 and one own entry, up to three more come from currentArticles.
        List<DSPArticle> relatedArticles = new ArrayList<>();

        //Check if there are related articles set in the article itself
        if(article != null && article.getRelated_articles() != null) {
            for(DSPArticle relatedArticle : article.getRelated_articles()) {
                //Only use articles containing an image and ignore the current article
                if(relatedArticle.getTeaserImageKey() != null && relatedArticle.getTeaserImageKey().trim().length() > 0
                        && relatedArticles.contains(relatedArticle) == false
                        && relatedArticle.getId().equals(article.getId()) == false
                        && this.currentlyReadArticles.contains(relatedArticle.getId().toString()) == false) {

                    relatedArticles.add(relatedArticle);
                }
            }
        }

        // article must be non-null once this phase runs, since its id is compared for each entry.
        // Duplicates are detected with DSPArticle.equals, and candidates follow the map's
        // undefined iteration order.
        if(this.currentArticles != null && relatedArticles.size() < size) {
            //Add articles from the preloaded hashmap
            for(DSPArticle currentArticle : this.currentArticles.values()) {
                //Only use articles containing an image and ignore the current article
                if(currentArticle.getTeaserImageKey() != null && currentArticle.getTeaserImageKey().trim().length() > 0
                        && relatedArticles.contains(currentArticle) == false && currentArticle.getId().equals(article.getId()) == false
                        && this.currentlyReadArticles.contains(currentArticle.getId().toString()) == false) {

                    relatedArticles.add(currentArticle);
                }

                //Limit the number of related articles
                if(relatedArticles.size() == size) {
                    // Checked after each candidate, added or not, so the loop ends as soon as the
                    // list reaches size; with size 0 this phase never starts because 0 < 0 is
                    // false.
                    break;
                }
            }
        }

        return relatedArticles;
    }
    //endregion

    @Override
    public void onLowMemory() {
        // App caches are dropped before the superclass and Glide release their own memory.
        this.clearData();
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only Glide's memory is trimmed at each level; the app's maps are kept until onLowMemory.
        Glide.get(this).trimMemory(level);
    }

    /**
     * Leaves visitedMatches, leagues, teams, matchPreviews, read-article ids and the other maps
     * untouched; cleared maps whose getters have a file fallback refill from the cache files on
     * the next lookup.
     */
    public void clearData() {
        this.matchCalendarRequests.clear();
        this.livetickerRequests.clear();
        this.currentArticles.clear();
        this.leagueArticles.clear();
        this.leagueTopscorers.clear();
        this.teamArticles.clear();
        this.leagueTables.clear();
        this.currentMatches.clear();
        this.leagueSchedules.clear();
        this.categoryArticles.clear();
    }

    //region "Data load methods"
    public DSPMatch loadMatchFromFile(String matchId) {
        // Returns null when the file is missing or holds an empty object.
        DSPMatch match = null;

        File cacheFile = Helper.getMatchCacheFile(this, matchId);

        if(cacheFile.exists()) {
            JSONObject json_data = HttpHelper.loadArticleFromInternalStorage(cacheFile, matchId);

            if (json_data != null && json_data.length() > 0) {
                // File.lastModified reports milliseconds since the epoch and 0 when it cannot be
                // read, so the recorded value is never negative.
                long lastModified = cacheFile.lastModified();

                if(lastModified > -1) {
                    this.lastMatchRefresh.put(matchId, lastModified);
                }

                //Parse the match JSON for an easier handling
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());

                // Gson throws JsonSyntaxException on malformed JSON and it is not caught here, so
                // a damaged cache file's error reaches the caller.
                match = gsonBuilder.create().fromJson(json_data.toString(), DSPMatch.class);
            }
        }

        return match;
    }

    /**
     * Returns null when no cache file exists for the url; otherwise whatever the helper returns.
     */
    public JSONArray loadLivetickerRequestFromFile(String url) {
        JSONArray jsonData = null;

        File cacheFile = Helper.getLivetickerRequestCacheFile(this, url);

        if(cacheFile.exists()) {
            jsonData = HttpHelper.loadJSONArrayFromInternalStorage(cacheFile, url);
        }

        return jsonData;
    }

    /**
     * tag is both the cache key and a date string shown in the empty-day row. Returns null when
     * the file is missing, empty or fails to parse as JSON; otherwise a list of section headers
     * and match entries.
     */
    public List<DSPBaseAdapterItem> loadMatchCalendarRequestFromFile(String tag) {
        List<DSPBaseAdapterItem> items = null;
        List<Match> matches = null;
        File cacheFile = Helper.getMatchCalendarCacheFile(this, tag);

        if(cacheFile.exists()) {
            JSONArray jsonData = HttpHelper.loadJSONArrayFromInternalStorage(cacheFile, tag);

            if(jsonData != null && jsonData.length() > 0) {
                try {
                    matches = new ArrayList<Match>();

                    for(int i = 0; i < jsonData.length(); ++i) {
                        // Entries for which Match.create returns null are dropped.
                        Match match = Match.create(jsonData.getJSONObject(i));

                        if(match != null) {
                            matches.add(match);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed element discards everything parsed so far, not just that
                    // element.
                    return null;
                }

                // Reached with an empty list only when every entry was dropped, which yields the
                // single no-matches row below.
                if(matches != null && matches.isEmpty() == false) {
                    //Determine if the name of the team should be added to the name of the league
                    String strDisplayTeamTypes = getResources().getString(R.string.MATCHCAL_DISPLAY_TEAM_TYPES);
                    // Team-type suffixes are controlled by the MATCHCAL_DISPLAY_TEAM_TYPES string
                    // resource; only "true", trimmed and in any case, turns them on.
                    boolean displayTeamTypes = false;

                    if(strDisplayTeamTypes != null && "true".equalsIgnoreCase(strDisplayTeamTypes.trim()) == true) {
                        displayTeamTypes = true;
                    }

                    Long currentLeagueId = null;
                    String categoryName = null;

                    // Uses Match's natural order; the headers below only group consecutive
                    // matches, so this sort decides how leagues are grouped.
                    Collections.sort(matches);

                    items = new ArrayList<>();

                    for(int j = 0; j < matches.size(); ++j) {
                        Match match = matches.get(j);
                        categoryName = match.getLeagueName();
                        Long newLeagueId = match.getFkLeague();

                        if(displayTeamTypes == true) {
                            // A team type of "Unbekannt" in any case is not appended; league
                            // "Bezirksliga" with team type "A-Jugend" becomes "Bezirksliga
                            // (A-Jugend)".
                            if(match.getTeamTypeName() != null && "Unbekannt".equalsIgnoreCase(match.getTeamTypeName().trim()) == false) {
                                categoryName += " (" + match.getTeamTypeName() + ")";
                            }
                        }

                        //Add a section header whenever the league changes
                        if (j == 0) {
                            // A header comes before the first match and whenever the league id
                            // differs from the previous match's. Example: league ids A, A, B, A
                            // give header A, two matches, header B, one match, header A, one
                            // match.
                            items.add(new DSPBaseAdapterSectionHeaderItem(categoryName, match.getFkLeague(), true));
                            currentLeagueId = newLeagueId;
                        } else if (currentLeagueId == null || false == currentLeagueId.equals(newLeagueId)) {
                            // If the previous league id is null, this branch adds a header before
                            // every following match, even when its league id is null too.
                            items.add(new DSPBaseAdapterSectionHeaderItem(categoryName, match.getFkLeague(), true));
                            currentLeagueId = newLeagueId;
                        }

                        items.add(new DSPBaseAdapterEntryItem(match));
                    }
                } else {
                    // German locale, day.month.year with two-digit day and month.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                    items = new ArrayList<>();
                    items.add(new DSPBaseAdapterTextRowItem("Keine Spiele am " + sdf.format(Helper.parseDateString(tag)), -14L));
                }
            }
        }

        return items;
    }

    /**
     * Returns an empty list, never null; a missing file or empty array gives no articles, and a
     * JSONException stops reading while keeping the articles parsed before it.
     */
    public List<DSPArticle> loadLeagueArticles(String fkLeague) {
        List<DSPArticle> articles = new ArrayList<>();

        File cacheFile = Helper.getLeagueArtilesCacheFile(this, fkLeague);

        if(cacheFile.exists()) {
            JSONArray jsonData = HttpHelper.loadJSONArrayFromInternalStorage(cacheFile, fkLeague);

            if(jsonData != null && jsonData.length() > 0) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());

                try {
                    for(int i = 0; i < jsonData.length(); ++i) {
                        JSONObject articleOBj = jsonData.getJSONObject(i);

                        DSPArticle article = gsonBuilder.create().fromJson(articleOBj.toString(), DSPArticle.class);

                        //Add article only if it has been parsed correctly
                        if(article != null) {
                            articles.add(article);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }

        return articles;
    }

    //Fetches the league related articles from memory or the cache file
    public List<DSPArticle> getLeagueArticles(String fkLeaguePaper) {
        // Only a non-empty result is stored, so a league with no cached articles reads its file
        // again on each call; the returned list may be empty but is not null.
        List<DSPArticle> leagueArticles = this.leagueArticles.get(fkLeaguePaper);

        if(leagueArticles == null) {
            //Load articles from cache file
            leagueArticles = this.loadLeagueArticles(fkLeaguePaper);

            if(leagueArticles != null && leagueArticles.isEmpty() == false) {
                this.leagueArticles.put(fkLeaguePaper, leagueArticles);
            }
        }

        return leagueArticles;
    }

    //Method to get the date of the last league article fetch
    public long getLastLeagueArticlesFetch(String fkLeaguePaper) {
        // Returns -1 when the file is missing or its array is empty; the whole file is read and
        // parsed to check that its array is non-empty.
        long lastLeagueArticlesFetch = -1;

        File cacheFile = Helper.getLeagueArtilesCacheFile(this, fkLeaguePaper);

        if(cacheFile.exists()) {
            JSONArray jsonData = HttpHelper.loadJSONArrayFromInternalStorage(cacheFile, fkLeaguePaper);

            if(jsonData != null && jsonData.length() > 0) {
                lastLeagueArticlesFetch = cacheFile.lastModified();
            }
        }

        return lastLeagueArticlesFetch;
    }
    //endregion
}
