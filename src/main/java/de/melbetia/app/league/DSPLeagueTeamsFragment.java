/*
 * Lists the teams of a league from the same standings data the table screen uses. It reads the
 * application's leagueTables cache keyed by league id; on a miss it fetches the paper-specific
 * /table/ endpoint, parses placements by sports type, caches them and binds them. setTable sets
 * the adapter, resets the layout manager and only then adds the ad, so the ad appears only once a
 * list is bound.
 */
package de.melbetia.app.league;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import de.melbetia.app.DSPTablePlacement;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPHandballTablePlacement;
import de.melbetia.app.model.DSPLeagueData;
import de.melbetia.app.model.DSPSoccerTablePlacement;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSPLeagueTeamsFragment extends DSPLeagueFragment {

    protected RecyclerView mRecyclerViewLeagueTeams;
    protected LeagueTeamsAdapter mAdapterLeagueTeams;
    protected RecyclerView.LayoutManager mLayoutManagerLeagueTeams;

    /**
     * Placements reused as the team list. It is reassigned from the cache or to a newly parsed
     * list, and that same object is stored in the cache.
     */
    protected List<DSPTablePlacement> teams = new ArrayList<>();

    public DSPLeagueTeamsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // One layout serves every sport. It is inflated before the league check, so a view is
        // returned even when no league is set.
        view = inflater.inflate(R.layout.league_teams_fragment, container, false);

        //at first define the league
        Bundle b = getArguments();
        // Needs a league_id argument. The assert only has effect when assertions are enabled.
        assert b != null;
        String leagueId = b.getString("league_id");
        setLeague(leagueId);

        //initialize ads
        initAds();

        if (fkLeague != null) {
            //get league
            DSPApplication application = ((DSPApplication)this.getActivity().getApplication());
            DSPLeagueData league = application.leagues.get(fkLeague.toString());
            //get league Table
            teams = application.leagueTables.get(fkLeague.toString());

            if (teams == null || teams.isEmpty()) {
                // Parsing needs the league's sports type, so a missing league sends no request.
                if(league!=null) {
                    //api request
                    String url = API.API_1_0 + getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getString("SP_KEY_SELECTED_PAPER", "") + "/table/" + fkLeague.toString();

                    // The callback runs when the response arrives, after this method has already
                    // returned the view it fills.
                    DSPJsonObjectRequest jsonRequest = new DSPJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response.has("table")) {
                                try {
                                    JSONArray data = response.getJSONArray("table");
                                    // Only a non-empty array replaces the list and the cache.
                                    // Otherwise the screen stays empty and the next creation
                                    // requests the data again.
                                    if (data != null && data.length() > 0) {
                                        teams = new ArrayList<>();
                                        GsonBuilder gsonBuilder = new GsonBuilder();

                                        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                                        Gson gson = gsonBuilder.create();
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject item = data.getJSONObject(i);
                                            //check, if it's soccer
                                            if ("Fußball".equalsIgnoreCase(league.getSportsType())) {
                                                DSPSoccerTablePlacement tablePlacement = gson.fromJson(item.toString(), DSPSoccerTablePlacement.class);
                                                if (tablePlacement != null) {
                                                    teams.add(tablePlacement);
                                                }
                                            }
                                            //check, if it's Handball
                                            else if ("Handball".equalsIgnoreCase(league.getSportsType())) {
                                                DSPHandballTablePlacement tablePlacement = gson.fromJson(item.toString(), DSPHandballTablePlacement.class);
                                                if (tablePlacement != null) {
                                                    teams.add(tablePlacement);
                                                }
                                            }
                                        }

                                        // The list is cached before binding, so the cache and the
                                        // adapter share the same list instance.
                                        application.leagueTables.put(fkLeague.toString(), teams);
                                        setTable(teams);
                                    }
                                }
                                catch (JSONException e) {
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

                    RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(jsonRequest);
                }
            }
            else {
                setTable(teams);
            }
        }
        return view;
    }

    /**
     * set recycler view
     */
    private void setTable(List<DSPTablePlacement> teams) {
        mRecyclerViewLeagueTeams = view.findViewById(R.id.league_teams);
        mLayoutManagerLeagueTeams = new LinearLayoutManager(getActivity());
        // Unlike the table adapter, this one receives a Context instead of the fragment, and no
        // league. The cast requires a DSPBaseActivity host.
        mAdapterLeagueTeams = new LeagueTeamsAdapter(getContext(), teams, mRecyclerViewLeagueTeams, (DSPBaseActivity) getActivity());
        mRecyclerViewLeagueTeams.setAdapter(mAdapterLeagueTeams);
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewLeagueTeams, false);
        setRecyclerViewLayoutManager();

        // The ad is created here rather than in onCreateView, so it is added only after a list is
        // bound, and again on each bind.
        createAd(view.findViewById(R.id.league_teams_ad_container), MoMRec_1_Ad);
    }

    /**
     * Swaps in a new LinearLayoutManager but scrolls back to the first fully visible row of the
     * previous one, for example row 4, or to row 0 if none was set.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerViewLeagueTeams.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerViewLeagueTeams.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManagerLeagueTeams = new LinearLayoutManager(getActivity());
        mRecyclerViewLeagueTeams.setLayoutManager(mLayoutManagerLeagueTeams);
        mRecyclerViewLeagueTeams.scrollToPosition(scrollPosition);
    }
}
