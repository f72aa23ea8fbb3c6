/*
 * Drives Notificator under Robolectric, with remote config values written straight into
 * FirebaseRemoteConfig's defaults map. The bulk promo test schedules the alarm, takes its
 * PendingIntent, and hands the saved intent to onReceive itself, as the alarm would. The other
 * tests check the notification channels and the dates of the personal offer. clearRemote empties
 * the map after each test, so values set in one test do not reach the next.
 */
package com.fenlerel.msdict.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Sets a value as the remote config would deliver it (the stand-in has no server). */
    @SuppressWarnings("unchecked")
    private static void setRemote(String key, String value) throws Exception {
        // The field is private, so reflection with setAccessible is needed to reach the map.
        Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        defaults.setAccessible(true);
        ((Map<String, String>) defaults.get(FirebaseRemoteConfig.getInstance())).put(key, value);
    }

    @After
    public void clearRemote() throws Exception {
        Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        defaults.setAccessible(true);
        ((Map<?, ?>) defaults.get(FirebaseRemoteConfig.getInstance())).clear();
    }

    private static String today() {
        // The date is formatted in UTC, the same calendar that the epoch-day arithmetic below
        // uses.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    @Test
    public void theBulkPromoIsScheduledAndPostedOnTheOffersChannel() throws Exception {
        setRemote("bulk_notification_date", today());
        setRemote("bulk_notification_title", "Half price");
        setRemote("bulk_notification_text", "Today only");

        Notificator.scheduleNotifications(app);
        // Robolectric records scheduled alarms, so the alarm just set can be read back without
        // waiting for it to fire.
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull(alarm);
        PendingIntent operation = alarm.operation;
        // The alarm's PendingIntent must have been created immutable.
        assertTrue(Shadows.shadowOf(operation).isImmutable());

        new Notificator().onReceive(app, Shadows.shadowOf(operation).getSavedIntent());
        // The promo notification is posted under id 2.
        Notification posted = Shadows.shadowOf(manager).getNotification(2);
        assertEquals("channel_promo", posted.getChannelId());
        assertEquals("com.fenlerel.msdict.intent.action.BULK_PROMO",
                Shadows.shadowOf(posted.contentIntent).getSavedIntent().getAction());
        assertTrue(Notificator.hasNotification(app));
        // System.currentTimeMillis() / 86400000 is the number of whole UTC days since the epoch,
        // the day unit isPromoDay takes.
        assertTrue(Notificator.isPromoDay(app, (int) (System.currentTimeMillis() / 86400000L)));

        // A second alarm on the same day posts nothing new.
        manager.cancelAll();
        new Notificator().onReceive(app, Shadows.shadowOf(operation).getSavedIntent());
        assertFalse(Notificator.hasNotification(app));
    }

    @Test
    public void everyChannelExistsOnceNotificationsAreScheduled() {
        Notificator.scheduleNotifications(app);
        assertNotNull(manager.getNotificationChannel("channel_download"));
        // Scheduling must register the channel that notification id 6 maps to, as well as the
        // download channel used by id 1001.
        assertNotNull(manager.getNotificationChannel(Notificator.getChannelIdForNotification(6)));
        assertEquals("channel_download", Notificator.getChannelIdForNotification(1001));
        // No download is running in a fresh app.
        assertFalse(Notificator.isDownloadInProgress(app));
    }

    @Test
    public void theOfferRunsForItsIntervalFromThePersonalPromoDay() throws Exception {
        setRemote("personal_promo_interval", "14");
        setRemote("special_offer_interval", "7");
        // Uses the same epoch-day unit as first_day in the "notifications" preferences.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        // With a personal promo interval of 14 and an offer interval of 7, the offer covers days
        // 14 to 20 after first_day. So 14 days ago is active, 21 days is already past the end, and
        // 13 days is one day too early.
        app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putInt("first_day", today - 14).commit();
        assertTrue(Notificator.isOfferActive(app));
        app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putInt("first_day", today - 21).commit();
        assertFalse(Notificator.isOfferActive(app));
        app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putInt("first_day", today - 13).commit();
        assertFalse(Notificator.isOfferActive(app));
    }
}
