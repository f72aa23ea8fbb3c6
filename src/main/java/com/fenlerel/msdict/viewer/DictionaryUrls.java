/*
 * Lists the base urls of the dictionary servers.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryUrls {
	public static final String[] baseUrls = {
		"http://www.dictionaries.example/dictionaries/",
	};
}
