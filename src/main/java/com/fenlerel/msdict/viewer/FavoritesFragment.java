/*
 * Shows the children of one bookmark folder, found again from the index path in its arguments on
 * every refresh. refresh fills an adapter whose row positions equal the folder's child indices,
 * and the click, long-press and new-folder handlers depend on that match and on the folder field
 * it sets. A node counts as a folder only when its URL is null.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.cache.BookmarkNode;

import java.util.ArrayList;

/**
 * Lists one folder of the bookmark tree. The folder is named by its index path from the root,
 * "0_2" for the third child of the first child, which is also what a "//bookmarks/0_2" link
 * carries; no id means the root. A bookmark opens in the viewer with the other bookmarks of the
 * folder, a folder opens in its place (back returns), and a long press moves the item into
 * another folder.
 */
public class FavoritesFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * The host activity implements this to open a bookmark together with its siblings. keys are
     * bookmark URLs, and selectedIndex points into that list.
     */
    public interface Listener {
        void onSearchItems(ArrayList<String> keys, int selectedIndex);
    }

    private static final String PREFIX = "//bookmarks/";

    private ArrayAdapter<String> adapter;
    private BookmarkNode folder;

    public static FavoritesFragment newInstance(String bookmarkId) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putString("bookmark-id", bookmarkId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * "//bookmarks/0_2?x" gives "0_2"; anything without the prefix gives "".
     */
    public static String parseBookmarkId(String link) {
        // A null link or one with another prefix gives the empty id, which findFolder treats as
        // the root.
        if (link == null || !link.startsWith(PREFIX)) {
            return "";
        }
        String id = link.substring(PREFIX.length());
        // The id ends at the first '?', or at the first '#' when there is no '?'. With neither,
        // the rest of the link is the id.
        int end = TextUtils.indexOf(id, '?');
        if (end == -1) {
            end = TextUtils.indexOf(id, '#');
        }
        return end == -1 ? id : id.substring(0, end);
    }

    /**
     * Walks the index path from the root; a path that no longer fits the tree stops at the last
     * folder it reached.
     */
    static BookmarkNode findFolder(BookmarkNode root, String bookmarkId) {
        BookmarkNode node = root;
        if (!TextUtils.isEmpty(bookmarkId)) {
            // Each part picks a child by index: "0_2" moves to child 0 of the root, then to child
            // 2 of that folder.
            for (String part : bookmarkId.split("_")) {
                int i;
                try {
                    i = Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    break;
                }
                // A negative or too large index, or a child with a URL (a bookmark, not a folder),
                // ends the walk. For example "0_x", or "0_9" when that folder has fewer children,
                // stops at child 0.
                if (i < 0 || i >= node.getChildCount() || node.getChild(i).getUrl() != null) {
                    break;
                }
                node = node.getChild(i);
            }
        }
        return node;
    }

    /**
     * Joins the path indices with '_', so {0, 2} gives "0_2" and an empty path gives "", the form
     * findFolder walks.
     */
    static String getBookmarkId(BookmarkNode node) {
        int[] path = BookmarkFolderDialog.getIndexPath(node);
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < path.length; i++) {
            if (i > 0) {
                id.append('_');
            }
            id.append(path[i]);
        }
        return id.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the new-folder item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmark_list, container, false);
        ListView listView = view.findViewById(R.id.list_view);
        listView.setEmptyView(view.findViewById(R.id.empty_text));
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        RecentFragment.showActivityBar(this);
        // Refilled on each resume, so changes made while another screen was on top show up.
        refresh();
    }

    private void refresh() {
        // refresh is also reached from a posted Runnable and a dialog callback, which may run when
        // the fragment has no activity or no view.
        if (getActivity() == null || adapter == null) {
            return;
        }
        String id = getArguments() != null ? getArguments().getString("bookmark-id") : null;
        // The folder is looked up from the id each time rather than kept, so it follows the
        // current tree. A stale id falls back to the deepest folder still reachable.
        folder = findFolder(DictionaryTreeUtil.getRoot(getActivity()), id);
        adapter.clear();
        for (int i = 0; i < folder.getChildCount(); i++) {
            BookmarkNode node = folder.getChild(i);
            // Folders get a trailing " /". Row positions stay equal to child indices, which the
            // click handlers rely on.
            adapter.add(node.getUrl() == null ? node.getTitle() + " /" : node.getTitle());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BookmarkNode node = folder.getChild(position);
        if (node.getUrl() == null) {
            // The child folder's fragment takes over this one's container, found by getId().
            getFragmentManager().beginTransaction()
                    .replace(getId(), newInstance(getBookmarkId(node)))
                    .addToBackStack("Favorites")
                    .commit();
            return;
        }
        // Only bookmark children are passed, so selected counts bookmarks, not rows. With children
        // [folder, A, B], a click on B at row 2 gives urls [A, B] and selected 1.
        ArrayList<String> urls = new ArrayList<String>();
        int selected = 0;
        for (int i = 0; i < folder.getChildCount(); i++) {
            BookmarkNode child = folder.getChild(i);
            if (child.getUrl() != null) {
                if (child == node) {
                    selected = urls.size();
                }
                urls.add(child.getUrl());
            }
        }
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onSearchItems(urls, selected);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayList<BookmarkNode> nodes = new ArrayList<BookmarkNode>();
        nodes.add(folder.getChild(position));
        BookmarkFolderDialog dialog = BookmarkFolderDialog.newInstance(nodes);
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The dialog moves the bookmarks after this listener, so the list is refilled later.
                if (getView() != null) {
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        });
        dialog.show(getFragmentManager(), BookmarkFolderDialog.class.getCanonicalName());
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favorites_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.new_folder) {
            final EditText name = new EditText(getActivity());
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.new_folder)
                    .setView(name)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A blank or all-space name creates nothing. folder is null only when
                            // refresh has not yet run.
                            String title = name.getText().toString().trim();
                            if (title.length() > 0 && folder != null) {
                                // A null URL makes the new node a folder, as refresh and
                                // onItemClick test. It goes into the folder shown, and the tree is
                                // saved before the list is refilled.
                                folder.addChild(new BookmarkNode(title, null, 0));
                                DictionaryTreeUtil.saveRoot(getActivity());
                                refresh();
                            }
                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
