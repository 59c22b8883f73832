/*
 * Header of a live ticker: its own id, the match id, the match date, a state value, the league and
 * a user. The league is a DSPLeague, which may in turn carry a DSPLeagueInfo.
 */
package de.melbetia.app.model;

import java.util.Date;

public class DSPLivetickerInfo {

	private Long fkMatch;
	private Long id;
	private Date matchDate;
	private Integer state;
	private DSPLeague league;
	private DSPUser user;

	public DSPLivetickerInfo() {

	}

	public Long getFkMatch() {

		return this.fkMatch;
	}

	public void setFkMatch(Long fkMatch) {

		this.fkMatch = fkMatch;
	}

	public Long getId() {

		return this.id;
	}

	public void setId(Long id) {

		this.id = id;
	}

	public DSPLeague getLeague() {

		return this.league;
	}

	public void setLeague(DSPLeague league) {

		this.league = league;
	}

	public Date getMatchDate() {

		return this.matchDate;
	}

	/**
	 * java.util.Date is mutable and the reference is stored as given, so changing the caller's
	 * Date also changes this value.
	 */
	public void setMatchDate(Date matchDate) {

		this.matchDate = matchDate;
	}

	public Integer getState() {

		return this.state;
	}

	public void setState(Integer state) {

		this.state = state;
	}

	public DSPUser getUser() {

		return this.user;
	}

	public void setUser(DSPUser user) {

		this.user = user;
	}
}
