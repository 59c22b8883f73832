/*
 * Requests the match list of one league for the season id kept in shared preferences, groups the
 * matches by match day and stores that map in application.leagueSchedules under the league id
 * string. The constructor looks the league up in application.leagues once, so matches only get a
 * league object if the leagues were loaded before the task was created. doInBackground just builds
 * the URL and enqueues a Volley request. Parsing happens later in the response listener, which
 * then broadcasts "league_schedule_loaded" with the league id.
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
import de.melbetia.app.model.DSPLeague;
import de.melbetia.app.model.DSPLeagueData;
import de.melbetia.app.model.DSPMatchScheduleInfo;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadLeagueScheduleTask extends AsyncTask<Void, Void, Void> {

    private DSPApplication application;
    /**
     * Set on every constructor branch; null when the application, the id or the cached league data
     * is missing, and then parsed matches keep whatever league the server sent.
     */
    private final DSPLeague league;
    private Long fkLeague;

    public LoadLeagueScheduleTask(DSPApplication application, Long fkLeague) {
        this.application = application;
        this.fkLeague = fkLeague;
        if (this.application != null && this.fkLeague != null) {

            // Keyed by the id's decimal string, e.g. 42L gives "42", the same form used as the key
            // when the schedule is stored.
            DSPLeagueData leagueData = this.application.leagues.get(fkLeague.toString());
            if (leagueData != null) {
                this.league = DSPLeague.createFrom(leagueData);
            } else {
                this.league = null;
            }
        } else {
            this.league = null;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {

        SharedPreferences sharedPreferences = this.application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String paperSiteId = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
        // -1 is the default when no season id has been stored yet; the task then returns without
        // sending any request.
        Long fkSeason = sharedPreferences.getLong("SP_KEY_CURRENT_SEASON_ID", -1);
        if (fkSeason == -1) {
            return null;
        }

        // Example: league 42 and season 3 give API_1_1 + site id + "/matches/42/3".
        String url = API.API_1_1 + paperSiteId + "/matches/" + fkLeague.toString() + "/" + fkSeason;

        // Match day -> matches of that day
        Map leagueSchedule = new HashMap();

        // The listener runs when Volley delivers the response, after doInBackground has returned;
        // it fills the map created above.
        DSPJsonObjectRequest request = new DSPJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response.has("matches")) {
                    try {
                        JSONArray jsonScheduleArray = response.getJSONArray("matches");
                        if (jsonScheduleArray != null && jsonScheduleArray.length() > 0) {
                            // One builder with the Date adapter is reused, and a Gson instance is
                            // created from it for each element.
                            GsonBuilder builder = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new DateDeserializer());

                            for (int key = 0; key < jsonScheduleArray.length(); key++) {

                                JSONObject jsonScheduleObject = jsonScheduleArray.getJSONObject(key);
                                Gson gson = builder.create();
                                DSPMatchScheduleInfo matchScheduleInfo = gson.fromJson(jsonScheduleObject.toString(), DSPMatchScheduleInfo.class);

                                // The league id and league object are filled in only when the
                                // server omitted them.
                                if (matchScheduleInfo.getFkLeague() == null) {
                                    matchScheduleInfo.setFkLeague(fkLeague);
                                }

                                if (matchScheduleInfo.getLeague() == null) {
                                    if (league != null) {
                                        matchScheduleInfo.setLeague(league);
                                    }
                                }

                                // Matches without a match day are left out. Example: entries with
                                // match days 1, 1, 2 give {1: [a, b], 2: [c]}, each list in
                                // response order.
                                if (matchScheduleInfo != null && matchScheduleInfo.getMatchDay() != null) {

                                    List<DSPMatchScheduleInfo> leagueScheduleList = (List<DSPMatchScheduleInfo>) leagueSchedule.get(matchScheduleInfo.getMatchDay());

                                    if (leagueScheduleList == null) {
                                        leagueScheduleList = new ArrayList<DSPMatchScheduleInfo>();
                                        leagueSchedule.put(matchScheduleInfo.getMatchDay(), leagueScheduleList);
                                    }
                                    leagueScheduleList.add(matchScheduleInfo);
                                }
                            }

                            // Replaces any earlier schedule for this league. This is reached only
                            // for a non-empty array, so an empty "matches" array keeps the old
                            // cache and sends no broadcast.
                            application.leagueSchedules.put(fkLeague.toString(), leagueSchedule);

                            Intent intent = new Intent("league_schedule_loaded");
                            // Sent as a primitive long.
                            intent.putExtra("fkLeague", fkLeague.longValue());
                            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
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

        // Returns before the response arrives, so onPostExecute runs without any data being loaded
        // yet.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
