package io.didomi.sdk.utils;

public class TextHelper {

    public static boolean isTwoLetters(String text) {
        return text != null && text.matches("^[a-zA-Z]{2}$");
    }

    /**
     * The HTML with its links turned into plain text (the anchors' content is kept).
     */
    public static String getHtmlWithoutLinks(String html) {
        if (html == null) return null;
        return html.replaceAll("(?i)<a\\b[^>]*>", "").replaceAll("(?i)</a>", "");
    }
}
