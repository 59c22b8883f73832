/*
 * Lists a team's top scorers in a RecyclerView, highest goal count first. The constructor sorts
 * the given list in place by goals, and onBindViewHolder fills each row with name, goals, assists,
 * appearances and photo. A tap on a row opens the player page in DSPMainActivity through a URL
 * built from Helper.getBaseURL. A single click timestamp shared by all rows drops taps that come
 * too close together.
 */
package de.melbetia.app.team;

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
import de.melbetia.app.model.DSPSquad;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamTopscorersAdaper extends RecyclerView.Adapter<TeamTopscorersAdaper.MyViewHolder> {


    /**
     * Used both for Glide loads and for reading the base URL.
     */
    private Context mContext;
    private List<DSPSquad> squads;
    private DSPBaseActivity activity; // Used to start the player page
    private RecyclerView recyclerView;
    /**
     * Set one interval back so the first tap is accepted; shared by all rows.
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;


    /**
     * Konstruktor
     *
     * @param mContext
     * @param squads
     * @param activity
     */
    public TeamTopscorersAdaper(Context mContext, List<DSPSquad> squads, RecyclerView recyclerView, DSPBaseActivity activity) {
        this.mContext = mContext;
        this.squads = squads;
        this.activity = activity;

        // Liste sortieren
        Collections.sort(squads, new Comparator<DSPSquad>() {
            @Override
            public int compare(DSPSquad s1, DSPSquad s2) {

                int s1goals = s1.getGoals() != null ? s1.getGoals().intValue() : 0;
                int s2goals = s2.getGoals() != null ? s2.getGoals().intValue() : 0;

                return s2goals - s1goals;
            }
        });

        this.recyclerView = recyclerView;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.team_topscorerer_row, parent, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Doppelte klicks verhindern
                long now = System.currentTimeMillis();
                // Any tap within the interval is dropped but still moves lastClickTime forward, so
                // rapid repeated taps keep being ignored.
                if (now - lastClickTime < DSPApplication.CLICK_TIME_INTERVAL) {
                    // Zu schnell "gedoppelter" Klick
                    lastClickTime = now;
                    return;
                }

                lastClickTime = now;

                // Resolved at click time because holders move between positions; -1 for a view
                // without a layout position is caught by the check below.
                int index = recyclerView.getChildLayoutPosition(v);

                if (index >= 0 && index < squads.size() && activity != null) {
                    DSPSquad squad = squads.get(index);

                    // Spielerseite öffnen, wenn ein Spieler gesetzt ist
                    if (squad.getFkPlayer() != null) {
                        Intent playerIntent = new Intent(activity, DSPMainActivity.class);
                        // The URL carries the player id, plus teamId only when the team is known.
                        String url = Helper.getBaseURL(mContext) + "mobile/spieler.page?id=" + squad.getFkPlayer();
                        if (squad.getFkTeam() != null) url += "&teamId=" + squad.getFkTeam();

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
        // True only for groups 5 and 6; a null group gives false, so assists are shown.
        boolean hideAssistToShow = squad.getPositionGroup() != null && squad.getPositionGroup().intValue() > 4 ? true : false; // Bei Position > 4 (Tor & Feldspieler) keine Vorlagen anzeigen


        holder.playerFirstName.setText(squad.getFirstName());
        holder.playerLastName.setText(squad.getLastName());

        if (squad.getGoals() != null) {
            // Singular label for exactly one goal: 1 gives "1 Tor", while 0 or 3 give the plural.
            holder.playerGoals.setText(squad.getGoals() + (squad.getGoals().intValue() == 1 ? " Tor" : " Tore"));
        } else {
            holder.playerGoals.setText("");
        }

        // Each branch writes the assists text, so a recycled holder never keeps the previous
        // player's value.
        if (!hideAssistToShow) {
            if (squad.getAssists() != null) {
                holder.playerAssists.setText("Vorlagen: " + squad.getAssists());
            } else {
                holder.playerAssists.setText("");
            }
        } else {
            holder.playerAssists.setText("");
        }

        if (squad.getCountLineups() != null) {
            holder.playerInsets.setText("Einsätze: " + squad.getCountLineups());
        } else {
            holder.playerInsets.setText("");
        }

        // The bundled missing-photo drawable serves as thumbnail while the full photo for the
        // player id loads.
        Glide.with(mContext).load(Helper.getBaseURL(mContext) + "files/" + "PP_" + squad.getFkPlayer() + "_full").thumbnail( //Bild laden
                Glide.with(mContext).load(R.drawable.missing_photo_300)
        ).into(holder.playerPicture); // Einsetzen in view holder
    }


    @Override
    public int getItemCount() {
        return squads != null ? squads.size() : 0;
    }

    /**
     * Caches the row's views once per inflation.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView playerFirstName, playerLastName, playerGoals, playerAssists, playerInsets;
        public ImageView playerPicture;

        public MyViewHolder(View view) {
            super(view);
            playerFirstName = view.findViewById(R.id.player_firstname);
            playerLastName = view.findViewById(R.id.player_lastname);
            playerGoals = view.findViewById(R.id.player_goals);
            playerAssists = view.findViewById(R.id.player_assists);
            playerInsets = view.findViewById(R.id.player_insets);
            playerPicture = view.findViewById(R.id.player_picture);
        }
    }

}
