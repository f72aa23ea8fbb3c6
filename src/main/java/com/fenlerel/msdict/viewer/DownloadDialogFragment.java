/*
 * Builds the bookmark dialog from the title and URL kept in its arguments. Both buttons call
 * addBookmark, which adds the bookmark to the tree and saves it. The Download button then passes
 * the returned context to DictionaryTreeUtil.startDownloadAll.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shown when an article is bookmarked while other bookmarks still wait for their offline download.
 * Either button adds the bookmark; Download also starts the download of every bookmark not yet
 * synced.
 */
public class DownloadDialogFragment extends DialogFragment {

    /**
     * Title and URL go into the arguments, which the fragment manager keeps when it recreates the
     * dialog, for example after a rotation.
     */
    public static DownloadDialogFragment newInstance(String title, String url) {
        DownloadDialogFragment fragment = new DownloadDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(R.string.bookmark_download_message)
                .setPositiveButton(R.string.bookmark_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bookmark is added and saved first, and the download is started
                        // afterwards with the same application context.
                        Context context = addBookmark();
                        DictionaryTreeUtil.startDownloadAll(context, null);
                    }
                })
                .setNegativeButton(R.string.bookmark_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addBookmark();
                    }
                })
                .create();
    }

    private Context addBookmark() {
        // The application context stays valid after the dialog and its activity are gone, and the
        // download is started with it.
        Context context = getActivity().getApplicationContext();
        DictionaryTreeUtil.getRoot(context).addBookmark(getArguments().getString("title"),
                getArguments().getString("url"));
        DictionaryTreeUtil.saveRoot(context);
        return context;
    }
}
