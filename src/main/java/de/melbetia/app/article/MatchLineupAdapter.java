/*
 * Shows a flat list of players two per row, one on the left and one on the right, and can add
 * substitution markers and a minute to each pair. Row p binds list entries 2p and 2p + 1.
 * getItemCount rounds half the list size up, so an odd last player gets a row of its own with the
 * right side hidden. When the substitution map has entries, every row shows the green marker on
 * the left and the red marker on the right, and the left side also shows a minute looked up by the
 * pair's two ids. The lookup therefore only finds a minute when the list places each pair next to
 * each other in key order.
 */
package de.melbetia.app.article;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPPlayer;

import java.util.List;
import java.util.Map;

public class MatchLineupAdapter extends RecyclerView.Adapter<MatchLineupAdapter.MyViewHolder> {

	private Context mContext;

	/**
	 * Read in pairs; a null entry hides its side of the row, and an index past the end counts as
	 * null on the right.
	 */
	private List<DSPPlayer> players;

	// key: id_substitutedPlayer + "_" substitutePlayer Id
	// value: minute
	private Map<String, String> substitutionMinutes;

	public class MyViewHolder extends RecyclerView.ViewHolder {

		public TextView playerNameLeft;
		public ImageView playerPictureLeft;

		public TextView playerNameRight;
		public ImageView playerPictureRight;

		public ImageView substitutionIn;
		public ImageView substitutionOut;

		public TextView substitutionMinuteLeft;

		public MyViewHolder(View view) {
			super(view);

			playerNameLeft = view.findViewById(R.id.player_name_left);
			playerPictureLeft = view.findViewById(R.id.player_picture_left);

			playerNameRight = view.findViewById(R.id.player_name_right);
			playerPictureRight = view.findViewById(R.id.player_picture_right);

			substitutionIn = view.findViewById(R.id.player_substition_left);
			substitutionOut = view.findViewById(R.id.player_substition_right);

			substitutionMinuteLeft = view.findViewById(R.id.substitution_minute_left);
		}
	}

	public MatchLineupAdapter(Context mContext, List<DSPPlayer> players, Map<String, String> substitutionMinutes) {
		this.mContext = mContext;
		this.players = players;
		this.substitutionMinutes = substitutionMinutes;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.player_card_row, parent, false);

		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {

		// With seven players, row 2 binds indices 4 and 5, and row 3 binds only index 6, leaving
		// right null.
		DSPPlayer left = players.get(2 * position);
		DSPPlayer right = null;
		if (2 * position + 1 < players.size())
			right = players.get(2 * position + 1);

		if (left != null) {
			// a recycled holder may have hidden these views for a row without a left player
			holder.playerNameLeft.setVisibility(View.VISIBLE);
			holder.playerPictureLeft.setVisibility(View.VISIBLE);
			holder.playerNameLeft.setText(left.getFirstName() + " " + left.getLastName());
			Glide.with(mContext)
					.load(Helper.getBaseURL(mContext) + "files/PP_" + left.getId() + "_full")
					.thumbnail(Glide.with(mContext).load(R.drawable.missing_photo_300))
					.into(holder.playerPictureLeft);

			if (substitutionMinutes != null && !substitutionMinutes.isEmpty()) {
				if (right != null) {
					// The key is built left id first; the reversed key is never tried, so a pair
					// stored the other way round shows no minute.
					String minute = substitutionMinutes.get(left.getId() + "_" + right.getId());
					// A missing or empty minute hides the label; a found value of "67" reads "67
					// Minute".
					if (minute != null && minute.length() > 0) {
						holder.substitutionMinuteLeft.setVisibility(View.VISIBLE);
						holder.substitutionMinuteLeft.setText(minute + " Minute");
					} else
						holder.substitutionMinuteLeft.setVisibility(View.GONE);
				} else
					holder.substitutionMinuteLeft.setVisibility(View.GONE);

				// The left marker shows on every row once the map has any entries, even when this
				// pair has no minute.
				holder.substitutionIn.setVisibility(View.VISIBLE);
				Glide.with(mContext).load(R.drawable.wechsel_gruen).into(holder.substitutionIn);
			} else {
				holder.substitutionMinuteLeft.setVisibility(View.GONE);
				holder.substitutionIn.setVisibility(View.GONE);
			}

		} else {
			holder.playerNameLeft.setVisibility(View.GONE);
			holder.playerPictureLeft.setVisibility(View.GONE);
		}

		if (right != null) {
			// a recycled holder may have hidden these views for a row without a right player
			holder.playerNameRight.setVisibility(View.VISIBLE);
			holder.playerPictureRight.setVisibility(View.VISIBLE);
			holder.playerNameRight.setText(right.getFirstName() + " " + right.getLastName());
			Glide.with(mContext)
					.load(Helper.getBaseURL(mContext) + "files/PP_" + right.getId() + "_full")
					.thumbnail(Glide.with(mContext).load(R.drawable.missing_photo_300))
					.into(holder.playerPictureRight);

			if (substitutionMinutes != null && !substitutionMinutes.isEmpty()) {
				holder.substitutionOut.setVisibility(View.VISIBLE);
				Glide.with(mContext).load(R.drawable.wechsel_rot).into(holder.substitutionOut);
			} else
				holder.substitutionOut.setVisibility(View.GONE);

		} else {
			holder.playerNameRight.setVisibility(View.GONE);
			holder.playerPictureRight.setVisibility(View.GONE);
			// The red marker is hidden together with the right player, so an odd last row shows no
			// marker on its empty side.
			holder.substitutionOut.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		// Half the size rounded up: 6 players give 3 rows, 7 give 4.
		return players.size() % 2 == 0 ? players.size()/2 : players.size() / 2 + 1;
	}
}
