/*
 * Non-cancelable dialog that starts DictionaryTreeUtil.startDownloadAll when the start button is
 * pressed and counts its callbacks. onCreateView reads the number of downloads into total and
 * resets done. Each callback advances the counter and the text until the count is reached, and
 * then the dialog closes.
 */
package com.fenlerel.msdict.viewer.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.DictionaryTreeUtil;
import com.fenlerel.msdict.viewer.R;

public class RemapProgressDialog extends DialogFragment implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextView messageView;
    private Button cancelButton;
    private Button startButton;
    /**
     * Set from countDownloads in onCreateView; zero means the start button just closes the dialog.
     */
    private int total;
    /**
     * Reset together with total on each onCreateView, so a recreated view restarts the count.
     */
    private int done;
    
    public RemapProgressDialog() {
    }

    
    public void onClick(View v) {
        if (v == cancelButton) {
            // Shows R.string.Y0 in a separate alert that stays up after this dialog closes.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getString(R.string.Y0));
            alertDialog.show();
            dismiss();
        } else if (v == startButton) {
            // Nothing selected to copy: no task runs and no callback comes.
            if (total == 0) {
                dismiss();
                return;
            }
            startButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            DictionaryTreeUtil.startDownloadAll(getActivity(), 
                new Runnable() {
                    public void run() {
                        // Runs once per finished download and closes the dialog when done
                        // reaches total.
                        if (++done >= total) {
                            // With total 3, the first two callbacks show "1 of 3" and "2 of 3";
                            // the third reaches total and closes.
                            dismiss();
                        } else {
                            messageView.setText("Remaping " + done + " of " + total);
                        }
                    }
                });
        }
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches don't close it; only the buttons or the last callback
        // do.
        setCancelable(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }
        
        // Counted before the views exist, so the start button already knows whether there is
        // anything to do.
        total = DictionaryTreeUtil.countDownloads(getActivity());
        done = 0;

        getDialog().getWindow().getAttributes().windowAnimations = R.style.a;
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.L);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View ret = inflater.inflate(R.layout.B, null, false);
        
        progressBar = (ProgressBar) ret.findViewById(R.id.P2);
        messageView = (TextView) ret.findViewById(R.id.J3);
        cancelButton = (Button) ret.findViewById(R.id.K);
        startButton = (Button) ret.findViewById(R.id.U);
        cancelButton.setOnClickListener(this);
        startButton.setOnClickListener(this);

        return ret;
    }

}
