/*
 * Lists a match's cards in rows of the match_info_card layout, sorted by minute and then by id.
 * Tapping a row that has a player opens that player's page in DSPMainActivity. The constructor
 * copies and sorts match.getCards() once. onBindViewHolder fills the minute, the player photo and
 * name, the team name and the card icon from the card and the match. The ViewHolder's click
 * listener reads the adapter's sorted list and activity through the adapter reference it receives
 * at creation.
 */
package de.melbetia.app.article;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPCard;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPPlayer;
import de.melbetia.app.model.DSPTeam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MatchInfoCardsListAdapter extends RecyclerView.Adapter<MatchInfoCardsListAdapter.ViewHolder> {

    private static final String TAG = "MatchInfoCardsList";

    private List<DSPCard> cards;
    private Activity context;
    private DSPMatch match;
    private DSPBaseActivity activity;
    private RecyclerView recyclerView;

    public MatchInfoCardsListAdapter(Activity context, DSPMatch match, RecyclerView recyclerView, DSPBaseActivity activity) {
        this.context = context;
        this.match = match;
        this.activity = activity;
        this.recyclerView = recyclerView;
        // The cards are copied before sorting, so the match's own list keeps its order.
        // match.getCards() is expected to be non-null here.
        this.cards = new ArrayList<>(match.getCards());
        Collections.sort(this.cards, new Comparator<DSPCard>() {
            @Override
            public int compare(DSPCard c1, DSPCard c2) {
                // Minute order applies only when both minutes are set and differ. Otherwise ids
                // decide. For example, two cards at minute 30 with ids 5 and 2 sort id 2 first,
                // and a card without a minute is ordered by id against any other card.
                if(c1.getMinute() != null && c2.getMinute() != null && !c2.getMinute().equals(c1.getMinute())) {
                    return c1.getMinute().compareTo(c2.getMinute());
                }
                return c1.getId().compareTo(c2.getId());
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.match_info_card, parent, false);
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        // The row shows the minute with a space before the mark, such as "30 ´". Card types 1, 2
        // and 3 each select a different card drawable.
        final DSPCard card = cards.get(position);

        if(card.getMinute() != null)
            viewHolder.minuteTextView.setText(card.getMinute() + " ´");
        else
            viewHolder.minuteTextView.setText("");

        // Player and squad
        if(card.getFkPlayer() != null) {
            // The photo URL is the base URL plus "files/PP_<playerId>_full". The missing_photo_300
            // drawable is loaded as a thumbnail, so it shows until the full photo arrives.
            Glide.with(context)
                    .load(Helper.getBaseURL(context) + "files/PP_"+card.getFkPlayer()+"_full")
                    .thumbnail(Glide.with(context).load(R.drawable.missing_photo_300))
                    .into(viewHolder.playerImageView);
            // The photo is requested by player id even when the match has no player record for
            // that id. Only the name falls back to the fixed text.
            DSPPlayer player = this.match.getPlayer(card.getFkPlayer());
            if(player != null) {
                viewHolder.playerNameTextView.setText(player.getFirstName() + " " + player.getLastName());
            } else {
                viewHolder.playerNameTextView.setText("Keine Angabe");
            }
        } else {
            // Cards without a player show the fixed text and the smaller missing_photo_150
            // placeholder, and no photo request is made.
            viewHolder.playerNameTextView.setText("Keine Angabe");
            viewHolder.playerImageView.setImageResource(R.drawable.missing_photo_150);
        }
        // A team id the match does not resolve leaves the team name empty.
        DSPTeam team = this.match.getTeam(card.getFkTeam());
        if(team != null) {
            viewHolder.teamNameTextView.setText(team.getName());
        } else {
            viewHolder.teamNameTextView.setText("");
        }

        // Card image
        if(card.getCardType() == 1)
            viewHolder.cardImage.setImageResource(R.drawable.gelbekarte);
        else if(card.getCardType() == 2)
            viewHolder.cardImage.setImageResource(R.drawable.gelbrotekarte);
        else if(card.getCardType() == 3)
            viewHolder.cardImage.setImageResource(R.drawable.rotekarte);

    }

    @Override
    public int getItemCount() {
        // The row count is the size of the sorted copy, so it does not follow later changes to the
        // match's cards.
        return cards.size();
    }

    /**
     * The holder receives the adapter so its click listener can read the private cards list and
     * activity of the enclosing class.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView minuteTextView;
        private final TextView playerNameTextView;
        private final TextView teamNameTextView;
        private final ImageView playerImageView;
        private final ImageView cardImage;

        public ViewHolder(View view, final MatchInfoCardsListAdapter adapter) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Open the player page of the clicked card
                    int clickedIndex = getAdapterPosition();
                    // getAdapterPosition returns -1 while the row has no position, so that case
                    // and stale indexes are rejected. A null activity also ignores the click.
                    if(clickedIndex >= 0 && clickedIndex < adapter.cards.size() && adapter.activity != null) {

                        DSPCard clickedCard = adapter.cards.get(clickedIndex);

                        if(clickedCard.getFkPlayer() != null) {
                            Intent intent = new Intent(adapter.activity, DSPMainActivity.class);
                            // For player 42 and team 7, the URL ends with
                            // "mobile/spieler.page?id=42&teamId=7". Without a team, the teamId
                            // parameter is omitted.
                            String url = Helper.getBaseURL(adapter.context) + "mobile/spieler.page?id=" + clickedCard.getFkPlayer();
                            if(clickedCard.getFkTeam() != null) {
                                url += "&teamId=" + clickedCard.getFkTeam();
                            }
                            // DSPMainActivity receives the page to open through the "url_to_open"
                            // extra. Clicks on cards without a player do nothing.
                            intent.putExtra("url_to_open", url);
                            adapter.activity.startActivity(intent);
                        }

                    }

                }
            });
            minuteTextView = view.findViewById(R.id.card_minute);
            playerNameTextView = view.findViewById(R.id.card_player_name);
            teamNameTextView = view.findViewById(R.id.card_team_name);
            playerImageView = view.findViewById(R.id.card_player_picture);
            cardImage = view.findViewById(R.id.card_icon);
        }

    }

}
