/*
 * Tests SettingsReader against an Android ContentProvider. With no provider registered, each
 * getter falls back to its default. With a stub provider registered under the config app's
 * authority, the values come from the stub's single row. The stub keeps every cursor it hands out,
 * so the test can count the queries and check that each cursor was closed after reading.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsReaderTest {

    @Test
    public void withoutProviderEverySettingKeepsItsDefault() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SettingsReader.isPurchased(context));
        assertFalse(SettingsReader.isSimulatedPurchaseFlag(context));
        assertNull(SettingsReader.getMonthlySubscription(context));
        // The subscription option defaults to 1, not 0.
        assertEquals(1, SettingsReader.getSubscriptionOption(context));
    }

    /** The config app's provider: one row of settings; keeps the cursors it hands out. */
    public static class ConfigProvider extends ContentProvider {
        /**
         * Each query adds its cursor here, one per setting read.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Both columns hold text; the test expects "true" to read as true and "false" as
            // false.
            MatrixCursor cursor = new MatrixCursor(new String[] {"HIDE_ARTICLE_POPUPS", "USE_CONFIG_APP"});
            cursor.addRow(new Object[] {"true", "false"});
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void settingsReadFromTheConfigAppCloseTheirCursors() {
        // Registers the stub under the authority the reads below go to, so both settings come from
        // it.
        ConfigProvider provider = Robolectric.setupContentProvider(ConfigProvider.class,
                "com.fenlerel.msdictconfig.SettingsProvider");
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(SettingsReader.isHideArticlePopups(context));
        assertFalse(SettingsReader.isUseConfigApp(context));
        // Two settings were read, so there were two queries, each with its own cursor.
        assertEquals(2, provider.cursors.size());
        for (Cursor cursor : provider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }
}
