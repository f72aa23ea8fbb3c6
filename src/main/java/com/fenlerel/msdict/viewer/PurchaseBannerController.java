/*
 * Finds the banner, upgrade and dismiss views under a root view, then styles them and sets their
 * visibility. It also wires their clicks: upgrade opens a website, or shows a toast if that is not
 * possible, and dismiss notifies the Listener. updateViews can be called again to apply the theme
 * and visibility once more.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.config.SettingsFacade;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;

public class PurchaseBannerController {

    public interface Listener {
        void onClose();
    }

    private View rootView;
    private Listener listener;
    private View banner;
    private View upgradeButton;
    private View dismissButton;

    public PurchaseBannerController(Listener listener, View rootView) {
        this.listener = listener;
        this.rootView = rootView;

        // Any of these lookups may return null, so click listeners are attached only to buttons
        // that were found.
        banner = rootView.findViewById(R.id.z2);
        upgradeButton = this.rootView.findViewById(R.id.A2);
        dismissButton = this.rootView.findViewById(R.id.q2);

        updateViews();
        bindClickListeners();
    }

    private void bindClickListeners() {
        if (upgradeButton != null) {
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null || v.getContext() == null) {
                        return;
                    }
                    // If AppUtils reports that a website cannot be opened, only a toast is shown
                    // and no activity is started.
                    if (AppUtils.canOpenWebsite(v.getContext())) {
                        rootView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wordbook.example")));
                        rootView.getContext();
                    } else {
                        Toast.makeText(v.getContext(), R.string.p1, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        if (dismissButton != null) {
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, dismiss has no effect.
                    if (listener != null) {
                        listener.onClose();
                    }
                    rootView.getContext();
                }
            });
        }
    }

    public Listener getListener() {
        return listener;
    }

    public void updateViews() {
        if (banner != null) {
            // When the banner exists, both buttons are expected to exist too, and the root view's
            // context must be an Activity because of the cast.
            upgradeButton.setBackground(ThemeHelper.getUpgradeButtonBackground((Activity) rootView.getContext()));
            // The dismiss button is hidden in both branches; on first run it also gets its themed
            // background.
            if (SettingsFacade.isFirstRun()) {
                dismissButton.setBackground(ThemeHelper.getCloseButtonBackground((Activity) rootView.getContext()));
                dismissButton.setVisibility(View.INVISIBLE);
            } else {
                dismissButton.setVisibility(View.INVISIBLE);
            }

            // The banner is shown only when the app check passes and DictionaryUrls.baseUrls is
            // set. INVISIBLE keeps the space it takes in the layout.
            if (!MSDictApp.isOxford(rootView.getContext()) || DictionaryUrls.baseUrls == null) {
                banner.setVisibility(View.INVISIBLE);
            } else {
                banner.setVisibility(View.VISIBLE);
            }
        }
    }
}
