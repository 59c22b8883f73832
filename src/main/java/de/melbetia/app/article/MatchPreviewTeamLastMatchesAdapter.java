/*
 * Binds one RecyclerView row per recent match of a team, showing kickoff time, league, both team
 * names, the score and both team logos. The score colour is judged from the side of fkTeam, the
 * team whose matches are listed: green for its wins, red for its losses and black otherwise. Logos
 * are loaded with Glide from a file path built from the team id. When that load fails, a listener
 * posts a second Glide request for a logo block URL, and that request only runs while the activity
 * is not finishing and the holder still shows the same row.
 */
package de.melbetia.app.article;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPMatchScheduleInfo;

import java.text.SimpleDateFormat;
import java.util.List;

public class MatchPreviewTeamLastMatchesAdapter extends RecyclerView.Adapter<MatchPreviewTeamLastMatchesAdapter.ViewHolder> {

    /**
     * One formatter is reused for every bind, and " Uhr" is appended to its output.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private Activity activity;
    private List<DSPMatchScheduleInfo> matches;
    /**
     * Compared with the home or away team id of each match to choose the win or loss colour.
     */
    private Long fkTeam;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView teamHomeName, teamAwayName, topLeft, topRight, result;
        private ImageView homeIcon, guestIcon;
        private LinearLayout borderBottom;

        public ViewHolder(View v, MatchPreviewTeamLastMatchesAdapter adapter) {
            super(v);

            teamHomeName = v.findViewById(R.id.teamHomeName);
            teamAwayName = v.findViewById(R.id.teamGuestName);
            topLeft = v.findViewById(R.id.row_1_left);
            topRight = v.findViewById(R.id.row_1_right);
            result = v.findViewById(R.id.result);
            homeIcon = v.findViewById(R.id.teamHomeicon);
            guestIcon = v.findViewById(R.id.teamGuestIcon);
            borderBottom = v.findViewById(R.id.borderBottom);
        }
    }

    public MatchPreviewTeamLastMatchesAdapter(final Activity activity, final List<DSPMatchScheduleInfo> matches, final Long fkTeam) {
        this.activity = activity;
        this.matches = matches;
        this.fkTeam = fkTeam;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.match_preview_row_layout, parent, false);
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final DSPMatchScheduleInfo match = matches.get(position);

        // Only the last row drops its bottom divider. Both branches are needed because a recycled
        // holder may arrive with either visibility.
        if (position == matches.size() - 1) {
            // hide now
            holder.borderBottom.setVisibility(View.GONE);
        } else {
            // show now
            holder.borderBottom.setVisibility(View.VISIBLE);
        }

        // Each name field is always set, to an empty string if nothing is given, so a recycled row
        // never keeps the team name of another match.
        if (match.getTeamHome() != null && !"".equals(match.getTeamHome())) {
            holder.teamHomeName.setText(match.getTeamHome());
        } else {
            holder.teamHomeName.setText("");
        }
        if (match.getTeamAway() != null && !"".equals(match.getTeamAway())) {
            holder.teamAwayName.setText(match.getTeamAway());
        } else {
            holder.teamAwayName.setText("");
        }
        holder.topLeft.setText(timeFormat.format(match.getMatchDate()) + " Uhr");
        if (match.getLeague() != null && match.getLeague().getName() != null) {
            holder.topRight.setText(match.getLeague().getName());
        } else {
            holder.topRight.setText("");
        }
        // A negative result code takes priority over goals and is shown as text from Helper. When
        // there are no goals either, the last branch lets Helper.setResult fill the field for this
        // match id.
        if (match.getResultCode() != null && match.getResultCode() < 0) {
            holder.result.setTextColor(Color.BLACK);
            holder.result.setText(Helper.getResultCodeText(match.getResultCode()));
        } else if (match.getGoalsHome() != null && match.getGoalsAway() != null) {
            // Black is the default and stays for draws. Example: a 2 : 1 score with fkTeam equal
            // to the home team id shows green. The same score shows red when fkTeam is the away
            // team, or neither team.
            holder.result.setTextColor(Color.BLACK);
            if (match.getGoalsHome().intValue() != match.getGoalsAway().intValue()) {
                if (match.getGoalsHome() > match.getGoalsAway()) {
                    if (match.getFkTeam_home().equals(fkTeam)) {
                        holder.result.setTextColor(activity.getResources().getColor(R.color.green));
                    } else {
                        holder.result.setTextColor(Color.RED);
                    }
                } else if (match.getGoalsHome() < match.getGoalsAway()) {
                    if (match.getFkTeam_away().equals(fkTeam)) {
                        holder.result.setTextColor(activity.getResources().getColor(R.color.green));
                    } else {
                        holder.result.setTextColor(Color.RED);
                    }
                }
            }
            holder.result.setText(match.getGoalsHome() + " : " + match.getGoalsAway());
        } else {
            Helper.setResult(activity, holder.result, "" + match.getId());
        }

        // logos
        String homeLogo = Helper.getBaseURL(activity) + "files/TL_" + match.getFkTeam_home() + "_thumbnail";
        // The thumbnail file path is tried first, and the block URL inside the failure handler is
        // the fallback when it cannot be loaded.
        if (homeLogo != null && !"".equals(homeLogo.trim())) {
            // The Handler is created on the binding thread, which for RecyclerView is the main
            // thread. This makes the fallback request start there on a later loop turn, not inside
            // Glide's failure callback.
            final Handler handler = new Handler();
            Glide.with(activity)
                    .load(homeLogo)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Glide.with throws for a destroyed activity. The posted
                                        // fallback may run after the screen has closed, so the
                                        // check is needed; nor may it load into a holder bound
                                        // to another row meanwhile.
                                        if (activity != null && !activity.isFinishing() && holder.getAdapterPosition() == position) {
                                            Glide.with(activity)
                                                    .load(Helper.getBaseURL(activity) + "blocks/team/logo.block?id=" + match.getFkTeam_home() + "&type=thumbnail")
                                                    .into(holder.homeIcon);
                                        }
                                    }
                                });
                                // Returning true tells Glide that the failure is handled, so it
                                // skips its own error handling for the target and leaves the image
                                // to the posted fallback.
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide put the loaded drawable into homeIcon
                                // as usual.
                                return false;
                            }
                        })
                    .into(holder.homeIcon);
        }
        String guestLogo = Helper.getBaseURL(activity) + "files/TL_" + match.getFkTeam_away() + "_thumbnail";
        if (guestLogo != null && !"".equals(guestLogo.trim())) {
            final Handler handler = new Handler();
            // The guest logo follows the same thumbnail-then-block sequence as the home logo, with
            // its own handler.
            Glide.with(activity)
                    .load(guestLogo)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Same activity and row-position guard as in the home
                                    // fallback.
                                    if (activity != null && !activity.isFinishing() && holder.getAdapterPosition() == position) {
                                        Glide.with(activity)
                                                .load(Helper.getBaseURL(activity) + "blocks/team/logo.block?id=" + match.getFkTeam_away() + "&type=thumbnail")
                                                .into(holder.guestIcon);
                                    }
                                }
                            });
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.guestIcon);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows, so onBindViewHolder is never asked to index into it.
        if (matches == null) {
            return 0;
        }
        return matches.size();
    }
}
