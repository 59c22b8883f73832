/*
 * Holds a team's names, links, history, stadium and league list. getLeague and getCup split that
 * list by each league's cup flag and return the first entry on each side. A null list gives null
 * from both.
 */
package de.melbetia.app.model;

import java.util.List;

public class DSPTeam {

    private Long id;

    private String name;

    private String nickName;

    private String shortName;

    private Long fkTeamType;

    private String facebookUrl;

    private String history;

    private String homepageUrl;

    private String stadium;

    private List<DSPLeague> leagues;


    public List<DSPLeague> getLeagues() {
        return leagues;
    }

    public void setLeagues(List<DSPLeague> leagues) {
        this.leagues = leagues;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public Long getFkTeamType() {
        return fkTeamType;
    }

    public void setFkTeamType(Long fkTeamType) {
        this.fkTeamType = fkTeamType;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public String getHistory() {
        return history;
    }

    public void setHistory(String history) {
        this.history = history;
    }

    public String getHomepageUrl() {
        return homepageUrl;
    }

    public void setHomepageUrl(String homepageUrl) {
        this.homepageUrl = homepageUrl;
    }

    public String getStadium() {
        return stadium;
    }

    public void setStadium(String stadium) {
        this.stadium = stadium;
    }

    /**
     * Returns the first league whose cup flag is explicitly false, skipping entries whose flag is
     * null. For [cup=null, cup=true, cup=false], the third entry is returned; with no such entry,
     * the result is null.
     */
    public DSPLeague getLeague() {
        if (leagues == null) {
            return null;
        }
        for (DSPLeague league : leagues) {
            if (league.getCup() != null && !league.getCup())
                return league;

        }
        return null;

    }
    
    /**
     * Mirrors getLeague: returns the first entry whose cup flag is true, and skips entries with a
     * null flag.
     */
    public DSPLeague getCup() {
        if (leagues == null) {
            return null;
        }
        for (DSPLeague league : leagues) {
            if (league.getCup() != null && league.getCup())
                return league;
            
        }
        return null;
        
    }
    
}
