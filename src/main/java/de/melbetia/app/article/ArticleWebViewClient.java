/*
 * Decides, for each URL the article WebView is about to open, whether another app handles it or
 * the hosting activity does. Share, mail, store, radio and foreign-domain links leave the app
 * through intents. PDF links and local XML links on the paper's domain go to an installed viewer,
 * other links on the domain go to the activity's processURL, and data: URLs load in the WebView
 * itself. Branch order matters: the domain test runs only after the special schemes, so a mailto
 * link never reaches it. The own-domain test compares against a fixed host and the paper domain
 * read from shared preferences when the client is built.
 */
package de.melbetia.app.article;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.Helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

/**
 * Diese Klasse steuert das Verhalten der WebView, wenn URLs geladen werden
 */
public class ArticleWebViewClient extends WebViewClient {

    /**
     * 21 characters long, which is why the share text is cut at index 21.
     */
    private static final String WHATSAPP_URL = "whatsapp://send?text=";

    private DSPBaseActivity activity;
    private String domain;

    /**
     * Reads the preference once, so an existing client does not see a later domain change.
     */
    public ArticleWebViewClient(DSPBaseActivity activity){
        this.activity = activity;

        // Lese Domain des Papers aus den Einstellungen
        SharedPreferences preferences = activity.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        domain = preferences.getString("SP_KEY_PAPER_DOMAIN", "");
        if (domain != null && domain.startsWith("www.")) {
            domain = domain.replace("www.", "");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // For a finishing or destroyed activity, returning false lets the WebView load the URL
        // itself instead of starting intents from a dead screen.
        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if (url.startsWith(WHATSAPP_URL)) {
                // Whatsapp Link
                boolean appInstalled = Helper.appInstalled(activity.getApplicationContext(), "com.whatsapp");
                // Without WhatsApp installed the link is still consumed, so the tap does nothing.
                if (appInstalled) {
                    Intent sendIntent = new Intent();
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    try {
                        String decodedURL = URLDecoder.decode(url, "utf-8");

                        sendIntent.putExtra(Intent.EXTRA_TEXT, decodedURL.substring(21, decodedURL.length()));
                    } catch (UnsupportedEncodingException e) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                    }
                    sendIntent.setType("text/plain");
                    activity.startActivity(sendIntent);
                }
                return true;
            } else if (url.startsWith("mailto:")) {
                // ACTION_SENDTO with the mailto URI hands the address to a mail app.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse(url));
                activity.startActivity(emailIntent);
                return true;
            } else if (url.startsWith("data:")){
                // inline content
                return false;
            } else if(url.startsWith("market://")){
                // The WebView can't load the store scheme, so the store app opens the link.
                try {
                    // Any failure, such as having no store app, is swallowed and the link is still
                    // consumed.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e){
                }
                return true;
            } else if(url.startsWith("http://webradio.radiohamburg.de")) {
                // This host goes to the external browser before the own-domain test can claim it.
                String realUrl = url;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    realUrl = "http://" + url;
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
                activity.startActivity(browserIntent);
                return true;
            } else if (! isOwnDomain(url) ) {
                // es handelt sich nicht um die eigene Domain, also sollte dies im externen Browser geöffnet werden
                String realUrl = url;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    realUrl = "http://" + url;
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
                activity.startActivity(browserIntent);

                return true;
            }else if(url.endsWith(".pdf") || url.endsWith(".PDF")){
                // Only own-domain URLs reach the PDF branch. The activity query first checks
                // whether any app can view the file; both the no-match case and a failed start
                // show the same centered toast.
                PackageManager packageManager = activity.getApplicationContext().getPackageManager();
                Intent testIntent = new Intent(Intent.ACTION_VIEW);
                testIntent.setData(Uri.parse(url));
                List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    Intent intent= new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e){
                        Toast toast = Toast.makeText(activity, "Es ist kein Programm installiert, das PDF-Dateien anzeigen kann.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(activity, "Es ist kein Programm installiert, das PDF-Dateien anzeigen kann.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                return true;
            }else if(!url.startsWith("http") && (url.endsWith(".xml") || url.endsWith(".XML"))){
                PackageManager packageManager = activity.getApplicationContext().getPackageManager();
                Intent testIntent = new Intent(Intent.ACTION_VIEW);
                testIntent.setData(Uri.parse(url));
                List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    Intent intent= new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e){
                    }
                }
                return true;
            } else {
                // Link gehört zur Päperdomain, daher in der WebView öffnen
                activity.processURL(url);

                return true;
            }
        }

        return false;
    }

    private boolean isOwnDomain(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            host = Uri.parse("http://" + url).getHost();
        }
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return hostMatches(host, "fieldnews.example")
                || (domain != null && !domain.trim().isEmpty() && hostMatches(host, domain.trim().toLowerCase(Locale.ROOT)));
    }

    /**
     * Matches the base itself or any subdomain; the dot prefix stops "notpaper.de" from matching
     * "paper.de", while "m.paper.de" does match.
     */
    private static boolean hostMatches(String host, String base) {
        return host.equals(base) || host.endsWith("." + base);
    }

}
