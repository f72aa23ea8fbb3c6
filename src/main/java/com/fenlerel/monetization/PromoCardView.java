/*
 * Wraps one promo card layout and fills it for a given card kind. The constructor looks up the
 * container, background, icon, progress, title, subtitle and button views once. Each bind method
 * then sets the background from a theme attribute, the icon, the title and subtitle texts, and the
 * button's background and text colour from ThemeHelper. show and hide toggle the container.
 * setOnClickListener routes clicks from the container and the button to one listener, and
 * isContentView lets that listener tell them apart from other views.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.helpers.DisplayUtils;
import com.fenlerel.msdict.helpers.PromoMessages;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.catalog.DictionaryInfo;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;

public class PromoCardView {

	private static final float ICON_SIZE = 50;

	static {
		DisplayUtils.dpToPx(ICON_SIZE);
	}

	/**
	 * Root container of the card; hide, show and setOnClickListener do nothing when it is null.
	 */
	private View view;
	private Button actionButton;
	private ImageView icon;
	private TextView titleText, subtitleText, progressText;
	private RelativeLayout backgroundLayout;

	/**
	 * promoCardLayout must contain the card views. When addProgress is false, the card's margins
	 * are zeroed, which needs its layout params to be LinearLayout params, so the card must sit
	 * inside a LinearLayout.
	 */
	public PromoCardView(Context context, View promoCardLayout, boolean addProgress) {

		view = promoCardLayout.findViewById(R.id.h0);
		backgroundLayout = view.findViewById(R.id.c3);

		icon = view.findViewById(R.id.p1);

		progressText = view.findViewById(R.id.g1);

		titleText = view.findViewById(R.id.V3);
		subtitleText = view.findViewById(R.id.P3);
		actionButton = view.findViewById(R.id.S);

		if (view != null && !addProgress) {
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) view.getLayoutParams();
			llp.setMargins(0, 0, 0, 0);
			view.setLayoutParams(llp);
		}
	}

	public void hide() {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Compares by identity, so only the card container and its button count, not the text or icon
	 * views.
	 */
	public boolean isContentView(View v) {
		return v == view || v == actionButton;
	}

	public void setOnClickListener(View.OnClickListener clickListener) {
		if (view != null) {
			view.setOnClickListener(clickListener);
		}

		if (actionButton != null) {
			actionButton.setOnClickListener(clickListener);
		}
	}

	/**
	 * Expects a View visibility constant; PremiumCardManager passes VISIBLE while a download runs
	 * and GONE otherwise.
	 */
	public void setProgressVisibility(int visiblity) {
		progressText.setVisibility(visiblity);
	}

	public void bindPremium(Activity activity) {
		backgroundLayout.setBackground(ThemeHelper.getAttrDrawable(activity, R.attr.p));
		icon.setImageDrawable(ThemeHelper.getPremiumCardIcon(activity));

		titleText.setText(activity.getString(R.string.E));
		subtitleText.setText(activity.getString(R.string.D));
		actionButton.setBackground(ThemeHelper.getPremiumCardButtonBackground(activity));
		actionButton.setTextColor(ThemeHelper.getPremiumCardButtonTextColor(activity));
	}

	public void bindAds(Activity activity) {
		backgroundLayout.setBackground(ThemeHelper.getAttrDrawable(activity, R.attr.s));
		icon.setImageDrawable(ThemeHelper.getAdsCardIcon(activity));

		titleText.setText(activity.getString(R.string.M));
		subtitleText.setText(activity.getString(R.string.L));
		actionButton.setBackground(ThemeHelper.getAdsCardButtonBackground(activity));
		actionButton.setTextColor(ThemeHelper.getAdsCardButtonTextColor(activity));
	}

	public void bindOffline(Activity activity) {
		backgroundLayout.setBackground(ThemeHelper.getAttrDrawable(activity, R.attr.v));
		icon.setImageDrawable(ThemeHelper.getOfflineCardIcon(activity));

		// The title depends on whether lookups are in offline mode, while the subtitle is the same
		// in both cases.
		if (LookupManager.getInstance(activity).isOfflineMode()) {
			titleText.setText(activity.getString(R.string.J));
		} else {
			titleText.setText(activity.getString(R.string.C0));
		}
		subtitleText.setText(activity.getString(R.string.I));
		actionButton.setBackground(ThemeHelper.getOfflineCardButtonBackground(activity));
		actionButton.setTextColor(ThemeHelper.getOfflineCardButtonTextColor(activity));
	}

	/**
	 * Matches bindOffline except that the subtitle and the progress text carry the current
	 * discount.
	 */
	public void bindOfflineProgress(Activity activity) {
		backgroundLayout.setBackground(ThemeHelper.getAttrDrawable(activity, R.attr.v));
		icon.setImageDrawable(ThemeHelper.getOfflineCardIcon(activity));

		if (LookupManager.getInstance(activity).isOfflineMode()) {
			titleText.setText(activity.getString(R.string.J));
		} else {
			titleText.setText(activity.getString(R.string.C0));
		}

		// The same discount string starts the subtitle, and with a percent sign appended it becomes
		// the progress text.
		String discount = PromoMessages.getDiscount(activity);

		// For a discount of "30", the subtitle is "30" followed by the resource text and the
		// progress text reads "30%".
		String text = discount + activity.getString(R.string.H);
		subtitleText.setText(text);
		progressText.setText(discount + "%");
		actionButton.setBackground(ThemeHelper.getOfflineCardButtonBackground(activity));
		actionButton.setTextColor(ThemeHelper.getOfflineCardButtonTextColor(activity));
	}

	public void bindTrial(Activity activity) {
		backgroundLayout.setBackground(ThemeHelper.getAttrDrawable(activity, R.attr.y));
		icon.setImageDrawable(ThemeHelper.getTrialCardIcon(activity));

		titleText.setText(activity.getString(R.string.O));
		subtitleText.setText(activity.getString(R.string.N));
		actionButton.setBackground(ThemeHelper.getTrialCardButtonBackground(activity));
		actionButton.setTextColor(ThemeHelper.getTrialCardButtonTextColor(activity));
	}

	/**
	 * Reuses the ads card's background attribute and button colours, with its own icon and texts.
	 */
	public void bindAudio(Activity activity) {
		backgroundLayout.setBackground(ThemeHelper.getAttrDrawable(activity, R.attr.s));
		icon.setImageDrawable(ThemeHelper.getAudioCardIcon(activity));

		titleText.setText(activity.getString(R.string.G));
		subtitleText.setText(activity.getString(R.string.F));
		actionButton.setBackground(ThemeHelper.getAdsCardButtonBackground(activity));
		actionButton.setTextColor(ThemeHelper.getAdsCardButtonTextColor(activity));
	}

	public void bindDictionary(Activity activity) {
		backgroundLayout.setBackground(ThemeHelper.getAttrDrawable(activity, R.attr.p));
		icon.setImageDrawable(ThemeHelper.getDictionaryCardIcon(activity));

		titleText.setText(activity.getString(R.string.Q));

		// A count above zero is formatted into the subtitle template, so 12 fills its placeholder
		// with 12. Zero or less falls back to a fixed string.
		int value = DictionaryInfo.getInstance(activity).getCount();
		String text = value > 0 ? String.format(activity.getString(R.string.P), value) : activity
				.getString(R.string.z0);
		subtitleText.setText(text);
		actionButton.setBackground(ThemeHelper.getDictionaryCardButtonBackground(activity));
		actionButton.setTextColor(ThemeHelper.getDictionaryCardButtonTextColor(activity));
	}

	/**
	 * Only visibility changes here. In showCard, show runs before any bind method, so content is
	 * filled while the card is already visible.
	 */
	public void show() {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}
}
