/*
 * Builds and maintains a start page list: cached articles from ArticlesManager are arranged by
 * addSections into header, teaser, widget and ad rows, following a JSON section config, and
 * wrapped in a TeaserArrayAdapter. onCreateView shows the cache at once. requestArticles, the
 * featured-id task and, on demand, the video, gallery, ticker, category and league loads then
 * fetch fresh data, and completions that bring new data rebuild the whole adapter by calling
 * addSections again. Shared state lives in the DSPApplication (featured ids, videos, galleries,
 * ticker cache and fetch times, banner flags) and in the "SharedPreferences" file. The scroll
 * position is stored on pause and restored on resume through two preference keys.
 */
package de.melbetia.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.GsonBuilder;

import de.melbetia.app.league.DSPLeagueNewsFragment;
import de.melbetia.app.listViews.DSPBaseAdapter;
import de.melbetia.app.listViews.DSPBaseAdapterAdTechItem;
import de.melbetia.app.listViews.DSPBaseAdapterArticleItem;
import de.melbetia.app.listViews.DSPBaseAdapterCustomBannerItem;
import de.melbetia.app.listViews.DSPBaseAdapterDoubleTeaserItem;
import de.melbetia.app.listViews.DSPBaseAdapterEntryItem;
import de.melbetia.app.listViews.DSPBaseAdapterGalleriesItem;
import de.melbetia.app.listViews.DSPBaseAdapterItem;
import de.melbetia.app.listViews.DSPBaseAdapterLeagueSectionHeaderItem;
import de.melbetia.app.listViews.DSPBaseAdapterLivetickerItem;
import de.melbetia.app.listViews.DSPBaseAdapterPageHeaderItem;
import de.melbetia.app.listViews.DSPBaseAdapterSectionHeaderItem;
import de.melbetia.app.listViews.DSPBaseAdapterSuperTeaserItem;
import de.melbetia.app.listViews.DSPBaseAdapterTeaserItem;
import de.melbetia.app.listViews.DSPBaseAdapterVideosItem;
import de.melbetia.app.model.API;
import de.melbetia.app.model.Article;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPArticleGalleries;
import de.melbetia.app.model.DSPArticleTeaser;
import de.melbetia.app.model.DSPVideo;
import de.melbetia.app.model.DateDeserializer;
import de.melbetia.app.model.Liveticker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment keeps only the parsed section config, the set of section loads in flight and the
 * tap debounce state. Everything else a rebuild needs is read from ArticlesManager and the
 * DSPApplication each time addSections runs, so every rebuild starts from empty working sets and
 * reflects whatever the shared caches hold at that moment.
 */
public class DSPTeaserListFragment extends Fragment {

    /* private features */
    private long ARTICLES_RELOAD_TIMESPAN = 5 * 60000; // 5 minutes
    /**
     * Root layout from onCreateView; the refresh callbacks, the broadcast receiver and every task
     * callback look up the ListView through it, so they rely on onCreateView having already run.
     */
    private View view;
    /**
     * Formats today's date as yyyy-MM-dd; the result is the key for the ticker response cache and
     * the ticker fetch times. It must match the pattern and locale the ticker task uses when it
     * stores them, or lookups for today would miss and the ticker would reload on every rebuild.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
    private final DateFormat articleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Created and registered in onCreateView and unregistered in onDestroyView; held in a field so
     * the very instance that was registered can be unregistered.
     */
    private BroadcastReceiver broadcastReceiver= null;
    /**
     * Set in onCreateView from the layout and may be null if the layout has no such view, which is
     * why every use below checks it first.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Starting one full interval in the past lets the first tap after creation pass the debounce
     * check at once; onResume resets it the same way.
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;
    /**
     * Set when an article or a league is opened and cleared only in onResume, so taps are ignored
     * from the moment navigation starts until this fragment is resumed again.
     */
    private boolean articleIsLoading = false;
    /**
     * JSON array of section objects, each read for type, title and numberOfRows, plus category_id
     * or league_id for those types. Null or an empty array makes addSections use its fixed default
     * layout instead.
     */
    private JSONArray config = null;
    /**
     * Below this count requestArticles asks for a month or more of articles instead of two days,
     * and its response handler sets a flag so the next request reaches back even further.
     */
    private static final int MIN_ARTICLES = 20;

    /**
     * Keys of section loads started but not yet shown: "galleries", "category_<id>" and
     * "league_<id>". A key is added when its request starts and removed once addSections finds the
     * data, so the many rebuilds that happen in between do not start the same load again. The set
     * lives per fragment instance.
     */
    private Set<String> requestsRunning = new TreeSet<>();

    /**
     * config is read before the first addSections call because the whole layout depends on it, and
     * the featured ids are seeded from preferences before that call too, so the featured sections
     * can fill on the very first draw. After the cached list is shown, the method decides whether
     * to fetch, wires pull-to-refresh, taps and the broadcast receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dsp_teaserlist_activity, container, false);

        // get selected paper from preferences
        SharedPreferences preferences = getActivity().getSharedPreferences("SharedPreferences",
                Context.MODE_PRIVATE);
        // An empty string is the value when no paper has been chosen; it is passed on unchanged
        // into request URLs and preference keys.
        final String selectedPaper = preferences.getString("SP_KEY_SELECTED_PAPER", "");

        // read config
        String configString = preferences.getString("SP_KEY_STARTPAGE_SECTIONS", "");
        // A config stored in preferences takes priority; a blank value, or JSON that fails to
        // parse, leaves config null so the bundled file is tried next.
        if (configString != null &&
                !"".equalsIgnoreCase(configString.trim())) {

            try {
                config = new JSONArray(configString);
            }
            catch (JSONException jex) { }
        }
        // The raw resource is the fallback; if it also yields nothing, config stays null and
        // addSections uses its default layout.
        if (config == null ||
            config.length() == 0) {
            // load config from file
            if (getActivity() != null &&
                !getActivity().isFinishing() &&
                // check for application
                getActivity().getApplication() != null &&
                getActivity().getApplication() instanceof DSPApplication) {
                // load config
                config = loadConfig((DSPApplication) getActivity().getApplication());
            }
        }

        // featured ids: the copy saved by the last fetch at once, a fresh one from the server after
        final DSPApplication app = (DSPApplication) getActivity().getApplication();
        // Seeds the shared featured set only when it is empty, so ids already held in memory are
        // not mixed with the stored copy. The stored value is the raw server text, and splitting
        // on runs of non-digits yields its ids: "[12, 34]" gives "", "12" and "34", and the empty
        // leading piece is skipped.
        if (app.featuredArticles.isEmpty()) {
            for (String featuredId : preferences.getString("SP_KEY_featuredArticles", "").split("\\D+")) {
                if (!featuredId.isEmpty()) {
                    app.featuredArticles.add(featuredId);
                }
            }
        }
        // Runs on every creation, also right after seeding, so the set is replaced by the server's
        // list when it differs; the task's onPostExecute then rebuilds the list.
        new PrivateLoadFeaturedArticlesTask(app).execute();

        // get singleton
        final ArticlesManager articles = ArticlesManager.getInstance(getContext());
        // list the articles
        if (!articles.getArticles().isEmpty()) {
            // add section headers
            final List<DSPBaseAdapterItem> absItems = addSections(articles.getSortedList());

            // Without cached articles no adapter is set here; the list stays empty until the
            // response of requestArticles adds new articles and sets one.
            final TeaserArrayAdapter adapter = new TeaserArrayAdapter(getActivity(), absItems);
            adapter.notifyDataSetChanged();

            final ListView teaserListView = view.findViewById(R.id.dspTeaserListView);
            teaserListView.setAdapter(adapter);
        }

            // add refresh listener, also on a first start without cached articles
            swipeRefreshLayout = view.findViewById(R.id.swiperefreshTeaser);
            // The refresh listener is attached even when the cache was empty, so a first start can
            // still be pulled. Each pull resets the stored scroll position, may reload articles
            // and featured ids, and handles the ticker on its own schedule.
            if(swipeRefreshLayout!= null) {
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Records whether an article request now owns the spinner; that request's
                        // response or error stops it. Otherwise the spinner is stopped at the end
                        // of this handler, though the featured or ticker tasks may also stop it
                        // when they finish.
                        boolean requestStarted = false;

                        // update articles
                        if (selectedPaper != null) {
                            // reset last scroll position to go back to top
                            storeScrollPosition(-1, -1);

                            // check last update
                            Long lastFetch = preferences.getLong("lastArticlesFetch" + selectedPaper, -1);
                            // -1 is the default when no fetch was ever saved for this paper; then
                            // neither featured ids nor articles are requested from here. Example:
                            // a stored fetch 6 minutes ago gives 360000 ms, above the 300000 ms
                            // span, so both loads start; 3 minutes ago starts neither.
                            if (lastFetch > -1) {
                                long currentTime = System.currentTimeMillis();
                                if (currentTime - lastFetch > ARTICLES_RELOAD_TIMESPAN) {
                                    // execute a new load request if app was not loaded in last few minutes
                                    // featured article request
                                    if (getActivity() != null &&
                                            !getActivity().isFinishing() &&
                                            getActivity().getApplication() != null &&
                                            getActivity().getApplication() instanceof DSPApplication) {
                                        // check for featured articles (IsRefreshing set to false in post execution)
                                        PrivateLoadFeaturedArticlesTask loadFeaturedArticlesTask = new PrivateLoadFeaturedArticlesTask((DSPApplication) getActivity().getApplication());
                                        loadFeaturedArticlesTask.execute();
                                    }

                                    requestArticles(selectedPaper);
                                    requestStarted = true;
                                }
                            }
                        }

                        if (getActivity() != null &&
                                !getActivity().isFinishing() &&
                                getActivity().getApplication() != null &&
                                getActivity().getApplication() instanceof DSPApplication) {
                            // always load ticker in last fetch is old (or not set)
                            final DSPApplication application = (DSPApplication)getActivity().getApplication();
                            // Keyed by today's date in the same yyyy-MM-dd form the ticker task
                            // stores. A missing entry means today's ticker was never loaded in
                            // this process, so the else branch below loads it at once.
                            Long lastFetch = application.lastLivetickerFetches.get(dateFormat.format(new Date()));
                            if (lastFetch != null) {
                                // check time diff
                                if (System.currentTimeMillis() - lastFetch > DSPLiveTickerFragment.SWIPE_INTERVAL) {
                                    // load ticker
                                    new PrivateLoadLivetickerTask(application).execute(new Date());
                                }
                                else {
                                    // check livetickerRequest value
                                    if (getActivity().getApplication() != null &&
                                        getActivity().getApplication() instanceof DSPApplication) {
                                        // The ticker is still fresh, so instead of reloading it
                                        // the list is rebuilt from the cached ticker response when
                                        // that holds any entries; the rebuild re-checks each
                                        // ticker's time window against the current time.
                                        Object livetickerrequestObj = ((DSPApplication) getActivity().getApplication()).getLivetickerRequestValue(dateFormat.format(new Date()));

                                        if (livetickerrequestObj != null &&
                                            livetickerrequestObj instanceof JSONArray) {
                                            JSONArray array = (JSONArray) livetickerrequestObj;
                                            // refresh first section
                                            if (array != null && array.length() > 0) {
                                                // add section headers
                                                final List<DSPBaseAdapterItem> absItems = addSections(articles.getSortedList());

                                                final TeaserArrayAdapter adapter = new TeaserArrayAdapter(getActivity(), absItems);
                                                adapter.notifyDataSetChanged();

                                                final ListView teaserListView = view.findViewById(R.id.dspTeaserListView);
                                                teaserListView.setAdapter(adapter);
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                // load ticker
                                new PrivateLoadLivetickerTask(application).execute(new Date());
                            }
                        }
                        // only stop refreshing in case no article request was started
                        if (!requestStarted) {
                            // Reached only when no article request was started; a ticker request
                            // may still be running, and its callbacks check isRefreshing before
                            // stopping the spinner again.
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }

        // On creation with cached articles, a reload happens only if the last fetch for this paper
        // is over five minutes old; with no saved fetch time nothing is requested. With an empty
        // cache articles are always requested.
        if (!articles.getArticles().isEmpty()) {
            // check last update
            Long lastFetch = preferences.getLong("lastArticlesFetch" + selectedPaper, -1);
            if (lastFetch > -1) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastFetch > ARTICLES_RELOAD_TIMESPAN) {
                    // execute a new load request if app was not loaded in last few minutes
                    requestArticles(selectedPaper);
                }
            }
        }
        else {
            // first time -> load articles
            requestArticles(selectedPaper);
        }

        // on list item click listener
        final ListView teaserListView = view.findViewById(R.id.dspTeaserListView);
        // Taps open the full article of the tapped row through DSPMainActivity; the debounce and
        // loading flag below are shared with league header taps in the adapter.
        teaserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view,
                                    final int position, final long id) {
                long currentTime = System.currentTimeMillis();
                // A tap counts only if no article is already opening and at least
                // CLICK_TIME_INTERVAL has passed since the previous tap. A rejected tap also
                // updates lastClickTime, so a burst of quick taps keeps pushing the next allowed
                // tap further out.
                if (!articleIsLoading &&
                        currentTime - lastClickTime >= DSPApplication.CLICK_TIME_INTERVAL) {
                    lastClickTime = currentTime;

                    // check clicked item
                    if (id > 0 &&
                            getActivity() != null &&
                            getActivity() instanceof DSPMainActivity) {
                        // open article
                        articleIsLoading = true;

                        // get selected paper
                        SharedPreferences preferences = getContext().getSharedPreferences("SharedPreferences",
                                Context.MODE_PRIVATE);
                        // The paper is read again at tap time rather than taken from onCreateView,
                        // so a paper switched by broadcast since then is used for the URL.
                        String selectedPaper = preferences.getString("SP_KEY_SELECTED_PAPER", "");

                        // Only rows with a positive id get here; the header, widget and ad items
                        // addSections builds are given negative ids counting down from -1. The
                        // full-article URL uses API_1_1, while the list endpoints in this class
                        // use API_1_0.
                        String url = API.API_1_1 +
                                selectedPaper +
                                "/app/articles/full/" +
                                id + "/" + DSPApplication.RELATED_ARTICLES;

                        final DSPMainActivity mainActivity = (DSPMainActivity) getActivity();
                        // The id is passed as text together with the URL; articleIsLoading stays
                        // true until onResume clears it, blocking further taps meanwhile.
                        mainActivity.loadArticle("" + id, url, null);
                    }
                }
                else {
                    lastClickTime = currentTime;
                }
            }
        });


        // create global broadcast receiver
        broadcastReceiver = new BroadcastReceiver() {
            // A paper change clears the list at once so rows of the old paper are not shown, then
            // requests the new paper's featured ids and articles. The new paper comes from the
            // intent extra, not from preferences; requestArticles still sizes its date window by
            // the number of articles already cached.
            @Override
            public void onReceive(Context context, Intent intent) {
                // selected paper changed
                if (intent.getAction() != null &&
                        "selected_paper_changed".equalsIgnoreCase(intent.getAction())) {
                    // get selected paper
                    final String newSelectedPaper = intent.getStringExtra("new_selected_paper");

                    // reset articles
                    final ListView teaserListView = view.findViewById(R.id.dspTeaserListView);
                    // empty adapter
                    final TeaserArrayAdapter emptyAdapter = new TeaserArrayAdapter(getActivity(), new ArrayList<DSPBaseAdapterItem>());
                    // The empty adapter is set before any request is queued, so a response for the
                    // new paper replaces an empty list rather than the old one.
                    teaserListView.setAdapter(emptyAdapter);
                    emptyAdapter.notifyDataSetChanged();

                    // featured article request
                    if (getActivity() != null &&
                            !getActivity().isFinishing() &&
                            getActivity().getApplication() != null &&
                            getActivity().getApplication() instanceof DSPApplication) {
                        // check for featured articles (IsRefreshing set to false in post execution)
                        PrivateLoadFeaturedArticlesTask loadFeaturedArticlesTask = new PrivateLoadFeaturedArticlesTask((DSPApplication) getActivity().getApplication());
                        loadFeaturedArticlesTask.execute();
                    }

                    // load articles
                    requestArticles(newSelectedPaper);
                }
                else {
                    // category or league articles arrived: show them
                    refreshList();
                }
            }
        };
        // register receiver
        IntentFilter intentFilter = new IntentFilter("selected_paper_changed");
        // The category and league actions fall into the receiver's else branch, which rebuilds the
        // list so sections waiting for that data can fill in. A LocalBroadcastManager receiver
        // only sees broadcasts sent through LocalBroadcastManager within this app.
        intentFilter.addAction("category_articles_loaded");
        intentFilter.addAction("league_articles_loaded");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);

        // return view
        return view;
    }

    /**
     * Rebuilds the list from the cached articles, as the loads of the sections' data do.
     */
    private void refreshList() {
        // Skipped when the view or activity is gone, as it can be when a task finishes after the
        // view was destroyed. The new adapter replaces the old one in full.
        if (view != null && getActivity() != null) {
            final TeaserArrayAdapter adapter = new TeaserArrayAdapter(getActivity(), addSections(ArticlesManager.getInstance(getActivity()).getSortedList()));
            ((ListView) view.findViewById(R.id.dspTeaserListView)).setAdapter(adapter);
        }
    }

    /**
     * Writes the pair read back in onResume; the pair -1, -1 is what onResume treats as nothing to
     * restore. commit writes synchronously on the calling thread.
     */
    private void storeScrollPosition(final int index, final int top) {
        if (getActivity() != null &&
            getActivity().getApplicationContext() != null &&
            !getActivity().isFinishing()) {
            // store last scroll position
            final SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).edit();
            editor.putInt("TEASER_LISTVIEW_INDEX", index);
            editor.putInt("TEASER_LISTVIEW_TOP", top);
            editor.commit();
        }
    }

    /**
     * The receiver is unregistered and listeners and adapter detached here, so they no longer
     * reference this fragment's view; onCreateView registers them anew.
     */
    @Override
    public void onDestroyView() {
        if (broadcastReceiver != null) {
            // unregister receiver
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        }

        if (view != null) {
            // remove list item click listener and adapter
            final ListView teaserListView = view.findViewById(R.id.dspTeaserListView);
            if (teaserListView != null) {
                teaserListView.setOnItemClickListener(null);
                teaserListView.setAdapter(null);
            }
        }

        if (swipeRefreshLayout != null) {
            // remove refresh listener
            swipeRefreshLayout.setOnRefreshListener(null);
        }

        // super is called last, after the cleanup that still needs getActivity and the view.
        super.onDestroyView();
    }

    /**
     * Clears the double-tap and loading guards, so taps work again after returning from an opened
     * article or league. A stored index and top of -1, written by a pull to refresh, mean no
     * position is restored.
     */
    @Override
    public void onResume() {
        super.onResume();
        lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;
        articleIsLoading = false;

        // scroll list to last position
        final ListView teaserListView = view.findViewById(R.id.dspTeaserListView);
        // get last scroll position from preferences
        SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("SharedPreferences",
                Context.MODE_PRIVATE);
        int index = preferences.getInt("TEASER_LISTVIEW_INDEX", -1);
        int top = preferences.getInt("TEASER_LISTVIEW_TOP", -1);
        if (index != -1 &&
            top != -1) {
            // Both values must differ from -1; scrollToTop stores 0, 0, which this restores as the
            // first row flush with the top.
            teaserListView.setSelectionFromTop(index, top);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (swipeRefreshLayout != null) {
            // A spinner left running when the fragment pauses is stopped so it does not show on
            // return.
            swipeRefreshLayout.setRefreshing(false);
        }

        // store first visible element
        final ListView teaserListView = view.findViewById(R.id.dspTeaserListView);
        int index = teaserListView.getFirstVisiblePosition();
        View v = teaserListView.getChildAt(0);
        // top is the first visible row's offset from the list's top padding, negative when the row
        // is partly scrolled out. Example: a row top of -30 px with 10 px top padding gives -40,
        // and setSelectionFromTop(index, -40) in onResume puts the row back at -30. An empty list
        // has no child and stores 0.
        int top = (v == null) ? 0 : (v.getTop() - teaserListView.getPaddingTop());

        storeScrollPosition(index, top);
    }

    /**
     * add sections to data
     * @param sortedArticles sorted articles
     * @return return value with headers and articles
     */
    private List<DSPBaseAdapterItem> addSections(final List<Article> sortedArticles) {
        // The application is taken only while the activity is alive and not finishing; the rest of
        // the method reads featured ids, ticker cache, galleries, videos, category and league data
        // and banner flags from it.
        DSPApplication application = null;
        if (getActivity() != null &&
                !getActivity().isFinishing()) {
            if (getActivity().getApplication() != null &&
                    getActivity().getApplication() instanceof DSPApplication) {
                application = (DSPApplication) getActivity().getApplication();
            }
        }
        final List<DSPBaseAdapterItem> result = new ArrayList<DSPBaseAdapterItem>();
        // An empty list is returned when there are no articles, the activity is gone or finishing,
        // or the fragment is not attached; callers then set an adapter with no rows.
        if (sortedArticles != null && !sortedArticles.isEmpty() &&
                getActivity() != null &&
                !getActivity().isFinishing()) {
            // add header + articles here
            if (!isAdded()) {
                return result;
            }

            // Sections are laid out in config order, and that order decides which section gets an
            // article first, since later ones skip ids taken by earlier ones.
            if (config != null &&
                    config.length() > 0) {
                // iterate config
                try {
                    // Ids for header and widget items count down from -1 and are decremented after
                    // each use, so each such row in one build gets its own negative id. Article
                    // entry items and ad items take no headerId.
                    int headerId = -1;

                    // Collects the ids placed by the featured, featuredGrid and opener sections.
                    // Category and league sections get it as their exclusion set instead of
                    // usedArticles, so they only avoid those ids.
                    Set<String> featuredSectionArticles = new TreeSet<>();
                    // A copy of the application's featured ids, never reduced afterwards; each
                    // featured, featuredGrid and opener section subtracts usedArticles from a
                    // fresh copy of it instead.
                    Set<String> remainingFeaturedArticles = new TreeSet<>();

                    // Every article id placed so far by any section; most helper methods add to it
                    // directly, so later sections skip articles that earlier ones already show.
                    Set<String> usedArticles = new TreeSet<>();

                    remainingFeaturedArticles.addAll(application.featuredArticles);

                    // A section object missing type, title or numberOfRows throws JSONException,
                    // which ends the loop; rows added before it are kept and returned.
                    for (int i = 0; i < config.length(); i++) {
                        // get JSONObject
                        final JSONObject sectionObj = config.getJSONObject(i);
                        // get values
                        final String type = sectionObj.getString("type");
                        final String sectionTitle = sectionObj.getString("title");
                        // Its meaning depends on the type: a row count for featuredGrid (two
                        // articles per row), an article count for teaser, teaserGrid, featured and
                        // league, and the count sent to the video and gallery endpoints.
                        final int numberOfRows = sectionObj.getInt("numberOfRows");

                        if (type != null) {
                            // check type
                            if ("liveticker".equalsIgnoreCase(type.trim())) {
                                // check for running ticker
                                boolean addLiveticker = false;
                                // try to get ticker from saved requests
                                Object livetickerRequestObj = application.getLivetickerRequestValue(dateFormat.format(new Date()));
                                if (livetickerRequestObj != null &&
                                        livetickerRequestObj instanceof JSONArray) {
                                    JSONArray response = (JSONArray) livetickerRequestObj;

                                    // iterate tickers
                                    for (int lvt = 0; lvt < response.length(); lvt++) {
                                        // get JSONObject
                                        final Liveticker liveticker = Liveticker.create(response.getJSONObject(lvt));

                                        if (liveticker.getDate() != null) {
                                            // check times
                                            Calendar calendar = Calendar.getInstance();
                                            // A ticker counts as current from 30 minutes before
                                            // its start to 135 minutes after it, or whenever it
                                            // reports running. Example: a start at 15:30 gives
                                            // 15:00 to 17:45, so at 15:10 the section is shown and
                                            // at 18:00 it is not unless still running.
                                            calendar.setTime(liveticker.getDate());
                                            // decrement by 30 minutes to see liveticker prior to start time of match
                                            calendar.add(Calendar.MINUTE, -30);

                                            Calendar calendar2 = Calendar.getInstance();
                                            // increase by 135 minutes to keep the ticker after the match start
                                            calendar2.setTime(liveticker.getDate());
                                            calendar2.add(Calendar.MINUTE, 135);

                                            // show if running or if end is after now and start is before now
                                            if (liveticker.isRunning()
                                                    || (calendar.getTime().before(new Date()) && calendar2.getTime().after(new Date()))
                                                    ) {
                                                addLiveticker = true;
                                            }
                                        }
                                    }
                                }

                                // check age
                                Long lastFetch = application.lastLivetickerFetches.get(dateFormat.format(new Date()));
                                // Staleness is checked on every rebuild; a reload starts when
                                // today has no recorded fetch or it is older than TODAY_INTERVAL.
                                // The ticker response records its fetch time before it rebuilds
                                // the list, so that rebuild does not start another load.
                                if (lastFetch != null) {
                                    // check time diff
                                    if (System.currentTimeMillis() - lastFetch > DSPLiveTickerFragment.TODAY_INTERVAL) {
                                        // load ticker
                                        new PrivateLoadLivetickerTask(application).execute(new Date());
                                    }
                                }
                                else {
                                    // load ticker
                                    new PrivateLoadLivetickerTask(application).execute(new Date());
                                }

                                // Header and ticker row are added only when at least one ticker is
                                // current; otherwise the section adds no rows, though the reload
                                // above may still run.
                                if (addLiveticker) {

                                if (sectionTitle != null &&
                                        !"".equalsIgnoreCase(sectionTitle.trim())) {
                                    // add section header
                                    result.add(new DSPBaseAdapterSectionHeaderItem(sectionTitle, headerId, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (getActivity() != null &&
                                                    getActivity() instanceof DSPMainActivity) {
                                                ((DSPMainActivity) getActivity()).showLivetickerOverview();
                                            }
                                        }
                                    }));
                                    headerId--;
                                }

                                // add live ticker item itself
                                result.add(new DSPBaseAdapterLivetickerItem("", headerId));
                                headerId--;
                                }
                            }
                            else if ("paperHeader".equalsIgnoreCase(type.trim())) {
                                // add page header to list
                                result.add(new DSPBaseAdapterPageHeaderItem(headerId));
                                headerId--;
                            }
                            else if ("gallery".equalsIgnoreCase(type.trim())) {
                                ////// handling for galleries //////
                                // check gallery data
                                if (application != null &&
                                        !application.articleGalleries.isEmpty()) {
                                    // Data is present, so a pending gallery load is marked
                                    // finished. With an empty gallery list one load is started and
                                    // guarded by the "galleries" key until a later rebuild finds
                                    // data.
                                    requestsRunning.remove("galleries");

                                    // add gallery entry (should be the only one allowed)
                                    if (sectionTitle != null &&
                                            !"".equalsIgnoreCase(sectionTitle.trim())) {
                                        // add section header
                                        result.add(new DSPBaseAdapterSectionHeaderItem(sectionTitle, headerId, false));
                                        headerId--;
                                    }

                                    // add list
                                    result.add(new DSPBaseAdapterGalleriesItem("", headerId, application.articleGalleries));
                                    headerId--;
                                }
                                else {
                                    // get galleries
                                    if (!requestsRunning.contains("galleries")) {
                                        requestsRunning.add("galleries");

                                        // numberOfRows is passed as the count in the gallery URL.
                                        PrivateLoadArticleGalleriesTask task = new PrivateLoadArticleGalleriesTask(application, numberOfRows);
                                        task.execute();
                                    }
                                }
                            }
                            else if ("video".equalsIgnoreCase(type.trim())) {
                                ////// handling for videos //////
                                // check video data
                                if (application != null &&
                                        !application.videos.isEmpty()) {
                                    // add video entry (should be the only one allowed)
                                    if (sectionTitle != null &&
                                            !"".equalsIgnoreCase(sectionTitle.trim())) {
                                        // add section header
                                        result.add(new DSPBaseAdapterSectionHeaderItem(sectionTitle, headerId, false));
                                        headerId--;
                                    }
                                    // add list
                                    result.add(new DSPBaseAdapterVideosItem("", headerId, application.videos));
                                    headerId--;
                                }
                                else {
                                    // get videos
                                    PrivateLoadVideosTask task = new PrivateLoadVideosTask(application, numberOfRows);
                                    // No requestsRunning key guards the video load, so each
                                    // rebuild made while the video list is still empty starts
                                    // another request.
                                    task.execute();
                                }
                            }
                            else if ("teaserGrid".equalsIgnoreCase(type.trim())) {
                                // teaserGrid -> two colums
                                if (sectionTitle != null &&
                                        !"".equalsIgnoreCase(sectionTitle.trim())) {
                                    // add section header
                                    result.add(new DSPBaseAdapterSectionHeaderItem(sectionTitle, headerId, false));
                                    headerId--;
                                }

                                // get articles
                                List<Article> teaserArticles = getArticles(
                                        sortedArticles,
                                        usedArticles,
                                        numberOfRows);

                                // getArticles has already marked these ids used. Articles are
                                // paired into two-column rows, the last row with a null second
                                // slot when the count is odd: 5 articles give (1,2), (3,4) and
                                // (5,null).
                                for (int j = 0; j < teaserArticles.size(); j = j + 2) {
                                    // first article
                                    Article article_1 = teaserArticles.get(j);
                                    // second article
                                    Article article_2 = null;
                                    if (j + 1 < teaserArticles.size()) {
                                        // second article
                                        article_2 = teaserArticles.get(j + 1);
                                    }
                                    // add articles
                                    result.add(new DSPBaseAdapterDoubleTeaserItem("", headerId, article_1, article_2));
                                    headerId--;
                                }
                            }
                            else if ("featuredGrid".equalsIgnoreCase(type.trim())) {
                                // featuredGrid -> handle for two colums
                                if (!remainingFeaturedArticles.isEmpty()) {
                                    // add section header
                                    if (sectionTitle != null &&
                                            !"".equalsIgnoreCase(sectionTitle.trim())) {
                                        // add section header
                                        result.add(new DSPBaseAdapterSectionHeaderItem(sectionTitle, headerId, false));
                                        headerId--;
                                    }

                                    // get list of remaining articles
                                    ArticlesManager articles = ArticlesManager.getInstance(application);

                                    // Featured ids not yet shown are looked up in the
                                    // ArticlesManager and sorted by the date-of-issue comparator;
                                    // the section is skipped entirely when the application holds
                                    // no featured ids.
                                    Set<String> available = new TreeSet<>(remainingFeaturedArticles);
                                    // remove used articles
                                    available.removeAll(usedArticles);
                                    // get bundled articles
                                    List<Article> articleObjList = articles.getArticles(available);
                                    // sort list
                                    Collections.sort(articleObjList, Article.getDateOfIssueComparator());
                                    // get max (numberOfRows * 2)

                                    int limitNumber = numberOfRows*2;

                                    // numberOfRows counts two-article rows here: 3 rows allow 6
                                    // articles, while 0 or fewer rows, or more than 4 rows (over 8
                                    // articles), fall back to 4 articles.
                                    if (limitNumber <= 0 ||
                                            limitNumber > 8) {
                                        limitNumber = 4;
                                    }

                                    // Cut only when there are at least limitNumber articles; after
                                    // the cut the size equals the limit, so the fill step below
                                    // never runs on the subList.
                                    if (articleObjList.size() >= limitNumber) {
                                        // get sublist
                                        articleObjList = articleObjList.subList(0, limitNumber);
                                    }

                                    for (Article article : articleObjList) {
                                        usedArticles.add("" + article.getId());
                                        featuredSectionArticles.add("" + article.getId());
                                    }

                                    // app remaining articles
                                    if (limitNumber > articleObjList.size()) {
                                        // With too few featured articles the gap is filled from
                                        // the general sorted list, skipping used ids and articles
                                        // without a valid teaser image. Example: a limit of 6 with
                                        // 2 featured found asks for 4 more. The fill-ins also
                                        // count as featured-section ids for the later category and
                                        // league exclusion.
                                        List<Article> skippedArticles = getUnusedArticles(sortedArticles, usedArticles, limitNumber - articleObjList.size(), true);
                                        // add articles
                                        articleObjList.addAll(skippedArticles);
                                        // add used
                                        for (Article article : skippedArticles) {
                                            usedArticles.add("" + article.getId());
                                            featuredSectionArticles.add("" + article.getId());
                                        }

                                    }

                                    // show
                                    for (int j = 0; j < articleObjList.size(); j = j + 2) {
                                        // first article
                                        Article article_1 = articleObjList.get(j);
                                        // second article
                                        Article article_2 = null;
                                        if (j + 1 < articleObjList.size()) {
                                            // second article
                                            article_2 = articleObjList.get(j + 1);
                                        }
                                        // add articles
                                        result.add(new DSPBaseAdapterDoubleTeaserItem("", headerId, article_1, article_2));
                                        headerId--;
                                    }

                                }
                            }
                            else if("featured".equalsIgnoreCase(type.trim())) {
                                // featured -> one teaser item with several articles
                                if (!remainingFeaturedArticles.isEmpty()) {
                                    // add section header
                                    if (sectionTitle != null &&
                                            !"".equalsIgnoreCase(sectionTitle.trim())) {
                                        // add section header
                                        result.add(new DSPBaseAdapterSectionHeaderItem(sectionTitle, headerId, false));
                                        headerId--;
                                    }

                                    // get list of remaining articles
                                    ArticlesManager articles = ArticlesManager.getInstance(application);

                                    Set<String> available = new TreeSet<>(remainingFeaturedArticles);
                                    // remove used articles
                                    available.removeAll(usedArticles);
                                    // get bundled articles
                                    List<Article> articleObjList = articles.getArticles(available);
                                    // sort list
                                    Collections.sort(articleObjList, Article.getDateOfIssueComparator());
                                    // get max (numberOfRows)

                                    int limitNumber = numberOfRows;

                                    // numberOfRows from 2 to 7 is kept; 1 or less, and 8 or more,
                                    // become 8. Example: 5 stays 5, 0 becomes 8. No fill from
                                    // non-featured articles happens here, so the item may hold
                                    // fewer articles than the limit.
                                    if (limitNumber <= 1 ||
                                            limitNumber >= 8) {
                                        // between 2 and 8
                                        limitNumber = 8;
                                    }

                                    if (articleObjList.size() > limitNumber) {
                                        // get sublist
                                        articleObjList = articleObjList.subList(0, limitNumber);
                                    }

                                    for (Article article : articleObjList) {
                                        // add used articles
                                        usedArticles.add("" + article.getId());
                                        featuredSectionArticles.add("" + article.getId());
                                    }

                                    // add items
                                    result.add(new DSPBaseAdapterTeaserItem("", headerId, articleObjList));
                                    headerId--;

                                }
                            }
                            else if ("teaser".equalsIgnoreCase(type.trim())) {
                                // teaser > one column
                                if (sectionTitle != null &&
                                        !"".equalsIgnoreCase(sectionTitle.trim())) {
                                    // add section header
                                    result.add(new DSPBaseAdapterSectionHeaderItem(sectionTitle, headerId, false));
                                    headerId--;
                                }

                                // getEntryItems marks its articles used, so later sections skip
                                // them; a numberOfRows of 0 or below takes every unused article.
                                result.addAll(getEntryItems(sortedArticles, usedArticles, numberOfRows));
                            }
                            else if ("opener".equalsIgnoreCase(type.trim())) {
                                // opener > super teaser
                                // check featured articles

                                // get list of remaining articles
                                ArticlesManager articles = ArticlesManager.getInstance(application);

                                // Unlike the other featured sections this does not check
                                // remainingFeaturedArticles first; an empty lookup simply adds
                                // nothing, header included.
                                Set<String> available = new TreeSet<>(remainingFeaturedArticles);
                                // remove used articles
                                available.removeAll(usedArticles);
                                // get bundled articles
                                List<Article> articleObjList = articles.getArticles(available);

                                if (!articleObjList.isEmpty()) {

                                    Collections.sort(articleObjList, Article.getDateOfIssueComparator());

                                    // get first article
                                    Article superArticle = articleObjList.get(0);

                                    // create super teaser
                                    List<DSPBaseAdapterItem> superTeaserList = new ArrayList<>();
                                    // Only the first featured article after sorting by the
                                    // date-of-issue comparator becomes the opener; its id is
                                    // marked used and featured so category and league sections
                                    // skip it.
                                    superTeaserList.add(new DSPBaseAdapterSuperTeaserItem(superArticle));

                                    // save used featured articles
                                    usedArticles.add("" + superArticle.getId());
                                    featuredSectionArticles.add("" + superArticle.getId());

                                    // add super teaser item
                                    if (sectionTitle != null &&
                                            !"".equalsIgnoreCase(sectionTitle.trim())) {
                                        // add section header
                                        result.add(new DSPBaseAdapterSectionHeaderItem(sectionTitle, headerId, false));
                                        headerId--;
                                    }

                                    // add items
                                    result.addAll(superTeaserList);
                                }
                            }
                            else if ("category".equalsIgnoreCase(type.trim())) {
                                // special configuration with cache and backend load
                                int category_id = sectionObj.getInt("category_id");
                                // category_id must be positive and the application known; a
                                // section without a category_id key throws and ends the config
                                // loop.
                                if (category_id > 0 &&
                                    application != null) {
                                    // category news

                                    ////////////////// store current section config ///////////
                                    final String category = sectionTitle;
                                    final int categoryId = category_id;

                                    // Excludes only ids collected in featuredSectionArticles, not
                                    // usedArticles.
                                    List<DSPBaseAdapterItem> categoryItems = getByCategory(application, sortedArticles, featuredSectionArticles, numberOfRows, category_id);
                                    // Found items are marked used afterwards, since getByCategory
                                    // adds nothing to the set itself; that keeps later teaser
                                    // sections from repeating them.
                                    if (categoryItems != null &&
                                            categoryItems.size() > 0) {
                                        // remove request (data was loaded)
                                        requestsRunning.remove("category_" + category_id);

                                        // remove duplicates
                                        for (DSPBaseAdapterItem item : categoryItems) {
                                            usedArticles.add("" + item.getId());
                                        }
                                        // add section header
                                        if (category != null &&
                                            !"".equalsIgnoreCase(category.trim())) {
                                            // add section header
                                            result.add(new DSPBaseAdapterSectionHeaderItem(category, headerId, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (getActivity() != null &&
                                                            getActivity() instanceof DSPMainActivity) {
                                                        ((DSPMainActivity) getActivity()).showArticleCategory(category, categoryId);
                                                    }
                                                }
                                            }));
                                            headerId--;
                                        }

                                        result.addAll(categoryItems);
                                    }
                                    else {
                                        // execute a request for category
                                        if (!requestsRunning.contains("category_" + category_id)) {
                                            // With nothing to show, one load per category id is
                                            // started and its key held until a later rebuild finds
                                            // items. The task is asked for 20 articles whatever
                                            // numberOfRows says; the receiver rebuilds the list on
                                            // category_articles_loaded.
                                            requestsRunning.add("category_" + category_id);

                                            // execute request
                                            LoadArticleCategoryTask task = new LoadArticleCategoryTask(application, 20);
                                            task.execute("" + category_id);
                                        }
                                    }
                                }
                            }
                            else if ("GENERAL_BANNER_MOBILE".equalsIgnoreCase(type.trim())) {
                                // check for general ban ner
                                boolean allowAd = true;

                                // A banner is shown unless the application maps its key to false;
                                // a missing key, or no application, means it is shown. The middle
                                // and bottom banners below follow the same rule.
                                if (application != null) {
                                    // check ad
                                    Boolean adAllowedObj = application.customBannerAvailable.get("GENERAL_BANNER_MOBILE");
                                    if (adAllowedObj != null &&
                                            !adAllowedObj.booleanValue()) {
                                        // no ad
                                        allowAd = false;
                                    }
                                }

                                if (allowAd) {
                                    // add ad
                                    result.add(new DSPBaseAdapterCustomBannerItem("GENERAL_BANNER_MOBILE", sectionTitle));
                                }
                            }
                            else if ("league".equalsIgnoreCase(type.trim())) {
                                // league
                                int league_id = sectionObj.getInt("league_id");

                                // league_id is read before this check, so a section without it
                                // throws and ends the config loop even when no application is
                                // available.
                                if (getActivity() != null &&
                                        getActivity().getApplication() != null &&
                                        getActivity().getApplication() instanceof DSPApplication &&
                                        application != null) {

                                    // get cached data
                                    List<DSPArticle> articleList = application.getLeagueArticles(league_id + "");

                                    // The cache counts as complete only with more entries than
                                    // numberOfRows: 5 rows need at least 6 cached articles. A
                                    // shorter or missing list starts one guarded load and shows
                                    // nothing for now.
                                    if (articleList != null &&
                                            numberOfRows < articleList.size()) {
                                        // data complete

                                        // remove request
                                        requestsRunning.remove("league_" + league_id);

                                        // articles available
                                        if (sectionTitle != null &&
                                                !"".equalsIgnoreCase(sectionTitle.trim())) {
                                            // add section header
                                            result.add(new DSPBaseAdapterLeagueSectionHeaderItem(sectionTitle, league_id, true));
                                            // The league header item takes the league id rather
                                            // than headerId; headerId is still decremented, so
                                            // later ids stay distinct.
                                            headerId--;
                                        }

                                        // sort data
                                        Collections.sort(articleList, DSPArticle.getDateOfIssueComparator());

                                        // add n items to list
                                        List<DSPBaseAdapterItem> leagueResult = getArticleItems(articleList, featuredSectionArticles, numberOfRows);

                                        // League items skip only featured-section ids, not every
                                        // used one, and are marked used only after being added to
                                        // the result.
                                        result.addAll(leagueResult);

                                        for (DSPBaseAdapterItem resultItem : leagueResult) {
                                            usedArticles.add("" + resultItem.getId());
                                        }

                                        // check if new data is neccesary
                                        long lastLeagueArticlesFetch = application.getLastLeagueArticlesFetch(league_id + "");

                                        // The section is shown from cache and refreshed in the
                                        // background once its fetch time is older than
                                        // MAX_LEAGUE_NEWS_AGE; a fetch time of -1 skips the
                                        // refresh. This reload is not guarded by requestsRunning.
                                        if (lastLeagueArticlesFetch > -1) {
                                            long currentTime = System.currentTimeMillis();

                                            if (currentTime - lastLeagueArticlesFetch > DSPLeagueNewsFragment.MAX_LEAGUE_NEWS_AGE) {
                                                LoadLeagueNewsTask task = new LoadLeagueNewsTask(application, league_id + "");
                                                task.execute();
                                            }
                                        }
                                    }
                                    else {
                                        // data not completely available

                                        // execute a request for league
                                        if (!requestsRunning.contains("league_" + league_id)) {
                                            requestsRunning.add("league_" + league_id);

                                            // execute request
                                            LoadLeagueNewsTask task2 = new LoadLeagueNewsTask(application, "" + league_id);
                                            task2.execute();
                                        }
                                    }
                                }

                            }
                            else if ("mobile_mrec_1".equalsIgnoreCase(type.trim())) {
                                // ad 1 of 2
                                result.add(new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_1_Ad)));
                            }
                            else if ("GENERAL_BANNER_MOBILE_MIDDLE".equalsIgnoreCase(type.trim())) {
                                // check for general ban ner
                                boolean allowAd = true;

                                if (application != null) {
                                    // check ad
                                    Boolean adAllowedObj = application.customBannerAvailable.get("GENERAL_BANNER_MOBILE_MIDDLE");
                                    if (adAllowedObj != null &&
                                            !adAllowedObj.booleanValue()) {
                                        // no ad
                                        allowAd = false;
                                    }
                                }

                                if (allowAd) {
                                    // add ad
                                    result.add(new DSPBaseAdapterCustomBannerItem("GENERAL_BANNER_MOBILE_MIDDLE", sectionTitle));
                                }
                            }
                            else if ("GENERAL_BANNER_MOBILE_BOTTOM".equalsIgnoreCase(type.trim())) {
                                // check for general ban ner
                                boolean allowAd = true;

                                if (application != null) {
                                    // check ad
                                    Boolean adAllowedObj = application.customBannerAvailable.get("GENERAL_BANNER_MOBILE_BOTTOM");
                                    if (adAllowedObj != null &&
                                            !adAllowedObj.booleanValue()) {
                                        // no ad
                                        allowAd = false;
                                    }
                                }

                                if (allowAd) {
                                    // add ad
                                    result.add(new DSPBaseAdapterCustomBannerItem("GENERAL_BANNER_MOBILE_BOTTOM", sectionTitle));
                                }
                            }
                            else if ("mobile_mrec_2".equalsIgnoreCase(type.trim())) {
                                // ad 2 of 2
                                result.add(new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_2_Ad)));
                            }
                        }
                    }
                }
                catch (JSONException jex) {
                }
            }
            else {
                // no config -> default layout

                // top news header
                result.add(new DSPBaseAdapterPageHeaderItem(-1));

                // add section header
                result.add(new DSPBaseAdapterSectionHeaderItem("Top News", -2, false));

                // Without a config: page header (-1), a "Top News" header (-2), then the sorted
                // articles with extra rows after the 5th, 11th, 17th, 23rd and 29th article; the
                // three banner slots obey customBannerAvailable, the two MREC slots always appear.
                int articleCount = 0;

                // add articles
                for (Article article : sortedArticles) {
                    // add article item
                    result.add(new DSPBaseAdapterEntryItem(article));

                    articleCount++;

                    if (articleCount == 5) {
                        // add MREC with general banner
                        boolean allowAd = true;

                        if (application != null) {
                            // check ad
                            Boolean adAllowedObj = application.customBannerAvailable.get("GENERAL_BANNER_MOBILE");
                            if (adAllowedObj != null &&
                                    !adAllowedObj.booleanValue()) {
                                // no ad
                                allowAd = false;
                            }
                        }

                        if (allowAd) {
                            // add ad
                            result.add(new DSPBaseAdapterCustomBannerItem("GENERAL_BANNER_MOBILE", "Unsere Partner"));
                        }
                    }
                    else if (articleCount == 11) {
                        // ad 1 of 2
                        result.add(new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_1_Ad)));
                    }
                    else if (articleCount == 17) {
                        // add MREC with general banner (2)
                        boolean allowAd = true;

                        if (application != null) {
                            // check ad
                            Boolean adAllowedObj = application.customBannerAvailable.get("GENERAL_BANNER_MOBILE_MIDDLE");
                            if (adAllowedObj != null &&
                                    !adAllowedObj.booleanValue()) {
                                // no ad
                                allowAd = false;
                            }
                        }

                        if (allowAd) {
                            // add ad
                            result.add(new DSPBaseAdapterCustomBannerItem("GENERAL_BANNER_MOBILE_MIDDLE", "Unsere Partner"));
                        }
                    }
                    else if (articleCount == 23) {
                        // ad 2 of 2
                        result.add(new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_2_Ad)));
                    }
                    else if (articleCount == 29) {
                        // add MREC with general banner (3)
                        boolean allowAd = true;

                        if (application != null) {
                            // check ad
                            Boolean adAllowedObj = application.customBannerAvailable.get("GENERAL_BANNER_MOBILE_BOTTOM");
                            if (adAllowedObj != null &&
                                    !adAllowedObj.booleanValue()) {
                                // no ad
                                allowAd = false;
                            }
                        }

                        if (allowAd) {
                            // add ad
                            result.add(new DSPBaseAdapterCustomBannerItem("GENERAL_BANNER_MOBILE_BOTTOM", "Unsere Partner"));
                        }
                    }

                    // The loop stops once the list holds more than 40 rows, headers and ads
                    // included. With all five ads shown, 33 articles make 2 + 33 + 5 = 40 rows, so
                    // the 34th article makes 41 and is the last one added.
                    if (result != null &&
                            result.size() > 40) {
                        // limit the list size
                        break;
                    }
                }
            }

        }

        return result;
    }

    /**
     * get a subset of articles for the simple list view
     * @param articles current articles
     * @param limit limit of return
     * @return subList
     */
    private List<DSPBaseAdapterItem> getArticleItems(List<DSPArticle> articles, Set<String> used, int limit) {
        // Unlike the other helpers this does not add ids to used; the league caller does that. The
        // size check comes after each add, so a limit of 0 or below never matches and every unused
        // article is returned.
        final List<DSPBaseAdapterItem> result = new ArrayList<DSPBaseAdapterItem>();

        for (DSPArticle article : articles) {
            if (used.contains("" + article.getId())) {
                // check next item
                continue;
            }

            // add item
            result.add(new DSPBaseAdapterArticleItem(article, TitleFormat.DATE_CATEGORY));

            if (result.size() == limit) {
                break;
            }
        }

        return result;
    }


    /**
     * get a subset of articles for the super teaser view
     * @param articles current articles
     * @param limit limit of return
     * @return subList
     */
    private List<DSPBaseAdapterItem> getSuperTeaserItems(List<Article> articles, Set<String> used, int limit) {
        // Each placed id is added to the caller's used set. The limit rule is the same as in the
        // other helpers: a non-positive limit takes all unused articles.
        final List<DSPBaseAdapterItem> result = new ArrayList<DSPBaseAdapterItem>();

        for (Article article : articles) {
            if (used.contains("" + article.getId())) {
                // check next item
                continue;
            }

            // add item
            result.add(new DSPBaseAdapterSuperTeaserItem(article));

            // store used ids
            used.add("" + article.getId());

            if (result.size() == limit) {
                break;
            }
        }

        return result;
    }

    /**
     * get a subset of articles for the teaser view
     * @param articles current articles
     * @param limit limit of return
     * @return subList
     */
    private List<Article> getArticles(List<Article> articles, Set<String> used, int limit) {
        // Returns plain Article objects for the caller to lay out. Each taken id goes into used at
        // once, so an article listed twice in the input is taken only once.
        final List<Article> result = new ArrayList<Article>();

        for (Article article : articles) {
            if (used.contains("" + article.getId())) {
                // check next item
                continue;
            }
            // add item
            result.add(article);

            used.add("" + article.getId());

            if (result.size() == limit) {
                break;
            }
        }

        return result;
    }

    /**
     * get a subset of articles for the teaser view
     * @param articles current articles
     * @param used already used articles
     * @param limit limit of return
     * @param withImage filter articles with no image
     * @return subList
     */
    private List<Article> getUnusedArticles(List<Article> articles, Set<String> used, int limit, boolean withImage) {
        // With withImage set, articles whose teaser URL fails Helper.isValidImagePath are skipped
        // as well as used ones; taken ids are added to used.
        final List<Article> result = new ArrayList<Article>();

        for (Article article : articles) {
            if (used.contains("" + article.getId()) ||
                    (withImage && !Helper.isValidImagePath(article.getTeaser_image_url()))) {
                // check next item
                continue;
            }

            // add item
            result.add(article);
            used.add("" + article.getId());

            if (result.size() == limit) {
                break;
            }
        }

        return result;
    }

    /**
     * get a subset of articles for the simple list view
     * @param articles current articles
     * @param limit limit of return
     * @return subList
     */
    private List<DSPBaseAdapterItem> getEntryItems(List<Article> articles, Set<String> used, int limit) {
        // Builds one entry row per unused article, in input order, adding each id to used as it
        // goes.
        final List<DSPBaseAdapterItem> result = new ArrayList<DSPBaseAdapterItem>();

        for (Article article : articles) {
            if (used.contains("" + article.getId())) {
                // check next item
                continue;
            }

            // add item
            result.add(new DSPBaseAdapterEntryItem(article));

            used.add("" + article.getId());

            if (result.size() == limit) {
                break;
            }
        }

        return result;
    }

    /**
     * First takes teasers from the category cache, then fills up from the current articles whose
     * stored DSPArticle has this category id, skipping those the first loop placed. Returns early
     * once limit is reached. Neither loop adds ids to used; the caller does that.
     */
    private List<DSPBaseAdapterItem> getByCategory(final DSPApplication application, final List<Article> articles, Set<String> used, int limit, int categoryId) {
        final List<DSPBaseAdapterItem> result = new ArrayList<DSPBaseAdapterItem>();
        final Set<String> placed = new TreeSet<>();

        // get category data from application
        List<DSPArticleTeaser> categoryArticles = application.categoryArticles.get("" + categoryId);
        if (categoryArticles != null &&
            !categoryArticles.isEmpty()) {
            // iterate list
            for (DSPArticleTeaser teaser : categoryArticles) {
                // check for already used
                if (used.contains("" + teaser.getId())) {
                    // check next item
                    continue;
                }

                // create required URLs
                final String baseUrl = Helper.getBaseURL(application);

                // Teasers carry only image keys, so createArticle is given the thumbnail folder
                // URL to build the article's image path from.
                String teaserImageUrl = baseUrl + "fotos/at/thumbnail/";

                Article article = teaser.createArticle(teaserImageUrl);
                result.add(new DSPBaseAdapterEntryItem(article, TitleFormat.DATE_LEAGUE));
                // placed keeps the cache ids so the second loop does not add the same article
                // again from the article list.
                placed.add("" + teaser.getId());

                if (result.size() == limit) {
                    return result;
                }
            }
        }

        // too few results -> search within current article list
        for (Article article : articles) {
            // check for articles that are already used or placed from the cache
            if (used.contains("" + article.getId()) || placed.contains("" + article.getId())) {
                // check next item
                continue;
            }

            // check within article repository
            DSPArticle currentArticle = application.getCurrentArticle(article.getIdString());
            // A plain Article's category is looked up on the stored DSPArticle with the same id;
            // articles with no stored copy or no category are skipped.
            if (currentArticle != null &&
                    currentArticle.getArticleCategory() != null &&
                    currentArticle.getArticleCategory().getId() == categoryId) {
                // category match -> create and add item
                result.add(new DSPBaseAdapterEntryItem(article, TitleFormat.DATE_LEAGUE));

                // check if done
                if (result.size() == limit) {
                    // stop
                    break;
                }
            }
        }

        return result;
    }

    /**
     * request new articles from server
     */
    private void requestArticles( final String selectedPaper) {
        // The request asks for all articles issued since a start date whose distance back depends
        // on how many articles are cached; new ones are added, known ones replaced, and the list
        // rebuilt when any id was new.
        SharedPreferences preferences = getActivity().getSharedPreferences("SharedPreferences",
                Context.MODE_PRIVATE);

        final SharedPreferences.Editor ed = preferences.edit();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        final ArticlesManager articles = ArticlesManager.getInstance(getContext());
        // Example: 12 cached articles without the flag ask for articles since one month ago; 25
        // cached ask for the last two days. The flag is cleared as soon as it is used, before the
        // response arrives.
        if (articles.getArticles().size() < MIN_ARTICLES) {
            if (preferences.getBoolean("SP_KEY_loadOldArticles", false)) {
                // use older timespan to load up to MIN_ARTICLES
                int monthsBack = 4;

                try {
                    // The month count comes from a string resource; any failure to read or parse
                    // it keeps the default of 4.
                    monthsBack = Integer.parseInt(getContext().getResources().getString(R.string.load_old_start_page_articles_months));
                } catch (Exception e) {
                    // ignore
                }
                // add timespan to calendar
                cal.add(Calendar.MONTH, -monthsBack);

                // reset flag for long timespans
                ed.putBoolean("SP_KEY_loadOldArticles", false);
                ed.commit();
            }
            else {
                // load one month
                cal.add(Calendar.MONTH, -1);
            }
        }
        else {
            cal.add(Calendar.DAY_OF_MONTH, -2);
        }

        // calendar version for url creation
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
        String calendarDate = df.format(cal.getTime());

        // The formatted date is the oldest issue date asked for; the paper appears twice in the
        // path.
        String latestArticlesUrl = API.API_1_0 +
                selectedPaper +
                "/app/articles/" + selectedPaper + "/" + calendarDate;

        DSPJsonObjectRequest jsObjRequest = new DSPJsonObjectRequest
                (Request.Method.GET, latestArticlesUrl, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Any response, with or without articles, stops the spinner and records
                        // the fetch time that the five-minute checks compare against.
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        SharedPreferences.Editor prefsEditor = preferences.edit();
                        // save fetch date
                        prefsEditor.putLong("lastArticlesFetch" + selectedPaper, System.currentTimeMillis());
                        prefsEditor.commit();

                        if(response.has("articles")) {
                            try {
                                // read articles array
                                JSONArray articlesArray = response.getJSONArray("articles");

                                if (articlesArray != null && articlesArray.length() > 0) {
                                    boolean valuesAdded = false;

                                    // iterate articles
                                    for (int i = 0; i < articlesArray.length(); i++) {
                                        // check article
                                        final JSONObject articleObj = articlesArray.getJSONObject(i);

                                        // check for valid DSPArticle Object
                                        if (!Article.isValid(articleObj)) {
                                            // Objects that fail Article.isValid are skipped before
                                            // their id is read.
                                            continue;
                                        }

                                        // check article ID
                                        final String articleId = articleObj.getString("id");

                                        // Known ids are replaced with the fresh object but do not
                                        // set valuesAdded, so a response of only updates changes
                                        // the manager without a save or rebuild here.
                                        if (!articles.containsArticle(articleId)) {
                                            // add new article
                                            final Article newArticle = new Article(articleObj);
                                            articles.addArticle(newArticle);
                                            valuesAdded = true;
                                        } else {
                                            // article already in list -> replace with fresh content from server
                                            final Article newArticle = new Article(articleObj);
                                            articles.removeArticle(articleId);
                                            articles.addArticle(newArticle);

                                        }

                                    }

                                    if (valuesAdded) {
                                        // values added -> store articles + add articles to ListView Adapter
                                        // store articles
                                        articles.save(getContext());

                                        // add section headers
                                        final List<DSPBaseAdapterItem> absItems = addSections(articles.getSortedList());

                                        final TeaserArrayAdapter adapter = new TeaserArrayAdapter(getActivity(), absItems);
                                        adapter.notifyDataSetChanged();

                                        ListView teaserListView =view.findViewById(R.id.dspTeaserListView);
                                        teaserListView.setAdapter(adapter);
                                    }

                                    // set flag if less than MIN_ARTICLES available
                                    if (articles.getArticles() == null ||
                                        articles.getArticles().size() < MIN_ARTICLES) {
                                        // load more articles
                                        prefsEditor.putBoolean("SP_KEY_loadOldArticles", true);
                                        prefsEditor.commit();
                                    }
                                } else {
                                    // set flag if less than MIN_ARTICLES available
                                    if (articles.getArticles() == null ||
                                            articles.getArticles().size() < MIN_ARTICLES) {
                                        // load more articles
                                        prefsEditor.putBoolean("SP_KEY_loadOldArticles", true);
                                        prefsEditor.commit();
                                    }
                                }
                            } catch (JSONException e) {
                                Log.d("DSPTeaserListActivity", e.toString());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the spinner is stopped; no fetch time is written, so the
                        // five-minute checks still see the previous fetch time.
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
        // Access the RequestQueue through your singleton class.
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    // list scrolling
    public void scrollToTop() {
        // Stores 0, 0 so onResume returns to the top as well, then scrolls now; the view from
        // onCreateView must exist.
        if (getActivity() != null &&
            getActivity().getApplicationContext() != null &&
            !getActivity().isFinishing()) {
            // reset stored scroll position
            final SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).edit();
            editor.putInt("TEASER_LISTVIEW_INDEX", 0);
            editor.putInt("TEASER_LISTVIEW_TOP", 0);
            editor.commit();

            // scroll list to top
            final ListView teaserListView = view.findViewById(R.id.dspTeaserListView);
            teaserListView.setSelectionFromTop(0, 0);
        }
    }

    /**
     * Passed with list items to Helper.getArticleDateTitleRow to pick the parts of a row's title
     * line; category rows use DATE_LEAGUE, league rows DATE_CATEGORY.
     */
    public enum TitleFormat {
        DATE, DATE_LEAGUE, DATE_CATEGORY, DATE_CATEGORY_LEAGUE, LEAGUE, CATEGORY, CATEGORY_LEAGUE;
    }

    /**
     * Reads the bundled startpage_config resource line by line, joining lines without separators,
     * and parses the text as a JSON array. An empty file gives null, and any failure while reading
     * or parsing is logged and also gives null; the stream is closed in every case.
     */
    public JSONArray loadConfig(DSPApplication application) {
        JSONArray result = null;
        InputStream inputStream = null;
        try {
            // read from file
            inputStream = application.getResources().openRawResource( R.raw.startpage_config );

            // parse data
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }

            if (builder.length() > 0) {
                result = new JSONArray(builder.toString());
            }
            else {
                // no content
                result = null;
            }
        }
        catch (Exception e) {
            Log.d ("load ", e.toString());
            result = null;
        }
        finally {
            // close file
            if( inputStream != null ) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    Log.e( "Exception", "File read failed: " + e.toString() );
                }
            }
        }

        // return data
        return result;
    }

    /**
     * Holds the four views of one teaser row, stored as the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        private TextView titleView;
        private TextView textView1;
        private TextView textView2;
        private ImageView imageView;
    }

    /**
     * array adapter for the article elements
     */
    public class TeaserArrayAdapter extends DSPBaseAdapter {

        /**
         * Takes the rows built by addSections; a new adapter is created for each rebuild rather
         * than updating this one.
         */
        public TeaserArrayAdapter(Activity context, List<DSPBaseAdapterItem> data) {
            super(context, data);
        }

        /**
         * Assumes the base adapter calls this only for section header items; any other item type
         * fails the cast.
         */
        @Override
        protected String getSectionTitle(DSPBaseAdapterItem item) {
            // get title
            return ((DSPBaseAdapterSectionHeaderItem)item).getTitle();
        }

        /**
         * Shares the fragment's debounce and loading fields with the list click, so a league
         * header tap and an article tap cannot both go through within one interval.
         */
        @Override
        protected void leagueHeaderClicked(String title, String leagueId, String leagueSection) {
            // set selected league
            // prevent double clicks
            long currentTime = System.currentTimeMillis();

            if (!articleIsLoading &&
                    currentTime - lastClickTime >= DSPApplication.CLICK_TIME_INTERVAL) {
                lastClickTime = currentTime;

                if (getActivity() != null &&
                        getActivity() instanceof DSPMainActivity) {

                    articleIsLoading = true;

                    ((DSPMainActivity) getActivity()).setLeague(leagueId, title, leagueSection, null);
                }
            }
            else {
                lastClickTime = currentTime;
            }
        }

        /**
         * Handles the two article row kinds built by addSections, Article entries and DSPArticle
         * items; any other item gets null.
         */
        @Override
        protected View getEntryView(LayoutInflater inflater, View rowView, ViewGroup parent, DSPBaseAdapterItem item) {
            if (item instanceof DSPBaseAdapterEntryItem &&
                ((DSPBaseAdapterEntryItem)item).getData() instanceof Article) {
                final DSPBaseAdapterEntryItem entryItem = (DSPBaseAdapterEntryItem) item;

                // use custom layout and fill layout
                final Article entry = (Article) entryItem.getData();

                // fill layout
                final Date dateOfIssue = entry.getDateOfIssue();
                String date = "";

                // check headword
                if (entry.getHeadword() == null ||
                        "null".equalsIgnoreCase(entry.getHeadword())) {
                    // Without a headword (null or the text "null") the title line comes from the
                    // stored DSPArticle via Helper; if that is empty, it is built from category
                    // and issue date. Example: category "Sport" gives "Sport - " followed by the
                    // formatted date. With a headword the line is headword, " - " and the date.
                    DSPApplication application = getApplication();
                    DSPArticle article = null;
                    if (application != null) {
                        // get article from list
                        article = application.getCurrentArticle(entry.getIdString());
                        if (article != null) {
                            date = Helper.getArticleDateTitleRow(application, article, item.getTitleFormat());
                        }
                    }

                    // fallback to category and date line
                    if (date == null ||
                            "".equals(date.trim())) {
                        // fallback to category
                        if (entry.getArticleCategory() != null) {
                            if (date != null &&
                                    date.length() > 0) {
                                if (!date.contains(entry.getArticleCategory())) {
                                    date = date + " - " + entry.getArticleCategory();
                                }
                            } else {
                                date = entry.getArticleCategory();
                            }
                        }
                        // add date
                        if (dateOfIssue != null) {
                            if (date != null &&
                                    date.length() > 0) {
                                date = date + " - " + Helper.dateToString(dateOfIssue);
                            } else {
                                date = Helper.dateToString(dateOfIssue);
                            }
                        }
                    }
                }
                else {
                    // use headword
                    date = entry.getHeadword() + " - " + Helper.dateToString(dateOfIssue);
                }

                String articleImage = entry.getTeaser_image_url();

                // Full-size image paths are swapped for the thumbnail variant; a path that then
                // fails isValidImagePath becomes null, which hides the image.
                if (articleImage != null &&
                        articleImage.contains("/full/")) {
                    // use thumbnail instead of full
                    articleImage = articleImage.replace("/full/", "/thumbnail/");
                }

                // some more error handling
                if (!Helper.isValidImagePath(articleImage)) {
                    articleImage = null;
                }

                return fillRow(inflater, rowView, date, entry.getHeadline(), entry.getSubHeadline(), entry.getTeaserText(), articleImage);
            }
            else if (item instanceof DSPBaseAdapterArticleItem &&
                    ((DSPBaseAdapterArticleItem)item).getData() instanceof DSPArticle) {
                DSPBaseAdapterArticleItem articleItem = (DSPBaseAdapterArticleItem) item;

                final DSPArticle entry = articleItem.getData();

                // fill layout
                String date = Helper.getArticleDateTitleRow(getApplication(), entry, item.getTitleFormat());

                // A DSPArticle stores only an image key; the thumbnail URL is built from the base
                // URL, and blank keys or the default None image give no image.
                if (entry.getTeaserImageKey() != null &&
                        !"".equals(entry.getTeaserImageKey().trim()) &&
                        !entry.getTeaserImageKey().contains("/fotos/at/default/None") ) {
                    // create url
                    final String baseUrl = Helper.getBaseURL(context);
                    // create image urls
                    final String teaserImageUrl = baseUrl + "fotos/at/thumbnail/" + entry.getTeaserImageKey();

                    return fillRow(inflater, rowView, date, entry.getHeadline(), entry.getSubHeadline(), entry.getTeaserText(), teaserImageUrl);
                }
                else {
                    return fillRow(inflater, rowView, date, entry.getHeadline(), entry.getSubHeadline(), entry.getTeaserText(), null);
                }
            }

            return null;
        }

        /**
         * Reuses convertView and its ViewHolder when given. Each branch sets both text and
         * visibility of the second line, so a recycled row never keeps the previous article's
         * values; the literal text "null" counts as empty.
         */
        private View fillRow(LayoutInflater inflater, View convertView, String date, String headline, String subHeadline, String teaserText, String path) {
            View rowView = convertView;

            ViewHolder viewHolder = null;

            if (rowView == null) {
                // create new layout
                rowView = inflater.inflate(R.layout.teaser_row_layout, null);
                // init holder
                viewHolder = new ViewHolder();
                viewHolder.titleView = rowView.findViewById(R.id.titleLine);
                viewHolder.textView1 = rowView.findViewById(R.id.firstLine);
                viewHolder.textView2 = rowView.findViewById(R.id.secondLine);
                viewHolder.imageView = rowView.findViewById(R.id.icon);

                // set holder
                rowView.setTag(viewHolder);
            } else {
                // use holder
                viewHolder = (ViewHolder) rowView.getTag();
            }

            viewHolder.titleView.setText(date);

            // A subheadline wins over teaser text for the second line; teaser text is rendered
            // from HTML, and with neither the second line is hidden.
            if (subHeadline != null &&
                    !"".equals(subHeadline.trim()) &&
                    !"null".equalsIgnoreCase(subHeadline.trim())) {
                viewHolder.textView2.setVisibility(View.VISIBLE);
                viewHolder.textView2.setText(subHeadline);

                viewHolder.textView1.setText((headline != null &&
                        !"".equals(headline.trim()) &&
                        !"null".equalsIgnoreCase(headline.trim()) ) ? headline : "");
            } else if (teaserText != null &&
                    !"".equals(teaserText.trim()) &&
                    !"null".equalsIgnoreCase(teaserText.trim())) {

                viewHolder.textView1.setText((headline != null &&
                        !"".equals(headline.trim()) &&
                        !"null".equalsIgnoreCase(headline.trim()) ) ? headline : "");
                viewHolder.textView2.setVisibility(View.VISIBLE);
                viewHolder.textView2.setText(Html.fromHtml(teaserText));
            } else {
                // show only headline
                viewHolder.textView2.setText("");
                viewHolder.textView2.setVisibility(View.GONE);

                viewHolder.textView1.setText((headline != null &&
                        !"".equals(headline.trim()) &&
                        !"null".equalsIgnoreCase(headline.trim()) ) ? headline : "");
            }

            // Glide loads the image into the row's ImageView; empty paths and the default None
            // image hide the view instead.
            if (path != null &&
                    !"".equals(path.trim()) &&
                    !path.contains("/fotos/at/default/None")) {
                viewHolder.imageView.setVisibility(View.VISIBLE);

                // image available
                Glide
                        .with(context)
                        .load(path)
                        .into(viewHolder.imageView);
            } else {
                viewHolder.imageView.setVisibility(View.GONE);
            }
            return rowView;
        }

    }

    //// private asyncTask classes ////

    class PrivateLoadFeaturedArticlesTask extends AsyncTask<Void, Void, Void> {

        private DSPApplication application;
        /**
         * Stays null unless the server list differs from the application's set; written in
         * doInBackground and read in onPostExecute.
         */
        private Set<String> newFeaturedArticles = null;

        public PrivateLoadFeaturedArticlesTask(DSPApplication application) {
            this.application = application;
        }

        /**
         * Runs the HTTP call on the background thread. The raw response and fetch time are stored,
         * and the bracketed comma list is parsed into ids. The application set is replaced, and
         * the list rebuilt, in onPostExecute only when it differs.
         */
        @Override
        protected Void doInBackground(Void... args) {
            // check if running
            if (getActivity() != null &&
                !getActivity().isFinishing() &&
                    !isRemoving()) {
                        // get paper
                        SharedPreferences preferences = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                        final String selectedPaper = preferences.getString("SP_KEY_SELECTED_PAPER", "");

                        // build url
                final String url = API.API_1_0 +
                        selectedPaper +
                        "/articles/featured/" + selectedPaper;

                // perform request
                final String result = HttpHelper.GET(url, getString(R.string.backendAuth));

                // Any non-empty text is stored as received, also if it parses to no ids;
                // onCreateView later splits this stored copy on non-digits.
                if (result != null &&
                    !"".equals(result)) {
                    // store data in preferences
                    SharedPreferences prefs = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = prefs.edit();

                    ed.putString("SP_KEY_featuredArticles", "" + result);
                    // save last fetch date
                    ed.putLong("SP_KEY_lastFeaturedArticlesFetch", System.currentTimeMillis());

                    ed.commit();

                    // Example: "[5, 7]" becomes "5, 7" and then the pieces "5" and " 7", each
                    // trimmed before parsing.
                    String idList = result.replace("[", "").replace("]", "")
                            .trim();

                    // add featured articles to application
                    String[] values = idList.split(",");

                    if (values != null &&
                            values.length > 0) {
                        // Differences are found two ways: a different count, or an id missing from
                        // the current set. Example: current {5, 6}, server [5, 7]: counts match, 7
                        // is new, so {5, 7} replaces the set. Unparsable pieces are dropped, and
                        // the final size check catches lists that shrink after dropping them.
                        Set<String> articles = new TreeSet<>();
                        // check if any id has changed
                        // check sizes first
                        boolean addValues = application.featuredArticles.size() != values.length;

                        // add valid values
                        for (String value : values) {
                            try {
                                // add long
                                Long valueObj = Long.parseLong(value.trim());

                                articles.add(valueObj.toString());

                                if (!addValues) {
                                    // if no other difference so far -> check if featured article is new
                                    addValues = !application.featuredArticles.contains(valueObj.toString());
                                }
                            }
                            catch (NumberFormatException nfe) {
                                // do not add
                            }
                        }

                        if (addValues ||
                                articles.size() != application.featuredArticles.size()){
                            newFeaturedArticles = articles;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            // new ids are taken over here on the main thread, where addSections reads them
            if (newFeaturedArticles != null) {
                application.featuredArticles.clear();
                application.featuredArticles.addAll(newFeaturedArticles);
                refreshList();
            }
            // Stops the spinner whether or not ids changed, which also ends a pull to refresh that
            // started no article request.
            if (swipeRefreshLayout != null) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    class PrivateLoadVideosTask extends AsyncTask<Void, Void, Void> {

        private DSPApplication application;
        private int count;

        /**
         * The one-argument form asks for 10 videos.
         */
        public PrivateLoadVideosTask(DSPApplication application) {
            this(application, 10);
        }

        public PrivateLoadVideosTask(DSPApplication application, int count) {
            this.application = application;
            this.count = count;
        }
        /**
         * Only builds the URL and queues a Volley request; the network call runs on Volley's
         * threads and the listener runs on the main thread, so this returns before any data
         * arrives.
         */
        @Override
        protected Void doInBackground(Void... args) {
            // get paper
            final SharedPreferences preferences = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            final String selectedPaper = preferences.getString("SP_KEY_SELECTED_PAPER", "");

            // build url
            final String url = API.API_1_0 +
                    selectedPaper +
                    "/videos/" + selectedPaper + "/" + count;

            DSPJsonArrayRequest jsObjRequest = new DSPJsonArrayRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                // json array available
                                if (response != null &&
                                        response.length() > 0) {
                                    // delete old videos
                                    application.videos.clear();

                                    // The application list is cleared only when the response has
                                    // entries, so an error or empty response keeps the previous
                                    // videos. Dates are read through DateDeserializer.
                                    GsonBuilder gsonBuilder = new GsonBuilder();
                                    gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                                    // parse new list
                                    for (int i = 0; i < response.length(); i++) {
                                        JSONObject obj = response.getJSONObject(i);

                                        // convert to DSPVideo object
                                        DSPVideo video = gsonBuilder.create().fromJson(obj.toString(), DSPVideo.class);

                                        // add to list
                                        if (video != null) {
                                            application.videos.add(video);
                                        }
                                    }

                                    // Rebuilds the list so the video section, which addSections
                                    // skips while the list is empty, appears.
                                    if (!application.videos.isEmpty()) {
                                        // refresh
                                        // add section headers
                                        final List<DSPBaseAdapterItem> absItems = addSections(ArticlesManager.getInstance(application).getSortedList());

                                        final TeaserArrayAdapter adapter = new TeaserArrayAdapter(getActivity(), absItems);
                                        adapter.notifyDataSetChanged();

                                        final ListView teaserListView = view.findViewById(R.id.dspTeaserListView);
                                        teaserListView.setAdapter(adapter);
                                    }
                                }
                            } catch (JSONException e) {
                                // error occurred
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // error occurred
                        }
                    });
            // Access the RequestQueue through your singleton class.
            RequestQueueSingleton.getInstance(application).addToRequestQueue(jsObjRequest);

            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
        }
    }

    /**
     * load article galleries
     */
    class PrivateLoadArticleGalleriesTask extends AsyncTask<Void, Void, Void> {

        private DSPApplication application;
        private int count;

        public PrivateLoadArticleGalleriesTask(DSPApplication application) {
            // The one-argument form asks for 10 galleries.
            this(application, 10);
        }

        public PrivateLoadArticleGalleriesTask(DSPApplication application, int count) {
            this.application = application;
            this.count = count;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // get paper
            final SharedPreferences preferences = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            final String selectedPaper = preferences.getString("SP_KEY_SELECTED_PAPER", "");

            // build url
            final String url = API.API_1_0 +
                    selectedPaper +
                    "/articles/galleries/" + selectedPaper + "/" + count;

            DSPJsonArrayRequest jsObjRequest = new DSPJsonArrayRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                // json array available
                                if (response != null &&
                                        response.length() > 0) {
                                    // delete old galleries
                                    application.articleGalleries.clear();

                                    // As with videos, the shared gallery list is cleared only when
                                    // the response has entries, so an error keeps the previous
                                    // galleries.
                                    GsonBuilder gsonBuilder = new GsonBuilder();
                                    gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
                                    // parse new list
                                    for (int i = 0; i < response.length(); i++) {
                                        JSONObject obj = response.getJSONObject(i);

                                        // convert to DSPArticleGalleries object
                                        DSPArticleGalleries gallery = gsonBuilder.create().fromJson(obj.toString(), DSPArticleGalleries.class);

                                        // add to list
                                        if (gallery != null) {
                                            application.articleGalleries.add(gallery);
                                        }
                                    }

                                    // Once this rebuild finds data, addSections removes the
                                    // "galleries" key set when the load started.
                                    if (!application.articleGalleries.isEmpty()) {
                                        // refresh
                                        // add section headers
                                        final List<DSPBaseAdapterItem> absItems = addSections(ArticlesManager.getInstance(application).getSortedList());

                                        final TeaserArrayAdapter adapter = new TeaserArrayAdapter(getActivity(), absItems);
                                        adapter.notifyDataSetChanged();

                                        final ListView teaserListView = view.findViewById(R.id.dspTeaserListView);
                                        teaserListView.setAdapter(adapter);
                                    }
                                }
                            } catch (JSONException e) {
                                // error occurred
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // error occurred
                        }
                    });
            // Access the RequestQueue through your singleton class.
            RequestQueueSingleton.getInstance(application).addToRequestQueue(jsObjRequest);

            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
        }
    }

    /**
     * load ticker for date (7 days back and 14 days forward by default)
     */
    class PrivateLoadLivetickerTask extends AsyncTask<Date, Void, Void> {

        /**
         * Days before and after the given date, sent in the URL; the defaults are 7 back and 14
         * forward.
         */
        private int daysBackward = -7;
        private int daysForward = 14;
        private DSPApplication application;

        public PrivateLoadLivetickerTask(DSPApplication application, int daysBackward, int daysForward) {
            this.application = application;
            this.daysBackward = daysBackward;
            this.daysForward = daysForward;
        }
        public PrivateLoadLivetickerTask(DSPApplication application) {
            this(application, -7, 14);
        }
        @Override
        protected Void doInBackground(Date... dates) {
            // Exactly one date is expected; otherwise no request is made and only the spinner is
            // stopped.
            if (dates != null &&
                    dates.length == 1) {
                // request liveticker
                final Date date = dates[0];

                // get selected paper
                SharedPreferences preferences = application.getSharedPreferences("SharedPreferences",
                        Context.MODE_PRIVATE);
                final String selectedPaper = preferences.getString("SP_KEY_SELECTED_PAPER", "");

                // Same pattern and locale as the fragment's dateFormat, so entries stored under
                // selectedDate are found by addSections and by the refresh check for today.
                final String selectedDate  = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(date);

                // build url
                final String url = API.API_1_0 +
                        selectedPaper +
                        "/liveticker/" + selectedPaper + "/" + selectedDate + "/"
                        + daysBackward + "/" + daysForward;

                DSPJsonArrayRequest jsObjRequest = new DSPJsonArrayRequest
                        (Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

                            @Override
                            public void onResponse(JSONArray response) {

                                // stop refresh indicator
                                if (swipeRefreshLayout != null &&
                                        swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }

                                if (application != null &&
                                        response != null) {
                                    // Fetch time and cached response are updated before any
                                    // rebuild so addSections sees fresh data and does not queue
                                    // another load.
                                    boolean isRunning = false;

                                    // store last fetch time
                                    application.lastLivetickerFetches.put(selectedDate, System.currentTimeMillis());

                                    // put to cache
                                    application.putLivetickerRequestValue(selectedDate, response);

                                    final SaveLivetickerRequestTask task = new SaveLivetickerRequestTask(application, selectedDate);
                                    task.execute(response);

                                    if (response.length() > 0) {
                                        // check for ticker running now
                                        for (int i = 0; i < response.length(); i++) {
                                            try {
                                                final Liveticker ticker = Liveticker.create(response.getJSONObject(i));

                                                if (ticker != null &&
                                                        ticker.isRunning()) {
                                                    isRunning = true;
                                                    break;
                                                }
                                            } catch (JSONException jex) {

                                            }
                                        }
                                    }

                                    // The list is rebuilt only when some ticker reports running; a
                                    // ticker merely inside its time window waits for the next
                                    // rebuild from elsewhere.
                                    if (isRunning) {
                                        // refresh only if a ticker is running
                                        // add section headers
                                        final List<DSPBaseAdapterItem> absItems = addSections(ArticlesManager.getInstance(application).getSortedList());

                                        final TeaserArrayAdapter adapter = new TeaserArrayAdapter(getActivity(), absItems);
                                        adapter.notifyDataSetChanged();

                                        final ListView teaserListView = view.findViewById(R.id.dspTeaserListView);
                                        teaserListView.setAdapter(adapter);
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (swipeRefreshLayout != null &&
                                        swipeRefreshLayout.isRefreshing()) {
                                    // stop refresh indicator
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        });

                // Access the RequestQueue through your singleton class.
                RequestQueueSingleton.getInstance(application).addToRequestQueue(jsObjRequest);
            }
            else {
                // date not set
                if (swipeRefreshLayout != null &&
                        swipeRefreshLayout.isRefreshing()) {
                    // stop refresh indicator
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
        }
    }
}
