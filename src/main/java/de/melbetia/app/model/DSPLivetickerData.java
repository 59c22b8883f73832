package de.melbetia.app.model;

/**
 * One liveticker entry of a match. event is the entry's code (1 kick-off, 2 half time, 5-7 cards,
 * 8 goal, 9 substitution, 20/21 preview and review, ...); ref is the id of the goal an entry
 * announces.
 */
public class DSPLivetickerData {

	public static final Integer GOAL = 8;

	private Long    id;
	private Integer event;
	private Integer state;
	private Integer minute;
	private Integer second;
	private String  text;
	private String  textOptional;
	private String  imageKey;
	private Long    fkPlayer1;
	private Long    fkTeam;
	private Long    ref;

	public Long getId() {
		return id;
	}

	public Integer getEvent() {
		return event;
	}

	public Integer getState() {
		return state;
	}

	public Integer getMinute() {
		return minute;
	}

	public Integer getSecond() {
		return second;
	}

	public String getText() {
		return text;
	}

	public String getTextOptional() {
		return textOptional;
	}

	public String getImageKey() {
		return imageKey;
	}

	public Long getFkPlayer1() {
		return fkPlayer1;
	}

	public Long getFkTeam() {
		return fkTeam;
	}

	public Long getRef() {
		return ref;
	}
}
