package de.melbetia.app.model;

/**
 * The region of a league. The app reads none of its values.
 */
public class DSPRegion {

}
