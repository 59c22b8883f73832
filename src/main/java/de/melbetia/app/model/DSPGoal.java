/*
 * Holds one goal event: player, assisting player and team ids, the minute, an overtime flag and an
 * integer type code. The constants name the type codes 1 to 21, and getGoalTypeName turns a code
 * into its German label.
 */
package de.melbetia.app.model;

public class DSPGoal {

    private Long id;
    private Long fkPlayer;

    private Long fkTeam;

    private Long fkPlayer_assist;

    /**
     * Holds one of the codes declared below; it is boxed, so it must be non-null before being
     * unboxed into getGoalTypeName, which takes an int.
     */
    private Integer type;

    private Integer minute;

    private Boolean overtime;

    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFkPlayer() {
        return fkPlayer;
    }

    public void setFkPlayer(Long fkPlayer) {
        this.fkPlayer = fkPlayer;
    }

    public Long getFkTeam() {
        return fkTeam;
    }

    public void setFkTeam(Long fkTeam) {
        this.fkTeam = fkTeam;
    }

    public Long getFkPlayer_assist() {
        return fkPlayer_assist;
    }

    public void setFkPlayer_assist(Long fkPlayer_assist) {
        this.fkPlayer_assist = fkPlayer_assist;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getMinute() {
        return minute;
    }

    public void setMinute(Integer minute) {
        this.minute = minute;
    }

    public Boolean getOvertime() {
        return overtime;
    }

    public void setOvertime(Boolean overtime) {
        this.overtime = overtime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * The codes run from 1 to 21 without gaps, and each has exactly one case in getGoalTypeName,
     * so a new code needs a new case there or its label comes back empty.
     */
    public final static int HANDELFMETER = 1;
    public final static int FOULELFMETER = 2;
    public final static int EIGENTOR = 3;
    public final static int DISTANZSCHUSS = 4;

    public final static int KOPFBALL = 5;
    public final static int ABSTAUBER = 6;
    public final static int RECHTSSCHUSS = 7;
    public final static int LINKSSCHUSS = 8;

    public final static int ELFMETER = 9;

    public final static int TOR = 10;

    public final static int SIEBENMETER = 11;
    public final static int KURZE_ECKE = 12;
    public final static int LANGE_ECKE = 13;
    public final static int FREISCHLAG_KREIS = 14;

    public final static int NACHSCHUSS = 15;
    public final static int STECHER = 16;
    public final static int SCHLENZER = 17;
    public final static int LUPFER = 18;

    public final static int SCHLAG = 19;
    public final static int ARG_RUECKHAND = 20;
    public final static int FREISTOSS = 21;
    /**
     * Maps each code to its label, e.g. 7 gives "Rechtsschuss"; 0, negative numbers and anything
     * above 21 reach the default branch.
     */
    public static String getGoalTypeName(int goalType) {
        switch (goalType) {
            case HANDELFMETER:
                return "Handelfmeter";
            case FOULELFMETER:
                return "Foulelfmeter";
            case EIGENTOR:
                return "Eigentor";
            case DISTANZSCHUSS:
                return "Distanzschuss";
            case KOPFBALL:
                return "Kopfball";
            case ABSTAUBER:
                return "Abstauber";
            case RECHTSSCHUSS:
                return "Rechtsschuss";
            case LINKSSCHUSS:
                return "Linksschuss";
            case ELFMETER:
                return "Elfmeter";
            case TOR:
                return "Tor";
            case SIEBENMETER:
                return "Siebenmeter";
            case KURZE_ECKE:
                return "Kurze Ecke";
            case LANGE_ECKE:
                return "Lange Ecke";
            case FREISCHLAG_KREIS:
                return "Freischlag am Kreis";
            case NACHSCHUSS:
                return "Nachschuss";
            case STECHER:
                return "Stecher";
            case SCHLENZER:
                return "Schlenzer";
            case LUPFER:
                return "Lupfer";
            case SCHLAG:
                return "Schlag";
            case ARG_RUECKHAND:
                return "Argentinische Rückhand";
            case FREISTOSS:
                return "Freistoss";
            // Unknown codes give an empty string rather than null, so callers can use the result
            // without a null check.
            default:
                return "";
        }
    }



}
