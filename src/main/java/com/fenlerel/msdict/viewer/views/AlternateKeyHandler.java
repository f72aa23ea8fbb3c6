package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import app.popup.document.DocumentView;

/**
 * Scrolls only: up and down by a tenth of the view, page keys and space by a whole view, home and
 * end to the ends of the document.
 */
public class AlternateKeyHandler implements KeyHandler {

    @Override
    public boolean handleKey(int keyCode, KeyEvent event, ArticleView view) {
        DocumentView doc = view.getDocView();
        int page = (int) (view.computeVerticalScrollExtent() / view.zoom);
        int y = doc.getScrollY();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                y -= page / 10;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                y += page / 10;
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                y -= page;
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_SPACE:
                y += page;
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                y = 0;
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                y = doc.getDocumentHeight();
                break;
            default:
                return false;
        }
        doc.setScrollY(Math.max(0, Math.min(y, doc.getDocumentHeight() - page)));
        return true;
    }
}
