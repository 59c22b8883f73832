/*
 * Runs the app's main screen: five tab pages in a pager, plus a web view that lies over them.
 * Incoming intents pick a page or load a URL into that web view. A link into the app is held until
 * onResume, then handed to processURL. A local broadcast receiver, registered in onCreate and
 * removed in onDestroy, fetches notifications, updates the count in the notifications tab, and
 * marks all notifications seen. The back key first walks the web view's history, then hides the
 * web view, and only after that leaves the screen.
 */
package de.melbetia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.melbetia.app.article.ArticleWebViewClient;
import de.melbetia.app.model.Notification;

/**
 * The main screen: the start page, the liveticker overview, the match calendar, the notifications
 * and the settings as tabs over a pager. A URL handed in with "url_to_open" that none of these
 * shows opens in a web view on top of them.
 */
public class DSPMainActivity extends DSPBaseActivity {

    /**
     * Pager positions; MainPagerAdapter.getItem and the titles array list the pages in this same
     * order.
     */
    private static final int START_PAGE = 0;
    private static final int LIVETICKER = 1;
    private static final int MATCH_CALENDAR = 2;
    private static final int NOTIFICATIONS = 3;
    private static final int SETTINGS = 4;

    // The notifications are asked for at most this often
    private static final long NOTIFICATION_FETCH_INTERVAL = 30 * 1000;

    private ViewPager mPager;
    private TabLayout tabLayout;
    private WebView webView;
    /**
     * Set by MainPagerAdapter when it builds the start page, and null until then, so the reselect
     * handler checks for null before scrolling.
     */
    private DSPTeaserListFragment teaserListFragment;
    private BroadcastReceiver broadcastReceiver;
    /**
     * A pending link into the app; handleIntent stores it and onResume uses it once and clears it.
     */
    private String linkToOpen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dsp_main_activity);

        webView = findViewById(R.id.mainWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages loaded in the overlay are handled by ArticleWebViewClient with this activity as
        // its context.
        webView.setWebViewClient(new ArticleWebViewClient(this));

        mPager = findViewById(R.id.main_fragment_pager);
        mPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        tabLayout = findViewById(R.id.tabs);
        // The tabs take their labels from MainPagerAdapter.getPageTitle, so the tab at
        // NOTIFICATIONS exists once this returns.
        tabLayout.setupWithViewPager(mPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Picking any tab hides the overlay, so the pager page underneath shows.
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                webView.setVisibility(View.GONE);
                // Tapping the start tab again while it is open scrolls the teaser list back to the
                // top.
                if (tab.getPosition() == START_PAGE && teaserListFragment != null) {
                    teaserListFragment.scrollToTop();
                }
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("check_for_new_notifications".equals(intent.getAction())) {
                    checkForNewNotifications();
                } else if ("new_notifications_recieved".equals(intent.getAction())) {
                    showNotificationCount(intent.getIntExtra("count", 0));
                } else if ("mark_all_notifications_seen".equals(intent.getAction())) {
                    // getSortedList holds the stored objects themselves, so marking them here
                    // changes the store, and save then writes the seen marks to the file.
                    NotificationsManager notificationsManager = NotificationsManager.getInstance(context);
                    for (Notification notification : notificationsManager.getSortedList()) {
                        notification.setSeen(true);
                    }
                    notificationsManager.save(context);
                    showNotificationCount(0);
                }
            }
        };
        IntentFilter filter = new IntentFilter("check_for_new_notifications");
        filter.addAction("new_notifications_recieved");
        filter.addAction("mark_all_notifications_seen");
        // Local broadcasts only reach receivers in this process, such as the one
        // DSPMessagingService sends when a push arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

        // Shows the stored unseen count right away, before any fetch has finished.
        showNotificationCount(NotificationsManager.getInstance(this).getUnseenCount());
        checkForNewNotifications();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, so getIntent returns the latest one rather than the intent that
        // first launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // processURL starts the link's screen from the current activity, which is set only now
        if (linkToOpen != null) {
            String link = linkToOpen;
            linkToOpen = null;
            processURL(link);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (webView.getVisibility() == View.VISIBLE) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                webView.setVisibility(View.GONE);
            }
        } else {
            super.onBackPressed();
        }
    }

    public void showLivetickerOverview() {
        showPage(LIVETICKER);
    }

    public void showMatchCalender() {
        showPage(MATCH_CALENDAR);
    }

    /*
     * "url_to_open" switches to the overview or the calendar where it names them, any other URL is
     * shown in the web view; "link_to_open" (a link into the app) goes through processURL;
     * "open_settings" shows the settings, no extra the start page.
     */
    private void handleIntent(Intent intent) {
        String url = intent.getStringExtra("url_to_open");
        // Overwritten by every intent; an intent without "link_to_open" drops any link still
        // pending.
        linkToOpen = intent.getStringExtra("link_to_open");
        if (url != null) {
            // Matches by substring, so a URL ending in "liveticker/uebersicht.page" switches to
            // tab 1 instead of loading that page in the web view.
            if (url.contains("liveticker/uebersicht.page")) {
                showLivetickerOverview();
            } else if (url.contains("spielkalender.page")) {
                showMatchCalender();
            } else {
                webView.loadUrl(url);
                webView.setVisibility(View.VISIBLE);
            }
        } else if (intent.getStringExtra("open_settings") != null) {
            showPage(SETTINGS);
        } else {
            showPage(START_PAGE);
        }
    }

    private void showPage(int position) {
        webView.setVisibility(View.GONE);
        // false jumps straight to the page with no scroll animation.
        mPager.setCurrentItem(position, false);
    }

    private void showNotificationCount(int count) {
        // The tab is looked up by position; a null tab leaves the label unchanged. A count of 3
        // gives the label "<title> (3)", and 0 shows the plain title.
        TabLayout.Tab tab = tabLayout.getTabAt(NOTIFICATIONS);
        if (tab != null) {
            String title = getString(R.string.main_tab_notifications);
            tab.setText(count > 0 ? title + " (" + count + ")" : title);
        }
    }

    private void checkForNewNotifications() {
        SharedPreferences pref = getSharedPreferences("SharedPreferences", MODE_PRIVATE);
        // Skips the fetch when the stored time of the last fetch is under 30 s old; with no stored
        // time the default 0 always lets it through.
        if (System.currentTimeMillis() - pref.getLong("lastNotificationFetch", 0) < NOTIFICATION_FETCH_INTERVAL) {
            return;
        }
        // Builds "<backend>?action=getnotifications&paperID=<selected paper>", and adds
        // "&fkPushDevice=..." only when that preference is not blank.
        String url = Helper.getBackendURL(this) + "?action=getnotifications&paperID="
                + pref.getString("SP_KEY_SELECTED_PAPER", "");
        String fkPushDevice = pref.getString("fkPushDevice", "");
        if (!Helper.isEmpty(fkPushDevice)) {
            url += "&fkPushDevice=" + fkPushDevice;
        }
        // The task is given the application context, so it holds no reference to this activity.
        new HttpAsyncTask(getApplicationContext(), HttpAsyncTask.GET_NOTIFICATIONS).execute(url);
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * Tab labels by position; its length (5) is the page count.
         */
        private final int[] titles = {R.string.main_tab_start, R.string.main_tab_liveticker,
                R.string.main_tab_matchcalendar, R.string.main_tab_notifications, R.string.main_tab_settings};

        MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case LIVETICKER:
                    return new DSPLiveTickerFragment();
                case MATCH_CALENDAR:
                    return new DSPMatchCalendarFragment();
                case NOTIFICATIONS:
                    return new DSPNotificationsListFragment();
                case SETTINGS:
                    return new SettingsFragment();
                default:
                    // Position START_PAGE and any position without its own case get the teaser
                    // list, which is kept in teaserListFragment.
                    teaserListFragment = new DSPTeaserListFragment();
                    return teaserListFragment;
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }
    }
}
