/*
 * Tests ArticleSearch's filter over a four-entry in-memory source in modes 1, 2 and 3, each mode
 * fed a query and read back as the headwords at the result positions. The listener resumes the
 * search on every update, so the whole list is scanned while the main looper idles.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlerel.msdict.dictionary.cache.ArticleFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The full-text filter of the search list: plain text, word forms and wildcards. */
@RunWith(RobolectricTestRunner.class)
public class ArticleSearchTest {
    /**
     * The texts hold tags and an &amp; entity, so the matches below show that markup is skipped
     * and entities are read as their characters.
     */
    static final String[][] ENTRIES = {
            {"cat", "<p>A small <b>animal</b> with soft fur.</p>"},
            {"green", "The colour of grass &amp; leaves."},
            {"grey", "A colour between black and white."},
            {"horse", "A large animal that people ride."},
    };

    static class Source implements ArticleSearch.SearchSource {
        /**
         * Only the word count, the words and the article texts are used by these searches.
         */
        public ArticleFragment getDictionary() { return null; }
        public String getSearchText() { return ""; }
        public int getWordCount() { return ENTRIES.length; }
        public String getWord(int num) { return ENTRIES[num][0]; }
        public String getArticleText(int num) { return ENTRIES[num][1]; }
    }

    List<String> filter(int mode, String query) {
        // A one-element array lets the anonymous listener reach the search that is created after
        // it.
        final ArticleSearch[] search = new ArticleSearch[1];
        search[0] = new ArticleSearch(new Source(), new ArticleSearch.SearchListener() {
            public void onSearchFinished() {
            }

            public void onUpdate() {
                search[0].resumeSearch();
            }
        }, mode);
        search[0].search(query);
        // Two seconds of looper time bound how long the search may take to scan the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> words = new ArrayList<>();
        for (int i = 0; i < search[0].getResultCount(); i++) {
            words.add(ENTRIES[search[0].getResultPosition(i)][0]);
        }
        return words;
    }

    @Test
    public void filtersByFullTextWordFormsAndWildcard() {
        // Mode 1 matches without regard to case, across the <b> tag in cat; "col" in mode 2 finds
        // colour in both green and grey, and in mode 3 "bl?ck" and "anim*" match black and animal.
        assertEquals(List.of("cat", "horse"), filter(1, "ANIMAL"));
        assertEquals(List.of("green"), filter(1, "grass & leaves"));
        assertEquals(List.of("green", "grey"), filter(2, "col"));
        assertEquals(List.of("grey"), filter(3, "bl?ck"));
        assertEquals(List.of("cat", "horse"), filter(3, "anim*"));
    }
}
