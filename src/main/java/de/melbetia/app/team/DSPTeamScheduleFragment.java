/*
 * Shows one team's matches for the current season in a list. The team is looked up in the
 * application's teams map, and its schedule is asked from geTeamSchedule using the league id and
 * fkTeam. When that yields nothing, a GET request loads every match of the league for the stored
 * season. The response handler groups all those matches by match day into a map, stored in
 * leagueSchedules under the league id. It keeps only the matches in which this team plays home or
 * away. setSchedule sorts the kept matches by date and builds the RecyclerView with
 * TeamScheduleAdapter.
 */
package de.melbetia.app.team;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPJsonObjectRequest;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPMatchScheduleInfo;
import de.melbetia.app.model.DSPTeam;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSPTeamScheduleFragment extends DSPTeamFragment
{
    /**
     * Can be replaced by whatever geTeamSchedule returns, null included, which is why the check
     * below tests for null as well as empty.
     */
    protected List<DSPMatchScheduleInfo> schedule = new ArrayList<DSPMatchScheduleInfo>();

    protected RecyclerView mRecyclerViewTeamSchedule;
    protected TeamScheduleAdapter mAdapterTeamSchedule;
    protected RecyclerView.LayoutManager mLayoutManagerTeamSchedule;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.team_schedule_fragment, container, false);

        RelativeLayout adContainer = view.findViewById(R.id.team_schedule_ad_container);
        String gtmKey = getResources().getString(R.string.GTM_MoMRec_1_Ad);
        createAd(adContainer, gtmKey);

        String teamId = getArguments().getString("team_id");
        // fkTeam is read right after setTeam. If it is null, the tab shows only the layout and the
        // ad.
        setTeam(teamId);
        if(this.fkTeam != null) {
            if (teamId != null) {
                if (!teamId.isEmpty()) {
                    DSPApplication app = (DSPApplication) getActivity().getApplication();
                    DSPTeam team = app.teams.get(teamId);
                    // Both the team and its league must be known for the cache lookup. Otherwise
                    // schedule keeps its initial empty list and falls into the request branch,
                    // which needs the league too, so nothing is loaded.
                    if(app!=null && team!=null && team.getLeague()!=null) {
                        schedule = app.geTeamSchedule(team.getLeague().getId(), this.fkTeam);
                    }
                    // A null or empty schedule leads to a network load; a non-empty one is shown
                    // at once in the else branch.
                    if(schedule==null || schedule.isEmpty()) {

                        if(team!=null && team.getLeague()!=null) {
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);

                            String selectedPaper = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
                            // -1 is the default when no season id is stored.
                            Long seasonId = sharedPreferences.getLong("SP_KEY_CURRENT_SEASON_ID", -1);

                            // Both a selected paper and a season are required. Without either, no
                            // request is made and the list stays empty.
                            if(!"".equals(selectedPaper) && seasonId!=-1) {
                                // The URL names the league and season only, so the response covers
                                // every team of the league, not just this one.
                                String url = API.API_1_1 + selectedPaper + "/matches/" + team.getLeague().getId().toString() + "/" + seasonId;
                                // Request a json object response from the provided URL.
                                DSPJsonObjectRequest request = new DSPJsonObjectRequest
                                        (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // A response without "matches" leaves both the cache
                                                // and the list untouched.
                                                if (response.has("matches")) {
                                                    JSONArray scheduleJson = null;
                                                    // A JSONException on any entry ends the loop before
                                                    // the cache write and setSchedule, so one malformed
                                                    // entry means nothing is stored or shown.
                                                    try {
                                                        scheduleJson = response.getJSONArray("matches");
                                                        if (scheduleJson != null) {
                                                            if (scheduleJson.length() > 0) {
                                                                // Maps each match day to all league matches played
                                                                // on it. It is filled alongside the team's own list
                                                                // in the same loop.
                                                                Map<Integer, List<DSPMatchScheduleInfo>> week = new HashMap<Integer, List<DSPMatchScheduleInfo>>();
                                                                DSPTeamScheduleFragment.this.schedule = new ArrayList<DSPMatchScheduleInfo>();
                                                                GsonBuilder builder = new GsonBuilder();
                                                                builder.registerTypeAdapter(Date.class, new DateDeserializer());
                                                                Gson gson = builder.create();

                                                                JSONObject temp;

                                                                for (int i = 0; i < scheduleJson.length(); i++) {
                                                                    temp = scheduleJson.getJSONObject(i);
                                                                    DSPMatchScheduleInfo elem = gson.fromJson(temp.toString(), DSPMatchScheduleInfo.class);
                                                                    // Entries without a match day are skipped
                                                                    // completely: they appear neither in the team's
                                                                    // schedule nor in the match-day map.
                                                                    if (elem != null && elem.getMatchDay()!=null) {
                                                                        // A match is kept for this tab when fkTeam equals
                                                                        // either the home or the away team of the entry.
                                                                        if(DSPTeamScheduleFragment.this.fkTeam.equals(elem.getFkTeam_home()) || DSPTeamScheduleFragment.this.fkTeam.equals(elem.getFkTeam_away())) {
                                                                            DSPTeamScheduleFragment.this.schedule.add(elem);
                                                                        }

                                                                        // group all matches of the league by match day
                                                                        List<DSPMatchScheduleInfo> matchday = week.get(elem.getMatchDay());
                                                                        // The first match of a day creates that day's list,
                                                                        // and later ones append to it. Example: A (day 3), B
                                                                        // (day 3), C (day 4) gives {3: [A, B], 4: [C]}.
                                                                        if(matchday == null) {
                                                                            matchday = new ArrayList<DSPMatchScheduleInfo>();
                                                                            week.put(elem.getMatchDay(), matchday);
                                                                        }
                                                                        matchday.add(elem);
                                                                    }
                                                                }
                                                                // Stored under the league id as a string, replacing
                                                                // any earlier map for that league.
                                                                app.leagueSchedules.put(team.getLeague().getId().toString(), week);
                                                                // Runs even when the team appears in no match, which
                                                                // shows an empty list.
                                                                setSchedule(DSPTeamScheduleFragment.this.schedule);
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                    }
                                                }

                                            }

                                        }, new Response.ErrorListener() {

                                            // Errors are ignored, and the list stays empty.
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                            }
                                        });
                                RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
                            }
                        }
                    }
                    else {
                        // A non-empty schedule is shown without any request.
                        setSchedule(this.schedule);
                    }
                }
            }
        }

        return view;
    }

    /**
     * Sorts the given list in place before handing it to the adapter. setRecyclerViewLayoutManager
     * then installs the layout manager.
     */
    private void setSchedule(List<DSPMatchScheduleInfo> schedule) {
        Collections.sort(schedule, new Comparator<DSPMatchScheduleInfo>() {
            @Override
            public int compare(DSPMatchScheduleInfo one, DSPMatchScheduleInfo other) {
                // Dated matches are ordered by date, and undated ones come first. Example: [1 May,
                // none, 3 April] sorts to [none, 3 April, 1 May].
                if(one.getMatchDate() != null && other.getMatchDate() != null) {
                    return one.getMatchDate().compareTo(other.getMatchDate());
                }
                else if(one.getMatchDate()==null && other.getMatchDate()==null){
                    return 0;
                }
                else if(one.getMatchDate()==null){
                    return -1;
                }
                else {
                    return +1;
                }
            }
        });
        this.mRecyclerViewTeamSchedule = view.findViewById(R.id.team_schedule_list);

        // use a linear layout manager
        this.mLayoutManagerTeamSchedule = new LinearLayoutManager(getActivity());
        // specify an adapter
        this.mAdapterTeamSchedule = new TeamScheduleAdapter(getContext(), schedule, this.mRecyclerViewTeamSchedule, (DSPBaseActivity) getActivity());
        this.mRecyclerViewTeamSchedule.setAdapter(this.mAdapterTeamSchedule);
        ViewCompat.setNestedScrollingEnabled(this.mRecyclerViewTeamSchedule, false);
        setRecyclerViewLayoutManager();
    }

    /**
     * Replaces the layout manager with a fresh LinearLayoutManager and scrolls back to the first
     * fully visible item of the old one. Without an old manager, it scrolls to position 0.
     */
    public void setRecyclerViewLayoutManager(){
        int scrollPosition = 0;

        if (this.mRecyclerViewTeamSchedule.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) this.mRecyclerViewTeamSchedule.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        this.mLayoutManagerTeamSchedule = new LinearLayoutManager(getActivity());
        this.mRecyclerViewTeamSchedule.setLayoutManager(this.mLayoutManagerTeamSchedule);
        this.mRecyclerViewTeamSchedule.scrollToPosition(scrollPosition);
    }
}
