/*
 * Runs one long session through the main screen's settings page, each step starting from the state
 * the previous one left in the single SharedPreferences file. The tap helper clicks a button, lets
 * the work settle and returns the text of the showing alert dialog, so each account step compares
 * the answer a user would read. The login fills fkUser and user, the logout removes user, the
 * cache clear sets loadSeason and empties the article and notification stores, and the portal
 * change is read back after its process exit is turned into an exception.
 */
package de.melbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import de.melbetia.app.start.Host;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The settings on the main screen: the account against the backend with its answer shown, the
 * terms, rating, version and disk usage, the leagues button, clearing the cache and changing the
 * portal, which resets the favourites and restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Returns the message of the latest alert dialog only while it is showing, and null otherwise,
     * so a step that opens no dialog yields null rather than an older message.
     */
    private static String tap(Activity screen, int button) {
        screen.findViewById(button).performClick();
        Host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static void type(Activity screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.userTextField)).setText(user);
        ((EditText) screen.findViewById(R.id.passwordTextField)).setText(password);
    }

    @Test
    public void accountPagesAppInfoFavouritesCacheAndPortalChange() throws Exception {
        Host host = new Host();
        DSPMainActivity main = AppFlow.startOnMainScreen(host);
        // The settings are reached by starting the main screen again with the open_settings extra;
        // the lookups below still go through main.
        host.start(new Intent(main, DSPMainActivity.class).putExtra("open_settings", "open_settings"));
        SharedPreferences prefs = main.getSharedPreferences("SharedPreferences", DSPMainActivity.MODE_PRIVATE);
        assertEquals("2.0.5-226", ((TextView) main.findViewById(R.id.settingsAppVersion)).getText().toString());
        String usage = ((TextView) main.findViewById(R.id.settingsAppDiskUsage)).getText().toString();
        // Three usage figures joined by " - ", each a number with one decimal digit, a slash and a
        // whole number; the decimal mark may be a dot or a comma, so 1,2/34 - 0.5/10 - 3,0/7
        // matches.
        assertTrue(usage, usage.matches("\\d+[.,]\\d/\\d+ - \\d+[.,]\\d/\\d+ - \\d+[.,]\\d/\\d+"));

        type(main, "leser@portal-nord.example", "falsch");
        assertEquals("E-Mail-Adresse oder Passwort falsch.", tap(main, R.id.settingsSaveButton));
        type(main, "leser@portal-nord.example", "geheim123");
        assertEquals("Anmeldung erfolgreich abgeschlossen!", tap(main, R.id.settingsSaveButton));
        // 901 is the user id the successful login stores; the registration below must replace it.
        assertEquals("901", prefs.getString("fkUser", ""));
        // System.nanoTime() makes each registration address new, so the two attempts and repeated
        // runs never share one.
        type(main, "neu" + System.nanoTime() + "@portal-nord.example", "kurz");
        assertEquals("Das Passwort ist ung\u00fcltig.", tap(main, R.id.settingsRegisterButton));
        // Dismissing the error dialog keeps it from being read as the next registration's answer.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(main, "neu" + System.nanoTime() + "@portal-nord.example", "passwort1");
        assertEquals("Anmeldung erfolgreich abgeschlossen!", tap(main, R.id.settingsRegisterButton));
        assertFalse("901".equals(prefs.getString("fkUser", "")));
        assertEquals("Logout erfolgreich abgeschlossen!", tap(main, R.id.settingsLogoutButton));
        assertNull(prefs.getString("user", null));
        assertEquals("", ((EditText) main.findViewById(R.id.userTextField)).getText().toString());
        // a login answered after the user has left the settings is still kept
        ActivityController<DSPMainActivity> left = Robolectric.buildActivity(DSPMainActivity.class,
                new Intent(main, DSPMainActivity.class).putExtra("open_settings", "open_settings")).setup();
        Host.settle();
        type(left.get(), "leser@portal-nord.example", "geheim123");
        left.get().findViewById(R.id.settingsSaveButton).performClick();
        // The screen is destroyed before Host.settle(), so the login's answer comes in after it is
        // gone; the check below shows the user is still stored.
        left.pause().stop().destroy();
        Host.settle();
        assertEquals("leser@portal-nord.example", prefs.getString("user", null));

        WebView webView = main.findViewById(R.id.mainWebView);
        main.findViewById(R.id.settingsNutzungsbedindungen).performClick();
        // The terms open in the main screen's web view, so follow returns main itself rather than
        // a new screen.
        assertEquals(main, host.follow());
        assertEquals("https://www.portal-nord.example/nutzungsbedingungen", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());

        host.start(new Intent(main, DSPMainActivity.class).putExtra("open_settings", "open_settings"));
        main.findViewById(R.id.settingsRateApp).performClick();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // The title is compared with the rating library's own string resource, not with a literal.
        assertEquals(main.getString(hotchemi.android.rate.R.string.rate_dialog_title), shadowOf(rate).getTitle().toString());
        rate.dismiss();

        main.findViewById(R.id.settingsLeaguesTeamsButton).performClick();
        Activity leagues = host.follow();
        assertTrue(Host.visibleTexts(leagues).contains("Kreisliga A - Nord - Herren"));
        leagues.findViewById(R.id.leagueListFinishedButton).performClick();
        assertEquals(main, host.follow());

        File old = new File(main.getDir("articles", Context.MODE_PRIVATE), "3001");
        // The age is 40L * 24 * 3600 * 1000 = 3,456,000,000 ms; the long literal keeps it from
        // overflowing int, whose maximum is about 2,147,000,000.
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
        assertFalse(ArticlesManager.getInstance(main).getSortedList().isEmpty());
        // Set to false first, so the true read after the clear shows that the clear set it.
        prefs.edit().putBoolean("loadSeason", false).commit();
        main.findViewById(R.id.settingsClearCache).performClick();
        Host.settle();
        assertFalse(old.exists());
        assertTrue(prefs.getBoolean("loadSeason", false));
        assertTrue(ArticlesManager.getInstance(main).getSortedList().isEmpty());
        assertTrue(NotificationsManager.getInstance(main).getSortedList().isEmpty());

        // the push service's token, sent to the backend with the portal
        Robolectric.setupService(DSPMessagingService.class).onNewToken("settings-" + System.nanoTime());
        Host.settle();
        // Time of the last token update sent, or 0 if none; it must grow after the portal change.
        long tokenSent = prefs.getLong("SP_KEY_SEND_UPDATE_TOKEN", 0);
        main.findViewById(R.id.settingsSelectPaper).performClick();
        Activity choice = host.follow();
        assertEquals("Beim Wechsel des Portals werden deine ausgewählten PORTAL NORD Nachrichten-Favoriten zurückgesetzt.",
                ((TextView) choice.findViewById(R.id.hideFavoritesResetWarningText)).getText().toString());
        // the choice ends the process on purpose, and the work it started with it: here the exit is
        // turned into an exception, and that work is dropped
        ShadowPausedAsyncTask.overrideExecutor(work -> { });
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only checkExit changes behaviour, turning an exit
        // into an exception that carries its status: System.exit(0) throws with the message exit
        // 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            choice.findViewById(R.id.select_spreekick).performClick();
            // Reached only when the click returned without trying to exit.
            throw new AssertionError("the app was not restarted");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Both are restored even on failure, so later tests run with normal exits and a
            // working AsyncTask executor.
            System.setSecurityManager(before);
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // the restarted app keeps the chosen portal, with its own default favourites
        assertEquals(DSPMainActivity.class, host.follow().getClass());
        assertEquals("271", prefs.getString("SP_KEY_SELECTED_PAPER", ""));
        assertEquals("www.portal-ost.example", prefs.getString("SP_KEY_PAPER_DOMAIN", ""));
        assertEquals("PORTAL OST", prefs.getString("SP_KEY_PAPER_NAME", ""));
        // and tells the backend its token's new portal
        assertTrue(prefs.getLong("SP_KEY_SEND_UPDATE_TOKEN", 0) > tokenSent);
        SettingsManager settings = SettingsManager.getInstance(main);
        // LEAGUES87 is among the new portal's defaults, and the old portal's LEAGUES2 is gone,
        // showing the favourites were reset.
        assertTrue(settings.hasSettings("LEAGUES87"));
        assertFalse(settings.hasSettings("LEAGUES2"));
    }
}
