/*
 * Lets the user choose one of five papers; each choice is stored in the shared "SharedPreferences"
 * file and then triggers a reload of the app's data. onCreate reads two boolean intent extras. One
 * decides whether the favorites reset warning is shown. The other decides how the switch ends.
 * Each image button compares the stored SP_KEY_SELECTED_PAPER with its own paper ID. If they
 * match, the activity just finishes. Otherwise it commits that paper's preset values through its
 * selected* method and then calls switchToActivity. switchToActivity runs resetData and then
 * either starts LeagueListActivity or restarts the process through SplashScreenActivity.
 */
package de.melbetia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SelectPaperActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_paper_activity);

        boolean hideFavoritesResetWarning = false;
        boolean showWelcome = false;

        // hasExtra guards the lookup, and getBooleanExtra defaults to false, so a missing or false
        // extra keeps the warning visible.
        if (getIntent() != null && getIntent().hasExtra("hideFavoritesResetWarning")) {
            if (getIntent().getBooleanExtra("hideFavoritesResetWarning", false)) {
                hideFavoritesResetWarning = true;
            }
        }

        // Same pattern as above: showWelcome becomes true only when the extra is present and set
        // to true.
        if (getIntent() != null && getIntent().hasExtra("showWelcome")) {
            if (getIntent().getBooleanExtra("showWelcome", false)) {
                showWelcome = true;
            }
        }

        // The anonymous click listeners below can only capture effectively final locals, so the
        // flag is copied here once.
        final boolean finalShowWelcome = showWelcome;

        TextView hideFavoritesResetWarningText = findViewById(R.id.hideFavoritesResetWarningText);

        if (hideFavoritesResetWarning) { // hide the favorites reset warning
            if (hideFavoritesResetWarningText != null) {
                hideFavoritesResetWarningText.setVisibility(View.GONE);
            }
        } else { // warn that the favorites of the current paper will be reset
            if (hideFavoritesResetWarningText != null) {
                // Reads the name of the paper still stored before any switch; if none is stored,
                // the empty default leaves a double space in the sentence.
                String currentPaperName = getSharedPreferences("SharedPreferences", MODE_PRIVATE).getString("SP_KEY_PAPER_NAME", "");
                hideFavoritesResetWarningText.setText("Beim Wechsel des Portals werden deine ausgewählten " + currentPaperName + " Nachrichten-Favoriten zurückgesetzt.");
            }
        }

        // Every button handler follows the same steps and differs only in the paper ID it compares
        // and the selected* method it calls.
        ImageButton select_elbkick = findViewById(R.id.select_elbkick);
        select_elbkick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dont restart if the paper is already selected
                String selectedPaper = getSharedPreferences("SharedPreferences", MODE_PRIVATE).getString("SP_KEY_SELECTED_PAPER", "");
                // Clicking the paper that is already stored skips resetData entirely, so
                // favorites, managers and requests stay untouched.
                if (selectedPaper != null && "261".equals(selectedPaper.trim())) {
                    finish();
                } else {
                    // The selected* method commits before switchToActivity runs, so resetData
                    // reads the new paper ID. For example, "261" ends up in the league request URL
                    // and the broadcast.
                    selectedElbkick();
                    // With showWelcome true, restartApp is false and the flow continues to
                    // LeagueListActivity instead of killing the process.
                    switchToActivity(SelectPaperActivity.this, !finalShowWelcome);
                }
            }
        });

        ImageButton select_spreekick = findViewById(R.id.select_spreekick);
        select_spreekick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dont restart if the paper is already selected
                String selectedPaper = getSharedPreferences("SharedPreferences", MODE_PRIVATE).getString("SP_KEY_SELECTED_PAPER", "");
                if (selectedPaper != null && "271".equals(selectedPaper.trim())) {
                    finish();
                } else {
                    selectedSpreekick();
                    switchToActivity(SelectPaperActivity.this, !finalShowWelcome);
                }
            }
        });

        ImageButton select_rheinkick = findViewById(R.id.select_rheinkick);
        select_rheinkick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dont restart if the paper is already selected
                String selectedPaper = getSharedPreferences("SharedPreferences", MODE_PRIVATE).getString("SP_KEY_SELECTED_PAPER", "");
                if (selectedPaper != null && "281".equals(selectedPaper.trim())) {
                    finish();
                } else {
                    selectedRheinkick();
                    switchToActivity(SelectPaperActivity.this, !finalShowWelcome);
                }
            }
        });

        ImageButton select_mainkick = findViewById(R.id.select_mainkick);
        select_mainkick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dont restart if the paper is already selected
                String selectedPaper = getSharedPreferences("SharedPreferences", MODE_PRIVATE).getString("SP_KEY_SELECTED_PAPER", "");
                if (selectedPaper != null && "291".equals(selectedPaper.trim())) {
                    finish();
                } else {
                    selectedMainkick();
                    switchToActivity(SelectPaperActivity.this, !finalShowWelcome);
                }
            }
        });

        ImageButton select_ruhrkick = findViewById(R.id.select_ruhrkick);
        select_ruhrkick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dont restart if the paper is already selected
                String selectedPaper = getSharedPreferences("SharedPreferences", MODE_PRIVATE).getString("SP_KEY_SELECTED_PAPER", "");
                if (selectedPaper != null && "301".equals(selectedPaper.trim())) {
                    finish();
                } else {
                    selectedRuhrkick();
                    switchToActivity(SelectPaperActivity.this, !finalShowWelcome);
                }
            }
        });
    }

    /**
     * Reinitialize the singleton managers and reload the data for the newly selected paper
     */
    private void resetData() {
        // These run after the new paper has already been committed by a selected* method, and
        // before any preference below is read.
        ArticlesManager.getNewInstance(getApplicationContext());
        NotificationsManager.getNewInstance(getApplicationContext());
        LeagueTeamsDataManager.getNewInstance(getApplicationContext());
        SettingsManager.getNewInstance(getApplicationContext());

        SharedPreferences prefs = getSharedPreferences("SharedPreferences", MODE_PRIVATE);

        // leagues/teams, the season and the token's paper not loaded or sent so far for the new
        // selected paper, so a restart that ends the requests below does them again
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // commit writes synchronously, so the flags are stored before the league/team request below
        // is started.
        prefsEditor.putBoolean("leaguesTeamsLoaded", false);
        prefsEditor.putBoolean("loadSeason", true);
        prefsEditor.putLong("SP_KEY_SEND_UPDATE_TOKEN", -1);
        prefsEditor.commit();

        // send token to backend
        String token = prefs.getString("token", "");
        // A missing or blank token sends nothing; the stored -1 marker set above stays in place.
        if (token != null && !"".equals(token.trim())) {
            UpdateTokenTask updateTokenTask = new UpdateTokenTask(getApplicationContext());
            updateTokenTask.execute(token);
        }


        // reset settings to the initial configuration
        SettingsManager.getInstance(getApplicationContext()).storeInitialPushSettings(getApplicationContext());

        // get the current prefs
        String selectedPaper = prefs.getString("SP_KEY_SELECTED_PAPER", "");
        // With no paper stored, neither the league/team request nor the season and league tasks
        // start. The broadcast below still goes out with an empty or null extra.
        if (selectedPaper != null && !"".equals(selectedPaper.trim())) {
            // load leauges and teams
            StringBuilder url = new StringBuilder();
            url.append(Helper.getBackendURL(getApplicationContext()));
            url.append("?action=getpaperleaguesandteams");
            // The ID is appended unencoded. For paper "271" the URL ends with
            // "?action=getpaperleaguesandteams&paperID=271" after the backend URL.
            url.append("&paperID=" + selectedPaper);

            HttpAsyncTask getLeaguesTeamsTask = new HttpAsyncTask(getApplicationContext(), "GET_LEAGUES_TEAMS");
            getLeaguesTeamsTask.execute(url.toString());

            // the season and the leagues of the new paper, which DSPApplication loads only at its start
            new LoadSeasonTask((DSPApplication) getApplication()).execute();
            new LoadLeaguesTask((DSPApplication) getApplication()).execute();
        }

        // check if settings were already stored in the backend and submit them if necessary
        if (prefs.getBoolean("SP_KEY_settingsChanged", false)) {
            // Runs after storeInitialPushSettings has reset the settings, so the sync sees the
            // initial configuration of the new paper.
            SettingsManager.getInstance(getApplicationContext()).synchSettings(getApplicationContext());
        }


        // notify fragments that the selected paper has changed
        Intent intent = new Intent("selected_paper_changed");
        // Receivers get the raw value read from preferences, which is the ID just committed by the
        // selected* method.
        intent.putExtra("new_selected_paper", selectedPaper);
        LocalBroadcastManager.getInstance(SelectPaperActivity.this)
                .sendBroadcast(intent);
    }

    /**
     * resetData always runs first, whichever way the activity is left; restartApp is the negation
     * of the showWelcome extra.
     */
    private void switchToActivity(Context context, boolean restartApp) {

        resetData();

        if (restartApp) {

            // This inner intent is only carried as the KEY_RESTART_INTENT extra; it is never
            // started directly here.
            Intent intent = new Intent(context, SplashScreenActivity.class);

            // create intent to restart the app
            Intent restartIntent = new Intent(context, SplashScreenActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is set so the restart can be launched from the Context passed
            // in, not only from an Activity.
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            restartIntent.putExtra("KEY_RESTART_INTENT", intent);

            // make a restart
            context.startActivity(restartIntent);

            // kill the app
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            // Ends the whole process right after the start request; any task or request started in
            // resetData that has not finished is stopped with it.
            Runtime.getRuntime().exit(0);
        } else {
            Intent intent = new Intent(SelectPaperActivity.this, LeagueListActivity.class);
            // The jumpToMainActivity extra is passed to LeagueListActivity; this path keeps the
            // process alive and only closes the selector.
            intent.putExtra("jumpToMainActivity", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each of the five selected* methods writes the same set of keys and differs only in the
     * values. commit() is synchronous, so the values are stored before switchToActivity reads
     * them. firstTimeRunning is always set to false.
     */
    private void selectedElbkick() {
        SharedPreferences prefs = getSharedPreferences("SharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("SP_KEY_SELECTED_PAPER", "261");
        prefsEditor.putString("SP_KEY_PAPER_DOMAIN", "www.portal-nord.example");
        prefsEditor.putString("SP_KEY_PAPER_NAME", "PORTAL NORD");
        prefsEditor.putString("SP_KEY_PAPER_PROTOCOL", "https");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_LEAGUE", "2,182,187");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_MODE", "2");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_CATEGORY", "3321,4091");
        prefsEditor.putBoolean("firstTimeRunning", false);
        prefsEditor.commit();
    }

    private void selectedSpreekick() {
        SharedPreferences prefs = getSharedPreferences("SharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("SP_KEY_SELECTED_PAPER", "271");
        prefsEditor.putString("SP_KEY_PAPER_DOMAIN", "www.portal-ost.example");
        prefsEditor.putString("SP_KEY_PAPER_NAME", "PORTAL OST");
        prefsEditor.putString("SP_KEY_PAPER_PROTOCOL", "https");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_LEAGUE", "87,113,3662");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_MODE", "2");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_CATEGORY", "3321,4091");
        prefsEditor.putBoolean("firstTimeRunning", false);
        prefsEditor.commit();
    }

    private void selectedRheinkick() {
        SharedPreferences prefs = getSharedPreferences("SharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("SP_KEY_SELECTED_PAPER", "281");
        prefsEditor.putString("SP_KEY_PAPER_DOMAIN", "portal-west.example");
        prefsEditor.putString("SP_KEY_PAPER_NAME", "PORTAL WEST");
        prefsEditor.putString("SP_KEY_PAPER_PROTOCOL", "https");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_LEAGUE", "124,3672,31");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_MODE", "2");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_CATEGORY", "3321,4091");
        prefsEditor.putBoolean("firstTimeRunning", false);
        prefsEditor.commit();
    }

    private void selectedMainkick() {
        SharedPreferences prefs = getSharedPreferences("SharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("SP_KEY_SELECTED_PAPER", "291");
        prefsEditor.putString("SP_KEY_PAPER_DOMAIN", "portal-mitte.example");
        prefsEditor.putString("SP_KEY_PAPER_NAME", "PORTAL MITTE");
        prefsEditor.putString("SP_KEY_PAPER_PROTOCOL", "https");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_LEAGUE", "3652,3692");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_MODE", "2");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_CATEGORY", "3321,4091");
        prefsEditor.putBoolean("firstTimeRunning", false);
        prefsEditor.commit();
    }

    private void selectedRuhrkick() {
        SharedPreferences prefs = getSharedPreferences("SharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("SP_KEY_SELECTED_PAPER", "301");
        prefsEditor.putString("SP_KEY_PAPER_DOMAIN", "portal-sued.example");
        prefsEditor.putString("SP_KEY_PAPER_NAME", "PORTAL SUED");
        prefsEditor.putString("SP_KEY_PAPER_PROTOCOL", "https");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_LEAGUE", "3672,3792,4682");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_MODE", "2");
        prefsEditor.putString("SP_KEY_DEFAULT_PUSH_CATEGORY", "3321,4091");
        prefsEditor.putBoolean("firstTimeRunning", false);
        prefsEditor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime r = Runtime.getRuntime();
        // Runtime.gc only asks the VM to collect garbage; it does not guarantee that memory is
        // freed.
        r.gc();
    }
}
