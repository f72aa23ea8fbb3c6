package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.helpers.WordCounter;
import com.fenlerel.msdict.testing.SampleDictionary;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.dialog.PaymentMethodFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The paid features from the main screen of a new install: the premium prompt and its payment
 * chooser (neither Google Play nor the card page pays), the home premium card's rotation and the
 * daily free-word limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PremiumFlowTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        SampleDictionary.write(LookupManager.getInstance(RuntimeEnvironment.getApplication()).getCachePath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    private static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
    }

    private PaymentMethodFragment showPremiumPrompt() {
        activity.showPremiumPrompt("GoPremium");
        settle();
        return (PaymentMethodFragment) activity.getSupportFragmentManager().findFragmentByTag(PaymentMethodFragment.TAG);
    }

    private void clickDrawer(long id) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int row = 0; row < drawer.getCount(); row++) {
            if (drawer.getItemIdAtPosition(row) == id) {
                activity.onItemClick(drawer, null, row, id);
            }
        }
        settle();
    }

    /** Google Play refuses the purchase; the card page reports a failed payment, then a result without a transaction. */
    @Test
    public void premiumPromptOffersGooglePlayAndCardAndNeitherPays() {
        showPremiumPrompt().getView().findViewById(R.id.N1).performClick();
        settle();
        assertFalse(MSDictApp.isPaidVersion(activity));

        showPremiumPrompt().getView().findViewById(R.id.M1).performClick();
        Intent checkout = shadowOf(activity).getNextStartedActivityForResult().intent;
        PayWithCardWebActivity page = Robolectric.buildActivity(PayWithCardWebActivity.class, checkout).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(activity.getString(R.string.pay_with_card_url)));
        shadowOf(web).getWebViewClient().onPageFinished(web, url + "#//result?error=payment");
        assertFalse(page.isFinishing());  // the page shows its error
        shadowOf(web).getWebViewClient().onPageFinished(web, url + "#//result?createTime=0");
        assertTrue(page.isFinishing());

        shadowOf(activity).receiveResult(checkout, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        settle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getMessage().toString().endsWith("Billing error."));
        assertFalse(MSDictApp.isPaidVersion(activity));
    }

    private boolean shown(int id) {
        View card = activity.findViewById(id);
        return card != null && card.isShown();
    }

    /** This edition's Rate and Share cards show; the translator and Hindi cards of other editions don't. */
    private void assertEditionCards() {
        assertTrue(shown(R.id.i0) && shown(R.id.e0));
        assertFalse(shown(R.id.k0) || shown(R.id.d0));
    }

    /**
     * The home screen lays out its cards by the settings each time it is built: the rate card
     * opens the rate dialog, and the premium card moves on in the order of the premium_cards
     * setting once its time is up.
     */
    @Test
    public void homeCardsFollowTheSettings() {
        assertEditionCards();
        clickDrawer(503);
        activity.onBackPressed();
        settle();
        assertEditionCards();
        View rate = activity.findViewById(R.id.i0);
        assertTrue(rate.isShown());
        rate.performClick();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Rate Dialog Fragment") instanceof RateDialogFragment);

        TextView title = activity.findViewById(R.id.V3);
        assertEquals(activity.getString(R.string.C0), title.getText().toString());  // offline first
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("next-premium-card-time", 1).commit();
        clickDrawer(101);
        clickDrawer(100);
        title = activity.findViewById(R.id.V3);
        assertEquals(activity.getString(R.string.O), title.getText().toString());  // then the trial
        assertEditionCards();
    }

    /** Types the query and opens the first headword listed; gives the page then shown. */
    private Fragment openFirstResult(String query) {
        activity.getSearchView().setQuery(query, false);
        settle();
        ListView results = activity.findViewById(R.id.e_results_list);
        for (int row = 0; row < results.getCount(); row++) {
            if (results.getAdapter().getItemViewType(row) == 0) {
                results.performItemClick(null, row, results.getItemIdAtPosition(row));
                break;
            }
        }
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * A new install has ten free words a day. The word of the day, shown on this start and the
     * next and paged back a day, costs none; ten different articles open, a word opened today
     * opens again, and the next new word goes back to the home page.
     */
    @Test
    public void articleOverTheDailyLimitIsNotShown() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();  // started again
        settle();
        activity.findViewById(R.id.x1).performClick();  // the word of the day's previous day
        settle();
        assertEquals(0, WordCounter.getCurrentPeriodCount(activity));

        for (int i = 0; i < 10; i++) {
            Fragment page = openFirstResult(SampleDictionary.WORDS[i][0]);
            assertEquals(activity.getString(R.string.t0, 10), ((TextView) page.getView().findViewById(R.id.P3)).getText().toString());
            activity.onBackPressed();
        }
        assertTrue(openFirstResult(SampleDictionary.WORDS[0][0]) instanceof ArticleViewerFragment);
        activity.onBackPressed();
        Fragment page = openFirstResult(SampleDictionary.WORDS[10][0]);
        assertTrue(String.valueOf(page), page instanceof HomeFragment);
        assertEditionCards();
    }
}
