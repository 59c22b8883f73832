package de.melbetia.app.model;

/**
 * The author of an article or a liveticker. gender is "male"/"herr" or "female"/"frau".
 */
public class DSPUser {

	private String firstName;
	private String lastName;
	private String nickname;
	private String gender;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getNickname() {
		return nickname;
	}

	public String getGender() {
		return gender;
	}
}
