/*
 * Tests the app's own SearchView by recording every change and submit its query listener receives
 * in two lists. Typing into the edit field, which is its first child, and the IME search action
 * are checked against those lists, as is setQuery with and without submit.
 */
package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchViewTest {

    private final List<String> changes = new ArrayList<>();
    private final List<String> submits = new ArrayList<>();

    private SearchView newSearchView() {
        SearchView sv = new SearchView(RuntimeEnvironment.getApplication());
        sv.setOnQueryTextListener(new SearchView.QueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                changes.add(newText);
                // Returning true tells the view the listener handled the event.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                submits.add(query);
                return true;
            }
        });
        return sv;
    }

    @Test
    public void typedTextAndTheEnterKeyReachTheListener() {
        SearchView sv = newSearchView();
        // Takes child 0 as the edit field; the cast fails if another view comes first.
        EditText field = (EditText) sv.getChildAt(0);
        field.setText("hou");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the last change is compared, since more than one change may be reported while the
        // text is set.
        assertEquals("hou", changes.get(changes.size() - 1));
        assertEquals("[hou]", submits.toString());
    }

    @Test
    public void setQuerySubmitsOnlyWhenAskedAndNotEmpty() {
        SearchView sv = newSearchView();
        sv.setQuery("house", false);
        // Neither a set without submit nor an empty query with submit reaches onQueryTextSubmit.
        sv.setQuery("", true);
        assertTrue(submits.isEmpty());
        sv.setQuery("house", true);
        assertEquals("[house]", submits.toString());
        // getQuery returns the text last set.
        assertEquals("house", sv.getQuery().toString());
    }
}
