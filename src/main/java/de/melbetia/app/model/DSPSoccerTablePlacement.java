/*
 * Holds one soccer table row on top of DSPTablePlacement. It adds league and season keys, points,
 * four adjustment values, a withdrawn flag and a last-season status. It overrides the points text
 * and the goals accessors, which read and write the inherited goalsFrom and goalsAgainst fields.
 */
package de.melbetia.app.model;

import de.melbetia.app.DSPTablePlacement;

public class DSPSoccerTablePlacement extends DSPTablePlacement {
    private Long fkLeague;
    private Long fkSeason;
    private Integer points;

    /**
     * The adjustment values are only stored, and nothing in this class applies them to points or
     * goals.
     */
    private Integer adjustmentGoals;
    private Integer adjustmentGoalsAgainst;
    private Integer adjustmentGoalsFrom;
    private Integer adjustmentPoints;

    private Boolean withdrawn;

    /**
     * Stored as given; this class defines no meaning for its values.
     */
    private Integer lastSeasonStatus;

    /**
     * Null points give an empty string, so a row without points shows as blank rather than "null";
     * 0 gives "0".
     */
    @Override
    public String getPointsAsString() {
        if (points != null) {
            return points.toString();
        } else {
            return "";
        }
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

    /**
     * Reads the inherited goalsAgainst field, so the value is shared with any superclass code that
     * uses that field.
     */
    @Override
    public Integer getGoalsAgainst() {
        return goalsAgainst;
    }

    @Override
    public void setGoalsAgainst(Integer goalsAgainst) {
        this.goalsAgainst = goalsAgainst;
    }

    @Override
    public Integer getGoalsFrom() {
        return goalsFrom;
    }

    @Override
    public void setGoalsFrom(Integer goalsFrom) {
        this.goalsFrom = goalsFrom;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }


    public Boolean getWithdrawn() {
        return withdrawn;
    }

    public void setWithdrawn(Boolean withdrawn) {
        this.withdrawn = withdrawn;
    }
 
    
}
