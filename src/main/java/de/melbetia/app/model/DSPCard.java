package de.melbetia.app.model;

/**
 * A card shown in a match. cardType: 1 yellow, 2 yellow-red, 3 red.
 */
public class DSPCard {

	private Long    id;
	private Long    fkPlayer;
	private Long    fkTeam;
	private Integer minute;
	private Integer cardType;

	public Long getId() {
		return id;
	}

	public Long getFkPlayer() {
		return fkPlayer;
	}

	public Long getFkTeam() {
		return fkTeam;
	}

	public Integer getMinute() {
		return minute;
	}

	public Integer getCardType() {
		return cardType;
	}
}
