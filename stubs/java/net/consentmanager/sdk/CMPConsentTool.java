/*
 * Stand-in for the consentmanager CMP SDK (a consent service that can't be had here): no consent was given,
 * so every answer is the default the caller passes and the exported consent data is empty.
 */
package net.consentmanager.sdk;

import android.app.Activity;
import android.content.Context;

public class CMPConsentTool {
    private CMPConsentTool() {
    }

    public static CMPConsentTool createInstance(Activity context, int id, String domain, String app, String language) {
        return new CMPConsentTool();
    }

    public boolean hasVendorConsent(Context context, String vendor, boolean defaultConsent) {
        return defaultConsent;
    }

    public static String exportCMPData(Context context) {
        return "";
    }
}
