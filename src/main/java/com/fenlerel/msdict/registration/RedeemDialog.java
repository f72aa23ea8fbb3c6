package com.fenlerel.msdict.registration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Asks for a registration key and hands it to the licence server through RegistrationController;
 * the hosting activity (a RegistrationHost) hears the outcome. The activity is told when the dialog
 * goes away.
 */
public class RedeemDialog extends DialogFragment implements RegistrationDialog.ResultListener,
        RegistrationDialog.KeyValidator {

    public interface Callback {
        void onRedeemDialogDismissed(RedeemDialog dialog);
    }

    private boolean redeemed;

    public boolean isCloseOnExit() {
        return getArguments() != null && getArguments().getBoolean("closeOnExit");
    }

    /** True once a key was submitted for checking. */
    public boolean isRedeemed() {
        return redeemed;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DeviceIdDialog(getActivity(), 0, this, this);
    }

    @Override
    public void onPositive(int dialogId, String key) {
        if (getActivity() instanceof RegistrationController.RegistrationHost) {
            redeemed = true;
            new RegistrationController((RegistrationController.RegistrationHost) getActivity()).startRegistration(key);
        }
    }

    @Override
    public void onNegative(int dialogId) {
    }

    @Override
    public void onNeutral(int dialogId) {
    }

    @Override
    public boolean isValid(int dialogId, String key) {
        return RegistrationManager.isValidKey(key);
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof Callback) {
            ((Callback) getActivity()).onRedeemDialogDismissed(this);
        }
    }
}
