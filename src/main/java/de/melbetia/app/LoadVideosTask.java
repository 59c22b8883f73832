/*
 * Fetches the latest videos of the selected paper site and appends them to application.videos. The
 * number requested is part of the URL path. No broadcast is sent, and the list is not cleared
 * first, so each run adds to what earlier runs added.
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
import de.melbetia.app.model.DSPVideo;
import de.melbetia.app.model.DateDeserializer;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadVideosTask extends AsyncTask<Void, Void, Void> {

    private DSPApplication application;
    /**
     * Number of videos requested, sent as the last path segment; the one-argument constructor uses
     * 10.
     */
    private int count;

    public LoadVideosTask(DSPApplication application) {
        this(application, 10);
    }

    public LoadVideosTask(DSPApplication application, int count) {
        this.application = application;
        this.count = count;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        SharedPreferences sharedPreferences = this.application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String paperSiteId = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
        String url = API.API_1_0 + paperSiteId + "/videos/" + paperSiteId + "/" + count;

        DSPJsonArrayRequest request = new DSPJsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                try {
                    // The try wraps the whole loop, so a JSON error stops the remaining elements
                    // while videos already added stay in the list.
                    if (response != null && response.length() > 0) {
                        GsonBuilder builder = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new DateDeserializer());
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject videoObject = response.getJSONObject(i);
                            Gson gson = builder.create();
                            DSPVideo video = gson.fromJson(videoObject.toString(), DSPVideo.class);
                            if (video != null) {
                                // Appended in response order, with no check for videos added by
                                // earlier runs.
                                application.videos.add(video);
                            }
                        }
                    }
                } catch (JSONException ex) {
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
