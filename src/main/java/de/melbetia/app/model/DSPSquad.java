package de.melbetia.app.model;

import java.util.Date;

/**
 * One member of a team's squad for a season, with the player's numbers. A member whose toDate
 * lies in the past has left the team.
 */
public class DSPSquad {

	private Long    fkPlayer;
	private Long    fkTeam;
	private String  firstName;
	private String  lastName;
	private String  nameShort;
	private String  countryName1;
	private String  countryCode1;
	private String  countryCode2;
	private Integer age;
	/**
	 * 1 Torwart, 2 Abwehr, 3 Mittelfeld, 4 Sturm, 5 Tor, 6 Feld.
	 */
	private Integer positionGroup;
	private Integer goals;
	private Integer assists;
	private Integer countLineups;
	private Date    toDate;

	public Long getFkPlayer() {
		return fkPlayer;
	}

	public Long getFkTeam() {
		return fkTeam;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getNameShort() {
		return nameShort;
	}

	public String getCountryName1() {
		return countryName1;
	}

	public String getCountryCode1() {
		return countryCode1;
	}

	public String getCountryCode2() {
		return countryCode2;
	}

	public Integer getAge() {
		return age;
	}

	public Integer getPositionGroup() {
		return positionGroup;
	}

	public Integer getGoals() {
		return goals;
	}

	public Integer getAssists() {
		return assists;
	}

	public Integer getCountLineups() {
		return countLineups;
	}

	public Date getToDate() {
		return toDate;
	}
}
