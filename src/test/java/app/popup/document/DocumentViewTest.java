/*
 * Exercises DocumentView layout and hit-testing under Robolectric's native graphics, so text is
 * measured with real fonts. setUp builds a small article with text, a link and an image, and lays
 * it out 400 px wide. Its image source returns a 20×20 red bitmap for one name. Each test then
 * maps text offsets to screen positions and back, or swaps in a tree of its own. The find helper
 * searches the view's text with newlines removed.
 */
package app.popup.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.fenlerel.msdict.viewer.BitmapImage;
import com.fenlerel.msdict.viewer.views.GraphicContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentViewTest {
    private GraphicContext gc;
    private DocumentView view;

    // <p>Hello world <a href="msdict:cat">cat</a><img href="?data&idx=9"></p><p>second paragraph</p>,
    // shaped like an article of the sample dictionary (the image named by its URL)
    private static ArticleDocument article() {
        ArticleDocument root = ArticleDocument.create(0);
        ArticleDocument p = root.addChild(12);
        p.addChild(1).setText("Hello world ");
        ArticleDocument a = p.addChild(7);
        a.setAttribute(1, "msdict:cat");
        a.addChild(1).setText("cat");
        p.addChild(13).setAttribute(1, "?data&idx=9");
        root.addChild(12).addChild(1).setText("second paragraph");
        return root;
    }

    private int find(String s) {
        return view.getText(0, view.getLength(), true).replace("\n", "").indexOf(s);
    }

    @Before
    public void setUp() {
        gc = new GraphicContext(RuntimeEnvironment.getApplication());
        ViewSize size = new ViewSize();
        size.setSize(400, 0);
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Only the image name used in article() resolves to a bitmap; any other name gives null.
        view = new DocumentView(gc, size, name -> "?data&idx=9".equals(name) ? new BitmapImage(red) : null, false);
        view.setDocument(article());
        view.setViewportSize(400, 300, false);
    }

    @Test
    public void tapOnLinkGivesUrlAndOnWordGivesWord() {
        // Probes inside the link: it takes the character one past the link's start, moves 2 px
        // right and halfway down its line, and maps that point back to an offset.
        Position cat = view.getPosition(find("cat") + 1);
        int pos = view.findPosition(cat.x + 2, cat.y + cat.height / 2, true);
        DocumentView.Span link = view.getLinkSpan(pos);
        assertEquals("msdict:cat", link.link);
        // The link span covers all of "cat": it starts where that text starts and is 3 characters
        // long.
        assertEquals(find("cat"), link.start);
        assertEquals(3, link.length);

        Position world = view.getPosition(find("world") + 2);
        pos = view.findPosition(world.x + 1, world.y + 1, true);
        // Plain text has no link span but still yields the word around the tapped offset.
        assertNull(view.getLinkSpan(pos));
        DocumentView.Span word = view.getWordSpan(pos);
        assertEquals("world", view.getText(word.start, word.length, false));
        // A point at x 390 near the top lies past the text, where findPosition gives -1.
        assertEquals(-1, view.findPosition(390, 5, true));
    }

    @Test
    public void selectionGivesTextAcrossParagraphs() {
        int start = find("cat"), end = find("second") + 6;
        Point a = new Point(), b = new Point();
        // The range is passed end first, yet the selection start comes out as the smaller offset.
        // a and b receive the two end points, with b on the later line.
        view.selectRange(end, start, false, a, b);
        assertEquals(start, view.getSelectionStart());
        assertEquals("cat\nsecond", view.getText(view.getSelectionStart(), view.getSelectionLength(), false));
        assertTrue(b.y > a.y);
        // Selecting from the caret to itself collapses the selection to length 0.
        view.selectRange(view.getCaret(), view.getCaret(), false, null, null);
        assertEquals(0, view.getSelectionLength());
    }

    @Test
    public void textScaleChangesLayoutButZoomDoesNot() {
        // Records the document height and the x of "world" before any scaling.
        int height = view.getDocumentHeight();
        int width = view.getPosition(find("world")).x;
        // Zoom 2 with the viewport halved to 200 by 150 leaves the document height unchanged, so
        // zoom does not change the layout size.
        gc.setZoom(2);
        view.setViewportSize(200, 150, false);
        assertEquals(height, view.getDocumentHeight());
        gc.setTextScale(2);
        view.relayout();
        // After the text scale is doubled, the test asks for more than 1.5 times the old height
        // and x, not exactly twice.
        assertTrue(view.getDocumentHeight() > height * 3 / 2);
        assertTrue(view.getPosition(find("world")).x > width * 3 / 2);
    }

    @Test
    public void longTextWrapsWithinWidthAndLongWordsSplit() {
        ArticleDocument root = ArticleDocument.create(0);
        StringBuilder text = new StringBuilder();
        // Builds 40 words, word0 to word39, each followed by a space, and then one 120-character
        // word with no spaces.
        for (int i = 0; i < 40; i++)
            text.append("word").append(i).append(' ');
        text.append("x".repeat(120));
        root.addChild(12).addChild(1).setText(text.toString());
        view.setDocument(root);
        // Every character, spaces included, counts toward the view's length.
        assertEquals(text.length(), view.getLength());
        int lines = 0, lastTop = -1;
        for (DocumentView.Run run : runs()) {
            // No run may extend past the 400 px width, so the text must wrap and the long word
            // must split.
            assertTrue(run.x + run.width <= 400);
            // A new top value marks a new line; at least 4 lines are expected.
            if (run.top != lastTop)
                lines++;
            lastTop = run.top;
        }
        assertTrue(lines >= 4);
        // A word is never split while it fits on a line of its own.
        for (int i = 0; i < 40; i++) {
            String w = "word" + i;
            int at = text.indexOf(w + " ");
            // Compares the first and last characters of each word: the same y means the word
            // stayed on one line.
            assertEquals(view.getPosition(at).y, view.getPosition(at + w.length() - 1).y);
        }
    }

    @Test
    public void superscriptIsRaisedAndSubscriptLowered() {
        ArticleDocument root = ArticleDocument.create(0);
        ArticleDocument p = root.addChild(12);
        p.addChild(1).setText("x");
        // Adds a span with verticalAlign 2 and then one with 1. The baseline checks below expect 2
        // to raise and 1 to lower.
        for (int align = 2; align >= 1; align--) {
            ArticleDocument span = p.addChild(3);
            NodeStyle style = new NodeStyle();
            style.verticalAlign = align;
            style.flags = 0x20;
            span.setStyle(style);
            span.addChild(1).setText("2");
        }
        view.setDocument(root);
        java.util.List<DocumentView.Run> runs = runs();
        // One run for "x" and one per span, in the order they were added.
        assertEquals(3, runs.size());
        // A smaller baseline is higher on screen, because y grows downward.
        assertTrue(runs.get(1).baseline < runs.get(0).baseline);
        assertTrue(runs.get(2).baseline > runs.get(0).baseline);
    }

    @Test
    public void largerTextIsDrawnBelowTheTopOfItsLine() {
        ArticleDocument root = ArticleDocument.create(0);
        ArticleDocument title = root.addChild(12);
        NodeStyle style = new NodeStyle();
        style.fontSize = 2;
        style.display = 2;
        style.flags = 4;
        title.setStyle(style);
        title.addChild(1).setText("Title");
        view.setDocument(root);
        DocumentView.Run run = runs().get(0);
        // Sets the run's own font, so that getLineTop refers to that font.
        gc.setFont(run.fontFamily, run.fontSize, run.fontStyle, run.fontWeight);
        // The baseline plus the line top gives the y of the font's top, which must not lie above
        // the run's top.
        assertTrue(run.baseline + gc.getLineTop() >= run.top);
    }

    private java.util.List<DocumentView.Run> runs() {
        return view.runs;
    }
}
