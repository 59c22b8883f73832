package de.melbetia.app.start;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import de.melbetia.app.R;

/**
 * Starts the app as its host would: the backend stand-in on this machine, then SplashScreenActivity
 * from the launcher intent with the app's own DSPApplication, following every screen the app opens.
 * Each screen it reaches is written as a PNG under target/screens and its visible texts are printed.
 * A first start waits on the portal choice: there the user's part is played once (the first portal,
 * then "Fertig" on the league favourites). A later start, with the paper stored, opens the main
 * screen, whose five tabs are shown one after another.
 *
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStart {

    private int screens;

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in at " + StartBackend.start());
        Host host = new Host();

        Activity screen = show("first start", host.start(Host.launcherIntent()));
        View portal = screen.findViewById(R.id.select_elbkick);
        if (portal != null) {
            portal.performClick();
            screen = show("portal chosen", host.follow());
            View finished = screen.findViewById(R.id.leagueListFinishedButton);
            if (finished != null) {
                finished.performClick();
                show("favourites done", host.follow());
            }
        }

        screen = show("later start", new Host().start(Host.launcherIntent()));
        ViewPager pager = screen.findViewById(R.id.main_fragment_pager);
        for (int tab = 1; pager != null && tab < pager.getAdapter().getCount(); tab++) {
            pager.setCurrentItem(tab, false);
            Host.settle();
            show("main screen, tab " + pager.getAdapter().getPageTitle(tab), screen);
        }
    }

    private Activity show(String step, Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        File file = Host.screenshot(activity, new File("target/screens",
                String.format("%02d-%s.png", ++screens, name)));
        System.out.println("== " + step + ": " + name + " (" + file + ")");
        for (String text : Host.visibleTexts(activity)) {
            System.out.println("   " + text);
        }
        return activity;
    }
}
