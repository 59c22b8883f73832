package de.melbetia.app.model;

/**
 * The sports type of a league (football, handball). The app reads none of its values.
 */
public class DSPSportsType {

}
