/*
 * Holds a league's ids and name along with nested region, team type and sports type objects;
 * DSPLeague keeps one of these in its league field. It mirrors DSPLeague's fields, except that it
 * adds a sports type and has no cup flag or nested league. It has no factory, so every value
 * arrives through the setters.
 */
package de.melbetia.app.model;

public class DSPLeagueInfo {

   private Long          id;
   private Long          fkLeagueHierarchy;
   /**
    * fkRegion and region are set independently, and nothing here checks that the id matches the
    * nested DSPRegion.
    */
   private Long          fkRegion;
   private Long          fkTeamType;
   private String        name;
   private DSPRegion     region;
   private DSPTeamType   teamType;
   private DSPSportsType sportsType;

   public DSPLeagueInfo() {

   }

   public Long getId() {

      return this.id;
   }

   public void setId(Long id) {

      this.id = id;
   }

   public Long getFkLeagueHierarchy() {

      return this.fkLeagueHierarchy;
   }

   public void setFkLeagueHierarchy(Long fkLeagueHierarchy) {

      this.fkLeagueHierarchy = fkLeagueHierarchy;
   }

   public Long getFkTeamType() {

      return this.fkTeamType;
   }

   public void setFkTeamType(Long fkTeamType) {

      this.fkTeamType = fkTeamType;
   }

   public String getName() {

      return this.name;
   }

   public void setName(String name) {

      this.name = name;
   }

   public Long getFkRegion() {

      return this.fkRegion;
   }

   public void setFkRegion(Long fkRegion) {

      this.fkRegion = fkRegion;
   }

   public DSPRegion getRegion() {

      return this.region;
   }

   public void setRegion(DSPRegion region) {

      this.region = region;
   }

   public DSPTeamType getTeamType() {

      return this.teamType;
   }

   public void setTeamType(DSPTeamType teamType) {

      this.teamType = teamType;
   }

   public DSPSportsType getSportsType() {

      return this.sportsType;
   }

   public void setSportsType(DSPSportsType sportsType) {

      this.sportsType = sportsType;
   }

}
