/*
 * Pairs a player with a goal count and a team, which is given both as a team id and as a team
 * name.
 */
package de.melbetia.app.model;

public class DSPLeagueTopscorer {

   private Long             fkTeam;
   /**
    * A boxed Integer, so it is null until set; unboxing it for sorting or arithmetic needs a null
    * check first.
    */
   private Integer          goals;
   private DSPPlayerPerson  player;
   private String           teamName;

   public DSPLeagueTopscorer() {

	}

	public Long getFkTeam() {

		return this.fkTeam;
	}

	public void setFkTeam(Long fkTeam) {

		this.fkTeam = fkTeam;
	}

	public Integer getGoals() {
		
		return this.goals;
	}

	public void setGoals(Integer goals) {
		
		this.goals = goals;
	}

	public DSPPlayerPerson getPlayer() {

		return this.player;
	}

	public void setPlayer(DSPPlayerPerson player) {

		this.player = player;
	}

	public String getTeamName() {

		return this.teamName;
	}

	public void setTeamName(String teamName) {

		this.teamName = teamName;
	}

}
