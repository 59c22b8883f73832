/*
 * Holds one team's row of a league table: team key and name, match counts, goals and table
 * position, each with a plain getter and setter. Subclasses supply getPointsAsString, since no
 * points value is stored here.
 */
package de.melbetia.app;

public abstract class DSPTablePlacement {
    protected Long fkTeam;
    protected String teamName;
    /**
     * The four match counters and goalDiff start at zero, so they read as 0 until set, but their
     * setters accept null.
     */
    protected Integer matchesLost = 0;
    protected Integer matchesRevalued = 0;
    protected Integer matchesTide = 0;
    protected Integer matchesWon = 0;
    /**
     * goalDiff is stored, not derived: setting goalsFrom or goalsAgainst does not change it.
     */
    protected Integer goalDiff = 0;
    /**
     * These three start null, so unboxing their getters' results before they are set throws
     * NullPointerException.
     */
    protected Integer tablePosition;
    protected Integer goalsFrom;
    protected Integer goalsAgainst;

    public Long getFkTeam() {
        return fkTeam;
    }

    public void setFkTeam(Long fkTeam) {
        this.fkTeam = fkTeam;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public Integer getMatchesLost() {
        return matchesLost;
    }

    public void setMatchesLost(Integer matchesLost) {
        this.matchesLost = matchesLost;
    }

    public Integer getMatchesRevalued() {
        return matchesRevalued;
    }

    public void setMatchesRevalued(Integer matchesRevalued) {
        this.matchesRevalued = matchesRevalued;
    }

    public Integer getMatchesTide() {
        return matchesTide;
    }

    public void setMatchesTide(Integer matchesTide) {
        this.matchesTide = matchesTide;
    }

    public Integer getMatchesWon() {
        return matchesWon;
    }

    public void setMatchesWon(Integer matchesWon) {
        this.matchesWon = matchesWon;
    }

    public Integer getGoalDiff() {
        return goalDiff;
    }

    public void setGoalDiff(Integer goalDiff) {
        this.goalDiff = goalDiff;
    }

    public Integer getTablePosition() {
        return tablePosition;
    }

    public void setTablePosition(Integer tablePosition) {
        this.tablePosition = tablePosition;
    }

    public Integer getGoalsFrom() {
        return goalsFrom;
    }

    public void setGoalsFrom(Integer goalsFrom) {
        this.goalsFrom = goalsFrom;
    }

    public Integer getGoalsAgainst() {
        return goalsAgainst;
    }

    public void setGoalsAgainst(Integer goalsAgainst) {
        this.goalsAgainst = goalsAgainst;
    }

    /**
     * Each subclass decides how its points are turned into text.
     */
    public abstract String getPointsAsString();
}
