/*
 * Loads the preview of one match, made of earlier matches and table statistics, stores both lists
 * in application.matchPreviews under the match id string and broadcasts an action that contains
 * the match id. doInBackground builds the URL and enqueues a Volley request; all parsing happens
 * in the listener. The placement type comes from the numeric sports type id passed in, not from a
 * text. The two sections are parsed separately, so a failure in one leaves the other unchanged.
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
import de.melbetia.app.model.DSPHandballTablePlacement;
import de.melbetia.app.model.DSPMatchScheduleInfo;
import de.melbetia.app.model.DSPSoccerTablePlacement;
import de.melbetia.app.model.DateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadMatchPreviewTask extends AsyncTask<Void, Void, Void> {

    private DSPApplication application;
    private Long fkMatch;
    /**
     * Compared with SPORTSTYPE_SOCCER_ID and SPORTSTYPE_HANDBALL_ID; any other value leaves the
     * statistics list empty.
     */
    private Long fkSportsType;

    public LoadMatchPreviewTask(DSPApplication application, Long fkMatch, Long fkSportsType) {
        this.application = application;
        this.fkMatch = fkMatch;
        this.fkSportsType = fkSportsType;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        SharedPreferences sharedPreferences = this.application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String paperSiteId = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
        String url = API.API_1_1 + paperSiteId + "/app/match/preview/" + fkMatch.toString();

        DSPJsonObjectRequest request = new DSPJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // New lists are made for each response. A missing key gives an empty list, not an
                // absent entry.
                List<DSPTablePlacement> tablePlacements = new ArrayList<>();
                List<DSPMatchScheduleInfo> previousMatches = new ArrayList<>();

                if (response.has("previous_matches")) {
                    try {
                        JSONArray jsonMatchesArray = response.getJSONArray("previous_matches");
                        if (jsonMatchesArray != null && jsonMatchesArray.length() > 0) {

                            GsonBuilder builder = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new DateDeserializer());

                            for (int key = 0; key < jsonMatchesArray.length(); key++) {

                                JSONObject jsonMatchObject = jsonMatchesArray.getJSONObject(key);
                                Gson gson = builder.create();
                                DSPMatchScheduleInfo match = gson.fromJson(jsonMatchObject.toString(), DSPMatchScheduleInfo.class);
                                if (match != null) {
                                    previousMatches.add(match);
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        // On a JSON error the partly filled list is cleared, so the preview holds
                        // no earlier matches rather than only the first few.
                        previousMatches.clear();
                    }
                }

                if (response.has("statistics")) {
                    try {
                        JSONArray jsonStatisticsArray = response.getJSONArray("statistics");
                        if (jsonStatisticsArray != null && jsonStatisticsArray.length() > 0) {

                            GsonBuilder builder = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new DateDeserializer());

                            for (int key = 0; key < jsonStatisticsArray.length(); key++) {

                                JSONObject jsonPlacementObject = jsonStatisticsArray.getJSONObject(key);
                                Gson gson = builder.create();

                                if (fkSportsType == DSPApplication.SPORTSTYPE_SOCCER_ID) {
                                    DSPSoccerTablePlacement soccerTablePlacement = gson.fromJson(jsonPlacementObject.toString(), DSPSoccerTablePlacement.class);
                                    if (soccerTablePlacement != null) {
                                        tablePlacements.add(soccerTablePlacement);
                                    }
                                } else if (fkSportsType == DSPApplication.SPORTSTYPE_HANDBALL_ID) {
                                    DSPHandballTablePlacement handballTablePlacement = gson.fromJson(jsonPlacementObject.toString(), DSPHandballTablePlacement.class);
                                    if (handballTablePlacement != null) {
                                        tablePlacements.add(handballTablePlacement);
                                    }
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        // As with the matches, a failure partway through leaves an empty
                        // statistics list, not a partial one.
                        tablePlacements.clear();
                    }
                }

                // The map always has exactly these two keys, and either list may be empty.
                Map<String, Object> matchPreview = new HashMap<>();
                matchPreview.put("previous_matches", previousMatches);
                matchPreview.put("statistics", tablePlacements);

                // Stored and broadcast for every delivered response, even when both lists are
                // empty, unlike the schedule and table tasks.
                application.matchPreviews.put(fkMatch.toString(), matchPreview);

                // Example: match 123 gives "match_peview_loaded_123"; a receiver must register
                // this exact spelling with the id appended.
                Intent intent = new Intent("match_peview_loaded_" + String.valueOf(fkMatch));
                intent.putExtra("fkMatch", fkMatch.longValue());
                LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });


        RequestQueueSingleton.getInstance(application).addToRequestQueue(request);

        return null;
    }
}
