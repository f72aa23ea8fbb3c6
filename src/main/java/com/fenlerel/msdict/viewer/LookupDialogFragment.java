package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

/**
 * Explains how to look words up from other apps. source "define" comes before an article opened
 * from another app, "search" before a search; after OK the lookup goes on. The checkbox, ticked
 * as newInstance says, stops the help from coming back.
 */
public class LookupDialogFragment extends DialogFragment {
    public static final String TAG = "LookupDialogFragment";
    private static final String PREF_HIDE_HELP = "lookup_help_hidden";

    public static boolean shouldShowHelp(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_HIDE_HELP, false);
    }

    public static LookupDialogFragment newInstance(String query, String source, boolean hideHelp) {
        LookupDialogFragment fragment = new LookupDialogFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putString("source", source);
        args.putBoolean("hideHelp", hideHelp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String query = getArguments().getString("query");
        final String source = getArguments().getString("source");
        final CheckBox hideBox = new CheckBox(getActivity());
        hideBox.setText(R.string.lookup_help_hide);
        hideBox.setChecked(getArguments().getBoolean("hideHelp"));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lookup_help_title)
                .setMessage(R.string.lookup_help_message)
                .setView(hideBox)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean(PREF_HIDE_HELP, hideBox.isChecked()).apply();
                        // Without a query the dialog was opened only to show the help.
                        if (query != null) {
                            MainActivity activity = (MainActivity) getActivity();
                            if ("define".equals(source)) {
                                activity.showFragment(null, query);
                            } else {
                                activity.applyQuery(query, true);
                            }
                        }
                    }
                })
                .create();
    }
}
