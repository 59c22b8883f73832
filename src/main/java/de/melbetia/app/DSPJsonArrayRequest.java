/*
 * Builds Volley requests whose response is a JSON array and adds Basic authentication and a JSON
 * content type to every call; the base class handles parsing and delivery to the listeners.
 */
package de.melbetia.app;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import de.melbetia.app.model.API;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Custom JsonArrayRequest to override the getHeaders() method in order to add the
 * necessary authentication headers for the custom DSPortal APIs
 */
public class DSPJsonArrayRequest extends JsonArrayRequest {

    public DSPJsonArrayRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener)
    {
        super(method, url, jsonRequest, listener, errorListener);

        // The timeout starts at 3000 ms and grows by 1.5 times itself per retry, so a second
        // attempt waits 7500 ms; the retry count is Volley's default.
        setRetryPolicy(new DefaultRetryPolicy(3000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.5f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String>  params = new HashMap<>();
        // Built fresh on each call from API.CREDENTIALS; NO_WRAP keeps the Base64 text on one line
        // as a header value needs, and this map is the full header set sent.
        String base64EncodedCredentials = "Basic " + Base64.encodeToString(API.CREDENTIALS.getBytes(), Base64.NO_WRAP);

        // Adding parameter
        params.put("Content-Type", "application/json");
        params.put("Authorization", base64EncodedCredentials);

        return params;
    }
}
