/*
 * Shows one team's screen: a header with logo, name and league, and a swipeable pager of news,
 * squad, schedule, top scorer and an optional cup page, kept in step with a tab bar. onCreate
 * parses the team id, then takes the team from the application's cache or fetches it as JSON.
 * Either way preloadData starts any missing schedule loads before fillView builds the pages and
 * fillHeader fills the header. fragmentOrder is the shared map from page index to page type, read
 * by the adapter, getIndex, both listeners and getScreenName. mPager stays null until fillView
 * runs.
 */
package de.melbetia.app.team;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPJsonObjectRequest;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.LoadLeagueScheduleTask;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.article.DSPMatchReportFragment;
import de.melbetia.app.league.DSPLeagueActivity;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPLeague;
import de.melbetia.app.model.DSPMatchScheduleInfo;
import de.melbetia.app.model.DSPTeam;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DSPTeamActivity extends DSPBaseActivity  {

    private ViewPager mPager;
    private TabLayout tabLayout;

    /**
     * Page types by pager position, filled by fillView: NEWS, SQUAD, SCHEDULE, TOPSCORER, then CUP
     * only for a team with a cup, so it holds 4 or 5 entries once the view is built.
     */
    private List<TEAM_VIEW_TYPE> fragmentOrder = new ArrayList<>();

    /**
     * Raw "team_id" extra; it is also the key into the application's team cache and the only
     * argument every page fragment receives.
     */
    private String team_id;
    private Long fkTeam; // pk of team

    private TeamPagerAdapter mPagerAdapter;

    /**
     * Wires the back and home buttons, then loads the team. When team_id is not numeric only the
     * buttons work, and the pager, tabs and header stay empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dsp_team_activity);
        ImageButton backButton = findViewById(R.id.teamBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        FloatingActionButton floatingHomeButton = findViewById(R.id.floatingHomeButton);
        floatingHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(DSPTeamActivity.this, DSPMainActivity.class);
                // Brings the main activity forward and clears the activities stacked above it in
                // the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                DSPTeamActivity.this.startActivity(intent);
            }
        });
        team_id = getIntent().getStringExtra("team_id");
        try {
            // Long.parseLong also throws NumberFormatException for a null string, so a missing
            // extra ends up null just like "abc", while "123" gives 123.
            fkTeam = Long.parseLong(team_id);
        } catch(NumberFormatException e) {
            fkTeam = null;
        }

        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserProperty("Team",team_id);
        }


        // Optional name of the tab to open first; getIndex turns it into a page index.
        final String jump_to_subview = getIntent().getStringExtra("jump_to_subview");

        if (fkTeam != null) {
            DSPApplication application = (DSPApplication) getApplication();
            // A cached team lets the whole screen be built inside onCreate, so the jump at the end
            // of onCreate can use mPager right away.
            DSPTeam dspTeam = application.teams.get(team_id);
            if (dspTeam != null) {
                // we need to prepare the data so that the sub-fragments won't load them later
                preloadData(application, dspTeam);
                fillView(dspTeam);

                fillHeader(dspTeam);
            } else {
                // The namespace of the selected paper from shared preferences becomes part of the
                // path: API.API_1_0 + namespace + "/app/team/" + team_id.
                String namespace = getSharedPreferences("SharedPreferences", MODE_PRIVATE).getString("SP_KEY_SELECTED_PAPER", "");
                String url = API.API_1_0 + namespace + "/app/team/" + team_id;

                // Request a json response from the provided URL.
                DSPJsonObjectRequest jsObjRequest = new DSPJsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A null body, a body without "team" and a JSONException all leave the
                            // screen without pager and tabs; network errors are ignored the same
                            // way below.
                            if (response == null)
                                return;
                            if (response.length() > 0 && response.has("team")) {
                                JSONObject jsonTeam = response.getJSONObject("team");
                                // The DateDeserializer is registered so Gson can turn the team's
                                // date fields into Date objects; all other fields use Gson's
                                // default mapping.
                                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
                                DSPTeam dspTeam = gson.fromJson(jsonTeam.toString(), DSPTeam.class);
                                if (dspTeam != null) {
                                    // store the team, so it can be reused when activity is newly initialized
                                    application.teams.put(team_id, dspTeam);
                                    // we need to prepare the data so that the sub-fragments won't load them later
                                    preloadData(application, dspTeam);
                                    fillView(dspTeam);
                                    // The jump is made here because onCreate returned with mPager
                                    // still null. getIndex now sees the final fragmentOrder, so
                                    // "POKAL" works only if the fetched team has a cup.
                                    if (getIndex(jump_to_subview) > -1)
                                        mPager.setCurrentItem(getIndex(jump_to_subview), true);
                                    // The response can arrive after the activity is gone;
                                    // fillHeader is skipped then because Glide.with rejects a
                                    // destroyed activity.
                                    if (!isDestroyed())
                                        fillHeader(dspTeam);
                                }
                            }
                        } catch (JSONException e) {
                            // nothing to do
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // nothing to do
                    }
                });
                // Queued on the shared request queue; the result arrives asynchronously, so the
                // code after this block runs before the team exists.
                RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);
            }   // if-block: we have to wait for an api-call to finish
            // When the team was requested from the API, mPager is still null at this point. The
            // jump is then made once the team has arrived.
            int startIndex = getIndex(jump_to_subview);
            // the pager only exists once the team data is available
            if (startIndex > -1 && mPager != null) {
                mPager.setCurrentItem(startIndex, true);
            }
        }
    }

    /**
     * Maps a jump_to_subview name to a page index, ignoring case and surrounding blanks, so "
     * kader" gives 1. Unknown, null or blank names give -1. "POKAL" gives 4 only when
     * fragmentOrder holds five entries, so before fillView has run, or for a team without a cup,
     * it gives -1.
     */
    private int getIndex(String jump_to_subview){
        if (jump_to_subview != null && !"".equals(jump_to_subview.trim())) {
            if ("NEWS".equalsIgnoreCase(jump_to_subview.trim())) {
                return 0;
            } else
            if ("KADER".equalsIgnoreCase(jump_to_subview.trim())) {
                return 1;
            } else
            if ("SPIELPLAN".equalsIgnoreCase(jump_to_subview.trim())) {
                return 2;
            } else
            if ("TOPSCORER".equalsIgnoreCase(jump_to_subview.trim())) {
                return 3;
            } else
            if ("POKAL".equalsIgnoreCase(jump_to_subview.trim())
                &&
                    fragmentOrder.size() == 5) { // the cup page only exists if the team plays in a cup
                return 4;
            }
        }
        return -1;
    }

    /**
     * Checks the league and the cup one by one and starts a LoadLeagueScheduleTask for each that
     * has no cached schedule for this team. A team with both uncached starts two tasks. The tasks
     * run asynchronously, so page fragments can be created before their data arrives.
     */
    private void preloadData(DSPApplication application, DSPTeam dspTeam) {
        if (dspTeam.getLeague() != null) {
            DSPLeague league = dspTeam.getLeague();
            // The cache is keyed by league id and team id; null and an empty list both count as
            // not loaded.
            List<DSPMatchScheduleInfo> schedule = application.geTeamSchedule(league.getId(), dspTeam.getId());
            if (schedule == null || schedule.isEmpty()) {
                // we don't have data for this league yet, we will load it
                new LoadLeagueScheduleTask((DSPApplication) getApplication(), league.getId()).execute();
            }
        }
        if (dspTeam.getCup() != null) {
            DSPLeague league = dspTeam.getCup();
            List<DSPMatchScheduleInfo> schedule = application.geTeamSchedule(league.getId(), dspTeam.getId());
            if (schedule == null || schedule.isEmpty()) {
                // we don't have data for this league yet, we will load it
                new LoadLeagueScheduleTask((DSPApplication) getApplication(), league.getId()).execute();
            }
        }
    }

    /**
     * Builds a new page fragment for a position from fragmentOrder. Each page gets only team_id
     * and reads everything else from the application cache. FragmentPagerAdapter keeps created
     * fragments in the FragmentManager and calls getItem only for positions it has not created
     * yet.
     */
    private class TeamPagerAdapter extends FragmentPagerAdapter {
        public TeamPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            // The count follows fragmentOrder, so the adapter must be attached only after the list
            // is filled, as fillView does.
            return fragmentOrder.size();
        }

        @Override
        public Fragment getItem(int position) {
            if (position < 0 || position > fragmentOrder.size()) {
                return new DSPMatchReportFragment();
            }
            TEAM_VIEW_TYPE type = fragmentOrder.get(position);
            // As a side effect, each page that is created writes a league name into the header:
            // the cup's name for the cup page, otherwise the regular league's, and "" if the team
            // is not cached.
            String league_name = getLeagueName(type == TEAM_VIEW_TYPE.CUP);
            TextView league_header = findViewById(R.id.team_league);
            league_header.setText(league_name);
            switch(type) {
                case NEWS:
                    final DSPTeamNewsFragment newsFragment = new DSPTeamNewsFragment();
                    final Bundle bundleNews = new Bundle();
                    bundleNews.putString("team_id", team_id);
                    newsFragment.setArguments(bundleNews);
                    return newsFragment;
                case SQUAD:
                    final DSPTeamSquadFragment squadFragment = new DSPTeamSquadFragment();
                    final Bundle bundleSquad = new Bundle();
                    bundleSquad.putString("team_id", team_id);
                    squadFragment.setArguments(bundleSquad);
                    return squadFragment;
                case SCHEDULE:
                    final DSPTeamScheduleFragment scheduleFragment = new DSPTeamScheduleFragment();
                    final Bundle bundleSchedule = new Bundle();
                    bundleSchedule.putString("team_id", team_id);
                    scheduleFragment.setArguments(bundleSchedule);
                    return scheduleFragment;
                case TOPSCORER:
                    final DSPTeamTopscorersFragment topscorersFragment = new DSPTeamTopscorersFragment();
                    final Bundle bundleTopScorer = new Bundle();
                    bundleTopScorer.putString("team_id", team_id);
                    topscorersFragment.setArguments(bundleTopScorer);
                    return topscorersFragment;
                case CUP:
                    getLeagueName(true);
                    final DSPTeamCupFragment cupFragment = new DSPTeamCupFragment();
                    final Bundle bundleCup = new Bundle();
                    bundleCup.putString("team_id", team_id);
                    cupFragment.setArguments(bundleCup);
                    return cupFragment;
                default:
                    return new DSPTeamNewsFragment();
            }
        }
    }

    /**
     * Appends the page types and adds tabs in the same order, with labels that match the names
     * getIndex accepts, so tab position, page position and getIndex value all agree. It appends
     * without clearing and adds tabs on each call, so it must run only once per activity.
     */
    private void fillView(DSPTeam dspTeam) {

        // news (index 0)
        fragmentOrder.add(TEAM_VIEW_TYPE.NEWS);
        // squad (index 1)
        fragmentOrder.add(TEAM_VIEW_TYPE.SQUAD);
        // schedule (index 2)
        fragmentOrder.add(TEAM_VIEW_TYPE.SCHEDULE);
        // topscorer (index 3)
        fragmentOrder.add(TEAM_VIEW_TYPE.TOPSCORER);
        // cup, only if the team plays in a cup (index 4)
        if (dspTeam.getCup() != null) {
            fragmentOrder.add(TEAM_VIEW_TYPE.CUP);
        }
        // The adapter is created after fragmentOrder is filled because getCount is read as soon as
        // the adapter is set on the pager.
        mPager = findViewById(R.id.team_fragment_pager);
        mPagerAdapter = new TeamPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText("NEWS"));
        tabLayout.addTab(tabLayout.newTab().setText("KADER"));
        tabLayout.addTab(tabLayout.newTab().setText("SPIELPLAN"));
        tabLayout.addTab(tabLayout.newTab().setText("TOPSCORER"));
        if (dspTeam.getCup() != null) {
            tabLayout.addTab(tabLayout.newTab().setText("POKAL"));
        }
        // Swipes are mirrored to the tab bar. The tab listener then sets the pager to the page it
        // already shows, which does not fire onPageSelected again, so the two listeners do not
        // loop.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The size check keeps getScreenName from indexing past fragmentOrder.
                if (mFirebaseAnalytics != null && position < fragmentOrder.size()) {
                    mFirebaseAnalytics.setCurrentScreen(DSPTeamActivity.this, getScreenName(), null /* class override */);
                }
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                tab.select();
                // Tab 4 can only be the cup tab, so the header shows the cup's name there and the
                // regular league's name on every other tab.
                final String league_name = getLeagueName(tab.getPosition() == 4);
                TextView league = findViewById(R.id.team_league);
                league.setText(league_name);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab position selects the same pager index; position 4 exists only when the
                // cup tab was added.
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
                        // cup fragment
                        mPager.setCurrentItem(4, true);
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
    }

    // - team information holder update
    private void fillHeader(DSPTeam dspTeam) {
        // team logo
        final ImageView iconImageView = findViewById(R.id.team_icon);
        // if load of full image fails, we fall back to the logo block
        final Handler smallImageLoadHandler = new Handler();

        // Tries the team's full-size file first. On failure the Handler, bound to the main
        // thread's looper, posts a second Glide load of the logo block. This defers it until the
        // failed request's callback has returned, because Glide does not allow a new load to start
        // from inside a listener. Returning true keeps Glide from putting its own error drawable
        // into the view; returning false on success lets Glide set the image as usual.
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(GlideException e, final Object model,
                                        final Target<Drawable> target,
                                        final boolean isFirstResource) {
                smallImageLoadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(DSPTeamActivity.this).load(Helper.getBaseURL(DSPTeamActivity.this) + "blocks/team/logo.block?id=" + dspTeam.getId().toString() + "&type=full").into(iconImageView);
                    }
                });
                return true; // event was handled
            }

            @Override
            public boolean onResourceReady(final Drawable resource, final Object model,
                                           final Target<Drawable> target, final DataSource dataSource,
                                           final boolean isFirstResource) {
                // no need to take any further action.
                return false; // The event was not handled.
            }
        };
        // Full-size URL is the base URL + "files/TL_" + team id + "_full"; the team id must be
        // non-null here and in the fallback.
        Glide.with(this).load(Helper.getBaseURL(this) + "files/TL_" + dspTeam.getId().toString() + "_full").listener(listener).into(iconImageView);

        // team name
        TextView textView = findViewById(R.id.team_name);
        textView.setText(dspTeam.getName());

        // league name
        TextView league = findViewById(R.id.team_league);

        List<DSPLeague> leagues = dspTeam.getLeagues();
        if (leagues == null) {
            // team isn't even part of a league, this should never been the case
            return;
        }
        // try to identify the league (not the cup) the team plays in
        for(final DSPLeague l : dspTeam.getLeagues()) {
            // Picks the first league whose cup flag is explicitly false; leagues with a null flag
            // are skipped. If none matches, the header keeps whatever the adapter wrote and gets
            // no click handler.
            if (l.getCup() != null && l.getCup().booleanValue() != true){
                league.setText(l.getName());
                league.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DSPTeamActivity.this, DSPLeagueActivity.class);
                        // The target is chosen at tap time: on the cup page it opens the cup's
                        // league screen, on any other page the regular league found above. Ids are
                        // passed as strings.
                        if (dspTeam.getCup() != null && mPager.getCurrentItem() < fragmentOrder.size() &&
                                fragmentOrder.get(mPager.getCurrentItem()) == TEAM_VIEW_TYPE.CUP) {
                            intent.putExtra("league_id", "" + dspTeam.getCup().getId());
                        } else {
                            intent.putExtra("league_id", "" + l.getId());
                        }
                        DSPTeamActivity.this.startActivity(intent);
                    }
                });
                // Only the first matching league sets the text and the listener.
                break;
            }
        }
    }

    /**
     * Looks the team up again in the application cache instead of taking it as a parameter, and
     * returns the name of its first league whose cup flag equals isCup. Entries with a null flag
     * never match. Returns "" when the team is not cached, has no leagues or has no match. A null
     * isCup would fail on unboxing; the callers pass comparison results.
     */
    private String getLeagueName(Boolean isCup) {
        final DSPApplication application = (DSPApplication)getApplication();

        final DSPTeam existingTeam = application.teams.get(team_id);

        if (existingTeam != null && existingTeam.getLeagues() != null) {

            for(final DSPLeague l : existingTeam.getLeagues()) {
                if (l.getCup() != null && l.getCup().booleanValue() == isCup.booleanValue()){
                    return l.getName();
                }
            }
        }
        return "";
    }

    /**
     * Page kinds. Their order matches the indexes from getIndex and the tab order in fillView, but
     * positions come from fragmentOrder, not from ordinal().
     */
    public enum TEAM_VIEW_TYPE {
        NEWS,
        SQUAD,
        SCHEDULE,
        TOPSCORER,
        CUP
    }

    /**
     * Null when team_id was missing or not numeric.
     */
    public Long getFkTeam() {
        return fkTeam;
    }

    /**
     * Analytics screen name tagged with the current page, e.g. "DSPTeamActivity SQUAD" on page 1.
     * Before the pager exists it falls back to the base class's name.
     */
    @Override
    protected String getScreenName() {
        if (mPager != null && fragmentOrder != null && mPager.getCurrentItem() < fragmentOrder.size()) {
            return getClass().getSimpleName() + " " + fragmentOrder.get(mPager.getCurrentItem()).name();
        } else
            return super.getScreenName();
    }
}
