/*
 * Downloads the league details of the selected paper site, saves the raw league array to a file
 * through HttpHelper and fills application.leagues keyed by the league id string. After a full
 * parse it sets the "loadLeagues" preference to false and broadcasts "leagues_loaded". Other
 * tasks, such as the schedule task, read application.leagues, so they only see leagues once this
 * response has been handled.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPLeagueDetailsData;
import de.melbetia.app.model.DateDeserializer;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadLeaguesTask extends AsyncTask<Void, Void, Void> {

    private DSPApplication application;

    public LoadLeaguesTask(DSPApplication application) {
        this.application = application;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        SharedPreferences sharedPreferences = this.application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String paperSiteId = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
        // The paper site id is used twice: as the path prefix and as the resource id.
        String url = API.API_1_0 + paperSiteId + "/league/details/" + paperSiteId;

        DSPJsonObjectRequest request = new DSPJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null && response.length() > 0) {
                    if (response.has("leagues")) {
                        try {
                            JSONArray jsonLeaguesArray = response.getJSONArray("leagues");
                            if (jsonLeaguesArray != null && jsonLeaguesArray.length() > 0) {
                                // The raw array is saved before parsing, so the file holds the
                                // server data even if a later element fails to parse.
                                HttpHelper.save(application, HttpHelper.getLeaguesFileName(application), jsonLeaguesArray);
                                GsonBuilder builder = new GsonBuilder()
                                        .registerTypeAdapter(Date.class, new DateDeserializer());
                                for (int key = 0; key < jsonLeaguesArray.length(); key++) {
                                    JSONObject jsonLeagueObject = jsonLeaguesArray.getJSONObject(key);
                                    Gson gson = builder.create();
                                    DSPLeagueDetailsData league = gson.fromJson(jsonLeagueObject.toString(), DSPLeagueDetailsData.class);
                                    if (league != null) {
                                        // An entry replaces an earlier one with the same id.
                                        // Leagues missing from the new response stay in the map.
                                        application.leagues.put(league.getId().toString(), league);
                                    }
                                }

                                // Reached only if every element parsed without an exception;
                                // commit writes synchronously.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("loadLeagues", false);
                                editor.commit();

                                Intent intent = new Intent("leagues_loaded");
                                LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
                            }
                        } catch (Exception ex) {
                            // Any exception, such as a null id from getId, ends the loop early, so
                            // the flag stays set and no broadcast is sent.
                            Log.e("LoadLeaguesTask", ex.getStackTrace().toString() + " --- " + ex.getMessage());
                        }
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
