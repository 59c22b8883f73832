/*
 * One lineup entry: its own id, the team and player ids, a shirt number, a starting-lineup value
 * and free text for the player. Every field is a nullable box or string, so fkPlayer and
 * playerFreetext can both be set, either one alone, or neither.
 */
package de.melbetia.app.model;

public class DSPLineup {

	private Long    fkPlayer;
	private Long    id;
	private Long    fkTeam;
	private Integer shirtNumber;
	/**
	 * Stored as an Integer rather than a Boolean, and its values are not constrained here.
	 */
	private Integer startingLineup;
	private String  playerFreetext;

	public DSPLineup() {

	}

	public Long getFkPlayer() {
		
		return this.fkPlayer;
	}

	public void setFkPlayer(Long fkPlayer) {
		
		this.fkPlayer = fkPlayer;
	}

	public Long getId() {
		
		return this.id;
	}

	public void setId(Long id) {
		
		this.id = id;
	}

	public Long getFkTeam() {
		
		return this.fkTeam;
	}

	public void setFkTeam(Long fkTeam) {
		
		this.fkTeam = fkTeam;
	}

	public Integer getShirtNumber() {
		
		return this.shirtNumber;
	}

	public void setShirtNumber(Integer shirtNumber) {
		
		this.shirtNumber = shirtNumber;
	}

	public Integer getStartingLineup() {
		
		return this.startingLineup;
	}

	public void setStartingLineup(Integer startingLineup) {
		
		this.startingLineup = startingLineup;
	}

	public String getPlayerFreetext() {
		
		return this.playerFreetext;
	}

	public void setPlayerFreetext(String playerFreetext) {
		
		this.playerFreetext = playerFreetext;
	}
}
