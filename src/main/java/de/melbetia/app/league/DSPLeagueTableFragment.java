/*
 * Shows a league's standings in a RecyclerView, choosing a handball or default layout from the
 * league's sports type and showing the season explanation when it is not blank. League metadata
 * and cached standings come from maps on the DSPApplication object, keyed by the league id string.
 * On a cache miss, a GET to the paper-specific table endpoint fills the list, stores it in that
 * shared cache and binds it. setTable builds the adapter and then calls
 * setRecyclerViewLayoutManager, so the inflated view must exist before either runs.
 */
package de.melbetia.app.league;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * The inherited view field holds the inflated layout and is read again when the asynchronous
 * response arrives.
 */
public class DSPLeagueTableFragment extends DSPLeagueFragment {

    protected RecyclerView mRecyclerViewLeagueTable;
    protected LeagueTableAdapter mAdapterLeagueTable;
    protected RecyclerView.LayoutManager mLayoutManagerLeagueTable;

    /**
     * Current standings. It is reassigned from the application cache or to a newly parsed list,
     * and that same list object goes to both the adapter and the cache.
     */
    protected List<DSPTablePlacement> table = new ArrayList<>();

    public DSPLeagueTableFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        //at first define the league
        Bundle b = getArguments();
        // Arguments must carry a league_id string. The assert only takes effect when assertions
        // are enabled; otherwise a missing bundle fails at getString.
        assert b != null;
        String leagueId = b.getString("league_id");
        setLeague(leagueId);

        //initialize ads
        initAds();

        // Without a league, no layout is inflated here and the inherited view field is returned as
        // it is.
        if (fkLeague != null) {
            //get league
            DSPApplication application = ((DSPApplication)this.getActivity().getApplication());
            DSPLeagueData league = application.leagues.get(fkLeague.toString());
            //check, if it's handball
            if(league!=null && "Handball".equalsIgnoreCase(league.getSportsType())) {
                view = inflater.inflate(R.layout.league_table_fragment_handball, container, false);
            }
            //normal is soccer
            else {
                view = inflater.inflate(R.layout.league_table_fragment, container, false);
            }

            // The ad is added right after inflating, before any standings arrive, so it is present
            // even if no table is ever bound.
            createAd(view.findViewById(R.id.league_table_ad_container), MoMRec_1_Ad);

            RelativeLayout season_explanation_container = view.findViewById(R.id.league_season_explanation_container);
            // The null check lets layouts without an explanation block skip it. An explanation of
            // only spaces, such as "  ", trims to empty and hides the container just like a
            // missing one.
            if (season_explanation_container != null) {
                if(league==null || league.getExplanation() == null || "".equals(league.getExplanation().trim())) {
                    season_explanation_container.setVisibility(View.GONE);
                }
                else {
                    season_explanation_container.setVisibility(View.VISIBLE);
                    TextView season_explanation_text = view.findViewById(R.id.league_season_explanation_text);
                    season_explanation_text.setText(league.getExplanation());
                }
            }

            //get league Table
            table = application.leagueTables.get(fkLeague.toString());

            if (table == null || table.isEmpty()) {
                // Without league metadata there is no sports type to parse by, so no request is
                // sent and nothing is bound.
                if(league!=null) {
                    //api request
                    String url = API.API_1_0 + getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getString("SP_KEY_SELECTED_PAPER", "") + "/table/" + fkLeague.toString();

                    // The URL is the API base, then the selected paper id from SharedPreferences
                    // (empty if unset), then /table/ and the league id. The listener runs after
                    // onCreateView has returned, so it fills the view that was already handed
                    // back.
                    DSPJsonObjectRequest jsonRequest = new DSPJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response.has("table")) {
                                try {
                                    JSONArray data = response.getJSONArray("table");
                                    // An empty array leaves both the cache and the view untouched,
                                    // so the next creation of this screen requests the data again.
                                    if (data != null && data.length() > 0) {
                                        table = new ArrayList<>();
                                        GsonBuilder gsonBuilder = new GsonBuilder();

                                        // Date fields in each placement go through
                                        // DateDeserializer instead of Gson's default date
                                        // handling.
                                        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                                        Gson gson = gsonBuilder.create();
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject item = data.getJSONObject(i);
                                            //check, if it's soccer
                                            if ("Fußball".equalsIgnoreCase(league.getSportsType())) {
                                                DSPSoccerTablePlacement tablePlacement = gson.fromJson(item.toString(), DSPSoccerTablePlacement.class);
                                                if (tablePlacement != null) {
                                                    table.add(tablePlacement);
                                                }
                                            }
                                            //check, if it's Handball
                                            else if ("Handball".equalsIgnoreCase(league.getSportsType())) {
                                                DSPHandballTablePlacement tablePlacement = gson.fromJson(item.toString(), DSPHandballTablePlacement.class);
                                                if (tablePlacement != null) {
                                                    table.add(tablePlacement);
                                                }
                                            }
                                        }

                                        // The list is cached before binding, so a later fragment
                                        // for the same league skips the request.
                                        application.leagueTables.put(fkLeague.toString(), table);
                                        setTable(table, league);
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
                // On a cache hit, the list is bound synchronously during onCreateView.
                setTable(table, league);
            }
        }
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Redraws rows from the current list when the fragment becomes visible again. The null
        // check covers the case where no data has been bound yet.
        if(mAdapterLeagueTable!=null) mAdapterLeagueTable.notifyDataSetChanged();
    }

    /**
     * set recycler view
     */
    private void setTable(List<DSPTablePlacement> table, DSPLeagueData league) {
        mRecyclerViewLeagueTable = view.findViewById(R.id.league_table);
        mLayoutManagerLeagueTable = new LinearLayoutManager(getActivity());
        // The cast requires the host activity to be a DSPBaseActivity, or a ClassCastException is
        // thrown.
        mAdapterLeagueTable = new LeagueTableAdapter(this, table, mRecyclerViewLeagueTable, (DSPBaseActivity) getActivity(), league);
        mRecyclerViewLeagueTable.setAdapter(mAdapterLeagueTable);
        // Nested scrolling is off, so the list does not take part in nested scrolling with a
        // parent scroll view.
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewLeagueTable, false);
        setRecyclerViewLayoutManager();
    }

    /**
     * Installs a fresh LinearLayoutManager but keeps the position. If one was already set, its
     * first fully visible row index, for example 3, is read before replacement and scrolled back
     * to; otherwise the list starts at 0. The cast assumes any existing manager is a
     * LinearLayoutManager.
     */
    public void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerViewLeagueTable.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerViewLeagueTable.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mLayoutManagerLeagueTable = new LinearLayoutManager(getActivity());
        mRecyclerViewLeagueTable.setLayoutManager(mLayoutManagerLeagueTable);
        mRecyclerViewLeagueTable.scrollToPosition(scrollPosition);
    }
}
