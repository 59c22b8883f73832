/*
 * Shows a match preview with four optional lists: earlier meetings of the two teams, table
 * statistics, and each team's recent form. Each list is filled from caches on DSPApplication
 * (matchPreviews, leagueSchedules). On a cache miss, setMatch starts a background load task, and a
 * local broadcast receiver registered in onCreateView fills the lists when a matching broadcast
 * arrives. Each list starts hidden and is shown by its set* method, which then calls
 * setRecyclerViewLayoutManager to attach layout managers to all lists built so far. The receiver
 * is replaced on every new view and unregistered in onDestroy.
 */
package de.melbetia.app.article;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPTablePlacement;
import de.melbetia.app.Helper;
import de.melbetia.app.LoadLeagueScheduleTask;
import de.melbetia.app.LoadMatchPreviewTask;
import de.melbetia.app.R;
import de.melbetia.app.misc.DSPMatchScheduleInfoComparator;
import de.melbetia.app.model.DSPLeagueData;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPMatchScheduleInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DSPMatchPreviewFragment extends DSPMatchFragment {

    /**
     * Each RecyclerView field stays null until its set* method shows the list, which is how
     * setRecyclerViewLayoutManager knows which lists to reset.
     */
    protected RecyclerView mRecyclerViewPreviousMatches;
    protected RecyclerView.LayoutManager mLayoutManagerPreviousMatches;
    protected MatchPreviewPreviousMatchesAdapter mAdapterPreviousMatches;

    protected RecyclerView mRecyclerViewStatistics;
    protected RecyclerView.LayoutManager mLayoutManagerStatistics;
    protected MatchPreviewStatisticsAdapter mAdapterStatistics;


    protected RecyclerView mRecyclerViewLastMatchesHome;
    protected RecyclerView.LayoutManager mLayoutManagerLastMatchesHome;
    protected MatchPreviewTeamLastMatchesAdapter mAdapterLastMatchesHome;

    protected RecyclerView mRecyclerViewLastMatchesAway;
    protected RecyclerView.LayoutManager mLayoutManagerLastMatchesAway;
    protected MatchPreviewTeamLastMatchesAdapter mAdapterLastMatchesAway;


    /**
     * Ad unit id read from a string resource in onCreateView and passed to createAd.
     */
    private String MoMRec_1_Ad;

    /**
     * Kept in a field so a later onCreateView and onDestroy can unregister the same instance.
     */
    protected BroadcastReceiver previewBroadcastReceiver;

    /**
     * Root of the most recently inflated layout; every set* method looks up its views here, so
     * none of them may run before onCreateView.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        view = inflater.inflate(R.layout.match_preview_fragment, container, false);

        // createAd is inherited; when the id is null the ad container is collapsed instead.
        MoMRec_1_Ad = getResources().getString(R.string.GTM_MoMRec_1_Ad);
        RelativeLayout adContainer = view.findViewById(R.id.match_preview_ad_container_1);
        if (MoMRec_1_Ad != null)
            createAd(adContainer, MoMRec_1_Ad);
        else
            adContainer.setVisibility(View.GONE);

        // getArguments() must be non-null here; a missing "match_id" extra skips receiver
        // registration entirely.
        final String match_id = getArguments().getString("match_id");

        // The argument is a String, so this calls an inherited overload, not the
        // setMatch(DSPMatch) override below.
        setMatch(match_id);

        if (match_id != null)
        {
            // a receiver of an earlier view of this fragment is replaced
            if (previewBroadcastReceiver != null)
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(previewBroadcastReceiver);
            // Handles two actions: the per-match preview broadcast and the shared league schedule
            // broadcast.
            previewBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The action name embeds this match id, so preview broadcasts for other
                    // matches never reach this branch; the same string is built for the
                    // IntentFilter below, so both must change together.
                    if (intent.getAction() != null && ("match_peview_loaded_" + match_id).equalsIgnoreCase(intent.getAction())) {
                        // The receiver can fire after the activity is gone, so it checks the
                        // activity first and then reads the data again from the application caches
                        // rather than from the intent.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            DSPApplication app = (DSPApplication) getActivity().getApplication();
                            // The preview map for a match holds two untyped entries,
                            // "previous_matches" and "statistics"; the casts below assume they
                            // hold the list types used here.
                            Map<String, Object> matchPreviews = app.matchPreviews.get(match_id);
                            if (matchPreviews != null) {
                                DSPMatch match = app.getCurrentMatch(match_id);
                                Object matches = matchPreviews.get("previous_matches");
                                Object statistics = matchPreviews.get("statistics");
                                if (matches != null && match != null) {
                                    setPreviousMatches(match, (List<DSPMatchScheduleInfo>) matches);
                                }
                                // Table statistics only make sense for league games, so cup,
                                // friendly and tournament matches never show them.
                                if (!isCup && !isFriendlyMatch && !isTournamentMatch && statistics != null && match != null) {
                                    setStatistics(match, (List<DSPTablePlacement>) statistics);
                                }
                            }
                        }
                    }
                    else if (intent.getAction() != null && "league_schedule_loaded".equalsIgnoreCase(intent.getAction())) {
                        // league_schedule_loaded is not tied to one match, so the league id in the
                        // extra is compared with this match's league before anything is shown.
                        if (intent.hasExtra("fkLeague") && getActivity() != null && !getActivity().isFinishing()) {
                            DSPApplication app = (DSPApplication) getActivity().getApplication();
                            // -1 is the default when the extra cannot be read, and the check below
                            // rejects it.
                            Long leagueId = intent.getLongExtra("fkLeague", -1L);
                            DSPMatch match = app.getCurrentMatch(match_id);
                            // Long.equals compares values, so two different boxed ids with the
                            // same number still match.
                            if (leagueId > -1L && match != null && match.getFkLeague() != null && leagueId.equals(match.getFkLeague())) {
                                // Schedules are keyed by the league id as a string and grouped by
                                // match day.
                                Map<Integer, List<DSPMatchScheduleInfo>> matchesByMatchDay = app.leagueSchedules.get(leagueId.toString());
                                if (matchesByMatchDay != null && !matchesByMatchDay.isEmpty())
                                    setLastMatches(match, matchesByMatchDay);
                            }
                        }
                    }
                }
            };
            // The filter accepts only this match's preview action plus the shared schedule action.
            IntentFilter intentFilter = new IntentFilter("match_peview_loaded_" + match_id);
            intentFilter.addAction("league_schedule_loaded");
            // Registered only when a match id exists, and unregistered in onDestroy or by the next view.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(previewBroadcastReceiver,intentFilter);
        }

        return view;
    }

    /**
     * A null or empty list leaves the section's label, border and list hidden.
     */
    private void setPreviousMatches(DSPMatch match, List<DSPMatchScheduleInfo> matches) {
        if (matches != null && matches.size() > 0) {

            TextView match_preview_previous_matches_label = view.findViewById(R.id.match_preview_previous_matches_label);
            match_preview_previous_matches_label.setVisibility(View.VISIBLE);
            view.findViewById(R.id.match_preview_previous_matches_bottom_border).setVisibility(View.VISIBLE);

            mRecyclerViewPreviousMatches = view.findViewById(R.id.match_preview_previous_matches);
            mRecyclerViewPreviousMatches.setVisibility(View.VISIBLE);
            mLayoutManagerPreviousMatches = new LinearLayoutManager(getActivity());
            // A new adapter is built on each call, so a repeated broadcast replaces the list's
            // contents instead of adding to them.
            mAdapterPreviousMatches = new MatchPreviewPreviousMatchesAdapter(getActivity(), match, matches);
            mRecyclerViewPreviousMatches.setAdapter(mAdapterPreviousMatches);

            // Nested scrolling is turned off so the list scrolls with the enclosing page instead
            // of on its own.
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewPreviousMatches, false);

            // The layout manager is attached here, and this call creates a fresh one, so the
            // instance built above is never the one in use.
            setRecyclerViewLayoutManager(match);
        }
    }

    /**
     * Home and away are handled separately, so one team's section can appear without the other's;
     * the layout managers are reset even when both lists are empty.
     */
    private void setLastMatches(DSPMatch match, Map<Integer, List<DSPMatchScheduleInfo>> matchesByMatchDay) {
        List<DSPMatchScheduleInfo> team_home_matches = getLatMatches(match, match.getFkTeam_home(), matchesByMatchDay);
        if(!team_home_matches.isEmpty()) {
            TextView match_preview_last_matches_team_home_label = view.findViewById(R.id.match_preview_last_matches_team_home_label);
            match_preview_last_matches_team_home_label.setVisibility(View.VISIBLE);
            view.findViewById(R.id.match_preview_last_matches_team_home_bottom_border).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.match_preview_last_matches_team_home_label)).setText("Form vorherige Spiele " + match.getTeamHome());

            // Only the comparator decides which five matches are kept, because the slice below
            // takes the first entries in its order.
            Collections.sort(team_home_matches, new DSPMatchScheduleInfoComparator());

            // show at most the five latest matches
            int range = 5;
            // With 8 matches, range stays 5 and items 0 to 4 are shown; with 3 matches, range
            // becomes 3 and all three are shown.
            if (team_home_matches.size() <= 5)
                range = team_home_matches.size();

            mRecyclerViewLastMatchesHome = view.findViewById(R.id.match_preview_last_matches_team_home);
            mRecyclerViewLastMatchesHome.setVisibility(View.VISIBLE);
            mLayoutManagerLastMatchesHome = new LinearLayoutManager(getActivity());
            // subList is a view of the fresh list built by getLatMatches, so nothing else modifies
            // the list behind it.
            mAdapterLastMatchesHome = new MatchPreviewTeamLastMatchesAdapter(getActivity(), team_home_matches.subList(0, range), match.getFkTeam_home());
            mRecyclerViewLastMatchesHome.setAdapter(mAdapterLastMatchesHome);
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewLastMatchesHome, false);
        }

        List<DSPMatchScheduleInfo> team_away_matches = getLatMatches(match, match.getFkTeam_away(), matchesByMatchDay);
        if(!team_away_matches.isEmpty()) {
            TextView match_preview_last_matches_team_away_label = view.findViewById(R.id.match_preview_last_matches_team_away_label);
            match_preview_last_matches_team_away_label.setVisibility(View.VISIBLE);
            view.findViewById(R.id.match_preview_last_matches_team_away_bottom_border).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.match_preview_last_matches_team_away_label)).setText("Form vorherige Spiele " + match.getTeamAway());

            Collections.sort(team_away_matches, new DSPMatchScheduleInfoComparator());

            int range = 5;
            if (team_away_matches.size() <= 5)
                range = team_away_matches.size();

            mRecyclerViewLastMatchesAway = view.findViewById(R.id.match_preview_last_matches_team_away);
            mRecyclerViewLastMatchesAway.setVisibility(View.VISIBLE);
            mLayoutManagerLastMatchesAway = new LinearLayoutManager(getActivity());
            mAdapterLastMatchesAway = new MatchPreviewTeamLastMatchesAdapter(getActivity(), team_away_matches.subList(0, range), match.getFkTeam_away());
            mRecyclerViewLastMatchesAway.setAdapter(mAdapterLastMatchesAway);
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewLastMatchesAway, false);
        }

        setRecyclerViewLayoutManager(match);
    }

    /**
     * Returns a new list, empty when the team id, the schedule or the match is null, so callers
     * can test isEmpty without a null check.
     */
    private List<DSPMatchScheduleInfo> getLatMatches(DSPMatch match, Long fkTeam, Map<Integer, List<DSPMatchScheduleInfo>> matchesByMatchDay) {
        List<DSPMatchScheduleInfo> team_matches = new ArrayList<>();
        if(fkTeam != null && matchesByMatchDay != null && match != null) {
            // played matches of the team before the given match
            for (List<DSPMatchScheduleInfo> matches : matchesByMatchDay.values())
                for (DSPMatchScheduleInfo m : matches)
                    if (m != null && m.getFkTeam_home() != null && m.getFkTeam_away() != null && (m.getFkTeam_home().equals(fkTeam) || m.getFkTeam_away().equals(fkTeam)) && m.getGoalsHome() != null && m.getGoalsAway() != null && !m.getId().equals(match.getId()) && m.getMatchDate().before(match.getMatchDate()))
                        team_matches.add(m);
        }
        return team_matches;
    }

    /**
     * Both teams must have a table placement, or the section stays hidden; the layout managers are
     * still reset afterwards.
     */
    private void setStatistics(DSPMatch match, List<DSPTablePlacement> statistics) {
        if(match != null && statistics != null) {
            DSPTablePlacement home_team_stats = getPlacement(statistics, match.getFkTeam_home());
            DSPTablePlacement away_team_stats = getPlacement(statistics, match.getFkTeam_away());
            if (home_team_stats != null && away_team_stats != null) {
                TextView match_preview_statistics_label = view.findViewById(R.id.match_preview_statistics_label);
                match_preview_statistics_label.setVisibility(View.VISIBLE);
                view.findViewById(R.id.match_preview_statistics_border_Bottom).setVisibility(View.VISIBLE);

                mRecyclerViewStatistics = view.findViewById(R.id.match_preview_statistics);
                mRecyclerViewStatistics.setVisibility(View.VISIBLE);
                mLayoutManagerStatistics = new LinearLayoutManager(getActivity());
                mAdapterStatistics = new MatchPreviewStatisticsAdapter(match, home_team_stats, away_team_stats);
                mRecyclerViewStatistics.setAdapter(mAdapterStatistics);

                ViewCompat.setNestedScrollingEnabled(mRecyclerViewStatistics, false);
            }

            setRecyclerViewLayoutManager(match);
        }
    }

    /**
     * Linear scan that returns the first placement with this team id, or null when the team is not
     * in the table.
     */
    private DSPTablePlacement getPlacement(List<DSPTablePlacement> statistics, Long fkTeam) {
        for (DSPTablePlacement s : statistics)
            if (s.getFkTeam().equals(fkTeam))
                return s;
        return null;
    }

    /**
     * Shows whatever is already cached and starts load tasks for whatever is missing; the receiver
     * registered in onCreateView shows the data once the matching broadcasts arrive.
     */
    @Override
    public void setMatch(DSPMatch match) {

        if(getActivity() != null && !getActivity().isFinishing() && getActivity().getApplication() != null) {

            DSPApplication app = (DSPApplication) getActivity().getApplication();

            // A match with no league id gets no form lists and no schedule load.
            if (match.getFkLeague() != null) {
                Map<Integer, List<DSPMatchScheduleInfo>> matchesByMatchDay = app.leagueSchedules.get(match.getFkLeague().toString());
                if (matchesByMatchDay != null && !matchesByMatchDay.isEmpty())
                    setLastMatches(match, matchesByMatchDay);
                else
                    new LoadLeagueScheduleTask(app, match.getFkLeague()).execute();
            }

            // Previews are cached by the match id as a string, the same key the receiver uses.
            Map<String, Object> matchPreviews = app.matchPreviews.get(match.getId().toString());
            if (matchPreviews != null) {
                Object matches = matchPreviews.get("previous_matches");
                Object statistics = matchPreviews.get("statistics");
                if (matches != null)
                    setPreviousMatches(match, (List<DSPMatchScheduleInfo>) matches);
                // The same league-only rule as in the receiver applies to cached statistics.
                if (!isCup && !isFriendlyMatch && !isTournamentMatch && statistics != null)
                    setStatistics(match, (List<DSPTablePlacement>) statistics);
            }
            else {

                // The paper choice is read from shared preferences, and an empty string is used
                // when nothing is stored.
                String selected_paper = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getString("SP_KEY_SELECTED_PAPER", "");

                // For papers in HANDBALL_PAPERS, the sport is looked up from the league so the
                // right preview type is loaded; every other paper always loads a soccer preview.
                if (DSPApplication.HANDBALL_PAPERS.contains(selected_paper)) {
                    // -1 marks "no league found"; it is used when the match has neither a league
                    // id nor a league list, and then no preview task is started.
                    Long fkLeague = -1L;
                    if (match.getFkLeague() != null)
                        fkLeague = match.getFkLeague();
                    else if (match.getLeague() != null && !match.getLeague().isEmpty())
                        fkLeague = match.getLeague().get(0).getId();

                    if (fkLeague > -1) {
                        DSPLeagueData league = app.leagues.get(fkLeague.toString());
                        if (league != null) {
                            long sportTypeId = Helper.getSportsTypeId(league.getSportsType());
                            // Only soccer and handball start a task; any other sport type leaves
                            // the preview unloaded.
                            if (sportTypeId == DSPApplication.SPORTSTYPE_SOCCER_ID)
                                new LoadMatchPreviewTask(app, match.getId(), DSPApplication.SPORTSTYPE_SOCCER_ID).execute();
                            else if (sportTypeId == DSPApplication.SPORTSTYPE_HANDBALL_ID)
                                new LoadMatchPreviewTask(app, match.getId(), DSPApplication.SPORTSTYPE_HANDBALL_ID).execute();
                        }
                    }
                }
                else
                    new LoadMatchPreviewTask(app, match.getId(), DSPApplication.SPORTSTYPE_SOCCER_ID).execute();
            }
        }
    }

    /**
     * Every set* method calls this, so each update rebuilds the layout managers of all lists shown
     * so far, not only the one that changed.
     */
    public void setRecyclerViewLayoutManager(DSPMatch match) {
        if(mRecyclerViewStatistics != null) {
            // The first fully visible position is saved before the manager is swapped and restored
            // afterwards, so a list scrolled to item 2 stays at item 2.
            int scrollPosition = 0;

            if (mRecyclerViewStatistics.getLayoutManager() != null)
                scrollPosition = ((LinearLayoutManager) mRecyclerViewStatistics.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            mLayoutManagerStatistics = new LinearLayoutManager(getActivity());
            mRecyclerViewStatistics.setLayoutManager(mLayoutManagerStatistics);
            mRecyclerViewStatistics.scrollToPosition(scrollPosition);
        }
        if(mRecyclerViewPreviousMatches != null) {
            int scrollPosition = 0;
            if (mRecyclerViewPreviousMatches != null && mRecyclerViewPreviousMatches.getLayoutManager() != null)
                scrollPosition = ((LinearLayoutManager) mRecyclerViewPreviousMatches.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            mLayoutManagerPreviousMatches = new LinearLayoutManager(getActivity());
            mRecyclerViewPreviousMatches.setLayoutManager(mLayoutManagerPreviousMatches);
            mRecyclerViewPreviousMatches.scrollToPosition(scrollPosition);
        }

        if(mRecyclerViewLastMatchesHome != null) {
            int scrollPosition = 0;
            if (mRecyclerViewLastMatchesHome.getLayoutManager() != null)
                scrollPosition = ((LinearLayoutManager) mRecyclerViewLastMatchesHome.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            mLayoutManagerLastMatchesHome = new LinearLayoutManager(getActivity());
            mRecyclerViewLastMatchesHome.setLayoutManager(mLayoutManagerLastMatchesHome);
            mRecyclerViewLastMatchesHome.scrollToPosition(scrollPosition);
        }

        if(mRecyclerViewLastMatchesAway != null) {
            int scrollPosition = 0;
            if (mRecyclerViewLastMatchesAway.getLayoutManager() != null)
                scrollPosition = ((LinearLayoutManager) mRecyclerViewLastMatchesAway.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            mLayoutManagerLastMatchesAway = new LinearLayoutManager(getActivity());
            mRecyclerViewLastMatchesAway.setLayoutManager(mLayoutManagerLastMatchesAway);
            mRecyclerViewLastMatchesAway.scrollToPosition(scrollPosition);
        }
    }

    @Override
    public void onDestroy() {

        // Unregistering here, not when the view is destroyed, means broadcasts can still arrive
        // while no view is shown; the receiver's activity check guards that window.
        if (previewBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(previewBroadcastReceiver);
        super.onDestroy();
    }

}
