/*
 * Shows one match, and optionally its article, as a header with score, league line and team logos
 * above six swipeable tabs. onCreate reads match_id, article_id and jump_to_subview from the
 * intent, builds the pager and tabs only for a non-empty match_id, fills the header from the
 * application's cached match and may move to the liveticker tab. onResume decides from the cached
 * refresh time and match state whether loadMatch runs; loadMatch fetches the JSON, caches it in
 * the application, redraws the header through fillHeader and sends a local broadcast. A local
 * receiver registered in onCreate and removed in onDestroy redraws only the score when a
 * live-result broadcast for this match arrives.
 */
package de.melbetia.app.article;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPJsonObjectRequest;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.LoadTeamSquadTask;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.SaveMatchTask;
import de.melbetia.app.league.DSPLeagueActivity;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPGoal;
import de.melbetia.app.model.DSPLeague;
import de.melbetia.app.model.DSPLeagueData;
import de.melbetia.app.model.DSPLivetickerData;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPSquad;
import de.melbetia.app.model.DSPTeam;
import de.melbetia.app.model.DateDeserializer;
import de.melbetia.app.team.DSPTeamActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One screen per match; the tab positions used by fragmentOrder, the tab titles, getIndex and the
 * hard-coded index 3 for the liveticker must all agree.
 */
public class DSPArticleActivity extends DSPBaseActivity {

    /**
     * Latest match object for this screen, replaced from the application cache in onCreate,
     * onResume and the receiver, and from the server in loadMatch; stays null until one of them
     * finds a match.
     */
    private DSPMatch dspMatch = null;
    /**
     * Taken from the intent; when it is null or blank, no pager, tabs, header, share handler or
     * loading is set up, and the receiver's action string is still built from it.
     */
    private String match_id;
    private String article_id;
    /**
     * Tab name requested by the caller; while it is set, onPageSelected skips its screen logging
     * once and then clears it, so only later page changes are logged.
     */
    private String jump_to_subview = null;
    /**
     * Shown while loadMatch waits for the server and cancelled by the response listener, the error
     * listener and onDestroy, so it never outlives the request or the screen.
     */
    private Toast loadingToast;
    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver broadcastReceiver;

    private ViewPager mPager;
    private MatchInfoPagerAdapter mPagerAdapter;
    private TabLayout tabLayout;

    /**
     * Declaration order differs from tab order (LINEUP is declared before LIVETICKER but shown
     * after it); positions come from fragmentOrder, and name() of these values ends up in the
     * analytics screen name.
     */
    public enum MATCH_VIEW_TYPE {NEWS, INFO, PREVIEW, LINEUP, LIVETICKER, PICTURES};

    /**
     * Maps pager position to tab content: 0 NEWS, 1 INFO, 2 PREVIEW, 3 LIVETICKER, 4 LINEUP, 5
     * PICTURES; it stays empty without a match id, which makes the adapter report zero pages.
     */
    private List<MATCH_VIEW_TYPE> fragmentOrder = new ArrayList<>();
    private Map<MATCH_VIEW_TYPE, String> typeToString = new HashMap<>();

    private final boolean animateTabChange = false;
    /**
     * Values are milliseconds; getMatchRefreshIntervalByMatchState picks one of these three and
     * onResume compares it to the time since the last successful load.
     */
    private final long INTERVAL_SHORT = 60000L; // refresh once every minute
    private final long INTERVAL_LONG = 300000L; // refresh once every 5 minutes
    private final long INTERVAL_UNTIL_RESTART = 28800000L; // refresh once every 8 hours

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dsp_article_activity);


        // Back arrow behaves exactly like the system back key.
        final ImageButton backButton = findViewById(R.id.articleBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // CLEAR_TOP closes the screens stacked above an existing main activity in this task
        // instead of adding another main activity on top.
        final FloatingActionButton floatingHomeButton = findViewById(R.id.floatingHomeButton);
        floatingHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DSPArticleActivity.this, DSPMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });


        // Either extra may be missing; a screen opened for an article alone has article_id but no
        // match_id.
        match_id = getIntent().getStringExtra("match_id");
        article_id = getIntent().getStringExtra("article_id");

        //Analytics
        if(mFirebaseAnalytics!= null) {
            // User properties are set even to null; a SELECT_CONTENT event is logged once per id
            // that is present, with the id used as both item id and item name.
            mFirebaseAnalytics.setUserProperty("Article", article_id);
            mFirebaseAnalytics.setUserProperty("Match", match_id);
            if(match_id != null) {
                Bundle bundleEvent = new Bundle();
                bundleEvent.putString(FirebaseAnalytics.Param.ITEM_ID, match_id);
                bundleEvent.putString(FirebaseAnalytics.Param.ITEM_NAME, match_id);
                bundleEvent.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Match");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleEvent);
            }
            if(article_id != null) {
                Bundle bundleEvent = new Bundle();
                bundleEvent.putString(FirebaseAnalytics.Param.ITEM_ID, article_id);
                bundleEvent.putString(FirebaseAnalytics.Param.ITEM_NAME, article_id);
                bundleEvent.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Article");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleEvent);
            }
        }

        // Read before the pager exists so getIndex can translate it into a start position below.
        jump_to_subview = getIntent().getStringExtra("jump_to_subview");

        // All tab and header setup lives inside this check; with no match id only the back, home
        // and receiver wiring below take effect.
        if(match_id != null && !match_id.isEmpty()) {
            // This order must match the tab titles added below and the indices returned by
            // getIndex.
            fragmentOrder.add(MATCH_VIEW_TYPE.NEWS);
            fragmentOrder.add(MATCH_VIEW_TYPE.INFO);
            fragmentOrder.add(MATCH_VIEW_TYPE.PREVIEW);
            fragmentOrder.add(MATCH_VIEW_TYPE.LIVETICKER);
            fragmentOrder.add(MATCH_VIEW_TYPE.LINEUP);
            fragmentOrder.add(MATCH_VIEW_TYPE.PICTURES);

            // Instantiate a ViewPager and a PagerAdapter.
            mPager = findViewById(R.id.matcch_fragment_pager);
            // The adapter reads fragmentOrder lazily, so the list has to be filled before the
            // pager asks for its first page.
            mPagerAdapter = new MatchInfoPagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            tabLayout = findViewById(R.id.tabs);
            // Six titles in the same order as fragmentOrder; getIndex matches these same words to
            // find a start tab.
            tabLayout.addTab(tabLayout.newTab().setText("Spielbericht"));
            tabLayout.addTab(tabLayout.newTab().setText("Spielinfo"));
            tabLayout.addTab(tabLayout.newTab().setText("Vorschau"));
            tabLayout.addTab(tabLayout.newTab().setText("Liveticker"));
            tabLayout.addTab(tabLayout.newTab().setText("Aufstellungen"));
            tabLayout.addTab(tabLayout.newTab().setText("Bilder"));

            //keep the pager and the tabs in sync
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // Swiping changes the page first and then selects the matching tab; selecting an
                // already selected tab only reaches onTabReselected, which is empty, so the two
                // listeners do not trigger each other endlessly.
                @Override
                public void onPageSelected(int position) {
                    // The screen is logged only once no jump is pending, so the first page change
                    // caused by a requested jump is not logged.
                    if(mFirebaseAnalytics != null) {
                        if(position < fragmentOrder.size()) {
                            if(Helper.isEmpty(jump_to_subview)) {
                                mFirebaseAnalytics.setCurrentScreen(DSPArticleActivity.this, getScreenName(), null);
                            }
                        }
                    }

                    jump_to_subview = null;
                    // Tabs and pages are both six, so every valid page position has a tab.
                    tabLayout.getTabAt(position).select();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tapping a tab scrolls the pager smoothly to the same index; positions
                    // outside 0 to 5 are ignored.
                    switch (tab.getPosition()) {
                        case 0:
                            mPager.setCurrentItem(0, true);
                            break;
                        case 1:
                            mPager.setCurrentItem(1, true);
                            break;
                        case 2:
                            mPager.setCurrentItem(2, true);
                            break;
                        case 3:
                            mPager.setCurrentItem(3, true);
                            break;
                        case 4:
                            mPager.setCurrentItem(4, true);
                            break;
                        case 5:
                            mPager.setCurrentItem(5, true);
                            break;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // getIndex returns -1 for a missing, blank or unknown name, for example " liveticker"
            // is trimmed and matched case-insensitively to 3.
            final int jumpToIndex = getIndex(jump_to_subview);
            if(jumpToIndex > -1) {
                // Posted with a 100 ms delay so the jump runs after onCreate has returned and the
                // pager is attached, not inside onCreate itself.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPager.setCurrentItem(jumpToIndex, false);
                    }
                }, 100);

            }

            // Only the in-memory cache is read here; network loading is left to onResume, which
            // runs right after onCreate.
            DSPApplication application = (DSPApplication) getApplication();
            dspMatch = application.getCurrentMatch(match_id);

            // With a cached match the header is drawn immediately instead of waiting for the
            // server.
            if(dspMatch != null) {
                fillHeader(dspMatch);
                // A running liveticker overrides the start page only when no tab was requested or
                // Vorschau (2) or Liveticker (3) was; explicit jumps to 0, 1, 4 or 5 are kept.
                if (jumpToIndex == -1 || jumpToIndex == 2 || jumpToIndex == 3) {
                    if (dspMatch.isLivetickerRunning()) {
                        // Posted after the jump above with the same delay, so it runs second and
                        // wins; for jumpToIndex 2 the pager goes to 2 and then to 3.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPager.setCurrentItem(3, false);
                            }
                        }, 100);
                    }
                }
            }
            else {
                // Without a current match, a previously visited match is only used to choose the
                // liveticker tab; the header is not filled from it.
                DSPMatch visitedMatch = application.getVisitedMatch(match_id);
                if(visitedMatch != null) {
                    if ((jumpToIndex == -1 || jumpToIndex == 2 || jumpToIndex == 3) && visitedMatch.isLivetickerRunning()) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPager.setCurrentItem(3, false);
                            }
                        }, 100);
                    }
                }
            }

            // Shares a link to the article when an article id is present, otherwise to the match;
            // nothing happens when the needed object is not in the application cache.
            ImageButton shareButton = findViewById(R.id.articleShareButton);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DSPApplication application = (DSPApplication) getApplication();

                    // The paper name goes into the share subject and is an empty string when the
                    // preference was never saved.
                    SharedPreferences pref = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                    String paper_name = pref.getString("SP_KEY_PAPER_NAME", "");

                    // A blank article id counts as missing, so whitespace-only ids fall back to
                    // sharing the match.
                    if(article_id == null || "".equals(article_id.trim())) {
                        if(match_id != null && !"".equals(match_id.trim())) {
                            DSPMatch dspMatch = application.getCurrentMatch(match_id);
                            if(dspMatch != null) {

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, Helper.getShareSubject(dspMatch, paper_name));
                                // The shared text is the base URL plus the match page path and id,
                                // e.g. base + "mobile/spiel.page?id=" + 4711.
                                sendIntent.putExtra(Intent.EXTRA_TEXT, Helper.getBaseURL(application) + "mobile/spiel.page?id=" + dspMatch.getId());
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, "Senden an..."));
                            }
                        }
                    }
                    else {
                        DSPArticle dspArticle = application.getCurrentArticle(article_id);
                        if(dspArticle != null) {

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Neuer Spielbericht auf " + paper_name + ": " + dspArticle.getHeadline());
                            // Article links use the article page path with the article's own id,
                            // and the subject carries the paper name and the headline.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, Helper.getBaseURL(application) + "mobile/artikel.page?id=" + dspArticle.getId());
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, "Senden an..."));
                        }
                    }
                }
            });

        }


        // Updates only the score view when a live-result broadcast for this match arrives,
        // re-reading the match from the application cache rather than from the intent.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is compared ignoring case and the match_id extra must also equal this
                // screen's id, so broadcasts for other matches are dropped.
                if (intent.getAction() != null && ("match_live_result_updated_" + match_id).equalsIgnoreCase(intent.getAction())) {
                    String receivedMatchID = intent.getStringExtra("match_id");
                    if(receivedMatchID != null && receivedMatchID.equals(match_id)) {
                        dspMatch = ((DSPApplication) getApplication()).getCurrentMatch(receivedMatchID);

                        TextView resultView = findViewById(R.id.result);
                        // Final data (either goal count or a result code) or a missing match shows
                        // a white result; it starts as ":" and keeps that when only one goal count
                        // is present and no result code exists.
                        if (dspMatch == null || dspMatch.getGoalsHome() != null || dspMatch.getGoalsAway() != null || dspMatch.getResultCode() != null) {
                            resultView.setTextColor(Color.WHITE);
                            resultView.setText(":");
                            if(dspMatch != null) {
                                Integer goalHome = dspMatch.getGoalsHome();
                                Integer goalAway = dspMatch.getGoalsAway();
                                if(goalHome != null && goalAway != null) {
                                    // Scores under ten on both sides get spaces, e.g. "2 : 1",
                                    // while any two-digit side is written compactly, e.g. "10:2".
                                    if(goalHome < 10 && goalAway < 10) {
                                        resultView.setText("" + goalHome + " : " + goalAway);
                                    }
                                    else {
                                        resultView.setText("" + goalHome + ":" + goalAway);
                                    }
                                }
                                else {
                                    Integer resultCode = dspMatch.getResultCode();
                                    if(resultCode != null) {
                                        // With no goal counts the result code is turned into text
                                        // by Helper.getResultCodeText.
                                        resultView.setText(Helper.getResultCodeText(resultCode));
                                    }
                                }
                            }
                        }
                        else if(dspMatch.getLiveticker() != null && dspMatch.getLiveticker().getLiveTicker() != null && dspMatch.getLiveticker().getLiveTicker().getState() != null && dspMatch.getLiveticker().getLiveTicker().getState() > 0 && dspMatch.getLiveticker().getLiveTicker().getState() != 4) {
                            // Reached only for a match with no final data whose liveticker state
                            // is above zero and not 4; any other state leaves the result view
                            // unchanged.
                            int homeGoals = 0;
                            int awayGoals = 0;

                            // Goal events from the liveticker take priority; each GOAL event is
                            // counted for the home or away team by team id, e.g. events home,
                            // away, home give 2 : 1.
                            if(dspMatch.hasLivetickerGoals()) {
                                for(DSPLivetickerData livetickerData : dspMatch.getLiveticker().getLiveTickerData()) {
                                    if(DSPLivetickerData.GOAL.equals(livetickerData.getEvent())) {
                                        if(livetickerData.getFkTeam() != null) {
                                            if(livetickerData.getFkTeam().equals(dspMatch.getFkTeam_home())) {
                                                homeGoals++;
                                            }
                                            else if(livetickerData.getFkTeam().equals(dspMatch.getFkTeam_away())) {
                                                awayGoals++;
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                // Without liveticker goals, the match's live goal fields are used,
                                // then the nested match's live fields, then the goals list counted
                                // per team; if all are missing the score stays 0 : 0.
                                if(dspMatch.getLiveGoalsHome() != null && dspMatch.getLiveGoalsAway() != null) {
                                    homeGoals = dspMatch.getLiveGoalsHome();
                                    awayGoals = dspMatch.getLiveGoalsAway();
                                }
                                else if(dspMatch.getMatch() != null && dspMatch.getMatch().getLiveGoalsHome() != null && dspMatch.getMatch().getLiveGoalsAway() != null) {
                                    homeGoals = dspMatch.getMatch().getLiveGoalsHome();
                                    awayGoals = dspMatch.getMatch().getLiveGoalsAway();
                                }
                                else if(dspMatch.getGoals() != null && !dspMatch.getGoals().isEmpty()) {
                                    for(DSPGoal goal : dspMatch.getGoals()) {
                                        if(goal.getFkTeam() != null) {
                                            if(goal.getFkTeam().equals(dspMatch.getFkTeam_home())) {
                                                homeGoals++;
                                            }
                                            else if(goal.getFkTeam().equals(dspMatch.getFkTeam_away())) {
                                                awayGoals++;
                                            }
                                        }
                                    }
                                }
                            }
                            // Red marks a live, unfinished score, as opposed to the white final
                            // result.
                            resultView.setTextColor(Color.RED);
                            if(homeGoals < 10 && awayGoals < 10)
                                resultView.setText("" + homeGoals + " : " + awayGoals);
                            else
                                resultView.setText("" + homeGoals + ":" + awayGoals);
                        }
                    }
                }
            }
        };
        // Only this match's action is registered, and LocalBroadcastManager delivers only
        // broadcasts sent inside this app process.
        IntentFilter filter = new IntentFilter("match_live_result_updated_" + match_id);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Fetches the match from the server, caches and persists it, redraws the header and optionally
     * moves to jumpToIndex; -1 keeps the current page.
     */
    private void loadMatch(final String fkMatch, final int jumpToIndex) {

        SharedPreferences pref = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        // The selected paper id from shared preferences forms part of the API path, giving API_1_0
        // + paper_id + "/app/match/" + fkMatch.
        String paper_id = pref.getString("SP_KEY_SELECTED_PAPER", "");

        String url = API.API_1_0 + paper_id + "/app/match/" + fkMatch;
        // No toast is shown when the activity is already finishing, but the request is still sent.
        if(!isFinishing()) {
            if(application != null) {
                loadingToast = Toast.makeText(application, "Lade...", Toast.LENGTH_LONG);
                loadingToast.setGravity(Gravity.CENTER, 0,0);
                loadingToast.show();
            }
        }

        DSPJsonObjectRequest jsonObjectRequest = new DSPJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cancelled first so the toast disappears for every response, including empty
                // ones.
                if(loadingToast != null)
                    loadingToast.cancel();

                // A null or empty JSON response is ignored, leaving lastMatchRefresh unchanged, so
                // onResume will try again next time its conditions hold.
                if(response != null && response.length() > 0) {
                    // This timestamp is what onResume later subtracts from the current time to
                    // decide whether the match is due for another load.
                    application.lastMatchRefresh.put(fkMatch, System.currentTimeMillis());

                    // Dates in the response are parsed by DateDeserializer; all other fields use
                    // Gson's default mapping onto DSPMatch.
                    GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer());
                    final Gson gson = gsonBuilder.create();
                    dspMatch = gson.fromJson(response.toString(), DSPMatch.class);
                    if(dspMatch != null) {
                        // Stored in the application cache so the receiver, onResume and the share
                        // button read this same object back through getCurrentMatch.
                        application.putCurrentMatch(fkMatch, dspMatch);
                        fillHeader(dspMatch);
                        if (jumpToIndex > -1) {
                            // The jump runs only after fresh data is in place; mPager exists here
                            // because loadMatch is called only for a non-empty match id.
                            mPager.setCurrentItem(jumpToIndex, false);
                        }

                        if (dspMatch.getTeams() != null) {
                            for (DSPTeam team : dspMatch.getTeams()) {
                                // Squads are cached in the application by team id as a string; a
                                // load is started only for teams whose squad is missing or empty.
                                final List<DSPSquad> squad = application.teamSquads.get(team.getId().toString());
                                if(squad == null || squad.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new LoadTeamSquadTask(application, team).execute();
                                        }
                                    });
                                }
                            }
                        }

                        // Announces fresh data under an action named after this match id, carrying
                        // the id as an extra.
                        Intent intent = new Intent("match_data_loaded_" + fkMatch);
                        intent.putExtra("match_id", fkMatch);
                        LocalBroadcastManager.getInstance(DSPArticleActivity.this).sendBroadcast(intent);

                        SaveMatchTask saveMatchTask = new SaveMatchTask(application, fkMatch);
                        // The raw JSON response, not the parsed object, is handed to
                        // SaveMatchTask.
                        saveMatchTask.execute(response);

                        if(mFirebaseAnalytics != null) {
                            if(dspMatch != null && dspMatch.getLiveticker() != null && dspMatch.getLiveticker().getLiveTicker() != null) {
                                // The liveticker id is recorded as a user property whenever the
                                // loaded match carries a liveticker.
                                mFirebaseAnalytics.setUserProperty("Liveticker", "" + dspMatch.getLiveticker().getLiveTicker().getId());
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the toast is cleared; lastMatchRefresh is not touched, so the
                // next onResume decides again whether to load.
                if(loadingToast != null)
                    loadingToast.cancel();
            }

        });

        // Add the request to the RequestQueue.
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

    }

    @Override
    public void onDestroy() {
        // Clears any pending jump request before the screen is torn down.
        this.jump_to_subview = null;
        if(match_id != null && !"".equals(match_id.trim())) {
            DSPMatch dspMatch = ((DSPApplication) getApplication()).getCurrentMatch(match_id);
            if(dspMatch != null) {
                if(dspMatch.getGoalsHome() == null && dspMatch.getGoalsAway() == null && dspMatch.getResultCode() == null) {
                    if(dspMatch.getLiveticker() != null) {
                    }
                }
            }
        }
        if(loadingToast != null)
            loadingToast.cancel();

        // Balances the registration in onCreate so the receiver does not keep this destroyed
        // activity reachable.
        if(broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(match_id != null && !"".equals(match_id.trim())) {
            DSPMatch dspMatch = ((DSPApplication) getApplication()).getCurrentMatch(match_id);
            if(dspMatch != null) {
                if(dspMatch.getGoalsHome() == null && dspMatch.getGoalsAway() == null && dspMatch.getResultCode() == null) {
                    if(dspMatch.getLiveticker() != null) {
                    }
                }
            }
        }
    }

    /**
     * Redraws the header from the cache and then reloads only when the match is due: cached and
     * refreshed before, after its state-based interval; cached but never refreshed, when its date
     * lies within the last 7 days or next 48 hours or is unknown; not cached or no application
     * object, always.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(match_id != null && !"".equals(match_id.trim())) {
            DSPApplication application = (DSPApplication) getApplication();
            if(application != null) {
                dspMatch = application.getCurrentMatch(match_id);
                if (dspMatch != null) {

                    // The cached state is shown first, so the screen has content while any reload
                    // is running.
                    fillHeader(dspMatch);

                    Long lastRefresh = application.lastMatchRefresh.get(match_id);
                    if (lastRefresh != null) {
                        //refresh in an interval that depends on the match state
                        long refreshInterval = getMatchRefreshIntervalByMatchState(dspMatch);

                        // Example: a match with a liveticker and no result, last loaded 90 seconds
                        // ago, exceeds the 60 second interval and is reloaded.
                        if ((System.currentTimeMillis() - lastRefresh) > refreshInterval) {
                            loadMatch(match_id, -1);
                        }
                    } else {
                        if (dspMatch.getMatchDate() != null) {
                            Calendar calendarWeekBack = Calendar.getInstance();
                            calendarWeekBack.setTime(new Date());
                            // 24 * 7 = 168 hours back; together with the 48 hours forward this
                            // forms the window for a first load.
                            calendarWeekBack.add(Calendar.HOUR, -24 * 7);

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date());
                            calendar.add(Calendar.HOUR, 48);


                            // Both bounds are strict, so a match exactly on either edge is not
                            // loaded.
                            if (calendarWeekBack.getTime().before(dspMatch.getMatchDate()) && calendar.getTime().after(dspMatch.getMatchDate())) {
                                //load the match if it is within the last week or the next 48 hours
                                loadMatch(match_id, -1);
                            }

                        } else { //if match has no date, then we still try to load it
                            loadMatch(match_id, -1);
                        }
                    }
                } else {
                    loadMatch(match_id, -1);
                }
            }
            else
                loadMatch(match_id, -1);
        }



    }

    /**
     * Picks how long a cached match stays fresh: a liveticker without any result gives 60 s; full
     * goals give 5 min within a day of the match date, else 8 h; otherwise a future date gives 8
     * h, a past date 5 min and no date 60 s.
     */
    private Long getMatchRefreshIntervalByMatchState(DSPMatch dspMatch) {
        boolean longRefreshInterval;

        // Both goal counts are needed; a single count does not qualify for the longer intervals.
        boolean hasGoalInfo = (dspMatch.getGoalsHome() != null && dspMatch.getGoalsAway() != null);

        // The liveticker case wins over all date checks, so such a match is polled every minute
        // regardless of its date.
        boolean liveTickerWithoutResult = (dspMatch.getGoalsHome() == null && dspMatch.getGoalsAway() == null && dspMatch.getResultCode() == null && dspMatch.getLiveticker() != null);

        if(liveTickerWithoutResult) {
            return INTERVAL_SHORT;
        } else {
            longRefreshInterval = hasGoalInfo;
        }

        Date now = new Date();

        if(longRefreshInterval) {
            if(dspMatch.getMatchDate() != null) {
                Calendar calendarDayBack = Calendar.getInstance();
                calendarDayBack.setTime(now);
                calendarDayBack.add(Calendar.HOUR, -24);

                // before(matchDate) is also true for future dates, so a scored match dated
                // tomorrow still gets the 5 minute interval; one played three days ago gets 8
                // hours.
                if (calendarDayBack.getTime().before(dspMatch.getMatchDate())) {
                    return INTERVAL_LONG;
                } else {
                    return INTERVAL_UNTIL_RESTART;
                }
            } else {
                return INTERVAL_UNTIL_RESTART;
            }
        } else {
            if(dspMatch.getMatchDate() != null) {
                // A match without full goals that is still upcoming changes rarely, hence the
                // longest interval; once its date has passed it is checked every 5 minutes.
                if(now.before(dspMatch.getMatchDate())) {
                    return INTERVAL_UNTIL_RESTART;
                } else {
                    return INTERVAL_LONG;
                }
            } else {
                return INTERVAL_SHORT;
            }
        }
    }


    /**
     * Turns a tab title into its pager position, ignoring case and surrounding spaces; the six
     * strings and numbers must stay in step with the tab titles and fragmentOrder.
     */
    private int getIndex(String jump_to_subview) {
        if(jump_to_subview != null && !"".equals(jump_to_subview.trim())) {
            if("Spielbericht".equalsIgnoreCase(jump_to_subview.trim())) {
                return 0;
            }
            else if("Spielinfo".equalsIgnoreCase(jump_to_subview.trim())) {
                return 1;
            }
            else if("Vorschau".equalsIgnoreCase(jump_to_subview.trim())) {
                return 2;
            }
            else if("Liveticker".equalsIgnoreCase(jump_to_subview.trim())) {
                return 3;
            }
            else if("Aufstellungen".equalsIgnoreCase(jump_to_subview.trim())) {
                return 4;
            }
            else if("Bilder".equalsIgnoreCase(jump_to_subview.trim())) {
                return 5;
            }
        }
        return -1;
    }

    /**
     * Draws the header: league line, team logos with fallback, logo click targets, result text and
     * team names. It is called from onCreate, onResume and loadMatch, so listeners are re-attached
     * and logos requested again each time.
     */
    private void fillHeader(final DSPMatch dspMatch) {
        //check if we have league info

        TextView league = findViewById(R.id.league_matchday);
        // Only the first league entry of the match is used.
        if(dspMatch.getLeague() != null && !dspMatch.getLeague().isEmpty()) {
            DSPLeague dspLeague = dspMatch.getLeague().get(0);

            // Friendly matches get a fixed label; tournaments show a name cached in the
            // application under the match id, or stay empty when none is known.
            if(dspLeague.getId().equals(DSPLeague.FRIENDLY_MATCH)) {
                league.setText("Freundschaftsspiel");
            }
            else if(dspLeague.getId().equals(DSPLeague.TOURNAMENT)) {
                league.setText("");
                if(application != null && dspMatch.getId() != null) {
                    String tournamentName = application.matchTournamentNames.get(dspMatch.getId().toString());
                    if(!Helper.isEmpty(tournamentName)) {
                        league.setText(tournamentName);
                    }
                }
            }
            else {
                // Cup leagues, marked on the match's league or on the cached league data, are
                // labelled "Runde", all others "Spieltag".
                String week_name = "Runde";
                if(dspLeague.getCup() != null && dspLeague.getCup()) {
                    week_name = "Runde";
                }
                else {
                    DSPLeagueData dspLeagueData = ((DSPApplication) getApplication()).leagues.get(dspLeague.getId().toString());
                    if(dspLeagueData != null && dspLeagueData.getCup() != null && dspLeagueData.getCup()) {
                        week_name = "Runde";
                    }
                    else {
                        week_name = "Spieltag";
                    }
                }

                // The league line opens the league screen at its "SPIELPLAN" view for this
                // matchday, e.g. text "<league>, 12. Spieltag"; with no matchday on the match or
                // nested match, neither the extras nor the text are set here.
                final Intent intent = new Intent(this, DSPLeagueActivity.class);
                if(dspMatch.getMatchDay() != null) {
                    intent.putExtra("jump_to_subview", "SPIELPLAN");
                    intent.putExtra("matchday", "" + dspMatch.getMatchDay());
                    league.setText(dspLeague.getName() + ", " + dspMatch.getMatchDay() + ". " + week_name);
                }
                else if(dspMatch.getMatch() != null && dspMatch.getMatch().getMatchDay() != null) {
                    intent.putExtra("jump_to_subview", "SPIELPLAN");
                    intent.putExtra("matchday", "" + dspMatch.getMatch().getMatchDay());
                    league.setText(dspLeague.getName() + ", " + dspMatch.getMatch().getMatchDay() + ". " + week_name);
                }
                league.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // League id and name are read when the line is tapped, from the match
                        // passed to this call.
                        intent.putExtra("league_id", dspMatch.getLeague().get(0).getId().toString());
                        intent.putExtra("league_name", dspMatch.getLeague().get(0).getName());
                        startActivity(intent);
                    }
                });
            }
        }

        //set team images
        final ImageView imageHomeView = findViewById(R.id.teamHomeicon);
        final ImageView imageGuestView = findViewById(R.id.teamGuestIcon);


        // The full-size logo is tried first at "files/TL_<team id>_full"; if it fails, the
        // thumbnail from "blocks/team/logo.block" is loaded instead.
        String base_url = Helper.getBaseURL(DSPArticleActivity.this);
        String url = base_url + "files/TL_" + dspMatch.getFkTeam_home() +  "_full";

        // Glide refuses to start a load for a destroyed activity, so both logo requests are
        // skipped once the screen is destroyed.
        if(!isDestroyed()) {
            if(url != null && !"".equals(url.trim())) {
                final Handler handler = new Handler();
                Glide.with(DSPArticleActivity.this)
                        .load(url)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                //Try to load smaller image instead
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Glide.with(DSPArticleActivity.this)
                                                .load(Helper.getBaseURL(DSPArticleActivity.this) + "blocks/team/logo.block?id=" + dspMatch.getFkTeam_home() + "&type=thumbnail")
                                                .into(imageHomeView);
                                    }
                                });
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide put the loaded image into the view
                                // itself.
                                return false;
                            }
                        })
                        .into(imageHomeView);
            }

            // Same two-step loading as for the home logo, applied to the away team and its own
            // view.
            url = Helper.getBaseURL(DSPArticleActivity.this) + "files/TL_" + dspMatch.getFkTeam_away() + "_full";
            if(url != null && !"".equals(url.trim())) {
                final Handler handler = new Handler();
                Glide.with(DSPArticleActivity.this)
                        .load(url)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                //Try to load smaller image instead
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Glide.with(DSPArticleActivity.this)
                                                .load(Helper.getBaseURL(DSPArticleActivity.this) + "blocks/team/logo.block?id=" + dspMatch.getFkTeam_away() + "&type=thumbnail")
                                                .into(imageGuestView);
                                    }
                                });
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(imageGuestView);
            }
        }

        // Each logo opens the team screen for that team's id, passed as a string.
        imageHomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DSPArticleActivity.this, DSPTeamActivity.class);
                intent.putExtra("team_id", "" + dspMatch.getFkTeam_home());
                startActivity(intent);
            }
        });

        imageGuestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DSPArticleActivity.this, DSPTeamActivity.class);
                intent.putExtra("team_id", "" + dspMatch.getFkTeam_away());
                startActivity(intent);
            }
        });

        //set match result text
        TextView resultView = findViewById(R.id.result);

        //show result code, final score, live score or kick-off time
        resultView.setTextColor(Color.WHITE);
        // Result priority: a result code of zero or below, then both goal counts, then a live
        // score, then the kickoff time, then "- : -"; a positive result code falls through to the
        // goal counts.
        if(dspMatch.getResultCode() != null && dspMatch.getResultCode() <= 0) {
            resultView.setText(Helper.getResultCodeText(dspMatch.getResultCode()));
        }
        else if(dspMatch.getGoalsHome() != null && dspMatch.getGoalsAway() != null) {
            // Same spacing rule as the receiver, e.g. 3 and 12 goals give "3:12".
            if(dspMatch.getGoalsHome() < 10 && dspMatch.getGoalsAway() < 10)
                resultView.setText(dspMatch.getGoalsHome().toString() + " : " + dspMatch.getGoalsAway().toString());
            else
                resultView.setText(dspMatch.getGoalsHome().toString() + ":" + dspMatch.getGoalsAway().toString());
        }
        else if(dspMatch.getLiveticker() != null && dspMatch.getLiveticker().getLiveTicker() != null && dspMatch.getLiveticker().getLiveTicker().getState() != null && dspMatch.getLiveticker().getLiveTicker().getState() > 0 && dspMatch.getLiveticker().getLiveTicker().getState() != 4) {
            // Same live score calculation as in the broadcast receiver; a change to one should be
            // made to both so the header and live updates agree.
            int homeGoals = 0;
            int awayGoals = 0;

            if(dspMatch.hasLivetickerGoals()) {
                for(DSPLivetickerData livetickerData : dspMatch.getLiveticker().getLiveTickerData()) {
                    if(DSPLivetickerData.GOAL.equals(livetickerData.getEvent())) {
                        if(livetickerData.getFkTeam() != null) {
                            if(livetickerData.getFkTeam().equals(dspMatch.getFkTeam_home())) {
                                homeGoals++;
                            }
                            else if(livetickerData.getFkTeam().equals(dspMatch.getFkTeam_away())) {
                                awayGoals++;
                            }
                        }
                    }
                }
            }
            else {
                if(dspMatch.getLiveGoalsHome() != null && dspMatch.getLiveGoalsAway() != null) {
                    homeGoals = dspMatch.getLiveGoalsHome();
                    awayGoals = dspMatch.getLiveGoalsAway();
                }
                else if(dspMatch.getMatch() != null && dspMatch.getMatch().getLiveGoalsHome() != null && dspMatch.getMatch().getLiveGoalsAway() != null) {
                    homeGoals = dspMatch.getMatch().getLiveGoalsHome();
                    awayGoals = dspMatch.getMatch().getLiveGoalsAway();
                }
                else if(dspMatch.getGoals() != null && !dspMatch.getGoals().isEmpty()) {
                    for(DSPGoal goal : dspMatch.getGoals()) {
                        if(goal.getFkTeam() != null) {
                            if(goal.getFkTeam().equals(dspMatch.getFkTeam_home())) {
                                homeGoals++;
                            }
                            else if(goal.getFkTeam().equals(dspMatch.getFkTeam_away())) {
                                awayGoals++;
                            }
                        }
                    }
                }
            }
            resultView.setTextColor(Color.RED);
            if(homeGoals < 10 && awayGoals < 10)
                resultView.setText("" + homeGoals + " : " + awayGoals);
            else
                resultView.setText("" + homeGoals + ":" + awayGoals);
        }
        else if(dspMatch.getMatchDate() != null) {
            // Only the hour and minute are shown, formatted in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            resultView.setText(sdf.format(dspMatch.getMatchDate()));
        }
        else {
            resultView.setText("- : -");
        }

        //set team names
        TextView teamHomeNameView = findViewById(R.id.teamHomeName);
        TextView teamGuestNameView = findViewById(R.id.teamGuestName);
        // Names come straight from the match and replace whatever the views showed before.
        teamHomeNameView.setText(dspMatch.getTeamHome());
        teamGuestNameView.setText(dspMatch.getTeamAway());
    }

    /**
     * Names the screen after the class and the current tab's type, e.g. "DSPArticleActivity
     * LIVETICKER"; without a pager it falls back to the base class name.
     */
    @Override
    protected String getScreenName() {
        if(mPager != null && fragmentOrder != null && mPager.getCurrentItem() < fragmentOrder.size()) {
            return this.getClass().getSimpleName() + " " + fragmentOrder.get(mPager.getCurrentItem()).name();
        }
        return super.getScreenName();
    }

    /**
     * Builds each page's fragment from fragmentOrder and passes it match_id, plus article_id for
     * the report and pictures pages; the page count equals fragmentOrder's size.
     */
    private class MatchInfoPagerAdapter extends FragmentPagerAdapter {

        public MatchInfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(position >= 0 && position <= fragmentOrder.size()) {
                MATCH_VIEW_TYPE matchViewType = fragmentOrder.get(position);

                switch (matchViewType) {
                    case INFO:
                        DSPMatchInfoFragment matchInfoFragment = new DSPMatchInfoFragment();

                        Bundle matchInfobundle = new Bundle();
                        matchInfobundle.putString("match_id", match_id);

                        matchInfoFragment.setArguments(matchInfobundle);

                        return matchInfoFragment;

                    case NEWS:
                        DSPMatchReportFragment matchReportFragment = new DSPMatchReportFragment();

                        Bundle matchReportbundle = new Bundle();
                        matchReportbundle.putString("match_id", match_id);
                        matchReportbundle.putString("article_id", article_id);

                        matchReportFragment.setArguments(matchReportbundle);

                        return matchReportFragment;

                    case PREVIEW:
                        DSPMatchPreviewFragment matchPreviewFragment = new DSPMatchPreviewFragment();

                        Bundle matchPreviewbundle = new Bundle();
                        matchPreviewbundle.putString("match_id", match_id);

                        matchPreviewFragment.setArguments(matchPreviewbundle);

                        return matchPreviewFragment;

                    case LINEUP:
                        DSPMatchLineupFragment matchLineupFragment = new DSPMatchLineupFragment();

                        Bundle matchLineupbundle = new Bundle();
                        matchLineupbundle.putString("match_id", match_id);

                        matchLineupFragment.setArguments(matchLineupbundle);

                        return matchLineupFragment;

                    case LIVETICKER:
                        DSPMatchLivetickerFragment matchLivetickerFragment = new DSPMatchLivetickerFragment();

                        Bundle matchLivetickerbundle = new Bundle();
                        matchLivetickerbundle.putString("match_id", match_id);

                        matchLivetickerFragment.setArguments(matchLivetickerbundle);

                        return matchLivetickerFragment;

                    case PICTURES:
                        DSPMatchPicturesFragment matchPicturesFragment = new DSPMatchPicturesFragment();

                        Bundle matchPicturesbundle = new Bundle();
                        matchPicturesbundle.putString("match_id", match_id);
                        matchPicturesbundle.putString("article_id", article_id);

                        matchPicturesFragment.setArguments(matchPicturesbundle);

                        return matchPicturesFragment;

                }

            }
            // A report fragment without arguments is returned when the position check fails.
            return new DSPMatchReportFragment();
        }

        @Override
        public int getCount() {
            return fragmentOrder.size();
        }
    }
}
