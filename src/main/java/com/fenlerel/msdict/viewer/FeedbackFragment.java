/*
 * Wires the two buttons of the feedback layout to this fragment and forwards each click to the
 * host activity, which has to be a MainActivity.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The help and feedback page: opens the online help or the testing programme page.
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        view.findViewById(R.id.feedback_help_button).setOnClickListener(this);
        view.findViewById(R.id.feedback_send_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The cast throws ClassCastException under any other host. Every click that does not come
        // from the help button opens feedback.
        MainActivity activity = (MainActivity) getActivity();
        if (v.getId() == R.id.feedback_help_button) {
            activity.openHelp();
        } else {
            activity.openFeedback();
        }
    }
}
