package com.fenlerel.msdict.viewer.text;

/**
 * Turns article markup text into the plain text the full-text filter searches.
 */
public class ArticleTextUtils {
    /** Drops tags, decodes the basic entities and folds white space. Null stays null. */
    public static String toPlainText(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("<[^>]*>", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&nbsp;", " ").replace("&amp;", "&")
                .replaceAll("\\s+", " ").trim();
    }
}
