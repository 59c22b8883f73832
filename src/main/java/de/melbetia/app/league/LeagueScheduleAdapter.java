/*
 * Binds a league's match schedule to a RecyclerView, one row per match with teams, kickoff time,
 * venue, result and both team logos. Rows map one-to-one to schedule entries, so the click
 * listener and bind code index the list directly by position. A tap opens the match in
 * DSPArticleActivity, choosing a starting subview from whether goals or a future kickoff are
 * known. Logos load from a thumbnail file URL first and fall back to a logo block URL on failure,
 * skipping the fallback if the row has meanwhile been bound elsewhere.
 */
package de.melbetia.app.league;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.article.DSPArticleActivity;
import de.melbetia.app.model.DSPMatchScheduleInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LeagueScheduleAdapter extends RecyclerView.Adapter<LeagueScheduleAdapter.MyViewHolder> {
    /**
     * German-locale pattern: abbreviated weekday, comma, day.month.year, 24-hour time and the
     * literal suffix "Uhr".
     */
    private final DateFormat dateFormat = new SimpleDateFormat("EEE',' dd.MM.yyyy HH:mm 'Uhr'", Locale.GERMANY);

    private Context mContext;
    private DSPBaseActivity activity;
    private List<DSPMatchScheduleInfo> schedule;
    private RecyclerView recyclerView;
    /**
     * Starts one interval in the past so the first click is accepted.
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;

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

    public LeagueScheduleAdapter(Context mContext, List<DSPMatchScheduleInfo> schedule, RecyclerView recyclerView, DSPBaseActivity activity) {
        this.mContext = mContext;
        this.schedule = schedule;
        this.recyclerView = recyclerView;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.match_schedule_layout, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                // A click inside the interval is dropped and restarts the interval, so rapid taps
                // stay ignored until the user pauses.
                if(now - lastClickTime < DSPApplication.CLICK_TIME_INTERVAL) {
                    lastClickTime = now;
                    return;
                }
                else {
                    lastClickTime = now;
                }

                // No header rows here, so the layout position indexes schedule directly; the
                // bounds check below filters -1 and stale positions.
                int position = recyclerView.getChildLayoutPosition(v);

                if((position >= 0) && (position < schedule.size())) {
                    if(activity != null) {
                        DSPMatchScheduleInfo match = schedule.get(position);

                        Intent newIntent = new Intent(activity, DSPArticleActivity.class);
                        newIntent.putExtra("match_id", "" + match.getId().toString());

                        // Both goals known opens "Spielinfo"; else a kickoff still in the future
                        // opens "Vorschau"; a past match without goals, or one with no date, opens
                        // with no subview extra.
                        if(match.getGoalsHome() != null && match.getGoalsAway() != null) {
                            newIntent.putExtra("jump_to_subview", "Spielinfo");
                        }
                        else if(match.getMatchDate() != null && new Date().before(match.getMatchDate())) {
                            newIntent.putExtra("jump_to_subview", "Vorschau");
                        }
                        activity.startActivity(newIntent);
                    }
                }

            }
        });

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final DSPMatchScheduleInfo match = schedule.get(position);

        holder.teamHomeName.setText(match.getTeamHome());
        holder.teamAwayName.setText(match.getTeamAway());

        if(match.getMatchDate() != null) {
            holder.topLeft.setText(dateFormat.format(match.getMatchDate()));
        }
        else {
            holder.topLeft.setText("");
        }

        if((Helper.isValid(match.getLocation()))) {
            holder.topRight.setText(match.getLocation());
        }
        else {
            holder.topRight.setText("");
        }

        // A negative result code wins over any score and is shown as text from Helper; otherwise
        // goals 2 and 1 show as "2 : 1", and missing goals show "- : -".
        if(match.getResultCode() != null && match.getResultCode() < 0) {
            holder.result.setText(Helper.getResultCodeText(match.getResultCode()));
        }
        else if(match.getGoalsHome() != null && match.getGoalsAway() != null) {
            holder.result.setText(match.getGoalsHome()+ " : " + match.getGoalsAway());
        }
        else {
            holder.result.setText("- : -");
        }

        String url_home = Helper.getBaseURL(mContext) + "files/TL_" + match.getFkTeam_home() + "_thumbnail";
        if(url_home != null && !"".equals(url_home.trim())) {
            // Created during bind on the main thread, so the posted fallback runs there too.
            final Handler handler = new Handler();

            Glide.with(mContext).load(url_home).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // No fallback once the activity is finishing or destroyed, so no load starts
                    // for a screen that is going away.
                    if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skipped once the row has been bound to another match.
                                if(holder.getAdapterPosition() == position)
                                    Glide.with(mContext).load(Helper.getBaseURL(mContext) + "blocks/team/logo.block?id=" + match.getFkTeam_home().toString() + "&type=thumbnail").into(holder.homeIcon);
                            }
                        });
                    }
                    // True marks the failure as handled, so Glide does not apply its own failure
                    // handling to the target; the posted fallback load supplies the image instead.
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // False lets Glide put the drawable into the ImageView as usual.
                    return false;
                }
            })
                    .into(holder.homeIcon);
        }

        String url_away = Helper.getBaseURL(mContext) + "files/TL_" + match.getFkTeam_away() + "_thumbnail";
        if(url_away != null && !"".equals(url_away.trim())) {
            // Same two-step load as the home logo, for the away team's icon.
            final Handler handler = new Handler();

            Glide.with(mContext).load(url_away).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The holder may have been recycled for another match before this
                                // runs; the position check keeps a late fallback out of it.
                                if(holder.getAdapterPosition() == position)
                                    Glide.with(mContext).load(Helper.getBaseURL(mContext) + "blocks/team/logo.block?id=" + match.getFkTeam_away().toString() + "&type=thumbnail").into(holder.guestIcon);
                            }
                        });
                    }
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
        // A null schedule shows an empty list.
        if(schedule != null) {
            return schedule.size();
        }
        return 0;
    }
}
