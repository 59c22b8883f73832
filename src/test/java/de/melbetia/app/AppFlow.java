package de.melbetia.app;

import android.app.Activity;

import de.melbetia.app.start.Host;

/**
 * Brings the app from its start onto the main screen as a user does on a first start: the launcher
 * intent, PORTAL NORD (paper 261) on the portal choice, then "Fertig" on the league favourites.
 */
public final class AppFlow {

    private AppFlow() {
    }

    public static DSPMainActivity startOnMainScreen(Host host) {
        Activity screen = host.start(Host.launcherIntent());
        screen.findViewById(R.id.select_elbkick).performClick();
        screen = host.follow();
        screen.findViewById(R.id.leagueListFinishedButton).performClick();
        return (DSPMainActivity) host.follow();
    }
}
