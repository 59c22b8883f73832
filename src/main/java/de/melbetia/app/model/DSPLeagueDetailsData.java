/*
 * Extends the flat league record with nested objects for hierarchy, sports type, team type and
 * region details, and keeps every inherited field.
 */
package de.melbetia.app.model;

public class DSPLeagueDetailsData extends DSPLeagueData {

   /**
    * The snake-case names carry into the accessors, so bean introspection yields property names
    * such as league_hierarchy and region_details.
    */
   private DSPLeagueHierarchy league_hierarchy;
   private DSPSportsType      sports_type;
   private DSPTeamTypeDetails team_type;
   /**
    * Uses the same DSPLeagueHierarchy type as league_hierarchy.
    */
   private DSPLeagueHierarchy region_details;

   public DSPLeagueDetailsData() {

   }

   public DSPLeagueHierarchy getLeague_hierarchy() {

      return this.league_hierarchy;
   }

   public void setLeague_hierarchy(DSPLeagueHierarchy league_hierarchy) {

      this.league_hierarchy = league_hierarchy;
   }

   public DSPSportsType getSports_type() {

      return this.sports_type;
   }

   public void setSports_type(DSPSportsType sports_type) {

      this.sports_type = sports_type;
   }

   public DSPTeamTypeDetails getTeam_type() {

      return this.team_type;
   }

   public void setTeam_type(DSPTeamTypeDetails team_type) {

      this.team_type = team_type;
   }

   public DSPLeagueHierarchy getRegion_details() {

      return this.region_details;
   }

   public void setRegion_details(DSPLeagueHierarchy region_details) {

      this.region_details = region_details;
   }

}
