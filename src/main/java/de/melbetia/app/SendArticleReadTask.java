/*
 * Reports a single article read to the backend as a fire-and-forget GET request. The URL is built
 * from API.API_1_0, the stored paper ID and the article ID. The request is handed to the shared
 * Volley queue, and both its response and its error are ignored.
 */
package de.melbetia.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import de.melbetia.app.model.API;

public class SendArticleReadTask extends AsyncTask<Void, Void, Void> {

    private String fkArticle;
    private Application application;

    public SendArticleReadTask(Application application, String fkArticle) {
        this.application = application;
        this.fkArticle = fkArticle;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null or blank article ID sends nothing; the task still completes normally with null.
        if (fkArticle != null && !"".equals(fkArticle.trim())) {
            SharedPreferences prefs = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            String fkPaper = prefs.getString("SP_KEY_SELECTED_PAPER", "");


            StringBuilder strUrl = new StringBuilder();
            strUrl.append(API.API_1_0);
            // With paper "271" and article "55", the URL becomes API_1_0 +
            // "271/app/articles/readcounter/55". With no stored paper, the paper segment is simply
            // missing.
            strUrl.append(fkPaper);

            strUrl.append("/app/articles/readcounter/").append(fkArticle);

            DSPJsonObjectRequest jsonObjRequest = new DSPJsonObjectRequest(Request.Method.GET, strUrl.toString(), null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // Only enqueues the request; Volley sends it later, so the task finishes before any
            // response arrives.
            RequestQueueSingleton.getInstance(application).addToRequestQueue(jsonObjRequest);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {

    }

}
