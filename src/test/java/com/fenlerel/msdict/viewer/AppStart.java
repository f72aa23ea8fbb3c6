package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.fenlerel.msdict.viewer.views.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher entry under Robolectric (not a test: run it with
 * `mvn -q test -Dtest=AppStart`, optionally `-Dword=c`). It accepts the licence terms, and with
 * a word types it into the search box, opens the first headword, swipes to the next entry and goes
 * back, then opens the drawer's recent words, favourites, word of the day and About. Each step's
 * screen is drawn to target/screen-N.png and its text printed with the page shown; the last one
 * is also target/screen.png. Records past the first two come from the content server (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private int step;

    @Test
    public void start() throws Exception {
        // The user allows storage when the app asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = open(launch);
        show(activity, "launcher");

        CheckBox accept = activity.findViewById(id(activity, "n0"));
        if (accept != null && accept.isShown()) {
            accept.setChecked(true);
            activity.findViewById(id(activity, "I")).performClick();
            settle();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = open(next);
            show(activity, "main screen");
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            String shown = text(dialog.getWindow().getDecorView());
            show(activity, "dialog: " + shown);
            // The licence agreement is accepted; any other prompt is put off.
            boolean licence = shown.startsWith(activity.getString(R.string.license_agreement));
            ((AlertDialog) dialog).getButton(licence ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            settle();
            show(activity, licence ? "accepted" : "put off");
        }

        String word = System.getProperty("word");
        SearchView searchView = activity.findViewById(R.id.search_view);
        if (word == null || searchView == null) {
            return;
        }
        searchView.setQuery(word, false);
        settle();
        show(activity, "typed " + word);

        ListView results = activity.findViewById(R.id.e_results_list);
        for (int row = 0; results != null && row < results.getCount(); row++) {
            if (results.getAdapter().getItemViewType(row) == 0) {
                results.performItemClick(results.getChildAt(row), row, results.getItemIdAtPosition(row));
                settle();
                // The article's record may still be on its way from the content server.
                for (int i = 0; i < 1000 && articleText(activity).isEmpty(); i++) {
                    Thread.sleep(10);
                    settle();
                }
                show(activity, "opened row " + row);
                break;
            }
        }
        View pager = activity.findViewById(id(activity, "B2"));
        if (pager instanceof ViewPager) {
            // A finger drags the page to the left; the pager settles while frames are drawn.
            int[] at = new int[2];
            pager.getLocationInWindow(at);
            float x = at[0] + pager.getWidth() * 0.9f, y = at[1] + pager.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i <= 10; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x - i * pager.getWidth() * 0.08f, y, 0));
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            }
            View root = activity.getWindow().getDecorView();
            Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
            for (int i = 0; i < 40; i++) {
                root.draw(frame);
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            }
            settle();
            show(activity, "swiped");
        }
        activity.onBackPressed();
        settle();
        show(activity, "back");

        // Drawer: recent words, favourites, word of the day, About.
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (long item : new long[] {201, 202, 301, 503}) {
            for (int row = 0; row < drawer.getCount(); row++) {
                if (drawer.getItemIdAtPosition(row) == item) {
                    drawer.performItemClick(drawer.getChildAt(row), row, item);
                    settle();
                    show(activity, "drawer " + item);
                }
            }
        }
    }

    /**
     * Ids of other screens' layouts, looked up by name.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The text of the article page shown, empty until its record is shown. */
    private static String articleText(Activity activity) {
        Fragment page = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_container);
        Fragment article = page instanceof ArticleViewerFragment ? ((ArticleViewerFragment) page).pagerAdapter.getCurrentFragment() : null;
        return article instanceof ArticleFragment ? ((ArticleFragment) article).articleView.getText() : "";
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    private static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
    }

    private void show(Activity activity, String title) throws Exception {
        View root = activity.getWindow().getDecorView();
        step++;
        System.out.println("== " + step + ". " + title + " (" + activity.getClass().getSimpleName() + " "
                + ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_container) + ")");
        System.out.println(text(root));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        for (String name : new String[] {"target/screen-" + step + ".png", "target/screen.png"}) {
            try (FileOutputStream out = new FileOutputStream(name)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
