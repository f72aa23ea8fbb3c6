/*
 * Watches the clipboard while running and, for each accepted change, either shows a translation or
 * looks the copied text up, as the behaviour setting says. onStartCommand handles four intent
 * actions: start enters the foreground with a notification that carries stop and open actions,
 * stop turns the feature off and ends the service, and show and hide manage a floating bubble. The
 * bubble goes through WindowManager with layoutParams, which is built once and reused, so a
 * dragged position survives later showings. Below API 26 a translation is a bubble that a Handler
 * removes after five seconds; from 26 it opens TTTCircleActivity.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

import com.fenlerel.msdict.helpers.DisplayUtils;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

/**
 * Clipboard observer service. Starts translation service bubble.
 */
public class TTTService extends Service implements View.OnTouchListener, View.OnClickListener, ClipboardManager.OnPrimaryClipChangedListener
{
    /**
     * 42dp in pixels: the bubble's starting y from API 29, and the gap kept at both the top and
     * the bottom of the screen while dragging.
     */
    private float topMargin = DisplayUtils.dpToPx(42);
    private GestureDetector gestureDetector;
    private WindowManager windowManager;
    /**
     * -1 until the first clipboard change; after that, the time of the last accepted change.
     */
    private long lastClipTime;
    /**
     * Text of the last accepted change; the lookup and the translation intents take their text
     * from here.
     */
    private String lastText;
    private Handler handler;
    /**
     * Created together with handler on the first scheduleHide and kept, so removeCallbacks always
     * targets the same instance.
     */
    private Runnable hideRunnable;
    private ClipboardTask clipboardTask;
    /**
     * Set only after WindowManager.addView succeeds and never cleared, which is why removeOverlay
     * checks isShown first.
     */
    private View overlayView;
    /**
     * Shared by showOverlay and showTranslation and moved by handleDrag; whichever show method
     * runs first fixes the window type for both.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Bubble y and finger raw y at ACTION_DOWN; each move is measured from these.
     */
    private int dragStartY;
    private float dragStartRawY;

    /**
     * Returning null makes the service unbindable, so it runs only through started intents.
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    @Override
    public void onClick(final View view)
    {
        // From API 29 a tap opens MainActivity with the clipboard action and leaves the bubble up;
        // earlier, the stored text is looked up directly and the bubble removed.
        if (view == overlayView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.setAction("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(mainIntent);
            } else {
                openSelectedText();
                removeOverlay();
            }
        }
    }

    @Override
    public void onCreate()
    {
        lastClipTime = -1;

        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Removed again in onDestroy, so a destroyed service does not stay registered.
        clipboard.addPrimaryClipChangedListener(this);

        // Lets onTouch tell a single tap from a drag.
        gestureDetector = new GestureDetector(this, new TapGestureListener());
    }

    /**
     * Cancels the pending hide, removes the overlay and stops watching the clipboard before the
     * service goes away.
     */
    @Override
    public void onDestroy()
    {
        try {
            if (handler != null && hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
            }
        } catch (final Exception ignored) {}

        if (clipboardTask != null && !clipboardTask.isCancelled()) {
            clipboardTask.cancel(true);
        }

        removeOverlay();
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onPrimaryClipChanged()
    {
        if (MSDictApp.shouldIgnoreClipboard()) {
            return;
        }

        // ignore clipboard changes that follow the previous one within a second
        if (lastClipTime == -1) {
            lastClipTime = System.currentTimeMillis();
        } else {
            final long current = System.currentTimeMillis();
            final long delta = current - lastClipTime;
            // Ignored changes leave lastClipTime alone, so the window counts from the last
            // accepted change: changes at 0, 400 and 1200 ms accept the first and the third.
            if (delta < 1000) {
                return;
            }
            lastClipTime = current;
        }

        // Checked on each change, so turning the setting off ends the service at the next copy.
        if (!TttPrefs.isEnabled(this)) {
            stopSelf();
            return;
        }

        lastText = AppUtils.getClipboardText(this);

        if (!TextUtils.isEmpty(lastText)) {
            // From API 24 every non-empty copy is handled; below that, only while the app is not
            // in the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                handleClipText(lastText);
            } else if (!MSDictApp.isAppInForeground()) {
                handleClipText(lastText);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A sticky restart can deliver a null intent, which is ignored here.
        if (intent != null) {
            if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_START", intent.getAction())) {
                // Only API 26 and later enter the foreground on start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundNotification();
                }
            } else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_STOP", intent.getAction())) {
                TTTSettingsFragment.setTttEnabled(this, false);
                stopSelfAndForeground();
                removeOverlay();
            } else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_SHOW", intent.getAction())) {
                // Removing first detaches the previous bubble, since showOverlay always inflates
                // and adds a new view.
                removeOverlay();
                showOverlay();
            } else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_HIDE", intent.getAction())) {
                removeOverlay();
            }
        }
        return START_STICKY;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent)
    {
        // From API 29, taps go to onClick and everything else goes to handleDrag, which needs
        // ACTION_DOWN to set its start values. Earlier, any touch removes the bubble and detaches
        // this listener, and false leaves the event unconsumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (gestureDetector.onTouchEvent(motionEvent)) {
                onClick(view);
                return true;
            } else {
                return handleDrag(view, motionEvent);
            }
        } else {
            removeOverlay();
            overlayView.setOnTouchListener(null);
        }

        return false;
    }

    @Override
    public boolean stopService(final Intent name)
    {
        // Drops the foreground state and its notification before the framework call.
        stopSelfAndForeground();
        return super.stopService(name);
    }

    /**
     * The bubble window takes no key focus, may extend past the screen edges and is anchored
     * top-left. From API 29 it sits 15dp past the left edge and topMargin down, and tablets get a
     * fixed 400dp width instead of wrap-content.
     */
    private WindowManager.LayoutParams createLayoutParams(final int type)
    {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            params.x= (int) DisplayUtils.dpToPx(-15);
            params.y = (int) topMargin;
        } else {
            params.x = 0;
            params.y = 0;
        }

        if (DisplayUtils.isTabletLayout(this)) {
            params.width = (int) DisplayUtils.dpToPx(400);
        }
        return params;
    }

    /**
     * Builds this feature's channel from Notificator's settings; NotificationChannel needs API 26,
     * so this is called only from there on.
     */
    private static void createNotificationChannel(final Context context)
    {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            final String channelId = Notificator.getChannelId(Notificator.ChannelType.TTT);
            final CharSequence channelName = Notificator.getChannelName(Notificator.ChannelType.TTT);
            final int importance = Notificator.getChannelImportance(Notificator.ChannelType.TTT);
            final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private View inflateOverlayView()
    {
        return ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ttt_circle, null);
    }

    private NotificationCompat.Action createStopAction()
    {
        final Intent stopIntent = new Intent(this, TTTService.class);
        stopIntent.setAction("com.fenlerel.msdict.intent.action.TTT_STOP");
        // FLAG_CANCEL_CURRENT replaces any earlier stop intent; the target is this service, which
        // handles the stop action in onStartCommand.
        final PendingIntent piStop = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(0, getString(R.string.ttt_stop), piStop).build();
    }

    private NotificationCompat.Action createOpenAction()
    {
        final Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
        // Opens MainActivity with the same clipboard action that a bubble tap uses from API 29.
        final PendingIntent piOpen = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(0, getString(R.string.ttt_open), piOpen).build();
    }

    /**
     * Detaches the bubble only while it is on screen, printing errors rather than throwing, and
     * cancels any pending timed hide; it can be called before anything was shown.
     */
    private void removeOverlay()
    {
        if (overlayView != null) {
            if (overlayView.isShown()) {
                try {
                    windowManager.removeView(overlayView);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (handler != null && hideRunnable != null) {
            try {
                handler.removeCallbacks(hideRunnable);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handler() binds to the calling thread's looper. Removing before posting restarts the timer:
     * a second 5000 ms call made 2 seconds after the first hides at 7 seconds, not 5.
     */
    private void scheduleHide(final int time)
    {
        if (handler == null) {
            handler = new Handler();
        }

        if (hideRunnable == null) {
            hideRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    removeOverlay();
                }
            };
        }
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, time);
    }

    /**
     * Counts only a foreground instance of this class, so a started service that never entered the
     * foreground reports false.
     */
    public static boolean isServiceRunning(final Context context)
    {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TTTService.class.getName().equals(service.service.getClassName()) && service.foreground) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always looks up lastText, the last accepted clipboard text.
     */
    private void openSelectedText()
    {
        final LookupManager lookupManager = LookupManager.getInstance(this);
        lookupManager.lookupWord(this, lastText);
    }

    /**
     * Moves the bubble vertically only. Example: a down at rawY 300 with y 200, then a move to
     * rawY 250, gives y 150, clamped between topMargin and screen height minus topMargin minus
     * view height. A 2000 px screen, a topMargin of 126 and a 150 px view give a maximum of 1724.
     * Actions other than down, up and move return false.
     */
    private boolean handleDrag(final View view, final MotionEvent motionEvent)
    {
        boolean ret = true;

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = layoutParams.y;
                dragStartRawY = motionEvent.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                layoutParams.y = dragStartY + (int) (motionEvent.getRawY() - dragStartRawY);
                if (layoutParams.y < (int) topMargin) {
                    layoutParams.y = (int) topMargin;
                }

                final DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                final int maxY = dm.heightPixels - (int)topMargin - view.getHeight();

                if (layoutParams.y > maxY) {
                    layoutParams.y = maxY;
                }

                windowManager.updateViewLayout(overlayView, layoutParams);
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Inflates a fresh bubble on each call with this service as its touch listener;
     * startNewActivity false means a failed add shows nothing.
     */
    private void showOverlay()
    {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }

        if (layoutParams == null) {
            // TYPE_APPLICATION_OVERLAY exists from API 26; earlier versions draw over apps as TYPE_PHONE.
            layoutParams = createLayoutParams(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        }
        final View view = inflateOverlayView();
        view.setOnTouchListener(this);

        addOverlayView(view, layoutParams, "", false);
    }

    /**
     * Any exception here, including a background that is not an AnimationDrawable, skips the
     * remaining steps; the translation screen then opens only when startNewActivity is set.
     */
    private void addOverlayView(final View view, final WindowManager.LayoutParams params, final String text, final boolean startNewActivity)
    {
        try {
            final RelativeLayout relativeLayoutInternal = view.findViewById(R.id.translateCircle);
            final AnimationDrawable circleBg = (AnimationDrawable) relativeLayoutInternal.getBackground();
            circleBg.start();

            windowManager.addView(view, params);
            overlayView = view;

            view.setOnClickListener(this);

        } catch (final Exception ex) {
            if (startNewActivity) {
                final Intent intent = new Intent(this, TTTCircleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ttt-text", lastText);
                startActivity(intent);
            }
        }
    }

    private void showTranslation(final String text)
    {
        // Below API 26 the translation is a TYPE_TOAST bubble removed after 5000 ms, with
        // TTTCircleActivity as the fallback when it cannot be added; from 26 the activity opens
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            removeOverlay();
            if (windowManager == null) {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            }

            if (layoutParams == null) {
                layoutParams = createLayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
            }
            final View view = inflateOverlayView();
            addOverlayView(view, layoutParams, text, true);

            scheduleHide(5000);
        } else {
            final Intent intent = new Intent(this, TTTCircleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ttt-text", lastText);
            startActivity(intent);

        }
    }

    /**
     * The setting is compared with localized strings; a value matching neither does nothing.
     */
    private void handleClipText(String text)
    {
        final String TOAST = getString(R.string.ttt_toast);
        final String OPEN = getString(R.string.ttt_behaviour_open);

        final String behaviour = TttPrefs.getBehaviour(this);

        if (behaviour.equals(TOAST)) {
            showTranslation(text);
        } else if (behaviour.equals(OPEN)) {
            openSelectedText();
        }
    }

    /**
     * Posts the persistent notification with the stop and open actions. Low priority matters only
     * before API 26; from 26 the channel's importance governs.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(this);
        }

        final Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.fenlerel.msdict.intent.action.TTT");
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final String channelId = Notificator.getChannelIdForNotification(Notificator.ID_TTT);

        final NotificationCompat.Builder notificationBuilder =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder(this, channelId) : new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(getString(R.string.ttt_watching_for_copy))
                .setSmallIcon(R.drawable.status_bar_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                .setContentIntent(pendingIntent)
                .addAction(createStopAction())
                .addAction(createOpenAction())
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // The notification id passed here is the same ID_TTT used to pick the channel. From API 34 the
        // type must match the manifest's foregroundServiceType.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(Notificator.ID_TTT, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(Notificator.ID_TTT, notificationBuilder.build());
        }
    }

    /**
     * stopForeground(true) also removes the notification.
     */
    private void stopSelfAndForeground() {
        stopForeground(true);
        stopSelf();
    }

    private class ClipboardTask extends AsyncTask<Context, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(final Context... params)
        {
            return null;
        }
    }

    /**
     * Reporting single taps as handled makes gestureDetector.onTouchEvent return true for them,
     * which onTouch sends to onClick.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }
}
