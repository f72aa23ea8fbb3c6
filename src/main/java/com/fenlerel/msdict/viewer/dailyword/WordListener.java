/*
 * Callbacks for the word entry a picker chose and for the article URL ready to open.
 */
package com.fenlerel.msdict.viewer.dailyword;

public interface WordListener {
    void onWordSelected(WordEntry wordEntry);
    void onArticleReady(String articleName);
}
