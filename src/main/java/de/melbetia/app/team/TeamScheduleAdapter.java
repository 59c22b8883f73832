/*
 * Lists a team's matches with date, matchday, both teams' logos and the score, and opens the match
 * in the article screen when a row is tapped. onBindViewHolder fills each row straight from the
 * schedule entry at the same index. The cup flag comes from the league map held by the
 * application, and the result color depends on which team the hosting DSPTeamActivity shows. The
 * click listener maps the tapped view back to its index through the RecyclerView and chooses which
 * tab of the article screen to open.
 */
package de.melbetia.app.team;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.article.DSPArticleActivity;
import de.melbetia.app.model.DSPLeagueData;
import de.melbetia.app.model.DSPMatchScheduleInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TeamScheduleAdapter extends RecyclerView.Adapter<TeamScheduleAdapter.MyViewHolder> {

    /**
     * mContext serves base URLs, resources and Glide. activity starts screens and serves the team
     * and league lookups. When activity is null, rows do not open on tap and cup leagues are
     * labeled as ordinary matchdays.
     */
    private Context mContext;
    private RecyclerView recyclerView;
    private List<DSPMatchScheduleInfo> schedule;
    private DSPBaseActivity activity;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView teamHomeName;
        public TextView teamAwayName;
        public TextView topLeft;
        public TextView topRight;
        public TextView result;
        public ImageView homeIcon;
        public ImageView guestIcon;

        public MyViewHolder(View view) {
            super(view);
            teamHomeName = view.findViewById(R.id.teamHomeName);
            teamAwayName = view.findViewById(R.id.teamGuestName);
            topLeft = view.findViewById(R.id.row_1_left);
            topRight = view.findViewById(R.id.row_1_right);
            result = view.findViewById(R.id.result);
            homeIcon = view.findViewById(R.id.teamHomeicon);
            guestIcon = view.findViewById(R.id.teamGuestIcon);
        }
    }

    public TeamScheduleAdapter(Context context, List<DSPMatchScheduleInfo> schedule, RecyclerView recyclerView, DSPBaseActivity activity) {
        this.mContext = context;
        this.schedule = schedule;
        this.recyclerView = recyclerView;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.match_schedule_layout, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positions outside the schedule are ignored, including NO_POSITION for a view
                // that is no longer in the layout.
                int position = recyclerView.getChildLayoutPosition(view);
                if (position >= 0 && position < schedule.size()) {
                    if(activity != null)
                    {
                        // open article
                        DSPMatchScheduleInfo item = schedule.get(position);
                        Intent articleIntent = new Intent(activity, DSPArticleActivity.class);
                        articleIntent.putExtra("match_id", ""+item.getId().toString() );
                        // A match with both scores opens on the Spielinfo tab, and a match still
                        // ahead of the current time opens on Vorschau. Any other match, such as a
                        // past one without a score, opens with no tab extra.
                        if(item.getGoalsHome() != null && item.getGoalsAway() != null){
                            articleIntent.putExtra("jump_to_subview", "Spielinfo");
                        }else
                        if(item.getMatchDate() != null && new Date().before(item.getMatchDate())) {
                            articleIntent.putExtra("jump_to_subview", "Vorschau");
                        }
                        activity.startActivity(articleIntent);
                    }
                }
            }
        });

        return new MyViewHolder(itemView);
    }

    /**
     * The German locale gives German weekday abbreviations. The pattern writes weekday, date and
     * time followed by the word Uhr, and one instance serves every row.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("EEE',' dd.MM.yyyy HH:mm 'Uhr'", Locale.GERMANY);

    @Override
    public void onBindViewHolder(final MyViewHolder viewHolder, int position) {

        final DSPMatchScheduleInfo info = schedule.get(position);

        viewHolder.teamHomeName.setText(info.getTeamHome());
        viewHolder.teamAwayName.setText(info.getTeamAway());
        // The league is looked up by its id as a string key in the application's league map. A cup
        // league labels the matchday as a round, so 3 gives 3. Runde; otherwise it gives 3.
        // Spieltag.
        if(info.getMatchDay() != null){
            boolean isKO = false;
            if(info.getFkLeague() != null && activity != null && activity.getApplication() instanceof DSPApplication ) {
                DSPLeagueData league = ((DSPApplication)activity.getApplication()).leagues.get(info.getFkLeague().toString());
                if(league != null && league.getCup() != null && league.getCup()) {
                    isKO = true;
                }
            }
            if(isKO) {
                viewHolder.topRight.setText(info.getMatchDay() + ". Runde");
            }else {
                viewHolder.topRight.setText(info.getMatchDay() + ". Spieltag");
            }
        }else {
            viewHolder.topRight.setText("");
        }
        if(info.getMatchDate() != null) {
            viewHolder.topLeft.setText(dateFormat.format(info.getMatchDate()));
        }else{
            viewHolder.topLeft.setText("");
        }
        // A negative result code takes precedence over any score and shows Helper's text for that
        // code. Otherwise both goal counts give, for example, 2 : 1, and a missing goal count
        // gives - : -.
        if(info.getResultCode() != null && info.getResultCode() < 0) {
            viewHolder.result.setText(Helper.getResultCodeText(info.getResultCode()));
        }else
        if(info.getGoalsHome() != null && info.getGoalsAway() != null){
            viewHolder.result.setText( info.getGoalsHome() + " : " + info.getGoalsAway());
        }else{
            viewHolder.result.setText("- : -");
        }

        // Team logos are fetched by team id as thumbnail files under the base URL, and Glide loads
        // them into the row's icons with the adapter's context.
        String icon_url_home = Helper.getBaseURL(mContext) + "files/TL_" + info.getFkTeam_home() + "_thumbnail";
        if(icon_url_home != null && !"".equals(icon_url_home.trim())) {
            Glide.with(mContext).load(icon_url_home).into(viewHolder.homeIcon);
        }

        String icon_url_away = Helper.getBaseURL(mContext) + "files/TL_" + info.getFkTeam_away() + "_thumbnail";
        if(icon_url_away != null && !"".equals(icon_url_away.trim())) {
            Glide.with(mContext).load(icon_url_away).into(viewHolder.guestIcon);
        }

        // Results are colored only on a team screen with a known score, from that team's point of
        // view: green for a win, red for a loss, black for a draw, a negative result code and any
        // other row.
        viewHolder.result.setTextColor(mContext.getResources().getColor(R.color.black));
        if(activity instanceof DSPTeamActivity) {
            if(info.getGoalsHome() != null && info.getGoalsAway() != null) {
                DSPTeamActivity teamActivity = (DSPTeamActivity) activity;
                if (info.getResultCode() != null && info.getResultCode() < 0) {
                    viewHolder.result.setTextColor(activity.getResources().getColor(R.color.black));
                } else if(teamActivity.getFkTeam() != null) {
                    // Any team that is not the home team is treated as the away team. For example,
                    // with 1 : 3 and the shown team playing away, 1 < 3 colors the score green.
                    if (teamActivity.getFkTeam().equals(info.getFkTeam_home()) ) {
                        if (info.getGoalsHome() > info.getGoalsAway()) {
                            viewHolder.result.setTextColor(activity.getResources().getColor(R.color.green));
                        } else
                        if (info.getGoalsHome() < info.getGoalsAway()) {
                            viewHolder.result.setTextColor(activity.getResources().getColor(R.color.red));
                        } else {
                            viewHolder.result.setTextColor(activity.getResources().getColor(R.color.black));
                        }
                    } else {
                        if (info.getGoalsHome() < info.getGoalsAway()) {
                            viewHolder.result.setTextColor(activity.getResources().getColor(R.color.green));
                        } else
                        if (info.getGoalsHome() > info.getGoalsAway()) {
                            viewHolder.result.setTextColor(activity.getResources().getColor(R.color.red));
                        } else {
                            viewHolder.result.setTextColor(activity.getResources().getColor(R.color.black));
                        }
                    }
                }
            }
        }
    }

    /**
     * A null schedule gives an empty list.
     */
    @Override
    public int getItemCount() {
        if(schedule != null) {
            return schedule.size();
        }else{
            return 0;
        }
    }


}
