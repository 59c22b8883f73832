/*
 * Shows a league's top scorers for the current season. Paper and season ids come from
 * SharedPreferences, and the list comes from an application-wide cache keyed by the raw league id.
 * On a miss it fetches the topscorers endpoint, parses each entry with Gson, binds the result and
 * then caches it. setTopscorers either binds a RecyclerView or, for an empty list, replaces the
 * scroll view with a no-topscorers panel; each branch has its own ad container.
 */
package de.melbetia.app.league;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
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
import de.melbetia.app.model.DSPLeagueTopscorer;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSPLeagueTopscorersFragment extends DSPLeagueFragment {

    protected RecyclerView mRecyclerViewLeagueTopscorers;
    protected LeagueTopscorersAdaper mAdapterLeagueTopscorers;
    protected RecyclerView.LayoutManager mLayoutManagerLeagueTopscorers;

    public DSPLeagueTopscorersFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.league_topscorers_fragment, container, false);

        //at first define the league
        Bundle b = getArguments();
        assert b != null;
        String leagueId = b.getString("league_id");
        setLeague(leagueId);

        //initialize ads
        initAds();

        // Unlike the other league screens, this checks the leagueId argument itself rather than
        // fkLeague. A null or empty id returns the bare layout.
        if (leagueId != null && !leagueId.isEmpty()) {
            SharedPreferences preferences = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            String paperId = preferences.getString("SP_KEY_SELECTED_PAPER", "");
            // -1 marks an unset season. The value is read as a Long and unboxed in the comparison
            // below.
            Long seasonId = preferences.getLong("SP_KEY_CURRENT_SEASON_ID", -1);

            // With no stored season, nothing is fetched and neither the list nor the empty-state
            // panel is shown.
            if (seasonId == -1) {
                return view;
            }

            DSPApplication public_application = ((DSPApplication)this.getActivity().getApplication());
            //get league Topscorer
            List<DSPLeagueTopscorer> leagueTopscorer = public_application.leagueTopscorers.get(leagueId);

            if (leagueTopscorer == null || leagueTopscorer.isEmpty()) {
                //api request
                String url = API.API_1_0 + paperId + "/app/league/topscorers/" + paperId + "/" + leagueId + "/" + seasonId + "/20";

                // The paper id appears twice in the URL, once as the prefix and once as a
                // parameter, followed by league id, season id and a fixed last segment of 20. With
                // paper p, league 7 and season 12, the URL ends in
                // p/app/league/topscorers/p/7/12/20.
                DSPJsonObjectRequest jsonRequest = new DSPJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response!=null && response.has("topscorers")) {
                            try {
                                JSONArray data = response.getJSONArray("topscorers");
                                // A missing or empty array binds nothing, so the empty-state panel
                                // is not shown in that case either.
                                if (data != null && data.length() > 0) {
                                    GsonBuilder gsonBuilder = new GsonBuilder();
                                    gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                                    Gson gson = gsonBuilder.create();
                                    List<DSPLeagueTopscorer> leagueTopscorer = new ArrayList<>();
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject item = data.getJSONObject(i);
                                        // Null entries, and entries Gson turns into null, are
                                        // skipped, so the list can be shorter than the array.
                                        if (item != null) {
                                            DSPLeagueTopscorer topscorer = gson.fromJson(item.toString(), DSPLeagueTopscorer.class);
                                            if (topscorer != null) {
                                                leagueTopscorer.add(topscorer);
                                            }
                                        }
                                    }
                                    // Bound before caching. The cache and the adapter share the
                                    // same list instance.
                                    setTopscorers(leagueTopscorer);
                                    public_application.leagueTopscorers.put(leagueId, leagueTopscorer);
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

                RequestQueueSingleton.getInstance(getContext()).addToRequestQueue(jsonRequest);
            }
            else {
                // On a cache hit, the list is bound synchronously during onCreateView.
                setTopscorers(leagueTopscorer);
            }
        }
        return view;
    }

    /**
     * define topscorer view
     * @param leagueTopscorer list of topscorers
     */
    private void setTopscorers(List<DSPLeagueTopscorer> leagueTopscorer) {
        // A null or empty list shows the no-topscorers panel instead of the scroll view and puts
        // the ad in that panel's own container.
        if (leagueTopscorer == null || leagueTopscorer.isEmpty()) {
            NestedScrollView sv_topscorers = view.findViewById(R.id.league_topscorers_scrollview);
            sv_topscorers.setVisibility(View.GONE);
            LinearLayout no_topscorere_view = view.findViewById(R.id.no_league_topscorere_view);
            no_topscorere_view.setVisibility(View.VISIBLE);

            createAd(view.findViewById(R.id.no_league_topscorere_ad_container), MoMRec_1_Ad);
        }
        else {
            mRecyclerViewLeagueTopscorers = view.findViewById(R.id.league_topscorers_list);
            mLayoutManagerLeagueTopscorers = new LinearLayoutManager(getActivity());
            // The cast requires a DSPBaseActivity host, or a ClassCastException is thrown.
            mAdapterLeagueTopscorers = new LeagueTopscorersAdaper(getContext(), leagueTopscorer, mRecyclerViewLeagueTopscorers, (DSPBaseActivity) getActivity());
            mRecyclerViewLeagueTopscorers.setAdapter(mAdapterLeagueTopscorers);
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewLeagueTopscorers, false);
            setRecyclerViewLayoutManager();

            // The list branch uses its own ad container, separate from the empty-state one.
            createAd(view.findViewById(R.id.league_topscorers_ad_container), MoMRec_1_Ad);
        }
    }

    /**
     * Replaces the layout manager but keeps the position: an existing manager's first fully
     * visible index, for example 5, is scrolled back to, otherwise 0. It is only called from the
     * list branch, after the RecyclerView field has been assigned.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerViewLeagueTopscorers.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerViewLeagueTopscorers.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManagerLeagueTopscorers = new LinearLayoutManager(getActivity());
        mRecyclerViewLeagueTopscorers.setLayoutManager(mLayoutManagerLeagueTopscorers);
        mRecyclerViewLeagueTopscorers.scrollToPosition(scrollPosition);
    }
}
