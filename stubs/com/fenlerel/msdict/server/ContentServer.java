package com.fenlerel.msdict.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the dictionary content server (the real one cannot be had here). It serves the
 * dictionaries of one directory on a loopback port, one URL each: {@code /db?d=<name>}. A
 * dictionary is a file as RecordFile reads it, or a record cache directory (REC_0, REC_1, ...,
 * as FileSystemCache writes it), which is served as such a file.
 * <ul>
 * <li>{@code &header}: content type aplication/x-msdict-header with X-MSDict-Record-Count and
 * X-MSDict-Timestamp, as RecordHttpLoader reads them;</li>
 * <li>{@code &record=N}: record N of the file (index as RecordFile reads it), content type
 * aplication/x-msdict-record, with X-MSDict-Timestamp (the update check reads it too);</li>
 * <li>neither: the whole file with its Content-Length, from a "Range: bytes=N-" offset if given.</li>
 * </ul>
 * The timestamp is the file's modification time, "EEE MMM dd HH:mm:ss yyyy" in UTC.
 * Run: {@code java stubs/com/fenlerel/msdict/server/ContentServer.java [port] [directory]}.
 */
public class ContentServer
{
    final File directory;
    final HttpServer server;

    public ContentServer(File directory, int port) throws IOException
    {
        this.directory = directory;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** "http://127.0.0.1:port", the value of the content_server setting. */
    public String getBaseUrl()
    {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static String timestamp(File file)
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(lastModified(file)));
    }

    void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String name = null;
            String record = null;
            boolean header = false;
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : (query == null ? "" : query).split("&"))
            {
                if (param.startsWith("d="))
                    name = param.substring(2);
                else if (param.startsWith("record="))
                    record = param.substring(7);
                else if (param.equals("header"))
                    header = true;
            }
            File file = name == null ? null : new File(directory, name);
            if (file == null || !file.getName().equals(name) || !file.exists())
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = database(file);
            exchange.getResponseHeaders().set("X-MSDict-Timestamp", timestamp(file));
            if (header)
            {
                exchange.getResponseHeaders().set("Content-Type", "aplication/x-msdict-header");
                exchange.getResponseHeaders().set("X-MSDict-Record-Count",
                        Integer.toString(readIndex(data).size() - 1));
                exchange.sendResponseHeaders(200, -1);
            }
            else if (record != null)
            {
                List<Integer> index = readIndex(data);
                int n = Integer.parseInt(record);
                if (n < 0 || n >= index.size() - 1)
                {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "aplication/x-msdict-record");
                send(exchange, data, index.get(n), index.get(n + 1), 200);
            }
            else
            {
                int from = 0;
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null && range.matches("bytes=\\d+-"))
                    from = (int) Math.min(Long.parseLong(range.substring(6, range.length() - 1)), data.length);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (from > 0)
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                send(exchange, data, from, data.length, from > 0 ? 206 : 200);
            }
        }
        catch (RuntimeException e) // a bad number or a broken index
        {
            exchange.sendResponseHeaders(400, -1);
        }
        finally
        {
            exchange.close();
        }
    }

    void send(HttpExchange exchange, byte[] data, int from, int to, int code) throws IOException
    {
        exchange.sendResponseHeaders(code, to == from ? -1 : to - from);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(data, from, to - from);
        }
    }

    /** The file's bytes, or a record cache directory laid out as a file (see readIndex). */
    public static byte[] database(File file) throws IOException
    {
        if (file.isFile())
            return Files.readAllBytes(file.toPath());
        List<byte[]> records = new ArrayList<>();
        for (File rec; (rec = new File(file, "REC_" + records.size())).isFile(); )
            records.add(Files.readAllBytes(rec.toPath()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[72]);
        out.writeInt(0);
        out.writeShort(records.size());
        int offset = 72 + 6 + 8 * records.size();
        for (byte[] record : records)
        {
            out.writeInt(offset);
            out.writeInt(0);
            offset += record.length;
        }
        for (byte[] record : records)
            out.write(record);
        return bytes.toByteArray();
    }

    /** The newest modification time of the file, or of a directory's files. */
    static long lastModified(File file)
    {
        long time = file.lastModified();
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            time = Math.max(time, children[i].lastModified());
        return time;
    }

    /**
     * Record offsets as RecordFile reads them: a 72-byte header, then index blocks of u32 next
     * block position (0 ends the index), u16 count, count x {u32 offset, u16 length, 2 bytes}.
     * The data length is added as the end of the last record.
     */
    static List<Integer> readIndex(byte[] data)
    {
        List<Integer> offsets = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(data);
        in.position(72);
        for (;;)
        {
            int next = in.getInt();
            int count = in.getShort() & 0xFFFF;
            for (int i = 0; i < count; ++i)
            {
                offsets.add(in.getInt());
                in.getInt();
            }
            if (next == 0)
                break;
            in.position(next);
        }
        offsets.add(data.length);
        return offsets;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "target/dictionaries");
        ContentServer server = new ContentServer(dir, port);
        System.out.println("Serving " + dir.getAbsolutePath() + " at " + server.getBaseUrl() + "/db?d=<file>");
    }
}
