/*
 * Requests up to count gallery teasers for the selected paper, 10 by default, and appends each
 * parsed one to application.articleGalleries. doInBackground only enqueues the Volley request, so
 * the list grows later in the listener. No broadcast is sent, and request errors are ignored.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;

import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPArticleGalleries;
import de.melbetia.app.model.DateDeserializer;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadArticleGalleriesTask extends AsyncTask<Void, Void, Void> {

    private DSPApplication application;
    /**
     * The number of galleries requested, which becomes the last path segment.
     */
    private int count;

    public LoadArticleGalleriesTask(final DSPApplication application) {
        this(application, 10);
    }

    public LoadArticleGalleriesTask(final DSPApplication application, int count) {
        this.application = application;
        this.count = count;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final SharedPreferences spDSP = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String selectedPaper = spDSP.getString("SP_KEY_SELECTED_PAPER", "");

        // Example: paper "p" with the default count requests API_1_0 +
        // "p/articles/galleries/p/10".
        String articleGalleriesService = API.API_1_0 + selectedPaper + "/articles/galleries/" + selectedPaper + "/" + this.count;

        DSPJsonArrayRequest jsonArrayRequest = new DSPJsonArrayRequest(Request.Method.GET, articleGalleriesService, null, new com.android.volley.Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                try {
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // Date fields are read through DateDeserializer.
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject value = jsonArray.getJSONObject(i);
                            DSPArticleGalleries article = gsonBuilder.create().fromJson(value.toString(), DSPArticleGalleries.class);
                            if (article != null) {
                                // Galleries are appended rather than replacing the list, so each
                                // run adds its results to what earlier runs stored.
                                application.articleGalleries.add(article);
                            }
                        }
                    }

                } catch (JSONException e) {
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        RequestQueueSingleton.getInstance(application).addToRequestQueue(jsonArrayRequest);

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {

    }
}
