package de.melbetia.app.model;

/**
 * A season; the app keeps the id of the current one.
 */
public class DSPSeason {

	private Long id;

	public Long getId() {
		return id;
	}
}
