/*
 * Links a team id to a team object. The two are set separately, and nothing keeps them consistent
 * with each other.
 */
package de.melbetia.app.model;

public class DSPTeamData {
	
    private Long fkTeam;
    private DSPTeam team;

    public Long getFkTeam() {
        return fkTeam;
    }

    public void setFkTeam(Long fkTeam) {
        this.fkTeam = fkTeam;
    }

    public DSPTeam getTeam() {
        return team;
    }

    public void setTeam(DSPTeam team) {
        this.team = team;
    }

}
