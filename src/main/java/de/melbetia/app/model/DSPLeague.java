/*
 * Carries one league for display: the ids of its hierarchy, region and team type, its name, a cup
 * flag, and optional nested region, team type and league info objects. createFrom builds one from
 * a DSPLeagueData record. The nested objects and fkRegion are filled only through the setters.
 */
package de.melbetia.app.model;

public class DSPLeague {

   /**
    * Class-level Long values shared by every instance. Compare them with equals rather than ==,
    * since Long.valueOf caches only -128 to 127: 88 may be the same boxed object, but 435
    * generally is not.
    */
   public static Long   FRIENDLY_MATCH = 88L;
   public static Long   TOURNAMENT     = 435L;

   private Long         id;
   private Long         fkLeagueHierarchy;
   private Long         fkRegion;
   private Long         fkTeamType;
   private String       name;
   private DSPRegion    region;
   private DSPTeamType  teamType;
   private Boolean      isCup;

   private DSPLeagueInfo league;

   public DSPLeague() {

   }

   /**
    * Copies id, hierarchy id, team type id, name and cup flag from ld, which must be non-null.
    * DSPLeagueData keeps region and team type only as strings, so fkRegion, region and teamType
    * are set to null here, and league is left unset.
    */
   public static DSPLeague createFrom(DSPLeagueData ld) {

      DSPLeague league = new DSPLeague();
      league.setId(ld.getId());
      league.setFkLeagueHierarchy(ld.getFkLeagueHierarchy());
      league.setFkRegion(null);
      league.setFkTeamType(ld.getFkTeamType());
      league.setName(ld.getName());
      league.setRegion(null);
      league.setTeamType(null);
      league.setCup(ld.getCup());

      return league;

   }

   public Boolean getCup() {

      return this.isCup;
   }

   public void setCup(Boolean isCup) {

      this.isCup = isCup;
   }

   public Long getFkLeagueHierarchy() {

      return this.fkLeagueHierarchy;
   }

   public void setFkLeagueHierarchy(Long fkLeagueHierarchy) {

      this.fkLeagueHierarchy = fkLeagueHierarchy;
   }

   public Long getFkRegion() {

      return this.fkRegion;
   }

   public void setFkRegion(Long fkRegion) {

      this.fkRegion = fkRegion;
   }

   public Long getFkTeamType() {

      return this.fkTeamType;
   }

   public void setFkTeamType(Long fkTeamType) {

      this.fkTeamType = fkTeamType;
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

   public Long getId() {

      return this.id;
   }

   public void setId(Long id) {

      this.id = id;
   }

   public String getName() {

      return this.name;
   }

   public void setName(String name) {

      this.name = name;
   }

   public DSPLeagueInfo getLeague() {

      return this.league;
   }

   public void setLeague(DSPLeagueInfo league) {

      this.league = league;
   }
}
