/*
 * Shows the current members of one team's squad for the stored season. When fkTeam and a season id
 * are known, it first looks in the application's teamSquads cache. If there is no entry, it loads
 * the squad as a JSON array through the shared request queue. The response handler drops members
 * whose end date has passed, stores the rest in teamSquads under the team id, and hands a
 * non-empty result to setSquad. setSquad builds the RecyclerView with TeamSquadAdapter.
 */
package de.melbetia.app.team;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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
import de.melbetia.app.DSPJsonArrayRequest;
import de.melbetia.app.R;
import de.melbetia.app.RequestQueueSingleton;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPSquad;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSPTeamSquadFragment extends DSPTeamFragment
{
    protected RecyclerView mRecyclerViewTeamSquad;
    protected TeamSquadAdapter mAdapterTeamSquad;
    protected RecyclerView.LayoutManager mLayoutManagerTeamSquad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.team_squad_fragment, container, false);

        RelativeLayout adContainer = view.findViewById(R.id.team_squad_ad_container);
        String gtmKey = getResources().getString(R.string.GTM_MoMRec_1_Ad);
        createAd(adContainer, gtmKey);

        String teamId = getArguments().getString("team_id");
        setTeam(teamId);
        // When fkTeam stays null after setTeam, nothing beyond the layout and the ad is shown.
        if(this.fkTeam != null) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);

            String selectedPaper = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
            // -1 is the default when no season id is stored. Without a season, neither the cache
            // nor the network is consulted.
            Long seasonId = sharedPreferences.getLong("SP_KEY_CURRENT_SEASON_ID", -1);
            if(seasonId!=-1) {
                DSPApplication app = (DSPApplication) getActivity().getApplication();

                // The cache is read here with fkTeam as a string key, while the response handler
                // below writes it with teamId.
                List<DSPSquad> squads = app.teamSquads.get(this.fkTeam.toString());

                // Any non-null entry is shown, even an empty list, and no request is made.
                if (squads != null) {
                    this.setSquad(squads);
                } else {
                    // The selected paper defaults to "" and is not checked before it is used twice
                    // in this URL.
                    String url = API.API_1_0 + selectedPaper + "/app/team/squad/" + selectedPaper + "/" + teamId + "/" + seasonId;
                    // Request a json array response from the provided URL.
                    DSPJsonArrayRequest request = new DSPJsonArrayRequest
                            (Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

                                @Override
                                public void onResponse(JSONArray response) {
                                    // A null or empty array writes nothing to the cache and shows
                                    // nothing.
                                    if (response != null) {
                                        if (response.length() > 0) {
                                            GsonBuilder builder = new GsonBuilder();
                                            builder.registerTypeAdapter(Date.class, new DateDeserializer());
                                            Gson gson = builder.create();

                                            JSONObject temp;
                                            List<DSPSquad> squads = new ArrayList<DSPSquad>();
                                            for (int i = 0; i < response.length(); i++) {
                                                // The try sits inside the loop, so a malformed entry
                                                // is logged and skipped while the remaining members
                                                // are still read.
                                                try {
                                                    temp = response.getJSONObject(i);
                                                    DSPSquad elem = gson.fromJson(temp.toString(), DSPSquad.class);
                                                    // keep only members whose contract has not ended yet
                                                    if (elem != null) {
                                                        // A missing end date counts as open-ended. Otherwise
                                                        // a member is kept when the end date is now or
                                                        // later. Example: an end date of yesterday is
                                                        // dropped; no end date is kept.
                                                        if(elem.getToDate() == null || !elem.getToDate().before(new Date())) {
                                                            squads.add(elem);
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    Log.e("", e.getMessage());
                                                }
                                            }
                                            // Cached even when filtering left the list empty; such
                                            // a list is stored but not displayed.
                                            app.teamSquads.put(teamId, squads);
                                            if (!squads.isEmpty()) {
                                                setSquad(squads);
                                            }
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

        return view;
    }

    /**
     * Needs the inflated view. It wires a new TeamSquadAdapter to the list and then installs the
     * layout manager through setRecyclerViewLayoutManager.
     */
    private void setSquad(List<DSPSquad> squads) {
        this.mRecyclerViewTeamSquad = view.findViewById(R.id.team_squad_list);

        // use a linear layout manager
        this.mLayoutManagerTeamSquad = new LinearLayoutManager(getActivity());
        // specify an adapter
        this.mAdapterTeamSquad = new TeamSquadAdapter(this, squads, this.mRecyclerViewTeamSquad, (DSPBaseActivity) getActivity());
        this.mRecyclerViewTeamSquad.setAdapter(this.mAdapterTeamSquad);
        ViewCompat.setNestedScrollingEnabled(this.mRecyclerViewTeamSquad, false);
        setRecyclerViewLayoutManager();
    }

    /**
     * Installs a fresh LinearLayoutManager and restores the first fully visible position of the
     * previous one, or 0 when there was none.
     */
    public void setRecyclerViewLayoutManager(){
        int scrollPosition = 0;

        if (this.mRecyclerViewTeamSquad.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) this.mRecyclerViewTeamSquad.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        this.mLayoutManagerTeamSquad = new LinearLayoutManager(getActivity());
        this.mRecyclerViewTeamSquad.setLayoutManager(this.mLayoutManagerTeamSquad);
        this.mRecyclerViewTeamSquad.scrollToPosition(scrollPosition);
    }
}
