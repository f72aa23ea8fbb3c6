/*
 * Shows the licence terms. When the user ticks the box and continues, it stores the app version as
 * accepted and forwards to the main screen, or to another screen chosen by the incoming intent's
 * action. If a version was accepted before, onCreate forwards straight away. As the host for
 * registration callbacks, it forwards the same way on a registered result and otherwise shows the
 * redeem dialog; leaving that dialog without redeeming finishes the activity. onResume chooses the
 * logo or hides the warning block by dictionary name, and shows one of two terms views by screen
 * size.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.distribution.HookDispatcher;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.registration.RedeemDialog;
import com.fenlerel.msdict.registration.RegistrationController;
import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.dialog.RemoveAdsDialogFragment;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;

import app.config.SettingsFacade;

public class EulaActivity extends ComponentBase implements RegistrationManager.RegistrationCallback, RedeemDialog.Callback, RegistrationController.RegistrationHost {

    private TextView titleView;
    private RelativeLayout warningLayout;
    private ImageView logoView;
    private TextView termsSmallView;
    private TextView termsLargeView;
    private CheckBox acceptCheckBox;
    private Button continueButton;

    /**
     * Created by beginLoading and dismissed in onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * getPreferences is private to this activity. 0 until setEulaSeen stored the version code.
     */
    private int getEulaVersion() {
        int versionOfAcceptedEula = getPreferences(MODE_PRIVATE).getInt("eula", 0);

        return versionOfAcceptedEula;
    }

    /**
     * hasAcceptedEula only checks for a non-zero value, so an acceptance stored by one version
     * still counts after the app is updated.
     */
    private void setEulaSeen() {
        SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();

        edit.putInt("eula", AppUtils.getAppVersionCode(getApplicationContext()));
        edit.apply();
    }

    /**
     * LOCATE and VIEW copy the whole incoming intent, data and extras included, and retarget it to
     * MainActivity. The other listed actions only pick the class, and a null or unknown action
     * falls back to MainActivity. For these new intents the action is set to REMOVE_ADS until
     * RemoveAdsDialogFragment has a saved choice.
     */
    private Intent buildLaunchIntent() {
        Class<?> intentClass = MainActivity.class;

        String action = getIntent().getAction();
        Intent intent = null;

        if (action != null) {
            switch (action) {
                case "com.fenlerel.msdict.intent.action.LOCATE":
                case Intent.ACTION_VIEW:
                    intent = new Intent(getIntent());
                    intent.setClass(this, MainActivity.class);
                    break;
                case "DICT":
                    intentClass = MainActivity.class;
                    break;
                case "ACTION_LOCATE":
                    intentClass = MainActivity.class;
                    break;
                case "MIC":
                    intentClass = SettingsFacade.getActivityClass();
                    break;
                case "CAM":
                    intentClass = OcrCaptureActivity.class;
                    break;
                case "WIDGET":
                    intentClass = MainActivity.class;
                    break;
            }
        }

        if (intent == null) {
            intent = new Intent(this, intentClass);

            if (!RemoveAdsDialogFragment.hasSavedChoice(this)) {
                intent.setAction("com.fenlerel.msdict.intent.action.REMOVE_ADS");
            }
        }

        return intent;
    }

    /**
     * Disables Continue, shows a small spinner and forwards at once; the dialog is dismissed in
     * onDestroy after finish.
     */
    private void beginLoading() {
        continueButton.setEnabled(false);

        progressDialog = new ProgressDialog(this, R.style.g);

        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.show();

        launchMainAndFinish();
    }

    private void setupContinueButton() {
        continueButton.setBackground(ThemeHelper.getBackgroundDrawable(this));

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click while the box is unticked does nothing.
                if (acceptCheckBox.isChecked()) {
                    setEulaSeen();
                    beginLoading();
                }
            }
        });
    }

    private void setupAcceptCheckBox() {
        acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                continueButton.setEnabled(isChecked);
            }
        });
    }

    /**
     * R.string.m0 holds HTML, and LinkMovementMethod makes its links tappable. Only the view for
     * the current screen size is filled, which matches the visibility onResume sets.
     */
    private void setupTermsText() {
        String termsText = getString(R.string.m0);

        if (ComponentBase.isTablet(this)) {
            termsLargeView.setText(Html.fromHtml(termsText));
            termsLargeView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            termsSmallView.setText(Html.fromHtml(termsText));
            termsSmallView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private boolean hasAcceptedEula() {
        return getEulaVersion() != 0;
    }

    private void launchMainAndFinish() {
        HookDispatcher.dispatch(this);
        startActivity(buildLaunchIntent());

        finish();
    }

    /**
     * Comes from a boolean resource, so it can differ by device configuration.
     */
    public boolean allowsRotation() {
        return getResources().getBoolean(R.bool.c);
    }

    public void showRedeemDialog() {
        RedeemDialog redeemDialog = new RedeemDialog();
        redeemDialog.show(getSupportFragmentManager(), "RedeemDialog");
    }

    /**
     * Leaving the dialog without redeeming closes this activity; after a successful redeem the
     * activity stays open.
     */
    @Override
    public void onRedeemDialogDismissed(RedeemDialog dialog) {
        if (!dialog.isRedeemed()) {
            finish();
        }
    }

    /**
     * Stores the predefined-key flag synchronously with commit, then either forwards or asks for a
     * redeem code, like proceedOrRedeem.
     */
    @Override
    public void setRegistered(boolean registered) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putBoolean("predefined-key-checked", true);
        e.commit();

        if (registered) {
            launchMainAndFinish();
        } else {
            showRedeemDialog();
        }
    }

    /**
     * Makes the same choice as setRegistered, but reads the registration state from
     * RegistrationManager.
     */
    @Override
    public void onReady() {
        proceedOrRedeem();
    }

    private void proceedOrRedeem() {
        boolean isRegistered = RegistrationManager.getInstance().isRegistered();

        if (isRegistered) {
            launchMainAndFinish();
        } else {
            showRedeemDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setBackgroundResource(android.R.color.white);

        setContentView(R.layout.c);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.c);

        titleView = (TextView) findViewById(R.id.K3);
        warningLayout = (RelativeLayout) findViewById(R.id.a3);
        logoView = (ImageView) findViewById(R.id.q1);
        termsSmallView = (TextView) findViewById(R.id.N3);
        termsLargeView = (TextView) findViewById(R.id.O3);
        acceptCheckBox = (CheckBox) findViewById(R.id.n0);
        continueButton = (Button) findViewById(R.id.I);

        titleView.setText("the " + getString(R.string.d));

        setupTermsText();
        setupAcceptCheckBox();
        setupContinueButton();

        // The portrait lock is requested only on first creation, not when the activity is
        // recreated with saved state.
        if (savedInstanceState == null) {
            if (!allowsRotation()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // An accepted EULA skips this screen; beginLoading finishes the activity right away.
        if (hasAcceptedEula()) {
            beginLoading();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (logoView != null) {

            // The listed dictionary names get the tablet or phone logo. Any other name hides the
            // warning block and leaves the logo as the layout defines it.
            switch (MSDictApp.getDictName(this).toLowerCase()) {
                case "oxford":
                case "webster":
                case "vox":
                case "wordnet":
                case "lippincott":
                case "collins":
                case "pons":
                case "elsevier":
                case "catalana":
                case "mcgrawhill":
                case "houghtonmifflinharcourt":

                    logoView.setImageResource(ComponentBase.isTablet(this)
                            ? R.drawable.I
                            : R.drawable.H);
                    break;
                default:
                    warningLayout.setVisibility(View.GONE);
            }
        }

        // Exactly one terms view is visible: the large one on tablets, the small one otherwise.
        termsLargeView.setVisibility(ComponentBase.isTablet(this) ? View.VISIBLE : View.GONE);
        termsSmallView.setVisibility(termsLargeView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (logoView != null) {
            // Drops the logo bitmap while the activity is stopped; onResume sets it again for the
            // listed names.
            logoView.setImageBitmap(null);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

}
