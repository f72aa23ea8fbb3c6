package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsReaderTest {

    @Test
    public void withoutProviderEverySettingKeepsItsDefault() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SettingsReader.isPurchased(context));
        assertFalse(SettingsReader.isSimulatedPurchaseFlag(context));
        assertNull(SettingsReader.getMonthlySubscription(context));
        assertEquals(1, SettingsReader.getSubscriptionOption(context));
    }
}
