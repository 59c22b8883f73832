/*
 * Holds one scheduled match as a flat record: team ids and names, league, matchday values, scores,
 * attendance and status flags. getFkLeague is the only accessor that derives anything: it pulls
 * the id from the league object and stores it. Every other getter and setter reads or writes its
 * field as given.
 */
package de.melbetia.app.model;

import java.util.Date;

public class DSPMatchScheduleInfo {
    private Long id;
    private Long fkLeague;
    private DSPLeague league;
    private Long fkTeam_home;
    private String teamHome;
    private Long fkTeam_away;
    private String teamAway;
    private Integer matchDay;
    private Integer assumedMatchDay;
    /**
     * The setter stores the caller's Date object itself, so changes the caller later makes to that
     * object show up here.
     */
    private Date matchDate;
    private Integer goalsAway;
    private Integer goalsHome;
    private Integer goalsHomeHalftime;
    private Integer goalsAwayHalftime;
    private Integer resultCode;
    private Integer visitors;
    private String referee;
    private String location;
    private Date lastEdited;
    /**
     * finished and sold_out are Boolean wrappers with three states (true, false, or unset as
     * null), so unboxing an unset flag throws NullPointerException.
     */
    private Boolean finished;
    private Boolean sold_out;

    /**
     * An explicit fkLeague wins. Otherwise league.getId() is copied into fkLeague, so a later
     * setLeague does not change the result until setFkLeague(null). If the league id is null, null
     * is stored and the next call tries the league again.
     */
    public Long getFkLeague() {
        if (fkLeague != null) {
            return fkLeague;
        } else if (league != null) {
            fkLeague = league.getId();
            return fkLeague;
        }

        // Reached only when both fkLeague and league are null, so this returns null.
        return fkLeague;
    }

    public void setFkLeague(Long fkLeague) {
        this.fkLeague = fkLeague;
    }

    public DSPLeague getLeague() {
        return league;
    }

    public void setLeague(DSPLeague league) {
        this.league = league;
    }

    public Integer getAssumedMatchDay() {
        return assumedMatchDay;
    }

    public void setAssumedMatchDay(Integer assumedMatchDay) {
        this.assumedMatchDay = assumedMatchDay;
    }

    public Integer getGoalsAway() {
        return goalsAway;
    }

    public void setGoalsAway(Integer goalsAway) {
        this.goalsAway = goalsAway;
    }

    public Integer getGoalsAwayHalftime() {
        return goalsAwayHalftime;
    }

    public void setGoalsAwayHalftime(Integer goalsAwayHalftime) {
        this.goalsAwayHalftime = goalsAwayHalftime;
    }

    public Integer getGoalsHome() {
        return goalsHome;
    }

    public void setGoalsHome(Integer goalsHome) {
        this.goalsHome = goalsHome;
    }

    public Integer getGoalsHomeHalftime() {
        return goalsHomeHalftime;
    }

    public void setGoalsHomeHalftime(Integer goalsHomeHalftime) {
        this.goalsHomeHalftime = goalsHomeHalftime;
    }

    public Integer getMatchDay() {
        return matchDay;
    }

    public void setMatchDay(Integer matchDay) {
        this.matchDay = matchDay;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public Integer getVisitors() {
        return visitors;
    }

    public void setVisitors(Integer visitors) {
        this.visitors = visitors;
    }

    public Long getFkTeam_away() {
        return fkTeam_away;
    }

    public void setFkTeam_away(Long fkTeam_away) {
        this.fkTeam_away = fkTeam_away;
    }

    public Long getFkTeam_home() {
        return fkTeam_home;
    }

    public void setFkTeam_home(Long fkTeam_home) {
        this.fkTeam_home = fkTeam_home;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getFinished() { return finished; }

    public void setFinished(Boolean finished) { this.finished = finished; }

    public Boolean getSold_out() { return sold_out; }

    public void setSold_out(Boolean sold_out) { this.sold_out = sold_out; }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReferee() {
        return referee;
    }

    public void setReferee(String referee) {
        this.referee = referee;
    }

    public String getTeamAway() {
        return teamAway;
    }

    public void setTeamAway(String teamAway) {
        this.teamAway = teamAway;
    }

    public String getTeamHome() {
        return teamHome;
    }

    public void setTeamHome(String teamHome) {
        this.teamHome = teamHome;
    }

    public Date getLastEdited() {
        return lastEdited;
    }

    public void setLastEdited(Date lastEdited) { this.lastEdited = lastEdited; }

    public Date getMatchDate(){
        return matchDate;
    }

    public void setMatchDate( Date date) { this.matchDate = date; }
}
