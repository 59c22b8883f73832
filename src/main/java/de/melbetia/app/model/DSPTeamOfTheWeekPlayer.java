package de.melbetia.app.model;

/**
 * One place in a team of the week: the position's short name, the player and his team.
 */
public class DSPTeamOfTheWeekPlayer {

	private String positionName;
	private Long fkPlayer;
	private Long fkTeam;
	private DSPTeamOfTheWeekPlayerData player;

	public String getPositionName() {
		return positionName;
	}

	public Long getFkPlayer() {
		return fkPlayer;
	}

	public Long getFkTeam() {
		return fkTeam;
	}

	public DSPTeamOfTheWeekPlayerData getPlayer() {
		return player;
	}
}
