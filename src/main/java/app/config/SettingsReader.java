/*
 * Reads settings from a content provider at a fixed URI, one column per method. Every public
 * method runs a fresh query through querySettings and looks at the first row only. It returns a
 * default when the cursor is null or empty, or when the column is missing: false for flags, null
 * for subscription ids, 1 for the subscription option and 0 for the yearly saving. Boolean columns
 * are stored as text and parsed with Boolean.parseBoolean.
 */
package app.config;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SettingsReader {

    /**
     * Content URI of the settings provider, built once when the class loads and shared by every
     * query.
     */
    private static final Uri settingsUri;

    static {
        settingsUri = Uri.parse("content://com.fenlerel.msdictconfig.SettingsProvider");
    }

    /**
     * True only when the first row's HIDE_ARTICLE_POPUPS text is "true" in any letter case; null
     * or any other text gives false.
     */
    public static boolean isHideArticlePopups(Context context) {
        boolean result = false;
        Cursor c = querySettings(context);
        if (c != null && c.moveToFirst()) {
            int isHideArticlePopupsIndex = c.getColumnIndex("HIDE_ARTICLE_POPUPS");
            if (isHideArticlePopupsIndex != -1) {
                String isHideArticlePopups = c.getString(isHideArticlePopupsIndex);
                result = Boolean.parseBoolean(isHideArticlePopups);
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    public static boolean isPurchased(Context context) {
        boolean result = false;
        Cursor c = querySettings(context);
        if (c != null && c.moveToFirst()) {
            int isPurchasedIndex = c.getColumnIndex("IS_PURCHASED");
            if (isPurchasedIndex != -1) {
                String isPurchased = c.getString(isPurchasedIndex);
                result = Boolean.parseBoolean(isPurchased);
            }
        }
        return result;
    }

    /**
     * Asks for all columns through a null projection and passes a fixed string as the selection,
     * with no selection arguments or sort order; each caller treats a null cursor as "no
     * settings".
     */
    private static Cursor querySettings(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = settingsUri;
        String selection = "com.fenlerel.msdictconfig.QUERY_ALL_SETTINGS";
        String[] selectionArgs = null;
        String sortOrder = null;
        return cr.query(uri, null, selection, selectionArgs, sortOrder);
    }

    /**
     * Parsed like the other flags; this is the value SettingsFacade.isSimulatedPurchase returns.
     */
    public static boolean isSimulatedPurchaseFlag(Context context) {
        boolean result = false;
        Cursor c = querySettings(context);
        if (c != null && c.moveToFirst()) {
            int isSimulatedPurchaseIndex = c.getColumnIndex("SIMULATED_PURCHASE");
            if (isSimulatedPurchaseIndex != -1) {
                result = Boolean.parseBoolean(c.getString(isSimulatedPurchaseIndex));
            }
        }
        return result;
    }

    /**
     * Returns the column text unchanged; null means the cursor, row or column was missing, or the
     * stored value itself was null.
     */
    public static String getMonthlySubscription(Context context) {
        String result = null;
        Cursor c = querySettings(context);
        if (c != null && c.moveToFirst()) {
            int colIndex = c.getColumnIndex("SUBSCRIPTION_MONTHLY");
            if (colIndex != -1) {
                result = c.getString(colIndex);
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    public static String getMonthlyIntroSubscription(Context context) {
        String result = null;
        Cursor c = querySettings(context);
        if (c != null && c.moveToFirst()) {
            int colIndex = c.getColumnIndex("SUBSCRIPTION_MONTHLY_INTRO");
            if (colIndex != -1) {
                result = c.getString(colIndex);
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Starts at 1, so a missing cursor, row or column yields option 1; a present value goes
     * through Integer.parseInt, which throws NumberFormatException for null or non-numeric text
     * such as "x".
     */
    public static int getSubscriptionOption(Context context) {
        int result = 1;
        Cursor c = querySettings(context);
        if (c != null && c.moveToFirst()) {
            int colIndex = c.getColumnIndex("SUBSCRIPTION_OPTION");
            if (colIndex != -1) {
                result = Integer.parseInt(c.getString(colIndex));
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    public static String getWeeklySubscription(Context context) {
        String result = null;
        Cursor c = querySettings(context);
        if (c != null && c.moveToFirst()) {
            int colIndex = c.getColumnIndex("SUBSCRIPTION_WEEKLY");
            if (colIndex != -1) {
                result = c.getString(colIndex);
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    public static String getYearlySubscription(Context context) {
        String result = null;
        Cursor c = querySettings(context);
        if (c != null && c.moveToFirst()) {
            int colIndex = c.getColumnIndex("SUBSCRIPTION_YEARLY");
            if (colIndex != -1) {
                result = c.getString(colIndex);
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    public static String getYearlyPromoSubscription(Context context) {
        String result = null;
        Cursor c = querySettings(context);
        if (c != null && c.moveToFirst()) {
            int colIndex = c.getColumnIndex("SUBSCRIPTION_YEARLY_PROMO");
            if (colIndex != -1) {
                result = c.getString(colIndex);
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    public static boolean isUseConfigApp(Context context) {
        boolean result = false;
        Cursor c = querySettings(context);
        if (c != null && c.moveToFirst()) {
            int colIndex = c.getColumnIndex("USE_CONFIG_APP");
            if (colIndex != -1) {
                result = Boolean.parseBoolean(c.getString(colIndex));
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Unlike the other getters this reads the column with getInt instead of parsing text, and it
     * defaults to 0.
     */
    public static int getYearlySaving(Context context) {
        int result = 0;
        Cursor c = querySettings(context);
        if (c != null && c.moveToFirst()) {
            int colIndex = c.getColumnIndex("YEARLY_SAVING");
            if (colIndex != -1) {
                result = c.getInt(colIndex);
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

}
