/*
 * A drawer row of type TYPE_ITEM whose id decides what a click opens.
 */
package com.fenlerel.msdict.viewer;

public class ItemEntry extends ListEntry {

	public ItemEntry(String title, int icon, int id) {
		super(title, icon, id);
	}

	@Override
	public Type getType() {
		return Type.TYPE_ITEM;
	}
}
