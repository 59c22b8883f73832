/*
 * Reports a liveticker read to the backend as a GET request on the shared Volley queue; its
 * response and error are ignored. The application's readLivetickers collection tracks which
 * liveticker IDs were already sent during the session. The first read of an ID adds it to the
 * collection. Later reads of that ID switch the URL suffix from "/1/1" to "/0/1".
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

public class SendLivetickerReadTask extends AsyncTask<Void, Void, Void> {

    private String fkLiveticker;
    private Application application;

    public SendLivetickerReadTask(Application application, String fkLiveticker) {
        this.application = application;
        this.fkLiveticker = fkLiveticker;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null or blank liveticker ID sends nothing and leaves readLivetickers unchanged.
        if (fkLiveticker != null && !"".equals(fkLiveticker.trim())) {
            SharedPreferences prefs = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            String fkPaper = prefs.getString("SP_KEY_SELECTED_PAPER", "");

            // "/0/1" if this liveticker was already read in this session, "/1/1" otherwise
            StringBuilder userReadFlag = new StringBuilder("/1/1");
            // If the application is not a DSPApplication, nothing is recorded and every call sends
            // "/1/1".
            if (application != null && application instanceof DSPApplication) {
                // For ID "9", the first call adds it and sends ".../readcounter/9/1/1"; a second
                // call in the same process finds it and sends ".../readcounter/9/0/1".
                if (((DSPApplication)application).readLivetickers.contains(fkLiveticker)){
                    userReadFlag = new StringBuilder("/0/1");
                }
                else
                    ((DSPApplication)application).readLivetickers.add(fkLiveticker);
            }

            StringBuilder strUrl = new StringBuilder();
            strUrl.append(API.API_1_0);
            strUrl.append(fkPaper);

            // The flag is appended after the ID, so the path is API_1_0 + paper +
            // "/app/liveticker/readcounter/" + ID + flag.
            strUrl.append("/app/liveticker/readcounter/").append(fkLiveticker).append(userReadFlag);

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

            // Only enqueues the request; the ID is already recorded as read even if this request
            // later fails.
            RequestQueueSingleton.getInstance(application).addToRequestQueue(jsonObjRequest);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {

    }

}
