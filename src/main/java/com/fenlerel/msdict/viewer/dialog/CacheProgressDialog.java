package com.fenlerel.msdict.viewer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.core.cache.query.LookupParams;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

/**
 * Runs two caching passes over the dictionary lookup URLs, one task at a time. Each completed
 * request enqueues the next URL until the last index. The first pass starts on the first resume;
 * the second starts only from the retry button.
 */
public class CacheProgressDialog extends DialogFragment implements View.OnClickListener {

    private DialogInterface.OnDismissListener dismissListener;
    private ProgressBar progressBar;
    private TextView messageView;
    private Button cancelButton;
    private Button retryButton;
    private int totalBytes;
    private Button closeButton;

    // lookup urls of the current caching pass
    private String[] urls;
    // the task last enqueued, removed from the queue on cancel
    private DictionaryTask task;
    // the dictionary open before the passes, reopened when the dialog ends
    private String openName;

    /**
     * Index into urls of the running task. Each pass resets it to 0, and it advances by one per
     * completed request.
     */
    private int currentIndex;
    /**
     * The second pass shows the sum of these two values: index 0 writes firstProgress, and any
     * other index writes secondProgress.
     */
    private int firstProgress;
    private int secondProgress;

    public CacheProgressDialog() {
    }

    /**
     * Cache type 5 pass. Resets totalBytes, which FirstCacheTask adds up from reported sizes.
     * Without dictionaries there is nothing to cache and the dialog closes.
     */
    private void startFirstCache() {
        urls = buildUrls((byte) 5);
        if (urls == null) {
            dismiss();
            return;
        }
        currentIndex = 0;
        totalBytes = 0;
        openName = LookupManager.getInstance(getActivity()).getCurrentLookup();
        enqueue(new FirstCacheTask(urls[currentIndex]));
    }

    private void enqueue(DictionaryTask downloadTask) {
        task = downloadTask;
        LookupManager.getInstance(getActivity()).enqueue(downloadTask);
    }

    /**
     * Cache type 4 pass. secondProgress starts at 1 and firstProgress at 0, so the first message
     * reads one above the first task's progress. For example, progress 10 shows "Caching 11 of
     * totalBytes". totalBytes is kept from the first pass.
     */
    private void startSecondCache() {
        urls = buildUrls((byte) 4);
        currentIndex = 0;
        firstProgress = 0;
        secondProgress = 1;
        enqueue(new SecondCacheTask(urls[currentIndex]));
    }


    /**
     * Builds "<dictionary name>?<params>" with depth -1 and the given cache type (the query
     * kind), one per dictionary. Returns null when there are no dictionaries.
     */
    private String[] buildUrls(byte cache) {
        LookupParams params = new LookupParams();
        params.setDepth((byte) -1);
        params.setMode(cache);

        String extra = params.toString();
        Dictionary[] dictionaries = LookupManager.getInstance(getActivity()).getDictionaries();
        String[] url = null;
        if (dictionaries != null && dictionaries.length > 0) {
            url = new String[dictionaries.length];
            for (int i = 0; i < dictionaries.length; i++) {
                url[i] = dictionaries[i].getName() + "?" + extra;
            }
        }
        return url;
    }

    /**
     * On the last URL, shows totalBytes scaled by 0.064 and offers retry. Otherwise it enqueues
     * the next URL. For example, totalBytes 1000 formats 64.0 into R.string.W.
     */
    private void advanceFirstCache() {
        if (currentIndex == urls.length - 1) {
            // all completed
            float progressInMB = (float) totalBytes * 0.064f;
            String message = String.format(getString(R.string.W), progressInMB);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            // Relabelled here and set back to R.string.r when retry is pressed.
            cancelButton.setText(getString(R.string.o1));

        } else {
            currentIndex++;
            enqueue(new FirstCacheTask(urls[currentIndex]));
        }
    }

    /**
     * On the last URL, swaps cancel for close and lets the dialog be cancelled again. Otherwise it
     * continues with the next URL.
     */
    private void advanceSecondCache() {
        if (currentIndex == urls.length - 1) {
            messageView.setText("Caching completed!");
            progressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            // Undoes setCancelable(false) from onCreate.
            setCancelable(true);
        } else {
            currentIndex++;
            enqueue(new SecondCacheTask(urls[currentIndex]));
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Shows a separate alert and closes this dialog. The task in the queue is taken out, so
        // no further URL is enqueued.
        if (v == cancelButton) {
            LookupManager.getInstance(getActivity()).removeRequest(task);
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getString(R.string.S0));
            alertDialog.show();
            dismiss();
        } else if (v == retryButton) {
            retryButton.setVisibility(View.GONE);
            cancelButton.setText(getString(R.string.r));
            progressBar.setVisibility(View.VISIBLE);
            startSecondCache();
        } else if (v== closeButton) {
            dismiss();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches cannot close the dialog until the second pass completes.
        setCancelable(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Without a dialog window the styling below would fail, so the fragment closes itself and
        // returns no view.
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }

        getDialog().getWindow().getAttributes().windowAnimations = R.style.a;
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.L);
        // Must come before the dialog gets its content view, which DialogFragment sets from the
        // view returned here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View ret = inflater.inflate(R.layout.A, null, false);

        progressBar = (ProgressBar) ret.findViewById(R.id.P2);
        messageView = (TextView) ret.findViewById(R.id.J3);
        cancelButton = (Button) ret.findViewById(R.id.K);
        retryButton = (Button) ret.findViewById(R.id.Z);
        closeButton = (Button) ret.findViewById(R.id.M);

        cancelButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        return ret;
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Dictionary[] dictionaries = LookupManager.getInstance(getActivity()).getDictionaries();
        for (int i = 0; i < dictionaries.length; i++) {
            if (dictionaries[i].getName().equals(openName)) {
                LookupManager.getInstance(getActivity()).lookupAt(i);
            }
        }
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * The first resume starts the first pass; returning from the background goes on with the
     * pass that runs.
     */
    public void onResume() {
        super.onResume();
        if (urls == null) {
            startFirstCache();
        }
    }

    /**
     * First-pass task. Adds each reported size to totalBytes and advances on completion.
     */
    private class FirstCacheTask extends DictionaryTask {

        public FirstCacheTask(String url) {
            super(url);
        }

        @Override
        protected Context getContext() {
            return CacheProgressDialog.this.getContext();
        }

        @Override
        public void onTotal(long size, long total) {
            super.onTotal(size, total);
            // Narrowed to int, so sizes above Integer.MAX_VALUE wrap.
            totalBytes += (int) size;
        }

        @Override
        public void onComplete() {
            super.onComplete();
            // the fragment may no longer be attached when the request finishes
            if (isAdded()) {
                advanceFirstCache();
            }
        }
    }

    /**
     * Second-pass task. Tracks per-URL progress instead of sizes.
     */
    private class SecondCacheTask extends DictionaryTask {

        public SecondCacheTask(String url) {
            super(url);
        }

        @Override
        protected Context getContext() {
            return CacheProgressDialog.this.getContext();
        }

        @Override
        public void onTotal(long size, long total) {
            super.onTotal(size, total);
        }

        @Override
        public void onComplete() {
            super.onComplete();
            // the fragment may no longer be attached when the request finishes
            if (isAdded()) {
                advanceSecondCache();
            }
        }

        @Override
        public void onPosition(int progress) {
            super.onPosition(progress);
            // With more than two URLs, every index past 0 overwrites the same secondProgress slot.
            if (currentIndex == 0) {
                firstProgress = progress;
            } else {
                secondProgress = progress;
            }
            progress = firstProgress + secondProgress;
            messageView.setText("Caching " + progress + " of " + totalBytes);
        }
    }
}
