/*
 * Builds an article screen out of native Android views: each public static method appends views
 * such as images, captions, headlines, text, WebViews, video players, ad slots or dividers to a
 * LinearLayout that the caller supplies. Paragraph and teaser text uses a bracket markup of [video
 * ...], [link ...] and [br] tags. That markup is parsed either into HTML anchors shown in a
 * TextView or into plain text, and each video tag is turned into an embed URL for its provider and
 * shown in its own WebView. Taps on parsed links go through makeLinkClickable, which sends them to
 * an external viewer, a PDF or XML handler, or the activity's processURL. The preference file
 * "SharedPreferences" supplies the video consent flags and the paper's domain and protocol, which
 * several methods read at call time. Each call appends to the end of the layout, so the order of
 * the caller's calls sets the on-screen order.
 */
package de.melbetia.app.article;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import de.melbetia.app.DSPApplication;
import de.melbetia.app.DSPBaseActivity;
import de.melbetia.app.Helper;
import de.melbetia.app.R;
import de.melbetia.app.model.DSPArticle;
import de.melbetia.app.model.DSPParagraph;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds no instance state; all members are static, so any number of screens can use these methods
 * at the same time on the UI thread.
 */
public class ArticleRenderer {

    /**
     * Full German weekday name, two-digit day and month, four-digit year and 24-hour time;
     * renderArticleHeader adds the " Uhr" suffix after the formatted value.
     */
    static final String DATE_FORMAT = "EEEE, dd.MM.yyyy, HH:mm";
    /**
     * Page shell for addWebView: the literal "[body]" marker is replaced by the paragraph or
     * teaser HTML, and the viewport meta fixes the scale at 1, so the content fits the view width
     * and can't be pinch-zoomed.
     */
    static final String HTML =
            "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "    <meta charset=\"utf-8\">\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=0\">\n" +
            "</head>\n" +
            "<body>\n" +
            "[body]\n" +
            "</body>\n" +
            "</html>";

    /**
     * These are raw pixel margins, since LayoutParams margins are in pixels. TEXT_MARGIN_LEFT is
     * also used as the top and bottom margin of many text views, so changing it changes vertical
     * spacing as well.
     */
    public static final int TEXT_MARGIN_LEFT = 20;
    public static final int TEXT_MARGIN_RIGHT = 20;

    /**
     * A single German-locale formatter shared by every call of renderArticleHeader, built once
     * from DATE_FORMAT.
     */
    static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT, Locale.GERMAN);

    /**
     * We found a video and included it in the paragraph.
     * @param activity Current context
     * @param wrapperLayout The wrapper layout (main layout of the paragraph)
     * @param videoUrl The URL of the video
     */
    public static void addVideo(Activity activity, LinearLayout wrapperLayout, String videoUrl) {
        // The MATCH_PARENT height here is only a starting value; it is overwritten with a 16:9
        // height just below.
        LinearLayout.LayoutParams wrapperParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        wrapperParams.topMargin = 20;
        wrapperParams.bottomMargin = 50;
        // Gives the player a 16:9 box based on the screen width from Helper.getWidth; for example,
        // a width of 1080 gives 1080 * 9 / 16 = 607 after integer division.
        wrapperParams.height = Helper.getWidth(activity.getApplicationContext()) * 9 / 16;
        WebView videoWebView = new WebView(activity);
        WebSettings webSettings = videoWebView.getSettings();
        // The URL is a full player page rather than a media file, so it is loaded with JavaScript
        // and DOM storage on and may open windows by itself.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Each video WebView gets its own chrome client, and with it its own full-screen dialog,
        // so several players in one article don't share dialog state.
        videoWebView.setWebChromeClient(createFullScreenWebChromeClient(activity));
        videoWebView.setLayoutParams(wrapperParams);
        // Loading starts before the view is attached; the player is added below whatever the
        // wrapper already holds.
        videoWebView.loadUrl(videoUrl);
        wrapperLayout.addView(videoWebView);
    }

    /**
     * If we found videos in the paragraph text, display them after the paragraph text.
     * @param activity Current context
     * @param wrapperLayout The wrapper layout (main layout of the paragraph)
     * @param videos The video identifiers to be transformed.
     */
    public static void addParagraphVideos(Activity activity, LinearLayout wrapperLayout, List<String> videos) {
        // Consent flags come from the app-wide preference file; getBoolean defaults to true, so a
        // flag that was never stored counts as consent given.
        SharedPreferences preferences = activity.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        for (String video : videos) {
            String videoUrl = "";
            // Strips the tag syntax, so "[video link=daily:v1:x7abc]" becomes "daily:v1:x7abc".
            // replace removes every "]" in the string, not only the closing one.
            String videoId = video.replace("[video link=", "").trim().replace("]", "").trim();
            // The v1, v0 and unversioned "skyst" forms all end up with the same player URL once
            // their prefix is cut off; only the prefix text that is removed differs. The website
            // parameter comes from the SKYSTREAM_ID string resource.
            if (videoId.startsWith("skyst")) {
                String skyStreamId = activity.getResources().getString(R.string.SKYSTREAM_ID);
                if (videoId.contains(":v1:")) {
                    videoId = videoId.replace("skyst:v1:", "");
                    videoUrl = "https://player.skystream.tv/" + videoId + "?website=" + skyStreamId;
                } else if (videoId.contains(":v0:")) {
                    videoId = videoId.replace("skyst:v0:", "");
                    videoUrl = "https://player.skystream.tv/" + videoId + "?website=" + skyStreamId;
                } else {
                    videoId = videoId.replace("skyst:", "");
                    videoUrl = "https://player.skystream.tv/" + videoId + "?website=" + skyStreamId;
                }
            } else if (videoId.startsWith("daily")) {
                if (preferences.getBoolean("dailymotion_consent", true)) {
                    if (videoId.contains(":v1:")) {
                        videoId = videoId.replace("daily:v1:", "");
                        videoUrl += "https://www.dailymotion.com/embed/video/" + videoId;
                    } else if (videoId.contains(":v0:")) {
                        videoId = videoId.replace("daily:v0:", "");
                        videoUrl += "https://www.dailymotion.com/embed/video/" + videoId;
                    }
                    videoUrl += "?ui-logo=false&queue-enable=false";
                }
            } else if (videoId.startsWith("https://www.youtube.com/watch?v=")) {
                if (preferences.getBoolean("youtube_consent", true)) {
                    videoId = videoId.replace("https://www.youtube.com/watch?v=", "");
                    videoUrl = "https://www.youtube.com/embed/" + videoId;
                }
            } else if (videoId.startsWith("https://youtu.be/")) {
                if (preferences.getBoolean("youtube_consent", true)) {
                    videoId = videoId.replace("https://youtu.be/", "");
                    videoUrl = "https://www.youtube.com/embed/" + videoId;
                }
            } else if (videoId.startsWith("https://www.youtube.com/embed/")) {
                if (preferences.getBoolean("youtube_consent", true)) {
                    videoUrl = videoId;
                }
            } else if (videoId.startsWith("https://vimeo.com/")) {
                videoUrl = "https://player.vimeo.com/video/" + videoId.replace("https://vimeo.com/", "");
            } else if (videoId.startsWith("https://www.sporttotal.tv/")) {
                videoUrl = videoId;
            }
            // strongly assumption, we have a video url now that we can put into a web view
            if (videoUrl.length() > 0) {
                addVideo(activity, wrapperLayout, videoUrl);
            }
        }
    }

    /**
     * If we found videos inside the paragraph. Process and display them.
     * @param activity The current context
     * @param wrapperLayout The wrapper layout (main layout of the paragraph)
     * @param paragraph The paragraph currently being processed
     */
    public static void addParagraphVideos(Activity activity, LinearLayout wrapperLayout, DSPParagraph paragraph) {
        SharedPreferences preferences = activity.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);

        // Returns before reading anything when the list is null or empty, so paragraphs without a
        // video list cost only the preference lookup.
        if (paragraph.getVideos() == null || paragraph.getVideos().isEmpty()) {
            return;
        }

        for (String video : paragraph.getVideos()) {
            String videoUrl = "";
            String videoId = video.replace("[video link=", "").trim().replace("]", "").trim();
            if (videoId.startsWith("skyst")) {
                String skyStreamId = activity.getResources().getString(R.string.SKYSTREAM_ID);
                if (videoId.contains(":v1:")) {
                    videoId = videoId.replace("skyst:v1:", "");
                    videoUrl = "https://player.skystream.tv/" + videoId + "?website=" + skyStreamId;
                } else if (videoId.contains(":v0:")) {
                    videoId = videoId.replace("skyst:v0:", "");
                    videoUrl = "https://player.skystream.tv/" + videoId + "?website=" + skyStreamId;
                } else {
                    videoId = videoId.replace("skyst:", "");
                    videoUrl = "https://player.skystream.tv/" + videoId + "?website=" + skyStreamId;
                }
            } else if (videoId.startsWith("daily")) {
                if (preferences.getBoolean("dailymotion_consent", true)) {
                    if (videoId.contains(":v1:")) {
                        videoId = videoId.replace("daily:v1:", "");
                        videoUrl += "https://www.dailymotion.com/embed/video/" + videoId;
                    } else if (videoId.contains(":v0:")) {
                        videoId = videoId.replace("daily:v0:", "");
                        videoUrl += "https://www.dailymotion.com/embed/video/" + videoId;
                    }
                    videoUrl += "?ui-logo=false&queue-enable=false";
                }
            } else if (videoId.startsWith("https://www.youtube.com/watch?v=")) {
                if (preferences.getBoolean("youtube_consent", true)) {
                    videoId = videoId.replace("https://www.youtube.com/watch?v=", "");
                    videoUrl = "https://www.youtube.com/embed/" + videoId;
                }
            } else if (videoId.startsWith("https://youtu.be/")) {
                if (preferences.getBoolean("youtube_consent", true)) {
                    videoId = videoId.replace("https://youtu.be/", "");
                    videoUrl = "https://www.youtube.com/embed/" + videoId;
                }
            } else if (videoId.startsWith("https://www.youtube.com/embed/")) {
                if (preferences.getBoolean("youtube_consent", true)) {
                    videoUrl = videoId;
                }
            } else if (videoId.startsWith("https://vimeo.com/")) {
                videoUrl = "https://player.vimeo.com/video/" + videoId.replace("https://vimeo.com/", "");
            } else if (videoId.startsWith("https://www.sporttotal.tv/")) {
                videoUrl = videoId;
            }
            // strongly assumption, we have a video url now that we can put into a web view
            if (videoUrl.length() > 0) {
                addVideo(activity, wrapperLayout, videoUrl);
            }
        }
    }

    /**
     * Display a paragraph without a web view.
     * @param activity The current activity.
     * @param wrapperLayout The wrapper layout
     * @param paragraph The paragraph currently processed
     */
    public static void addParagraph(Activity activity, LinearLayout wrapperLayout, DSPParagraph paragraph) {
        // A null client selects the plain-text path of the full overload, which parses the bracket
        // tags itself.
        addParagraph(activity, wrapperLayout, paragraph, null);
    }

    /**
     * Display a paragraph, including web view etc.
     * @param activity The current activity.
     * @param wrapperLayout The wrapper layout
     * @param paragraph The paragraph
     * @param webViewClient The current set web view client.
     */
    public static void addParagraph(final Activity activity, LinearLayout wrapperLayout, DSPParagraph paragraph, WebViewClient webViewClient) {
        // A null or whitespace-only image key skips the image and its caption together, because
        // the caption is nested inside this check.
        if(paragraph.getImageKey() != null && !"".equals(paragraph.getImageKey().trim())) {
            String baseUrl = Helper.getBaseURL(activity);
            ImageView image = new ImageView(activity);
            image.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Paragraph images come from the "fotos/ai/default/" path under the base URL. Glide
            // loads them asynchronously and fills the ImageView when the load finishes.
            Glide.with(activity).load(baseUrl + "fotos/ai/default/" + paragraph.getImageKey()).into(image);
            // The listener can fire after the activity has started finishing, so it checks again.
            // It looks up the article in DSPApplication by the foreign key as a String (42 becomes
            // "42") and does nothing if no article is found.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity != null && !activity.isFinishing()) {
                        if (activity instanceof DSPBaseActivity) {
                            DSPBaseActivity dspBaseActivity = (DSPBaseActivity)activity;
                            if (dspBaseActivity.getApplication() != null && dspBaseActivity.getApplication() instanceof DSPApplication) {
                                DSPApplication application = (DSPApplication) activity.getApplication();
                                DSPArticle article = application.getCurrentArticle(paragraph.getFkArticle() + "");
                                if (article != null) {
                                    dspBaseActivity.onImageClicked(article, paragraph.getImageKey());
                                }
                            }
                        }
                    }
                }
            });
            wrapperLayout.addView(image);
            if (paragraph.getImageDescription() != null && !"".equals(paragraph.getImageDescription().trim())) {
                TextView imageDescriptionView = new TextView(activity);
                // Linkify.ALL makes web addresses, e-mail addresses and phone numbers in the
                // caption tappable without any markup parsing.
                imageDescriptionView.setAutoLinkMask(Linkify.ALL);
                imageDescriptionView.setText(paragraph.getImageDescription());
                LinearLayout.LayoutParams imageDescriptionParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                // The bottom margin reuses TEXT_MARGIN_LEFT (20 px); there is no top margin, so
                // the caption sits directly under the image.
                imageDescriptionParams.bottomMargin = TEXT_MARGIN_LEFT;
                imageDescriptionParams.leftMargin = TEXT_MARGIN_LEFT;
                imageDescriptionParams.rightMargin = TEXT_MARGIN_RIGHT;
                imageDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                imageDescriptionView.setLayoutParams(imageDescriptionParams);
                imageDescriptionView.setTextColor(Color.DKGRAY);
                wrapperLayout.addView(imageDescriptionView);
            }
        }
        if(paragraph.getHeadline() != null && !"".equals(paragraph.getHeadline().trim())) {
            TextView headlineView = new TextView(activity);
            // The paragraph headline is bold, 20 sp, with 30 px above and below, which is smaller
            // than the 22 sp article headline in renderArticleHeader.
            headlineView.setTypeface(null, Typeface.BOLD);
            headlineView.setText(paragraph.getHeadline());
            LinearLayout.LayoutParams headlineParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            headlineParams.topMargin = 30;
            headlineParams.bottomMargin = 30;
            headlineParams.leftMargin = TEXT_MARGIN_LEFT;
            headlineParams.rightMargin = TEXT_MARGIN_RIGHT;
            headlineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            headlineView.setLayoutParams(headlineParams);
            headlineView.setTextColor(Color.BLACK);
            headlineView.setBackgroundColor(Color.WHITE);
            wrapperLayout.addView(headlineView);
        }
        // The WebView path shows getText (HTML) and does no video handling; only the branch below
        // reads getTextPlain, parses tags and adds players.
        if (webViewClient != null) {
            addWebView(activity, webViewClient, wrapperLayout, Helper.getBaseURL(activity), paragraph.getText());
        } else {
            // Collect the videos embedded in the paragraph text and display them after the text.
            List<String> paragraphVideos = new ArrayList<>();
            // Blank plain text adds no text view, but the paragraph's own video list is still
            // rendered at the end of the method.
            if (paragraph.getTextPlain() != null && !"".equals(paragraph.getTextPlain().trim())) {
                // Collect [video] tags embedded in the plain text
                if (paragraph.getTextPlain().contains("[video")) {
                    String temp_text = paragraph.getTextPlain();
                    // Each tag runs from "[video " through the next "]": "A [video
                    // link=daily:v1:x7] B" collects "[video link=daily:v1:x7]". A tag with no
                    // closing bracket ends the scan, so tags after it aren't collected.
                    int index = temp_text.indexOf("[video ", 0);
                    int endIndex;
                    while (index > -1) {
                        // indexOf gives -1 when there is no "]", so adding 1 gives 0, and that 0
                        // is the failure test below.
                        endIndex = temp_text.indexOf("]", index) + 1;
                        if (endIndex > 0) {
                            paragraphVideos.add(temp_text.substring(index, endIndex));
                        } else {
                            // error, end reached
                            index = -1;
                            break;
                        }
                        index = temp_text.indexOf("[video ", endIndex);
                    }
                }
                // The link branch produces HTML, so [br] tags and newlines both become <br>.
                // Collected video tags are replaced by a space first, so their raw markup never
                // shows in the text.
                if (paragraph.getTextPlain().contains("[link ")) {
                    String temp_text = paragraph.getTextPlain();
                    for (String video : paragraphVideos) {
                        temp_text = temp_text.replace(video, " ");
                    }
                    temp_text = temp_text.replace("[br]", "<br>");
                    temp_text = temp_text.replace("\n", "<br>");
                    // mis-encoded apostrophe
                    temp_text = temp_text.replace("\u00e2&euro;&trade;", "'");
                    int index = temp_text.indexOf("[link ", 0);
                    String temp_html = "";
                    // Text before the first link tag is copied unchanged; the loop then adds each
                    // link and the text that follows it.
                    if (index > -1) {
                        temp_html += temp_text.substring(0, index);
                    }
                    int endIndex;
                    while (index > -1) {
                        endIndex = temp_text.indexOf("]", index) + 1;
                        if (endIndex > 0) {
                            String strLink = temp_text.substring(index, endIndex);
                            if (strLink.contains(" label=")) {
                                int startUrl = strLink.indexOf("url=") + 4;
                                int endUrl = strLink.indexOf(" label=");
                                int startLabel = strLink.indexOf("label=") + 6;
                                int endLabel = strLink.indexOf("]");
                                String url = strLink.substring(startUrl, endUrl);
                                String label = strLink.substring(startLabel, endLabel);
                                temp_html += "<a href=\"" + url + "\">" + label + "</a>";
                            } else if (strLink.contains(" text=")) {
                                int startUrl = strLink.indexOf("url=") + 4;
                                int endUrl = strLink.indexOf(" text=");
                                int startLabel = strLink.indexOf("text=") + 5;
                                int endLabel = strLink.indexOf("]");
                                String url = strLink.substring(startUrl, endUrl);
                                String label = strLink.substring(startLabel, endLabel);
                                temp_html += "<a href=\"" + url + "\">" + label + "</a>";
                            }
                        } else {
                            // error, end reached
                            index = -1;
                            break;
                        }
                        // After each tag, the text up to the next tag, or to the end of the
                        // string, is appended, so plain text between and after links is kept.
                        index = temp_text.indexOf("[link ", endIndex);
                        if (index == -1) {
                            temp_html += temp_text.substring(endIndex);
                        } else {
                            temp_html += temp_text.substring(endIndex, index);
                        }
                    }
                    TextView paragraphTextView = new TextView(activity);
                    // setTextViewHTML parses the built string and routes every anchor through
                    // makeLinkClickable.
                    setTextViewHTML(activity, paragraphTextView, temp_html);
                    LinearLayout.LayoutParams textParams =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    textParams.topMargin = TEXT_MARGIN_LEFT;
                    textParams.bottomMargin = TEXT_MARGIN_LEFT;
                    textParams.leftMargin = TEXT_MARGIN_LEFT;
                    textParams.rightMargin = TEXT_MARGIN_RIGHT;
                    paragraphTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    paragraphTextView.setLayoutParams(textParams);
                    paragraphTextView.setTextColor(Color.BLACK);
                    paragraphTextView.setBackgroundColor(Color.WHITE);
                    // No extra spacing in pixels, and a 1.2 line-height multiplier, the same as
                    // the link branch and the teaser.
                    paragraphTextView.setLineSpacing(0f, 1.2f);
                    wrapperLayout.addView(paragraphTextView);
                } else {
                    // Without link tags the text stays plain: video tags become spaces and [br]
                    // becomes a real newline.
                    TextView paragraphTextView = new TextView(activity);
                    String text = paragraph.getTextPlain();
                    if (text != null) {
                        // Replace each video occurrence
                        for (String videoId : paragraphVideos) {
                            text = text.replace(videoId, " ");
                        }
                        // Replace the line breaks
                        text = text.replace("[br]", "\n");
                    }
                    // When the text only contains whitespace, skip its display
                    if (text.replaceAll("\\s+","").trim().length() > 0) {
                        // What is shown is the text after video tags and [br] have been handled,
                        // passed through Helper.removeHTML.
                        paragraphTextView.setText(Helper.removeHTML(text));
                        LinearLayout.LayoutParams textParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        textParams.topMargin = TEXT_MARGIN_LEFT;
                        textParams.bottomMargin = TEXT_MARGIN_LEFT;
                        textParams.leftMargin = TEXT_MARGIN_LEFT;
                        textParams.rightMargin = TEXT_MARGIN_RIGHT;
                        paragraphTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        paragraphTextView.setLayoutParams(textParams);
                        paragraphTextView.setTextColor(Color.BLACK);
                        paragraphTextView.setBackgroundColor(Color.WHITE);
                        paragraphTextView.setLineSpacing(0f, 1.2f);
                        wrapperLayout.addView(paragraphTextView);
                    }
                }
            }
            // Add the videos to this paragraph
            if(!paragraphVideos.isEmpty()) {
                // Players for tags found in the text are added below the text first, then those
                // from the paragraph's own video list.
                addParagraphVideos(activity, wrapperLayout, paragraphVideos);
            }
            addParagraphVideos(activity, wrapperLayout, paragraph);

        }
    }

    /**
     * Html.fromHtml turns anchors into URLSpans, each one is swapped for a routing ClickableSpan,
     * and LinkMovementMethod is set so that taps reach the spans at all.
     */
    private static void setTextViewHTML(Activity activity, TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // The spans are collected into an array before the loop, because makeLinkClickable removes
        // each one from the builder as it goes.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(activity, strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Places a ClickableSpan over the same range with the same flags, so the link text looks the
     * same, while taps go through the routing below instead of the default URL handling.
     */
    private static void makeLinkClickable(final Activity activity, SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // A tap can arrive while the activity is finishing; in that case it is ignored
                // instead of starting anything.
                if (activity.isFinishing()) return;
                String url = span.getURL();
                SharedPreferences preferences = activity.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);

                String host = preferences.getString("SP_KEY_PAPER_DOMAIN", "");
                if(host.contains("www.")) {
                    host = host.replace("www.", "");
                }

                if ((url.startsWith("http") || url.startsWith("www.")) && (!url.startsWith("http") || (!url.contains("melbetia.de") && !url.contains(host)))) {
                    if(url.startsWith("http://") || url.startsWith("https://")) {
                        // keep the URL
                    } else {
                        // add protocol
                        url = "http://" + url;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                } else if(url.endsWith(".pdf") || url.endsWith(".PDF")) {
                    if (!url.contains("melbetia.de") && !url.contains(host)) {
                        if (!url.startsWith("/")) {
                            // no domain at all, no slash
                            url = host + "/" + url;
                        } else {
                            // no domain, slash exists
                            url = host + url;
                        }
                    }
                    if(url.startsWith("http://") || url.startsWith("https://")) {
                        // keep the URL
                    } else {
                        // add protocol
                        url = preferences.getString("SP_KEY_PAPER_PROTOCOL", "http") + "://" + url;
                    }
                    // Asks the package manager for a matching handler first. If there is none, or
                    // if starting the activity throws, the same long toast is shown.
                    PackageManager pm = activity.getApplicationContext().getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    List appList = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
                    if (appList.size() > 0) {
                        boolean found = false;
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            activity.startActivity(intent);
                            found = true;
                        } catch(Exception e) {

                        }
                        if(!found) {
                            // The German message tells the user that no installed app can display
                            // PDF files; it is centred on screen.
                            Toast toast = Toast.makeText(activity.getApplicationContext(), "Es ist kein Programm installiert, das PDF-Dateien anzeigen kann.", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(activity.getApplicationContext(), "Es ist kein Programm installiert, das PDF-Dateien anzeigen kann.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else if(!url.startsWith("http") && (url.endsWith(".xml") || url.endsWith(".XML"))) {
                    PackageManager pm = activity.getApplicationContext().getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    List appList = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
                    if (appList.size() > 0) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Every remaining link, which includes the app's own domains, goes to
                    // DSPBaseActivity.processURL; other activity types ignore the tap.
                    if(activity instanceof DSPBaseActivity) {
                        ((DSPBaseActivity)activity).processURL(url);
                    }
                }
            }
        };
        // The original URLSpan is removed because it is a ClickableSpan too; if both stayed,
        // LinkMovementMethod would also run the default URL handling on the same tap.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Appends one right-aligned line made of a gendered label followed by the author's first and
     * last name.
     */
    public static void renderAuthor(Activity activity, LinearLayout wrapperLayout, DSPArticle article) {
        TextView authorView = new TextView(activity);
        // This neutral label stays when the gender is missing or matches none of the known values.
        String author = "Autor/in: ";
        if (article.getUser() != null) {
            String gender = article.getUser().getGender();
            if (gender != null) {
                // Matching is trimmed and ignores case, in English or German: "male" or "herr"
                // gives "Autor: ", and "female" or "frau" gives "Autorin: ".
                if (gender.trim().equalsIgnoreCase("male") || gender.trim().equalsIgnoreCase("herr")) {
                    author = "Autor: ";
                } else if (gender.trim().equalsIgnoreCase("female") || gender.trim().equalsIgnoreCase("frau")) {
                    author = "Autorin: ";
                }
            }
        }
        // First and last name are joined by a single space after the label, for example "Autorin:
        // " followed by both names.
        authorView.setText(author + article.getUser().getFirstName() + " " + article.getUser().getLastName());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 20;
        params.bottomMargin = 50;
        params.leftMargin = 20;
        params.rightMargin = 20;
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The alignment follows gravity, so the RIGHT gravity set next decides that the line is
        // right-aligned.
        authorView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        authorView.setGravity(Gravity.RIGHT);
        authorView.setLayoutParams(params);
        authorView.setTextColor(Color.BLACK);
        authorView.setBackgroundColor(Color.WHITE);
        wrapperLayout.addView(authorView);
    }

    /**
     * Appends, in this order: a teaser image block (only if showTeaserImage is set and a key
     * exists), a date line, the subheadline and the headline.
     */
    public static void renderArticleHeader(final Activity activity, LinearLayout wrapperLayout, final DSPArticle article, boolean showTeaserImage) {
        if (showTeaserImage && article.getTeaserImageKey() != null && !"".equals(article.getTeaserImageKey().trim())) {
            // A RelativeLayout is used so the zoom icon can lie on top of the teaser image.
            RelativeLayout imageWrapper = new RelativeLayout(activity);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageWrapper.setLayoutParams(layoutParams);
            String baseUrl = Helper.getBaseURL(activity);
            ImageView headerImage = new ImageView(activity);
            headerImage.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
            headerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Teaser images come from "fotos/at/default/", unlike the "fotos/ai/default/" path
            // used for paragraph images.
            Glide.with(activity).load(baseUrl + "fotos/at/default/" + article.getTeaserImageKey()).into(headerImage);
            // The article is already known here, so the tap passes it straight to onImageClicked
            // without looking it up in the application.
            headerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity != null && !activity.isFinishing()) {
                        if (activity instanceof DSPBaseActivity) {
                            DSPBaseActivity dspBaseActivity = (DSPBaseActivity)activity;
                            dspBaseActivity.onImageClicked(article, article.getTeaserImageKey());
                        }
                    }
                }
            });
            imageWrapper.addView(headerImage);
            // The icon wrapper fills the width and uses RIGHT gravity, which puts the icon in the
            // image's top-right corner, 15 px in from the edges.
            RelativeLayout iconWrapper = new RelativeLayout(activity);
            iconWrapper.setGravity(Gravity.RIGHT);
            RelativeLayout.LayoutParams iconWrapperParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            iconWrapperParams.topMargin = 15;
            iconWrapperParams.rightMargin = 15;
            iconWrapperParams.alignWithParent = true;
            iconWrapper.setLayoutParams(iconWrapperParams);
            ImageView iconImage = new ImageView(activity);
            iconImage.setImageResource(R.drawable.ic_baseline_zoom_in_24);
            iconImage.setBackground(AppCompatResources.getDrawable(activity, R.drawable.corner_background));
            // Alpha 150 out of 255 makes the rounded icon background about 59% opaque, so the
            // image shows through it.
            iconImage.getBackground().setAlpha(150);
            iconWrapper.addView(iconImage);
            imageWrapper.addView(iconWrapper);
            wrapperLayout.addView(imageWrapper);

            View headerBorder = new View(activity);
            LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // getDimension returns pixels as a float, and the cast cuts the fraction off before it
            // is used as the border height.
            borderParams.height = (int) activity.getResources().getDimension(R.dimen.teaser_image_border_height);
            headerBorder.setLayoutParams(borderParams);
            headerBorder.setBackgroundColor(activity.getResources().getColor(R.color.teaser_image_border_color));
            wrapperLayout.addView(headerBorder);

            // The caption belongs to the teaser block, so it is hidden whenever the image is
            // hidden, even when a description exists.
            if (article.getImageDescription() != null && !"".equals(article.getImageDescription().trim())) {
                TextView imageDescriptionView = new TextView(activity);
                imageDescriptionView.setText(article.getImageDescription());
                LinearLayout.LayoutParams imageDescriptionParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                imageDescriptionParams.bottomMargin = 50;
                imageDescriptionParams.leftMargin = TEXT_MARGIN_LEFT;
                imageDescriptionParams.rightMargin = TEXT_MARGIN_RIGHT;
                imageDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                imageDescriptionView.setLayoutParams(imageDescriptionParams);
                imageDescriptionView.setTextColor(Color.DKGRAY);
                wrapperLayout.addView(imageDescriptionView);
            }
        }
        Date dateOfIssue = article.getDateOfIssue();
        // The later of the issue date and the last edit is shown, so an edited article displays
        // its edit time; without an issue date, the last edit is shown.
        if(article.getLastEdited() != null && (dateOfIssue == null || article.getLastEdited().after(dateOfIssue))) {
            dateOfIssue = article.getLastEdited();
        }
        // If neither an issue date nor an edit date exists, no date line is added.
        if (dateOfIssue != null) {
            TextView articleDateView = new TextView(activity);
            articleDateView.setGravity(Gravity.RIGHT);
            // Shows the German weekday, dd.MM.yyyy and HH:mm, followed by " Uhr".
            articleDateView.setText(DATE_FORMATTER.format(dateOfIssue) + " Uhr");
            LinearLayout.LayoutParams articleDateParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            articleDateParams.bottomMargin = 20;
            articleDateParams.rightMargin = 30;
            articleDateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            articleDateView.setLayoutParams(articleDateParams);
            articleDateView.setTextColor(Color.DKGRAY);
            wrapperLayout.addView(articleDateView);
        }

        // The subheadline is italic, grey and 20 sp, and it is added above the headline.
        if (article.getSubHeadline() != null && !"".equals(article.getSubHeadline().trim())) {
            TextView subHeadlineView = new TextView(activity);
            subHeadlineView.setTypeface(null, Typeface.ITALIC);
            subHeadlineView.setText(article.getSubHeadline());
            LinearLayout.LayoutParams subHeadlineParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            subHeadlineParams.topMargin = TEXT_MARGIN_LEFT;
            subHeadlineParams.bottomMargin = TEXT_MARGIN_LEFT;
            subHeadlineParams.leftMargin = TEXT_MARGIN_LEFT;
            subHeadlineParams.rightMargin = TEXT_MARGIN_RIGHT;
            subHeadlineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            subHeadlineView.setLayoutParams(subHeadlineParams);
            subHeadlineView.setTextColor(Color.DKGRAY);
            subHeadlineView.setBackgroundColor(Color.WHITE);
            wrapperLayout.addView(subHeadlineView);
        }
        // The headline is bold, 22 sp, with 20 px above and 30 px below.
        if (article.getHeadline() != null && !"".equals(article.getHeadline().trim())) {
            TextView headlineView = new TextView(activity);
            headlineView.setTypeface(null, Typeface.BOLD);
            headlineView.setText(article.getHeadline());
            LinearLayout.LayoutParams headlineParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            headlineParams.topMargin = 20;
            headlineParams.bottomMargin = 30;
            headlineParams.leftMargin = TEXT_MARGIN_LEFT;
            headlineParams.rightMargin = TEXT_MARGIN_RIGHT;
            headlineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            headlineView.setLayoutParams(headlineParams);
            headlineView.setTextColor(Color.BLACK);
            headlineView.setBackgroundColor(Color.WHITE);
            wrapperLayout.addView(headlineView);
        }
    }

    /**
     * Adds nothing if the content is blank or the client is null. Otherwise it wraps the content
     * in the HTML shell, stretches iframes to full width and loads the page with baseUrl, so
     * relative links and images resolve against it.
     */
    private static void addWebView(Activity activity, WebViewClient client, LinearLayout wrapperLayout, String baseUrl, String webViewContent) {
        if (webViewContent == null || webViewContent.trim().length() == 0) {
            return;
        }
        if (client == null) {
            return;
        }
        LinearLayout.LayoutParams wrapperParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapperParams.topMargin = 20;
        wrapperParams.bottomMargin = 20;
        WebView webView = new WebView(activity);
        // The caller's client handles page events in this view, such as link navigation.
        webView.setWebViewClient(client);
        // Scrollbars are off and the height is WRAP_CONTENT, so the view takes the height of its
        // content rather than scrolling inside itself.
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(createFullScreenWebChromeClient(activity));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setLayoutParams(wrapperParams);
        // The content is inserted exactly once, in place of the template's "[body]" marker.
        String data = HTML.replace("[body]", webViewContent);
        if (data.contains("<iframe ")) {
            // stretch every iframe to the full width
            int index = data.indexOf("<iframe ", 0);
            int endIndex;
            String temp_html = "";
            if (index > -1) {
                temp_html += data.substring(0, index);
            }
            while (index > -1) {
                endIndex = data.indexOf("</iframe>", index) + 1;
                if (endIndex > 0) {
                    String strIframe = data.substring(index, endIndex);
                    strIframe = strIframe.replaceAll("width=\"[0-9]*\"", "width=\"100%\"");
                    temp_html += strIframe;
                } else {
                    // error, end reached
                    index = -1;
                    break;
                }
                index = data.indexOf("<iframe ", endIndex);
                if (index == -1) {
                    temp_html += data.substring(endIndex);
                } else {
                    temp_html += data.substring(endIndex, index);
                }
            }
            // The MIME type is "text/html", with no encoding or history URL given.
            webView.loadDataWithBaseURL(baseUrl, temp_html, "text/html", null, null);
        } else {
            webView.loadDataWithBaseURL(baseUrl, data, "text/html", null, null);
        }
        wrapperLayout.addView(webView);
    }

    /**
     * Shows the HTML teaser through addWebView, using the caller's baseUrl rather than
     * Helper.getBaseURL; a blank teaser adds nothing.
     */
    public static void addTeaserText(WebViewClient webViewClient, Activity activity, LinearLayout wrapperLayout, String baseUrl, DSPArticle article) {
        if (article.getTeaserText() != null && article.getTeaserText().trim().length() > 0) {
            addWebView(activity, webViewClient, wrapperLayout, baseUrl, article.getTeaserText());
        }
    }

    /**
     * Shows the plain teaser as bold 16 sp text, with links parsed as in addParagraph; a null or
     * blank teaser adds no view.
     */
    public static void addTeaserText(Activity activity, LinearLayout wrapperLayout, DSPArticle article) {
      if(article.getTeaserTextPlain() != null) {
          String temp = article.getTeaserTextPlain().trim();
          if (!"".equals(temp)) {

              TextView teaserView = new TextView(activity);
              // Teasers read the "[link url=U label=L]" and "[link url=U text=L]" forms as
              // paragraphs do; a tag with neither key adds nothing. Newlines are left as they
              // are, and HTML shows them as spaces.
              if(article.getTeaserTextPlain().contains("[link ")) {
                  String temp_text = article.getTeaserTextPlain();
                  temp_text = temp_text.replace("[br]", "<br>");
                  // mis-encoded characters
                  temp_text = temp_text.replace("\u00e2&euro;&trade;", "'");
                  temp_text = temp_text.replace("\u0102\u017a", "\u00fc");
                  int index = temp_text.indexOf("[link ", 0);
                  String temp_html = "";
                  if (index > -1) {
                      temp_html += temp_text.substring(0, index);
                  }
                  int endIndex;
                  while (index > -1) {
                      endIndex = temp_text.indexOf("]", index) + 1;
                      if (endIndex > 0) {
                          String strLink = temp_text.substring(index, endIndex);
                          // When a tag contains both keys, "label=" wins. The check below still
                          // needs a space before the chosen key, so "[link url=U]" alone appends
                          // nothing.
                          String labelKey = strLink.contains(" label=") ? "label=" : "text=";
                          if (strLink.contains(" " + labelKey)) {
                              int startUrl = strLink.indexOf("url=") + 4;
                              int endUrl = strLink.indexOf(" " + labelKey);
                              int startLabel = strLink.indexOf(labelKey) + labelKey.length();
                              int endLabel = strLink.indexOf("]");
                              String url = strLink.substring(startUrl, endUrl);
                              String label = strLink.substring(startLabel, endLabel);
                              temp_html += "<a href=\"" + url + "\">" + label + "</a>";
                          }
                      } else {
                          // error, end reached
                          index = -1;
                          break;
                      }
                      index = temp_text.indexOf("[link ", endIndex);
                      if (index == -1) {
                          temp_html += temp_text.substring(endIndex);
                      } else {
                          temp_html += temp_text.substring(endIndex, index);
                      }
                  }
                  // The built HTML gets the same clickable-span routing as paragraph links.
                  setTextViewHTML(activity, teaserView, temp_html);
              } else {
                  // Without link tags, [br] becomes a newline and the text goes through
                  // Helper.removeHTML.
                  String text = article.getTeaserTextPlain();
                  if (text != null) {
                      text = text.replace("[br]", "\n");
                      teaserView.setText(Helper.removeHTML(text));
                  }
              }
              LinearLayout.LayoutParams headlineParams =
                      new LinearLayout.LayoutParams(
                              LinearLayout.LayoutParams.MATCH_PARENT,
                              LinearLayout.LayoutParams.WRAP_CONTENT);
              headlineParams.topMargin = TEXT_MARGIN_LEFT;
              // The 50 px bottom margin separates the teaser from the content that follows.
              headlineParams.bottomMargin = 50;
              headlineParams.leftMargin = TEXT_MARGIN_LEFT;
              headlineParams.rightMargin = TEXT_MARGIN_RIGHT;
              teaserView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
              teaserView.setLayoutParams(headlineParams);
              teaserView.setTypeface(null, Typeface.BOLD);
              teaserView.setTextColor(Color.BLACK);
              teaserView.setBackgroundColor(Color.WHITE);
              teaserView.setLineSpacing(0f, 1.2f);
              wrapperLayout.addView(teaserView);
          }
      }
    }

    public static void renderAd(Activity activity, LinearLayout wrapperLayout, String adUnitId) {
        // wrapperLayout is passed as the container, so a blank unit id or a finishing activity
        // sets the whole wrapperLayout to GONE instead of adding an ad slot.
        createMediumRectangle(wrapperLayout, adUnitId, activity);
    }

    /**
     * The height is in pixels. The divider gets 20 px above and below and takes its colour from
     * R.color.silver.
     */
    public static void addDivider(Activity activity, LinearLayout wrapperLayout, int height) {
        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        dividerParams.topMargin = 20;
        dividerParams.bottomMargin = 20;
        dividerParams.height = height;
        View divider = new View(activity);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(activity.getResources().getColor(R.color.silver));
        wrapperLayout.addView(divider);
    }

    /**
     * Each call returns a new client with its own dialog field, so full-screen state is kept per
     * WebView.
     */
    private static WebChromeClient createFullScreenWebChromeClient(final Activity activity) {
        return new WebChromeClient() {
            // Set only between onShowCustomView and onHideCustomView, and null at all other times.
            private Dialog dialog;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // The player's full-screen view is shown in a title-less Theme_Light dialog, and
                // the orientation is freed to follow the sensor so the video can turn to
                // landscape.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !activity.isFinishing()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    dialog = new Dialog(activity, android.R.style.Theme_Light);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(view);
                    dialog.show();
                }
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !activity.isFinishing()) {
                    // Leaving full screen locks the activity back to portrait, hides the dialog
                    // and clears the field, so the next show creates a new dialog.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    if (dialog != null) {
                        dialog.hide();
                        dialog = null;
                    }
                }
            }
        };
    }

    /**
     * Adds a medium-rectangle ad directly to the given RelativeLayout, or hides that layout when
     * the unit id is blank; a null container does nothing. The request is built with no extra
     * options.
     */
    private static void createAd(final RelativeLayout adContainer, String adUnitId, Activity activity) {
        if(adContainer == null) {
            return;
        }
        if (adUnitId != null && !"".equals(adUnitId.trim())) {
            AdManagerAdView adView = new AdManagerAdView(activity);
            adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(adUnitId);
            adContainer.addView(adView);
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates adtech_container without attaching it, so the container's layout parameters apply,
     * and the ad view goes into its RelativeLayout with id ad_container. The ad starts loading
     * before the slot is attached to the container.
     */
    private static void createMediumRectangle(ViewGroup container, String adUnitId, Activity activity) {
        if (container == null || activity == null) {
            return;
        }
        if (adUnitId != null && !"".equals(adUnitId.trim()) && !activity.isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adtech_container, container, false);
            RelativeLayout adContainer = layout.findViewById(R.id.ad_container);
            AdManagerAdView adView = new AdManagerAdView(activity);
            adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(adUnitId);
            adContainer.addView(adView);
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            container.addView(layout);
        } else {
            container.setVisibility(View.GONE);
        }
    }

}
