/*
 * Fetches the standings table of one league and caches the parsed placements in
 * application.leagueTables under the league id string. doInBackground builds the URL from the
 * selected paper site id and the league id, then enqueues a Volley request. The listener turns
 * each "table" entry into a soccer or handball placement, chosen by the league's sports type text.
 * No broadcast is sent when the table is stored.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

public class LoadLeagueTableTask extends AsyncTask<Void, Void, Void> {

    private DSPApplication application;
    /**
     * Must be non-null and have an id, because getId is called when the URL is built.
     */
    private DSPLeagueData leagueData;

    public LoadLeagueTableTask(DSPApplication application, DSPLeagueData leagueData) {
        this.application = application;
        this.leagueData = leagueData;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        SharedPreferences sharedPreferences = this.application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String paperSiteId = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
        // Example: league id 7 gives API_1_0 + site id + "/table/7".
        String url = API.API_1_0 + paperSiteId + "/table/" + leagueData.getId().toString();

        DSPJsonObjectRequest request = new DSPJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response.has("table")) {
                    try {
                        JSONArray jsonTableArray = response.getJSONArray("table");
                        if (jsonTableArray != null && jsonTableArray.length() > 0) {
                            // Typed by the shared DSPTablePlacement type so that soccer and
                            // handball placements can go in one list.
                            List<DSPTablePlacement> tablePlacements = new ArrayList<>();

                            GsonBuilder builder = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new DateDeserializer());

                            for (int key = 0; key < jsonTableArray.length(); key++) {

                                JSONObject jsonPlacementObject = jsonTableArray.getJSONObject(key);
                                Gson gson = builder.create();

                                // The sports type is compared case-insensitively with "Fußball"
                                // and "Handball". For any other value every entry is skipped and
                                // an empty list is stored.
                                if ("Fußball".equalsIgnoreCase(leagueData.getSportsType())) {
                                    DSPSoccerTablePlacement soccerTablePlacement = gson.fromJson(jsonPlacementObject.toString(), DSPSoccerTablePlacement.class);
                                    if (soccerTablePlacement != null) {
                                        tablePlacements.add(soccerTablePlacement);
                                    }
                                } else if ("Handball".equalsIgnoreCase(leagueData.getSportsType())) {
                                    DSPHandballTablePlacement handballTablePlacement = gson.fromJson(jsonPlacementObject.toString(), DSPHandballTablePlacement.class);
                                    if (handballTablePlacement != null) {
                                        tablePlacements.add(handballTablePlacement);
                                    }
                                }
                            }

                            // Reached only when the array is non-empty, and then it replaces any
                            // earlier table for this league.
                            application.leagueTables.put(leagueData.getId().toString(), tablePlacements);
                        }
                    } catch (JSONException ex) {
                    }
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
