package de.melbetia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import de.melbetia.app.listViews.DSPBaseAdapterLeagueSectionHeaderItem;
import de.melbetia.app.start.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * The pages of a screen's tab pager as a user sees them (the pager's scrolling is not drawn here),
 * the screens the app asks to start, and a later session's state.
 */
public final class Pages {

    private Pages() {
    }

    /** The view of the screen's page of this kind. */
    public static View page(FragmentActivity screen, Class<? extends Fragment> kind) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(fragment) && fragment.getView() != null && fragment.getView().isShown()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + kind.getSimpleName());
    }

    /** The shown texts under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> tabs(FragmentActivity screen) {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    /** Taps the tab with this title and waits for what it loads. */
    public static void tap(FragmentActivity screen, String tab) {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        tabs.getTabAt(tabs(screen).indexOf(tab)).select();
        Host.settle();
    }

    /** Taps the button of the start page's league section header. */
    public static void tapLeagueHeader(DSPMainActivity main, int button) {
        ListView startPage = main.findViewById(R.id.dspTeaserListView);
        int header = 0;
        while (!(startPage.getAdapter().getItem(header) instanceof DSPBaseAdapterLeagueSectionHeaderItem)) {
            header++;
        }
        startPage.getAdapter().getView(header, null, startPage).findViewById(button).performClick();
    }

    /** Taps row i of the page's list. */
    public static void tapRow(View page, int listId, int i) {
        RecyclerView list = page.findViewById(listId);
        list.getChildAt(i).performClick();
    }

    /** The screen the app asked to start last (not started here). */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A later session: PORTAL NORD is chosen and the season is known (set once the app has started). */
    public static DSPApplication portalNord() {
        Host.settle();
        DSPApplication app = (DSPApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("SP_KEY_SELECTED_PAPER", "261").putLong("SP_KEY_CURRENT_SEASON_ID", 30).commit();
        return app;
    }

    /** Starts a screen whose background tasks wait until it has built its pages, as over a slow network. */
    public static <T extends Activity> T openOverASlowNetwork(Class<T> screen, Intent intent) throws InterruptedException {
        final CountDownLatch built = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    built.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        built.countDown();
        Host.settle();
        return started;
    }
}
