/*
 * Holds one match's data, where most getters use this object's own field first and fall back to
 * the nested match in the match field when that field is null. This lets a wrapper carry a few
 * overrides and delegate the rest. getFkLeague goes further: it looks in the league list or the
 * nested match and stores what it finds. getPlayer and getTeam scan lists by id, and
 * getResultAfterGoal replays goals in list order to rebuild a running score. Three status checks
 * read the liveticker or the scheduled start time. Players, lineups, substitutions, league,
 * lastEdited, withdrawn, fkSeason, the other team names and the live scores have no fallback.
 */
package de.melbetia.app.model;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DSPMatch {

    private Long id;
    private List<DSPTeam> teams;
    private List<DSPPlayer> players;
    private String referee;
    /**
     * getResultAfterGoal compares each goal's team id against these two ids, taken through their
     * getters, to decide which side scored.
     */
    private Long fkTeam_home;
    private Long fkTeam_away;
    private String teamHome;
    private String otherTeamHome;
    private String teamAway;
    private String otherTeamAway;
    private String location;
    private Integer visitors;
    private Integer matchDay;
    private Date matchDate;
    private Long fkSeason;
    private Long fkLeague;
    /**
     * getFkLeague takes the id of the first entry in this list that has a non-null id.
     */
    private List<DSPLeague> league;
    private Integer resultCode;
    private List<DSPSubstitution> substitutions;
    private Integer goalsAway;
    private Integer goalsHome;
    private Integer goalsHomeHalftime;
    private Integer goalsAwayHalftime;
    /**
     * Unlike goalsHome and goalsAway, the live score fields never fall back to the nested match.
     */
    private Integer liveGoalsHome;
    private Integer liveGoalsAway;
    private Boolean withdrawn;
    private List<DSPGoal> goals;
    private Date lastEdited;
    private List<DSPCard> cards;
    private List<DSPLineup> lineups;
    /**
     * Getters with a fallback follow this reference until they reach a non-null value or a null
     * match, so a chain of wrappers resolves level by level and must end.
     */
    private DSPMatch match;
    private DSPLiveticker liveticker;

    public List<DSPSubstitution> getSubstitutions() {
        return substitutions;
    }

    public void setSubstitutions(List<DSPSubstitution> substitutions) {
        this.substitutions = substitutions;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Only a null list falls back, and an empty own list still wins, so setting an empty list
     * hides the nested match's teams; the same holds for the goal and card getters.
     */
    public List<DSPTeam> getTeams() {
        if (teams != null)
            return teams;
        else if (match != null)
            return match.getTeams();
        else
            return null;
    }

    public void setTeams(List<DSPTeam> teams) {
        this.teams = teams;
    }

    public List<DSPPlayer> getPlayers() {
        return players;
    }

    public void setPlayers(List<DSPPlayer> players) {
        this.players = players;
    }

    /**
     * After setId(null), the id of the nested match is reported instead.
     */
    public Long getId() {
        if (id != null)
            return id;
        else if (match != null)
            return match.getId();
        else
            return null;
    }

    public Integer getVisitors() {
        if (visitors != null)
            return visitors;
        else if (match != null)
            return match.getVisitors();
        else
            return null;
    }

    public void setVisitors(Integer visitors) {
        this.visitors = visitors;
    }

    public void setLastEdited(Date lastEdited) {
        this.lastEdited = lastEdited;
    }

    public Date getLastEdited() {
        return lastEdited;
    }

    public String getLocation() {
        if (location != null)
            return location;
        else if (match != null)
            return match.getLocation();
        else
            return null;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReferee() {
        if (referee != null)
            return referee;
        else if (match != null)
            return match.getReferee();
        else
            return null;
    }

    public void setReferee(String referee) {
        this.referee = referee;
    }

    public String getTeamAway() {
        if (teamAway != null)
            return teamAway;
        else if (match != null)
            return match.getTeamAway();
        else
            return null;
    }

    public void setTeamAway(String teamAway) {
        this.teamAway = teamAway;
    }

    public String getTeamHome() {
        if (teamHome != null)
            return teamHome;
        else if (match != null)
            return match.getTeamHome();
        else
            return null;
    }

    public void setTeamHome(String teamHome) {
        this.teamHome = teamHome;
    }

    public DSPLiveticker getLiveticker(){
        return this.liveticker;
    }

    public void setLiveticker(DSPLiveticker liveticker){
        this.liveticker = liveticker;
    }

    public DSPMatch getMatch(){
        return this.match;
    }

    public void setMatch(DSPMatch match){
        this.match = match;
    }

    public Boolean getWithdrawn() {
        return withdrawn;
    }

    public void setWithdrawn(Boolean withdrawn) {
        this.withdrawn = withdrawn;
    }

    public List<DSPGoal> getGoals() {
        if (goals != null)
            return goals;
        else if (match != null)
            return match.getGoals();
        else
            return null;
    }

    public void setGoals(List<DSPGoal> goals) {
        this.goals = goals;
    }

    public List<DSPLeague> getLeague() {
        return league;
    }

    public void setLeague(List<DSPLeague> league) {
        this.league = league;
    }

    public List<DSPLineup> getLineups() {
        return lineups;
    }

    public void setLineups(List<DSPLineup> lineups) {
        this.lineups = lineups;
    }

    public List<DSPCard> getCards() {
        if (cards != null)
            return cards;
        else if (match != null)
            return match.getCards();
        else
            return null;
    }

    public void setCards(List<DSPCard> cards) {
        this.cards = cards;
    }

    /**
     * Looks for an id in this order: the explicit value, then the first league entry with a
     * non-null id, then the nested match's raw field. A value found this way is written into
     * fkLeague, so later calls return it even if the league list changes, until setFkLeague(null)
     * clears it.
     */
    public Long getFkLeague() {
        if (fkLeague != null)
            return fkLeague;
        if (league != null && !league.isEmpty()) {
            // The loop variable shadows the field but iterates over the field's list.
            for (DSPLeague league : league) {
                if (league.getId() != null) {
                    fkLeague = league.getId();
                    return fkLeague;
                }
            }
        }
        // This reads match.fkLeague directly rather than calling match.getFkLeague(), so only one
        // level is consulted and the nested match's league list is never searched.
        if (match != null && match.fkLeague != null) {
            fkLeague = match.fkLeague;
            return fkLeague;
        }

        return null;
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

    public Long getFkTeam_away() {
        if (fkTeam_away != null)
            return fkTeam_away;
        else if (match != null)
            return match.getFkTeam_away();
        else
            return null;
    }

    public void setFkTeam_away(Long fkTeam_away) {
        this.fkTeam_away = fkTeam_away;
    }

    public Long getFkTeam_home() {
        if (fkTeam_home != null)
            return fkTeam_home;
        else if (match != null)
            return match.getFkTeam_home();
        else
            return null;
    }

    public void setFkTeam_home(Long fkTeam_home) {
        this.fkTeam_home = fkTeam_home;
    }

    public Integer getGoalsAway() {
        if (goalsAway != null)
            return goalsAway;
        else if (match != null)
            return match.getGoalsAway();
        else
            return null;
    }

    public void setGoalsAway(Integer goalsAway) {
        this.goalsAway = goalsAway;
    }

    public Integer getGoalsAwayHalftime() {
        if (goalsAwayHalftime != null)
            return goalsAwayHalftime;
        else if (match != null)
            return match.getGoalsAwayHalftime();
        else
            return null;
    }

    public void setGoalsAwayHalftime(Integer goalsAwayHalftime) {
        this.goalsAwayHalftime = goalsAwayHalftime;
    }

    public Integer getGoalsHome() {
        if (goalsHome != null)
            return goalsHome;
        else if (match != null)
            return match.getGoalsHome();
        else
            return null;
    }

    public void setGoalsHome(Integer goalsHome) {
        this.goalsHome = goalsHome;
    }

    public Integer getGoalsHomeHalftime() {
        if (goalsHomeHalftime != null)
            return goalsHomeHalftime;
        else if (match != null)
            return match.getGoalsHomeHalftime();
        else
            return null;
    }

    public void setGoalsHomeHalftime(Integer goalsHomeHalftime) {
        this.goalsHomeHalftime = goalsHomeHalftime;
    }

    public Integer getMatchDay() {
        if (matchDay != null)
            return matchDay;
        else if (match != null)
            return match.getMatchDay();
        else
            return null;
    }

    public void setMatchDay(Integer matchDay) {
        this.matchDay = matchDay;
    }

    public Integer getResultCode() {
        if (resultCode != null)
            return resultCode;
        else if (match != null)
            return match.getResultCode();
        else
            return null;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public Date getMatchDate() {
        if (matchDate != null)
            return matchDate;
        else if (match != null)
            return match.getMatchDate();
        else
            return null;
    }

    public void setMatchDate(Date matchDate) {
        this.matchDate = matchDate;
    }

    public String getOtherTeamAway() {
        return otherTeamAway;
    }

    public void setOtherTeamAway(String otherTeamAway) {
        this.otherTeamAway = otherTeamAway;
    }

    public String getOtherTeamHome() {
        return otherTeamHome;
    }

    public void setOtherTeamHome(String otherTeamHome) {
        this.otherTeamHome = otherTeamHome;
    }

    /**
     * A null id returns null without scanning. The list comes from getPlayers, which has no
     * fallback, so players must be set before calling or the loop throws NullPointerException.
     */
    public DSPPlayer getPlayer(Long player) {
        if (player == null) {
            return null;
        }

        for (DSPPlayer p : getPlayers()) {
            if (p.getId().equals(player)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Counts goals in list order, home in slot 0 and away in slot 1, up to and including the goal
     * with the given id. For example, goals with ids 7 (home), 8 (away) and 9 (home) give {1, 1}
     * for id 8. An id that matches no goal yields the final tally.
     */
    public int[] getResultAfterGoal(Long aiGoalId) {
        int[] result = {0, 0};

        for (DSPGoal goal : getGoals()) {
            // A goal whose team matches neither side raises neither count.
            if (goal.getFkTeam().equals(getFkTeam_home()))
                result[0]++;
            if (goal.getFkTeam().equals(getFkTeam_away()))
                result[1]++;

            // The check comes after counting, so the named goal itself is included in the result.
            if (goal.getId().equals(aiGoalId))
                break;
        }

        return result;
    }

    /**
     * Uses getTeams, so teams held only by the nested match are searched too. A null id returns
     * null, and a null team list makes the loop throw.
     */
    public DSPTeam getTeam(Long team) {
        if (team == null) {
            return null;
        }

        for (DSPTeam t : getTeams()) {
            if (t.getId().equals(team)) {
                return t;
            }
        }
        return null;
    }

    public Integer getLiveGoalsHome() {
        return liveGoalsHome;
    }

    public void setLiveGoalsHome(Integer liveGoalsHome) {
        this.liveGoalsHome = liveGoalsHome;
    }

    public Integer getLiveGoalsAway() {
        return liveGoalsAway;
    }

    public void setLiveGoalsAway(Integer liveGoalsAway) {
        this.liveGoalsAway = liveGoalsAway;
    }

    /**
     * Reads the field directly rather than getGoals, so goals held only by the nested match make
     * this return false.
     */
    public boolean hasGoals() {
        return goals != null && !goals.isEmpty();
    }

    /**
     * True as soon as one liveticker entry has the GOAL event and a team attached; goal entries
     * without a team do not count.
     */
    public boolean hasLivetickerGoals() {
        if (getLiveticker() != null && getLiveticker().getLiveTickerData() != null) {
            for (DSPLivetickerData data : getLiveticker().getLiveTickerData()) {
                if (DSPLivetickerData.GOAL.equals(data.getEvent()) && data.getFkTeam() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null or 0 state gives false, state 4 gives false, and every other positive state gives true.
     * The liveticker has no fallback to the nested match.
     */
    public boolean isLivetickerRunning() {
        return getLiveticker() != null && getLiveticker().getLiveTicker() != null && getLiveticker().getLiveTicker().getState() != null && getLiveticker().getLiveTicker().getState() > 0 && getLiveticker().getLiveTicker().getState() != 4;
    }

    // Match counts as running from its scheduled start until 105 minutes later
    public boolean isMatchRunningByMatchDate()
    {
        // getMatchDate falls back to the nested match, so a wrapper without its own date still
        // uses the scheduled start.
        Date matchDate = getMatchDate();
        if (matchDate == null){
            return false;
        }

        Date now = new Date();
        // Both comparisons are strict, so the exact start instant and the instant 105 minutes
        // later both give false. For a start at 15:30, the check is true only strictly between
        // 15:30 and 17:15.
        if(matchDate.before(now))
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(matchDate);
            calendar.add(Calendar.MINUTE, 105);
            if(now.before(calendar.getTime())) {
                return true;
            }
        }
        return false;
    }
}
