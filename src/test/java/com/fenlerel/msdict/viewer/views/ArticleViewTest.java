/*
 * Tests ArticleView inside a Robolectric activity with native graphics, so drawing writes real
 * pixels to a bitmap. Setup builds a small ArticleDocument tree by hand, wires an image provider
 * plus link and progress listeners that copy what they receive into fields, and makes the view the
 * activity's content. Tests find word positions through the document view, send touch events
 * there, and advance the main looper clock past gesture timeouts before checking the fields, the
 * clipboard, the pixels or the scroll range.
 */
package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.popup.document.ArticleDocument;
import app.popup.document.Position;

import com.fenlerel.msdict.TaskHelper;
import com.fenlerel.msdict.viewer.ArticleImageProvider;
import com.fenlerel.msdict.viewer.ProgressListener;
import com.fenlerel.msdict.viewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleViewTest {
    private Activity activity;
    private ArticleView view;
    /**
     * Last text passed to onLinkClicked; stays null until a link is tapped.
     */
    private String clicked;
    /**
     * Mirrors the argument of the view's last setSelectionMode call.
     */
    private boolean selecting;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ArticleView(activity, null);
        // One provider serves both as the image loader and as the image drawer.
        ArticleImageProvider images = new ArticleImageProvider(activity, activity.getWindowManager().getDefaultDisplay());
        view.setImageLoader(images);
        view.setImageDrawer(images);
        view.setOnLinkListener(new ArticleView.LinkListener() {
            public void onLinkHighlighted(String text, String language) {
            }

            public void onLinkClicked(String text, String language, TaskHelper.TaskCallback callback) {
                clicked = text;
            }
        });
        view.setProgressListener(new ProgressListener() {
            public void onLoadStarted() {
            }

            public void onLoadFinished() {
            }

            public void setSelectionMode(boolean selecting) {
                ArticleViewTest.this.selecting = selecting;
            }
        });
        // Both dimensions are -1, which is MATCH_PARENT, so the view fills the activity and gets a
        // size to lay out and draw into.
        activity.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
        // <p>Hello world <a href="msdict:cat">cat</a></p><p><img src="Collins"></p>
        ArticleDocument root = ArticleDocument.create(0);
        ArticleDocument p = root.addChild(12);
        p.addChild(1).setText("Hello world ");
        ArticleDocument a = p.addChild(7);
        a.setAttribute(1, "msdict:cat");
        a.addChild(1).setText("cat");
        root.addChild(12).addChild(13).setAttribute(4, "Collins");
        view.setDocument(root);
        // Idling lets layout and any posted work finish before positions are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, Position at, long down) {
        // Touches 2 px right of the word's start, halfway down its line; a word at x=40, y=100
        // with height 20 is touched at (42, 110).
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x + 2, at.y + at.height / 2f, 0);
        view.dispatchTouchEvent(event);
    }

    private Position at(String word) {
        // Takes the first occurrence of the word in the view's text and asks the document view for
        // the position of that index.
        return view.getDocView().getPosition(view.getText().indexOf(word));
    }

    @Test
    public void drawsArticleTextAndImage() throws Exception {
        // A white background lets the test tell drawn text from blank pixels by a low red value.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        // The image is the last node of the document, so the last index gives the image's top-left
        // corner.
        Position image = view.getDocView().getPosition(view.getDocumentLength() - 1);
        // A pixel 5 px inside the image must have the colour the test expects for it.
        assertEquals(0xFFC62828, bitmap.getPixel(image.x + 5, image.y + 5));
        Position hello = at("Hello");
        boolean dark = false;
        // Scans 30 px along the middle of the Hello line; any pixel with red below 100 counts as
        // drawn text.
        for (int x = hello.x; x < hello.x + 30; x++)
            dark |= Color.red(bitmap.getPixel(x, hello.y + hello.height / 2)) < 100;
        assertTrue(dark);
    }

    @Test
    public void tapOnLinkReportsItsUrl() {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, at("cat"), down);
        touch(MotionEvent.ACTION_UP, at("cat"), down);
        // Waiting past the double-tap timeout lets the tap count as a single tap rather than the
        // first half of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
        assertEquals("msdict:cat", clicked);
    }

    @Test
    public void longPressSelectsWordAndCopyPutsItOnClipboard() {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, at("world"), down);
        // Holding still past the long-press timeout must select the word under the finger and
        // switch the listener into selection mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertTrue(selecting);
        assertEquals("world", view.getSelectedText());
        touch(MotionEvent.ACTION_UP, at("world"), down);
        // The copy button lives in the app's most recent popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying must also end selection mode.
        assertTrue(!selecting);
    }

    @Test
    public void textSizeAndDoubleTapZoomEnlargeTheText() {
        // The size is passed as a string; going from "0" to "6" must move world more than three
        // times as far right.
        view.setTextSize("0");
        int small = at("world").x;
        view.setTextSize("6");
        assertTrue(at("world").x > small * 3);

        view.setZoomEnabled(true);
        // Range measured before zooming; the loop then sends two quick taps on Hello, 100 ms
        // apart, which form a double tap.
        int range = view.computeHorizontalScrollRange();
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, at("Hello"), down);
            touch(MotionEvent.ACTION_UP, at("Hello"), down);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The extra idle lets any delayed zoom work finish before measuring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The double tap must exactly double the horizontal scroll range.
        assertEquals(range * 2, view.computeHorizontalScrollRange());
    }
}
