/*
 * Checks that text from other apps reaches MainActivity. Each intent is first resolved against the
 * app's own manifest filters. The receiving activity is then created, and the intent it starts
 * next is inspected. assertLookupOf is public and static, so other test classes can make the same
 * check.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Text from other apps: PROCESS_TEXT and the intents ArticleActivity forwards to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAppLookupTest {

    /** The intent MainActivity receives carries the word as the query or inside the lookup data. */
    public static void assertLookupOf(String word, Intent out) {
        assertEquals(MainActivity.class.getName(), out.getComponent().getClassName());
        String data = out.getDataString();
        // Either form passes: the word as the SearchManager.QUERY extra, or the word anywhere in
        // the intent's data string.
        assertTrue(word.equals(out.getStringExtra(SearchManager.QUERY)) || (data != null && data.contains(word)));
    }

    private static Intent resolve(Intent intent) {
        // Limiting the intent to this package makes resolution pick this app's activity. The
        // method returns null when no filter matches, and the caller's getComponent then fails.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : new Intent().setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    @Test
    public void selectedTextIsLookedUpInMainActivity() {
        Intent in = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "apple");
        // resolve sets the package on the intent it is given, so it gets a copy and the original
        // goes unchanged to the activity.
        assertEquals(ActionProcessTextActivity.class.getName(), resolve(new Intent(in)).getComponent().getClassName());

        // Only create() is run, so the forwarding and the finish must both happen during onCreate.
        Activity a = Robolectric.buildActivity(ActionProcessTextActivity.class, in).create().get();

        assertLookupOf("apple", shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void articleActivityForwardsOpenDictionaryAndSearch() {
        Intent open = new Intent("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY", Uri.parse("oxford?q=apple"));
        // The schemeless dictionary data must reach the activity through its filter.
        assertEquals(ArticleActivity.class.getName(), resolve(new Intent(open)).getComponent().getClassName());

        Activity a = Robolectric.buildActivity(ArticleActivity.class, open).create().get();
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY", out.getAction());
        assertEquals("oxford?q=apple", out.getDataString());
        // OPEN_DICTIONARY is forwarded with the same action and unchanged data, and
        // FLAG_ACTIVITY_CLEAR_TOP makes a running MainActivity receive it instead of a second one
        // being stacked on top.
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A plain search intent is turned into a lookup of its query, and the forwarding activity
        // finishes.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pear");
        a = Robolectric.buildActivity(ArticleActivity.class, search).create().get();
        assertLookupOf("pear", shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }
}
