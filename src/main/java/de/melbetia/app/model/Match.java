/*
 * Holds one match with its teams, score, league, tournament and sort keys, and builds it from a
 * server JSON object. create reads each key only when present. It parses ids from strings and
 * takes typed numbers for the result code, sort order and sports type. compareTo uses the sports
 * type, team type, sort order, league, tournament and date keys, in that order, to group matches,
 * so create must have filled them before sorting.
 */
package de.melbetia.app.model;

import de.melbetia.app.Helper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Match extends DSPObject implements Comparable<Match>
{
	private String teamHome;
	private String teamGuest;
	private String goalsHome;
	private String goalsGuest;
	private String homeIconURL;
	private String guestIconURL;
	private String visitors;
	private String location;
	private String leagueName;
	private String fkTeamHome;
	private String fkTeamGuest;
	private Date date;
	private Long fkLeague;
	/**
	 * A primitive, so it is 0 when the JSON has no "_sortOrder" key, and 100 when the key holds
	 * something other than an Integer.
	 */
	private int sortOrder;
	private String teamTypeName;
	private Long fkTeamType;
	private Integer resultCode;
	private String tournamentName;
	private Long fkTournament;
	private Long fkSportsType;

	public String getFkTeamHome() {
		return fkTeamHome;
	}

	public void setFkTeamHome(String fkTeamHome) {
		this.fkTeamHome = fkTeamHome;
	}

	public String getFkTeamGuest() {
		return fkTeamGuest;
	}

	public void setFkTeamGuest(String fkTeamGuest) {
		this.fkTeamGuest = fkTeamGuest;
	}

	public String getTeamHome()
	{
		return teamHome;
	}

	public void setTeamHome(String teamHome)
	{
		this.teamHome = teamHome;
	}

	public String getTeamGuest()
	{
		return teamGuest;
	}

	public void setTeamGuest(String teamGuest)
	{
		this.teamGuest = teamGuest;
	}

	public String getGoalsHome()
	{
		return goalsHome;
	}

	public void setGoalsHome(String goalsHome)
	{
		this.goalsHome = goalsHome;
	}

	public String getGoalsGuest()
	{
		return goalsGuest;
	}

	public void setGoalsGuest(String goalsGuest)
	{
		this.goalsGuest = goalsGuest;
	}

	public String getHomeIconURL() {
		return homeIconURL;
	}

	public void setHomeIconURL(String homeIconURL) {
		this.homeIconURL = homeIconURL;
	}

	public String getGuestIconURL() {
		return guestIconURL;
	}

	public void setGuestIconURL(String guestIconURL) {
		this.guestIconURL = guestIconURL;
	}

	public String getVisitors() {
		return visitors;
	}

	public void setVisitors(String visitors) {
		this.visitors = visitors;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getLeagueName()
	{
		return leagueName;
	}

	public void setLeagueName(String leagueName)
	{
		this.leagueName = leagueName;
	}

	public Long getFkLeague() {
		return fkLeague;
	}

	public void setFkLeague(Long fkLeague) {
		this.fkLeague = fkLeague;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getTeamTypeName()
	{
		return teamTypeName;
	}

	public void setTeamTypeName(String teamTypeName)
	{
		this.teamTypeName = teamTypeName;
	}

	public Long getFkTeamType() {
		return fkTeamType;
	}

	public void setFkTeamType(Long fkTeamType) {
		this.fkTeamType = fkTeamType;
	}

	public Integer getResultCode() {
		return resultCode;
	}

	public void setResultCode(Integer resultCode) {
		this.resultCode = resultCode;
	}

	public String getTournamentName()
	{
		return tournamentName;
	}

	public void setTournamentName(String tournamentName)
	{
		this.tournamentName = tournamentName;
	}

	public Long getFkTournament() {
		return fkTournament;
	}

	public void setFkTournament(Long fkTournament) {
		this.fkTournament = fkTournament;
	}

	public Long getFkSportsType() {
		return fkSportsType;
	}

	public void setFkSportsType(Long sportsType) {
		this.fkSportsType = sportsType;
	}

	@Override
	public int compareTo(Match other)
	{
		// Each key decides the order only when both matches carry it and the values differ.
		// Otherwise the comparison falls through to the next key.
		if (this.fkSportsType != null && other.fkSportsType != null && !this.fkSportsType.equals(other.fkSportsType))
		{
			return this.fkSportsType.compareTo(other.fkSportsType);
		}

		if (this.fkTeamType != null && other.fkTeamType != null && !this.fkTeamType.equals(other.fkTeamType))
		{
			return this.fkTeamType.compareTo(other.fkTeamType);
		}

		// A lower sortOrder sorts first. For example, this=1 and other=3 gives -1; equal values
		// move on to the league check.
		if (other.sortOrder != this.sortOrder)
		{
			return other.sortOrder > this.sortOrder ? -1 : 1;
		}

		// The league key, too, is used only when both sides have it. Different leagues are ordered
		// by name, not id, so two leagues with the same name compare as 0 and the later keys are
		// never checked.
		if (this.fkLeague != null && other.fkLeague != null && !other.fkLeague.equals(this.fkLeague))
		{
			return this.leagueName.compareTo(other.leagueName);
		}

		// The tournament is compared by numeric id, not by name.
		if (this.fkTournament != null && other.fkTournament != null && !this.fkTournament.equals(other.fkTournament))
		{
			return this.fkTournament.compareTo(other.fkTournament);
		}

		// The final tie-break reads date directly, so both matches need a date if every earlier
		// key ties or is missing.
		return this.date.compareTo(other.date);
	}

	public static Match create(JSONObject response)
	{
		// The id is set only when the JSON has "id"; otherwise it keeps whatever the no-argument
		// constructor gives it.
		Match model = new Match();

		try
		{
			if (response.has("id"))
			{
				// A present but non-numeric "id" makes create return null, so callers must expect
				// a null match.
				try
				{
					model.setId(Long.parseLong(response.getString("id")));
				}
				catch (Exception e)
				{
					return null;
				}
			}

			if (response.has("location"))
			{
				model.setLocation(response.getString("location"));
			}

			if (response.has("goalsHome"))
			{
				model.setGoalsHome(response.getString("goalsHome"));
			}
			if (response.has("goalsAway"))
			{
				model.setGoalsGuest(response.getString("goalsAway"));
			}

			// The team keys are read from top-level "fkTeam_home"/"fkTeam_away" strings, while the
			// team names come from the nested team_home/team_away objects further down.
			if (response.has("fkTeam_home"))
			{
				model.setFkTeamHome(response.getString("fkTeam_home"));
			}

			if (response.has("fkTeam_away"))
			{
				model.setFkTeamGuest(response.getString("fkTeam_away"));
			}

			// Only an Integer value is kept. A string such as "2", a decimal or JSON null all
			// leave resultCode null, the same as a missing key.
			if (response.has("resultCode"))
			{
				Object resultCode = response.get("resultCode");
				if (resultCode != null && resultCode instanceof Integer)
				{
					model.setResultCode((Integer)resultCode);
				}
				else
				{
					model.setResultCode(null);
				}
			}
			else
			{
				model.setResultCode(null);
			}

			// When the key holds something other than an Integer, 100 is used, so that match sorts
			// after any with a smaller order within the same sports and team type.
			if (response.has("_sortOrder"))
			{
				Object sortOrder = response.get("_sortOrder");
				if (sortOrder != null && sortOrder instanceof Integer)
				{
					model.setSortOrder((Integer)sortOrder);
				}
				else
				{
					model.setSortOrder(100);
				}
			}

			if (response.has("_fkSportsType"))
			{
				Object fkSportsType = response.get("_fkSportsType");
				// Only a number is kept, Integer or Long; any other type leaves fkSportsType
				// null, so compareTo skips that key.
				if (fkSportsType != null && fkSportsType instanceof Number)
				{
					model.setFkSportsType(((Number)fkSportsType).longValue());
				}
				else
				{
					model.setFkSportsType(null);
				}
			}

			// League name, id and team type are all taken from the nested league object. A bad id
			// or fkTeamType string is skipped and leaves that key null.
			if (response.has("league"))
			{
				JSONObject league = response.getJSONObject("league");

				if (league.has("name"))
				{
					model.setLeagueName(league.getString("name"));
				}

				if(league.has("id"))
				{
					try
					{
						model.setFkLeague(Long.parseLong(league.getString("id")));
					}
					catch (Exception e)
					{
						// Do nothing.
					}
				}

				if(league.has("fkTeamType"))
				{
					try
					{
						model.setFkTeamType(Long.parseLong(league.getString("fkTeamType")));
					}
					catch (Exception e)
					{
						// Do nothing.
					}
				}

				// The team type's display name lives one level deeper, in league.teamType.name.
				if (league.has("teamType"))
				{
					JSONObject teamType = league.getJSONObject("teamType");

					if (teamType.has("name"))
					{
						model.setTeamTypeName(teamType.getString("name"));
					}
				}
			}

			if (response.has("team_home"))
			{
				JSONObject teamHome = response.getJSONObject("team_home");

				if (teamHome.has("name"))
				{
					model.setTeamHome(teamHome.getString("name"));
				}
			}

			if (response.has("team_away"))
			{
				JSONObject teamGuest = response.getJSONObject("team_away");

				if (teamGuest.has("name"))
				{
					model.setTeamGuest(teamGuest.getString("name"));
				}
			}

			// An unparseable matchDate becomes the current time, while a missing key leaves date
			// null.
			if (response.has("matchDate"))
			{
				Date dateObject = Helper.parseDateString(response.getString("matchDate"));
				model.setDate(dateObject != null ? dateObject : new Date());
			}

			// Tournament name and id come from the nested tournament object, and the id is parsed
			// to a number for compareTo.
			if (response.has("tournament"))
			{
				JSONObject tournament = response.getJSONObject("tournament");

				if (tournament.has("tournamentName"))
				{
					model.setTournamentName(tournament.getString("tournamentName"));
				}

				if(tournament.has("id"))
				{
					try
					{
						model.setFkTournament(Long.parseLong(tournament.getString("id")));
					}
					catch (Exception e)
					{
						// Do nothing.
					}
				}
			}
		}
		catch (JSONException e) {
			// Nothing to do.
		}

		// A JSONException at any earlier step skips the remaining keys, but the partly filled
		// match is still returned here.
		return model;
	}
}
