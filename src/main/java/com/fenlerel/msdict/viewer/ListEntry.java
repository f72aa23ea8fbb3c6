package com.fenlerel.msdict.viewer;

/**
 * An entry of the navigation drawer. The id decides what a click opens.
 */
public abstract class ListEntry {

	public enum Type {
		TYPE_HEADER, TYPE_ITEM
	}

	private final String title;
	private final int id;

	protected ListEntry(String title, int icon, int id) {
		this.title = title;
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public int getId() {
		return id;
	}

	public abstract Type getType();
}
