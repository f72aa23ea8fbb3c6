package com.fenlerel.msdict.viewer.catalog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one database file at a time on a worker thread. The bytes already in the file are
 * kept and the rest is asked for with an HTTP Range request, so a paused or broken transfer goes
 * on where it stopped. The listener is called on the worker thread.
 */
public class DatabaseDownloader
{
    public interface DownloadListener
    {
        void onProgress(File file, long totalBytes, long bytesDone);

        /** The whole file is written and closed. */
        void onFileDone(File file);

        void onError(File file, Throwable t);

        /** The transfer stopped before the end of the file: paused, or the server closed early. */
        void onStopped();
    }

    final DownloadListener listener;
    Transfer transfer;

    public DatabaseDownloader(DownloadListener listener)
    {
        this.listener = listener;
    }

    /**
     * Stops any running transfer, then downloads url into file, after the bytes it already holds.
     */
    public synchronized void start(URL url, File file)
    {
        stop(false);
        transfer = new Transfer(url, file);
        transfer.thread.start();
    }

    /** Stops the transfer and keeps the partial file; the listener gets onStopped. */
    public synchronized void pause()
    {
        stop(true);
    }

    /**
     * Stops the last transfer, running or paused, and deletes its partial file, so the next start
     * begins at byte 0.
     */
    public synchronized void cancel()
    {
        if (transfer != null)
        {
            stop(false);
            transfer.file.delete();
            transfer = null;
        }
    }

    /** Forgets the finished transfer of file, once the worker has let it go. */
    public synchronized void finish(File file)
    {
        if (transfer != null && transfer.file.equals(file))
        {
            stop(false);
            transfer = null;
        }
    }

    private void stop(boolean paused)
    {
        if (transfer != null && !transfer.stopped)
        {
            transfer.stop(paused);
        }
    }

    class Transfer implements Runnable
    {
        final URL url;
        final File file;
        final Thread thread = new Thread(this, "DatabaseDownloader");
        volatile boolean stopped;
        volatile boolean paused;
        volatile HttpURLConnection connection;

        Transfer(URL url, File file)
        {
            this.url = url;
            this.file = file;
        }

        void stop(boolean paused)
        {
            this.paused = paused;
            stopped = true;
            HttpURLConnection c = connection;
            if (c != null)
            {
                c.disconnect();
            }
            if (thread != Thread.currentThread())
            {
                try
                {
                    thread.join();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run()
        {
            long done = file.length();
            long total = -1;
            try
            {
                file.getParentFile().mkdirs();
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                connection = c;
                if (done > 0)
                {
                    c.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int rc = c.getResponseCode();
                if (rc != HttpURLConnection.HTTP_OK && rc != HttpURLConnection.HTTP_PARTIAL)
                {
                    throw new IOException("HTTP " + rc + " for " + url);
                }
                // A server that ignores the range sends the whole file again.
                if (rc == HttpURLConnection.HTTP_OK)
                {
                    done = 0;
                }
                long length = c.getContentLengthLong();
                total = length < 0 ? -1 : done + length;
                try (InputStream in = c.getInputStream();
                     OutputStream out = new FileOutputStream(file, done > 0))
                {
                    byte[] buffer = new byte[16384];
                    int n;
                    while (!stopped && (n = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, n);
                        done += n;
                        listener.onProgress(file, total, done);
                    }
                }
                finally
                {
                    c.disconnect();
                }
            }
            catch (IOException e)
            {
                if (!stopped)
                {
                    listener.onError(file, e);
                    return;
                }
            }
            if (stopped)
            {
                if (paused)
                {
                    listener.onStopped();
                }
            }
            else if (total >= 0 && done < total)
            {
                listener.onStopped();
            }
            else
            {
                listener.onFileDone(file);
            }
        }
    }
}
