/*
 * Shows a team's squad as a RecyclerView list, grouped by position. The constructor sorts the
 * given list in place by position group. onBindViewHolder then fills each row and shows a group
 * header above the first row of each group, by comparing it with the nearest earlier row that has
 * a group. Tapping a row looks up its index through the RecyclerView and, when the row has a
 * player id, starts DSPMainActivity with a player-page URL built from Helper.getBaseURL. One click
 * timestamp is shared by all rows, so taps close together are ignored across the whole list.
 */
package de.melbetia.app.team;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.DSPMainActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPSquad;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamSquadAdapter extends RecyclerView.Adapter<TeamSquadAdapter.MyViewHolder> {


    /**
     * Scopes the Glide image loads in onBindViewHolder to this fragment.
     */
    private Fragment fragment;
    private List<DSPSquad> squads;
    private DSPBaseActivity activity; // Used to start the player page
    /**
     * Needed to turn a clicked row view back into its index in squads.
     */
    private RecyclerView recyclerView;
    /**
     * Starts one interval in the past so the very first tap is never treated as a double click;
     * shared by every row's listener.
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;


    /**
     * Konstruktor
     *
     * @param fragment
     * @param squads
     * @param activity
     */
    public TeamSquadAdapter(Fragment fragment, List<DSPSquad> squads, RecyclerView recyclerView, DSPBaseActivity activity) {
        this.fragment = fragment;
        this.squads = squads;
        this.activity = activity;

        // Liste sortieren
        Collections.sort(squads, new Comparator<DSPSquad>() {
            @Override
            public int compare(DSPSquad s1, DSPSquad s2) {

                int p1Group = s1.getPositionGroup() != null ? s1.getPositionGroup().intValue() : 3;
                int p2Group = s2.getPositionGroup() != null ? s2.getPositionGroup().intValue() : 3;

                return p1Group - p2Group;
            }
        });

        this.recyclerView = recyclerView;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.team_squad_row, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Doppelte klicks verhindern
                long now = System.currentTimeMillis();
                // A tap within CLICK_TIME_INTERVAL of the last one is dropped but still resets the
                // timer, so a run of fast taps stays blocked until the user pauses for the full
                // interval.
                if (now - lastClickTime < DSPApplication.CLICK_TIME_INTERVAL) {
                    // Zu schnell "gedoppelter" Klick
                    lastClickTime = now;
                    return;
                }

                lastClickTime = now;

                // Read at click time rather than captured at creation, because the holder is
                // recycled for other positions; -1 for a view without a layout position is
                // rejected by the range check below.
                int index = recyclerView.getChildLayoutPosition(v);

                if (index >= 0 && index < squads.size() && activity != null) {
                    DSPSquad squad = squads.get(index);

                    // Spielerseite öffnen, wenn ein Spieler gesetzt ist
                    if (squad.getFkPlayer() != null) {
                        Intent playerIntent = new Intent(activity, DSPMainActivity.class);
                        // E.g. player 17 in team 4 gives base +
                        // "mobile/spieler.page?id=17&teamId=4"; the teamId parameter is left out
                        // when the team is null.
                        String url = Helper.getBaseURL(activity) + "mobile/spieler.page?id=" + squad.getFkPlayer();
                        if (squad.getFkTeam() != null) url += "&teamId=" + squad.getFkTeam();

                        // DSPMainActivity is handed the page to load through the "url_to_open"
                        // extra.
                        playerIntent.putExtra("url_to_open", url);
                        activity.startActivity(playerIntent);
                    }
                }

            }
        });

        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        DSPSquad squad = squads.get(position);
        holder.playerFirstName.setText(squad.getFirstName());
        holder.playerLastName.setText(squad.getLastName());

        // Every field is set in both branches because holders are reused: a row without a country
        // or age would otherwise keep the previous player's text.
        if (squad.getCountryName1() != null) {
            holder.playerConutry.setText(squad.getCountryName1());
        } else {
            holder.playerConutry.setText("");
        }

        if (squad.getAge() != null) {
            holder.playerAge.setText(squad.getAge() + " Jahre");
        } else {
            holder.playerAge.setText("");
        }

        // The photo URL is built from the player id alone; the bundled missing-photo drawable is
        // shown as thumbnail while the full image loads.
        Glide.with(fragment).load(Helper.getBaseURL(activity) + "files/" + "PP_" + squad.getFkPlayer() + "_full").thumbnail( //Bild laden
                Glide.with(fragment).load(R.drawable.missing_photo_300)
        ).into(holder.playerPicture); // Einsetzen in view holder

        // A flag is shown only for a non-blank country code; otherwise it is set GONE so a
        // recycled row neither keeps an old flag nor reserves space for it.
        if (squad.getCountryCode1() != null && !"".equals(squad.getCountryCode1().trim())) {
            String flagCountryUrl = Helper.getBaseURL(activity) + "images/countries/" + squad.getCountryCode1() + ".png";
            holder.flag1.setVisibility(View.VISIBLE);
            Glide.with(fragment).load(flagCountryUrl).into(holder.flag1);
        } else {
            holder.flag1.setVisibility(View.GONE);
        }

        if (squad.getCountryCode2() != null && !"".equals(squad.getCountryCode2().trim())) {
            String flagCountryUrl2 = Helper.getBaseURL(activity) + "images/countries/" + squad.getCountryCode2() + ".png";
            holder.flag2.setVisibility(View.VISIBLE);
            Glide.with(fragment).load(flagCountryUrl2).into(holder.flag2);
        } else {
            holder.flag2.setVisibility(View.GONE);
        }


        // Position-Header setzen
        if (position > 0) {
            // Players without a position group are passed over to find the previous group.
            int prePosition = position - 1;
            while (prePosition > 0 && squads.get(prePosition).getPositionGroup() == null) prePosition--;
            // The walk stops at index 0 even when that row has no group, so pre is always a valid
            // row. E.g. groups [1, 2, 3, null, 3]: at position 4 the walk skips index 3, compares
            // with index 2, finds the same group and hides the header.
            DSPSquad pre = squads.get(prePosition);
            // A header appears only where the group changes; a row with no group never gets one
            // here.
            if (squad.getPositionGroup() != null && pre != null && !squad.getPositionGroup().equals(pre.getPositionGroup())) {
                setPositionGroup(squad, holder);
            } else {
                // Header deaktivieren
                holder.header.setVisibility(View.GONE);
            }
        } else {
            // The first row always goes through setPositionGroup, so it shows its group's header
            // whenever it has a group.
            setPositionGroup(squad, holder);
        }

    }


    /**
     * Sets the header text for position groups 1 to 6 and makes it visible; a null or any other
     * value hides it, which also clears a header left on a recycled holder.
     */
    private void setPositionGroup(DSPSquad squad, MyViewHolder holder) {
        // Ohne Positionsgruppe keinen Header anzeigen
        if (squad.getPositionGroup() == null) {
            holder.header.setVisibility(View.GONE);
            return;
        }
        switch (squad.getPositionGroup()) {

            case 1:
                holder.header.setText("Torwart");
                holder.header.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.header.setText("Abwehr");
                holder.header.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.header.setText("Mittelfeld");
                holder.header.setVisibility(View.VISIBLE);
                break;
            case 4:
                holder.header.setText("Sturm");
                holder.header.setVisibility(View.VISIBLE);
                break;
            case 5:
                holder.header.setText("Tor");
                holder.header.setVisibility(View.VISIBLE);
                break;
            case 6:
                holder.header.setText("Feld");
                holder.header.setVisibility(View.VISIBLE);
                break;
            default:
                holder.header.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list.
        return squads != null ? squads.size() : 0;
    }

    /**
     * Looks up each row's child views once, when the row is inflated, so binding does not search
     * the layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView playerFirstName, playerLastName, playerConutry, playerAge, header;
        public ImageView playerPicture, flag1, flag2;

        public MyViewHolder(View view) {
            super(view);
            playerFirstName = view.findViewById(R.id.player_firstname);
            playerLastName = view.findViewById(R.id.player_lastname);
            playerAge = view.findViewById(R.id.player_age);
            playerConutry = view.findViewById(R.id.player_country);
            playerPicture = view.findViewById(R.id.player_picture);
            flag1 = view.findViewById(R.id.player_flag_1);
            flag2 = view.findViewById(R.id.player_flag_2);
            header = view.findViewById(R.id.header_position_group);
        }
    }

}
