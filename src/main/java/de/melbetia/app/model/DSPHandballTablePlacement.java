/*
 * Adds to the inherited table placement the goal and point adjustments, a withdrawn flag, a
 * last-season status and league and season ids. Points are kept as text, and the getPointsAsString
 * override returns them as stored.
 */
package de.melbetia.app.model;

import de.melbetia.app.DSPTablePlacement;

public class DSPHandballTablePlacement extends DSPTablePlacement {
    /**
     * The adjustment values are boxed and stay null when not set; nothing in this class applies
     * them to the points.
     */
    private Integer adjustmentGoals;
    private Integer adjustmentGoalsAgainst;
    private Integer adjustmentGoalsFrom;
    private Integer adjustmentPoints;
    /**
     * Held as a string, so the override below can return it without any number formatting.
     */
    private String points;
    /**
     * Boxed, so it may be null; callers must check before unboxing it to a boolean.
     */
    private Boolean withdrawn;

    private Integer lastSeasonStatus;

    private Long fkLeague;   //id
    private Long fkSeason;   //id

    /**
     * Returns an empty string instead of null, e.g. a placement with no points set yields "".
     */
    @Override
    public String getPointsAsString() {
        return points != null ? points : "";
    }

    public Integer getAdjustmentGoals() {
        return adjustmentGoals;
    }

    public void setAdjustmentGoals(Integer adjustmentGoals) {
        this.adjustmentGoals = adjustmentGoals;
    }

    public Integer getAdjustmentGoalsAgainst() {
        return adjustmentGoalsAgainst;
    }

    public void setAdjustmentGoalsAgainst(Integer adjustmentGoalsAgainst) {
        this.adjustmentGoalsAgainst = adjustmentGoalsAgainst;
    }

    public Integer getAdjustmentGoalsFrom() {
        return adjustmentGoalsFrom;
    }

    public void setAdjustmentGoalsFrom(Integer adjustmentGoalsFrom) {
        this.adjustmentGoalsFrom = adjustmentGoalsFrom;
    }

    public Integer getAdjustmentPoints() {
        return adjustmentPoints;
    }

    public void setAdjustmentPoints(Integer adjustmentPoints) {
        this.adjustmentPoints = adjustmentPoints;
    }

    public Integer getLastSeasonStatus() {
        return lastSeasonStatus;
    }

    public void setLastSeasonStatus(Integer lastSeasonStatus) {
        this.lastSeasonStatus = lastSeasonStatus;
    }

    public Long getFkLeague() {
        return fkLeague;
    }

    public void setFkLeague(Long fkLeague) {
        this.fkLeague = fkLeague;
    }

    public Long getFkSeason() {
        return fkSeason;
    }

    public void setFkSeason(Long fkSeason) {
        this.fkSeason = fkSeason;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public Boolean getWithdrawn() {
        return withdrawn;
    }

    public void setWithdrawn(Boolean withdrawn) {
        this.withdrawn = withdrawn;
    }
}
