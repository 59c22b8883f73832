package de.melbetia.app.model;

/**
 * Base URLs for the two backend API versions, and the account of their requests. Each URL ends
 * in a slash, so a path is appended directly.
 */
public class API {

    /**
     * The backend's origin, ending in a slash. The system property "api.base" puts the backend on
     * another address (such as a stand-in on this machine); it is read once.
     */
    public static final String BASE = System.getProperty("api.base", "https://api.app-backend.example/");
    public static final String API_1_0 = BASE + "api/v1.0/";
    public static final String API_1_1 = BASE + "api/v1.1/";

    /**
     * The account of the API requests as "user:password". The system property "api.credentials"
     * puts another in its place; it is read once.
     */
    public static final String CREDENTIALS = System.getProperty("api.credentials", "API_USER:API_PASSWORD");

}
