/*
 * Feeds a fixed eight-row RecyclerView table that compares the league standings of two teams side
 * by side. Each row is bound by its position: getLabel supplies the caption, and getValue runs
 * once with the home placement and once with the away placement to fill the two value columns.
 * Per-match averages divide a total by getMatchCount, which is won plus lost plus drawn matches.
 * For the points average, getPoints recomputes the points from wins and draws, depending on the
 * sport-specific placement subclass.
 */
package de.melbetia.app.article;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.melbetia.app.DSPTablePlacement;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPHandballTablePlacement;
import de.melbetia.app.model.DSPMatch;
import de.melbetia.app.model.DSPSoccerTablePlacement;

public class MatchPreviewStatisticsAdapter extends RecyclerView.Adapter<MatchPreviewStatisticsAdapter.ViewHolder> {

    private DSPMatch match;
    /**
     * Standings of the two teams being compared; every row reads both of them.
     */
    private DSPTablePlacement home;
    private DSPTablePlacement away;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView teamHomeValue;
        public TextView teamAwayValue;
        public TextView valueLabel;

        public ViewHolder(View v, MatchPreviewStatisticsAdapter adapter) {
            super(v);

            teamHomeValue = v.findViewById(R.id.teamHomeValue);
            teamAwayValue = v.findViewById(R.id.teamAwayValue);
            valueLabel = v.findViewById(R.id.valueLabel);
        }
    }

    public MatchPreviewStatisticsAdapter(final DSPMatch match, final DSPTablePlacement home, final DSPTablePlacement away) {
        this.match = match;
        this.home = home;
        this.away = away;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.match_preview_statistics_row, parent, false);
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.valueLabel.setText(getLabel(position));
        holder.teamHomeValue.setText(getValue(position, home));
        holder.teamAwayValue.setText(getValue(position, away));
    }

    /**
     * Maps a row index to a value: even rows 0 to 6 hold totals, and odd rows from 3 up hold
     * per-match averages. Averages use two decimals and return "0" when there are no matches, so
     * they never divide by zero. Indexes outside 0 to 7 return an empty string.
     */
    private String getValue(final int position, final DSPTablePlacement placement) {
        switch (position) {
            case 0:
                return "" + placement.getTablePosition();
            case 1:
                return "" + getMatchCount(placement);
            case 2:
                return placement.getPointsAsString();
            case 3: {
                final int matchCount = getMatchCount(placement);
                // Example for a soccer placement with 5 wins, 2 draws and 3 losses: 10 matches and
                // 5*3+2 = 17 points, so 17/10 is shown as "1.70", or as "1,70" under a German
                // default locale, because String.format uses the default locale.
                return matchCount > 0 ? String.format("%.2f", (double) getPoints(placement) / matchCount) : "0";
            }
            case 4:
                return "" + placement.getGoalsFrom();
            case 5: {
                final int matchCount = getMatchCount(placement);
                return matchCount > 0 ? String.format("%.2f", (double) placement.getGoalsFrom().intValue() / matchCount) : "0";
            }
            case 6:
                return "" + placement.getGoalsAgainst();
            case 7: {
                final int matchCount = getMatchCount(placement);
                return matchCount > 0 ? String.format("%.2f", (double) placement.getGoalsAgainst().intValue() / matchCount) : "0";
            }
        }
        return "";
    }

    /**
     * A win is worth 3 points for soccer and 2 for handball, and each draw adds 1. A null
     * placement or any other subclass gives 0, so its average shows as 0.00 or "0".
     */
    private int getPoints(final DSPTablePlacement placement) {
        if (placement == null) {
            return 0;
        }
        if (placement instanceof DSPSoccerTablePlacement) {
            return 3 * placement.getMatchesWon() + placement.getMatchesTide();
        } else if (placement instanceof DSPHandballTablePlacement) {
            return 2 * placement.getMatchesWon() + placement.getMatchesTide();
        }
        return 0;
    }

    /**
     * A null placement counts as zero matches, which sends the average rows to their "0" fallback.
     */
    private int getMatchCount(final DSPTablePlacement placement) {
        if (placement == null) {
            return 0;
        }
        return placement.getMatchesWon() + placement.getMatchesLost() + placement.getMatchesTide();
    }

    private String getLabel(final int position) {
        switch (position) {
            case 0:
                return "Tabelle";
            case 1:
                return "Spiele";
            case 2:
                return "Punkte";
            case 3:
                return "pro Spiel";
            case 4:
                return "Tore";
            case 5:
                return "pro Spiel";
            case 6:
                return "Gegentore";
            case 7:
                return "pro Spiel";
        }
        return "";
    }

    /**
     * Must match the eight cases handled in getLabel and getValue; any extra row would render
     * blank.
     */
    @Override
    public int getItemCount() {
        return 8;
    }
}
