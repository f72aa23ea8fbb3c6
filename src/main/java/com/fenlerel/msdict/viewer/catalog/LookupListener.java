package com.fenlerel.msdict.viewer.catalog;

import app.popup.document.ArticleDocument;

import java.io.InputStream;

/**
 * The events the engine sends while it runs a request. Every request ends with finish, except
 * one that waits for data (onInvalid), which is run again when the data arrives.
 */
public interface LookupListener {
    void begin();

    void finish();

    void notFound(String url);

    void onStream(String url, int mimeType, InputStream in);

    /** A dictionary was opened or closed. */
    void onReady();

    /** Data that was missing has arrived. */
    void onEndReached();

    void onResult(String headword, ArticleDocument result, String url);

    /** The entry number the request found or moved to. */
    void onPosition(int position);

    void onWord(String word);

    /** The data the request needs is still being fetched. */
    void onInvalid();

    void onTotal(long total, long available);
}
