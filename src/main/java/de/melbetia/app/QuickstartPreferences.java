/*
 * Defines three public string constants for other classes to use as shared keys.
 */
package de.melbetia.app;

public class QuickstartPreferences
{
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String NOTIFICATION_RECEIVED = "notificationReceived";
}
