/*
 * Keeps a tree of bookmark nodes in a static cached root, which is loaded on first use from shared
 * preferences and written back as flat keys prefixed by each node's position path.
 * applyModeRecursive walks every node below the root and applies a numbered mode to each one: it
 * can mark nodes pending, check for opus urls or pending downloads, or queue download tasks. A
 * queued DictionaryDownloadTask reports back through onPosition. That call rewrites the index in
 * its node's url, clears the pending flag, saves the whole tree and runs the callback stored by
 * startDownloadAll. rootNode and refreshCallback are static, so every caller shares one tree and
 * one callback.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.cache.BookmarkNode;
import com.fenlerel.msdict.core.cache.query.LookupParams;
import com.fenlerel.msdict.registration.MSBackupAgent;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

public class DictionaryTreeUtil {

	/**
	 * Set by the first getRoot call and reused after that; changes made to it reach storage only
	 * through saveRoot.
	 */
	private static BookmarkNode rootNode;
	/**
	 * Replaced on each startDownloadAll call and run after every position report from any queued
	 * task.
	 */
	private static Runnable refreshCallback;

	/**
	 * Holds the node it was queued for, so that the position reported for that node is written
	 * back into that same node.
	 */
	private static class DictionaryDownloadTask extends DictionaryTask {

		private Context context;
		private BookmarkNode node;

		public DictionaryDownloadTask(Context context, BookmarkNode node, String bookUrl, String titlePart) {
			super(buildUrl(bookUrl, titlePart));
			this.context = context;
			this.node = node;
		}

		/**
		 * Builds the task url as the book url, a "?", and the string form of mode-2 lookup
		 * parameters whose query is the title.
		 */
		private static String buildUrl(String bookUrl, String titlePart) {
			LookupParams params = new LookupParams();
			params.setMode((byte) 2);
			params.setQuery(titlePart);
			return bookUrl + "?" + params.toString();
		}

		@Override
		protected Context getContext() {
			return context;
		}

		private static void updateIndex(BookmarkNode node, Context context, int idx) {
			// replace the index in the node's url
			String stateUrl = node.getUrl();

			if (stateUrl != null) {
				// Everything from the last "&idx=" to the end is replaced, so any parameters after
				// it are dropped: "b?q&idx=4&x=1" with idx 7 becomes "b?q&idx=7".
				int pos = stateUrl.lastIndexOf("&idx=");

				if (pos != -1) {
					stateUrl = stateUrl.substring(0, pos) + "&idx=" + idx;
					node.setUrl(stateUrl);
					node.setIndex(idx);
				}

				// Pending is cleared and the tree saved even when the url has no idx marker;
				// nothing at all happens when the url is null.
				node.setPending(false);
				saveRoot(context);

				if (refreshCallback != null) {
					refreshCallback.run();
				}
			}
		}

		@Override
		public void onPosition(int idx) {
			updateIndex(node, this.context, idx);
		}

	}

	/**
	 * True when any node below the root has download info and is synced (mode 3).
	 */
	public static boolean hasPendingDownload(Context context) {
		BookmarkNode root = getRoot(context);
		return applyModeRecursive(root, 3, context);
	}

	/**
	 * Each child's subtree is handled before the child itself, and the root never gets the mode.
	 * The result ORs the results of the whole subtree.
	 */
	public static boolean applyModeRecursive(BookmarkNode node, int mode, Context context) {
		if (node == null)
			return false;

		boolean result = false;

		for (int i = 0; i < node.getChildCount(); i++) {
			BookmarkNode child = node.getChild(i);
			if (child != null) {
				// With |= both calls always run, so the walk never stops early and the side
				// effects of modes 0 and 1 reach every node.
				result |= applyModeRecursive(child, mode, context);
				result |= applyMode(child, mode, context);
			}
		}

		return result;
	}

	public static boolean isOpusUrl(Context context, String url) {
		// A url that already contains "opus" counts as false, so mode 1 never inserts a second
		// ".opus." into it.
		if (url == null || url.contains("opus")) {
			return false;
		}

		Dictionary[] dictionaries = LookupManager.getInstance(context).getDictionaries();
		// The part before the first "?" is kept, or the whole url when there is no "?".
		String base = url.split("[?]")[0]; // strip the query

		for (Dictionary dict : dictionaries) {
			if (dict.getFormat().contains("opus")) {
				// The dictionary's opus url with "opus." removed is compared to the plain base
				// url, so a plain url matches its opus counterpart.
				String opusUrl = dict.getOpusUrl().replace("opus.", "");

				if (opusUrl.equals(base)) {
					return true;
				}
			}
		}

		return false;
	}

	public static BookmarkNode getRoot(Context context) {
		if (rootNode != null) {
			return rootNode;
		}

		SharedPreferences prefs = MSDictApp.getDictionaryPrefs(context);


		rootNode = loadRoot(prefs);
		// A missing title loads as "", and that is replaced by the resource string only in memory
		// until saveRoot runs.
		if (rootNode.getTitle().length() == 0) {
			String title = context.getResources().getString(R.string.root_title);
			rootNode.setTitle(title);
		}
		
		return rootNode;
	}

	public static void saveRoot(Context context) {
		if (rootNode != null) {
			SharedPreferences prefs = MSDictApp.getDictionaryPrefs(context);
			saveTree(prefs, rootNode);
			MSBackupAgent.requestBackup(context);
		}
	}

	// Modes: 0 flags unsynced nodes, 1 starts downloads of selected nodes,
	// 2 checks for an opus url, 3 checks for a pending download.
	private static boolean applyMode(BookmarkNode node, int mode, Context context) {
		boolean retVal = false;

		switch (mode) {
			case 0: {
				// Mode 0 only ever sets pending; it never clears it, and it returns false.
				if (!node.isSynced()) {
					node.setPending(true);
				}
			}
			break;
			case 1: {
				if (node.isSelected() && !node.isSynced()) {

					String url = node.getUrl();

					if (isOpusUrl(context, url)) {
						url = url.replace(MSDictApp.getUrlPrefix(context) + ".",
								MSDictApp.getUrlPrefix(context) + ".opus.");
					}
					// The url, opus form included, is stored on the node before the task is built,
					// and it persists on the next saveRoot.
					node.setUrl(url);

					String bookUrl = LookupManager.getBaseUrl(url);
					String title = node.getTitle();

					// With more than one dictionary, the last " (...)" suffix is cut: "A (b) (c)"
					// becomes "A (b)".
					if (hasMultipleDictionaries(context)) {
						// remove the annotation
						int pos = node.getTitle().lastIndexOf(" (");
						if (pos != -1) {
							title = title.substring(0, pos);
						}
					}

					// When no base url is found, no task is queued, but the rewritten url is still
					// kept on the node.
					if (bookUrl != null) {
						DictionaryTask task = new DictionaryDownloadTask(context, node, bookUrl,
								title);

						LookupManager.getInstance(context).enqueue(task);
					}
				}
			}
			break;
			case 2: {
				retVal = isOpusUrl(context, node.getUrl());
			}
			break;
			case 3: {
				retVal = node.getDownloadInfo() != null && node.isSynced();
			}
			break;
		}

		return retVal;
	}

	public static void startDownloadAll(Context context, Runnable callback) {
		refreshCallback = callback;
		BookmarkNode root = getRoot(context);
		applyModeRecursive(root, 1, context);
	}

	public static void resetDownloadFlags(Context context) {
		BookmarkNode root = getRoot(context);
		applyModeRecursive(root, 0, context);
	}

	public static BookmarkNode loadRoot(SharedPreferences prefs) {
		return loadNode(prefs, "");
	}

	/**
	 * Keys are the path plus a field name: the root uses "", its children "0", "1", and deeper
	 * nodes "0_1". Missing keys give an empty title, a null url and no children, and an empty
	 * stored url is read as null.
	 */
	private static BookmarkNode loadNode(SharedPreferences prefs, String path) {
		String title = prefs.getString(path + "title", "");
		String url = prefs.getString(path + "url", null);

		if (url != null && url.length() == 0)
			url = null;

		int numChilds = prefs.getInt(path + "numChilds", 0);

		BookmarkNode retVal = new BookmarkNode(title, url, numChilds);

		// The separator is added only below the root, so the root's children use "0title" and not
		// "_0title".
		if (!path.isEmpty()) {
			path += "_";
		}

		for (int i = 0; i < numChilds; i++) {
			BookmarkNode child = loadNode(prefs, path + i);
			retVal.addChild(child, -1);
		}

		return retVal;
	}

	/**
	 * Only the title, url and child count are written; selection, sync and pending state are not
	 * stored by this code.
	 */
	private static void writeNode(SharedPreferences.Editor editor, BookmarkNode node, String path) {
		editor.putString(path + "title", node.getTitle());
		editor.putString(path + "url", node.getUrl());
		editor.putInt(path + "numChilds", node.getChildCount());

		if (!path.isEmpty()) {
			path += "_";
		}

		for (int i = 0; i < node.getChildCount(); i++) {
			BookmarkNode child = node.getChild(i);
			writeNode(editor, child, path + i);
		}
	}

	/**
	 * Clears the preferences and writes the tree, each key prefixed by the node's path:
	 * title=...
	 * url=...
	 * numChilds=...
	 * 0title=...
	 * 0url=...
	 * 0numChilds=...
	 * 0_0title=...
	 * 0_0url=...
	 * 0_0numChilds=...
	 */
	public static boolean saveTree(SharedPreferences prefs, BookmarkNode root) {
		// Clearing first removes the keys of nodes that were deleted since the last save; commit
		// writes synchronously and returns whether it succeeded.
		SharedPreferences.Editor editor = prefs.edit().clear();
		writeNode(editor, root, "");
		return editor.commit();
	}

	private static boolean hasMultipleDictionaries(Context context) {
		Dictionary[] dictionaries = LookupManager.getInstance(context).getDictionaries();
		if (dictionaries.length > 1) {
			return true;
		}
		return false;
	}

	public static boolean hasDownloads(Context context) {
		BookmarkNode root = getRoot(context);
		return hasDownloadsIn(root, context);
	}

	/**
	 * True as soon as any node at any depth below this node is selected.
	 */
	public static boolean hasDownloadsIn(BookmarkNode node, Context context) {
		if (node != null) {
			for (int i = 0; i < node.getChildCount(); i++) {
				BookmarkNode child = node.getChild(i);
				if (child != null) {
					if (child.isSelected() || hasDownloadsIn(child, context)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	public static int countDownloads(Context context) {
		BookmarkNode root = getRoot(context);
		return countDownloadsIn(root, context);
	}

	/**
	 * This counts selected children not yet synced (only those get a download task) and the same
	 * nodes under them. A selected node below an unselected one is not counted.
	 */
	public static int countDownloadsIn(BookmarkNode node, Context context) {
		int n = 0;

		if (node != null) {
			for (int i = 0; i < node.getChildCount(); i++) {

				BookmarkNode child = node.getChild(i);
				if (child != null) {
					if (child.isSelected()) {
						if (!child.isSynced())
							n++;
						n += countDownloadsIn(child, context);
					}
				}
			}
		}

		return n;
	}

}
