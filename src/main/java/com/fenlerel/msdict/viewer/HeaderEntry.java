package com.fenlerel.msdict.viewer;

/**
 * A separator row of the drawer. Its id 0 opens nothing.
 */
public class HeaderEntry extends ListEntry {

	public HeaderEntry(String title, int icon) {
		super(title, icon, 0);
	}

	@Override
	public Type getType() {
		return Type.TYPE_HEADER;
	}
}
