/*
 * Requests the current season of the selected paper site, stores its id under
 * "SP_KEY_CURRENT_SEASON_ID" and sets the "loadSeason" flag to false in the same commit.
 * LoadLeagueScheduleTask and LoadTeamSquadTask read that id and send no request while it is
 * missing, so a response to this task must be handled before they can fetch anything. No broadcast
 * is sent.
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
import de.melbetia.app.model.DSPSeason;
import de.melbetia.app.model.DateDeserializer;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadSeasonTask extends AsyncTask<Void, Void, Void> {

    private DSPApplication application;

    public LoadSeasonTask(DSPApplication application) {
        this.application = application;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Final because the anonymous response listener uses it.
        final SharedPreferences sharedPreferences = this.application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String paperSiteId = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
        String url = API.API_1_0 + paperSiteId + "/app/season/current/" + paperSiteId;

        DSPJsonObjectRequest request = new DSPJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response.has("season")) {
                    try {
                        JSONObject jsonSeasonObject = response.getJSONObject("season");
                        // The response holds one season object, so a single Gson instance is
                        // enough.
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
                        DSPSeason season = gson.fromJson(jsonSeasonObject.toString(), DSPSeason.class);
                        if (season != null) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The season id and the flag are written in one editor and saved
                            // together by the synchronous commit.
                            editor.putLong("SP_KEY_CURRENT_SEASON_ID", season.getId());
                            editor.putBoolean("loadSeason", false);
                            editor.commit();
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
