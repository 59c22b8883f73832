/*
 * Opens one league from the "league_id" intent extra. It starts background loads for the season,
 * schedule, table and league list when the application caches lack them, then builds the pager
 * pages from fragmentOrder and a matching row of tabs. A page listener and a tab listener keep the
 * pager and the tabs on the same index. When the league is not cached yet, a local broadcast
 * receiver fills the header later and rebuilds the pages. The page set and the tab set must stay
 * in the same order, because index i of one is taken to be index i of the other.
 */
package de.melbetia.app.league;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.DSPTablePlacement;
import de.melbetia.app.Helper;
import de.melbetia.app.LoadLeagueScheduleTask;
import de.melbetia.app.LoadLeagueTableTask;
import de.melbetia.app.LoadLeaguesTask;
import de.melbetia.app.LoadSeasonTask;
import de.melbetia.app.R;
import de.melbetia.app.article.DSPMatchReportFragment;
import de.melbetia.app.model.DSPLeagueData;
import de.melbetia.app.model.DSPMatchScheduleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows one league as swipeable tabs. A cup league gets four pages (no TABLE); any other league,
 * or one not yet cached, gets five until the league arrives.
 */
public class DSPLeagueActivity extends DSPBaseActivity {

    /**
     * The raw extra. It is the key into the application's league, schedule and table maps and is
     * passed to every page fragment.
     */
    private String league_id;
    private String jump_to_subview;
    private LeaguePagerAdapter mPagerAdapter;
    /**
     * Null when the extra is missing or not a number. In that case onCreate sets up neither the
     * pages nor the tabs.
     */
    Long fkLeague;
    /**
     * Page types in pager order. The adapter's count, items and ids and getIndex all read this
     * list.
     */
    private List<LEAGUE_VIEW_TYPE> fragmentOrder = new ArrayList<>();
    private TabLayout tabLayout;
    private ViewPager mPager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * A value of -1 means no match day was requested. Only values above -1 reach the schedule
     * page.
     */
    private Integer matchDayParam = -1;

    public enum LEAGUE_VIEW_TYPE {
        NEWS,
        TABLE,
        SCHEDULE,
        TOPSCORER,
        TEAMS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dsp_league_activity);

        ImageButton backButton = findViewById(R.id.leagueBackButton);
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
                Intent backToHome = new Intent(DSPLeagueActivity.this, DSPMainActivity.class);
                // CLEAR_TOP drops the activities above an existing main activity, so the user
                // returns to it instead of stacking a new one.
                backToHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(backToHome);
            }
        });

        league_id = getIntent().getStringExtra("league_id");
        try {
            // Long.parseLong also throws NumberFormatException for a null string, so a missing
            // extra ends up as null here too.
            fkLeague = Long.parseLong(league_id);
        } catch (NumberFormatException ex) {
            fkLeague = null;
        }

        if (mFirebaseAnalytics!=null) {mFirebaseAnalytics.setUserProperty("League",league_id);}

        /*
         * read the sub view and the matchday to jump to
         */
        jump_to_subview = getIntent().getStringExtra("jump_to_subview");
        String matchdayParamString = getIntent().getStringExtra("matchday");

        // Blank or non-numeric input leaves -1. For example, "12" gives 12 and "x" gives -1.
        if (matchdayParamString != null && !"".equals(matchdayParamString.trim())) {
            try {
                matchDayParam = Integer.parseInt(matchdayParamString);
            } catch (NumberFormatException e) {
                matchDayParam = -1;
            }
        }

        if (fkLeague != null) {

            SharedPreferences pref = getSharedPreferences("SharedPreferences", MODE_PRIVATE);
            // A stored value of -1 means no season has been saved yet, which triggers
            // LoadSeasonTask.
            Long currentSeasonId = pref.getLong("SP_KEY_CURRENT_SEASON_ID", -1);

            if (currentSeasonId.longValue() == -1L) {

                final LoadSeasonTask loadSeasonTask
                        = new LoadSeasonTask((DSPApplication) getApplication());
                loadSeasonTask.execute();
            }

            //initialize
            final DSPApplication app = (DSPApplication)getApplication();

            DSPLeagueData league = app.leagues.get(league_id);
            Map<Integer, List<DSPMatchScheduleInfo>> schedule = app.leagueSchedules.get(league_id);

            if(schedule == null || schedule.isEmpty()) {
                final LoadLeagueScheduleTask loadLeagueScheduleTask
                        = new LoadLeagueScheduleTask((DSPApplication)getApplication(), fkLeague);
                loadLeagueScheduleTask.execute();
            }

            List<DSPTablePlacement> table = app.leagueTables.get(league_id);

            if(table == null || table.isEmpty()) {
                // The table task needs the league object, so no table load starts here when the
                // league is not cached yet.
                if (league != null) {
                    new LoadLeagueTableTask(app, league).execute();
                }
            }

            // If the league is not cached yet, the header is filled and the pages are rebuilt once the
            // "leagues_loaded" broadcast arrives. The receiver exists only in this case and is
            // unregistered in onDestroy.
            if (league != null) {
                fillHeader(league);
            } else {
                broadcastReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The filter also accepts "load_leagues_filter", but only a
                        // "leagues_loaded" action updates the screen.
                        if (intent.getAction() == null) {
                            return;
                        } else if ("leagues_loaded".equalsIgnoreCase(intent.getAction())) {
                            /* leagues available, update UI */
                            DSPLeagueData league = app.leagues.get(league_id);
                            if (league != null) {
                                fillHeader(league);
                                // The pages were built without the league: build them again (a cup
                                // has no table) and keep the page that is shown.
                                LEAGUE_VIEW_TYPE shown = fragmentOrder.get(mPager.getCurrentItem());
                                // Short-circuit evaluation means remove runs only for a cup. It
                                // returns false when TABLE is already gone, for example on a
                                // second broadcast, so the tab is not removed twice.
                                boolean tableRemoved = league.getCup() != null && league.getCup()
                                        && fragmentOrder.remove(LEAGUE_VIEW_TYPE.TABLE);
                                // Setting the adapter again makes the pager read the new count and
                                // positions.
                                mPager.setAdapter(mPagerAdapter);
                                if (tableRemoved) {
                                    // In the five-tab row, index 1 is TABELLE.
                                    tabLayout.removeTabAt(1);
                                }
                                // Example: the pager shows SCHEDULE at index 2 of five pages.
                                // After TABLE is removed, indexOf gives 1, so the pager stays on
                                // SCHEDULE. If TABLE itself was shown, indexOf gives -1 and max
                                // turns it into page 0.
                                mPager.setCurrentItem(Math.max(0, fragmentOrder.indexOf(shown)), false);
                            }
                        }
                    }
                };

                IntentFilter filter = new IntentFilter("load_leagues_filter");
                filter.addAction("leagues_loaded");
                LocalBroadcastManager.getInstance(this).registerReceiver(
                        broadcastReceiver, filter);

                final LoadLeaguesTask loadLeaguesTask = new LoadLeaguesTask(app);
                loadLeaguesTask.execute();
            }

            // The page set is fixed here from the league data available now. A league that arrives
            // later through the broadcast rebuilds it.
            if (league != null && league.getCup() != null && league.getCup()) {
                fragmentOrder.add(LEAGUE_VIEW_TYPE.NEWS);
                fragmentOrder.add(LEAGUE_VIEW_TYPE.SCHEDULE);
                fragmentOrder.add(LEAGUE_VIEW_TYPE.TOPSCORER);
                fragmentOrder.add(LEAGUE_VIEW_TYPE.TEAMS);
            } else {
                fragmentOrder.add(LEAGUE_VIEW_TYPE.NEWS);
                fragmentOrder.add(LEAGUE_VIEW_TYPE.TABLE);
                fragmentOrder.add(LEAGUE_VIEW_TYPE.SCHEDULE);
                fragmentOrder.add(LEAGUE_VIEW_TYPE.TOPSCORER);
                fragmentOrder.add(LEAGUE_VIEW_TYPE.TEAMS);
            }

            mPager = findViewById(R.id.league_fragment_pager);
            mPagerAdapter = new LeaguePagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            tabLayout = findViewById(R.id.tabs);
            tabLayout.addTab(tabLayout.newTab().setText("NEWS"));
            // This condition matches the one that built fragmentOrder, so the tabs line up with
            // the pages.
            if (league==null || league.getCup()==null || !league.getCup()) {
                tabLayout.addTab(tabLayout.newTab().setText("TABELLE"));
            }

            tabLayout.addTab(tabLayout.newTab().setText("SPIELPLAN"));
            tabLayout.addTab(tabLayout.newTab().setText("TOPSCORER"));
            tabLayout.addTab(tabLayout.newTab().setText("TEAMS"));


            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // While a jump_to_subview is pending, the selection it causes is not reported
                    // as a screen view. Clearing the field on the next line lets later swipes be
                    // reported.
                    if (mFirebaseAnalytics!=null && position < fragmentOrder.size() && Helper.isEmpty(jump_to_subview)) {
                        mFirebaseAnalytics.setCurrentScreen(DSPLeagueActivity.this,getScreenName(),null);
                    }
                    jump_to_subview = null;
                    // Selecting the tab keeps the tab row in step with pages changed by swiping or
                    // by setCurrentItem.
                    tabLayout.getTabAt(position).select();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int tabPosition = tab.getPosition();
                    // Tab position maps one-to-one onto page position for 0 to 4. Any other
                    // position is ignored.
                    switch (tabPosition) {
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
                        default:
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

            // This runs after fragmentOrder is filled, because getIndex picks the index from its
            // size.
            int jumpIndex = getIndex(jump_to_subview);

            if (jumpIndex > -1) {
                mPager.setCurrentItem(jumpIndex, true);
            }
        }

    }

    /**
     * Matching is trimmed and case-insensitive. With four pages (a cup), every page after the
     * missing TABLE slot moves down by one; for example, "spielplan" gives 2 with five pages and 1
     * with four. A blank or unknown name gives -1, which means no jump.
     */
    private int getIndex(String jump_to_subview) {
        if (jump_to_subview != null && !"".equals(jump_to_subview.trim())) {
            if ("NEWS".equalsIgnoreCase(jump_to_subview.trim())) {
                return 0;
            } else if ("TABELLE".equalsIgnoreCase(jump_to_subview.trim())) {
                return 1;
            } else if ("SPIELPLAN".equalsIgnoreCase(jump_to_subview.trim())) {
                if (fragmentOrder.size() == 5) {
                    return 2;
                } else {
                    return 1;
                }
            } else if ("TOPSCORER".equalsIgnoreCase(jump_to_subview.trim())) {
                if (fragmentOrder.size() == 5) {
                    return 3;
                } else {
                    return 2;
                }
            } else if ("TEAMS".equalsIgnoreCase(jump_to_subview.trim())) {
                if (fragmentOrder.size() == 5) {
                    return 4;
                } else {
                    return 3;
                }
            }
        }
        return -1;
    }

    /*
     * initialize header with league name, region and team type
     */
    private void fillHeader(final DSPLeagueData league) {
        // set the league name
        final TextView league_name = findViewById(R.id.league_name);
        league_name.setText(league.getName());

        // set league info
        final TextView league_info = findViewById(R.id.league_info);

        // Example: region "Nord" and team type "Herren" give "Nord - Herren". A null region gives
        // " - Herren", and both null give an empty text.
        String leagueInfoText = (league.getRegion() != null)?league.getRegion():"";

        if (league.getTeamType() != null) {
            leagueInfoText += " - " + league.getTeamType();
        }
        league_info.setText(leagueInfoText);
    }

    /**
     * Creates the page fragments on demand from fragmentOrder. Each one gets league_id in its
     * arguments.
     */
    private class LeaguePagerAdapter extends FragmentPagerAdapter {

        public LeaguePagerAdapter(FragmentManager fragmentManager) {
            // Always call the superclass so it can save the reference to the fragment manager.
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            if (position >= 0 && position <= fragmentOrder.size()) {
                LEAGUE_VIEW_TYPE type = fragmentOrder.get(position);

                switch (type) {
                    case NEWS:
                        DSPLeagueNewsFragment newsFragment = new DSPLeagueNewsFragment();
                        Bundle newsArgs = new Bundle();
                        newsArgs.putString("league_id", league_id);
                        newsFragment.setArguments(newsArgs);
                        return newsFragment;
                    case TABLE:
                        DSPLeagueTableFragment tableFragment = new DSPLeagueTableFragment();
                        Bundle tableArgs = new Bundle();
                        tableArgs.putString("league_id", league_id);
                        tableFragment.setArguments(tableArgs);
                        return tableFragment;
                    case SCHEDULE:
                        DSPLeagueScheduleFragment scheduleFragment = new DSPLeagueScheduleFragment();
                        Bundle scheduleArgs = new Bundle();
                        scheduleArgs.putString("league_id", league_id);

                        // The match day travels as a string. For example, 5 becomes "5"; -1 is
                        // left out.
                        if (matchDayParam != null && matchDayParam > -1) {
                            scheduleArgs.putString("matchday", ""+matchDayParam);
                        }

                        scheduleFragment.setArguments(scheduleArgs);
                        return scheduleFragment;
                    case TOPSCORER:
                        DSPLeagueTopscorersFragment topscorersFragment = new DSPLeagueTopscorersFragment();
                        Bundle topscorerArgs = new Bundle();
                        topscorerArgs.putString("league_id", league_id);
                        topscorersFragment.setArguments(topscorerArgs);
                        return topscorersFragment;
                    case TEAMS:
                        DSPLeagueTeamsFragment teamsFragment = new DSPLeagueTeamsFragment();
                        Bundle teamsArgs = new Bundle();
                        teamsArgs.putString("league_id", league_id);
                        teamsFragment.setArguments(teamsArgs);
                        return teamsFragment;
                    default:
                        return new DSPLeagueNewsFragment();
                }
            }
            // Positions outside the guarded range get a DSPMatchReportFragment.
            return new DSPMatchReportFragment();
        }

        @Override
        public int getCount() {
            // The count follows fragmentOrder, so removing TABLE in the receiver shrinks the pager
            // from five to four pages.
            return fragmentOrder.size();
        }

        // A page keeps its fragment when the pages are rebuilt without the table.
        @Override
        public long getItemId(int position) {
            // Example: after TABLE is removed, TEAMS moves from position 4 to 3 but keeps id 4,
            // its ordinal.
            return fragmentOrder.get(position).ordinal();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        jump_to_subview = null;
        // A receiver exists only when the league was not cached at creation.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    protected String getScreenName() {
        // Example result: "DSPLeagueActivity SCHEDULE". Before the pager exists, or with an index
        // outside the list, it falls back to the base name. Calling getClass through super still
        // returns the runtime class.
        if (mPager!=null && fragmentOrder!=null && mPager.getCurrentItem()<fragmentOrder.size()) {
            return super.getClass().getSimpleName()+" "+fragmentOrder.get(mPager.getCurrentItem()).name();
        }
        return super.getScreenName();
    }
}
