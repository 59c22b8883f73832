package de.melbetia.app.model;

/**
 * The team type of a league (men, women, youth). The app reads none of its values.
 */
public class DSPTeamType {

}
