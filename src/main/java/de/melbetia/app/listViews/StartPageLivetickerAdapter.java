/*
 * Shows today's running or near-kickoff livetickers as rows on the start page. The constructor
 * reads the cached liveticker JSON array for today from the application, keeps entries inside a
 * time window around kickoff and sorts them once; nothing in this class changes the list
 * afterwards. onBindViewHolder fills each row from that list plus the application's stored match
 * and tournament names, puts a league header over a row when its league differs from the previous
 * row's, and loads team icons with Glide. A row tap is debounced through one shared timestamp,
 * logged to Firebase Analytics and passed to the activity's setMatch.
 */
package de.melbetia.app.listViews;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPLeague;
import de.melbetia.app.model.DSPLeagueDetailsData;
import de.melbetia.app.model.DSPLeagueHierarchy;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.Liveticker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class StartPageLivetickerAdapter extends RecyclerView.Adapter<StartPageLivetickerAdapter.MyViewHolder> {

    /**
     * Formats the kickoff time shown for matches that have not started yet, in the device's
     * default time zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private List<Liveticker> livetickers;
    /**
     * Builds today's key in yyyy-MM-dd form for the liveticker lookup, so only today's cached
     * entries are read.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
    private DSPApplication application;
    private DSPBaseActivity activity;
    /**
     * Starts one interval in the past so the very first tap is accepted; the field is shared by
     * every row, so the debounce covers the whole adapter, not each row.
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView leagueName, teamHome, teamGuest, result;
        public ImageView teamHomeIcon, teamGuestIcon;
        public View divider;
        public LinearLayout matchDataView;

        public MyViewHolder(View view) {
            super(view);
            leagueName = view.findViewById(R.id.leagueName);
            teamHome = view.findViewById(R.id.teamHome);
            teamGuest = view.findViewById(R.id.teamGuest);
            result = view.findViewById(R.id.livetickerResult);
            teamHomeIcon = view.findViewById(R.id.teamHomeIcon);
            teamGuestIcon = view.findViewById(R.id.teamGuestIcon);
            divider = view.findViewById(R.id.leagueDivider);
            matchDataView = view.findViewById(R.id.liveticker_match_row);
        }
    }


    /**
     * Without an application the list stays empty, so no row is ever bound; without an activity a
     * tap stops after the debounce step.
     */
    public StartPageLivetickerAdapter(DSPApplication application, DSPBaseActivity activity) {

        this.application = application;
        this.activity = activity;
        this.livetickers = new ArrayList<>();

        if (this.application != null) {
            Object data = application.getLivetickerRequestValue(this.dateFormat.format(new Date()));
            // The cached value may be any type; anything other than a JSONArray leaves the list
            // empty.
            if (data != null && data instanceof JSONArray) {

                JSONArray livetickerArray = (JSONArray)data;
                for (int i = 0; i < livetickerArray.length(); i++) {
                    try {
                        // A null result or any exception while reading entry i drops only that
                        // entry and the loop goes on.
                        Liveticker liveticker = Liveticker.create(livetickerArray.getJSONObject(i));
                        if (liveticker != null) {
                            // Keeps a ticker if it is flagged running or if now lies strictly
                            // between 30 minutes before and 135 minutes after its start; e.g.
                            // kickoff 15:00 is listed from 14:30 to 17:15 even when not running. A
                            // null date throws inside setTime and the catch drops the entry.
                            Calendar beforeMatch = Calendar.getInstance();
                            beforeMatch.setTime(liveticker.getDate());
                            beforeMatch.add(Calendar.MINUTE, -30);

                            Calendar afterMatch = Calendar.getInstance();
                            afterMatch.setTime(liveticker.getDate());
                            afterMatch.add(Calendar.MINUTE, 135);

                            if (liveticker.isRunning() ||
                                    (beforeMatch.getTime().before(new Date()) &&
                                            afterMatch.getTime().after(new Date()))) {
                                this.livetickers.add(liveticker);
                            }
                        }
                    } catch (Exception e) {}
                }

                // now sort livetickers
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    // List.sort needs API 24, so on older devices rows keep the JSON order. Keys
                    // in order: liveticker sort order ascending, sports type descending, team type
                    // descending, hierarchy sort order ascending, league name ascending, running
                    // before not running, start date ascending, then id. Each key decides only
                    // when both sides have a value and the values differ.
                    this.livetickers.sort(new Comparator<Liveticker>() {
                        @Override
                        public int compare(Liveticker o1, Liveticker o2) {
                            if (o1 != null && o2 != null) {

                                if (o1.getLivetickerSortOrder() != null && o2.getLivetickerSortOrder() != null &&
                                        !o1.getLivetickerSortOrder().equals(o2.getLivetickerSortOrder())) {
                                    return o1.getLivetickerSortOrder().compareTo(o2.getLivetickerSortOrder());
                                }

                                // League details are keyed by the league id as a string; a missing
                                // entry on either side skips the three league-based keys.
                                DSPLeagueDetailsData league1 = application.leagues.get("" + o1.getFkLeague());
                                DSPLeagueDetailsData league2 = application.leagues.get("" + o2.getFkLeague());

                                // sort sports types
                                if (league1 != null && league1.getSportsType() != null &&
                                        league2 != null && league2.getSportsType() != null &&
                                        !league2.getSportsType().equals(league1.getSportsType())) {
                                    return league2.getSportsType().compareTo(league1.getSportsType());
                                }

                                // sort team types
                                if (league1 != null && league1.getFkTeamType() != null &&
                                        league2 != null && league2.getFkTeamType() != null &&
                                        !league2.getFkTeamType().equals(league1.getFkTeamType())) {
                                    return league2.getFkTeamType().compareTo(league1.getFkTeamType());
                                }

                                // sort by league hierarchy order
                                if (league1 != null && league2 != null) {
                                    DSPLeagueHierarchy hierarchy1 = league1.getLeague_hierarchy();
                                    DSPLeagueHierarchy hierarchy2 = league2.getLeague_hierarchy();
                                    if (hierarchy1 != null && hierarchy1.getSortOrder() != null &&
                                            hierarchy2 != null && hierarchy2.getSortOrder() != null &&
                                            !hierarchy2.getSortOrder().equals(hierarchy1.getSortOrder())) {
                                        return hierarchy1.getSortOrder().compareTo(hierarchy2.getSortOrder());
                                    }
                                }

                                // sort by league
                                if (o1.getLeagueName() != null && o2.getLeagueName() != null && !o2.getLeagueName().equals(o1.getLeagueName())) {
                                    return o1.getLeagueName().compareTo(o2.getLeagueName());
                                }

                                // running livetickers first
                                if (o2.isRunning() != o1.isRunning()) {
                                    // A positive result puts o1 after o2, so when only o2 is
                                    // running it moves ahead.
                                    return o2.isRunning() == true ? 1 : -1;
                                }

                                // sort by date
                                if (!o2.getDate().equals(o1.getDate())) {
                                    return o1.getDate().compareTo(o2.getDate());
                                }

                                return o1.getId().compareTo(o2.getId());
                            }

                            // A null element compares equal to every other element.
                            return 0;
                        }
                    });
                }
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.startpage_liveticker_row_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        final Liveticker liveticker = livetickers.get(position);
        final String tournamentName;
        DSPMatch storedMatch = null;

        if (this.application != null) {
            // Stored match and tournament name are both keyed by the match id as a string and may
            // be null.
            storedMatch = this.application.getCurrentMatch(liveticker.getFkMatch().toString());
            tournamentName = this.application.matchTournamentNames.get(liveticker.getFkMatch().toString());
        } else {
            tournamentName = null;
        }

        holder.teamHome.setText(liveticker.getTeamHome());
        holder.teamGuest.setText(liveticker.getTeamGuest());

        // set MatchResult
        if (liveticker.isRunning()) {
            // Yellow marks a running match in the result field, whatever text ends up there.
            holder.result.setTextColor(Color.YELLOW);
        } else {
            holder.result.setTextColor(Color.WHITE);
        }

        // first check, if there is a match resultcode.
        // If so, use this result
        if (storedMatch != null && storedMatch.getResultCode() != null && storedMatch.getResultCode() < 0) {
            holder.result.setText(Helper.getResultCodeText(storedMatch.getResultCode()));
        }
        else if (liveticker.isRunning() == false && liveticker.getDate() != null && liveticker.getDate().after(new Date())) {
            holder.result.setText(timeFormat.format(liveticker.getDate()));
        }
        else if (Helper.isValid(liveticker.getGoalsHome()) && Helper.isValid(liveticker.getGoalsGuest())) {
            // Both branches print the same score; together they require a known start that lies in
            // the past.
            if (liveticker.getDate() != null && (new Date().after(liveticker.getDate())) && liveticker.isRunning()) {
                holder.result.setText(liveticker.getGoalsHome() + ":" + liveticker.getGoalsGuest());
            }
            else if (liveticker.getDate() != null && (new Date().after(liveticker.getDate())) && liveticker.isRunning() == false) {
                holder.result.setText(liveticker.getGoalsHome() + ":" + liveticker.getGoalsGuest());
            }
            else {
                holder.result.setText("-:-");
            }
        }
        else {
            holder.result.setText("-:-");
        }

        // set team icons
        String home_icon_url = Helper.getBaseURL(this.application) + "files/TL_" + liveticker.getFkTeamHome() + "_thumbnail";
        String guest_icon_url = Helper.getBaseURL(this.application) + "files/TL_" + liveticker.getFkTeamGuest() + "_thumbnail";

        // Glide is bound to the application context, so loads follow the application lifecycle,
        // not the activity's.
        Glide.with(this.application).load(home_icon_url).into(holder.teamHomeIcon);
        Glide.with(this.application).load(guest_icon_url).into(holder.teamGuestIcon);

        // set start divider and league name
        if (position == 0 && liveticker.getLeagueName() != null) {
            holder.divider.setVisibility(View.GONE);
            holder.leagueName.setVisibility(View.VISIBLE);
            holder.leagueName.setText(liveticker.getLeagueName().toUpperCase());

            // For tournament matches a stored, non-empty tournament name replaces the league name.
            if (DSPLeague.TOURNAMENT.equals(liveticker.getFkLeague()) && !Helper.isEmpty(tournamentName)) {
                holder.leagueName.setText(tournamentName.toUpperCase());
            }
        }
        else {
            if (position > 0) {
                // set league divider if league has changed
                Liveticker lastLiveticker = livetickers.get(position - 1);
                // A null league id on either side counts as a change of league.
                if (lastLiveticker.getFkLeague() != null && liveticker.getFkLeague() != null && lastLiveticker.getFkLeague().equals(liveticker.getFkLeague())) {
                    holder.divider.setVisibility(View.GONE);
                    holder.leagueName.setVisibility(View.GONE);

                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.leagueName.setVisibility(liveticker.getLeagueName() != null ? View.VISIBLE : View.GONE);
                    holder.leagueName.setText(liveticker.getLeagueName() != null ? liveticker.getLeagueName().toUpperCase() : "");

                    if (DSPLeague.TOURNAMENT.equals(liveticker.getFkLeague()) && !Helper.isEmpty(tournamentName)) {
                        holder.leagueName.setText(tournamentName.toUpperCase());
                    }
                }
            } else {
                // Reached only for the first row when it has no league name: neither header nor
                // divider is shown.
                holder.divider.setVisibility(View.GONE);
                holder.leagueName.setVisibility(View.GONE);
            }
        }

        // set onClick Listener
        holder.matchDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing anymore, if last click was within 2500 ms
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < DSPApplication.CLICK_TIME_INTERVAL) {
                    lastClickTime = currentTime;
                    return;
                } else {
                    lastClickTime = currentTime;
                }

                // do nothing in finishing activities
                if (activity != null && !activity.isFinishing()) {
                    // analytics event logging
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
                    if (analytics != null) {
                        Bundle bundle = new Bundle();
                        // Item id and name both carry the liveticker id string, with Liveticker as
                        // content type.
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + liveticker.getIdString());
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "" + liveticker.getIdString());
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Liveticker");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }

                    // open activity with new match ID
                    activity.setMatch(liveticker.getFkMatch() + "", "Liveticker");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return livetickers == null ? 0 : livetickers.size();
    }
}
