/*
 * Runs as a started service that nothing can bind to. Each start with the word-of-the-day action
 * asks WordOfDayDispatcher for the word and waits for its listener. It then writes the word into
 * every instance of the widget through updateWidget and stops with its own start id.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.dailyword.WordEntry;
import com.fenlerel.msdict.viewer.dailyword.WordListener;
import com.fenlerel.msdict.viewer.dailyword.WordOfDayDispatcher;

/**
 * Fills the FeaturedWordsWidget with the word of the day on the action
 * com.fenlerel.msdict.WORD_OF_THE_DAY, then stops. A tap on the widget opens the word of the day
 * in MainActivity.
 */
public class ArticlePreviewService extends Service {
    static final String ACTION_WORD_OF_THE_DAY = "com.fenlerel.msdict.WORD_OF_THE_DAY";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or any other action has nothing to show, so this start is closed at once
        // and not restarted.
        if (intent == null || !ACTION_WORD_OF_THE_DAY.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        WordOfDayDispatcher.showWordOfDay(new WordListener() {
            private WordEntry word;

            @Override
            public void onWordSelected(WordEntry wordEntry) {
                word = wordEntry;
            }

            @Override
            public void onArticleReady(String articleName) {
                // An entry from onWordSelected supplies term and definition. Otherwise the article
                // name is parsed into an index whose word is shown without a definition, and -1
                // leaves the widget as it was.
                if (word != null) {
                    updateWidget(word.term, word.definition);
                } else {
                    int index = LookupManager.parseIndex(articleName);
                    if (index != -1) {
                        updateWidget(LookupManager.getInstance(ArticlePreviewService.this).getWord(index), null);
                    }
                }
                // stopSelf(startId) ends the service only if no later start has arrived, so a
                // newer request still runs to its end.
                stopSelf(startId);
            }
        }, this);
        return START_NOT_STICKY;
    }

    private void updateWidget(String word, String definition) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.featured_words_widget);
        views.setTextViewText(R.id.widget_word, word);
        // Without a definition the field is set to empty, so the definition from an earlier update
        // does not stay.
        views.setTextViewText(R.id.widget_definition, definition != null ? definition : "");
        Intent open = new Intent("com.fenlerel.msdict.intent.action.WOTD", null, this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT reuses the pending intent with request code 0 and replaces its
        // contents. The platform requires FLAG_IMMUTABLE or FLAG_MUTABLE to be given.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Addressing the provider's ComponentName updates all placed instances of the widget at
        // once.
        AppWidgetManager.getInstance(this).updateAppWidget(new ComponentName(this, FeaturedWordsWidget.class), views);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
