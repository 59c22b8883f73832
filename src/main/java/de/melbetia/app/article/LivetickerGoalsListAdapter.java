/*
 * Shows one row per goal, pairing by position the match's goal ticker events with the match's goal
 * entries. The goal ticker events are sorted and filtered to DSPLivetickerData.GOAL at
 * construction, and the goal entries are sorted with DSPGoalComparator. For each row, the bind
 * step merges both sources, preferring ticker fields and falling back to the goal entry. It
 * resolves the scorer's short name from the match or from the home and away squads, places name
 * and minute on the home (left) or away (right) side by team id, and shows the score after that
 * goal from match.getResultAfterGoal. The two lists are fixed at construction, while getItemCount
 * reads the match's ticker data again on every call.
 */
package de.melbetia.app.article;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.melbetia.app.R;
import de.melbetia.app.misc.DSPGoalComparator;
import de.melbetia.app.misc.DSPLivetickerDataComparator;
import de.melbetia.app.model.DSPGoal;
import de.melbetia.app.model.DSPLivetickerData;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPPlayer;
import de.melbetia.app.model.DSPSquad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LivetickerGoalsListAdapter extends RecyclerView.Adapter<LivetickerGoalsListAdapter.ViewHolder> {

    private static final String TAG = "LivetickerGoalsList";

    private List<DSPSquad> homeSquad;
    private List<DSPSquad> awaySquad;
    private Activity context;
    private DSPMatch match;
    /**
     * Goal ticker events in comparator order. A row's index into this list must line up with its
     * index into goals.
     */
    private List<DSPLivetickerData> goalEvents;
    /**
     * Goal entries of the match, sorted with DSPGoalComparator. The list stays empty when the
     * match has none.
     */
    private List<DSPGoal> goals;

    public LivetickerGoalsListAdapter(Activity context, DSPMatch match, List<DSPSquad> homeSquad, List<DSPSquad> awaySquad) {

        this.context = context;
        this.match = match;
        this.homeSquad = homeSquad;
        this.awaySquad = awaySquad;
        this.goals = new ArrayList<>();
        this.goalEvents = new ArrayList<>();

        if(this.match.getLiveticker() != null && this.match.getLiveticker().getLiveTickerData() != null) {

            // Sort the ticker events and collect (only) the goal tickers
            List<DSPLivetickerData> eventsModified = new ArrayList<>(this.match.getLiveticker().getLiveTickerData());
            Collections.sort(eventsModified, new DSPLivetickerDataComparator());
            for(DSPLivetickerData ticker : eventsModified) {
                // The comparison is made through equals on the GOAL constant, so ticker entries
                // with a null event are skipped.
                if(DSPLivetickerData.GOAL.equals(ticker.getEvent())) {
                    this.goalEvents.add(ticker);
                }
            }

        }

        if(match.getGoals() != null && !match.getGoals().isEmpty()) {
            this.goals.addAll(match.getGoals());
            Collections.sort(this.goals, new DSPGoalComparator());
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.liveticker_goal, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // A position past the end of both lists leaves the holder untouched. This can happen
        // because getItemCount recounts the live ticker data while goalEvents was filled once.
        if(position >= goalEvents.size() && position >= goals.size()) return;

        // Get the (optional) current livetickerdata and goal entries
        DSPLivetickerData livetickerData = null;
        // Either source may be missing for a position, for example when there are 3 goal entries
        // but only 2 goal ticker events. Position 2 then has only a goal entry.
        if(goalEvents.size() > position) {
            livetickerData = goalEvents.get(position);
        }
        DSPGoal goalEntry = null;
        if(goals.size() > position) {
            goalEntry = goals.get(position);
        }

        // Fill both in a variable
        Long goalPlayer = null;
        Long goalCurrentRef = null;
        Long goalTeam = null;
        Integer goalMinute = null;

        // The merge is made field by field. If the ticker entry has player 11 and a null minute,
        // and the goal entry has minute 23, the row uses player 11 and minute 23.
        if(livetickerData == null) {

            // We have no livetickerdata -> get fields from goal entry
            if(goalEntry != null) {
                goalPlayer = goalEntry.getFkPlayer();
                goalCurrentRef = goalEntry.getId();
                goalTeam = goalEntry.getFkTeam();
                goalMinute = goalEntry.getMinute();
            }

        } else {

            // We have a livetickerdata entry
            if(goalEntry != null) {

                // We have both entries: prefer the livetickerdata fields,
                // fall back to the goal entry
                if(livetickerData.getFkPlayer1() != null) {
                    goalPlayer = livetickerData.getFkPlayer1();
                } else {
                    goalPlayer = goalEntry.getFkPlayer();
                }
                if(livetickerData.getFkTeam() != null) {
                    goalTeam = livetickerData.getFkTeam();
                } else {
                    goalTeam = goalEntry.getFkTeam();
                }
                if(livetickerData.getRef() != null) {
                    goalCurrentRef = livetickerData.getRef();
                } else {
                    goalCurrentRef = goalEntry.getId();
                }
                if(livetickerData.getMinute() != null) {
                    goalMinute = livetickerData.getMinute();
                } else {
                    goalMinute = goalEntry.getMinute();
                }

            } else {

                // We only have a livetickerdata entry -> get most fields
                goalPlayer = livetickerData.getFkPlayer1();
                // When only a ticker entry exists, its null fields stay null. A null team then
                // leads to the blank row, and a null ref is passed unchanged to
                // getResultAfterGoal.
                goalTeam = livetickerData.getFkTeam();
                goalCurrentRef = livetickerData.getRef();
                goalMinute = livetickerData.getMinute();

            }

        }

        // Retrieve referenced player
        String firstNameLastName = "";
        // The name is looked up in the match's players first, and only then in the squad lists. If
        // neither finds the player, the name stays "".
        DSPPlayer player = match.getPlayer(goalPlayer);
        if(player != null) {

            firstNameLastName =player.getNameShort();

        } else {

            // Retrieve squad player, if not found
            DSPSquad squadPlayer = getPlayer(goalPlayer);
            if(squadPlayer != null) {
                firstNameLastName = squadPlayer.getNameShort();
            }

        }

        // Last step - fill view
        if (match.getFkTeam_home() != null && match.getFkTeam_home().equals(goalTeam)) {

             // We have a home goal

            // Left side / home goal
            if (goalMinute != null)
                holder.leftMinuteView.setText(goalMinute + "´");
            else
                holder.leftMinuteView.setText("");
            // A home goal puts name and minute on the left and clears the right side, so a
            // recycled away row does not keep its text.
            holder.playerLeftTextView.setText(firstNameLastName);

            // Right side / away goal
            holder.playerRightTextView.setText("");
            holder.rightMinuteView.setText("");

        } else if (match.getFkTeam_away() != null && match.getFkTeam_away().equals(goalTeam)) {

            // We have an away goal

            if (goalMinute != null)
                holder.rightMinuteView.setText(goalMinute + "´");
            else
                holder.rightMinuteView.setText("");
            // An away goal mirrors the home case: name and minute go on the right, and the left
            // side is cleared.
            holder.playerLeftTextView.setText("");

            holder.playerRightTextView.setText(firstNameLastName);
            holder.leftMinuteView.setText("");

        } else {
            // neither team: a recycled row keeps nothing of an earlier goal
            holder.playerLeftTextView.setText("");
            holder.leftMinuteView.setText("");
            holder.playerRightTextView.setText("");
            holder.rightMinuteView.setText("");
        }

        // Determine the current result
        int[] result = match.getResultAfterGoal(goalCurrentRef);

        // Ensure, we have a result; without one a recycled row shows no earlier score
        if(result == null || result.length != 2) {
            // The score is cleared when the result is missing or malformed. The row then still
            // shows name and minute.
            holder.currentGoalsHometView.setText("");
            holder.currentResultCenterView.setText("");
            holder.currentGoalsAwayView.setText("");
            return;
        }

        // Finalize goal with result
        if(result[0] < 10 && result[1] < 10) {
            // Both scores below 10, such as 2 and 1, get the spaced separator " : ". A score of 10
            // or more, such as 10 and 2, gets the tighter ":" instead.
            holder.currentGoalsHometView.setText("" + result[0]);
            holder.currentResultCenterView.setText(" : ");
            holder.currentGoalsAwayView.setText("" + result[1]);
        } else {
            holder.currentGoalsHometView.setText("" + result[0]);
            holder.currentResultCenterView.setText(":");
            holder.currentGoalsAwayView.setText("" + result[1]);
        }

    }

    @Override
    public int getItemCount() {
        // The count is rebuilt from the match's current ticker data on every call; goal entries
        // without a ticker event count too. A match with 3 goal entries but 2 goal ticker events
        // shows 3 rows.
        int count = 0;
        // The count is made from a fresh copy of the match's current ticker data, not from
        // goalEvents.
        if(match.getLiveticker() != null && match.getLiveticker().getLiveTickerData() != null) {
            List<DSPLivetickerData> eventsModified = new ArrayList<>(this.match.getLiveticker().getLiveTickerData());
            // Reversing the copy has no effect on the count. Only events equal to GOAL are
            // counted.
            Collections.reverse(eventsModified);
            for(DSPLivetickerData data : eventsModified) {
                if(DSPLivetickerData.GOAL.equals(data.getEvent())) {
                    count++;
                }
            }
        }
        // The larger of the two counts is used. Rows beyond the shorter source are filled from the
        // longer one alone.
        return Math.max(count, goals.size());
    }

    private DSPSquad getPlayer(Long id) {

        // A null player id finds nothing. The home squad is searched before the away squad, and
        // the first entry whose fkPlayer equals the id wins.
        if(id == null) return null;

        // Search home squad
        if(homeSquad != null) {
            for(DSPSquad p : homeSquad) {
                if(p.getFkPlayer().equals(id)) return p;
            }
        }

        // Search away squad
        if(awaySquad != null) {
            for(DSPSquad p : awaySquad) {
                if(p.getFkPlayer().equals(id)) return p;
            }
        }

        return null;

    }

    /**
     * Holds the seven text views of a liveticker_goal row: name and minute on each side, plus home
     * score, separator and away score in the centre.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView playerLeftTextView;
        private final TextView currentResultCenterView;
        private final TextView currentGoalsHometView;
        private final TextView currentGoalsAwayView;
        private final TextView playerRightTextView;
        private final TextView leftMinuteView;
        private final TextView rightMinuteView;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            playerLeftTextView = view.findViewById(R.id.liveticker_goal_left);
            currentResultCenterView = view.findViewById(R.id.liveticker_goal_center_text);
            currentGoalsHometView = view.findViewById(R.id.liveticker_goals_home);
            currentGoalsAwayView = view.findViewById(R.id.liveticker_goals_away);
            playerRightTextView = view.findViewById(R.id.liveticker_goal_right);
            leftMinuteView = view.findViewById(R.id.liveticker_goals_home_minute);
            rightMinuteView = view.findViewById(R.id.liveticker_goals_away_minute);
        }

    }

}
