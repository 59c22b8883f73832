/*
 * Shows a league's top scorers with name, team, goal count, player photo and team logo. The
 * constructor sorts the caller's list in place, from most goals to fewest, before any row is
 * bound. Tapping a row builds a mobile player page URL from the player id and, when present, the
 * team id, and passes it to DSPMainActivity as "url_to_open". As in the other row adapters, a
 * shared lastClickTime drops taps that follow too closely on any row.
 */
package de.melbetia.app.league;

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
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPLeagueTopscorer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LeagueTopscorersAdaper extends RecyclerView.Adapter<LeagueTopscorersAdaper.MyViewHolder> {

    /**
     * When the last click happened - used to avoid double clicks
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;

    /**
     * Only used to start the player page. Without it, clicks are ignored.
     */
    private DSPBaseActivity activity;
    private RecyclerView recyclerView;
    private Context mContext;
    private List<DSPLeagueTopscorer> topscorers;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView playerFirstName, playerLastName, playerGoals, playerAssists, teamName;
        public ImageView playerPicture, teamLogo;

        public MyViewHolder(View view) {
            super(view);
            playerFirstName = view.findViewById(R.id.player_firstname);
            playerLastName = view.findViewById(R.id.player_lastname);
            playerGoals = view.findViewById(R.id.player_goals);
            playerAssists = view.findViewById(R.id.player_assists);
            playerPicture = view.findViewById(R.id.player_picture);
            teamLogo = view.findViewById(R.id.team_logo);
            teamName = view.findViewById(R.id.team_name);
        }
    }


    /**
     * The sort changes the list the caller passed in, not a copy.
     */
    public LeagueTopscorersAdaper(Context mContext, List<DSPLeagueTopscorer> topscorers, RecyclerView recyclerView, DSPBaseActivity activity) {
        this.mContext = mContext;
        this.topscorers = topscorers;
        this.activity = activity;
        // Collections.sort is stable, so players with equal goal counts keep their incoming order.
        Collections.sort(this.topscorers, new Comparator<DSPLeagueTopscorer>() {
            @Override
            public int compare(DSPLeagueTopscorer o1, DSPLeagueTopscorer o2) {
                // A missing goal count sorts as zero, placing such players after everyone who
                // scored.
                int goals1 = o1.getGoals() != null ? o1.getGoals() : 0;
                int goals2 = o2.getGoals() != null ? o2.getGoals() : 0;
                // Descending order: o1 with 3 goals and o2 with 5 gives 2, so o2 comes first.
                return goals2 - goals1;
            }
        });
        this.recyclerView = recyclerView;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.league_topscorerer_row, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p_currentview) {
                // Disable double click
                long currentClickTime = System.currentTimeMillis();
                // Each too-early tap pushes lastClickTime forward, extending the block while taps
                // continue.
                if (currentClickTime - lastClickTime < DSPApplication.CLICK_TIME_INTERVAL){
                    lastClickTime = currentClickTime;
                    return;
                }
                lastClickTime = currentClickTime;

                // Get item position
                int itemPosition = recyclerView.getChildLayoutPosition(p_currentview);
                // This guards against -1 or stale positions and against a missing activity.
                if (itemPosition < 0 || itemPosition >= topscorers.size() || activity == null){
                    return;
                }

                DSPLeagueTopscorer clickedElement = topscorers.get(itemPosition);
                // An entry without a player has no id to link to, so its tap does nothing.
                if (clickedElement.getPlayer() == null) {
                    return;
                }

                Intent detailIntent = new Intent(activity, DSPMainActivity.class);
                // With player id 42 and team 7, the result is the base URL followed by
                // "mobile/spieler.page?id=42&teamId=7". Without a team, the teamId parameter is
                // left off.
                String target_url = Helper.getBaseURL(mContext) + "mobile/spieler.page?id=" + clickedElement.getPlayer().getId();
                if (clickedElement.getFkTeam() != null){
                    target_url = target_url + "&teamId="+clickedElement.getFkTeam();
                }
                detailIntent.putExtra("url_to_open", target_url);
                activity.startActivity(detailIntent);
            }
        });

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final DSPLeagueTopscorer topscorerer = topscorers.get(position);
        // Binding reads the player and person without null checks, so every listed entry needs
        // both.
        holder.playerFirstName.setText(topscorerer.getPlayer().getPerson().getFirstName());
        holder.playerLastName.setText(topscorerer.getPlayer().getPerson().getLastName());
        holder.teamName.setText(topscorerer.getTeamName());
        if (topscorerer.getGoals() != null) {
            // The German label follows the count: 1 shows "1 Tor", while 0 or 3 show "0 Tore" or
            // "3 Tore". A null count shows empty text.
            holder.playerGoals.setText(topscorerer.getGoals() + ((topscorerer.getGoals() == 1) ? " Tor" : " Tore"));
        } else {
            holder.playerGoals.setText("");
        }

        // The local missing-photo drawable is loaded as a thumbnail request, so it shows while the
        // full-size player photo is still loading.
        Glide.with(mContext)
        .load(Helper.getBaseURL(mContext) + "files/" + "PP_" + topscorerer.getPlayer().getId() + "_full")
        .thumbnail(Glide.with(mContext).load(R.drawable.missing_photo_300))
        .into(holder.playerPicture);

        // The full-size team logo is loaded here, with no second URL tried on failure as the team
        // adapters do.
        Glide.with(mContext)
        .load(Helper.getBaseURL(mContext) + "files/" + "TL_" + topscorerer.getFkTeam() + "_full")
        .into(holder.teamLogo);


    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if (topscorers != null) {
            return topscorers.size();
        }
        return 0;
    }
}
