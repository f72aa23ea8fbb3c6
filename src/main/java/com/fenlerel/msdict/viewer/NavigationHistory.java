/*
 * Keeps a browser-style back list of visited urls with a cursor; each entry also holds an int
 * position that callers save and read back. push adds after the cursor, drops any forward entries,
 * and ignores a url equal to the current one, null included. goBack only moves the cursor, so
 * forward entries stay until the next push or discardForward.
 */
package com.fenlerel.msdict.viewer;

import java.util.ArrayList;

class NavigationHistory {
    ArrayList<HistoryEntry> entries = new ArrayList<>();
    int index = -1;

    public void push(String url) {
        if (this.entries.size() > 0) {
            if (url != null) {
                if (url.equals(currentUrl())) {
                    return;
                }
            } else if (currentUrl() == null) {
                return;
            }
        }
        // Example: with entries a, b, c and index 0 after two goBack calls, pushing d sets index
        // 1, removes b and c, and appends d.
        this.index++;
        while (this.entries.size() > this.index) {
            this.entries.remove(this.index);
        }
        HistoryEntry historyEntry = new HistoryEntry();
        historyEntry.url = url;
        this.entries.add(historyEntry);
    }

    public boolean canGoBack() {
        return this.index > 0;
    }

    public void discardForward() {
        int i = this.index + 1;
        while (this.entries.size() > i) {
            this.entries.remove(i);
        }
    }

    public void goBack() {
        if (!canGoBack()) {
            throw new RuntimeException("OPSS");
        }
        this.index--;
    }

    public int currentPosition() {
        return this.entries.get(this.index).position;
    }

    public int positionAt(int i) {
        return this.entries.get(i).position;
    }

    public void setCurrentPosition(int position) {
        this.entries.get(this.index).position = position;
    }

    public int size() {
        return this.entries.size();
    }

    public String currentUrl() {
        return this.entries.get(this.index).url;
    }

    public String urlAt(int i) {
        return this.entries.get(i).url;
    }

    class HistoryEntry {
        String url;
        int position = 0;

        HistoryEntry() {
        }
    }
}
