package de.melbetia.app.model;

/**
 * Base URLs for the two backend API versions. Each ends in a slash, so a path is appended
 * directly.
 */
public class API {

    public static final String API_1_0 = "https://api.app-backend.example/api/v1.0/";
    public static final String API_1_1 = "https://api.app-backend.example/api/v1.1/";

}
