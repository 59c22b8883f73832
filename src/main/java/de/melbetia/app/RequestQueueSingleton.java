package de.melbetia.app;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, bound to the application context. Volley's add is thread-safe, so
 * tasks may enqueue from their background threads.
 */
public class RequestQueueSingleton {

    private static RequestQueueSingleton instance;
    private final Context context;
    private final RequestQueue requestQueue;

    private RequestQueueSingleton(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * A new application context (a new process, or a test's application) gets a new queue.
     */
    public static synchronized RequestQueueSingleton getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                instance.requestQueue.stop();
            }
            instance = new RequestQueueSingleton(appContext);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
