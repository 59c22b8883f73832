package de.melbetia.app.model;

/**
 * The name of a person.
 */
public class DSPPerson {

	private String firstName;
	private String lastName;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
