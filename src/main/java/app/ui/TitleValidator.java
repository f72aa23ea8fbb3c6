/*
 * Removes four forbidden characters from an EditText title and tells the user with a short toast
 * when any were present.
 */
package app.ui;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

public class TitleValidator {
    private static boolean isValidTitle(String title) {
        for (String symbol: FORBIDDEN_SYMBOLS) {
            if (title.contains(symbol)) {
                return false;
            }
        }

        return true;
    }

    private static String stripForbiddenSymbols(String title) {
        for (String symbol : FORBIDDEN_SYMBOLS) {
            // Each symbol is used as a regular expression; none of the four is a regex
            // metacharacter, so they match literally, but a new entry such as a dot would not.
            title = title.replaceAll(symbol, "");
        }

        return title;
    }

    private static String getForbiddenSymbolsText() {
        String forbiddenSymbols = "";
        for (String symbol : FORBIDDEN_SYMBOLS) {
            forbiddenSymbols += symbol;
        }

        return forbiddenSymbols;
    }

    public static void filterTitleInput(Context context, EditText etTitle) {
        String title = etTitle.getText().toString();
        if (!isValidTitle(title)) {
            String filteredTitle = stripForbiddenSymbols(title);
            etTitle.setText(filteredTitle);
            // setText moves the cursor to the start, so it is put back at the end of the shortened
            // text.
            etTitle.setSelection(filteredTitle.length());
            Toast.makeText(context, "Title can not contains symbols "
                    + getForbiddenSymbolsText(), Toast.LENGTH_SHORT).show();
        }
    }

    private final static String[] FORBIDDEN_SYMBOLS = { "<", ">", "\"", "/" };
}
