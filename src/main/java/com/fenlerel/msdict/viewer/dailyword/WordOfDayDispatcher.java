/*
 * Routes each word-of-day request to RandomWordPicker when WotdStore's bundled list is enabled,
 * and to DailyWordPicker otherwise.
 */
package com.fenlerel.msdict.viewer.dailyword;

import android.content.Context;

import java.util.Calendar;

public class WordOfDayDispatcher {

    public static void showWordOfDay(WordListener listener, Context context)
    {
        if (WotdStore.getInstance(context).isEnabled()) {
            RandomWordPicker.showWordOfDayWhenReady(listener, context);
        } else {
            DailyWordPicker.showWordOfDay(listener, context);
        }
    }

    public static void showWordForDate(WordListener listener, Context context, Calendar calendar)
    {
        if (WotdStore.getInstance(context).isEnabled()) {
            // Whole days since the epoch, by integer division of UTC milliseconds and without
            // time-zone adjustment; three days and five hours of milliseconds give day 3.
            int day = (int) (calendar.getTimeInMillis() / (24 * 60 * 60 * 1000));
            RandomWordPicker.showWordForDay(listener, context, day);
        } else {
            DailyWordPicker.showWordForDate(listener, context, calendar);
        }
    }

    public static void showWord(WordListener listener, Context context, boolean ofDay)
    {
        if (WotdStore.getInstance(context).isEnabled()) {
            RandomWordPicker.showWordWhenReady(listener, context, ofDay);
        } else {
            DailyWordPicker.showWordForToday(listener, context, ofDay);
        }
    }
}
