package com.zalroria.boomerang.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for message bodies: telling HTML from plain text, and fitting HTML to the screen.
 */
public class HtmlUtils {

    /**
     * An opening or closing tag such as "<div>", "<br/>" or "</p>". An address in angle brackets,
     * such as "<bob@example.com>", is not a tag.
     */
    private static final Pattern HTML_TAG = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*(\\s[^>]*)?/?>");

    /**
     * A read-receipt pixel or link: Boomerang's ".../tr/..." or Outlook's ".../tracking/...".
     */
    private static final Pattern READ_RECEIPT = Pattern.compile("https?://\\S+\\.\\S+/(tr|tracking)/");

    private static final Pattern START_TAG = Pattern.compile("<[a-zA-Z][^>]*>");
    private static final Pattern STYLE_BLOCK = Pattern.compile("(<style[^>]*>)(.*?)(</style>)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern WIDTH_ATTRIBUTE = Pattern.compile("(\\bwidth\\s*=\\s*[\"']?)(\\d+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CSS_WIDTH = Pattern.compile("(\\bwidth\\s*:\\s*)(\\d+)(px)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern HEIGHT_ATTRIBUTE = Pattern.compile("\\sheight\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Plain text as HTML: line breaks become "<br>" and carriage returns are dropped. Text that
     * already holds "<br>" for its line breaks gives the same result, e.g. both "a\nb" and
     * "a<br>b" give "a<br>b".
     */
    public static String fromPlain(String text) {
        return text.replace("\r", "").replace("\n", "<br>");
    }

    /**
     * True when the text holds at least one HTML tag.
     */
    public static boolean isHtml(String text) {
        return HTML_TAG.matcher(text).find();
    }

    /**
     * True when the HTML holds a read-receipt link or pixel. A message without HTML has none.
     */
    public static boolean hasReadReceipt(String html) {
        return html != null && READ_RECEIPT.matcher(html).find();
    }

    /**
     * The HTML of a message without anything that runs script: script, frame and plugin
     * elements, event-handler attributes and "javascript:" URLs. The rest, body attributes and
     * styles included, stays. Example: "<p onclick="f()">Hi</p><script>f()</script>" becomes
     * "<html><head></head><body><p>Hi</p></body></html>".
     */
    public static String removeScripts(String html) {
        Document document = Jsoup.parse(html);
        document.outputSettings().prettyPrint(false);
        document.select("script, iframe, frame, frameset, object, embed").remove();
        for (Element element : document.getAllElements()) {
            for (Attribute attribute : element.attributes().asList()) {
                if (attribute.getKey().startsWith("on") || attribute.getValue().replaceAll("[\\x00-\\x20]", "")
                        .toLowerCase(Locale.ROOT).startsWith("javascript:")) {
                    element.removeAttr(attribute.getKey());
                }
            }
        }
        return document.html();
    }

    /**
     * Width of the screen in dp, which is the CSS pixel width of a full-width web view.
     */
    public static float getDisplayWidth(Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    /**
     * Gives every table and image that has no width of its own the given width, so inserted
     * content fits the editor. With removeHeight those elements also lose their height, so images
     * keep their proportions.
     */
    public static String modifyWidthHeight(String html, int width, boolean removeHeight) {
        Document document = Jsoup.parseBodyFragment(html);
        document.outputSettings().prettyPrint(false);
        for (Element element : document.body().select("table, img")) {
            if (!element.hasAttr("width")) {
                element.attr("width", String.valueOf(width));
                if (removeHeight) {
                    element.removeAttr("height");
                }
            }
        }
        return document.body().html();
    }

    /**
     * Caps every width in the HTML (width attributes, and pixel widths in style attributes and
     * style blocks) at maxWidth, so no element is wider than the page and the view need not zoom
     * out to show it. An image whose width is capped loses its height attribute to keep its
     * proportions. Example with maxWidth 600: "<img width="800" height="400">" becomes
     * "<img width="600">".
     */
    public static String modifyZoomLevels(int maxWidth, String html) {
        Matcher tags = START_TAG.matcher(html);
        StringBuffer result = new StringBuffer();
        while (tags.find()) {
            String tag = tags.group();
            String capped = capCssWidths(capWidthAttributes(tag, maxWidth), maxWidth);
            if (!capped.equals(tag) && tag.regionMatches(true, 0, "<img", 0, 4)) {
                capped = HEIGHT_ATTRIBUTE.matcher(capped).replaceAll("");
            }
            tags.appendReplacement(result, Matcher.quoteReplacement(capped));
        }
        tags.appendTail(result);

        Matcher styles = STYLE_BLOCK.matcher(result.toString());
        StringBuffer styled = new StringBuffer();
        while (styles.find()) {
            String block = styles.group(1) + capCssWidths(styles.group(2), maxWidth) + styles.group(3);
            styles.appendReplacement(styled, Matcher.quoteReplacement(block));
        }
        styles.appendTail(styled);
        return styled.toString();
    }

    private static String capWidthAttributes(String text, int maxWidth) {
        return capNumbers(WIDTH_ATTRIBUTE.matcher(text), maxWidth);
    }

    private static String capCssWidths(String text, int maxWidth) {
        return capNumbers(CSS_WIDTH.matcher(text), maxWidth);
    }

    /**
     * Replaces group 2 of each match with maxWidth where it is larger, keeping the other groups.
     */
    private static String capNumbers(Matcher matcher, int maxWidth) {
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String number = matcher.group(2);
            // Digits only, so a number too long for an int is also wider than the page.
            boolean tooWide = number.length() > 9 || Integer.parseInt(number) > maxWidth;
            StringBuilder replacement = new StringBuilder(matcher.group(1))
                    .append(tooWide ? String.valueOf(maxWidth) : number);
            for (int i = 3; i <= matcher.groupCount(); i++) {
                replacement.append(matcher.group(i));
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement.toString()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
