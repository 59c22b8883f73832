package de.melbetia.app.model;

/**
 * A player named in a match. position orders the starting lineup; it may be null.
 */
public class DSPPlayer {

	private Long    id;
	private String  firstName;
	private String  lastName;
	private String  nameShort;
	private Integer position;

	public Long getId() {
		return id;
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

	public Integer getPosition() {
		return position;
	}
}
