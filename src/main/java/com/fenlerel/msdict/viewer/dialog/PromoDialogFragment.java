/*
 * Shared base for the promotion dialogs: each subclass names a store package, an icon and a title,
 * and this class fills its layout with them and opens that package's store page. create maps a
 * type string to a subclass. onCreateView binds the views after SizedDialogFragment inflates the
 * layout, and onClick handles the action button and close icon.
 */
package com.fenlerel.msdict.viewer.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.SettingsFacade;

import com.fenlerel.msdict.helpers.DisplayUtils;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;

import java.net.URLEncoder;

public abstract class PromoDialogFragment extends SizedDialogFragment implements View.OnClickListener {

    /**
     * One tag shared by every subclass, since it is built from this base class's name.
     */
    public static final String TAG = PromoDialogFragment.class.getCanonicalName();

    private ImageView closeView;
    private TextView descriptionView;
    private ImageView iconView;
    private TextView titleView;
    private Button actionButton;

    public PromoDialogFragment() {

    }

    public static PromoDialogFragment create(String typeStr) {
        PromoDialogFragment dialog = null;

        // An unknown string leaves the result null; a null string makes the String switch throw
        // NullPointerException.
        switch (typeStr) {
            case "translator":
                dialog = new TranslatorPromoDialog();
                break;

            case "file_commander":
                dialog = new FileCommanderPromoDialog();
                break;

            case "media":
                dialog = new MediaPromoDialog();
                break;

            case "office":
                dialog = new OfficePromoDialog();
                break;

            case "quick_pdf_scanner":
                dialog = new ScannerPromoDialog();
                break;
        }

        return dialog;
    }


    protected abstract int getIconRes();

    protected abstract String getTitle();

    protected abstract String getPackageName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // SizedDialogFragment inflates getLayoutId(), R.layout.n0, so the ids below come from that
        // layout.
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        closeView = ret.findViewById(R.id.f1);
        descriptionView = ret.findViewById(R.id.M3);
        iconView = ret.findViewById(R.id.m1);
        titleView = ret.findViewById(R.id.I3);
        actionButton = ret.findViewById(R.id.R);


        int availableRetries = SettingsFacade.getAdFreeDaysOffice();

        String title = getTitle();

        // R.string.u1 is formatted with the title and the SettingsFacade count, in that order.
        String description = String.format(getString(R.string.u1), title, availableRetries);

        closeView.setOnClickListener(this);
        descriptionView.setText(description);
        iconView.setImageResource(getIconRes());
        titleView.setText(title);
        actionButton.setBackground(ThemeHelper.getButtonBackground(getActivity()));
        actionButton.setOnClickListener(this);

        adjustMargins();

        return ret;
    }

    private void adjustMargins() {
        // Only when AppUtils.isGalaxyS8() is true, the close icon's top margin is set to 40 dp and
        // the title's to 20 dp, converted to pixels.
        if (AppUtils.isGalaxyS8()) {
            RelativeLayout.LayoutParams closeLayout = (RelativeLayout.LayoutParams) closeView.getLayoutParams();
            RelativeLayout.LayoutParams titleLayout = (RelativeLayout.LayoutParams) titleView.getLayoutParams();

            closeLayout.topMargin = (int) DisplayUtils.dpToPx(40.0F);
            titleLayout.topMargin = (int) DisplayUtils.dpToPx(20.0F);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton) {
            openMarketPage();
        } else if (v == closeView) {
            dismiss();
        }
    }

    protected void openMarketPage() {
        // Fallback name, kept if encoding R.string.e below throws; the fallback is not
        // URL-encoded.
        String dictName = MSDictApp.getDictName(getActivity());

        try {
            dictName = URLEncoder.encode(getString(R.string.e), "utf-8");
        } catch (Exception e) {
        }

        // %3D and %26 are encoded '=' and '&', so the whole utm string stays inside the single
        // referrer parameter.
        String uri = "market://details?id=" + getPackageName() + "&referrer=utm_source%3D" + dictName + "%26utm_medium%3DDictInstallApps%26utm_campaign%3DNoAds";
        Intent intentWebStore = new Intent(Intent.ACTION_VIEW);
        intentWebStore.setData(Uri.parse(uri));
        // Starting the intent can fail, for example with no app for market: links; the error is
        // printed and the dialog stays open.
        try {
            startActivity(intentWebStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.n0;
    }
}
