package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

/** Scrolls like AlternateKeyHandler; centre and enter also open the selected link or word. */
public class DefaultKeyHandler extends AlternateKeyHandler {

    @Override
    public boolean handleKey(int keyCode, KeyEvent event, ArticleView view) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            return view.handleLinkTap();
        return super.handleKey(keyCode, event, view);
    }
}
