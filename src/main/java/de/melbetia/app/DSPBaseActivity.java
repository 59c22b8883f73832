/*
 * Shared behaviour for the app's activities: consent-gated analytics setup, navigation to article,
 * match, team, league, liveticker and category screens, article loading with layered caching,
 * image galleries and ad slots. Notification URLs go through processURL, which parses ids from
 * known page paths and dispatches to setLeague, setMatch, setTeam, setLiveticker, loadArticle or a
 * category screen, and otherwise opens the main activity with the URL. loadArticle checks
 * in-memory caches and a local file before sending a Volley request, and switches to loadArticles
 * when the response is an array. Most navigation launches from the application's registered
 * current activity, which onResume sets and onPause and onDestroy clear. overlayView and
 * imageViewer are shared by the gallery methods, the dismiss listener and onConfigurationChanged.
 */
package de.melbetia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.stfalcon.frescoimageviewer.ImageViewer;

import de.melbetia.app.article.DSPArticleActivity;
import de.melbetia.app.article.DSPArticleCategoryActivity;
import de.melbetia.app.article.DSPArticleListActivity;
import de.melbetia.app.imageSlider.CustomImage;
import de.melbetia.app.imageSlider.ImageOverlayView;
import de.melbetia.app.league.DSPLeagueActivity;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPArticleGalleries;
import de.melbetia.app.model.DSPArticleGallery;
import de.melbetia.app.model.DSPImageGalleryItem;
import de.melbetia.app.model.DSPParagraph;
import de.melbetia.app.model.DSPTeamOfTheWeekPlayer;
import de.melbetia.app.model.DateDeserializer;
import de.melbetia.app.model.Notification;
import de.melbetia.app.team.DSPTeamActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.consentmanager.sdk.CMPConsentTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSPBaseActivity extends AppCompatActivity {

    /**
     * Null unless the consent tool reported consent for the analytics vendor in onCreate; every
     * use in this class checks for null first.
     */
    protected FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set in onCreate; holds the registered current activity and the in-memory article caches used
     * by navigation and loadArticle.
     */
    protected DSPApplication application;
    /**
     * overlayView and imageViewer exist only while a gallery is open: set in openArticleGallery,
     * cleared by the dismiss listener and onDestroy, and checked by onConfigurationChanged.
     */
    private ImageOverlayView overlayView;
    private ImageViewer imageViewer;
    /**
     * Shown while loadArticle waits for the network; cancelled on response, on error, in onPause
     * and in onDestroy.
     */
    protected Toast loadingArticleToast;
    protected CMPConsentTool consentTool;
    /**
     * Path segment placed into image URLs, e.g. baseURL + "fotos/ag/" + AG_SIZE + "/" + key;
     * AI_SIZE and AT_SIZE play the same role for "fotos/ai/" and "fotos/at/".
     */
    public static final String AG_SIZE = "default";
    public static final String AI_SIZE = "default";
    public static final String AT_SIZE = "default";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (DSPApplication) getApplicationContext();

        Context context = getApplicationContext();
        // Same preferences file the other methods read SP_KEY_SELECTED_PAPER from; the consent
        // results below are written into it.
        SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String cmpId = getResources().getString(R.string.cmp_id);
        String cmpDomain = getResources().getString(R.string.cmp_domain);
        String cmpApp = getResources().getString(R.string.cmp_app);
        // cmp_id must hold a decimal integer, otherwise Integer.parseInt throws and the activity
        // fails to create. A new consent tool instance is created on each onCreate.
        consentTool = CMPConsentTool.createInstance(
                this,
                Integer.parseInt(cmpId),
                cmpDomain,
                cmpApp,
                "DE"
        );

        // Analytics is only enabled with the vendor's consent
        if (consentTool.hasVendorConsent(this, "s26", false)) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        // Unlike the analytics check above, these two results are only persisted here, not acted
        // on in this class.
        boolean youtubeConsent = consentTool.hasVendorConsent(this, "s30", false);
        boolean dailymotionConsent = consentTool.hasVendorConsent(this, "573", true);
        String consentString = CMPConsentTool.exportCMPData(this);

        editor.putBoolean("youtube_consent", youtubeConsent);
        editor.putBoolean("dailymotion_consent", dailymotionConsent);
        editor.putString("consent_string", consentString);
        // commit writes synchronously, so the values are stored before onCreate returns.
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set the current Activity on resume
        application.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // Unregisters this activity before it leaves the foreground; navigation helpers then
        // launch from whatever activity registers next, or from their own activity when none has.
        clearReferences();
        if (loadingArticleToast != null) {
            loadingArticleToast.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        if (loadingArticleToast != null) {
            loadingArticleToast.cancel();
        }
        // Drops the gallery references so the viewer and overlay are not held after destruction.
        overlayView = null;
        imageViewer = null;
        // Resets the content user properties to the literal string "null"; skipped when analytics
        // was never created because consent was missing.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserProperty("League", "null");
            mFirebaseAnalytics.setUserProperty("Team", "null");
            mFirebaseAnalytics.setUserProperty("Match", "null");
            mFirebaseAnalytics.setUserProperty("Liveticker", "null");
            mFirebaseAnalytics.setUserProperty("Article", "null");
            mFirebaseAnalytics.setUserProperty("Category", "null");
        }
        super.onDestroy();
    }

    /**
     * Uses the runtime class's simple name, so each subclass reports its own name unless it
     * overrides this.
     */
    protected String getScreenName() {
        return this.getClass().getSimpleName();
    }

    private void clearReferences() {
        // Clear activity reference from application
        Activity currActivity = application.getCurrentActivity();
        // Clears only when the registered activity is this one, so an activity that has already
        // registered itself stays in place.
        if (this.equals(currActivity))
            application.setCurrentActivity(null);
    }

    /**
     * Fetches a JSON array of articles, caches every parsed one in the application by id and shows
     * the first; loadArticle calls this when its single-object request fails with a ParseError.
     */
    protected void loadArticles(String urlToLoad, final String title) {
        final DSPApplication application = (DSPApplication) getApplication();
        DSPJsonArrayRequest articlesRequest = new DSPJsonArrayRequest(
                Request.Method.GET,
                urlToLoad,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArr) {
                        // Null or empty arrays are ignored: nothing is shown and no message
                        // appears.
                        if (jsonArr != null && jsonArr.length() > 0) {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                            DSPArticle firstArticle = null;

                            // An element that is not a JSON object is logged and skipped; later
                            // elements still parse and may become the first article shown.
                            for (int count = 0; count < jsonArr.length(); count++) {
                                try {
                                    JSONObject jsonObject = jsonArr.getJSONObject(count);
                                    DSPArticle article = gsonBuilder.create().fromJson(jsonObject.toString(), DSPArticle.class);
                                    if (article != null) {
                                        application.putCurrentArticle(article.getId().toString(), article);
                                        if (firstArticle == null) {
                                            firstArticle = article;
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e("DSPBaseActivity", e.getMessage());
                                }
                            }

                            // Only the first successfully parsed article is opened; the others are
                            // only cached for later lookups by id.
                            if (firstArticle != null) {
                                showArticle(firstArticle, title);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        RequestQueueSingleton.getInstance(this).addToRequestQueue(articlesRequest);
    }

    /**
     * Picks the screen by article data: a match with the in-app HTML flag null or 0 opens the
     * article screen on its Spielbericht subview; flag 1 opens the mobile web page in the main
     * activity; anything else opens the article list.
     */
    protected void showArticle(DSPArticle article, String title) {
        // remember the article as currently read
        ((DSPApplication) getApplication()).currentlyReadArticles.add(article.getId().toString());

        // post to the server that the article was read
        new SendArticleReadTask(this.getApplication(), article.getId().toString())
                .execute();

        // Example: a match with renderHTMLInApp 2 fails this test and the next one, so the article
        // list is used.
        if (article.getMatch() != null && (article.getRenderHTMLInApp() == null || article.getRenderHTMLInApp() == 0)) {
            Intent intent = new Intent(this, DSPArticleActivity.class);
            intent.putExtra("article_id", article.getId().toString());
            // The match id is checked again because a match may have a null id; then the screen
            // opens without a match id or subview jump.
            if (article.getMatch() != null && article.getMatch().getId() != null) {
                intent.putExtra("match_id", article.getMatch().getId().toString());
                intent.putExtra("jump_to_subview", "Spielbericht");
            }

            // Launching through the registered current activity puts the new screen on top of
            // whatever is in front; this activity is used only when none is registered.
            if (application.getCurrentActivity() != null) {
                application.getCurrentActivity().startActivity(intent);
            } else {
                startActivity(intent);
            }
        } else if (article.getRenderHTMLInApp() != null && article.getRenderHTMLInApp() == 1) {
            Intent mainActivity = new Intent(this, DSPMainActivity.class);

            // For article 17 this gives the base URL + "mobile/artikel.page?id=17".
            String subview_url = Helper.getBaseURL(this) + "mobile/artikel.page?id=" + article.getId();
            mainActivity.putExtra("url_to_open", subview_url);
            startActivity(mainActivity);
        } else {
            Intent intent = new Intent(this, DSPArticleListActivity.class);
            intent.putExtra("article_id", article.getId().toString());
            // A blank or whitespace-only title falls back to the article category's name; with
            // neither, no title extra is set.
            if (title != null && !"".equals(title.trim())) {
                intent.putExtra("title", title);
            } else if (article.getArticleCategory() != null) {
                intent.putExtra("title", article.getArticleCategory().getName());
            }

            if (application.getCurrentActivity() != null) {
                application.getCurrentActivity().startActivity(intent);
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * Logs a select-content event, then opens the team screen. With no registered activity and
     * this one finishing, the navigation is dropped.
     */
    protected void setTeam(String teamId, String teamName) {
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, teamId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, teamId);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Team");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

        Intent intent = new Intent(this, DSPTeamActivity.class);
        intent.putExtra("team_id", teamId);
        intent.putExtra("team_name", teamName);

        if (application.getCurrentActivity() != null) {
            application.getCurrentActivity().startActivity(intent);
        } else if (!this.isFinishing()) {
            startActivity(intent);
        }
    }

    /**
     * matchDay becomes a string extra only when it is 0 or more; processURL passes -1 for no match
     * day, and null is also skipped.
     */
    protected void setLeague(String leagueId, String leagueName, String jumpToSubView, Integer matchDay) {
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, leagueId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, leagueId);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "League");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

        Intent intent = new Intent(this, DSPLeagueActivity.class);
        intent.putExtra("league_id", leagueId);
        intent.putExtra("league_name", leagueName);
        intent.putExtra("jump_to_subview", jumpToSubView);

        if (matchDay != null && matchDay > -1) {
            intent.putExtra("matchday", matchDay.toString());
        }

        if (application.getCurrentActivity() != null) {
            application.getCurrentActivity().startActivity(intent);
        } else if (!this.isFinishing()) {
            startActivity(intent);
        }
    }

    /**
     * Resolves an article from the quickest source first: memory cache by id, the cached file, the
     * URL-keyed caches when no id is given, and finally the network. Any cache hit returns before
     * a toast or request is created.
     */
    public void loadArticle(String articleId, String urlToLoad, String title) {
        final DSPApplication application = (DSPApplication) getApplication();

        if (articleId != null) {
            // 1. check if the article is already in Memory
            DSPArticle article = application.getCurrentArticle(articleId);
            if (article != null) {
                showArticle(article, title);
                return;
            }

            // 2. check if the article is saved locally
            File localFile = Helper.getArticleCacheFile(application, articleId);
            // The file is not read while the activity is finishing; control then falls through to
            // the network step.
            if (localFile.exists()) {
                if (!this.isFinishing()) {
                    JSONObject jsonObject = HttpHelper.loadArticleFromInternalStorage(localFile, articleId);
                    // An empty or unreadable file yields no article and falls through to the
                    // network request.
                    if (jsonObject != null && jsonObject.length() > 0) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                        Gson gson = gsonBuilder.create();
                        article = gson.fromJson(jsonObject.toString(), DSPArticle.class);

                        if (article != null) {
                            // Putting the file copy into the memory cache lets the next call for
                            // this id hit the first check.
                            application.putCurrentArticle(article.getId().toString(), article);
                            showArticle(article, title);
                            return;
                        }
                    }
                }
            }
        } else if (urlToLoad != null) {
            // The key is the segment after the last "/full/byurl/", e.g.
            // ".../full/byurl/my-title/rel" gives "my-title"; with no "/" after it, endPos is -1
            // and the lookup is skipped.
            if(urlToLoad.contains("/full/byurl/")) {
                final String searchStr = "/full/byurl/";
                int startPos = urlToLoad.lastIndexOf(searchStr) + searchStr.length();
                int endPos;
                if (startPos != -1) {
                    endPos = urlToLoad.indexOf("/", startPos);
                    if (endPos != -1 && startPos < endPos) {
                        String key = urlToLoad.substring(startPos, endPos);
                        DSPArticle article = application.getCurrentArticleByURL(key);
                        if (article != null) {
                            showArticle(article, title);
                            return;
                        }
                    }
                }
            } else if (urlToLoad.contains("/full/bymatch/")) {
                // The key is the tail from the last "/" inclusive, e.g. ".../full/bymatch/55"
                // gives "/55", looked up in articlesByMatch as is; the first article of a
                // non-empty collection is shown.
                final String searchStr = "/";
                int lastPos = urlToLoad.lastIndexOf(searchStr);
                if (lastPos != -1) {
                    String key = urlToLoad.substring(lastPos);
                    Collection<DSPArticle> articles = application.articlesByMatch.get(key);
                    if (articles != null && !articles.isEmpty()) {
                        showArticle(articles.iterator().next(), title);
                        return;
                    }
                }
            }
        }

        // 4. try to load the article from web
        if (!this.isFinishing()) {
            // Built with the application context and kept in a field so both callbacks, onPause
            // and onDestroy can cancel it.
            loadingArticleToast = Toast.makeText(getApplicationContext(), "Lade Artikel...", Toast.LENGTH_LONG);
            loadingArticleToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            loadingArticleToast.show();
        }

        // When an id was given but no cache matched, the request still uses urlToLoad exactly as
        // passed.
        DSPJsonObjectRequest getRequest = new DSPJsonObjectRequest(Request.Method.GET, urlToLoad, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (loadingArticleToast != null) {
                            loadingArticleToast.cancel();
                        }

                        // A non-empty object is cached by id even if the activity is finishing,
                        // but it is shown and handed to the file cache only while the activity is
                        // not finishing.
                        if (response != null && response.length() > 0) {
                            DSPArticle article = null;
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                            Gson gson = gsonBuilder.create();
                            article = gson.fromJson(response.toString(), DSPArticle.class);

                            if (article != null) {
                                application.putCurrentArticle(article.getId().toString(), article);

                                if (!isFinishing()) {
                                    showArticle(article, title);
                                    // The raw response, not the parsed article, is passed to
                                    // SaveArticleTask together with the article id.
                                    new SaveArticleTask(application, article.getId().toString()).execute(response);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors other than ParseError only cancel the toast; the user gets no article and
                // no message.
                if (loadingArticleToast != null) {
                    loadingArticleToast.cancel();
                }
                if (error instanceof ParseError) {
                    // If the server returns a ParseError (e.g. if an array is returned, but an object expected)
                    // try to load it as an array
                    loadArticles(urlToLoad, title);
                }
            }
        });
        RequestQueueSingleton.getInstance(this).addToRequestQueue(getRequest);
    }

    /**
     * jumpToSubView is attached only when non-null; the callers in this class pass "Liveticker",
     * "Spielinfo" or "Vorschau".
     */
    public void setMatch(String matchId, String jumpToSubView) {
        Intent intent = new Intent(this, DSPArticleActivity.class); // We use the ArticleActivity which shows the Spielinfo for a Match
        intent.putExtra("match_id", matchId);
        if (jumpToSubView != null) {
            intent.putExtra("jump_to_subview", jumpToSubView);
        }
        if (application.getCurrentActivity() != null) {
            application.getCurrentActivity().startActivity(intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Null notifications and blank URLs are ignored; anything else is dispatched through
     * processURL.
     */
    public void processNotification(Notification notification) {
        if(notification == null) {
            return;
        }

        // check if the notification has a URL
        String url = notification.getUrl();
        if(url != null && !"".equals(url.trim())) {
            // process the url
            processURL(url);
        }
    }

    /**
     * A null id does nothing. Otherwise the liveticker is fetched for the selected paper and its
     * match opens on the Liveticker subview.
     */
    protected void setLiveticker(Long fkLiveTicker) {
        if (fkLiveTicker != null) {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.setUserProperty("Liveticker", fkLiveTicker + "");
            }

            Context context = getApplicationContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences",
                    Context.MODE_PRIVATE);
            // Empty default when no paper is selected, so the path then has nothing between the
            // API prefix and "/app/liveticker/".
            String paperID = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");

            String urlToLoad = API.API_1_0 + paperID + "/app/liveticker/" + fkLiveTicker;

            DSPJsonObjectRequest getRequest = new DSPJsonObjectRequest(Request.Method.GET, urlToLoad, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response != null && response.length() > 0) {
                                    // Expects {"liveticker":{"liveTicker":{"fkMatch":n}}}; any
                                    // missing level ends the callback without navigating, and a
                                    // malformed value lands in the empty catch.
                                    if(response.has("liveticker")) {
                                        JSONObject responseObject = response.getJSONObject("liveticker");
                                        if(responseObject != null) {
                                            if(responseObject.has("liveTicker")) {
                                                JSONObject liveTickerData = responseObject.getJSONObject("liveTicker");
                                                if(liveTickerData != null && liveTickerData.has("fkMatch")) {
                                                    Long fkMatch = liveTickerData.getLong("fkMatch");
                                                    // A fkMatch of 0 or below means there is no match to
                                                    // open.
                                                    if(fkMatch != null && fkMatch > 0 && !isFinishing()) {
                                                        setMatch(fkMatch.toString(), "Liveticker");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            RequestQueueSingleton.getInstance(this).addToRequestQueue(getRequest);
        }
    }

    /**
     * Tests the URL against known page paths in order and takes the first that applies; ids are
     * parsed as longs, and a failed parse sets urlProcessed to false, which opens the URL in the
     * main activity instead.
     */
    public void processURL(String url) {
        boolean urlProcessed = true;
        // These are substring tests, so the first branch whose fragment occurs anywhere in the URL
        // wins.
        if(url.contains("liga/ergebnisse.page?id=")) {
            String parameter = "liga/ergebnisse.page?id=";
            int startIndex = url.lastIndexOf(parameter);
            String leagueID = url.substring(startIndex + parameter.length());
            Long fkLeague = null;
            Integer matchDay = -1;

            // Example: ".../liga/ergebnisse.page?id=12&spieltag=5" gives "12&spieltag=5", match
            // day 5 from after the last "=", and league id "12" after cutting at the last "&"; a
            // non-numeric match day stays -1.
            if(leagueID.contains("spieltag")) {
                String remainingText = leagueID.substring(leagueID.lastIndexOf("=") + 1);
                try {
                    matchDay = Integer.parseInt(remainingText);
                } catch (NumberFormatException nfe) {
                    matchDay = -1;
                }

                leagueID = leagueID.substring(0, leagueID.lastIndexOf("&"));
            }

            // Left null on a non-numeric id, which sends the URL to the fallback at the end.
            try {
                fkLeague = Long.parseLong(leagueID);
            } catch (NumberFormatException nfe) {
            }
            if (fkLeague != null) {
                setLeague(fkLeague.toString(), null, "SPIELPLAN", matchDay);
            } else {
                urlProcessed = false;
            }
        } else if(url.contains("liga/tabelle.page?id=")) {
            String parameter = "liga/tabelle.page?id=";
            int startIndex = url.lastIndexOf(parameter);
            // Everything after "id=" must be numeric; any further parameter makes the parse fail
            // and the URL falls back to the main activity.
            String leagueID = url.substring(startIndex + parameter.length());
            Long fkLeague = null;
            try {
                fkLeague = Long.parseLong(leagueID);
            } catch (NumberFormatException nfe) {
            }
            if (fkLeague != null) {
                setLeague(fkLeague.toString(), null, "TABELLE", null);
            } else {
                urlProcessed = false;
            }
        } else if(url.contains("liveticker.page")) {
            // Takes the text after the last "?id=", e.g. "liveticker.page?id=88" gives 88.
            String parameter = "?id=";
            int startIndex = url.lastIndexOf(parameter);
            String liveTickerId = url.substring(startIndex + parameter.length());
            Long fkLiveticker = null;
            try {
                fkLiveticker = Long.parseLong(liveTickerId);
            } catch (NumberFormatException nfe) {
            }
            if(fkLiveticker != null) {
                setLiveticker(fkLiveticker);
            } else {
                urlProcessed = false;
            }
        } else if(url.contains("spiel.page")) {
            String parameter = "?id=";
            int startIndex = url.lastIndexOf(parameter);
            String matchID = url.substring(startIndex + parameter.length());
            Long fkMatch = null;
            try {
                fkMatch = Long.parseLong(matchID);
            } catch (NumberFormatException nfe) {
            }
            if(fkMatch != null) {
                setMatch(fkMatch.toString(), "Spielinfo");
            } else {
                urlProcessed = false;
            }
        } else if(url.contains("spiel/form.page")) {
            String parameter = "?id=";
            int startIndex = url.lastIndexOf(parameter);
            String matchID = url.substring(startIndex + parameter.length());
            Long fkMatch = null;
            try {
                fkMatch = Long.parseLong(matchID);
            } catch (NumberFormatException nfe) {
            }
            if(fkMatch != null) {
                setMatch(fkMatch.toString(), "Vorschau");
            } else {
                urlProcessed = false;
            }
        } else if(url.contains("artikel.page")) {
            String parameter = "?id=";
            int startIndex = url.lastIndexOf(parameter);
            String articleIdStr = url.substring(startIndex + parameter.length());
            Long articleId = null;
            try {
                articleId = Long.parseLong(articleIdStr);
            } catch (NumberFormatException nfe) {
            }
            if(articleId != null) {
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences",
                        Context.MODE_PRIVATE);
                String paperID = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
                // The numeric string serves as both the cache id and a URL segment, so a cached
                // article skips the request.
                loadArticle(articleIdStr, API.API_1_1 + paperID + "/app/articles/full/" + articleIdStr + "/" + DSPApplication.RELATED_ARTICLES, null);
            } else {
                urlProcessed = false;
            }
        } else if(url.contains("artikel/")) {
            // Everything after the last "artikel/" becomes the byurl key, with a "/" added when
            // missing, e.g. "artikel/foo" gives ".../full/byurl/foo/" + RELATED_ARTICLES; the null
            // id makes loadArticle use its URL-key lookup.
            String parameter = "artikel/";

            int startIndex = url.lastIndexOf(parameter);
            String categoryNameOrURL = url.substring(startIndex + parameter.length());

            if(categoryNameOrURL != null) {
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences",
                        Context.MODE_PRIVATE);
                String paperID = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
                loadArticle(null, API.API_1_1 + paperID + "/app/articles/full/byurl/" + categoryNameOrURL + (!categoryNameOrURL.endsWith("/") ? "/" : "") + DSPApplication.RELATED_ARTICLES, null);
            } else {
                urlProcessed = false;
            }
        } else if(url.contains("mannschaft.page?id=")) {
            String parameter = "mannschaft.page?id=";
            int startIndex = url.lastIndexOf(parameter);
            String teamIdStr = url.substring(startIndex + parameter.length());
            Long teamId = null;
            try {
                teamId = Long.parseLong(teamIdStr);
            } catch (NumberFormatException nfe) {
            }
            if(teamId != null) {
                setTeam(teamId.toString(), null);
            } else {
                urlProcessed = false;
            }
        } else if(url.contains("liveticker/uebersicht.page")) {
            // If the main activity is in front it switches its own view; otherwise a main activity
            // is launched with the URL, and with no registered activity nothing happens. Either
            // way urlProcessed stays true.
            if(application.getCurrentActivity() != null && application.getCurrentActivity() instanceof DSPMainActivity) {
                DSPMainActivity mainActivity = ((DSPMainActivity) application.getCurrentActivity());
                mainActivity.showLivetickerOverview();
            } else {
                if(application.getCurrentActivity() != null) {
                    Intent mainActivity = new Intent(application.getCurrentActivity(), DSPMainActivity.class);
                    mainActivity.putExtra("url_to_open", url);
                    application.getCurrentActivity().startActivity(mainActivity);
                }
            }
        } else if(url.contains("spielkalender.page")) {
            if(application.getCurrentActivity() != null && application.getCurrentActivity() instanceof DSPMainActivity) {
                DSPMainActivity mainActivity = ((DSPMainActivity) application.getCurrentActivity());
                mainActivity.showMatchCalender();
            } else {
                if(application.getCurrentActivity() != null) {
                    Intent mainActivity = new Intent(application.getCurrentActivity(), DSPMainActivity.class);
                    mainActivity.putExtra("url_to_open", url);
                    application.getCurrentActivity().startActivity(mainActivity);
                }
            }
        } else if(url.contains("custom.page?id=")) {
            // Opens an article category by numeric id with an empty name; a non-numeric id falls
            // back to the main activity.
            String parameter = "custom.page?id=";
            int startIndex = url.lastIndexOf(parameter);
            String idStr = url.substring(startIndex + parameter.length());
            Long idLong = null;
            try {
                idLong = Long.parseLong(idStr);
            } catch (NumberFormatException nfe) {
            }
            if(idLong != null) {
                // Started from the current activity, or from this one while none is registered.
                Intent categoryActivity = new Intent(this, DSPArticleCategoryActivity.class);
                categoryActivity.putExtra("category_id", idLong.toString());
                categoryActivity.putExtra("category_name", "");
                if (application.getCurrentActivity() != null) {
                    application.getCurrentActivity().startActivity(categoryActivity);
                } else {
                    startActivity(categoryActivity);
                }
            } else {
                urlProcessed = false;
            }
        } else {
            urlProcessed = false;
        }

        // Absolute URLs starting with "http" pass through; relative ones are appended to the base
        // URL with a leading "/" removed, so "/seite.html" and "seite.html" both become base +
        // "seite.html".
        if(!urlProcessed) {
            Intent mainActivity = new Intent(this, DSPMainActivity.class);
            if(url.trim().startsWith("http")) {
                mainActivity.putExtra("url_to_open", url);
            } else {
                if(url.trim().startsWith("/")) {
                    mainActivity.putExtra("url_to_open", Helper.getBaseURL(getApplicationContext()) + url.substring(1));
                } else {
                    mainActivity.putExtra("url_to_open", Helper.getBaseURL(getApplicationContext()) + url);
                }
            }
            startActivity(mainActivity);
        }
    }

    /**
     * Fetches the gallery's item list and opens it in the image viewer at the first image.
     */
    public void openArticleGallery(DSPArticleGalleries galleries) {
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("SharedPreferences",
                Context.MODE_PRIVATE);
        String paperID = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");

        // The selected paper id appears twice in this path, once after the API prefix and once
        // before the gallery id.
        String urlToLoad = API.API_1_0 + paperID + "/articles/galleries/items/" + paperID + "/" + galleries.getId();

        DSPJsonArrayRequest jsonArrayRequest = new DSPJsonArrayRequest
                (Request.Method.GET, urlToLoad, null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray array) {
                                try {
                                    if(array != null && array.length() > 0) {
                                        String baseURL = Helper.getBaseURL(DSPBaseActivity.this);
                                        List<CustomImage> images = new ArrayList<>();
                                        GsonBuilder gsonBuilder = new GsonBuilder();
                                        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());

                                        for (int index = 0; index < array.length(); index++) {
                                            JSONObject jsonObject = array.getJSONObject(index);
                                            Gson gson = gsonBuilder.create();
                                            DSPImageGalleryItem galleryItem = gson.fromJson(jsonObject.toString(), DSPImageGalleryItem.class);
                                            // Items without an image key are skipped, so viewer
                                            // positions count only the images added.
                                            if(galleryItem != null && galleryItem.getImageKey() != null) {
                                                // For example, a key "k1" gives baseURL +
                                                // "fotos/ag/default/k1".
                                                String fullImagePath = baseURL + "fotos/ag/" + AG_SIZE + "/" + galleryItem.getImageKey();

                                                // The gallery's teaser image uses the "fotos/at/"
                                                // path instead of "fotos/ag/"; keys are compared
                                                // after trimming.
                                                if(galleries.getTeaserImageKey() != null && galleries.getTeaserImageKey().trim().equals(galleryItem.getImageKey().trim())) {
                                                    fullImagePath = baseURL + "fotos/at/" + AT_SIZE + "/" + galleryItem.getImageKey();
                                                }

                                                String description = "";
                                                if(galleryItem.getImageDescription() != null && !"".equals(galleryItem.getImageDescription().trim())) {
                                                    description = galleryItem.getImageDescription().trim();
                                                }
                                                if(galleryItem.getCopyright() != null && !"".equals(galleryItem.getCopyright().trim())) {
                                                    description += galleryItem.getCopyright().trim();
                                                }
                                                images.add(new CustomImage(fullImagePath, description));
                                            }
                                        }

                                        // An empty list or a finishing activity opens nothing;
                                        // JSON errors end in the empty catch below.
                                        if(!DSPBaseActivity.this.isFinishing() && !images.isEmpty()) {
                                            openArticleGallery(images);
                                        }

                                    }
                                } catch (JSONException jsonException) {

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    public void openArticleGallery(List<CustomImage> images) {
        openArticleGallery(images, 0);
    }

    /**
     * Builds the overlay and viewer and keeps both in fields so the close button, the dismiss
     * listener and onConfigurationChanged can reach them.
     */
    public void openArticleGallery(List<CustomImage> images, int startPosition) {
        // Allow free rotation while the gallery is shown
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        overlayView = new ImageOverlayView(this);
        // The close button calls the viewer's onDismiss; it does nothing once imageViewer has been
        // cleared.
        overlayView.setOnCloseButtonClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if(imageViewer != null) {
                    imageViewer.onDismiss();
                }
            }
        });

        // hideStatusBar(false) keeps the status bar shown; the change listener updates the overlay
        // text for each position.
        imageViewer = new ImageViewer.Builder<>(this, images)
                .setFormatter(getCustomFormatter())
                .setImageChangeListener(getImageChangeListener(images))
                .setOnDismissListener(getOnDismissListener())
                .setOverlayView(overlayView)
                .setStartPosition(startPosition)
                .hideStatusBar(false)
                .show();
    }

    /**
     * Restores portrait after the free rotation set in openArticleGallery and destroys the
     * overlay's inline ad before dropping both references.
     */
    private ImageViewer.OnDismissListener getOnDismissListener() {
        return new ImageViewer.OnDismissListener() {
            @Override
            public void onDismiss() {
                //The gallery is closed, set default orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                imageViewer = null;
                if(overlayView != null) {
                    overlayView.destroyInlineAd();
                }
                overlayView = null;
            }
        };
    }

    /**
     * The viewer gets each image's address as the string from getUrl.
     */
    private ImageViewer.Formatter<CustomImage> getCustomFormatter() {
        return new ImageViewer.Formatter<CustomImage>() {
            @Override
            public String format(CustomImage image) {
                return image.getUrl();
            }
        };
    }

    /**
     * Sets the description and a 1-based counter, e.g. position 0 of 5 shows "1/5", and reports a
     * screen named GALLERY_ plus the 0-based position.
     */
    private ImageViewer.OnImageChangeListener getImageChangeListener(final List<CustomImage> images) {
        return new ImageViewer.OnImageChangeListener() {
            @Override
            public void onImageChange(int position) {
                if(!isFinishing()) {
                    // Indexes the same list handed to the viewer, so positions match.
                    CustomImage image = images.get(position);
                    if (overlayView != null) {
                        if(image != null && image.getDescription() != null) {
                            overlayView.setDescription(image.getDescription());
                        } else {
                            overlayView.setDescription("");
                        }
                        overlayView.setCounter((position + 1) + "/" + images.size());
                    }

                    if (mFirebaseAnalytics != null) {
                        mFirebaseAnalytics.setCurrentScreen(DSPBaseActivity.this, "GALLERY_" + position, null);
                    }
                }
            }
        };
    }

    /**
     * Collects the teaser, then paragraph images, then gallery images in that order, and opens the
     * viewer at the first URL containing imageKey, or at 0 when none does.
     */
    public void onImageClicked(DSPArticle article, String imageKey) {
        // we create a list of CustomImages which can be displayed in a gallery
        List<CustomImage> images = new ArrayList<>();
        String baseURL = Helper.getBaseURL(this);

        // The teaser is added unconditionally as the first entry.
        images.add(new CustomImage(baseURL + "fotos/at/" + AT_SIZE + "/" + article.getTeaserImageKey(), article.getImageDescription()));

        // articles may be returned without a paragraphs list
        if(article.getParagraphs() != null) {
            for (DSPParagraph paragraph : article.getParagraphs()) {
                // Paragraphs with blank image keys add nothing, so only paragraphs with images
                // take positions.
                if (paragraph.getImageKey() != null && !"".equals(paragraph.getImageKey().trim())) {
                    images.add(new CustomImage(baseURL + "fotos/ai/" + AI_SIZE + "/" + paragraph.getImageKey(), paragraph.getImageDescription()));
                }
            }
        }

        if(article.getGalleries() != null) {
            for (DSPArticleGallery gallery : article.getGalleries()) {
                String fullImagePath = baseURL + "fotos/ag/" + AG_SIZE + "/" + gallery.getImageKey();

                String description = "";
                if (gallery.getImageDescription() != null && !"".equals(gallery.getImageDescription().trim())) {
                    description = gallery.getImageDescription().trim();
                }
                if (gallery.getCopyright() != null && !"".equals(gallery.getCopyright().trim())) {
                    description += gallery.getCopyright().trim();
                }
                images.add(new CustomImage(fullImagePath, description));
            }
        }

        if(!images.isEmpty()) {
            // Example: with teaser, one paragraph image and two gallery images, clicking the
            // paragraph image's key gives startIndex 1.
            int index = 0;
            int startIndex = 0;
            for (CustomImage img : images) {
                // the clicked image key is part of the image URL
                if (img.getUrl().contains(imageKey)) {
                    startIndex = index;
                    break;
                }
                index++;
            }
            // now we know the start index - open the image viewer
            openArticleGallery(images, startIndex);
        }
    }

    /**
     * While a gallery is open, hides its overlay in landscape and shows it again in portrait;
     * other orientations leave it as is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(overlayView != null && imageViewer != null && !isFinishing()) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    overlayView.setVisibility(View.VISIBLE);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    //Hides overlay
                    overlayView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds one picture per player with a description of long position name, a colon and the full
     * name, then opens the viewer at the requested player.
     */
    protected void openTeamOfTheWeekGallery(List<DSPTeamOfTheWeekPlayer> players, Long initialImagePlayerId) {
        List<CustomImage> images = new ArrayList<>();
        String baseURL = Helper.getBaseURL(this);

        for (DSPTeamOfTheWeekPlayer player : players) {
            String description = Helper.getPlayPositionNameLong(player.getPositionName()) + ": " + player.getPlayer().getPerson().getFirstName() + " " + player.getPlayer().getPerson().getLastName();
            images.add(new CustomImage(baseURL + "blocks/playerPicture.block?id=" + player.getFkPlayer() + "&type=full", description));
        }

        if(!images.isEmpty()) {
            // Example: player id 42 matches "...?id=42&type=full" but not "...?id=420&type=full"
            // because of the trailing "&"; with no match the viewer starts at 0.
            int index = 0;
            int startIndex = 0;
            for (CustomImage img : images) {
                // the player id is part of the picture URL, between "id=" and "&"
                if (img.getUrl().contains("id=" + initialImagePlayerId + "&")) {
                    startIndex = index;
                    break;
                }
                index++;
            }
            // now we know the start index - open the image viewer
            openArticleGallery(images, startIndex);
        }
    }

    /**
     * The int id is sent as a string extra, e.g. 7 becomes "7".
     */
    public void showArticleCategory(String categoryName, int categoryID) {
        Intent articleList = new Intent(this, DSPArticleCategoryActivity.class);
        articleList.putExtra("category_id", categoryID + "");
        articleList.putExtra("category_name", categoryName);
        if (application.getCurrentActivity() != null) {
            application.getCurrentActivity().startActivity(articleList);
        } else {
            startActivity(articleList);
        }
    }

    /**
     * Fills viewGroup with a medium-rectangle ad for the given ad unit. A null viewGroup does
     * nothing; a blank key or a null context hides it instead.
     */
    protected void createAd(final ViewGroup viewGroup, String adTechPlacementKey, Context context) {
        if(viewGroup == null) {
            return;
        }

        if(adTechPlacementKey == null || "".equals(adTechPlacementKey.trim()) || context == null) {
            viewGroup.setVisibility(View.GONE);
            return;
        }

        /////////////// AdManager
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching to viewGroup; it is added only after the ad request has
        // started.
        View adTechView = inflater.inflate(R.layout.adtech_container, viewGroup, false);
        RelativeLayout adContainerView = adTechView.findViewById(R.id.ad_container);

        // Create the ad view
        AdManagerAdView adview = new AdManagerAdView(context);
        AdSize adSize = AdSize.MEDIUM_RECTANGLE;
        adview.setAdSizes(adSize);

        adview.setAdUnitId(adTechPlacementKey);
        adContainerView.addView(adview);

        // Show the container once an ad is loaded, hide it on failure
        adview.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // viewGroup is not made visible up front, so it appears only once an ad arrives; a
                // failure hides it even if it was visible before.
                if (viewGroup.getVisibility() != View.VISIBLE) {
                    viewGroup.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                viewGroup.setVisibility(View.GONE);
            }
        });

        AdManagerAdRequest.Builder adRequest = new AdManagerAdRequest.Builder();
        adview.loadAd(adRequest.build());
        viewGroup.addView(adTechView);
        ///////////// AdManager - END
    }
}
