package de.melbetia.app.model;

/**
 * The level of a league; leagues with a lower sortOrder are listed first.
 */
public class DSPLeagueHierarchy {

	private Integer sortOrder;

	public Integer getSortOrder() {
		return sortOrder;
	}
}
