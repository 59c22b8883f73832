/*
 * Plain record of a league as flat values: ids, a name, region, sports type and team type as
 * strings, a cup flag and several numeric fields. DSPLeague.createFrom reads id,
 * fkLeagueHierarchy, fkTeamType, name and the cup flag from it and drops the rest.
 * DSPLeagueDetailsData extends it with nested objects. Every field starts null and changes only
 * through its setter.
 */
package de.melbetia.app.model;

public class DSPLeagueData {

   private Long    id;
   private Long    fkLeagueHierarchy;
   private Long    fkTeamType;
   private String  name;
   /**
    * Text form only; DSPLeague holds region as an id and a DSPRegion object, so createFrom does
    * not carry this value over.
    */
   private String  region;
   private String  sportsType;
   private String  teamType;
   /**
    * Exposed through getCup and setCup, so accessor-based bean introspection names the property
    * cup, not isCup.
    */
   private Boolean isCup;
   private Integer professionalLeague;
   /**
    * Not read by createFrom, and nothing here keeps it in step with the region text.
    */
   private Integer regionCode;
   private String  explanation;
   private Integer terminated;

   public DSPLeagueData() {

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

   public String getRegion() {

      return this.region;
   }

   public void setRegion(String region) {

      this.region = region;
   }

   public String getSportsType() {

      return this.sportsType;
   }

   public void setSportsType(String sportsType) {

      this.sportsType = sportsType;
   }

   public String getTeamType() {

      return this.teamType;
   }

   public void setTeamType(String teamType) {

      this.teamType = teamType;
   }

   public Boolean getCup() {

      return this.isCup;
   }

   public void setCup(Boolean isCup) {

      this.isCup = isCup;
   }

   public Integer getProfessionalLeague() {

      return this.professionalLeague;
   }

   public void setProfessionalLeague(Integer professionalLeague) {

      this.professionalLeague = professionalLeague;
   }

   public Integer getRegionCode() {

      return this.regionCode;
   }

   public void setRegionCode(Integer regionCode) {

      this.regionCode = regionCode;
   }

   public String getExplanation() {

      return this.explanation;
   }

   public void setExplanation(String explanation) {

      this.explanation = explanation;
   }

   public Integer getTerminated() {

      return this.terminated;
   }

   public void setTerminated(Integer terminated) {

      this.terminated = terminated;
   }
}
