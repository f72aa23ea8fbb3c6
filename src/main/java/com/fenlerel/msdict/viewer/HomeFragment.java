/*
 * Builds the home screen: a date card that shows a word and meaning for a chosen day with an
 * optional audio button, a recent-words card, and promo cards that layoutCards places into five
 * slots. onCreateView inflates and binds every view. onViewCreated lays out the cards and loads
 * the date when LookupManager already has its index; otherwise it waits for onComplete. loadDate
 * asks WordOfDayDispatcher for the day's entry, and recordWotd then queues a WotdLoader that fills
 * the meaning and stores an audio link in soundUrl. Tapping the audio button hands that link to
 * loadArticle, whose ArticleLoader plays the stream. dateMillis, adUnitId, soundUrl and wotdUrl
 * survive recreation through the instance-state bundle.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.fenlerel.msdict.TaskHelper;
import com.fenlerel.msdict.OpusAudioPlayer;
import com.fenlerel.msdict.core.cache.query.ParsedQuery;
import com.fenlerel.msdict.helpers.DisplayUtils;
import com.fenlerel.msdict.helpers.FeatureFlags;
import com.fenlerel.msdict.helpers.NetworkUtils;
import com.fenlerel.msdict.helpers.WordCounter;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.registration.RegistrationGate;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.dailyword.WordEntry;
import com.fenlerel.msdict.viewer.dailyword.WordHelper;
import com.fenlerel.msdict.viewer.dailyword.WordListener;
import com.fenlerel.msdict.viewer.dailyword.WordOfDayDispatcher;
import com.fenlerel.msdict.viewer.dailyword.WotdStore;
import com.fenlerel.msdict.viewer.dialog.ShareDialog;
import com.fenlerel.msdict.viewer.text.TextStyler;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.monetization.PremiumCardManager;
import com.fenlerel.monetization.PromoCardView;
import app.popup.PopupManager;
import app.popup.document.ArticleDocument;
import app.config.SettingsFacade;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

public class HomeFragment extends BaseViewerFragment implements PurchaseBannerController.Listener, View.OnClickListener, com.fenlerel.msdict.viewer.catalog.LookupManager.Callback {
    /**
     * Upper bound on entries in the recent card: showRecentWords renders min(count, 10), and can
     * stop sooner once the joined text passes 35 characters.
     */
    private static final int MAX_RECENT_WORDS = 10;

    private CardView dateCardView;
    private ImageView headerIcon;
    private ImageView settingsButton;
    private ImageView prevDayButton;
    private ImageView nextDayButton;
    private ImageView audioButton;
    private ProgressBar audioProgress;
    private TextView titleView;
    private TextView wordView;
    private TextView meaningView;
    private TextView dateView;

    private CardView premiumCard;
    private CardView wotdCard, tlenCard, wirelessCard, hindiCard, extraCard, recentCard;
    private TextView recentTitle, recentShowAll, countLabel;
    private ImageView recentIcon;
    private LinearLayout recentWordsLayout;
    private ProgressBar recentProgress;
    /**
     * The ArticleLoader most recently queued by loadArticle. It is removed from LookupManager
     * before a new one is queued, so repeated audio taps leave only the latest request pending.
     */
    private com.fenlerel.msdict.viewer.catalog.DictionaryTask pendingLoader;
    /**
     * The day last recorded by recordWotd, used to decide whether an open is counted; a new Home
     * starts on today, the day it shows.
     */
    private long shownDateMillis = System.currentTimeMillis();
    /**
     * The day currently displayed, in epoch milliseconds. It is now on a fresh start, restored
     * from "date-millis" after recreation, and moved in 24-hour steps by shiftDate.
     */
    private long dateMillis;
    /**
     * Audio link found in the shown article by WotdLoader.findDataUrl. An empty value hides the
     * audio button; otherwise onClick passes it to loadArticle.
     */
    private String soundUrl;
    /**
     * Address of the article for the shown day. loadDate clears it and recordWotd sets it;
     * loadArticle resolves relative audio links against it.
     */
    private String wotdUrl;
    /**
     * Lets loadAd's card callback set the flag only on the first selection after each onResume,
     * which resets it to false.
     */
    private boolean welcomeShown;
    private String adUnitId;
    private com.fenlerel.monetization.PromoCardView adBanner;
    private com.fenlerel.monetization.PremiumCardManager adHelper;
    private OnHomeActionListener homeListener;
    private PurchaseBannerController cardController;

    /**
     * The card shows only when all four checks pass: promotion is allowed, the close button has
     * not stored "hindi_closed", settings enable the card, and the app is not itself the Hindi
     * edition. The check is used both at inflation and in layoutCards.
     */
    private boolean shouldShowHindi() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean closed = prefs.getBoolean("hindi_closed", false);
        return MSDictApp.canPromoteHindi(getActivity()) && !closed
                && SettingsFacade.isHindiCardEnabled()
                && !MSDictApp.isHindiEdition(getActivity());
    }

    /**
     * True only during an active trial in either of the two promo editions. It decides both
     * initial visibility and slot placement.
     */
    private boolean shouldShowWireless() {
        return SettingsFacade.isTrialActive()
                && (MSDictApp.isTlenPromoEdition(getActivity()) || MSDictApp.isWirelessPromoEdition(getActivity()));
    }

    /**
     * The slot helpers share one pattern. Each takes the card found in root by id, but when the
     * card's slot FrameLayout exists it inflates a fresh card into that slot and returns that card
     * instead. This card starts in the same slot as the wireless card; layoutCards later empties
     * every slot and redistributes the cards.
     */
    private CardView inflateHindiCard(final View root, LayoutInflater layoutInflater) {
        CardView hindiCard = (CardView) root.findViewById(R.id.d0);
        FrameLayout slot = (FrameLayout) root.findViewById(R.id.N0);
        if (slot != null) {
            hindiCard = (CardView) layoutInflater.inflate(R.layout.s, slot, false);
            slot.addView(hindiCard);
        }
        if (shouldShowHindi()) {
            hindiCard.setVisibility(View.VISIBLE);
        }
        ImageView close = (ImageView) root.findViewById(R.id.f1);
        if (close != null) {
            // Closing writes "hindi_closed" to default SharedPreferences, so shouldShowHindi stays
            // false from then on. It then hides the card and reruns layoutCards so the following
            // cards move up a slot.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeFragment.this.getActivity());
                    prefs.edit().putBoolean("hindi_closed", true).apply();
                    CardView hindi = ((CardView) root.findViewById(R.id.d0));
                    hindi.setVisibility(View.GONE);
                    HomeFragment.this.layoutCards();
                }
            });
        }
        // A missing b3 view would make setBackground throw, so the layout must contain it
        // whichever card variant was inflated.
        RelativeLayout hindiView = root.findViewById(R.id.b3);
        hindiView.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        return hindiCard;
    }

    private CardView inflateExtraCard(final View root, LayoutInflater layoutInflater) {
        CardView extraCard = (CardView) root.findViewById(R.id.e0);
        FrameLayout slot = (FrameLayout) root.findViewById(R.id.R0);
        if (slot != null) {
            extraCard = (CardView) layoutInflater.inflate(R.layout.t, slot, false);
            slot.addView(extraCard);
        }
        LinearLayout extraView = root.findViewById(R.id.I1);
        extraView.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        return extraCard;
    }

    /**
     * Same find-or-inflate pattern; the returned card becomes the tlenCard field, which onResume
     * hides when the feature flag is off.
     */
    private CardView inflateTlenCard(View view, LayoutInflater layoutInflater) {
        CardView tlenCard = view.findViewById(R.id.f0);
        FrameLayout slot = view.findViewById(R.id.O0);
        if (slot != null) {
            tlenCard = (CardView) layoutInflater.inflate(R.layout.u, slot, false);
            slot.addView(tlenCard);
        }
        LinearLayout tlenView = view.findViewById(R.id.K1);
        tlenView.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        return tlenCard;
    }

    private CardView inflateWotdCard(View view, LayoutInflater layoutInflater) {
        CardView wotdCard = view.findViewById(R.id.g0);
        FrameLayout slot = view.findViewById(R.id.P0);
        if (slot != null) {
            wotdCard = (CardView) layoutInflater.inflate(R.layout.v, slot, false);
            slot.addView(wotdCard);
        }
        LinearLayout wotdView = view.findViewById(R.id.L1);
        wotdView.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        return wotdCard;
    }

    private CardView inflatePremiumCard(View view, LayoutInflater layoutInflater) {
        CardView premiumCard = view.findViewById(R.id.i0);
        FrameLayout slot = view.findViewById(R.id.Q0);
        if (slot != null) {
            premiumCard = (CardView) layoutInflater.inflate(R.layout.w, slot, false);
            slot.addView(premiumCard);
        }
        LinearLayout premiumView = view.findViewById(R.id.O1);
        premiumView.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        return premiumCard;
    }

    /**
     * This helper sets no backgrounds, and its slot is not among the five that layoutCards clears,
     * so the recent card keeps its position.
     */
    private CardView inflateRecentCard(View view, LayoutInflater layoutInflater) {
        CardView recentCard = (CardView) view.findViewById(R.id.j0);
        FrameLayout slot = (FrameLayout) view.findViewById(R.id.M0);
        if (slot != null) {
            recentCard = (CardView) layoutInflater.inflate(R.layout.x, slot, false);
            slot.addView(recentCard);
        }
        return recentCard;
    }

    /**
     * Here visibility is only ever switched on; hiding is left to the assignments at the end of
     * layoutCards.
     */
    private CardView inflateWirelessCard(View root, LayoutInflater layoutInflater) {
        CardView wirelessCard = (CardView) root.findViewById(R.id.k0);
        FrameLayout slot = (FrameLayout) root.findViewById(R.id.N0);
        if (slot != null) {
            wirelessCard = (CardView) layoutInflater.inflate(R.layout.y, slot, false);
            slot.addView(wirelessCard);
        }
        if (shouldShowWireless()) {
            wirelessCard.setVisibility(View.VISIBLE);
        }
        return wirelessCard;
    }

    /**
     * The date card's slot is also outside the five that layoutCards manages, so it stays first
     * regardless of which promo cards show.
     */
    private CardView inflateDateCard(View root, LayoutInflater layoutInflater) {
        CardView dateCard = (CardView) root.findViewById(R.id.l0);
        FrameLayout slot = (FrameLayout) root.findViewById(R.id.L0);
        if (slot != null) {
            dateCard = (CardView) layoutInflater.inflate(R.layout.z, slot, false);
            slot.addView(dateCard);
        }
        return dateCard;
    }

    // Returns the slot following prevSlot, or prevSlot itself when it is the last one.
    private FrameLayout nextSlot(FrameLayout prevSlot, FrameLayout firstSlot, FrameLayout secondSlot, FrameLayout thirdSlot, FrameLayout forthSlot, FrameLayout fifthSlot) {
        // Any slot other than the first four maps to itself, including the fifth and a null slot.
        // In layoutCards this means every card after the fifth placement is added to the fifth
        // slot too.
        if (prevSlot == firstSlot) {
            return secondSlot;
        } else if (prevSlot == secondSlot) {
            return thirdSlot;
        } else if (prevSlot == thirdSlot) {
            return forthSlot;
        } else if (prevSlot == forthSlot) {
            return fifthSlot;
        } else {
            return prevSlot;
        }
    }

    private void openStorePage(String packageName) {
        String utmSource = MSDictApp.getDefaultUtmSource(getActivity());
        // utmSource starts as the app default and is replaced by the URL-encoded string resource;
        // if encoding throws, the default remains.
        try {
            utmSource = URLEncoder.encode(getString(R.string.e), "utf-8");
        } catch (Exception e) {
        }
        Uri uri = Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3D" + utmSource + "%26utm_medium%3DDictInstallApps%26utm_campaign%3DHomeScreenCard");
        Intent androidLink = new Intent(Intent.ACTION_VIEW);
        androidLink.setData(uri);
        // Starting the view intent throws when no installed app handles the URI. The exception is
        // only printed, so the tap has no further effect.
        try {
            startActivity(androidLink);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the recent list from RecentWords on each call. All child views are removed first,
     * then one bold, single-line TextView is added per entry, tagged with its index so the click
     * handler can pass that position to showRecentAt.
     */
    private void showRecentWords() {
        recentProgress.setVisibility(View.VISIBLE);

        RecentWords recentWords = RecentWords.getInstance(getActivity());
        int words = recentWords.getCount();
        int wordsToShow = Math.min(words, MAX_RECENT_WORDS);

        recentWordsLayout.removeAllViews();

        if (words > 0) {
            String appendedDescription = "";
            for (int i = 0; i < wordsToShow; i++) {
                String originalDescription = recentWords.getEntry(i).getTitle();
                final TextView textView = new TextView(getActivity());
                Drawable selection = ThemeHelper.getSelectableBackground(getActivity(), R.attr.i);
                textView.setBackground(selection);
                textView.setTextSize(22);
                textView.setTextColor(ThemeHelper.getTextColor(getActivity()));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setMaxLines(1);
                // Every entry except the last one shown gets a trailing ", " so the row reads as a
                // comma-separated list. The same text is accumulated in appendedDescription to
                // measure the total length.
                if (i < wordsToShow - 1) {
                    originalDescription = originalDescription + ", ";
                }
                appendedDescription = appendedDescription + originalDescription;
                TextStyler.apply(textView, originalDescription, TextStyler.Size.Smaller);
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        ((MainActivity) getActivity()).showRecentAt(null, position);
                    }
                });
                recentWordsLayout.addView(textView);
                // Keep the joined line within 35 characters, ending it with an ellipsis.
                if (appendedDescription.length() > 35) {
                    // Example: with 30 characters already joined, adding "elephant, " (10) gives
                    // 40, so moreLength is 40 - 35 + 3 = 8 and maxLength is 10 - 8 = 2. The view
                    // then shows "el..." and the joined total is exactly 35. If maxLength is
                    // negative, the overflowing entry keeps its full text. Either way the loop
                    // stops, so no later entries are added.
                    int moreLength = appendedDescription.length() - 35 + 3;
                    int maxLength = originalDescription.length() - moreLength;
                    if (maxLength >= 0) {
                        originalDescription = originalDescription.substring(0, maxLength) + "...";
                        TextStyler.apply(textView, originalDescription, TextStyler.Size.Smaller);
                    }
                    break;
                }
            }
        } else {
            // With zero recent words, a single plain label replaces the list and has no click
            // handler.
            TextView noRecentWordsText = new TextView(getActivity());
            noRecentWordsText.setText("No recent words.");
            Drawable selection = ThemeHelper.getSelectableBackground(getActivity(), R.attr.i);
            noRecentWordsText.setBackground(selection);
            recentWordsLayout.addView(noRecentWordsText);
        }

        recentProgress.setVisibility(View.GONE);
    }

    /**
     * Places the promo cards in a fixed priority order (wireless, Hindi, tlen, wotd, premium,
     * extra), filling slots from the first. Emptying every slot first detaches the cards the
     * inflate helpers put there, since addView rejects a child that still has a parent. Example:
     * if only the tlen and extra conditions hold, tlen goes into the first slot and extra into the
     * second.
     */
    private void layoutCards() {
        if (isReady()) {
            View root = getView();
            if (root != null) {
                FrameLayout slot1 = root.findViewById(R.id.N0);
                FrameLayout slot2 = root.findViewById(R.id.O0);
                FrameLayout slot3 = root.findViewById(R.id.P0);
                FrameLayout slot4 = root.findViewById(R.id.Q0);
                FrameLayout slot5 = root.findViewById(R.id.R0);

                if (slot1 != null) {
                    slot1.removeAllViews();
                }
                if (slot2 != null) {
                    slot2.removeAllViews();
                }
                if (slot3 != null) {
                    slot3.removeAllViews();
                }
                if (slot4 != null) {
                    slot4.removeAllViews();
                }
                if (slot5 != null) {
                    slot5.removeAllViews();
                }

                FrameLayout nextSlot = slot1;
                if (shouldShowWireless()) {
                    nextSlot.addView(wirelessCard);
                    nextSlot = nextSlot(nextSlot, slot1, slot2, slot3, slot4, slot5);
                }
                if (shouldShowHindi()) {
                    nextSlot.addView(hindiCard);
                    nextSlot = nextSlot(nextSlot, slot1, slot2, slot3, slot4, slot5);
                }
                if (FeatureFlags.isSecondFeatureEnabled(getActivity())) {
                    nextSlot.addView(tlenCard);
                    nextSlot = nextSlot(nextSlot, slot1, slot2, slot3, slot4, slot5);
                }
                if (RegistrationGate.isRegistered(getActivity())) {
                    nextSlot.addView(wotdCard);
                    nextSlot = nextSlot(nextSlot, slot1, slot2, slot3, slot4, slot5);
                }
                if (SettingsFacade.isSubscribed()) {
                    nextSlot.addView(premiumCard);
                    nextSlot = nextSlot(nextSlot, slot1, slot2, slot3, slot4, slot5);
                }
                // Extra is the last card in the order, so the slot pointer is not advanced after
                // it.
                if (SettingsFacade.getOfferApps() != null) {
                    nextSlot.addView(extraCard);
                }
            }
        }

        // Visibility is reapplied after placement, using INVISIBLE for cards whose condition is
        // false. These lines run even when isReady() is false or there is no view, and they use
        // the card fields set in onCreateView.
        wotdCard.setVisibility(RegistrationGate.isRegistered(getActivity()) ? View.VISIBLE : View.INVISIBLE);
        wirelessCard.setVisibility(shouldShowWireless() ? View.VISIBLE : View.INVISIBLE);
        hindiCard.setVisibility(shouldShowHindi() ? View.VISIBLE : View.INVISIBLE);
        premiumCard.setVisibility(SettingsFacade.isSubscribed() ? View.VISIBLE : View.INVISIBLE);
        extraCard.setVisibility(SettingsFacade.getOfferApps() != null ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Routes every tappable view to this fragment's onClick, which tells them apart by reference.
     * Null checks skip views the layout may lack. adBanner is used without a check because
     * onCreateView creates it before calling this method.
     */
    private void bindClickListeners() {
        if (headerIcon != null) {
            headerIcon.setOnClickListener(this);
        }
        if (settingsButton != null) {
            settingsButton.setOnClickListener(this);
        }
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }
        if (titleView != null) {
            titleView.setOnClickListener(this);
        }
        if (wordView != null) {
            wordView.setOnClickListener(this);
        }
        if (meaningView != null) {
            meaningView.setOnClickListener(this);
        }
        if (prevDayButton != null) {
            prevDayButton.setOnClickListener(this);
        }
        if (nextDayButton != null) {
            nextDayButton.setOnClickListener(this);
        }
        if (recentIcon != null) {
            recentIcon.setOnClickListener(this);
        }
        if (recentTitle != null) {
            recentTitle.setOnClickListener(this);
        }
        if (recentShowAll != null) {
            recentShowAll.setOnClickListener(this);
        }
        if (tlenCard != null) {
            tlenCard.setOnClickListener(this);
        }
        if (wirelessCard != null) {
            wirelessCard.setOnClickListener(this);
        }
        if (hindiCard != null) {
            hindiCard.setOnClickListener(this);
        }
        for (View card : new View[] {wotdCard, premiumCard, extraCard}) {
            if (card != null) {
                card.setOnClickListener(this);
            }
        }
        adBanner.setOnClickListener(this);
        // The extra and premium cards start hidden; layoutCards, run from onViewCreated
        // afterwards, sets their final visibility.
        if (extraCard != null) {
            extraCard.setVisibility(View.INVISIBLE);
        }

        if (premiumCard != null) {
            premiumCard.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hands adBanner to PremiumCardManager.showCard; only the first card selection after
     * welcomeShown is reset flips the flag.
     */
    private void loadAd() {
        adHelper.showCard(getActivity(), adBanner,
                new com.fenlerel.monetization.PremiumCardManager.CardListener() {
                    @Override
                    public void onCardSelected(String cardName) {
                        if (!welcomeShown) {
                            getActivity();
                            welcomeShown = true;
                        }
                    }
                });
    }

    /**
     * The dialog's only action is the positive button, which dismisses it.
     */
    private void showAboutDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.r2).setMessage(R.string.q2).setPositiveButton(R.string.w, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Disables the next-day button when moving one day forward from nowMillis would pass the
     * current time. The comparison uses full timestamps, including time of day. Example: showing
     * today at 09:00 with the clock at 15:00 gives tomorrow 09:00, which is after now, so the
     * button is disabled. Showing yesterday at 09:00 gives today 09:00, which is before now, so it
     * is enabled.
     */
    private void updateNextButton(long nowMillis) {
        Calendar todayCal = Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(nowMillis);
        currentCal.add(Calendar.DATE, 1);
        if (currentCal.after(todayCal)) {
            nextDayButton.setEnabled(false);
        }
        else {
            nextDayButton.setEnabled(true);
        }
    }

    /**
     * Does nothing when detached. Otherwise it counts an open with WordCounter only when the day
     * of shownDateMillis differs from AppUtils.getCurrentDay(), records the shown date and article
     * address, and queues a WotdLoader for the card. Trace: Home starts with today, so the first
     * load is not counted. After one previous-day press, onClick sets shownDateMillis to today
     * again, so that load is not counted either. A second press leaves yesterday, so that load is
     * counted.
     */
    private void recordWotd(String url) {
        if (getActivity() == null) {
            return;
        }

        if (AppUtils.millisToDay(shownDateMillis) != AppUtils.getCurrentDay()) {
            WordCounter.countWordOpen(getActivity(), url);
        }

        shownDateMillis = dateMillis;
        wotdUrl = url;

        com.fenlerel.msdict.viewer.catalog.LookupManager lookupMgr = com.fenlerel.msdict.viewer.catalog.LookupManager.getInstance(getActivity());
        lookupMgr.enqueue(new WotdLoader(url));
    }

    /**
     * Clears wotdUrl and, through showDate, the word and meaning, so the previous day's content is
     * not shown while the new day loads. The listener has two paths: onWordSelected writes the
     * term and definition directly, while onArticleReady supplies an article address that becomes
     * a label and is passed to recordWotd.
     */
    private void loadDate(long nowMillis) {
        wotdUrl = null;
        showDate(nowMillis);
        updateNextButton(nowMillis);

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(nowMillis);
        WordOfDayDispatcher.showWordForDate(new WordListener() {
            @Override
            public void onArticleReady(String url) {
                int index = com.fenlerel.msdict.viewer.catalog.LookupManager.parseIndex(url);
                // An index of -1 skips the label lookup, but recordWotd still runs for the
                // address.
                if (index != -1) {
                    String description = com.fenlerel.msdict.viewer.catalog.LookupManager.getInstance(getActivity()).getSubLabel(index);
                    // The label is set through a Handler on the main looper, so the view update
                    // runs on the UI thread whichever thread delivers the callback. A null label
                    // leaves the word empty for WotdLoader's placeholder.
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    final String finalDescription = description;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finalDescription != null) {
                                wordView.setText(finalDescription);
                            }
                        }
                    });
                }

                recordWotd(url);
            }

            @Override
            public void onWordSelected(final WordEntry entry) {
                // isAdded stops the update once the fragment is detached, when getActivity() would
                // return null.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wordView.setText(entry.term);
                            meaningView.setText(entry.definition);
                        }
                    });
                }
            }
        }, getActivity(), date);
    }

    /**
     * The button state computed here uses dateMillis before it moves; loadDate then recomputes it
     * through updateNextButton for the new date.
     */
    private void shiftDate(int days) {
        Calendar todayCal = Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(dateMillis);
        currentCal.add(Calendar.DATE, 1);
        if (currentCal.after(todayCal)) {
            nextDayButton.setEnabled(false);
        }
        else {
            nextDayButton.setEnabled(true);
        }

        // WordHelper.seedOffset is reset to 0 before every date move.
        WordHelper.seedOffset = 0;
        // The int product days * 86400000 is cast to long only after multiplying. With the -1 and
        // 1 that onClick passes, the product stays within int range. Each step is exactly 24 hours
        // of milliseconds.
        dateMillis += (long) (days * 86400000);
        loadDate(dateMillis);
    }

    /**
     * Only a MainActivity host can show the picker, which receives dateMillis as its starting
     * date.
     */
    private void openDatePicker() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showDatePicker(dateMillis);
        }
    }

    /**
     * Formats with DateFormat.getDateInstance(), the default style and locale. Clearing word and
     * meaning matters because WotdLoader writes its placeholder only when wordView is empty.
     */
    private void showDate(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        DateFormat df = SimpleDateFormat.getDateInstance();
        String dateStr = df.format(cal.getTime());
        dateView.setText(dateStr);
        wordView.setText("");
        meaningView.setText("");
    }

    @Override
    public void onComplete() {
        // When called after detachment, isAdded skips all work. Otherwise the card order is
        // reloaded before the date and the ad.
        if (isAdded()) {
            adHelper.loadCardOrder();
            loadDate(dateMillis);

            loadAd();
        }
    }

    @Override
    public void onClose() {
        // Hosts other than MainActivity ignore the close.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openFirstUrl();
        }
    }

    @Override
    public void onPremiumChanged() {
        // After premium status changes, the ad card is reloaded and the options menu invalidated,
        // so onCreateOptionsMenu and onPrepareOptionsMenu run again.
        super.onPremiumChanged();

        if (isAdded()) {
            loadAd();
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        // Views that match no field are ignored, as is a null view.
        if (v != null) {
            if (v == wordView || v == meaningView || v == headerIcon || v == titleView) {
                openDatePicker();
                getActivity();
            } else if (v == settingsButton) {
                showAboutDialog();
            } else if (v == audioButton) {
                // Offline with a dictionary present, the tap runs the startup promo action tagged
                // "Article_Audio" instead of fetching audio. Otherwise soundUrl is loaded with a
                // progress callback tied to the button and audioProgress.
                if (!NetworkUtils.isOnline(getActivity())
                        && !MainActivity.isDictionaryMissing(getActivity())
                        && getActivity() instanceof MainActivity) {
                    PopupManager.PopupType action = PopupManager.getStartupAction(getActivity());
                    ((MainActivity) getActivity()).handlePromoAction(action, "Article_Audio");
                } else {
                    loadArticle(soundUrl, TaskHelper.startProgressLoading(getActivity(), v,
                            audioProgress));
                    getActivity();
                }
            } else if (v == prevDayButton) {
                // Setting shownDateMillis to the day being left, before the shift, is what
                // recordWotd compares against when the new day's article arrives.
                shownDateMillis = dateMillis;
                shiftDate(-1);
                getActivity();
            } else if (v == nextDayButton) {
                shownDateMillis = dateMillis;
                shiftDate(1);
                getActivity();
            } else if (v == recentIcon || v == recentTitle || v == recentShowAll) {
                ((MainActivity) getActivity()).showRecent(this);
                getActivity();
            } else if (adBanner.isContentView(v)) {
                getActivity();
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showPremiumPrompt("Home_Card");
                }
            } else if (v == tlenCard) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showLookup();
                }
                getActivity();
            } else if (v == wirelessCard) {
                // The wireless and Hindi cards launch their package when it is installed and the
                // package manager has a launch intent for it. Otherwise they open the store page
                // for the same package name.
                if (AppUtils.isPackageInstalled(getActivity(), "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full")) {
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
                    if (intent != null) {
                        startActivity(intent);
                    }
                } else {
                    openStorePage("com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
                }
                getActivity();
            } else if (v == hindiCard) {
                if (AppUtils.isPackageInstalled(getActivity(), "com.fenlerel.msdict.embedded.wireless.oxford.hindi")) {
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.fenlerel.msdict.embedded.wireless.oxford.hindi");
                    if (intent != null) {
                        startActivity(intent);
                    }
                } else {
                    openStorePage("com.fenlerel.msdict.embedded.wireless.oxford.hindi");
                }
                getActivity();
            } else if (v == wotdCard) {
                if (homeListener != null) {
                    homeListener.onOfferApp();
                    getActivity();
                }
            } else if (v == premiumCard) {
                ((MainActivity) getActivity()).handleRateAction();
                getActivity();
            } else if (v == extraCard) {
                ShareDialog.share(getActivity());
                getActivity();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start: the day is now and the ad unit id comes from
        // LookupManager. Otherwise each value is restored only when its key is present, using the
        // keys onSaveInstanceState writes.
        if (savedInstanceState == null) {
            dateMillis = Calendar.getInstance().getTimeInMillis();
            adUnitId = com.fenlerel.msdict.viewer.catalog.LookupManager.getInstance(getActivity()).getAdUnitId();
        } else {
            if (savedInstanceState.containsKey("date-millis")) {
                dateMillis = savedInstanceState.getLong("date-millis");
            }
            if (savedInstanceState.containsKey("ad-unit-id")) {
                adUnitId = savedInstanceState.getString("ad-unit-id");
            }
            if (savedInstanceState.containsKey("sound-url")) {
                soundUrl = savedInstanceState.getString("sound-url");
            }
            if (savedInstanceState.containsKey("wotd-url")) {
                wotdUrl = savedInstanceState.getString("wotd-url");
            }
        }
        adHelper = new com.fenlerel.monetization.PremiumCardManager();
        // The host becomes homeListener only when it implements OnHomeActionListener. Otherwise a
        // tap on the wotd card does nothing, and the b2 menu item falls through to the superclass.
        if (getActivity() instanceof OnHomeActionListener) {
            homeListener = (OnHomeActionListener) getActivity();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The menu is cleared first so only this fragment's items remain, and those are inflated
        // only when SettingsFacade reports registration.
        menu.clear();
        if (SettingsFacade.isRegistered()) {
            menuInflater.inflate(R.menu.f, menu);
        }
    }

    /**
     * The date and recent cards are set up first, then the slot cards. bindClickListeners runs last
     * because it needs every view, including adBanner.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View root = layoutInflater.inflate(R.layout.X, container, false);

        dateCardView = inflateDateCard(root, layoutInflater);
        headerIcon = dateCardView.findViewById(R.id.v1);
        settingsButton = dateCardView.findViewById(R.id.w1);

        audioButton = dateCardView.findViewById(R.id.z1);
        audioProgress = dateCardView.findViewById(R.id.A1);

        titleView = dateCardView.findViewById(R.id.g4);
        wordView = dateCardView.findViewById(R.id.i4);
        meaningView = dateCardView.findViewById(R.id.h4);
        dateView = dateCardView.findViewById(R.id.f4);
        prevDayButton = dateCardView.findViewById(R.id.x1);
        nextDayButton = dateCardView.findViewById(R.id.y1);

        prevDayButton.setImageDrawable(ThemeHelper.getPrevIcon(getActivity()));
        nextDayButton.setImageDrawable(ThemeHelper.getNextIcon(getActivity()));

        headerIcon.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        settingsButton.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        audioButton.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        titleView.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        wordView.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        meaningView.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        dateView.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        prevDayButton.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        nextDayButton.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));

        recentCard = inflateRecentCard(root, layoutInflater);
        recentProgress = recentCard.findViewById(R.id.S2);
        recentIcon = recentCard.findViewById(R.id.r1);
        recentTitle = recentCard.findViewById(R.id.W3);
        recentShowAll = recentCard.findViewById(R.id.X3);
        recentWordsLayout = recentCard.findViewById(R.id.P1);

        recentIcon.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        recentTitle.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        recentShowAll.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));
        recentWordsLayout.setBackground(ThemeHelper.getSelectableBackground(getActivity(), R.attr.i));

        tlenCard = inflateTlenCard(root, layoutInflater);
        wirelessCard = inflateWirelessCard(root, layoutInflater);
        hindiCard = inflateHindiCard(root, layoutInflater);
        adBanner = new com.fenlerel.monetization.PromoCardView(getActivity(), root, true);
        extraCard = inflateExtraCard(root, layoutInflater);
        premiumCard = inflatePremiumCard(root, layoutInflater);
        wotdCard = inflateWotdCard(root, layoutInflater);
        countLabel = wotdCard.findViewById(R.id.T3);

        // The count label formats string K with SettingsFacade.getAdFreeDaysOffice(). The wotd
        // card starts INVISIBLE until layoutCards or onRegistrationChanged set its visibility.
        int retryCount = SettingsFacade.getAdFreeDaysOffice();
        String labelText = String.format(getString(R.string.K), retryCount);
        countLabel.setText(labelText);
        wotdCard.setVisibility(View.INVISIBLE);

        // When not subscribed, the premium card is GONE; bindClickListeners then sets it
        // INVISIBLE, and layoutCards decides the final state.
        if (!SettingsFacade.isSubscribed()) {
            premiumCard.setVisibility(View.GONE);
        }
        // onResume calls cardController.updateViews, so the controller must exist before the first
        // resume; it gets this fragment as listener and the root view.
        cardController = new PurchaseBannerController(this, root);

        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).clearToolbarMenu();

        bindClickListeners();

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item a2 forwards to the controller listener's onClose and reports the item handled even
        // when there is no listener. Item b2 counts as handled only when homeListener is set.
        if (item.getItemId() == R.id.a2) {
            if (cardController != null && cardController.getListener() != null) {
                cardController.getListener().onClose();
                getActivity();
            }
            return true;
        } else if (item.getItemId() == R.id.b2) {
            if (homeListener != null) {
                homeListener.onOfferApp();
                getActivity();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Items b2 and a2 are removed when RegistrationGate reports no registration, while
        // onCreateOptionsMenu checks SettingsFacade.isRegistered. The two checks together decide
        // which items appear.
        if (!RegistrationGate.isRegistered(getActivity())) {
            menu.removeItem(R.id.b2);
            menu.removeItem(R.id.a2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On each resume the toolbar state is reapplied, the recent list rebuilt, the purchase
        // banner refreshed, welcomeShown reset and the ad reloaded. The next-day button is
        // rechecked because updateNextButton compares against the current time.
        configureToolbar();

        showRecentWords();

        cardController.updateViews();

        welcomeShown = false;
        loadAd();
        updateNextButton(dateMillis);

        // The tlen card is only hidden here, never shown.
        if (!FeatureFlags.isSecondFeatureEnabled(getActivity())) {
            tlenCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the four keys onCreate reads back. A null string is stored under its key, so
        // containsKey is true and the restored value is null again.
        outState.putLong("date-millis", dateMillis);
        outState.putString("ad-unit-id", adUnitId);
        outState.putString("sound-url", soundUrl);
        outState.putString("wotd-url", wotdUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * If the index is ready the date loads now. Otherwise the fragment registers with the activity
     * and loads in onComplete.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // layoutCards runs here rather than in onCreateView because it reads slots through
        // getView(), which returns the root only after onCreateView has returned.
        layoutCards();

        LookupManager manager = LookupManager.getInstance(getActivity());
        final boolean indexAvailable = manager.hasIndex();
        if (indexAvailable) {
            loadDate(dateMillis);
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setUpdateListener(this);
        }
    }

    @Override
    public void onRegistrationChanged(boolean done) {
        // After detachment nothing runs. Otherwise the menu is invalidated, the wotd card shown or
        // set GONE from RegistrationGate, and layoutCards then repositions the cards and reapplies
        // visibility from the same check.
        if (isAdded()) {
            super.onRegistrationChanged(done);

            getActivity().invalidateOptionsMenu();

            final boolean registered = RegistrationGate.isRegistered(getActivity());
            if (wotdCard != null) {
                if (registered) {
                    wotdCard.setVisibility(View.VISIBLE);
                } else {
                    wotdCard.setVisibility(View.GONE);
                }
            }

            layoutCards();
        }
    }

    @Override
    public void onCardsChanged() {
        // Any change to the card set reruns layoutCards so slot assignments follow the new
        // conditions.
        super.onCardsChanged();
        layoutCards();
    }

    /**
     * Shows the search bar, drawer indicator, language switch and app title, and configures the
     * search view. On phone layouts it sets the toolbar's right margin to 16dp when registered and
     * 64dp otherwise.
     */
    protected void configureToolbar() {
        ((MainActivity) getActivity()).showSearchBar();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).updateLanguageSwitch();

        ((MainActivity) getActivity()).setTitleVisible(true);
        getActivity().setTitle(MSDictApp.getAppTitle(getActivity()));

        SearchView searchView = ((MainActivity) getActivity()).getSearchView();
        ((MainActivity) getActivity()).configureSearchView(searchView);
        ((MainActivity) getActivity()).getSearchBar().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).getContentView().setVisibility(View.VISIBLE);

        if (!DisplayUtils.isTabletLayout(getActivity())) {
            if (SettingsFacade.isRegistered()) {
                ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(16));
            } else {
                ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(64));
            }
        }
    }

    /**
     * Fills the date card from the loaded article: a placeholder word, the meaning, and the audio
     * link, with the settings button repositioned to fit.
     */
    private class WotdLoader extends com.fenlerel.msdict.viewer.catalog.DictionaryTask {
        public WotdLoader(String url) {
            super(url);
        }

        @Override
        public void onLoaded(String headword, ArticleDocument articleDoc, String url) {
            // When neither dispatcher callback has set a word, the address itself is shown. An
            // address longer than 20 characters is cut to 18 plus "...", so a 25-character address
            // becomes 21 characters.
            if (TextUtils.isEmpty(wordView.getText())) {
                String desc = url;
                if (url.length() > 20) {
                    desc = url.substring(0, 18) + "...";
                }
                wordView.setText(desc);
            }

            ArticleDocument body = articleDoc.getBody();
            if (body != null) {
                WotdStore wotdStore = WotdStore.getInstance(getActivity());
                // The meaning comes from the article only when WotdStore is not enabled. The first
                // child of the body is rendered as HTML with empty img elements removed, and it is
                // skipped when its text starts with "Table of contents:".
                if (!wotdStore.isEnabled()) {
                    ArticleDocument meaning = body.getFirstChild();
                    String bodyText = "";
                    if (meaning != null) {
                        bodyText = meaning.toString();
                        bodyText = bodyText.replace("<img></img>", "");
                    }
                    String fromHtml = Html.fromHtml(bodyText).toString();
                    if (!fromHtml.startsWith("Table of contents:")) {
                        meaningView.setText(Html.fromHtml(bodyText));
                    }
                }
            }

            // With an audio link, the settings button drops its parent-right rule (addRule with 0)
            // and gets a 4dp right margin so it sits beside the audio button. Without one, the
            // rule is restored and the margin set to 0.
            soundUrl = findDataUrl(articleDoc);
            if (!TextUtils.isEmpty(soundUrl)) {
                audioButton.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) settingsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) settingsButton.getLayoutParams()).rightMargin = (int) DisplayUtils.dpToPx(4);
            } else {
                audioButton.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) settingsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                ((RelativeLayout.LayoutParams) settingsButton.getLayoutParams()).rightMargin = (int) DisplayUtils.dpToPx(0);
            }
        }

        // Returns the first matching link whose query string has a "data" parameter.
        private String findDataUrl(ArticleDocument doc) {
            // Walks the chain given by getNext from doc, checking only type-7 nodes whose language
            // matches, with the address read from attribute 1. Example: "a?x=1&data=2" splits into
            // "x=1" and "data=2" and matches. "a?DATA" also matches, because names are compared
            // ignoring case and a token without '=' is its own name. An address without '?' is
            // skipped, and null is returned when the chain ends.
            while (doc != null) {
                if (doc.getType() == 7) {
                    if (matchesLanguage(doc)) {
                        String address = doc.getAttribute(1);
                        if (address != null) {
                            int pos = address.indexOf("?");
                            if (pos < 0) {
                                doc = doc.getNext();
                                continue;
                            }
                            String paramStr = address.substring(pos + 1);
                            StringTokenizer tk = new StringTokenizer(paramStr, "&");
                            while (tk.hasMoreTokens()) {
                                String param = tk.nextToken();
                                if ("data".equalsIgnoreCase(param.split("=", 2)[0])) {
                                    return address;
                                }
                            }
                        }
                    }
                }
                doc = doc.getNext();
            }
            return null;
        }

        /**
         * Finds the language name of the dictionary whose id equals the current lookup id. A node
         * without a language attribute matches any dictionary. A node with one fails when no
         * dictionary id matches, since the name then stays empty.
         */
        private boolean matchesLanguage(ArticleDocument doc) {
            String lang = doc.getAttribute(3);
            String currentId = LookupManager.getInstance(getContext()).getCurrentLookup();
            com.fenlerel.msdict.viewer.Dictionary[] dicts = LookupManager.getInstance(getContext()).getDictionaries();
            String langName = "";
            for (com.fenlerel.msdict.viewer.Dictionary dict : dicts) {
                if (dict.getId().equals(currentId)) {
                    langName = dict.languageName;
                    break;
                }
            }
            if (!TextUtils.isEmpty(lang)) {
                return lang.equalsIgnoreCase(langName);
            } else {
                return true;
            }
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
        }

        @Override
        public void onStart() {

        }

        @Override
        protected Context getContext() {
            // The context is the fragment's current activity, which is null once the fragment is
            // detached.
            return HomeFragment.this.getActivity();
        }

        /**
         * A missing article changes nothing, so the card keeps what loadDate and the dispatcher
         * put there.
         */
        @Override
        public void onNotFound(String url) {

        }
    }

    /**
     * Carries the caller's progress callback to OpusAudioPlayer so the button's progress state
     * follows playback.
     */
    private class ArticleLoader extends com.fenlerel.msdict.viewer.catalog.DictionaryTask {
        private TaskHelper.TaskCallback callback;
        ArticleLoader(String url, TaskHelper.TaskCallback callback) {
            super(url);
            this.callback = callback;
        }

        @Override
        public void onStream(String type, int contentId, InputStream content) {
            // A true result means the player took the stream. Otherwise message l1 is shown and
            // the stream is not played.
            if (OpusAudioPlayer.playAudio(getContext(), contentId, content, callback)) {
                return;
            }

            String message = getContext().getString(R.string.l1);
            MessageHelper.showMessage(getActivity(), message, null);
        }

        @Override
        protected Context getContext() {
            return HomeFragment.this.getActivity();
        }
    }

    /**
     * Null or empty urls do nothing. Otherwise the url is resolved against wotdUrl when known, or
     * with a null base before any article has loaded. The previous pendingLoader is then removed
     * and the new loader queued.
     */
    public void loadArticle(String url, TaskHelper.TaskCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            ParsedQuery urlObj = ParsedQuery.resolve(wotdUrl != null ? ParsedQuery.parse(wotdUrl) : null, url);
            url = urlObj.toString();

            LookupManager manager = LookupManager.getInstance(getActivity());
            manager.removeRequest(pendingLoader);

            pendingLoader = new ArticleLoader(url, callback);
            manager.enqueue(pendingLoader);
        }
    }

    /**
     * onOfferApp is called on the host activity from a wotd card tap and from the b2 menu item.
     */
    public interface OnHomeActionListener {

        void onOfferApp();

    }
}
