package com.fenlerel.msdict.notifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.config.RemoteConfigValues;


import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Notification channels and the two promo notifications of the remote settings: the bulk promo on
 * the day "bulk_notification_date" (yyyy-MM-dd) names, and the personal promo
 * "personal_promo_interval" days after the first scheduling. Days are whole UTC days since the
 * epoch, as RegistrationManager.today() counts them. This class is also the receiver of the alarms
 * that scheduleNotifications sets; it posts the notification, which opens MainActivity with the
 * BULK_PROMO or PERSONAL_PROMO action.
 */
public class Notificator extends BroadcastReceiver {

    public enum ChannelType { TTT, DOWNLOAD, PROMO }

    static final String ACTION_BULK = "com.fenlerel.msdict.intent.action.BULK_PROMO";
    static final String ACTION_PERSONAL = "com.fenlerel.msdict.intent.action.PERSONAL_PROMO";
    public static final int ID_TTT = 6;
    public static final int ID_DOWNLOAD = 1001;
    private static final int ID_BULK = 2;
    private static final int ID_PERSONAL = 3;
    private static final long DAY = 86400000L;
    private static final String PREFS_NAME = "notifications";

    public static String getChannelId(ChannelType type) {
        switch (type) {
            case TTT:
                return "channel_ttt";
            case DOWNLOAD:
                return "channel_download";
            default:
                return "channel_promo";
        }
    }

    public static CharSequence getChannelName(ChannelType type) {
        switch (type) {
            case TTT:
                return "Tap to translate";
            case DOWNLOAD:
                return "Downloads";
            default:
                return "Offers";
        }
    }

    public static int getChannelImportance(ChannelType type) {
        return type == ChannelType.PROMO ? NotificationManager.IMPORTANCE_DEFAULT
                : NotificationManager.IMPORTANCE_LOW;
    }

    public static String getChannelIdForNotification(int notificationId) {
        switch (notificationId) {
            case ID_TTT:
                return getChannelId(ChannelType.TTT);
            case ID_DOWNLOAD:
                return getChannelId(ChannelType.DOWNLOAD);
            default:
                return getChannelId(ChannelType.PROMO);
        }
    }

    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            for (ChannelType type : ChannelType.values()) {
                manager.createNotificationChannel(new NotificationChannel(getChannelId(type),
                        getChannelName(type), getChannelImportance(type)));
            }
        }
    }

    /**
     * Creates the channels and sets an alarm for each promo that is still to come. An alarm for a
     * day already begun fires at once; each promo is posted once only.
     */
    public static void scheduleNotifications(Context context) {
        createChannels(context);
        SharedPreferences prefs = getPrefs(context);
        int today = today();
        if (!prefs.contains("first_day")) {
            prefs.edit().putInt("first_day", today).apply();
        }
        int bulkDay = getBulkDay();
        if (bulkDay >= today && !TextUtils.isEmpty(RemoteConfigValues.getBulkNotificationTitle())) {
            schedule(context, ACTION_BULK, ID_BULK, bulkDay);
        }
        int personalDay = getPersonalDay(context);
        if (personalDay >= today && !TextUtils.isEmpty(RemoteConfigValues.getPersonalPromoTitle())) {
            schedule(context, ACTION_PERSONAL, ID_PERSONAL, personalDay);
        }
    }

    private static void schedule(Context context, String action, int id, int day) {
        Intent intent = new Intent(action, null, context, Notificator.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, day * DAY, pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean bulk = ACTION_BULK.equals(intent.getAction());
        if (!bulk && !ACTION_PERSONAL.equals(intent.getAction())) {
            return;
        }
        int day = bulk ? getBulkDay() : getPersonalDay(context);
        SharedPreferences prefs = getPrefs(context);
        if (day != today() || prefs.getInt("posted_" + intent.getAction(), -1) == day) {
            return;
        }
        prefs.edit().putInt("posted_" + intent.getAction(), day).apply();

        createChannels(context);
        Intent open = new Intent(intent.getAction()).setClassName(context, "com.fenlerel.msdict.viewer.MainActivity");
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int id = bulk ? ID_BULK : ID_PERSONAL;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelIdForNotification(id))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(bulk ? RemoteConfigValues.getBulkNotificationTitle() : RemoteConfigValues.getPersonalPromoTitle())
                .setContentText(bulk ? RemoteConfigValues.getBulkNotificationText() : RemoteConfigValues.getPersonalPromoBody())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /** Whether the system lets the app post notifications. */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** True when the bulk promo falls on the given day. */
    public static boolean isNotificationFor(Context context, int day) {
        return getBulkDay() == day;
    }

    public static boolean isPromoDay(Context context, int day) {
        return isNotificationEnabled(context) && isNotificationFor(context, day);
    }

    /**
     * The one-time offer runs from the personal promo's day for "special_offer_interval" days.
     */
    public static boolean isOfferActive(Context context) {
        int personalDay = getPersonalDay(context);
        int today = today();
        return personalDay >= 0 && today >= personalDay
                && today < personalDay + RemoteConfigValues.getSpecialOfferInterval();
    }

    /** A discount is active on the bulk promo day or while the offer runs, if it has a value. */
    public static boolean isDiscountActive(Context context) {
        if (isPromoDay(context, today())) {
            return !TextUtils.isEmpty(RemoteConfigValues.getBulkNotificationDiscount());
        }
        return isOfferActive(context) && !TextUtils.isEmpty(RemoteConfigValues.getPersonaNotificationDiscount());
    }

    /** True while a promo notification is shown and not yet opened or dismissed. */
    public static boolean hasNotification(Context context) {
        return isShowing(context, ID_BULK) || isShowing(context, ID_PERSONAL);
    }

    /** True while the download service shows its notification. */
    public static boolean isDownloadInProgress(Context context) {
        return isShowing(context, ID_DOWNLOAD);
    }

    private static boolean isShowing(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == id) {
                return true;
            }
        }
        return false;
    }

    private static int getBulkDay() {
        String date = RemoteConfigValues.getBulkNotificationDate();
        if (TextUtils.isEmpty(date)) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return (int) (format.parse(date).getTime() / DAY);
        } catch (ParseException e) {
            return -1;
        }
    }

    /** -1 without an interval or before the first scheduling. */
    private static int getPersonalDay(Context context) {
        int interval = RemoteConfigValues.getPersonalPromoInterval();
        int firstDay = getPrefs(context).getInt("first_day", -1);
        return interval > 0 && firstDay >= 0 ? firstDay + interval : -1;
    }

    private static int today() {
        return (int) (System.currentTimeMillis() / DAY);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
