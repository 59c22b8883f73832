/*
 * First screen of the app: fills in the paper preferences from build resources, starts background
 * startup work, and then routes to a welcome flow or the main screen. `onCreate` records the
 * paper, seeds default push settings on first run, and starts the token update, the settings sync
 * and a one-time league and team download as needed. `PrefetchData` then resets cached preferences
 * after an app upgrade and constructs the data singletons off the main thread. Its `onPostExecute`
 * picks the next activity, passing along a deep link only when its host matches the configured
 * one.
 */
package de.melbetia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.Locale;

public class SplashScreenActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // Becomes true for a multi-paper build with no paper chosen, or on the first run with a
        // paper.
        boolean showWelcome = false;

        Intent intent = getIntent();
        // Stays null unless the link's host passes `isValidHost`, in which case the main screen
        // opens without a link.
        String urlToOpen = null;
        if (intent != null) {
            Uri data = intent.getData();

            String validHost = getString(R.string.host);
            if (data != null && data.getHost() != null && isValidHost(data.getHost(), validHost)) {
                urlToOpen = data.toString();
            }
        }

        SharedPreferences sharedpreferences = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String fkPaper = sharedpreferences.getString("SP_KEY_SELECTED_PAPER", "");

        // A blank or "multiple" stored paper is refilled from the build resources.
        if (fkPaper == null || "".equals(fkPaper.trim()) || "multiple".equals(fkPaper)) {
            // LOAD FROM FLAVOR
            fkPaper = getString(R.string.fkPaper);
            // A multi-paper build stores nothing here; the paper gets chosen in
            // `SelectPaperActivity`.
            if ("multiple".equals(fkPaper)) {
                showWelcome = true;
            } else {
                // Stores the paper ID along with the domain and push defaults, which
                // `SettingsManager` reads for its file name, sync and seeding.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("SP_KEY_SELECTED_PAPER", fkPaper);
                editor.putString("SP_KEY_PAPER_DOMAIN", getString(R.string.domain));
                editor.putString("SP_KEY_PAPER_PROTOCOL", getString(R.string.protocol));
                editor.putString("SP_KEY_PAPER_NAME", getString(R.string.app_name) );
                editor.putString("SP_KEY_DEFAULT_PUSH_LEAGUE", getString(R.string.DEFAULT_PUSH_LEAGUE));
                editor.putString("SP_KEY_DEFAULT_PUSH_MODE", getString(R.string.DEFAULT_PUSH_MODE));
                editor.putString("SP_KEY_DEFAULT_PUSH_CATEGORY", getString(R.string.DEFAULT_PUSH_CATEGORY));
                editor.commit();
            }
        } else if (!"multiple".equals(getString(R.string.fkPaper))) {
            // A paper already chosen keeps its ID, but domain, name and push defaults are
            // rewritten from resources on every start, unless the user chose the portal.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("SP_KEY_PAPER_DOMAIN", getString(R.string.domain));
            editor.putString("SP_KEY_PAPER_PROTOCOL", getString(R.string.protocol));
            editor.putString("SP_KEY_PAPER_NAME", getString(R.string.app_name) );
            editor.putString("SP_KEY_DEFAULT_PUSH_LEAGUE", getString(R.string.DEFAULT_PUSH_LEAGUE));
            editor.putString("SP_KEY_DEFAULT_PUSH_MODE", getString(R.string.DEFAULT_PUSH_MODE));
            editor.putString("SP_KEY_DEFAULT_PUSH_CATEGORY", getString(R.string.DEFAULT_PUSH_CATEGORY));
            editor.commit();
        }

        // Everything below needs a concrete paper ID.
        if (fkPaper != null && !"".equals(fkPaper.trim()) && !"multiple".equals(fkPaper)) {

            // The flag defaults to true and is cleared before seeding, so the defaults are seeded
            // once.
            if (sharedpreferences.getBoolean("firstTimeRunning", true)) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("firstTimeRunning", false);
                editor.commit();
                SettingsManager.getInstance(getApplicationContext()).storeInitialPushSettings(getApplicationContext());
                showWelcome = true;
            }

            boolean synchToken = false;
            // Holds the epoch-millisecond time the next token update is due. The default -1 makes
            // it due at once.
            long nextSynch = sharedpreferences.getLong("SP_KEY_SEND_UPDATE_TOKEN", -1);
            if (nextSynch <= System.currentTimeMillis()) {
                synchToken = true;
            }
            String savedToken = sharedpreferences.getString("token", "");
            String lastFkPushDevice = sharedpreferences.getString("fkPushDevice", "");
            if (savedToken != null && !"".equals(savedToken.trim())) {
                // Updates when the update is due or no push device ID exists yet, but only if a
                // token is saved.
                if (synchToken || "".equals(lastFkPushDevice)) {
                    UpdateTokenTask updateTokenTask = new UpdateTokenTask(getApplicationContext());
                    updateTokenTask.execute(savedToken);
                }
            }

            // On first run, `storeInitialPushSettings` has just set this flag, so the sync is
            // tried on the same start.
            if (sharedpreferences.getBoolean("SP_KEY_settingsChanged", false)) {
                SettingsManager.getInstance(getApplicationContext()).synchSettings(getApplicationContext());
            }

            // `PrefetchData` clears this flag after an upgrade, but it runs after this check, so
            // the reload happens on a later start.
            if (!sharedpreferences.getBoolean("leaguesTeamsLoaded", false)) {
                // SP leagues/teams not loaded yet
                // load it once
                HttpAsyncTask httpAsyncTask = new HttpAsyncTask(getApplicationContext(), "GET_LEAGUES_TEAMS");
                // Example: paper "42" gives the backend URL +
                // "?action=getpaperleaguesandteams&paperID=42".
                String leaguesAndTeamsURL = Helper.getBackendURL(getApplicationContext()) + "?action=getpaperleaguesandteams&paperID=" + fkPaper;
                httpAsyncTask.execute(leaguesAndTeamsURL);
            }

        }

        // Started last, after the preference commits above.
        new PrefetchData(showWelcome, urlToOpen).execute();

    }

    private static boolean isValidHost(String host, String validHost) {
        String h = host.toLowerCase(Locale.ROOT);
        String v = validHost.toLowerCase(Locale.ROOT);
        return h.equals(v) || h.endsWith("." + v);
    }

    private class PrefetchData extends AsyncTask<Void, Void, Void> {

        private long started;
        private boolean showWelcome;
        private String urlToOpen;

        public PrefetchData(boolean showWelcome, String urlToOpen) {
            super();
            this.showWelcome = showWelcome;
            this.urlToOpen = urlToOpen;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            started = System.currentTimeMillis();

            SharedPreferences sharedpreferences = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);

            // DETECT IF APP VERSION CHANGED, THEN RESET SP VALUES
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                final String version = pInfo.versionName;
                final int verCode = pInfo.versionCode;

                // The default 0 means any positive versionCode, as on a fresh install, also
                // triggers the reset.
                int savedVersionCode = sharedpreferences.getInt("versionCode", 0);

                // Only an increase resets values; a downgrade leaves them as they are.
                if (savedVersionCode < verCode) {
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putInt("versionCode", verCode);
                    editor.putString("versionName", version);

                    // leaguesteams force reload: this is the trigger
                    editor.putBoolean("leaguesTeamsLoaded", false);
                    // startpage sections remove from sp
                    editor.putString("SP_KEY_STARTPAGE_SECTIONS", "");

                    // trigger for any reason, just to be on the safe side ...
                    editor.putBoolean("loadMenu", true);
                    editor.putBoolean("loadLeagues", true);
                    editor.putBoolean("loadSeason", true);
                    editor.putBoolean("SP_KEY_loadAppConfig", true);
                    // A season ID of -1 paired with `loadSeason` forces the season to be fetched
                    // again.
                    editor.putLong("SP_KEY_CURRENT_SEASON_ID", -1l);

                    editor.putInt("CustomBannerHeightGENERAL_BANNER_MOBILE", 0);
                    editor.putInt("CustomBannerHeightGENERAL_BANNER_MOBILE_MIDDLE", 0);
                    editor.putInt("CustomBannerHeightGENERAL_BANNER_MOBILE_BOTTOM", 0);

                    // save it
                    editor.commit();

                }

            } catch (PackageManager.NameNotFoundException e) {
            }

            String fkPaper = sharedpreferences.getString("SP_KEY_SELECTED_PAPER", "");
            // Blank for a multi-paper build with no choice, and then nothing is preloaded.
            if (fkPaper != null && !"".equals(fkPaper.trim())) {
                // LOAD
                LeagueTeamsDataManager leagueTeamsDataManager = LeagueTeamsDataManager.getInstance(getApplicationContext());
                SettingsManager settingsManager = SettingsManager.getInstance(getApplicationContext());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (showWelcome) {
                // Routing follows the build's `fkPaper` resource, not the stored paper.
                if ("1000".equals(getString(R.string.fkPaper))) {
                    Intent mainActivityIntent = new Intent(SplashScreenActivity.this, CategoryListActivity.class);
                    mainActivityIntent.putExtra("jumpToMainActivity", true);
                    startActivity(mainActivityIntent);
                    SplashScreenActivity.this.finish();
                } else if ("multiple".equals(getString(R.string.fkPaper))) {
                    // SPINNER SELECTOR
                    Intent mainActivityIntent = new Intent(SplashScreenActivity.this, SelectPaperActivity.class);
                    mainActivityIntent.putExtra("hideFavoritesResetWarning", true);
                    mainActivityIntent.putExtra("showWelcome", showWelcome);
                    startActivity(mainActivityIntent);
                    SplashScreenActivity.this.finish();
                } else {
                    // LEAGUELIST CALLBACK
                    Intent mainActivityIntent = new Intent(SplashScreenActivity.this, LeagueListActivity.class);
                    mainActivityIntent.putExtra("jumpToMainActivity", true);
                    startActivity(mainActivityIntent);
                    SplashScreenActivity.this.finish();
                }
            } else {
                // MAINACTIVITY
                Intent mainActivityIntent = new Intent(SplashScreenActivity.this, DSPMainActivity.class);

                // The link goes through processURL on the main screen, which routes it to its screen
                if (urlToOpen != null) {
                    mainActivityIntent.putExtra("link_to_open", urlToOpen);
                }

                startActivity(mainActivityIntent);

                SplashScreenActivity.this.finish();
            }
        }
    }
}
