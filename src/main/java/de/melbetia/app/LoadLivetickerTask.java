/*
 * Fetches liveticker data for a window of days around one date, then hands the raw JSON array to
 * the application cache and to SaveLivetickerRequestTask to be saved. The task must be executed
 * with exactly one Date. That date, formatted as yyyy-MM-dd, is the key for both the cached
 * response and the fetch time in lastLivetickerFetches.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import de.melbetia.app.model.API;

public class LoadLivetickerTask extends AsyncTask<Date, Void, Void> {

    private DSPApplication application;
    /**
     * Both constructors overwrite these values; the shorter one passes the same -7 and 14.
     */
    private int daysBackward = -7;
    private int daysForward = 14;

    public LoadLivetickerTask(DSPApplication application, int daysBackward, int daysForward) {
        this.application = application;
        this.daysBackward = daysBackward;
        this.daysForward = daysForward;
    }

    public LoadLivetickerTask(DSPApplication application) {
        this(application, -7, 14);
    }

    @Override
    protected Void doInBackground(Date... dates) {

        // Calling execute with no date or with several dates does nothing.
        if (dates == null || dates.length != 1) {
            return null;
        }

        Date fromDate = dates[0];

        SharedPreferences sharedPreferences = this.application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String paperSiteId = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");

        // The pattern gives four-digit years and zero-padded month and day, so the same day always
        // maps to the same key string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
        String strDate = sdf.format(fromDate);

        // With the defaults the URL ends in "/" + date + "/-7/14"; the minus sign stays in the
        // path.
        String url = API.API_1_0 + paperSiteId + "/liveticker/" + paperSiteId + "/" + strDate + "/" + daysBackward + "/" + daysForward;

        DSPJsonArrayRequest request = new DSPJsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (application != null) {
                    // The fetch time is recorded for each successful response, before the data is
                    // cached.
                    application.lastLivetickerFetches.put(strDate, System.currentTimeMillis());

                    application.putLivetickerRequestValue(strDate, response);
                    SaveLivetickerRequestTask saveTask = new SaveLivetickerRequestTask(
                            application, strDate);
                    // Saving runs as its own AsyncTask started from the listener, so it does not
                    // block response handling.
                    saveTask.execute(response);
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
