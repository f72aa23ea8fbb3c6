/*
 * Loads the bundled word list once, on the first getInstance call, and exposes the list, its day
 * offset and an enabled flag. The list is parsed only when the file was read and the fixed-word
 * setting is on. Otherwise entries stays null and dayOffset 0. A later change of the setting does
 * not affect the existing instance.
 */
package com.fenlerel.msdict.viewer.dailyword;

import android.content.Context;

import app.config.SettingsFacade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This singleton class holds the word of the day list. It reads the words from the assets/wotd.txt file; the first line
 * holds a day offset that is used when cycling through the words.
 */
public class WotdStore {

    private static WotdStore instance;
    private ArrayList<WordEntry> entries;
    private int dayOffset;
    private boolean enabled;

    private static String FILE_NAME = "wotd.txt";

    private WotdStore(Context context) {

        String fileContent = readFile(context);
        this.enabled = fileContent != null && SettingsFacade.isFixedWotdEnabled();
        if (enabled) {
            this.entries = parseEntries(fileContent);
        }
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static WotdStore getInstance(Context context) {
        if (instance == null) {
            instance = new WotdStore(context);
        }

        return instance;
    }

    private ArrayList<WordEntry> parseEntries(String fileContent) {
        ArrayList<WordEntry> entries = new ArrayList<WordEntry>();
        String[] lines = fileContent.split("\n");
        boolean firstLine = true;
        for (String line : lines) {
            if (firstLine) {
                // The first line must be an integer, or parseInt throws and construction fails.
                this.dayOffset = Integer.parseInt(line);
                firstLine = false;
            } else if (!line.equals("")) {
                // Each further non-blank line is term,,definition, so "cat,,a small animal" gives
                // term "cat". A line without ,, throws, and any text after a second ,, is dropped.
                String[] parts = line.split(",,");
                entries.add(new WordEntry(parts[0], parts[1]));
            }
        }
        return entries;
    }

    private String readFile(Context context) {
        try {
            InputStream wotdStream = context.getAssets().open(FILE_NAME);
            ByteArrayOutputStream wotdBytes = new ByteArrayOutputStream();

            try {
                byte[] readBuffer = new byte[1000];
                int read = 0;
                while ((read = wotdStream.read(readBuffer)) >= 0) {
                    wotdBytes.write(readBuffer, 0, read);
                }
            } catch (IOException e) {
                return null;
            } finally {
                wotdStream.close();
            }
            // Decodes with the platform default charset; turning CRLF into LF keeps carriage
            // returns out of the parsed lines.
            return wotdBytes.toString().replace("\r\n", "\n");
        } catch (IOException e) {
        }

        return null;
    }

    int getDayOffset()
    {
        return dayOffset;
    }

    ArrayList<WordEntry> getEntries()
    {
        return entries;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
