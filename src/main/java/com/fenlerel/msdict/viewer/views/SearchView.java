/*
 * Builds the toolbar search box in code as a horizontal row: a single-line EditText that takes all
 * spare width, and an ImageButton that stays hidden until a camera listener is set. A TextWatcher
 * passes every text change to the QueryTextListener, so setQuery and clearText produce change
 * callbacks too. The editor action and setQuery with submit both go through submit(), which reads
 * the field's current text. Focus requests go straight to the field. Each listener is a plain
 * field, so setting one replaces the previous one and null turns it off.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;

import java.util.Locale;

/**
 * The search box of the toolbar: a text field and a camera button. Every change of the text, typed
 * or set by setQuery, reaches the query listener; the editor action and setQuery(text, true)
 * submit it.
 */
public class SearchView extends LinearLayout {

    /**
     * Called by clearText after the field has been emptied; the view ignores the returned value.
     */
    public interface OnCloseListener {
        boolean onClose();
    }

    /**
     * The view ignores the return values of both methods.
     */
    public interface QueryTextListener {
        boolean onQueryTextChange(String newText);

        boolean onQueryTextSubmit(String query);
    }

    private final EditText editText;
    private final ImageButton cameraButton;
    private QueryTextListener queryListener;
    private OnCloseListener closeListener;
    private Activity searchActivity;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        // Width 0 with weight 1 lets the field fill whatever width the camera button leaves.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        cameraButton = new ImageButton(context);
        cameraButton.setImageResource(R.drawable.e_icon);
        // Color 0 is fully transparent, so only the icon shows.
        cameraButton.setBackgroundColor(0);
        // Stays hidden until setOnCameraClickListener gives it a non-null listener.
        cameraButton.setVisibility(GONE);
        addView(cameraButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text changes made before a listener is set are not reported later.
                if (queryListener != null) {
                    queryListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware key arrives as a down and then an up. Only the down, or an IME action
                // with no event, submits, so one Enter press submits once. Returning true for the
                // up keeps it from being handled anywhere else.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                submit();
                return true;
            }
        });
    }

    private void submit() {
        if (queryListener != null) {
            // getQuery returns the live Editable, so toString captures the text as it is at this
            // moment.
            queryListener.onQueryTextSubmit(getQuery().toString());
        }
    }

    public CharSequence getQuery() {
        return editText.getText();
    }

    /**
     * Sets the text (which reaches onQueryTextChange) and, with submit, submits it.
     */
    public void setQuery(CharSequence query, boolean submit) {
        // setText fires the TextWatcher, so the listener sees the new text before any submit
        // below.
        editText.setText(query);
        if (query != null) {
            // Puts the caret after the new text, so typing continues at the end.
            editText.setSelection(editText.length());
        }
        // A null or empty query is never submitted, even when submit is true.
        if (submit && query != null && query.length() > 0) {
            submit();
        }
    }

    /**
     * Empties the field and tells the close listener.
     */
    public void clearText() {
        // This fires onQueryTextChange with an empty string before the close listener runs.
        editText.setText("");
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    @Override
    public void clearFocus() {
        // The inner field holds the focus, so it is cleared first and then the row.
        editText.clearFocus();
        super.clearFocus();
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Focus goes to the field instead of the row, and the field's result is returned.
        return editText.requestFocus(direction, previouslyFocusedRect);
    }

    public void setSearchActivity(Activity activity) {
        searchActivity = activity;
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void setQueryHint(CharSequence hint) {
        editText.setHint(hint);
    }

    /**
     * The language of the text typed, as the first dictionary's language code (e.g. "en").
     */
    public void setLanguage(String language) {
        // A null language leaves the field's current text locale unchanged.
        if (language != null) {
            editText.setTextLocale(new Locale(language));
        }
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnQueryTextListener(QueryTextListener listener) {
        queryListener = listener;
    }

    /**
     * The camera button shows only while it has a listener.
     */
    public void setOnCameraClickListener(View.OnClickListener listener) {
        cameraButton.setOnClickListener(listener);
        // Passing null removes the click handler and hides the button.
        cameraButton.setVisibility(listener != null ? VISIBLE : GONE);
    }
}
