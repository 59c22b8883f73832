/*
 * Lists the schedule entries dated before a given match. The constructor keeps only entries dated
 * strictly earlier than that match and sorts them with DSPMatchScheduleInfoComparator. It also
 * records the given match's two team names by team id, as a fallback for rows that carry no names.
 * Each bind fills in the date, league, result and team names, then loads both team logos. A logo
 * that fails to load from the files path is retried from a second server path through a Handler,
 * after checking that the activity has not finished and that the holder still shows the same row.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.misc.DSPMatchScheduleInfoComparator;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPMatchScheduleInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchPreviewPreviousMatchesAdapter extends RecyclerView.Adapter<MatchPreviewPreviousMatchesAdapter.ViewHolder> {

	private List<DSPMatchScheduleInfo> previousMatches;
	private Activity activity;
	/**
	 * Shows day, month, year and 24-hour time in the device's default time zone; binding appends "
	 * Uhr" to the formatted value.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * Only the given match's two teams are entered here, so a row with any other team and no name
	 * of its own gets no name from this map.
	 */
	private Map<Long, String> teamNames = new HashMap<>();
	private DSPMatch dspMatch;

	public MatchPreviewPreviousMatchesAdapter(Activity activity, DSPMatch dspMatch, List<DSPMatchScheduleInfo> previousMatches) {

		this.activity = activity;
		this.dspMatch = dspMatch;
		this.previousMatches = new ArrayList<>();

		if (previousMatches != null)
			for (DSPMatchScheduleInfo match : previousMatches) {
				// Entries without a date are dropped, and if the given match has no date, every
				// entry is dropped and the list stays empty.
				if (match.getMatchDate() != null && dspMatch.getMatchDate() != null && match.getMatchDate().before(dspMatch.getMatchDate()))
					this.previousMatches.add(match);
			}

		// Sorting runs after filtering, so the rows follow the comparator's order, not the
		// caller's.
		Collections.sort(this.previousMatches, new DSPMatchScheduleInfoComparator());

		teamNames.put(dspMatch.getFkTeam_home(), dspMatch.getTeamHome());
		teamNames.put(dspMatch.getFkTeam_away(), dspMatch.getTeamAway());
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_preview_row_layout, parent, false);
		return new ViewHolder(view, this);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		DSPMatchScheduleInfo match = previousMatches.get(position);

		// The bottom divider is hidden only on the last row; setting its visibility on every bind
		// undoes the state a recycled holder carries.
		if (position == previousMatches.size() - 1)
			holder.borderBottom.setVisibility(View.GONE);
		else
			holder.borderBottom.setVisibility(View.VISIBLE);

		// A null or empty name falls back to the team-id map.
		if (match.getTeamHome() != null && !"".equals(match.getTeamHome()))
			holder.teamHomeName.setText(match.getTeamHome());
		else
			holder.teamHomeName.setText(teamNames.get(match.getFkTeam_home()));

		if (match.getTeamAway() != null && !"".equals(match.getTeamAway()))
			holder.teamAwayName.setText(match.getTeamAway());
		else
			holder.teamAwayName.setText(teamNames.get(match.getFkTeam_away()));

		// The constructor's filter guarantees the date is non-null here.
		holder.topLeft.setText(timeFormat.format(match.getMatchDate()) + " Uhr");

		if (match.getLeague() != null && match.getLeague().getName() != null)
			holder.topRight.setText(match.getLeague().getName());
		else
			holder.topRight.setText("");

		// A negative result code takes precedence over goal counts and is shown as the text from
		// Helper.getResultCodeText.
		if (match.getResultCode() != null && match.getResultCode() < 0) {
			holder.result.setTextColor(Color.BLACK);
			holder.result.setText(Helper.getResultCodeText(match.getResultCode()));
		} else

		if (match.getGoalsHome() != null && match.getGoalsAway() != null) {
			holder.result.setTextColor(Color.BLACK);
			// When both goal counts are present they show as "3 : 1".
			holder.result.setText(match.getGoalsHome() + " : " + match.getGoalsAway());
		} else {
			// When there is neither a negative code nor both goal counts, the match id is passed
			// as a string to Helper.setResult, which fills the view.
			Helper.setResult(activity, holder.result, "" + match.getId());
		}

		// homeTeam
		final String homeTeamIconUrl = Helper.getBaseURL(activity) + "files/TL_" + match.getFkTeam_home() + "_thumbnail";
		// Primary logo URL: files/TL_<home team id>_thumbnail under the base URL.
		if (homeTeamIconUrl != null && !"".equals(homeTeamIconUrl.trim())) {
			// The Handler is bound to the thread that binds the row, so the posted fallback runs
			// later on that thread, outside the failed request's callback.
			final Handler handler = new Handler();
			Glide.with(activity)
					.load(homeTeamIconUrl)
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The activity may have finished before the posted fallback
									// runs, and Glide rejects loads for a destroyed activity; the
									// holder may have been bound to another row meanwhile.
									if (activity == null || activity.isFinishing() || holder.getAdapterPosition() != position)
										return;

									// The fallback loads the team logo block for the same team id
									// with the thumbnail type.
									Glide.with(activity)
											.load(Helper.getBaseURL(activity) + "blocks/team/logo.block?id=" + match.getFkTeam_home() + "&type=thumbnail")
											.into(holder.homeIcon);
								}
							});
							// Returning true marks the failure as handled, so Glide does not pass
							// it on to the target before the fallback load runs.
							return true;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							// Returning false lets Glide set the loaded logo on the view as usual.
							return false;
						}
					})
					.into(holder.homeIcon);
		}

		// awayTeam
		final String awayTeamIconUrl = Helper.getBaseURL(activity) + "files/TL_" + match.getFkTeam_away() + "_thumbnail";
		if (awayTeamIconUrl != null && !"".equals(awayTeamIconUrl.trim())) {
			final Handler handler = new Handler();
			Glide.with(activity)
					.load(awayTeamIconUrl)
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Same guard as for the home logo: the activity must still be
									// running and the holder must still show this position.
									if (activity == null || activity.isFinishing() || holder.getAdapterPosition() != position)
										return;

									Glide.with(activity)
											.load(Helper.getBaseURL(activity) + "blocks/team/logo.block?id=" + match.getFkTeam_away() + "&type=thumbnail")
											.into(holder.guestIcon);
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
		return previousMatches.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		private TextView teamHomeName;
		private TextView teamAwayName;
		private TextView topLeft;
		private TextView topRight;
		private TextView result;
		private ImageView homeIcon;
		private ImageView guestIcon;
		/**
		 * The divider whose visibility onBindViewHolder sets according to whether this is the last
		 * row.
		 */
		private LinearLayout borderBottom;

		public ViewHolder(View view, final MatchPreviewPreviousMatchesAdapter adapter) {
			super(view);

			teamHomeName = view.findViewById(R.id.teamHomeName);
			teamAwayName = view.findViewById(R.id.teamGuestName);
			topLeft = view.findViewById(R.id.row_1_left);
			topRight = view.findViewById(R.id.row_1_right);
			result = view.findViewById(R.id.result);

			homeIcon = view.findViewById(R.id.teamHomeicon);
			guestIcon = view.findViewById(R.id.teamGuestIcon);
			borderBottom = view.findViewById(R.id.borderBottom);

		}

	}

}
