/*
 * Runs one authenticated GET in the background, then, back on the main thread, passes the response
 * to a handler chosen by the type given to the constructor. Notification responses are merged into
 * NotificationsManager, saved and announced by a local broadcast. League and team responses are
 * written to a private file, handed to LeagueTeamsDataManager and announced as well. Both handlers
 * record completion in the shared preferences file.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.melbetia.app.model.Notification;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Type keys for the constructor; any other type makes onPostExecute do nothing.
     */
    public static final String GET_NOTIFICATIONS = "GET_NOTIFICATIONS";
    public static final String GET_LEAGUES_TEAMS = "GET_LEAGUES_TEAMS";

    private String type;
    private Context context;

    public HttpAsyncTask(Context context, String type) {
        super();
        this.type = type;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... urls) {

        // Only urls[0] is fetched; any further URLs are ignored.
        String urlString = urls[0];
        // The auth value comes from a string resource and is handed to HttpHelper.GET along with
        // the URL.
        String backendAuth = context.getString(R.string.backendAuth);
        return HttpHelper.GET(urlString, backendAuth);
    }

    // Processes the response according to the task type
    @Override
    protected void onPostExecute(String stream) {

        if(GET_LEAGUES_TEAMS.equals(type)) {
            processLeagueTeams(stream);
        }
        else if(GET_NOTIFICATIONS.equals(type)) {
            processNotifications(stream);
        }
    }

    private void processNotifications(String stream) {
        // An empty or blank response is ignored, and the fetch timestamp is left unchanged.
        if (stream == null || "".equals(stream.trim())) {
            return;
        }
        try {
            NotificationsManager notificationsManager = NotificationsManager.getInstance(context);
            boolean hasNewNotifications = false;

            // Expects one JSON object whose values are notification objects; the keys are used
            // only to look those values up.
            JSONObject jsonNotificationsObject = new JSONObject(stream);
            Iterator<String> keys = jsonNotificationsObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                JSONObject notificationObject = (JSONObject)jsonNotificationsObject.get(key);

                // Info: Entry schon in der Historie vorhanden?
                if(!notificationsManager.containsNotification(notificationObject.getString("notificationId"))) {
                    Notification notification = notificationsManager.addNotification(notificationObject);

                    // Info: Solange noch nichts Neues hinzugefügt wurde, zählt eine nicht angelegte Notification nicht
                    if(!hasNewNotifications && notification == null) {
                        continue;
                    }

                    hasNewNotifications = true;
                }
            }

            if(hasNewNotifications) {
                notificationsManager.save(context);
                Intent intent = new Intent("new_notifications_recieved");
                // The unseen count travels with the broadcast; the notifications list fragment
                // reacts to this action by rebuilding its rows.
                intent.putExtra("count", notificationsManager.getUnseenCount());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // Written after every parse that does not throw, even when nothing new came.
            SharedPreferences settings = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("lastNotificationFetch", System.currentTimeMillis());
            editor.commit();
        }
        catch (JSONException e) {
            Log.d("ex", e.toString());
        }
    }

    private void processLeagueTeams(String stream) {
        if (stream == null || "".equals(stream.trim())) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(stream);
            // Each part is optional, but a value that is present and not an object throws
            // JSONException.
            JSONObject jsonLeagues = jsonObject.has("leagues") ? jsonObject.getJSONObject("leagues") : null;
            JSONObject jsonCategories = jsonObject.has("categories") ? jsonObject.getJSONObject("categories") : null;

            // The file is replaced only when at least one part has entries, so a response with
            // neither keeps the previous data.
            if ((jsonLeagues != null && jsonLeagues.length() > 0) || (jsonCategories != null && jsonCategories.length() > 0)) {
                // MODE_PRIVATE overwrites the file, and try-with-resources closes the stream even
                // when the write fails.
                try (FileOutputStream fos = context.openFileOutput(LeagueTeamsDataManager.getFileName(context), Context.MODE_PRIVATE)) {
                    fos.write(jsonObject.toString().getBytes());
                }

                // The in-memory data is updated only after the file write, so a failed write also
                // skips this update and the broadcast.
                LeagueTeamsDataManager.getInstance(context).setData(jsonObject);
                // The league and category lists opened meanwhile show the data when it arrives.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("leagues_teams_loaded"));
            }

            SharedPreferences settings = context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Set after any parse that does not throw, even if both parts were empty or missing.
            editor.putBoolean("leaguesTeamsLoaded", true);
            editor.commit();
        }
        catch (JSONException e) {
            Log.d("ex", e.toString());
        }
        catch (FileNotFoundException e) {
            Log.d("ex", e.toString());
        }
        catch (IOException e) {
            Log.d("ex", e.toString());
        }
    }
}
