/*
 * A dialog that moves one or more bookmark nodes into a folder chosen from a spinner, then saves
 * the tree. newInstance stores each node as a path of child indexes in the fragment arguments, and
 * onCreateDialog resolves those paths from the tree root again. The spinner lists folders in
 * depth-first order, so a folder's position equals countPrecedingNodes and countNodes gives each
 * subtree's size. The OK button is enabled only while the selection differs from the starting
 * folder, and pressing it reparents the nodes.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenlerel.msdict.cache.BookmarkNode;

import java.util.ArrayList;
import java.util.Iterator;

public class BookmarkFolderDialog extends DialogFragment {
	private Spinner folderSpinner;
	private FolderSpinnerAdapter adapter;
	/**
	 * Nodes to move, rebuilt from the argument paths; isEnabled reads it to disable these nodes
	 * and their subfolders.
	 */
	private ArrayList<BookmarkNode> bookmarks;
	private DialogInterface.OnClickListener clickListener;
	/**
	 * Ends up as the last node in bookmarks, and its parent sets the starting spinner position.
	 */
	private BookmarkNode bookmarkNode = null;
	private int originalPosition = -1;


	public void setPositiveListener(DialogInterface.OnClickListener listener) {
		this.clickListener = listener;
	}	

	private class FolderSpinnerAdapter extends ArrayAdapter<BookmarkNode> {
		private BookmarkNode root;

		public FolderSpinnerAdapter() {
			super(getActivity(), 0);
			root = DictionaryTreeUtil.getRoot(getActivity());
		}

		// Returns the folder at the given position in depth-first order, or null if out of range.
		private BookmarkNode getNodeAt(int n) {
			BookmarkNode current = root;
			int k = 0;

			if (n == k) return current;

			k++;
			startiter:
				while (true) {
					for (int i = 0; i < current.getChildCount(); i++) {
						int count = countNodes(current.getChild(i));
						// The target lies inside this child's subtree, so the walk descends into
						// it and rescans from its first child.
						if (n - k < count) {
							current = current.getChild(i);
							if (n - k == 0)
								return current;

							k++;
							continue startiter;
						} else
							k += count;
					}
					return null;
				}
		}

		@Override
		public BookmarkNode getItem(int position) {
			return getNodeAt(position);
		}

		@Override
		public int getCount() {
			return countNodes(root);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) convertView;
			
			if (textView == null) {
				textView = (TextView) View.inflate(parent.getContext(), android.R.layout.simple_list_item_activated_1, null);
				textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The original colors are kept in the tag so a reused view that was greyed out can
				// get them back.
				textView.setTag(textView.getTextColors());
			}

			String label = buildPathLabel(getNodeAt(position));
			if (!isEnabled(position)) {
				textView.setTextColor(Color.LTGRAY);
			} else {
				textView.setTextColor((ColorStateList) textView.getTag());
			}

			textView.setText(label);
			textView.setWidth(parent.getWidth());

			return textView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) convertView;
			
			if (textView == null) {
				textView = (TextView) View.inflate(parent.getContext(), android.R.layout.simple_spinner_item, null);
				// Clearing ellipsize shows the whole folder name rather than a truncated one.
				textView.setEllipsize(null);
			}

			String label = getNodeAt(position).getName();
			textView.setText(label);
			return textView;
		}

		@Override
		public boolean isEnabled(int position) {
			boolean isDescendant = false;
			Iterator<BookmarkNode> it = bookmarks.iterator();
			while (it.hasNext()) {
				BookmarkNode bookmark = it.next();
				BookmarkNode node = getItem(position);
				// Walks up from the candidate folder, which is disabled if it is a moved node or
				// lies inside one.
				while (node != null && node != bookmark) {
					node = node.getParent();
				}
				if (node == bookmark) {
					isDescendant = true;
					break;
				}
			}
			// The current folder is also disabled, since choosing it would move nothing.
			return position != originalPosition && !isDescendant;
		}
	}

	private boolean isSelectionChanged() {
		return folderSpinner != null && folderSpinner.getSelectedItemPosition() != originalPosition;
	}

	private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// getDialog can be null, and then the button is left as it is.
			AlertDialog dialog = (AlertDialog) getDialog();
			if (dialog != null) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isSelectionChanged());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// nothing
		}
	}


	private class BookmarkMoveClickListener implements DialogInterface.OnClickListener {
		
		private boolean isValidTarget(BookmarkNode sourceNode, BookmarkNode targetNode) {
			// Returns false when sourceNode is a strict ancestor of targetNode, because moving a
			// folder below itself would create a cycle.
			while (targetNode.getParent() != null) {
				if (targetNode.getParent() == sourceNode) {
					return false;
				}
				targetNode = targetNode.getParent();
			}
			return true;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (clickListener != null) {
				// The outside listener runs before the move.
				clickListener.onClick(dialog, which);
			}
			// OK does nothing when the selected position equals that of the last node's parent.
			if (which == AlertDialog.BUTTON_POSITIVE && countPrecedingNodes(bookmarkNode.getParent()) != folderSpinner.getSelectedItemPosition()) {
				int selectedIndex = folderSpinner.getSelectedItemPosition();
				BookmarkNode targetNode = adapter.getNodeAt(selectedIndex);

				Iterator<BookmarkNode> it = bookmarks.iterator();
				while (it.hasNext()) {
					BookmarkNode current = it.next();

					if (isValidTarget(current, targetNode)) {
						// A node that fails the check stays where it is, while the other nodes
						// still move.
						targetNode.addChild(current);
					}
				}
				DictionaryTreeUtil.saveRoot(getActivity());
			}
		}
	}


	// Counts the folders (nodes without a URL) in the subtree, including the node itself.
	public static int countNodes(BookmarkNode node) {
		// Nodes with a URL are bookmarks, not folders, so they count 0 and never appear as spinner
		// positions.
		String url = node.getUrl();

		if (url != null)
			return 0;

		int count = 1;
		for (int i = 0; i < node.getChildCount(); i++) {
			count += countNodes(node.getChild(i));
		}
		return count;
	}

	// Returns the depth-first position of the folder in the whole tree.
	public static int countPrecedingNodes(BookmarkNode node) {
		if (node.getParent() == null)
			return 0;

		// The 1 counts the parent itself, and each earlier sibling adds its folder count. For B in
		// the example above, 1 + 2 (A's subtree) + 0 (root) = 3.
		int count = 1;
		int i = 0;
		while (node.getParent().getChild(i) != node) {
			count += countNodes(node.getParent().getChild(i));
			i++;
		}

		return count + countPrecedingNodes(node.getParent());
	}


	public static String buildPathLabel(BookmarkNode node) {
		String label = node.getName();
		// Builds the path upward until it reaches the root or a folder named Favorites in any
		// case. Under Favorites > Work > Old the label becomes " / Work / Old".
		while (node.getParent() != null && !node.getParent().getName().equalsIgnoreCase("Favorites")) {
			node = node.getParent();
			label = node.getName() + " / " + label;
		}
		if (node.getParent() != null && node.getParent().getName().equalsIgnoreCase("Favorites")) {
			label = " / " + label;
		}
		return label;
	}

	public static int[] getIndexPath(BookmarkNode node) {
		BookmarkNode current = node;
		
		int count = 0;
		// The first pass measures depth so the array can be filled from its end.
		while (current.getParent() != null) {
			current = current.getParent();
			count++;
		}
		int[] path = new int[count];

		int i = path.length;
		while (i > 0) {
			i--;

			current = node.getParent();

			int index = 0;
			// The node must be one of its parent's children, otherwise this search never finds it.
			while (current.getChild(index) != node) {
				index++;
			}

			// Example: child 2 of root's child 0 gives [0, 2], which onCreateDialog follows from
			// the root.
			path[i] = index;
			node = current;
		}

		return path;
	}

	static BookmarkFolderDialog newInstance(ArrayList<BookmarkNode> bookmarks) {
		BookmarkFolderDialog dialog = new BookmarkFolderDialog();
		Bundle args = new Bundle();

		int bookmarkCount = bookmarks.size();

		args.putInt("bookmark-count", bookmarkCount);
		for (int i = 0; i < bookmarks.size(); i++) {
			// Paths are stored instead of node objects, so the tree is reloaded and searched again
			// after the fragment is recreated.
			args.putIntArray("bookmark-path_" + i, getIndexPath(bookmarks.get(i)));
		}

		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int count = getArguments().getInt("bookmark-count");
		
		bookmarks = new ArrayList<BookmarkNode>(); 
		for (int i = 0; i < count; i++) {
			int[] path = getArguments().getIntArray("bookmark-path_" + i);
			// The root is fetched again for every path, and each walk starts over from it.
			bookmarkNode = DictionaryTreeUtil.getRoot(getActivity());

			for (int index = 0; index < path.length; index++) {
				bookmarkNode = bookmarkNode.getChild(path[index]);
			}
			bookmarks.add(bookmarkNode);
		}
		
		FragmentActivity activity = getActivity();
		MSDictApp.asContext(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new BookmarkMoveClickListener());

		View view = View.inflate(activity, R.layout.e0, null);

		builder.setTitle(R.string.O0);
		
		adapter = new FolderSpinnerAdapter();

		folderSpinner = (Spinner) view.findViewById(R.id.I0);
		folderSpinner.setAdapter(adapter);
		// The selection starts at the folder that holds the last node.
		originalPosition = countPrecedingNodes(bookmarkNode.getParent());
		folderSpinner.setSelection(originalPosition);
		folderSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());

		builder.setView(view);

		return builder.create();
	}

	@Override
	public void onDestroyView() {
		// After this, isSelectionChanged returns false.
		folderSpinner = null;

		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		AlertDialog dialog = (AlertDialog) getDialog();
		// The button exists only once the dialog is shown, so it is set here. It starts disabled
		// because the selection still equals originalPosition.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isSelectionChanged());
	}
}
