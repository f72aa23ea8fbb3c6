/*
 * Shows a rating prompt with a rate button and a later button, and records in RatePreferences that
 * the prompt was shown, which switches later waits to the repeat interval. Rate dismisses the
 * dialog, opens the app's store listing through a market: URI built from the package name, and
 * turns the prompt off until the version changes. Later only dismisses.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class RateDialogFragment extends DialogFragment{
    private boolean rateClicked;

    private void openPlayStore() {
        final Context context = getActivity();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final FragmentActivity parent = getActivity();
        MSDictApp.asContext(parent);
        intent.setData(Uri.parse("market://details?id=" + parent.getPackageName()));
        try {
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void dismiss() {
        if (!rateClicked) {
            getActivity();
        }
        super.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is removed only when a dialog window exists.
        if (getDialog() !=null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.rate_dialog, container,
                false);

        final Button rate = (Button) view.findViewById(R.id.rate_button);
        final Button later = (Button) view.findViewById(R.id.later_button);
        // Reset each time the view is built, so a recreated dialog starts as not rated.
        rateClicked = false;
        rate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rateClicked = true;
                dismiss();
                openPlayStore();
                // RatePreferences reads prefs stored by an earlier shouldShowRate call, so that
                // call must have happened before this one.
                RatePreferences.setDontShowAgain();
            }
        });

        later.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Marked as soon as the view is built, whichever button is pressed later.
        RatePreferences.markRateShownOnce();
        return view;
    }

}
