/*
 * Lists the teams of a league by logo and name, one row per DSPTablePlacement, and opens
 * DSPTeamActivity for the tapped team. Glide requests are tied to the passed Context rather than
 * to a fragment. A failed logo load from the files URL posts a second request to the team logo
 * block URL, and it is skipped if the row has been rebound. One shared lastClickTime drops taps
 * that come too soon after the previous tap on any row.
 */
package de.melbetia.app.league;

import android.content.Context;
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
import de.melbetia.app.team.DSPTeamActivity;

import java.util.List;

public class LeagueTeamsAdapter extends RecyclerView.Adapter<LeagueTeamsAdapter.MyViewHolder> {

    /**
     * When the last click happened - used to avoid double clicks
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;

    private DSPBaseActivity activity;
    /**
     * Needed to map a clicked view back to its adapter position.
     */
    private RecyclerView recyclerView;
    /**
     * Used for Glide requests, the base URL and the row drawable, while activity is used only to
     * start the team screen.
     */
    private Context mContext;
    private List<DSPTablePlacement> teams;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView teamIcon;
        public TextView teamName;

        public MyViewHolder(View view) {
            super(view);
            teamIcon = view.findViewById(R.id.table_team_icon);
            teamName = view.findViewById(R.id.table_team_name);
        }
    }


    /**
     * The list is kept by reference, and a null list gives zero rows.
     */
    public LeagueTeamsAdapter(Context mContext, List<DSPTablePlacement> teams, RecyclerView recyclerView, DSPBaseActivity activity) {
        this.mContext = mContext;
        this.teams = teams;
        this.recyclerView = recyclerView;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row uses the same layout whatever the sports type.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.league_teams_row_layout, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p_currentview) {
                // Disable double click
                long currentClickTime = System.currentTimeMillis();
                // Blocked taps also reset lastClickTime, so a burst of taps each closer together
                // than the interval yields only the first click.
                if (currentClickTime - lastClickTime < DSPApplication.CLICK_TIME_INTERVAL){
                    lastClickTime = currentClickTime;
                    return;
                }
                lastClickTime = currentClickTime;

                // Get item position
                int itemPosition = recyclerView.getChildLayoutPosition(p_currentview);
                // This drops -1 positions from views that are not laid out, positions beyond a
                // shrunken list, and taps when no activity was supplied.
                if (itemPosition < 0 || itemPosition >= teams.size() || activity == null){
                    return;
                }

                DSPTablePlacement clickedElement = teams.get(itemPosition);

                Intent detailIntent = new Intent(activity, DSPTeamActivity.class);
                // Concatenation passes the team key as text, as the team screen receives it under
                // "team_id".
                detailIntent.putExtra("team_id", "" + clickedElement.getFkTeam());
                activity.startActivity(detailIntent);
            }
        });

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // Unlike the standings adapter, no rank is shown, so list order only affects display
        // order.
        final DSPTablePlacement tablePlacement = teams.get(position);
        // This runs on the main thread during binding, so the fallback request is posted back
        // there.
        final Handler handler = new Handler(); // Posts the fallback logo load
        Glide.with(mContext)
                .load(Helper.getBaseURL(mContext) + "files/" + "TL_" + tablePlacement.getFkTeam().toString() + "_thumbnail")
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // This runs without checking activity state, so mContext must
                                // still be usable when the post executes. A row bound to another
                                // team meanwhile is left alone.
                                if (holder.getAdapterPosition() == position)
                                    Glide.with(mContext)
                                            .load(Helper.getBaseURL(mContext) + "blocks/team/logo.block?id="+tablePlacement.getFkTeam().toString() + "&type=thumbnail")
                                            .into(holder.teamIcon);
                            }
                        });
                        // Returning true stops Glide from handling the failure on the target
                        // itself, leaving the image to the posted fallback.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide place the successful drawable normally.
                        return false;
                    }
                }).into(holder.teamIcon);

        holder.teamName.setText(tablePlacement.getTeamName());

        // Alternating background colors
        if(position % 2 == 0){
            // Even positions are gray. Odd ones get the border drawable on API 21 and later and
            // white before that, and both branches overwrite the background left by a recycled
            // row.
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.itemView.setBackground(mContext.getDrawable(R.drawable.border_bottom));
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows.
        if (teams != null) {
            return teams.size();
        }
        return 0;
    }
}
