/*
 * Shows live tickers around a chosen date as a sectioned list, with a header that opens a date
 * picker, swipe-to-refresh and taps that open a ticker's match or page. requestLiveTickers first
 * renders any JSON cached in DSPApplication for the date key. It then fetches from the server
 * through Volley unless the last fetch for that key is recent enough, and stores each response
 * with its fetch time. process splits the parsed tickers into today, upcoming and past groups,
 * sorts them and builds adapter items. createListView inserts ad rows, sets the
 * LivetickerTableAdapter and restores the scroll position that onPause saved to SharedPreferences.
 */
package de.melbetia.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.melbetia.app.article.DSPArticleActivity;
import de.melbetia.app.listViews.DSPBaseAdapter;
import de.melbetia.app.listViews.DSPBaseAdapterAdTechItem;
import de.melbetia.app.listViews.DSPBaseAdapterEntryItem;
import de.melbetia.app.listViews.DSPBaseAdapterItem;
import de.melbetia.app.listViews.DSPBaseAdapterSectionHeaderItem;
import de.melbetia.app.listViews.DSPBaseAdapterTextRowItem;
import de.melbetia.app.model.API;
import de.melbetia.app.model.DSPLeague;
import de.melbetia.app.model.DSPLeagueDetailsData;
import de.melbetia.app.model.DSPLeagueHierarchy;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.Liveticker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment class for the "Liveticker" sub-menu and all of its sub-views.
 *
 */
public class DSPLiveTickerFragment extends Fragment {

    // minimum time between two server fetches (default, swipe refresh, today)
    public static final long INTERVAL = 900000L;
    /**
     * Throttle windows in milliseconds: INTERVAL is 15 minutes for days other than today,
     * SWIPE_INTERVAL is 30 seconds for pull-to-refresh, and TODAY_INTERVAL is 2 minutes for
     * today's date.
     */
    public static final long SWIPE_INTERVAL = 30000L;
    public static final long TODAY_INTERVAL = 120000L;

    /**
     * Fixed header label; the header keeps this text after a date is picked.
     */
    private String HEADER_TEXT = "LIVE-Ticker";
    final String DATE_FORMAT = "dd.MM.yyyy";
    /**
     * German day-first pattern for display; requestLiveTickers builds its own ISO-style formatter
     * for the URL.
     */
    final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT, Locale.GERMAN);

    /**
     * Date whose tickers are requested; it lives on the fragment instance, so it survives view
     * re-creation and defaults to now in onCreate and onResume.
     */
    private Date selectedDate;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Ad identifiers read from string resources in onCreateView; createListView passes them to the
     * ad rows.
     */
    private String moMRec_1_Ad;
    private String moMRec_2_Ad;

    // prevent accidental double tap
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;

    /**
     * Root view from onCreateView, reused by onPause and createListView to find the list view.
     */
    private View view;

    public DSPLiveTickerFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the date only when it is still unset, so a date picked earlier on this same
        // instance is kept.
        if (selectedDate == null) {
            selectedDate = new Date();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate fragment view
        view = inflater.inflate(R.layout.dsp_liveticker_activity, container, false);

        // Resolved here because createListView needs both ids before it can build ad rows.
        moMRec_1_Ad = getResources().getString(R.string.GTM_MoMRec_1_Ad);
        moMRec_2_Ad = getResources().getString(R.string.GTM_MoMRec_2_Ad);

        // create calendar
        Calendar myCalendar = Calendar.getInstance();
        // The calendar starts at the current selection and is shared by the picker listener and
        // the click handler, so the dialog reopens on the last picked day.
        myCalendar.setTime(selectedDate);

        // get already existing header text view and set header text
        TextView header = view.findViewById(R.id.selected_date);
        header.setText(HEADER_TEXT);

        // listener
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // assign the selected day, month and year into the calendar
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // A new pick replaces selectedDate and requests that day without the swipe flag,
                // so the default or today throttle window applies.
                selectedDate = myCalendar.getTime();
                requestLiveTickers(selectedDate, false);
            }
        };
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a new dialog on each tap, seeded from myCalendar's current year, month
                // and day.
                new DatePickerDialog(getContext(), date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // set OnItemClickListener
        ListView list = view.findViewById(R.id.livetickerTableView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // prevent accidental double tap
                long currentClickTime = System.currentTimeMillis();
                // A tap within CLICK_TIME_INTERVAL of the previous tap is ignored but still resets
                // the timer. Rapid repeated taps therefore stay ignored until the user pauses for
                // the full interval.
                if ((currentClickTime - lastClickTime) < DSPApplication.CLICK_TIME_INTERVAL) {
                    lastClickTime = currentClickTime;
                    return;
                }
                lastClickTime = currentClickTime;

                // Rows can be section headers, text rows or ads; only entry rows that wrap a
                // Liveticker lead to navigation.
                Object item = list.getAdapter().getItem(position);
                if (item instanceof DSPBaseAdapterEntryItem) {
                    // get the clicked liveticker
                    DSPBaseAdapterEntryItem baseAdapterEntryItem = (DSPBaseAdapterEntryItem) item;
                    if (baseAdapterEntryItem.getData() instanceof Liveticker) {
                        Liveticker liveticker = (Liveticker) baseAdapterEntryItem.getData();
                        if (liveticker != null) {

                            // collect analytics
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                            // Logs a select-content event keyed by the ticker id before
                            // navigating; the empty-string prefix turns the id into a String.
                            if (mFirebaseAnalytics != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + liveticker.getIdString());
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "" + liveticker.getIdString());
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Liveticker");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            }

                            // if a match id exists, show the DSPArticleActivity, otherwise open the liveticker page via DSPMainActivity
                            if (liveticker.getFkMatch() != null) {
                                // Tickers linked to a match open the article screen and ask it to
                                // jump to its Liveticker sub-view.
                                Intent intent = new Intent(getActivity(), DSPArticleActivity.class);
                                intent.putExtra("match_id", "" + liveticker.getFkMatch());
                                intent.putExtra("jump_to_subview", "Liveticker");
                                getActivity().startActivity(intent);
                            }
                            else {
                                // Without a match id, the main activity is asked to open the web
                                // ticker page, built from the base URL and the ticker id.
                                Intent intent = new Intent(getActivity(), DSPMainActivity.class);
                                intent.putExtra("url_to_open", Helper.getBaseURL(getContext()) + "mobile/liveticker.page?id=" + liveticker.getId());
                                getActivity().startActivity(intent);
                            }

                        }
                    }
                }
            }
        });

        // initialize SwipeRefreshLayout and add onRefresh listener
        swipeRefreshLayout = view.findViewById(R.id.swiperefreshLiveticker);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Clears the stored scroll position before a swipe fetch, so the rebuilt list
                    // starts at the top instead of jumping back to the position saved on pause.
                    if (selectedDate != null) {
                        storeScrollPosition(-1, -1);
                        requestLiveTickers(selectedDate, true);
                    }
                    else {
                        // With no date to load, the spinner is turned off right away so it does
                        // not keep spinning.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }

        // return fragment view
        return view;
    }

    /**
     * Saves the list position under fixed keys in the shared "SharedPreferences" file; -1 for both
     * values means "no saved position". Nothing is written when the activity is gone or finishing,
     * and commit writes synchronously.
     */
    private void storeScrollPosition(int index, int top) {
        if (getActivity() != null && getActivity().getApplicationContext() != null && !getActivity().isFinishing()) {
            SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("LIVETICKER_LISTVIEW_INDEX", index);
            edit.putInt("LIVETICKER_LISTVIEW_TOP", top);
            edit.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // if the SwipeRefreshLayout is visible, abort the refresh, since the new activity is not the activity on which we wanted to refresh content
        if (swipeRefreshLayout != null) {
            // Stops any running spinner; a late response would also reset it, but the fragment may
            // no longer be shown.
            swipeRefreshLayout.setRefreshing(false);
        }

        ListView listView = view.findViewById(R.id.livetickerTableView);
        // The adapter index of the first visible row, plus the pixel offset of its top edge below
        // the list padding, lets setSelectionFromTop restore the exact scroll position later.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // An empty list has no child at index 0, so the offset falls back to 0.
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // store index and top position in shared preferences
        storeScrollPosition(index, top);
    }

    @Override
    public void onResume() {
        super.onResume();

        // prevent accidental double tap
        lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;

        if (selectedDate == null) {
            selectedDate = new Date();
        }
        // Runs on every resume; the throttle in requestLiveTickers decides whether the server is
        // actually called.
        requestLiveTickers(selectedDate, false);
    }

    /**
     * Caches the child views of one match_row_layout row, so recycled rows skip repeated
     * findViewById lookups.
     */
    static class ViewHolder {
        private TextView topLeft;
        private TextView topRight;
        private TextView teamHomeName;
        private TextView teamAwayName;
        private TextView result;
        private ImageView homeIcon;
        private ImageView guestIcon;
    }

    private void createListView(List<DSPBaseAdapterItem> listViewItems) {
        // Ads are inserted only above API level 19 and while the fragment is attached.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && getActivity() != null && getResources() != null) {
            // With fewer than 8 items the first ad goes at the end; otherwise it is inserted at
            // index 8. The empty-result list has 6 items, so the ad is appended as the seventh.
            // With 20 items it lands at index 8, the list becomes 21 long, and the check below
            // appends a second ad.
            if (listViewItems.size() < 2) {
                listViewItems.add(new DSPBaseAdapterAdTechItem(moMRec_1_Ad));
            }
            else if (listViewItems.size() > 1 && listViewItems.size() < 8) {
                listViewItems.add(new DSPBaseAdapterAdTechItem(moMRec_1_Ad));
            }
            else {
                listViewItems.add(8, new DSPBaseAdapterAdTechItem(moMRec_1_Ad));
            }

            // display a second ad at the end whenever there are 14 or more entries
            if (listViewItems.size() >= 14) {
                // Appending at index size() is the same as add at the end; the count checked here
                // already includes the first ad.
                listViewItems.add(listViewItems.size(), new DSPBaseAdapterAdTechItem(moMRec_2_Ad));
            }
        }

        // create the adapter
        if (getActivity() != null && !getActivity().isFinishing()) {
            // A new adapter is built for every refresh rather than updating an existing one.
            LivetickerTableAdapter adapter = new LivetickerTableAdapter(getActivity(), listViewItems);
            adapter.notifyDataSetChanged();

            ListView listView = view.findViewById(R.id.livetickerTableView);

            listView.setAdapter(adapter);
            listView.requestLayout();

            // scroll to the saved scroll position if defined
            SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            int listViewIndex = prefs.getInt("LIVETICKER_LISTVIEW_INDEX", -1);
            int listViewTop = prefs.getInt("LIVETICKER_LISTVIEW_TOP", -1);
            // Restores the position saved in onPause unless it was cleared to -1 by a swipe
            // refresh or never saved.
            if (listViewIndex != -1 && listViewTop != -1) {
                listView.setSelectionFromTop(listViewIndex, listViewTop);
            }
        }
    }

    /**
     * Turns Liveticker entry items into match rows; DSPBaseAdapter calls the overridden hooks for
     * sections and entries.
     */
    public class LivetickerTableAdapter extends DSPBaseAdapter {

        /**
         * Short day-month and time format for the kickoff, followed by " Uhr" in getEntryView.
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM. HH:mm");

        public LivetickerTableAdapter(Activity _activity, List<DSPBaseAdapterItem> _items){
            super(_activity, _items);
        }

        @Override
        protected String getSectionTitle(DSPBaseAdapterItem item) {
            // Assumes every item passed here is a DSPBaseAdapterSectionHeaderItem; any other type
            // throws ClassCastException.
            return ((DSPBaseAdapterSectionHeaderItem)item).getTitle();
        }

        @Override
        protected View getEntryView(LayoutInflater _inflater, View convertView, ViewGroup parent, DSPBaseAdapterItem item) {
            // Returns null for items that are not Liveticker entries, so the base adapter decides
            // what happens to such rows.
            if (!(item instanceof DSPBaseAdapterEntryItem)) { return null; }
            if (!(((DSPBaseAdapterEntryItem)item).getData() instanceof Liveticker)) { return null; }

            ViewHolder holder;
            // Inflates and tags a new row only when no recycled view is offered; otherwise the
            // holder stored in the tag is reused.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.match_row_layout, parent, false);
                holder = new ViewHolder();
                holder.teamHomeName = convertView.findViewById(R.id.teamHomeName);
                holder.teamAwayName = convertView.findViewById(R.id.teamGuestName);
                holder.topLeft = convertView.findViewById(R.id.row_1_left);
                holder.topRight = convertView.findViewById(R.id.row_1_right);
                holder.result = convertView.findViewById(R.id.result);
                holder.homeIcon = convertView.findViewById(R.id.teamHomeicon);
                holder.guestIcon = convertView.findViewById(R.id.teamGuestIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Liveticker liveticker = (Liveticker) ((DSPBaseAdapterEntryItem)item).getData();

            DSPApplication dspApp = null;
            DSPMatch currentMatch = null;
            String tournamentName = null;
            // Match details and tournament names come from the application's in-memory caches,
            // keyed by the match id as a string. Without a match id both stay null, and the row
            // falls back to the ticker's own data.
            if (liveticker.getFkMatch() != null && getActivity() != null) {
                dspApp = (DSPApplication) getActivity().getApplication();
                if (dspApp != null) {
                    currentMatch = dspApp.getCurrentMatch("" + liveticker.getFkMatch());
                    tournamentName = dspApp.matchTournamentNames.get("" + liveticker.getFkMatch());
                }
            }

            holder.teamHomeName.setText(liveticker.getTeamHome());
            holder.teamAwayName.setText(liveticker.getTeamGuest());
            holder.topLeft.setText(timeFormat.format(liveticker.getDate()) + " Uhr");
            // Running tickers show the score in red; all others show it in black.
            if (liveticker.isRunning()){
                holder.result.setTextColor(Color.RED);
            }
            else {
                holder.result.setTextColor(Color.BLACK);
            }

            // set league text (top right)
            if (Helper.isValid(liveticker.getLeagueName())) {
                holder.topRight.setText(liveticker.getLeagueName());
            }
            else {
                holder.topRight.setText("");
            }
            // replace league name with tournament name if tournament
            if (DSPLeague.TOURNAMENT.equals(liveticker.getFkLeague()) && !Helper.isEmpty(tournamentName)) {
                holder.topRight.setText(tournamentName);
            }

            // result or "-:-"
            if (currentMatch != null && currentMatch.getResultCode() != null && currentMatch.getResultCode() < 0) {
                holder.result.setText(Helper.getResultCodeText(currentMatch.getResultCode()));
            }
            else if (Helper.isValid(liveticker.getGoalsHome()) && Helper.isValid(liveticker.getGoalsGuest())) {
                // Goals are shown only once the kickoff time is in the past and both goal values
                // are valid; a future or undated ticker shows "- : -".
                if (liveticker.getDate() != null && new Date().after(liveticker.getDate()) && liveticker.isRunning()) {
                    // result
                    holder.result.setText(liveticker.getGoalsHome() + " : " + liveticker.getGoalsGuest() );
                }
                else if (liveticker.getDate() != null && new Date().after(liveticker.getDate()) && !liveticker.isRunning()) {
                    // result
                    holder.result.setText(liveticker.getGoalsHome() + " : " + liveticker.getGoalsGuest() );
                }
                else {
                    // default
                    holder.result.setText("- : -");
                }
            }
            else {
                // default
                holder.result.setText("- : -");
            }

            // add club logos
            String url = Helper.getBaseURL(getContext()) + "files/TL_" + liveticker.getFkTeamHome() + "_thumbnail";
            if (url != null && !"".equals(url.trim())) {
                Glide.with(DSPLiveTickerFragment.this).load(url).into(holder.homeIcon);
            }
            url = Helper.getBaseURL(getContext()) + "files/TL_" + liveticker.getFkTeamGuest() + "_thumbnail";
            if (url != null && !"".equals(url.trim())) {
                Glide.with(DSPLiveTickerFragment.this).load(url).into(holder.guestIcon);
            }

            return  convertView;
        }

    }

    /**
     * Orders today's tickers by several keys, each used only when both values are present and
     * differ. The keys are the ticker sort order ascending, then sports type and team type
     * descending, then league hierarchy order ascending, then league name alphabetically, then
     * running before not running, and finally Liveticker's natural order.
     */
    class LivetickerRunningComparator implements Comparator<Liveticker> {
        DSPApplication dspApp;

        LivetickerRunningComparator(DSPApplication _dspApp) {
            dspApp = _dspApp;
        }

        @Override
        public int compare(Liveticker lt1, Liveticker lt2) {
            // A null on either side counts as equal, so nulls stay where the sort places them.
            if (lt1 == null || lt2 == null) { return 0; }

            // first sort by liveticker sort order (this might not be set)
            if (lt1.getLivetickerSortOrder() != null && lt2.getLivetickerSortOrder() != null &&
                    !lt1.getLivetickerSortOrder().equals(lt2.getLivetickerSortOrder())) {
                return lt1.getLivetickerSortOrder().compareTo(lt2.getLivetickerSortOrder());
            }

            if (dspApp != null) {
                DSPLeagueDetailsData lt1_co = dspApp.leagues.get("" + lt1.getFkLeague());
                DSPLeagueDetailsData lt2_co = dspApp.leagues.get("" + lt2.getFkLeague());

                // sort by sports type
                if (lt1_co != null && lt1_co.getSportsType() != null && lt2_co != null && lt2_co.getSportsType() != null &&
                        !lt2_co.getSportsType().equals(lt1_co.getSportsType())) {
                    // The operands are swapped, so a larger sports type value sorts first.
                    return lt2_co.getSportsType().compareTo(lt1_co.getSportsType());
                }

                // sort by team type
                if (lt1_co != null && lt1_co.getFkTeamType() != null && lt2_co != null && lt2_co.getFkTeamType() != null &&
                        !lt2_co.getFkTeamType().equals(lt1_co.getFkTeamType())) {
                    // Operands are swapped here as well, so a larger team type id comes first.
                    return lt2_co.getFkTeamType().compareTo(lt1_co.getFkTeamType());
                }

                // sort by league hierarchy
                if (lt1_co != null && lt2_co != null) {
                    DSPLeagueHierarchy lt1_lh = lt1_co.getLeague_hierarchy();
                    DSPLeagueHierarchy lt2_lh = lt2_co.getLeague_hierarchy();

                    if (lt1_lh != null && lt1_lh.getSortOrder() != null && lt2_lh != null && lt2_lh.getSortOrder() != null &&
                            !lt2_lh.getSortOrder().equals(lt1_lh.getSortOrder())) {
                        // Hierarchy sort order is ascending, unlike the two league-detail keys
                        // above.
                        return lt1_lh.getSortOrder().compareTo(lt2_lh.getSortOrder());
                    }
                }
            }

            // second sort by just liveticker.getLeagueName() (String) means that custom leagues are sorted alphabetically
            if (lt1.getLeagueName() != null && lt2.getLeagueName() != null && !lt2.getLeagueName().equals(lt1.getLeagueName())) {
                return lt1.getLeagueName().compareTo(lt2.getLeagueName());
            }

            // third sort by running status
            if (lt2.isRunning() && !lt1.isRunning()) return 1;
            if (lt1.isRunning() && !lt2.isRunning()) return -1;

            return lt1.compareTo(lt2);
        }
    }

    /**
     * Splits the livetickers into today, upcoming and past ones and fills the list view.
     */
    private void process(JSONArray response, Date requestDate) {
        try {
            // A null or empty response skips parsing and builds the same three sections, each with
            // only its "none" text row.
            if (response != null && response.length() > 0) {

                List<Liveticker> todayLivetickers = new ArrayList<>();
                List<Liveticker> oldLivetickers = new ArrayList<>();
                List<Liveticker> upcomingLivetickers = new ArrayList<>();

                // For-Schleife um alle JSONObjects einzu lesen
                for (int i = 0; i < response.length(); i++) {

                    // use Liveticker.create(JSONObject) to create new Liveticker to avoid errors
                    Liveticker temp = Liveticker.create(response.getJSONObject(i));
                    if (temp != null) {
                        // Sortieren in "aktuelle", "kommende" und "alte Liveticker"
                        if (Helper.sameDay(temp.getDate(), requestDate)) {
                            todayLivetickers.add(temp);
                        }
                        else if (Helper.afterDay(temp.getDate(), requestDate)) {
                            upcomingLivetickers.add(temp);
                        }
                        else if (Helper.beforeDay(temp.getDate(), requestDate)) {
                            oldLivetickers.add(temp);
                        }
                    }
                }

                // Liveticker sortieren
                if (getActivity() != null && !getActivity().isFinishing() && getActivity().getApplication() != null) {
                    // The multi-key comparator needs the application's league data, so it is used
                    // only when the activity is attached. Otherwise today's tickers fall back to
                    // their natural order.
                    Collections.sort(todayLivetickers, new LivetickerRunningComparator((DSPApplication) getActivity().getApplication()));
                }
                else {
                    Collections.sort(todayLivetickers);
                }
                Collections.sort(upcomingLivetickers);
                Collections.sort(oldLivetickers);
                // Past tickers are sorted in natural order and then reversed, so the most recent
                // past ticker comes first.
                Collections.reverse(oldLivetickers);


                List<DSPBaseAdapterItem> items = new ArrayList<>();

                // Section headers and their "none" rows use fixed negative ids -1 to -6, one per
                // row type and position, so they cannot clash with ticker entries.
                items.add(new DSPBaseAdapterSectionHeaderItem("Aktuelle LIVE-Ticker", -1, false));
                if (todayLivetickers.size() > 0){
                    for (int i = 0; i<todayLivetickers.size(); i++){
                        Liveticker temp = todayLivetickers.get(i);
                        items.add(new DSPBaseAdapterEntryItem(temp));
                    }
                }
                else{
                    DSPBaseAdapterTextRowItem dspBaseAdapterTextRowItem = new DSPBaseAdapterTextRowItem("Keine aktuellen LIVE-Ticker", -2);
                    items.add(dspBaseAdapterTextRowItem);
                }

                items.add(new DSPBaseAdapterSectionHeaderItem("LIVE-Ticker der nächsten Tage", -3, false));
                if (upcomingLivetickers.size() > 0){
                    for (int i = 0; i<upcomingLivetickers.size(); i++){
                        Liveticker temp = upcomingLivetickers.get(i);
                        items.add(new DSPBaseAdapterEntryItem(temp));
                    }
                }
                else{
                    DSPBaseAdapterTextRowItem dspBaseAdapterTextRowItem = new DSPBaseAdapterTextRowItem("Keine LIVE-Ticker in den nächsten Tagen", -4);
                    items.add(dspBaseAdapterTextRowItem);
                }

                items.add(new DSPBaseAdapterSectionHeaderItem("LIVE-Ticker der letzten Woche", -5, false));
                if (oldLivetickers.size() > 0){
                    for (int i = 0; i<oldLivetickers.size(); i++){
                        Liveticker temp = oldLivetickers.get(i);
                        items.add(new DSPBaseAdapterEntryItem(temp));
                    }
                }
                else{
                    DSPBaseAdapterTextRowItem dspBaseAdapterTextRowItem = new DSPBaseAdapterTextRowItem("Keine LIVE-Ticker in der letzten Woche", -6);
                    items.add(dspBaseAdapterTextRowItem);
                }

                // create and fill the ListView layout
                createListView(items);

            } else {
                List<DSPBaseAdapterItem> items = new ArrayList<>();
                items.add(new DSPBaseAdapterSectionHeaderItem("Aktuelle LIVE-Ticker", -1, false));
                DSPBaseAdapterTextRowItem tempItem = new DSPBaseAdapterTextRowItem("Keine aktuellen LIVE-Ticker", -2);
                items.add(tempItem);
                items.add(new DSPBaseAdapterSectionHeaderItem("LIVE-Ticker der nächsten Tage", -3, false));
                tempItem = new DSPBaseAdapterTextRowItem("Keine LIVE-Ticker in den nächsten Tagen", -4);
                items.add(tempItem);
                items.add(new DSPBaseAdapterSectionHeaderItem("LIVE-Ticker der letzten Woche", -5, false));
                tempItem = new DSPBaseAdapterTextRowItem("Keine LIVE-Ticker in der letzten Woche", -6);
                items.add(tempItem);
                createListView(items);
            }
        } catch (JSONException e) {
            // A JSON error on any entry aborts the whole pass and is only logged, so the list
            // keeps what it showed before.
            Log.d("DSPLiveTickerFragment", e.toString());
        }
    }

    private void requestLiveTickers(final Date requestDate, boolean calledFromSwipe) {
        // The selected paper id from shared preferences is part of the URL twice; without one,
        // nothing is loaded.
        String paper = getActivity().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE)
                .getString("SP_KEY_SELECTED_PAPER", "");

        // gehe nur weiter wenn ein Kreis gefunden wurde
        if (paper != null && !"".equals(paper.trim())) {
            // The day is formatted as year-month-day and is both the URL path segment and the key
            // for the cached response and fetch timestamp. The trailing -7 and 14 are fixed path
            // segments sent with every request.
            final String dateParameter = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(requestDate);
            final String url = API.API_1_0 + paper + "/liveticker/" + paper + "/" + dateParameter + "/-7/14";

            DSPApplication dspApp = null;
            if (getActivity() != null) {
                dspApp = (DSPApplication) getActivity().getApplication();
            }

            // first try to load from cache and process if a request already exists
            Object existingLivetickerRequest = null;
            if (dspApp != null) {
                existingLivetickerRequest = dspApp.getLivetickerRequestValue(dateParameter);
                // A cached response for this day is shown at once, before deciding whether to
                // contact the server.
                if (existingLivetickerRequest != null && existingLivetickerRequest instanceof JSONArray) {
                    process((JSONArray) existingLivetickerRequest, requestDate);
                }
            }

            // and second check if there's a need to fetch from the server
            if (existingLivetickerRequest != null) {

                Long latestFetch = null;
                if (dspApp != null) {
                    latestFetch = dspApp.lastLivetickerFetches.get(dateParameter);
                }

                if (latestFetch != null) {
                    Long elapsed = System.currentTimeMillis() - latestFetch;

                    boolean abortRequest = false;
                    // Picks the throttle window. A swipe 10 seconds after the last fetch gives
                    // elapsed 10000 < 30000 and is aborted. A non-swipe request for today 3
                    // minutes later gives 180000 ≥ 120000 and goes ahead. Another day needs 15
                    // minutes to pass.
                    if (calledFromSwipe) {
                        if (elapsed < SWIPE_INTERVAL) { abortRequest = true; }
                    }
                    else {
                        if (Helper.isSameDay(requestDate, new Date())) {
                            if (elapsed < TODAY_INTERVAL) { abortRequest = true; }
                        }
                        else {
                            if (elapsed < INTERVAL) { abortRequest = true; }
                        }
                    }

                    if (abortRequest) {
                        // for the beauty of it
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        return;
                    }
                }
            }

            // The spinner or toast appears only while this fragment is visible to the user.
            if (getUserVisibleHint()) { // prevent the swipe refresh progress from being displayed on all fragments after a to-or-from-swipe state
                // show progress
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(true);
                }
                // if the swipe refresh layout doesn't exist yet, maybe the fragment hasn't been initialized yet
                // in this case, fall back to showing a simple toast
                else {
                    Toast toast = Toast.makeText(dspApp, "Aktualisiere Liveticker...", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            // next section: request
            DSPJsonArrayRequest jsonObjReq = new DSPJsonArrayRequest(
                    Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // hide progress
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }

                            if (getActivity() != null) {
                                final DSPApplication dspApp = (DSPApplication) getActivity().getApplication();
                                if (dspApp != null) {
                                    // save fetch timestamp
                                    dspApp.lastLivetickerFetches.put(dateParameter, System.currentTimeMillis());

                                    // save request to DSPApplication and persist it
                                    dspApp.putLivetickerRequestValue(dateParameter, response);
                                    new SaveLivetickerRequestTask(dspApp, dateParameter).execute(response);
                                }
                            }

                            // Processing runs even when the activity is gone; process and
                            // createListView check for a finishing activity themselves.
                            process(response, requestDate);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // hide progress
                            if (swipeRefreshLayout != null) {
                                // Errors only stop the spinner; the list keeps showing whatever
                                // was rendered from the cache.
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }
            );
            // Queued on the app's shared Volley queue; both callbacks run after this method
            // returns.
            RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(jsonObjReq);
        }
    }
}
