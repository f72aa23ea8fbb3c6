/*
 * Dialog that offers to remove ads. Its remove-ads button opens the premium prompt when the host
 * is MainActivity. The "no thanks" button, and any other way the dialog gets dismissed, store a
 * "choice" flag in the default shared preferences, which hasSavedChoice reads.
 */
package com.fenlerel.msdict.viewer.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;

public class RemoveAdsDialogFragment extends SizedDialogFragment {

	public static final String TAG = RemoveAdsDialogFragment.class.getCanonicalName();
	private Button removeAdsButton;
	private Button noThanksButton;
	private boolean removeAdsClicked;

	/**
	 * This writes only while the fragment is attached, since the preferences come from its
	 * activity.
	 */
	private void saveChoice() {
		if (isAdded()) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("choice", true);
			edit.apply();
		}
	}

	public static boolean hasSavedChoice(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("choice", false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is reset only on a fresh creation, not when the fragment is recreated from
		// saved state.
		if (savedInstanceState == null) {
			removeAdsClicked = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		removeAdsButton = (Button) view.findViewById(R.id.V);
		removeAdsButton.setBackground(ThemeHelper.getBackground(getActivity()));
		noThanksButton = (Button) view.findViewById(R.id.P);
		removeAdsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// removeAdsClicked is set on the first click and stays true for the life of the
				// fragment.
				if (!removeAdsClicked) {
					getActivity();
					removeAdsClicked = true;
				}
				// Only a MainActivity host shows the premium prompt; with any other host the
				// button just closes the dialog.
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).showPremiumPrompt("Remove_Ads");
				}
				dismiss();
			}
		});
		noThanksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveChoice();
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Any dismissal, including after the remove-ads button, records the choice if it was not
		// saved before.
		if (isAdded() && !hasSavedChoice(getActivity())) {
			saveChoice();
		}
		if (!removeAdsClicked) {
			getActivity();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.t0;
	}
}
