package com.fenlerel.msdict.cache;

import java.util.ArrayList;

/**
 * One node of the bookmark tree: a folder when its url is null, a bookmark otherwise. Its title is
 * also its name. The index and pending flag live only in memory: a bookmark counts as synced once
 * a download task has mapped it to an entry index in this process.
 */
public class BookmarkNode {
    private String title;
    private String url;
    private BookmarkNode parent;
    private final ArrayList<BookmarkNode> children;
    private int index = -1;
    private boolean pending;

    public BookmarkNode(String title, String url, int numChilds) {
        this.title = title;
        this.url = url;
        this.children = new ArrayList<BookmarkNode>(Math.max(numChilds, 0));
    }

    /**
     * Detaches the node from its old parent and inserts it at position, or appends it when
     * position is -1.
     */
    public void addChild(BookmarkNode node, int position) {
        node.remove();
        node.parent = this;
        if (position < 0 || position > children.size()) {
            children.add(node);
        } else {
            children.add(position, node);
        }
    }

    public void addChild(BookmarkNode node) {
        addChild(node, -1);
    }

    public BookmarkNode addBookmark(String title, String url) {
        BookmarkNode node = new BookmarkNode(title, url, 0);
        addChild(node, -1);
        return node;
    }

    public void remove() {
        if (parent != null) {
            parent.children.remove(this);
            parent = null;
        }
    }

    /**
     * Depth-first search of this subtree for the node with the given url; null if none.
     */
    public BookmarkNode findNode(String url) {
        if (url == null) {
            return null;
        }
        if (url.equals(this.url)) {
            return this;
        }
        for (BookmarkNode child : children) {
            BookmarkNode found = child.findNode(url);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Empties the node: all children go and its download state is reset.
     */
    public void refresh() {
        while (!children.isEmpty()) {
            children.get(0).remove();
        }
        index = -1;
        pending = false;
    }

    public int getChildCount() {
        return children.size();
    }

    public BookmarkNode getChild(int i) {
        return children.get(i);
    }

    public BookmarkNode getParent() {
        return parent;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return getTitle();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /** Bookmarks are downloaded; folders are not. */
    public boolean isSelected() {
        return url != null;
    }

    public boolean isSynced() {
        return index >= 0;
    }

    /** The url still waiting for its download, or null when nothing is pending. */
    public String getDownloadInfo() {
        return pending ? url : null;
    }
}
