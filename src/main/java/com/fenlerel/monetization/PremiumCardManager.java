/*
 * Chooses which promotional card to show and binds it to a PromoCardView. The card order comes
 * from a dash-separated setting loaded at construction. showCard reads the last shown card and a
 * due time from default shared preferences. Once the due time has passed, it advances through the
 * order with resolveCard and nextCard, then binds the chosen card, reports it to the listener and
 * writes the card and due time back. While an offline download runs, the progress card is shown
 * instead and preferences are left unchanged.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import app.config.SettingsFacade;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

public class PremiumCardManager {

	/**
	 * Receives the card type that was bound, or "promo" for the download-progress card.
	 */
	public static interface CardListener {
		public void onCardSelected(String type);
	}

	private String[] mCardOrder;

	public PremiumCardManager() {
		loadCardOrder();
	}

	/**
	 * Gives the start card when nothing is stored. For a Wordnet app it resolves onward from
	 * "offline", because the checks reject the offline and premium cards there.
	 */
	private String defaultCard(Context context) {
		return MSDictApp.isWordnet(context) ? resolveCard(context, "offline") : "offline";
	}

	// Returns the card following current in the configured order, wrapping around to the first one
	private String nextCard(String current) {
		if (mCardOrder == null) {
			return current;
		}

		if (current == null) {
			return current;
		}

		// If current is not in the order, the loop leaves i equal to the length and the else
		// branch wraps to the first card. With order offline-audio-trial, an unknown "ads" gives
		// "offline", just as "trial" does.
		int i = -1;
		for (i = 0; i < mCardOrder.length; i++) {
			if (current.equals(mCardOrder[i])) {
				break;
			}
		}

		if (i < mCardOrder.length - 1) {
			i++;
		} else {
			i = 0;
		}

		return mCardOrder[i];
	}

	private String resolveCard(Context context, String current) {
		boolean isTheusarus = MSDictApp.isAmericanHeritagePlus(context);
		if (isTheusarus) {
			return "theusaurus";
		}

		// Each step advances before testing, so current itself is tested only after the walk wraps
		// back to it.
		String next = current;
		boolean found = false;

		// Walk the configured order for up to five cards until one applies to this app
		for (int maxTries = 5; maxTries > 0; maxTries--) {
			next = nextCard(next);

			// A card named in the order but absent from this switch leaves found false, so it is
			// skipped.
			switch (next) {
			case "offline":
				found = !MSDictApp.isWordnet(context);
				break;

			case "audio":
				found = MSDictApp.isSpecialEdition(context);
				if (found) {
					found = !MSDictApp.isOxfordFamily(context);
				}
				break;

			case "trial":
				found = LookupManager.getInstance(context).isOnline();
				break;

			case "ads":
				found = !MSDictApp.isMcGrawHill(context);
				break;

			case "premium":
				found = !MSDictApp.isWordnet(context);
				break;

			}

			if (found) {
				break;
			}
		}

		// After five failed steps the result is "premium", even where that card's own check would
		// fail.
		return found ? next : "premium";
	}

	public void loadCardOrder() {
		String setting = SettingsFacade.getPremiumCards();
		mCardOrder = null;
		if (!TextUtils.isEmpty(setting)) {
			// A setting such as "offline-audio-trial" gives three cards. An empty or null setting
			// leaves the order null, so nextCard returns its input unchanged.
			mCardOrder = setting.split("\\-");
		}
	}

	public void showCard(Activity activity, PromoCardView cardView, CardListener listener) {
		boolean showCard = MSDictApp.canShowPremiumCards(activity);
		if (showCard) {
			cardView.show();

			boolean offlineProgress = Notificator.isDownloadInProgress(activity);
			cardView.setProgressVisibility(offlineProgress ? View.VISIBLE : View.GONE);

			if (offlineProgress) {
				cardView.bindOfflineProgress(activity);
				if (listener != null) {
					listener.onCardSelected("promo");
				}
			} else {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

				String type = settings.getString("next-premium-card", defaultCard(activity));
				// American Heritage Plus apps always get the "theusaurus" card; resolveCard
				// returns the same for them.
				if (MSDictApp.isAmericanHeritagePlus(activity)) {
					type = "theusaurus";
				}
				long now = System.currentTimeMillis();
				long lastTime = settings.getLong("next-premium-card-time", -1);
				// With no stored time, the due time is now plus ten seconds, so the first call
				// keeps the stored or default card. A call made after that moment resolves the
				// next card and sets the due time ten seconds ahead again.
				long nextTime = lastTime == -1 ? now + 10000L : lastTime;

				if (now > nextTime) {
					nextTime = System.currentTimeMillis() + 10000L;
					type = resolveCard(activity, type);
				}

				// A type that matches no case binds nothing. The view stays shown, and the type is
				// still reported and stored.
				switch (type) {
				case "offline":
					cardView.bindOffline(activity);
					break;

				case "theusaurus":
					cardView.bindDictionary(activity);
					break;

				case "premium":
					cardView.bindPremium(activity);
					break;

				case "ads":
					cardView.bindAds(activity);
					break;

				case "audio":
					cardView.bindAudio(activity);
					break;

				case "trial":
					cardView.bindTrial(activity);
					break;
				}

				if (listener != null) {
					listener.onCardSelected(type);
				}

				SharedPreferences.Editor editor = settings.edit();
				editor.putString("next-premium-card", type);
				editor.putLong("next-premium-card-time", nextTime);
				editor.apply();
			}
		} else {
			cardView.hide();
		}
	}

}
