/*
 * Holds one live-ticker entry for a match and builds it from a server JSON object. create fills
 * the fields key by key. It reads team names and ids from the nested teamHome and teamAway objects
 * and league data from a nested league object, and compareTo then orders entries by match date.
 * Most fields keep the strings as received, while the match, league and sort-order keys are parsed
 * into numbers.
 */
package de.melbetia.app.model;

import de.melbetia.app.Helper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Liveticker extends DSPObject implements Comparable<Liveticker>
{
	private boolean isRunning;
	
	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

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
	private Integer livetickerSortOrder;
	private Long fkMatch;
	private Date date;
	private Long fkLeague;

	public Liveticker(Long id)
	{
		super(id);
	}

	public Liveticker(String id)
	{
		super(id);
	}

	/**
	 * Orders by match date, earliest first. It reads date directly, so both entries must have a
	 * date set; create sets one only when the JSON has matchDate.
	 */
	@Override
	public int compareTo(Liveticker other)
	{
		return this.date.compareTo(other.date);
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

	public String getLeagueName()
	{
		return leagueName;
	}

	public void setLeagueName(String leagueName)
	{
		this.leagueName = leagueName;
	}

	public Integer getLivetickerSortOrder()
	{
		return livetickerSortOrder;
	}

	public void setLivetickerSortOrder(Integer livetickerSortOrder)
	{
		this.livetickerSortOrder = livetickerSortOrder;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Long getFkLeague() {
		return fkLeague;
	}

	public void setFkLeague(Long fkLeague) {
		this.fkLeague = fkLeague;
	}

	public Long getFkMatch() {
		return fkMatch;
	}

	public void setFkMatch(Long fkMatch) {
		this.fkMatch = fkMatch;
	}

	public static Liveticker create(JSONObject response)
	{
		// Starts with the id string "1", which stays in place when the JSON has no "id" key.
		Liveticker model = new Liveticker("1");

		try
		{
			if (response.has("id"))
			{
				// An "id" that is present but not a whole number, such as "abc", makes create
				// return null instead of a model, so callers must handle a null result.
				try
				{
					model.setId(Long.parseLong(response.getString("id")));
				}
				catch (Exception e)
				{
					return null;
				}
			}

			// The venue arrives under the key "stadium" but is stored as location.
			if (response.has("stadium"))
			{
				model.setLocation(response.getString("stadium"));
			}

			if (response.has("goalsHome"))
			{
				model.setGoalsHome(response.getString("goalsHome"));
			}
			// The away side's goals ("goalsAway") become goalsGuest, and the same home/guest
			// naming is used for the team objects below.
			if (response.has("goalsAway"))
			{
				model.setGoalsGuest(response.getString("goalsAway"));
			}

			if(response.has("fkMatch"))
			{
				// A non-numeric fkMatch is ignored and leaves fkMatch null; unlike a bad id, it
				// does not reject the whole entry.
				try
				{
					model.setFkMatch(Long.parseLong(response.getString("fkMatch")));
				}
				catch (Exception e)
				{
					// Do nothing.
				}
			}

			if (response.has("league"))
			{
				JSONObject league = response.getJSONObject("league");

				if (league.has("name"))
				{
					model.setLeagueName(league.getString("name"));
				}

				if (league.has("livetickerSortOrder"))
				{
					// A value that is not a whole number, for example "" or "1.5", gives a null
					// sort order rather than aborting.
					try
					{
						model.setLivetickerSortOrder(Integer.parseInt(league.getString("livetickerSortOrder")));
					}
					catch (Exception e)
					{
						model.setLivetickerSortOrder(null);
					}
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
			}

			if (response.has("teamHome"))
			{
				JSONObject teamHome = response.getJSONObject("teamHome");

				if (teamHome.has("name"))
				{
					model.setTeamHome(teamHome.getString("name"));
				}

				// The team id is stored as the raw string with no parsing, unlike the league and
				// match ids.
				if (teamHome.has("id"))
				{
					model.setFkTeamHome(teamHome.getString("id"));
				}
			}

			if (response.has("teamAway"))
			{
				JSONObject teamGuest = response.getJSONObject("teamAway");

				if (teamGuest.has("name"))
				{
					model.setTeamGuest(teamGuest.getString("name"));
				}

				if (teamGuest.has("id"))
				{
					model.setFkTeamGuest(teamGuest.getString("id"));
				}
			}

			if (response.has("isRunning"))
			{
				model.setRunning(response.getBoolean("isRunning"));
			}

			// An unparseable matchDate falls back to the current time, but a missing key leaves
			// date null. For example {"id":"42","matchDate":"x"} yields id 42 with today's date.
			if (response.has("matchDate"))
			{
				Date dateObject = Helper.parseDateString(response.getString("matchDate"));
				model.setDate(dateObject != null ? dateObject : new Date());
			}
		}
		catch (JSONException e) {
			// Nothing to do.
		}

		// A JSONException at any step ends the filling early. The fields set before it stay, and
		// the partly filled model is still returned.
		return model;
	}
}
