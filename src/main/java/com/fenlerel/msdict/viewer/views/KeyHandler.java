package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

/** Turns a key press into a move of the article; true when the key was used. */
public interface KeyHandler {
    boolean handleKey(int keyCode, KeyEvent event, ArticleView view);
}
