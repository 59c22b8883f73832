/*
 * Plain holder for a team type: an id, a name, and its sports type kept twice, as a bare key in
 * fkSportsType and as a full object in sportsType. The setters do not keep the two in step.
 */
package de.melbetia.app.model;

public class DSPTeamTypeDetails
{
	private Long id;
	private String name;
	private Long fkSportsType;
	private DSPSportsType sportsType;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	public Long getFkSportsType() {
		return fkSportsType;
	}
	public void setFkSportsType(Long fkSportsType) {
		this.fkSportsType = fkSportsType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public DSPSportsType getSportsType() {
		return sportsType;
	}
	public void setSportsType(DSPSportsType sportsType) {
		this.sportsType = sportsType;
	}
}
