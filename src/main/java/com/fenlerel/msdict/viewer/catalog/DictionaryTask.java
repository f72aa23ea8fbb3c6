package com.fenlerel.msdict.viewer.catalog;

import android.content.Context;

import app.popup.document.ArticleDocument;

import java.io.InputStream;

/**
 * A request URL queued on LookupManager. LookupManager hands it the engine's events while it runs;
 * each hook does nothing unless a subclass overrides it.
 */
public abstract class DictionaryTask {
    DictionaryTask next;
    private final String key;

    public DictionaryTask(String key) {
        this.key = key;
    }

    /** The request URL. */
    public String getKey() {
        return key;
    }

    protected abstract Context getContext();

    /** The request started (LookupListener.begin). */
    public void onStart() {
    }

    /** The request finished (LookupListener.finish); the next one runs after this. */
    public void onComplete() {
    }

    /** Nothing matched the URL (LookupListener.notFound). */
    public void onNotFound(String url) {
    }

    public void onStream(String url, int mimeType, InputStream in) {
    }

    /** A dictionary was opened or closed (LookupListener.onReady). */
    public void onDictionaryChanged() {
    }

    /** Data that was missing has arrived (LookupListener.onEndReached). */
    public void onDataReady() {
    }

    /** An article (LookupListener.onResult). */
    public void onLoaded(String headword, ArticleDocument doc, String url) {
    }

    /** The entry number found or reached (LookupListener.onPosition). */
    public void onPosition(int position) {
    }

    /** The headword found (LookupListener.onWord). */
    public void onWord(String headword) {
    }

    /** The data is still being fetched (LookupListener.onInvalid). */
    public void onDataPending() {
    }

    /** Counts (LookupListener.onTotal). */
    public void onTotal(long total, long available) {
    }

    public void onError(Throwable e) {
        e.printStackTrace();
    }
}
