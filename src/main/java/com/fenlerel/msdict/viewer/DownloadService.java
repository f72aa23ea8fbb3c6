/*
 * Runs a service that downloads the dictionary databases one at a time, driven by the action
 * intents that onStartCommand dispatches, and shows their progress in one notification. A single
 * DatabaseDownloader does the transfers, and its listener posts small Runnables through a
 * main-looper Handler, so every notification and state change happens on the main thread. Each
 * finished .part file is renamed into place. downloadNextDatabase then recounts the catalog and
 * either starts the next missing dictionary or posts the completion notice and stops the service.
 * Two AsyncTasks report the bytes still to fetch and whether the server has newer copies, both
 * through local broadcasts, and the static downloading flag is read elsewhere through
 * isDownloading.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.msdict.cache.store.FileSystemCache;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.catalog.DatabaseDownloader;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.TimeZone;

public class DownloadService extends Service
{
    /**
     * Created by downloadNextDatabase when it first finds a missing dictionary, then reused for
     * each later one; it stays null until then, which is why pause, stop and restart check it
     * first.
     */
    DatabaseDownloader downloader;
    /**
     * Built once with the custom progress layout in onStartCommand, and replaced by showError or
     * by the completion notice; the other updates change its contentView and repost it under
     * Notificator.ID_DOWNLOAD.
     */
    Notification ongoingNotification;
    /**
     * Starts at -1, so the first updateProgress call with a non-negative value always repaints the
     * bar.
     */
    long lastProgress = -1;
    /**
     * These two are recomputed from the catalog by downloadNextDatabase on each call, and
     * updateProgress reads them to scale the bar.
     */
    int totalDatabases;
    int completedDatabases;
    /**
     * Static, so its value outlives the service instance and can be read through isDownloading;
     * downloadNextDatabase sets it when a file starts, and pause, stop, error and completion clear
     * it.
     */
    static boolean downloading;

    /**
     * Posted when the downloader reports onStopped; it puts the buttons back into the resume
     * state.
     */
    class ShowResumeRunnable implements Runnable
    {
        @Override
        public void run()
        {
            showResumeState();
        }
    }

    /**
     * Posted on onFileDone; it hands the finished .part file to onFileDownloaded.
     */
    class FileDoneRunnable implements Runnable
    {
        File file;

        FileDoneRunnable(File f)
        {
            file = f;
        }

        @Override
        public void run()
        {
            onFileDownloaded(file);
        }
    }

    /**
     * Posted on onError; showError then replaces the notification and stops the service.
     */
    class ErrorRunnable implements Runnable
    {
        Throwable error;

        ErrorRunnable(Throwable t)
        {
            error = t;
        }

        @Override
        public void run()
        {
            showError(error);
        }
    }

    /**
     * Holds one onProgress report. The listener receives (totalBytes, bytesDone), but this
     * constructor takes them the other way round, and the call site swaps them to match.
     */
    class ProgressRunnable implements Runnable
    {
        long bytesDone;
        long totalBytes;

        ProgressRunnable(long bytesDone, long totalBytes)
        {
            this.bytesDone = bytesDone;
            this.totalBytes = totalBytes;
        }

        @Override
        public void run()
        {
            updateProgress(bytesDone,	totalBytes);
        }
    }

    /**
     * A started service only; returning null means no client can bind to it.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Builds the notification on the first command this instance receives, runs the action, and
     * then either posts the notification or makes it the foreground one. SuppressLint covers the
     * channel-id builder, which the ternary only uses from API 26.
     */
    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (ongoingNotification == null)
        {
            // The channels must exist before anything is posted on API 26 and later, because the
            // builder below names channel_download.
            Notificator.createChannels(this);
            NotificationCompat.Builder builder =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? new NotificationCompat.Builder(this, "channel_download")
                            : new NotificationCompat.Builder(this);
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCustomContentView(new RemoteViews(getPackageName(), R.layout.C))
					.setContentIntent(createContentIntent());

            ongoingNotification = builder. build();

            Resources res = getResources();
            CharSequence contentTitle = res.getString(R.string.e);
            // R.string.t1 is a format string that gets the title inserted into it.
            CharSequence contentText = res.getString(R.string.t1, contentTitle);

			ongoingNotification.contentView.setTextViewText(R.id.y0, contentText);
            // The text colour of the custom layout is set by hand: opaque white for the dark
            // theme, opaque black otherwise.
            ongoingNotification.contentView.setTextColor(R.id.y0, ComponentBase.isDarkTheme(this) ? 0xFFFFFFFF : 0xFF000000);

            // Max 1 and progress 0 give an empty bar; updateProgress later rescales it to 100 per
            // database.
            ongoingNotification.contentView.setProgressBar(R.id.O2, 1, 0, false);
			// The E button sends RESTART, which cancels the current transfer and starts again from
			// the catalog.
			PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, new Intent("com.fenlerel.msdict.RESTART", null, this, DownloadService.class), PendingIntent.FLAG_IMMUTABLE);
            ongoingNotification.contentView.setOnClickPendingIntent(R.id.E, servicePendingIntent);
        }

        // Requires a non-null intent with an action, and unknown actions throw. Every branch
        // returns START_NOT_STICKY, so the system does not restart the service with a null intent.
        // START, PAUSE and RESUME post the notification below; a running download keeps the
        // service in the foreground.
        if (intent.getAction().equals("com.fenlerel.msdict.PAUSE"))
        {
            // Pausing clears downloading, so below the notification is only reposted and does not
            // become a foreground one.
            pauseDownload();
        }
        else if (intent.getAction().equals("com.fenlerel.msdict.START"))
        {
            // STOP, RESTART and UPDATE return without reposting.
            startDownload();
        }
        else if (intent.getAction().equals("com.fenlerel.msdict.RESUME"))
        {
            // If resume started a file, downloading is now true, and the notification becomes the
            // foreground one below.
            resumeDownload();
        }
        else if (intent.getAction().equals("com.fenlerel.msdict.STOP"))
        {
            stopDownload();
            return START_NOT_STICKY;
        }
        else if (intent.getAction().equals("com.fenlerel.msdict.RESTART"))
        {
            restartDownload();
            return START_NOT_STICKY;
        }
        else if (intent.getAction().equals("com.fenlerel.msdict.UPDATE"))
        {
            checkForUpdates();
            return START_NOT_STICKY;
        }
        else
        {
            throw new RuntimeException("Unexpected intent:" + intent.toString());
        }

        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // startForeground is called only while a transfer runs. Otherwise the same id is just
        // updated, for example after PAUSE, or after START, which only launches the size check.
        if (downloading)
        {
            startForeground(Notificator.ID_DOWNLOAD, ongoingNotification);
        }
        else
        {
            notificationManager.notify(Notificator.ID_DOWNLOAD, ongoingNotification);
        }

        return START_NOT_STICKY;
    }



    /**
     * Switches the D button to the RESUME action with icon o and then pauses the downloader. The
     * change appears when onStartCommand calls notify after this returns. If the downloader then
     * reports onStopped, showResumeState applies the same state again.
     */
    private void pauseDownload()
    {
        Intent intent = new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class);

        // Request code 0 is also used for the PAUSE and RESTART intents; they remain separate
        // PendingIntents because their actions differ.
        PendingIntent servicePendingIntent = PendingIntent.getService(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        ongoingNotification.contentView.setOnClickPendingIntent(R.id.D, servicePendingIntent);
        ongoingNotification.contentView.setImageViewResource(R.id.D, R.drawable.o);

        if (downloader != null)
        {
            downloader.pause();
        }

        downloading = false;
    }

    /**
     * Cancels the current transfer, then resumeDownload picks the first dictionary still missing,
     * which can be the same one again.
     */
    private void restartDownload()
    {
        if (downloader != null)
        {
            downloader.cancel();
        }

        resumeDownload();
    }

    /**
     * The button is switched to PAUSE only after downloadNextDatabase returns; if that throws, the
     * error notification is shown instead. With nothing left to fetch the completion notification
     * has no button, so nothing is switched.
     */
    private void resumeDownload()
    {
        try
        {
            downloadNextDatabase();
            if (!downloading)
            {
                return;
            }

            Intent intent = new Intent("com.fenlerel.msdict.PAUSE", null, this, DownloadService.class);

            PendingIntent servicePendingIntent = PendingIntent.getService(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE);

            ongoingNotification.contentView.setOnClickPendingIntent(R.id.D, servicePendingIntent);
            ongoingNotification.contentView.setImageViewResource(R.id.D, R.drawable.p);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showError(e);
        }
    }

    /**
     * Does not fetch any database; downloadNextDatabase is reached through RESUME, RESTART or a
     * finished file. A failure is only printed, and onStartCommand still posts the notification.
     */
    private void startDownload()
    {
        try
        {
            checkDatabases();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the notification and leaves the foreground; the service itself is not stopped here.
     */
    private void stopDownload()
    {
        if (downloader != null)
        {
            downloader.cancel();
        }
        // true removes the foreground notification; the explicit cancel below also covers a
        // notification that was only posted with notify.
        stopForeground(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Notificator.ID_DOWNLOAD);

        downloading = false;
    }

    /**
     * The two null params are never read by doInBackground.
     */
    private void checkForUpdates()
    {
        Void[] params = { null, null };
        new UpdateCheckTask().execute(params);
    }

    /**
     * In the background, fetches each dictionary's server timestamp. Then, on the main thread,
     * compares each one with the modification time of the local cache directory and sends
     * ACTION_UPDATE_DATABASE at most once.
     */
    class UpdateCheckTask extends AsyncTask<Void, Void, HashMap<String, String>>
    {

        /**
         * EEE and MMM are matched against the English day and month names the server sends.
         */
        private SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

        /**
         * No time zone is set on the formatter, so the text is read as local time; text that does
         * not match gives null.
         */
        private Date parseTimestamp(String timestamp)
        {
            Date date;
            try
            {
                date = formatter.parse(timestamp);
            }
            catch (ParseException e)
            {
                // The caller skips this dictionary when it gets the null result.
                e.printStackTrace();
                date = null;
            }
            return date;
        }

        /**
         * Takes the modification time of the dictionary's directory under the LookupManager cache
         * path. File.lastModified returns 0 for a missing path, so a missing directory compares as
         * older than any server time after the epoch.
         */
        private Date getLocalModifiedDate(String dictionaryId)
        {
            String localDir = LookupManager.getInstance(DownloadService.this).getCachePath() +
                    FileSystemCache.directoryName(dictionaryId);

            if (localDir.endsWith("/"))
            {
                localDir = localDir.substring(0, localDir.length() - 1);
            }

            File file = new File(localDir);

            return new Date(file.lastModified());
        }

        private long getTimeZoneOffset(Date date)
        {
            // Uses the device's default zone, not any zone taken from the server.
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            TimeZone timeZone = gregorianCalendar.getTimeZone();

            // Offset in milliseconds at the given date, daylight saving included; in a UTC+2 zone
            // this is 7,200,000 in winter.
            return timeZone.getOffset(date.getTime());
        }

        /**
         * Makes one HTTP request per dictionary, in catalog order, and reads only the
         * X-MSDict-Timestamp header. An IOException ends the whole loop, so dictionaries after the
         * failing one are missing from the map while the earlier ones stay.
         */
        @Override
        protected HashMap<String, String> doInBackground(Void... params)
        {
            Dictionary[] dictionaries = LookupManager.getInstance(DownloadService.this).getDictionaries();
            HashMap<String, String> dictionaryTimestamps = new HashMap<String, String>();

            try
            {
                for (int i = 0; i < dictionaries.length; ++i)
                {
                    String id = dictionaries[i].getId();
                    String timestampUrl = dictionaries[i].getTimestampUrl();

                    // Paid builds prefer the paid timestamp URL and fall back to the free one when
                    // a dictionary has none; the same choice is made for the download URLs below.
                    if (MSDictApp.isPaidVersion(DownloadService.this))
                    {
                        timestampUrl = dictionaries[i].getPaidTimestampUrl();
                    }

                    if (timestampUrl == null)
                    {
                        timestampUrl = dictionaries[i].getTimestampUrl();
                    }

                    // The parameter is appended with '&', which assumes the URL already has a
                    // query part.
                    timestampUrl += "&record=1";

                    URL url = new URL(timestampUrl);
                    HttpURLConnection connection;

                    connection = (HttpURLConnection) url.openConnection();

                    try
                    {
                        connection.connect();

                        // A missing header gives null; it is stored anyway, and onPostExecute
                        // skips it.
                        String timestamp = connection.getHeaderField("X-MSDict-Timestamp");

                        dictionaryTimestamps.put(id, timestamp);
                    }
                    finally
                    {
                        connection.disconnect();
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return dictionaryTimestamps;
        }

        /**
         * Runs on the main thread. It stops at the first dictionary whose server time is newer, so
         * one broadcast covers any number of outdated dictionaries; HashMap order decides which
         * one is found first.
         */
        @Override
        protected void onPostExecute(HashMap<String, String> map)
        {
            super.onPostExecute(map);

            Iterator<Entry<String, String>> it = map.entrySet().iterator();

            while(it.hasNext())
            {
                Entry<String, String> entry = it.next();

                String dictionaryId = entry.getKey();
                String timestamp = entry.getValue();

                if (timestamp == null)
                {
                    continue;
                }

                Date localDate = getLocalModifiedDate(dictionaryId);
                Date remoteDate = parseTimestamp(timestamp);

                if (remoteDate == null)
                {
                    continue;
                }

                // Shifts the parsed instant forward by the zone offset at that date before it is
                // compared with the local file time.
                remoteDate.setTime(remoteDate.getTime() + getTimeZoneOffset(remoteDate));

                // Example in a UTC+2 zone: a server time of 09:00 is parsed as 09:00 local and
                // shifted to 11:00; a local directory time of 10:00 is before that, so an update
                // is announced.
                if (localDate.before(remoteDate))
                {
                    Intent intent = new Intent("com.fenlerel.msdict.intent.action.ACTION_UPDATE_DATABASE");
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);

                    break;
                }
            }
        }
    }

    /**
     * Reads the static flag, so the value reflects the last instance that changed it.
     */
    public static boolean isDownloading()
    {
        return downloading;
    }

    /**
     * Points a catalog URL at the content server: "${server}" (res/xml/dictionary.xml) becomes the
     * "content_server" preference, by default R.string.content_server.
     */
    public static String resolveServerUrl(Context context, String url)
    {
        if (url == null || !url.contains("${server}"))
        {
            return url;
        }
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("content_server", context.getString(R.string.content_server));
        return url.replace("${server}", server);
    }

    /**
     * Tells listeners how many bytes are still to download, in the long extra extra-db-size.
     */
    private void broadcastDbSize(long size)
    {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DB_SIZE");
        intent.putExtra("extra-db-size", size);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent when downloadNextDatabase finds every dictionary present.
     */
    private void broadcastDownloadCompleted()
    {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sums the Content-Length of every dictionary not downloaded yet (isDictionaryDownloaded false). A
     * missing header adds 0, and an IOException returns the sum so far.
     */
    class DatabaseSizeTask extends AsyncTask<Void, Void, Long>
    {
        @Override
        protected Long doInBackground(Void... params)
        {
            LookupManager lookupManager = LookupManager.getInstance(DownloadService.this);
            Dictionary dictionaries[] = lookupManager.getDictionaries();
            long ret = 0;

            try
            {
                for (int i = 0; i < dictionaries.length; ++i)
                {
                    if (!lookupManager.isDictionaryDownloaded(dictionaries[i].getId()))
                    {
                        String downloadUrl = dictionaries[i].getDownloadUrl();

                        if (MSDictApp.isPaidVersion(DownloadService.this))
                        {
                            downloadUrl = dictionaries[i].getPaidUrl();
                        }

                        if (downloadUrl == null)
                        {
                            downloadUrl = dictionaries[i].getDownloadUrl();
                        }

                        URL url = new URL(downloadUrl);
                        HttpURLConnection connection= (HttpURLConnection) url.openConnection();

                        try
                        {
                            connection.connect();

                            String contentLength = connection.getHeaderField("Content-Length");

                            if (contentLength != null)
                            {
                                // Long.decode treats a leading 0x or # as hex and a leading 0 as
                                // octal.
                                ret += Long.decode(contentLength);
                            }
                        }
                        finally
                        {
                            connection.disconnect();
                        }
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return ret;
        }

        /**
         * Runs on the main thread and broadcasts the total; the result is 0 when nothing is
         * missing or when the first request fails.
         */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            broadcastDbSize(result);
        }
    }

    /**
     * Tapping the notification opens MainActivity; FLAG_ACTIVITY_NEW_TASK is needed because the
     * activity is started from outside an activity context.
     */
    PendingIntent createContentIntent()
    {
        Intent notifyIntent = new Intent(this, MainActivity.class);

        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getActivity(
                this, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shows a toast and starts DatabaseSizeTask; the result arrives later as the DB_SIZE
     * broadcast.
     */
    public void checkDatabases()
    {

        Toast.makeText(this, "Checking databases...", Toast.LENGTH_SHORT).show();

        Void[] params = { null, null };
        new DatabaseSizeTask().execute(params);

    }


    /**
     * Replaces the progress notification with a plain failure notice, clears downloading and stops
     * the service. The Throwable itself is not shown: every error gets the same R.string.s1 text.
     */
    void showError(Throwable ex)
    {
        Resources r = getResources();
        CharSequence contentTitle = r.getString(R.string.e);
        CharSequence contentText = r.getString(R.string.s1);
        Notification.Builder builder = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? new Notification.Builder(this)
                : new Notification.Builder(this, "channel_download");
         builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setContentIntent(createContentIntent());

        ongoingNotification = builder.build();

        // The assignment replaces all flags, so only auto-cancel remains and a tap removes the
        // notice.
        ongoingNotification.flags = Notification.FLAG_AUTO_CANCEL;

        ongoingNotification.icon = android.R.drawable.stat_sys_download_done;

        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Detached first, so that stopping the service does not take this notification along.
        stopForeground(false);
        notificationManager.notify(Notificator.ID_DOWNLOAD, ongoingNotification);

        downloading = false;

        stopSelf();
    }

    /**
     * Runs on the main thread when a .part file is finished. It resets the lookup service, lets
     * the downloader finish the file, renames the file to its final name and moves on. Any
     * IOException, including a failed rename, ends the run through showError.
     */
    void onFileDownloaded(File file)
    {
        try
        {
			LookupManager.getInstance(DownloadService.this).resetService();

			downloader.finish(file);

            File destFile;
            String newFileName = file.getCanonicalPath();

            // strip the ".part" suffix
            newFileName = newFileName.substring(0, newFileName.length() - 5);
            destFile = new File(newFileName);

            // Clears the cache kept for the final name before the new file is moved there.
            FileSystemCache.deleteCache(newFileName);
            if (!file.renameTo(destFile))
            {
                throw new IOException("Cannot move " + file + " into place");
            }

            // Goes on with the next missing dictionary, or posts the completion notice if none
            // remain.
            downloadNextDatabase();
        }
        catch (IOException e)
        {
            showError(e);
        }
    }

    /**
     * Tracks overall progress in percent steps across all databases. With 3 databases, 1 completed
     * and 50 of 200 bytes done, max is 300 and prog is 100 + 25 = 125. An unknown total (not
     * positive) counts the current database as 0.
     */
    void updateProgress(long bytesDone, long totalBytes)
    {
        int max = 100 * totalDatabases;
        long prog = completedDatabases * 100 + (totalBytes > 0 ? bytesDone * 100 / totalBytes : 0);

        // don't update notification if progress hasn't changed
        if (lastProgress == prog)
        {
            return;
        }

        lastProgress = prog;

        ongoingNotification.contentView.setProgressBar(R.id.O2, max, (int) prog, false);
        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Notificator.ID_DOWNLOAD, ongoingNotification);
    }

    /**
     * Called on the main thread after onStopped. It sets D to RESUME with icon o and E to RESTART,
     * and reposts with notify without touching the foreground state.
     */
    void showResumeState()
    {
        Intent intent = new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class);

        PendingIntent servicePendingIntent = PendingIntent.getService(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        ongoingNotification.contentView.setOnClickPendingIntent(R.id.D, servicePendingIntent);
        ongoingNotification.contentView.setImageViewResource(R.id.D, R.drawable.o);

		PendingIntent restartPendingIntent = PendingIntent.getService(this, 0, new Intent("com.fenlerel.msdict.RESTART", null, this, DownloadService.class), PendingIntent.FLAG_IMMUTABLE);
        ongoingNotification.contentView.setOnClickPendingIntent(R.id.E, restartPendingIntent);

        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Notificator.ID_DOWNLOAD, ongoingNotification);
    }

    /**
     * Recounts from scratch on every call. Dictionaries for which isDictionaryDownloaded is true (already
     * downloaded) count as completed; the first one for which it is false is the one downloaded.
     */
    void downloadNextDatabase() throws IOException
    {
        LookupManager lookupManager = LookupManager.getInstance(DownloadService.this);
        Dictionary dictionaries[] = lookupManager.getDictionaries();

        totalDatabases = dictionaries.length;
        completedDatabases = 0;

        for (int i = 0; i < dictionaries.length; ++i)
        {
            if (lookupManager.isDictionaryDownloaded(dictionaries[i].getId()))
            {
                completedDatabases += 1;
            }
        }

        // An empty catalog also ends up here, since 0 equals 0.
        if (completedDatabases == totalDatabases)
        {
            Resources r = getResources();
            CharSequence contentTitle = r.getString(R.string.e);
            CharSequence contentText = r.getString(R.string.r1);
            Notification.Builder builder;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                builder = new Notification.Builder(DownloadService.this);
            }
            else
            {
                builder =
                        new Notification.Builder(DownloadService.this, "channel_download");
            }

            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.a));
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setContentIntent(createContentIntent());

            ongoingNotification = builder.build();

            ongoingNotification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Leaves the foreground without removing the notification; then cancel and notify
            // replace the custom notification with this one under the same id.
            stopForeground(false);
            notificationManager.cancel(Notificator.ID_DOWNLOAD);
            notificationManager.notify(Notificator.ID_DOWNLOAD, ongoingNotification);

            downloading = false;

            broadcastDownloadCompleted();
            stopSelf();
            return;
        }

        // Set before the transfer starts, so that after RESUME onStartCommand makes the
        // notification the foreground one.
        downloading = true;

        for (int i = 0; i < dictionaries.length; ++i)
        {
            String id = dictionaries[i].getId();

            if (!lookupManager.isDictionaryDownloaded(id)){
                // Created once per service instance. Its Handler is bound to the main looper, so
                // each callback runs its Runnable on the main thread.
                if (downloader == null)
                {
                    downloader = new DatabaseDownloader(new DatabaseDownloader.DownloadListener()
                    {
                        Handler handler = new Handler(DownloadService.this.getMainLooper());

                        @Override
                        public void onProgress(File file, long totalBytes, long bytesDone)
                        {
                            handler.post(new ProgressRunnable(bytesDone,  totalBytes));
                        }

                        @Override
                        public void onFileDone(File file)
                        {
                            handler.post(new FileDoneRunnable(file));
                        }

                        @Override
                        public void onError(File file, Throwable t)
                        {
                            handler.post(new ErrorRunnable(t));
                        }

                        @Override
                        public void onStopped()
                        {
                            handler.post(new ShowResumeRunnable());
                        }
                    });
                }

                String u = dictionaries[i].getDownloadUrl();

                if (MSDictApp.isPaidVersion(this))
                {
                    u = dictionaries[i].getPaidUrl();
                }

                if (u == null)
                {
                    u = dictionaries[i].getDownloadUrl();
                }

                String dir = lookupManager.getCachePath();

                // The partial file is named after the id plus ".part" in the cache path;
                // onFileDownloaded strips that suffix to get the final name.
                File file = new File(dir + "/" + id + ".part");

                // start goes on from the bytes a partial file already holds.
                downloader.start(new URL(u), file);
                // Only the first missing dictionary is started; the next one is chosen when
                // onFileDownloaded calls back into this method.
                break;
            }
        }
    }
}
