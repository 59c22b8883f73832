/*
 * Fills a league standings list in which each row shows rank, team logo, name, matches played,
 * goal difference and points for one DSPTablePlacement, and tapping a row opens DSPTeamActivity
 * for that team. The row layout is picked when a view holder is created, based on the league's
 * sports type. Logos load through Glide from a files URL first. When that fails, a second URL is
 * tried from a Runnable posted back to the binding thread, and it is skipped if the activity is
 * finishing or the row has been rebound. All rows share one lastClickTime, so quick taps on two
 * different rows also count as a double click.
 */
package de.melbetia.app.league;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPTablePlacement;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPLeagueData;
import de.melbetia.app.team.DSPTeamActivity;

import java.util.List;

public class LeagueTableAdapter extends RecyclerView.Adapter<LeagueTableAdapter.MyViewHolder> {

    /**
     * When the last click happened - used to avoid double clicks
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;

    private DSPBaseActivity activity;
    /**
     * Used only to turn a clicked row view back into its list position.
     */
    private RecyclerView recyclerView;
    private List<DSPTablePlacement> tablePlacements;
    /**
     * Glide requests are started with this fragment, so they follow the fragment's lifecycle
     * rather than the activity's.
     */
    private Fragment fragment;
    private DSPLeagueData league;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView placement;
        public ImageView teamIcon;
        public TextView teamName;
        public TextView matchCount;
        public TextView goalDiff;
        public TextView points;

        public MyViewHolder(View view) {
            super(view);
            placement = view.findViewById(R.id.table_team_placement);
            teamIcon = view.findViewById(R.id.table_team_icon);
            teamName = view.findViewById(R.id.table_team_name);
            matchCount = view.findViewById(R.id.table_team_matchcount);
            goalDiff = view.findViewById(R.id.table_team_goaldiff);
            points = view.findViewById(R.id.table_team_points);
        }
    }


    /**
     * The list is kept by reference, so a caller that changes it must notify the adapter before
     * the next layout.
     */
    public LeagueTableAdapter(Fragment fragment, List<DSPTablePlacement> tablePlacements, RecyclerView recyclerView, DSPBaseActivity context, DSPLeagueData league) {
        this.fragment = fragment;
        this.tablePlacements = tablePlacements;
        this.recyclerView = recyclerView;
        this.activity = context;
        this.league = league;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;

        // The literal is the receiver, so a null sports type falls through to the default layout.
        // Because the choice is made at creation time, every row of one league uses the same
        // layout.
        if ("Handball".equalsIgnoreCase(league.getSportsType())) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.league_table_row_layout_handball, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.league_table_row_layout, parent, false);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p_currentview) {
                // Disable double click
                long currentClickTime = System.currentTimeMillis();
                // A blocked tap also moves lastClickTime forward, so steady rapid tapping stays
                // blocked. If the interval were 500 ms, taps at 0, 400 and 800 ms would give one
                // click: the tap at 400 is dropped and resets the clock, and the tap at 800 comes
                // only 400 ms after it.
                if (currentClickTime - lastClickTime < DSPApplication.CLICK_TIME_INTERVAL) {
                    lastClickTime = currentClickTime;
                    return;
                }
                lastClickTime = currentClickTime;

                // Get item position
                int itemPosition = recyclerView.getChildLayoutPosition(p_currentview);
                // The position can be -1 for a view that is not laid out, or past the end if the
                // list shrank, so such taps are ignored instead of reading out of range.
                if (itemPosition < 0 || itemPosition >= tablePlacements.size() || activity == null) {
                    return;
                }

                DSPTablePlacement clickedElement = tablePlacements.get(itemPosition);

                Intent detailIntent = new Intent(activity, DSPTeamActivity.class);
                // The extra is always a String; concatenation turns the team key into text and a
                // null key into "null".
                detailIntent.putExtra("team_id", "" + clickedElement.getFkTeam());
                activity.startActivity(detailIntent);
            }
        });

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // The rank is derived from the position, so the list must already be in standings order.
        final DSPTablePlacement tablePlacement = tablePlacements.get(position);

        // Evaluated left to right, the int addition happens before the string concatenation:
        // position 4 shows "5", not "41".
        holder.placement.setText(position + 1 + "");

        // Created on the binding thread, which is the main thread, so the posted fallback also
        // runs there and may touch the ImageView.
        final Handler handler = new Handler(); // Posts the fallback logo load
        Glide.with(fragment)
                .load(Helper.getBaseURL(activity) + "files/" + "TL_" + tablePlacement.getFkTeam().toString() + "_thumbnail")
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The posted fallback may run after the screen has started
                                // closing or the row was bound to another team. It is skipped then.
                                if (activity != null && !activity.isFinishing() && holder.getAdapterPosition() == position) {
                                    Glide.with(fragment)
                                            .load(Helper.getBaseURL(activity) + "blocks/team/logo.block?id=" + tablePlacement.getFkTeam().toString() + "&type=thumbnail")
                                            .into(holder.teamIcon);
                                }
                            }
                        });
                        // The fallback is posted rather than started inside the failure callback
                        // itself.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded drawable into the ImageView as
                        // usual.
                        return false;
                    }
                }).into(holder.teamIcon);

        holder.teamName.setText(tablePlacement.getTeamName());
        // Matches played are won + lost + tied + revalued. For example, 10 + 3 + 2 + 1 gives "16".
        // The parentheses make the sum happen before the string conversion.
        holder.matchCount.setText((tablePlacement.getMatchesWon() + tablePlacement.getMatchesLost() + tablePlacement.getMatchesTide() + tablePlacement.getMatchesRevalued()) + "");

        holder.goalDiff.setText(tablePlacement.getGoalDiff() + "");
        holder.points.setText(tablePlacement.getPointsAsString() + "");

        // Alternating background colors
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            // Context.getDrawable(int) exists only from API 21, so older devices fall back to
            // plain white.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.itemView.setBackground(activity.getDrawable(R.drawable.border_bottom));
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty table instead of failing.
        if (tablePlacements != null) {
            return tablePlacements.size();
        }
        return 0;
    }
}
