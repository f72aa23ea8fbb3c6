/*
 * Hosts a card-payment web page in a WebView and turns the page's behaviour into an activity
 * result for the caller. onCreate builds the payment URL from product details, registration id and
 * a stored nonce, loads it, and starts a watchdog thread that reports a stall as a load error.
 * PayWebViewClient and ProgressChromeClient funnel page events into onLoadError and
 * handleResultUrl. handleResultUrl reads an action from each finished page's URL fragment to
 * recolour the bars, track a CVV dialog, store a nonce or finish with the purchase outcome. The
 * flags colorsApplied and cvvDialogShown, set from those fragments, change how later errors and
 * the back button are handled.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.config.SettingsFacade;
import com.fenlerel.billing.BillingCheck;
import com.fenlerel.billing.SkuDetails;
import com.fenlerel.msdict.helpers.NetworkUtils;
import com.fenlerel.msdict.helpers.UrlBuilder;
import com.fenlerel.msdict.registration.RegistrationManager;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class PayWithCardWebActivity extends ComponentBase {

    private Toolbar toolbar;
    private WebView webView;
    protected ProgressBar progressBar;
    protected TextView errorText;
    /**
     * Background timer started at the end of onCreate; it is stopped once loading reaches 100
     * percent, on any load error and in onDestroy.
     */
    private TimeoutWatchdog watchdog;

    /**
     * URL of the load that failed while offline; handleResultUrl keeps the error text visible when
     * that same URL later finishes, then clears this field.
     */
    protected String failedUrl;
    /**
     * Rebuilt in onCreate after the first load so that retryLoad can reload the payment page even
     * when the state was restored from a bundle.
     */
    private String initialUrl;
    private boolean timedOut;
    private boolean paymentError;
    private boolean timeoutError;
    /**
     * Set once the page sends the "colors" action; after that onLoadError neither shows the
     * offline message nor finishes the activity.
     */
    private boolean colorsApplied;
    /**
     * True while the page reports a CVV dialog; the back button then steps back in the WebView
     * instead of cancelling, and each finished page clears it.
     */
    private boolean cvvDialogShown;
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Polls every 2 seconds and, once more than timeoutMillis has passed since lastActivityTime,
     * posts a timeout error to the UI thread.
     */
    private class TimeoutWatchdog extends Thread {
        private volatile boolean stopped = false;
        /**
         * Zero means the timer is disarmed; run sets it to the start time, and nothing but that
         * one assignment arms it.
         */
        private volatile long lastActivityTime;

        private int timeoutMillis = SettingsFacade.getWebCheckoutTimeout();

        private void resetTimestamp() {
            // Disarming after a timeout keeps the loop from posting the error again every 2
            // seconds.
            lastActivityTime = 0;
        }

        /**
         * Does nothing once the activity is finishing, so a late timeout cannot start a second
         * finish.
         */
        private void notifyTimeout() {
            if (isFinishing())
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetTimestamp();
                    // -100 reports a timeout
                    onLoadError(-100, null, null);
                }
            });
        }

        /**
         * Only sets the flag; the loop notices it at its next check, which can be up to 2 seconds
         * later if the thread is asleep.
         */
        private void requestStop() {
            stopped = true;
        }

        /**
         * Swallows anything the base interrupt throws so that onDestroy can always finish tearing
         * down.
         */
        @Override
        public void interrupt() {
            try {
                super.interrupt();
            } catch (Throwable th) {
            }
        }

        /**
         * Example: with a timeout of 30000 ms the check that first sees more than 30000 ms elapsed
         * posts the error, so it fires between 30 and 32 seconds after start. An interrupt during
         * sleep is caught and the loop re-tests its flags.
         */
        @Override
        public void run() {
            lastActivityTime = System.currentTimeMillis();
            while (!stopped && !isInterrupted()) {
                try {
                    if (lastActivityTime != 0) {
                        if (System.currentTimeMillis() - lastActivityTime > timeoutMillis)
                            notifyTimeout();
                    }
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Passed back to the caller as the "INAPP_PURCHASE_DATA" extra on a successful result.
     */
    public static class PurchaseData implements Serializable {
        public String transactionId;
    }

    /**
     * Returns null when the fragment has no "transactionId" parameter; handleResultUrl then
     * finishes with response code 6 instead of 0.
     */
    private PurchaseData buildPurchaseData(Uri uri, String url) {
        if (uri == null)
            return null;

        String transId = uri.getQueryParameter("transactionId");
        String purchaseTimeString = uri.getQueryParameter("createTime");
        if (transId == null)
            return null;

        PurchaseData data = new PurchaseData();

        parseDate(purchaseTimeString);

        data.transactionId = transId;
        Uri resultUrl = null;
        try {
            resultUrl = Uri.parse(url);
        } catch (Throwable th) {
        }
        if (resultUrl != null)
            resultUrl.getQueryParameter("inapp");

        return data;
    }

    /**
     * Null input gives null, while text not matching "yyyy-MM-dd HH:mm:ss" gives the current time
     * instead of an error.
     */
    private Date parseDate(String date) {
        if (date == null)
            return null;

        try {
            return dateFormat.parse(date);
        } catch (Throwable th) {
            return new Date();
        }
    }

    /**
     * Routes WebView callbacks into the activity: both URL-override variants go through
     * onUrlLoading, every error variant through onLoadError, and finished pages through
     * handleResultUrl.
     */
    private class PayWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // onUrlLoading always returns false, so the WebView goes on to load the URL itself.
            boolean consumed = PayWithCardWebActivity.this.onUrlLoading(view, url);
            if (!consumed)
                consumed = super.shouldOverrideUrlLoading(view, url);
            return consumed;
        }

        @Override
        public void onPageStarted(WebView view,
                                  String url,
                                  Bitmap favicon) {

            PayWithCardWebActivity.this.onLoadStarted();
            hideErrorText(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean consumed = PayWithCardWebActivity.this.onUrlLoading(view, request.getUrl().toString());
            if (!consumed)
                consumed = super.shouldOverrideUrlLoading(view, request);
            return consumed;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            PayWithCardWebActivity.this.onLoadError(errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            handleResultUrl(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String url = null;
            if (request != null && request.getUrl() != null)
                url = request.getUrl().toString();

            // A missing error object is reported as code -1 with no description.
            PayWithCardWebActivity.this.onLoadError(
                    error != null ? error.getErrorCode() : -1,
                    error != null ? error.getDescription().toString() : null,
                    url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Without a response the status stays -1 and the message null.
            int status = -1;
            String message = null;
            if (response != null) {
                status = response.getStatusCode();
                message = response.getReasonPhrase();
            }

            String url = null;
            // A null request or URL leaves url null rather than aborting the error report.
            try {
                url = request.getUrl().toString();
            } catch (Exception ex) {
            }

            PayWithCardWebActivity.this.onLoadError(status, message, url);
            super.onReceivedHttpError(view, request, response);
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler,
                                       SslError error) {
            // -11 marks SSL failures; the superclass call leaves the decision on the connection to
            // the default WebViewClient handling.
            PayWithCardWebActivity.this.onLoadError(-11, "SSL error", error.getUrl());
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Installed only when the "show_progress_bar" extra is true.
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Reaching 100 also stops the watchdog, so a page that loads fully never times out
            // afterwards.
            if (newProgress < 100) {
                PayWithCardWebActivity.this.showProgressBar();
                PayWithCardWebActivity.this.onProgressStarted();
            } else {
                PayWithCardWebActivity.this.hideProgressBar();
                PayWithCardWebActivity.this.cancelWatchdog();
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
           // Returning true marks page console messages as handled so they are not passed to the
           // default logging.
           return true;
        }
    }

    private void clearWebView() {
        if(webView == null)
            return;

        // Older platforms below API 18 use clearView; newer ones load "about:blank", which
        // handleResultUrl ignores when that page finishes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            webView.clearView();
        else {
            webView.loadUrl("about:blank");
        }
    }

    /**
     * Only acts before the page has sent its "colors" action. Offline, it shows a tappable
     * no-internet message and blanks the page for a retry; online, any error, including a -100
     * timeout, ends the activity with response code 50.
     */
    public void onLoadError(int errorCode, String description, String failedUrl) {
        if(watchdog != null)
            watchdog.requestStop();

        if (!colorsApplied && !NetworkUtils.isOnline(PayWithCardWebActivity.this)) {
            String errorMsg = getResources().getString(R.string.no_internet_connection);

            if (errorText != null) {
                errorText.setText(errorMsg);
                errorText.setVisibility(View.VISIBLE);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // The parameter shadows the field, so the explicit this is what stores the URL.
            this.failedUrl = failedUrl;

            clearWebView();
        } else if (!colorsApplied) {
            // -100 is the watchdog's timeout code
            if (errorCode == -100 && !timedOut)
                timedOut = true;

            finishWithError();
        }
    }

    /**
     * The result code is RESULT_OK even for errors; callers read the real outcome from the
     * "RESPONSE_CODE" extra.
     */
    private void finishWithError() {
        Intent intent = new Intent();
        intent.putExtra("RESPONSE_CODE", 50 /*ERROR*/);
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void cancelWatchdog() {
        if(watchdog != null)
            watchdog.requestStop();
    }

    protected void onProgressStarted() {
    }

    public void onLoadStarted() {
    }

    /**
     * Reads the nonce saved by a "request" action and URL-encodes it, e.g. "a b" becomes
     * "&nonce=a+b". A missing nonce or a failed encoding yields an empty string, so no parameter
     * is added.
     */
    private String buildNonceParam() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String nonce = prefs.getString("nonce", "");

        if (!TextUtils.isEmpty(nonce)) {
            String rawNonce = nonce;
            nonce = "";
            try {
                //the nonce is URL-encoded
                nonce = URLEncoder.encode(rawNonce, "UTF-8");
            } catch (Throwable th) {
            }
        }

        if (!TextUtils.isEmpty(nonce))
            return "&nonce=" + nonce;
        else
            return nonce;
    }

    /**
     * Concatenates the query in a fixed order starting with "?amount=". Without product details
     * the amount, currency and inapp values are left empty.
     */
    private String buildPaymentUrl() {
        String baseUrl = getString(R.string.pay_with_card_url);
        String currencyParam, priceParam;
        priceParam = "?amount=";
        currencyParam = "&currency=";
        SkuDetails details = BillingCheck.getProductDetails();
        if (details != null) {
            //the price is in micro units
            priceParam = "?amount=" + details.getPriceAmountMicros() / 1000_000f;
            currencyParam = "&currency=" + details.getPriceCurrencyCode();
        }

        String langParam = "&lang=en";

        // Starting the registration manager first lets getInstance return the instance whose
        // server id goes into the "id" parameter.
        RegistrationManager.start(this);
        String idParam = "&id=" + RegistrationManager.getInstance().getServerId();

        String nonceParam = buildNonceParam();
        String inappParam = "&inapp=" + (details != null ? details.getProductId() : "");

        // Spaces are stripped from the app name, e.g. "My App" becomes "MyApp", so the name
        // parameter carries no raw spaces.
        String name = UrlBuilder.getAppName(this).replace(" ", "");
        String nameParam = "&name=" + name;

        return baseUrl + priceParam + currencyParam + langParam + idParam + nonceParam + inappParam + nameParam;
    }

    protected boolean allowZoom() {
        return true;
    }

    protected void loadPaymentPage() {
        String urlToLoad = buildPaymentUrl();
        // A non-empty URL is loaded; otherwise the "html_to_load" extra, if present, is shown
        // directly.
        if (!TextUtils.isEmpty(urlToLoad))
            onUrlResolved(urlToLoad);
        else {
            String html = getIntent().getStringExtra("html_to_load");
            if (!TextUtils.isEmpty(html))
                webView.loadData(html, "text/html", "UTF-8");
        }
    }

    public void onUrlResolved(String url) {
        // Skipped after onDestroy has nulled the WebView or once the activity is finishing; load
        // exceptions are swallowed.
        if (webView != null && !isFinishing()) {
            try {
                webView.loadUrl(url);
            } catch (Throwable th) {
            }
        }
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled because the payment page drives the flow through its own scripts
        // and URL fragments.
        settings.setJavaScriptEnabled(true);

        if (allowZoom()) {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            // Pinch zoom stays active while the on-screen zoom buttons are hidden.
            settings.setDisplayZoomControls(false);
        }

        webView.setWebViewClient(new PayWebViewClient());

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        if (shouldShowProgressBar()) {
            showProgressBar();
            webView.setWebChromeClient(new ProgressChromeClient());
        }
    }

    protected boolean shouldShowProgressBar() {
        return getIntent().getBooleanExtra("show_progress_bar", false);
    }

    /**
     * Makes the WebView visible on the first navigation and never blocks a URL.
     */
    public boolean onUrlLoading(WebView view, String url) {
        webView.setVisibility(View.VISIBLE);
        //returning false means the URL is still loaded
        return false;
    }

    /**
     * Returns whether the visibility actually changed.
     */
    private boolean hideProgressBar() {
        if (progressBar != null && progressBar.getVisibility()
                != View.GONE) {
            progressBar.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private boolean showProgressBar() {
        // Also gated on the "show_progress_bar" extra, so the bar never appears when the caller
        // did not ask for it.
        if (shouldShowProgressBar() && progressBar != null
                && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // During a CVV dialog, back navigates the WebView; if it cannot go back, the press is
        // ignored rather than cancelling.
        if(cvvDialogShown) {
            if(webView != null && webView.canGoBack())
                webView.goBack();
        } else {
            Intent intent = new Intent();
            // Code 1 tells the caller the user cancelled.
            intent.putExtra("RESPONSE_CODE", 1 /*RESULT_USER_CANCELED*/);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void setNavigationIconColor(int color) {
        Drawable drawable = toolbar.getNavigationIcon();
        if (drawable != null)
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void setToolbarColor(int color) {
        toolbar.setTitleTextColor(color);
        setNavigationIconColor(color);
    }

    private void setNavigationBarColor(int color) {
        Window window = getWindow();
        if (window != null)
            window.setNavigationBarColor(color);
    }

    private void setStatusBarColor(int color) {
        Window window = getWindow();
        if (window != null)
            window.setStatusBarColor(color);
    }

    /**
     * Called before super.onCreate; drawing system bar backgrounds is what allows
     * setStatusBarColor and setNavigationBarColor to take effect.
     */
    private void setupWindowFlags() {
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    public void handleResultUrl(String url) {
        if (isFinishing())
            return;

        // Skips the blank page that clearWebView loads after an offline error.
        if("about:blank".equals(url))
            return;

        // Offline, nothing is handled, so the no-internet message stays visible.
        if(!NetworkUtils.isOnline(PayWithCardWebActivity.this)){
            return;
        }

        if(progressBar != null)
            hideProgressBar();

        if (failedUrl == null || !failedUrl.equals(url)) {
            if (errorText != null)
                errorText.setVisibility(View.GONE);
        }

        failedUrl = null;
        // Any finished page closes the CVV state unless its fragment reopens it below.
        cvvDialogShown = false;

        if (!timedOut)
            timedOut = true;

        URL urlS = null;
        try {
            urlS = new URL(url);
        } catch (Throwable th) {
        }

        // URLs that java.net.URL cannot parse carry no action.
        if (urlS == null)
            return;

        String fragment = urlS.getRef();
        Uri fragmentData = null;
        try {
            fragmentData = Uri.parse(fragment);
        } catch (Throwable th) {
        }

        // With no usable fragment the method ends here and the page is treated as a plain
        // navigation.
        if (fragmentData == null)
            return;

        String actionName = fragmentData.getHost();
        if ("colors".equals(actionName)) {
            colorsApplied = true;
            String superStatusTextColor = fragmentData.getQueryParameter("statusBar");
            String toolbarTextColor = fragmentData.getQueryParameter("toolbarTextColor");
            applyColors(superStatusTextColor, toolbarTextColor);
        } else if ("dialog".equals(actionName)) {
            String type = fragmentData.getQueryParameter("type");
            if("cvv".equals(type)) {
                // Grey tint on the back arrow while the CVV dialog is open.
                setNavigationIconColor(0xFF808080);
                cvvDialogShown = true;
            }
        } else if ("request".equals(actionName)) {
            //if this is a request message, we are only interested in the nonce
            String nonce = fragmentData.getQueryParameter("nonce");
            if (nonce != null && !nonce.isEmpty()) {
                // Saved for buildNonceParam to add to the next payment URL built.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PayWithCardWebActivity.this).edit();
                editor.putString("nonce", nonce);
                editor.apply();
            }
        } else if ("result".equals(actionName)) {
            //test for errors
            if (hasErrorParam(fragmentData))
                return;

            PurchaseData purchaseData = buildPurchaseData(fragmentData, url);
            if (purchaseData != null) {
                Intent intentResult = new Intent();
                // Code 0 plus the transaction id is the success result.
                intentResult.putExtra("RESPONSE_CODE", 0 /*RESULT_OK*/);
                intentResult.putExtra("INAPP_PURCHASE_DATA", purchaseData);
                setResult(RESULT_OK, intentResult);
                finish();
            } else {
                if (!paymentError)
                    paymentError = true;

                Intent intent = new Intent();
                // Code 6 is returned when a result arrives without a transaction id.
                intent.putExtra("RESPONSE_CODE", 6);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * @param fragmentData a set of "key=value" parameters
     * @return true if there was an error, false if not
     */
    private boolean hasErrorParam(Uri fragmentData) {
        // Any non-empty "error" value counts as an error; "payment" and "client" also set
        // paymentError, and "timeout" sets timeoutError.
        if (fragmentData == null)
            return false;

        String errorV = fragmentData.getQueryParameter("error");
        if ("payment".equals(errorV) || "client".equals(errorV)) {
            if (!paymentError)
                paymentError = true;

            return true;
        } else if ("timeout".equals(errorV)) {
            if (!timeoutError)
                timeoutError = true;

            return true;
        }

        if (errorV != null && !errorV.isEmpty())
            return true;

        return false;
    }

    public boolean hasColorTheme() {
        // Resource flag choosing between portrait lock and coloured system bars.
        return getResources().getBoolean(R.bool.has_color_theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setupWindowFlags();

        super.onCreate(savedInstanceState);

        if (!hasColorTheme()) {
            // Without a colour theme the screen is locked to sensor portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_pay_with_card);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        webView = (WebView) findViewById(R.id.web_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        errorText = (TextView) findViewById(R.id.error_text);

        setupWebView();

        // Tapping the error text reloads the initial payment URL.
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad();
            }
        });

        getIntent().getBooleanExtra("show_error_on_warning", false);

        // On recreation the WebView restores its own history instead of loading afresh, so a
        // half-finished payment is not restarted.
        if (savedInstanceState == null)
            loadPaymentPage();
        else
            webView.restoreState(savedInstanceState);

        initialUrl = buildPaymentUrl();

        timedOut = false;
        paymentError = timeoutError = false;

        setupToolbar();

        // Started only after the first load has begun; it times out from this moment, not from the
        // load itself.
        watchdog = new TimeoutWatchdog();
        watchdog.start();
    }

    private void setupToolbar() {
        // Fixed 56dp toolbar height, converted to pixels.
        int defaultHeight = (int) com.fenlerel.msdict.helpers.DisplayUtils.dpToPx(56f);
        toolbar.setMinimumHeight(defaultHeight);
        toolbar.getLayoutParams().height = defaultHeight;
        toolbar.requestLayout();
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        // Anchor 0 clears the rule placing the web view below the toolbar, so the page fills the
        // screen under the transparent toolbar.
        params.addRule(RelativeLayout.BELOW, 0);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.toolbar_icon), PorterDuff.Mode.MULTIPLY);
        // A tap anywhere on the toolbar acts as the back button.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Bar colouring is wrapped so that a failure here cannot break activity creation.
        try {
            if (hasColorTheme()) {
                setStatusBarColor(getResources().getColor(R.color.status_bar));
                setNavigationBarColor(getResources().getColor(android.R.color.black));
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and nulled first, so later onUrlResolved and clearWebView calls
        // return without doing anything.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        if(watchdog != null) {
            // Setting the flag and interrupting wakes the thread from sleep so it exits promptly.
            watchdog.requestStop();
            watchdog.interrupt();
            watchdog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        webView.onResume();

        // Returning to the activity while the offline message shows retries automatically.
        if (errorText.getVisibility() == View.VISIBLE)
            retryLoad();

        super.onResume();
    }

    protected void retryLoad() {
        errorText.setVisibility(View.GONE);

        showProgressBar();
        // Always reloads initialUrl, not failedUrl, restarting the payment page.
        webView.loadUrl(initialUrl);
    }

    public void hideErrorText(String url) {
        if (errorText != null)
            errorText.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * Values are hex RGB, e.g. "1a2b3c" becomes 0xFF1A2B3C after forcing full alpha. Text that
     * fails to parse, including hex above 7fffffff such as "ff1a2b3c", or text equal to -1, leaves
     * that colour unchanged.
     */
    private void applyColors(String superStatusTextColor,
                             String toolbarTextColor) {
        if (!TextUtils.isEmpty(superStatusTextColor)) {
            int statusTextColor = -1;
            try {
                statusTextColor = Integer.valueOf(superStatusTextColor, 16);
            } catch (Exception ex) {
            }

            if (statusTextColor != -1) {
                statusTextColor |= 0xFF000000;//force an opaque color
                setStatusBarColor(statusTextColor);
            }
        }

        if (!TextUtils.isEmpty(toolbarTextColor)) {
            int toolbarTxtColor = -1;
            try {
                toolbarTxtColor = Integer.valueOf(toolbarTextColor, 16);
            } catch (Exception ex) {
            }

            if (toolbarTxtColor != -1) {
                toolbarTxtColor |= 0xFF000000;//force an opaque color
                setToolbarColor(toolbarTxtColor);
            }
        }
    }
}
