/*
 * Sends device and app information to the backend in the background and applies what the reply
 * asks for. The request holds the OS, the device value passed as the first parameter, the app
 * version, the selected paper and the stored fkPushDevice and fkUser ids. A higher dataVersion in
 * the reply resets cached data flags and banner heights and clears the Glide cache; fkPushDevice
 * and fkUser from the reply are stored. Afterwards changed team settings are synced, and the time
 * for the next run, one day later, is stored under SP_KEY_SEND_UPDATE_TOKEN. All state lives in
 * the "SharedPreferences" file also written by TeamListActivity.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task für das Senden der Geräte-Informationen einmal täglich
 */
public class UpdateTokenTask extends AsyncTask<String, Void, String> {

    /**
     * The Glide cache can only be cleared when this context is the DSPApplication instance itself.
     */
    private Context c = null;

    public UpdateTokenTask(Context c) {
        this.c = c;
    }

    @Override
    protected String doInBackground(String... params) {
    	String response = null;
        try {
            //Token, Version, SelectedPaper
            JSONObject object = new JSONObject();
            object.put("os_name", "android");
            object.put("os", Build.VERSION.RELEASE);
            // The task must be executed with at least one argument, the device value.
            object.put("device", params[0]);
            object.put("action", "updatetoken");
            //Version
            SharedPreferences sharedPreferences = c.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            int v = sharedPreferences.getInt("versionCode", 0);
            String name = sharedPreferences.getString("versionName", "");
            // Example: versionName "2.3" with versionCode 57 gives "2.3-57"; when no version code
            // is stored the fixed "1.0" is sent.
            if (v > 0) {
                object.put("appVersion", name + "-" + v);
            } else {
                object.put("appVersion", "1.0");
            }

            //paperID
            String paperID = sharedPreferences.getString("SP_KEY_SELECTED_PAPER", "");
            object.put("paperID", paperID);
            object.put("fkPushDevice", sharedPreferences.getString("fkPushDevice", ""));
            object.put("fkUser", sharedPreferences.getString("fkUser", ""));
            // Send data
            response = HttpHelper.POST(object,Helper.getBackendURL(c.getApplicationContext()),c.getString(R.string.backendAuth));
            // An empty reply ends the run early, so the next-run time is not advanced.
            if (response == null || "".equalsIgnoreCase(response.trim())) {
                return null;
            }
            JSONObject json = new JSONObject(response);
        
            //Datei wurde heruntergeladen und wird nun eingelesen
            //mögliche Updates - neue pushMessage fkPushDevice
            // oder neue Daten
            if (json.has("dataVersion")) {
                String dataVersion = json.getString("dataVersion");
                Integer dataVersionInt = null;
                try {
                    // A non-numeric dataVersion leaves the int null and the whole cache reset is
                    // skipped.
                    dataVersionInt = Integer.parseInt(dataVersion);
                } catch (NumberFormatException e) {
                    ;
                }
                if (dataVersionInt != null) {
                    // The default of -1 makes the first numeric version, even 0, trigger a reload.
                    // Example: stored 3 with server "4" resets caches, server "3" does nothing.
                    Integer currentCachedDataVersion = sharedPreferences.getInt("dataVersion", -1);
                    if (currentCachedDataVersion < dataVersionInt) {
                        //Cache löschen und neu laden
                        SharedPreferences.Editor spEditor = sharedPreferences.edit();
                        spEditor.putInt("dataVersion", dataVersionInt);

                        //alles neu laden
                        spEditor.putBoolean("leaguesTeamsLoaded", false);
                        spEditor.putBoolean("loadMenu", true);
                        spEditor.putBoolean("loadLeagues", true);
                        spEditor.putBoolean("loadSeason", true);
                        spEditor.putBoolean("SP_KEY_loadAppConfig", true);
                        // Resets the stored heights of the three banner slots to 0.
                        spEditor.putInt("CustomBannerHeight" + "GENERAL_BANNER_MOBILE", 0);
                        spEditor.putInt("CustomBannerHeight" + "GENERAL_BANNER_MOBILE_MIDDLE", 0);
                        spEditor.putInt("CustomBannerHeight" + "GENERAL_BANNER_MOBILE_BOTTOM", 0);
                        spEditor.commit();
                        
                        if (c != null && c instanceof DSPApplication) {
                            ClearGlideCacheTask task = new ClearGlideCacheTask((DSPApplication) c);
                            task.execute();
                        }
                    }
                }
            }
            //pushDevice
            if (json.has("fkPushDevice")) {
                String pushDeviceFromServer = json.getString("fkPushDevice");
                String pushDeviceStored = sharedPreferences.getString("fkPushDevice", "");
                // Any differing server value replaces the stored one, an empty one included; the
                // stored value is trimmed and the comparison ignores case.
                if (pushDeviceStored != null && pushDeviceFromServer != null && !pushDeviceFromServer.equalsIgnoreCase(pushDeviceStored.trim())) {
                    //Setting ändern
                    SharedPreferences.Editor spEditor = sharedPreferences.edit();
                    spEditor.putString("fkPushDevice", pushDeviceFromServer);
                    spEditor.commit();
                } else {
                    if (nullOrEmpty(pushDeviceStored)) {
                        if (!nullOrEmpty(pushDeviceFromServer)) {
                            //Setting ändern
                            SharedPreferences.Editor spEditor = sharedPreferences.edit();
                            spEditor.putString("fkPushDevice", pushDeviceFromServer);
                            spEditor.commit();
                        }
                    }
                }
            }

            if (json.has("fkUser")) {
                // Only ids that parse as a long are stored, in their parsed form, so "0042" is
                // saved as "42".
                String fkUserS = json.getString("fkUser");
                if (fkUserS != null && !"".equals(fkUserS.trim())) {
                    try {
                        Long fkUser = Long.parseLong(fkUserS);
                        SharedPreferences.Editor spEditor = sharedPreferences.edit();
                        spEditor.putString("fkUser", "" + fkUser);
                        spEditor.commit();
                    } catch (Exception e) {
                    }
                }
            }
            
            //speichern - wieder auf den Server damit
            if (sharedPreferences.getBoolean("SP_KEY_settingsChanged", false)) {
                SettingsManager s = SettingsManager.getInstance(c.getApplicationContext());
                s.synchSettings(c.getApplicationContext());
            }
            //morgen wieder ausführen
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DATE, 1);
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            spEditor.putLong("SP_KEY_SEND_UPDATE_TOKEN", cal.getTimeInMillis());
            spEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Whitespace-only strings count as empty.
     */
    private boolean nullOrEmpty(String s) {
        return s == null || "".equalsIgnoreCase(s.trim());
    }

    @Override
    protected void onPostExecute(String result) {
        // On the main thread, a non-blank result is parsed and a non-empty fkPushDevice in it is
        // stored.
        if (result != null && !"".equals(result.trim())) {
        	SharedPreferences sharedPreferences = c.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            JSONObject json;
            try {
                json = new JSONObject(result);
                if (json.has("fkPushDevice")) {
                    String fkPushDevice = json.getString("fkPushDevice");
                    if (fkPushDevice != null && !"".equals(fkPushDevice)) {
                        SharedPreferences.Editor spEditor = sharedPreferences.edit();
                        spEditor.putString("fkPushDevice", fkPushDevice);
                        spEditor.commit();
                    }
                }

            } catch (JSONException e) {
                Log.d("ex", e.toString());
            }
        }

    }

}
