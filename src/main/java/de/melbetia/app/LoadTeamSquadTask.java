/*
 * The squad request needs the season id written by LoadSeasonTask and is not sent while that id is
 * missing. doInBackground builds the URL and enqueues a Volley request. The listener parses each
 * array element into a DSPSquad and collects them into a new list before storing it, so a reader
 * never sees a half-built list in the cache.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPSquad;
import de.melbetia.app.model.DSPTeam;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a team's squad for the current season, caches it in application.teamSquads under the
 * team id string and broadcasts "team_squad_loaded".
 */
public class LoadTeamSquadTask extends AsyncTask<Void, Void, Void> {

    private DSPApplication application;
    /**
     * Must be non-null and have an id, because getId is used for both the URL and the cache key.
     */
    private DSPTeam team;

    public LoadTeamSquadTask(DSPApplication application, DSPTeam team) {
        this.application = application;
        this.team = team;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SharedPreferences sharedPreferences = this.application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String paperSiteId = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
        Long fkSeason = sharedPreferences.getLong("SP_KEY_CURRENT_SEASON_ID", -1);
        // -1 is the default when no season id is stored yet; the task then returns without a
        // request.
        if (fkSeason == -1) {
            return null;
        }

        // Example: site s, team 9 and season 3 give API_1_0 + "s/app/team/squad/s/9/3".
        String url = API.API_1_0 + paperSiteId + "/app/team/squad/" + paperSiteId + "/" + team.getId() + "/" + fkSeason;

        DSPJsonArrayRequest request = new DSPJsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // An empty or null array keeps any earlier squad in the cache and sends no
                // broadcast.
                if (response != null && response.length() > 0) {
                    GsonBuilder builder = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer());
                    List<DSPSquad> squad = new ArrayList<>();
                    for (int key = 0; key < response.length(); key++) {
                        // The try sits inside the loop, so a bad element is skipped and the rest
                        // are kept. Three entries with the second failing give a list of two.
                        try {
                            JSONObject jsonSquadObject = response.getJSONObject(key);
                            Gson gson = builder.create();
                            DSPSquad sqadItem = gson.fromJson(jsonSquadObject.toString(), DSPSquad.class);
                            if (sqadItem != null) {
                                squad.add(sqadItem);
                            }
                        } catch (JSONException ex) {
                        }
                    }
                    application.teamSquads.put(team.getId().toString(), squad);
                    // The intent has no extras, so a receiver cannot tell from it which team was
                    // loaded.
                    LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent("team_squad_loaded"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        RequestQueueSingleton.getInstance(application).addToRequestQueue(request);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
