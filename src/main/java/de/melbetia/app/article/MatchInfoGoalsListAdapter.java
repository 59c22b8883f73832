/*
 * Lists the goals of one match, one row per entry in the match's goal list and in that list's
 * order. For each row, onBindViewHolder reads the goal at that position. It resolves the scorer,
 * the assister and the team through lookups on the same match, and asks the match for the score
 * after that goal. getItemCount, the binding code and the click handler all read the match's goal
 * list at the moment they run, so the rows follow that list as it stands. Each ViewHolder keeps a
 * reference to its adapter, whose match and activity its click listener reads to open the scorer's
 * page in the main activity.
 */
package de.melbetia.app.article;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPGoal;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPPlayer;
import de.melbetia.app.model.DSPTeam;

public class MatchInfoGoalsListAdapter extends RecyclerView.Adapter<MatchInfoGoalsListAdapter.ViewHolder> {

	private static final String TAG = "MatchInfoGoalsList";

	private DSPMatch match;
	private Activity context;
	private RecyclerView recyclerView;
	/**
	 * May be null, in which case tapping a row does nothing.
	 */
	private DSPBaseActivity activity;

	public MatchInfoGoalsListAdapter(Activity context, DSPMatch match, RecyclerView rv, DSPBaseActivity activity) {
		this.context = context;
		this.match = match;
		this.activity = activity;
		this.recyclerView = rv;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// attachToRoot is false because RecyclerView attaches the row to the parent itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_info_goal, parent, false);
		return new ViewHolder(v, this);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {

		// Indexes the match's goal list directly, so that list must hold at least position + 1
		// entries; getItemCount reports the size of the same list.
		DSPGoal goal = match.getGoals().get(position);

		// A minute gets a space and an acute accent appended, so 23 shows as "23 ´"; a missing
		// minute clears the text so a recycled row shows no stale value.
		if (goal.getMinute() != null)
			holder.minuteTextView.setText(goal.getMinute() + " \u00b4");
		else
			holder.minuteTextView.setText("");

		if (goal.getFkPlayer() != null) {
			// Loads the scorer's full photo from the files path by player id, showing the bundled
			// placeholder as the thumbnail; the player lookup below is separate, so the photo is
			// requested even when the match has no record of that player.
			Glide.with(context).load(Helper.getBaseURL(context) + "files/PP_" + goal.getFkPlayer() + "_full").thumbnail(Glide.with(context).load(R.drawable.missing_photo_300)).into(holder.playerImageView);
			DSPPlayer player = match.getPlayer(goal.getFkPlayer());
			if (player != null)
				holder.playerNameTextView.setText(player.getFirstName() + " " + player.getLastName());
			else
				holder.playerNameTextView.setText("Keine Angabe");
		}
		else {
			holder.playerNameTextView.setText("Keine Angabe");
			// Without a scorer id no image is requested, and the smaller placeholder replaces
			// whatever photo a recycled row had.
			holder.playerImageView.setImageResource(R.drawable.missing_photo_150);
		}

		// Only positive type codes other than 10 get a visible label; null, zero, negative and 10
		// hide it with GONE so the row takes no space for it.
		if (goal.getType() != null && goal.getType() > 0 && goal.getType() != 10) {
			holder.goalTypeTextView.setText(DSPGoal.getGoalTypeName(goal.getType()));
			holder.goalTypeTextView.setVisibility(View.VISIBLE);
		} else {
			holder.goalTypeTextView.setText("");
			holder.goalTypeTextView.setVisibility(View.GONE);
		}

		// The assist line appears only when the id is present and the match resolves it to a
		// player; if either is missing the line is hidden.
		if (goal.getFkPlayer_assist() != null) {
			DSPPlayer playerAssist = match.getPlayer(goal.getFkPlayer_assist());
			if (playerAssist != null) {
				holder.playerAssistNameTextView.setText("Vorlage: " + playerAssist.getFirstName() + " " + playerAssist.getLastName());
				holder.playerAssistNameTextView.setVisibility(View.VISIBLE);
			} else
				holder.playerAssistNameTextView.setVisibility(View.GONE);
		} else
			holder.playerAssistNameTextView.setVisibility(View.GONE);

		// Anything other than a two-element array from the lookup by goal id leaves the score
		// empty.
		int result[] = match.getResultAfterGoal(goal.getId());
		if (result != null && result.length == 2) {
			// Single-digit scores get spaces around the colon: {2, 1} shows "2 : 1", while {10, 2}
			// shows "10:2".
			if (result[0] < 10 && result[1] < 10)
				holder.currentResultTextView.setText(result[0] + " : " + result[1]);
			else
				holder.currentResultTextView.setText(result[0] + ":" + result[1]);
		} else
			holder.currentResultTextView.setText("");

		// An id the match does not resolve to a team clears the team name.
		DSPTeam team = match.getTeam(goal.getFkTeam());
		if (team != null)
			holder.teamNameTextView.setText(team.getName());
		else
			holder.teamNameTextView.setText("");

	}

	@Override
	public int getItemCount() {
		return match.getGoals().size();
	}

	/**
	 * Registers one click listener per holder, and that listener reads the row position when the
	 * tap happens rather than when the row was bound.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		private final TextView minuteTextView;
		private final TextView currentResultTextView;
		private final TextView playerNameTextView;
		private final TextView teamNameTextView;
		private final ImageView playerImageView;
		private final TextView playerAssistNameTextView;
		private final TextView goalTypeTextView;

		public ViewHolder(View view, final MatchInfoGoalsListAdapter adapter) {

			super(view);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getAdapterPosition returns NO_POSITION (-1) while a row is being removed or
					// laid out again, and the goal list may have shrunk since binding, so both
					// bounds are checked before indexing.
					int position = getAdapterPosition();
					if (position >= 0 && position < adapter.match.getGoals().size()) {
						if (adapter.activity == null)
							return;
						DSPGoal goal = adapter.match.getGoals().get(position);
						// Goals without a scorer id open nothing.
						if (goal.getFkPlayer() != null) {
							Intent openRelatedURLIntent = new Intent(adapter.activity, DSPMainActivity.class);
							// Builds the player page URL from the base URL and the scorer id,
							// adding the team id when known: scorer 7 in team 3 gives base +
							// "mobile/spieler.page?id=7&teamId=3". The main activity receives this
							// URL under the "url_to_open" extra.
							String playerURL = Helper.getBaseURL(adapter.context) + "mobile/spieler.page?id=" + goal.getFkPlayer();
							if (goal.getFkTeam() != null)
								playerURL += "&teamId=" + goal.getFkTeam();
							openRelatedURLIntent.putExtra("url_to_open", playerURL);
							adapter.activity.startActivity(openRelatedURLIntent);
						}
					}
				}
			});

			minuteTextView = view.findViewById(R.id.goal_minute);
			currentResultTextView = view.findViewById(R.id.current_result);
			playerNameTextView = view.findViewById(R.id.goal_player_name);
			teamNameTextView = view.findViewById(R.id.goal_team_name);
			playerImageView = view.findViewById(R.id.goal_player_picture);
			playerAssistNameTextView = view.findViewById(R.id.goal_player_assist);
			goalTypeTextView = view.findViewById(R.id.goal_type);

		}

	}
}
