package com.fenlerel.msdict.viewer;

import android.content.Context;

import java.util.Locale;

/**
 * A list of sub-dictionary labels for the word of the day. The primary list admits only the
 * labels it names and is active when it names any; the secondary list names labels to skip.
 * Both lists are string-array resources.
 */
public class LabelFilter {
    private final String[] labels;

    private LabelFilter(String[] labels) {
        this.labels = labels;
    }

    public static LabelFilter getPrimary(Context context) {
        return new LabelFilter(context.getResources().getStringArray(R.array.wotd_labels_primary));
    }

    public static LabelFilter getSecondary(Context context) {
        return new LabelFilter(context.getResources().getStringArray(R.array.wotd_labels_secondary));
    }

    public boolean isActive() {
        return labels.length > 0;
    }

    /** Case and surrounding spaces are ignored: "English " matches "english". */
    public boolean accepts(String label) {
        String wanted = label.trim().toLowerCase(Locale.UK);
        for (String entry : labels) {
            if (entry.trim().toLowerCase(Locale.UK).equals(wanted)) {
                return true;
            }
        }
        return false;
    }
}
