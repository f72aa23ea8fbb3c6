/*
 * Keeps one list per process of url and title pairs, newest first. getInstance reads it from
 * storage once. addWord and clear change only memory, and nothing is stored until save runs. Every
 * public method is synchronized, so they all lock the same shared instance.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The list of recently opened articles, newest first. It is loaded once from its own preferences
 * file and written back whole by save.
 */
public class RecentWords {
    private static final String PREFS_NAME = "recent_words";
    /**
     * Only addWord trims to this size; loading keeps whatever count was stored.
     */
    private static final int MAX_WORDS = 50;

    private static RecentWords instance;
    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    public static class Entry {
        private final String url;
        private final String title;

        Entry(String url, String title) {
            this.url = url;
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }
    }

    private RecentWords(SharedPreferences prefs) {
        // Stored layout: "count", then url0/title0, url1/title1 and so on; count 2 reads url0 and
        // url1.
        int count = prefs.getInt("count", 0);
        for (int i = 0; i < count; i++) {
            String url = prefs.getString("url" + i, null);
            // A missing url slot is skipped, and a missing title falls back to the url.
            if (url != null) {
                entries.add(new Entry(url, prefs.getString("title" + i, url)));
            }
        }
    }

    public static synchronized RecentWords getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an activity.
            instance = new RecentWords(context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        }
        return instance;
    }

    /**
     * Puts the article first; an older entry with the same url is dropped, and so is the oldest
     * entry past the limit.
     */
    public synchronized void addWord(String url, String title) {
        // Walking backward means a removal does not shift an unchecked entry into the current
        // slot, so every duplicate is dropped.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).getUrl().equals(url)) {
                entries.remove(i);
            }
        }
        entries.add(0, new Entry(url, title));
        // For example, 50 entries plus a new url gives 51, and the last one is removed.
        while (entries.size() > MAX_WORDS) {
            entries.remove(entries.size() - 1);
        }
    }

    public synchronized void save(Context context) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear();
        editor.putInt("count", entries.size());
        for (int i = 0; i < entries.size(); i++) {
            editor.putString("url" + i, entries.get(i).getUrl());
            editor.putString("title" + i, entries.get(i).getTitle());
        }
        editor.apply();
    }

    public synchronized int getCount() {
        return entries.size();
    }

    public synchronized Entry getEntry(int i) {
        return entries.get(i);
    }

    public synchronized ArrayList<String> getUrls() {
        // A new list is built, so later changes to entries do not show in the list the caller
        // holds.
        ArrayList<String> urls = new ArrayList<String>();
        for (Entry entry : entries) {
            urls.add(entry.getUrl());
        }
        return urls;
    }

    public synchronized void clear() {
        entries.clear();
    }
}
