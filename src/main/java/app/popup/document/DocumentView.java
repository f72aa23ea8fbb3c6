/*
 * Flattens an ArticleDocument into one character string and a chain of DocNode paragraphs, then
 * records each placed piece of text or image as a Run. Painting, hit testing, selection and
 * scrolling all read those runs. relayout clears every structure and walks the tree with collect,
 * which ends paragraphs at breaks, rules and block tags. endParagraph builds a LayoutModel for the
 * gathered nodes and runs TextLayout, which calls drawRun back for each piece. Offsets into the
 * text string are the shared coordinate: leaves and leafStarts map offsets to nodes, and runs map
 * them to positions.
 */
package app.popup.document;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.text.DomElement;
import app.core.text.LayoutModel;
import app.core.text.LayoutRect;
import app.core.text.TextCanvas;
import app.text.layout.TextLayout;

/**
 * Lays a document out into paragraphs and lines at the width of its ViewSize and draws the part
 * in view. Text offsets count the characters of the text nodes and one per image; positions are in
 * document units (pixels at zoom 1). Holds the selection (caret and anchor) and the scroll.
 */
public class DocumentView implements TextLayout.RunDrawer {

    /**
     * link holds the target of a link span and is null for a word span.
     */
    public static class Span {
        public String link;
        public int start;
        public int length;

        Span(String link, int start, int length) {
            this.link = link;
            this.start = start;
            this.length = length;
        }
    }

    /** A piece of one line drawn from one node. */
    static class Run {
        /**
         * offset is where the run's characters begin within text; start is the matching offset in
         * the document text.
         */
        ArticleDocument node;
        int start, length, offset;
        char[] text;
        /**
         * lineHeight is the full height of the run's line; baseline is the y where text is drawn,
         * or an image's top.
         */
        int x, top, width, lineHeight, baseline;
        /**
         * A run that is not forward is measured from its right edge by xOf.
         */
        boolean forward;
        int color, fontFamily, fontSize, fontStyle, fontWeight;
        ImageRef image;
    }

    // Tags laid out as blocks: a paragraph ends before and after them.
    private static final int BLOCK_TAGS = 1 | 1 << 2 | 1 << 4 | 1 << 5 | 1 << 6 | 1 << 8 | 1 << 9 | 1 << 12
            | 1 << 14 | 1 << 15 | 1 << 16 | 1 << 17 | 1 << 18 | 1 << 19;
    private static final int TEXT = 1, LINK = 7, RULE = 10, BREAK = 11, IMAGE = 13;
    // An image names its source in attribute 4, or else in its URL (attribute 1).
    private static final int ATTR_HREF = 1, ATTR_NAME = 2, ATTR_SRC = 4;

    private final TextCanvas gc;
    private final ViewSize size;
    /**
     * Chooses white rather than black for the base style colour, set on every relayout.
     */
    private final boolean night;
    private ImageLoader imageLoader;
    private ArticleDocument document;

    /**
     * The two ends of the DocNode chain that addNode appends to.
     */
    private DocNode root, last;
    /**
     * Kept in the order TextLayout reported them, paragraph by paragraph; runAt and
     * getPositionInView return the first match in that order.
     */
    final ArrayList<Run> runs = new ArrayList<Run>();
    /**
     * Each node that has characters, in document order, with its first text offset at the same
     * index in leafStarts; both grow strictly, which leafAt relies on.
     */
    private final ArrayList<ArticleDocument> leaves = new ArrayList<ArticleDocument>();
    private final ArrayList<Integer> leafStarts = new ArrayList<Integer>();
    /**
     * All leaf characters joined together, with one U+FFFC character for each image.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * Replaced rather than cleared after each paragraph, because the LayoutModel keeps the list it
     * was given.
     */
    private ArrayList<ArticleDocument> paragraph = new ArrayList<ArticleDocument>();
    private HashMap<ArticleDocument, DomElement> elements = new HashMap<ArticleDocument, DomElement>();
    /**
     * paraLeft and paraRight are the current margins as narrowed by enclosing blocks; y is the top
     * of the next paragraph.
     */
    private int paraLeft, paraRight, y, docWidth, docHeight;
    /**
     * Both describe the paragraph being laid out, and drawRun reads them during endParagraph.
     */
    private DocNode current;
    private TextLayout layout;

    private int viewWidth, viewHeight, offsetX, offsetY, scrollX, scrollY;
    /**
     * position is the offset that relayout scrolls back to.
     */
    private int caret, anchor, position;

    public DocumentView(TextCanvas gc, ViewSize size, ImageLoader imageLoader, boolean night) {
        this.gc = gc;
        this.size = size;
        this.imageLoader = imageLoader;
        this.night = night;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setDocument(ArticleDocument document) {
        loadDocument(document, false);
    }

    /** Lays the document out; keepPosition keeps the scroll and the offset in view. */
    public void loadDocument(ArticleDocument document, boolean keepPosition) {
        this.document = document;
        // The selection is reset on every load, even when the position is kept.
        caret = anchor = 0;
        if (!keepPosition)
            scrollX = scrollY = position = 0;
        relayout();
    }

    public void clear() {
        loadDocument(null, false);
    }

    public ArticleDocument getDocument() {
        return document;
    }

    /** Lays the document out again (width, text size or images changed) and brings back the kept offset. */
    public void relayout() {
        root = last = null;
        runs.clear();
        leaves.clear();
        leafStarts.clear();
        text.setLength(0);
        // New instances, because the LayoutModels of the previous layout hold references to the
        // old ones.
        elements = new HashMap<ArticleDocument, DomElement>();
        paragraph = new ArrayList<ArticleDocument>();
        y = 0;
        // docWidth starts at the layout width and only grows, to the widest line, in endParagraph.
        docWidth = size.width;
        paraLeft = 0;
        paraRight = size.width;
        // Set before collecting so each run's resolved colour can inherit it.
        gc.getBaseStyle().color = night ? 0xFFFFFF : 0;
        // With no document or a zero width nothing is collected, leaving a view of zero height.
        if (document != null && size.width > 0) {
            collect(document);
            // Closes the trailing paragraph that no block end closed.
            endParagraph();
        }
        docHeight = y;
        // runAt looks the kept offset up among the new runs; with no run found the view goes to
        // the top.
        scrollToPosition(position);
        gc.invalidate();
    }

    /**
     * Walks the tree depth first. A break only ends the paragraph. A rule ends it and adds a
     * DocNode without a model, 9 dp tall, and its children are not visited.
     */
    private void collect(ArticleDocument node) {
        int type = node.getType();
        if (type == BREAK) {
            endParagraph();
            return;
        }
        if (type == RULE) {
            endParagraph();
            DocNode rule = addNode(text.length());
            rule.height = gc.toPixels(9);
            y += rule.height;
            return;
        }
        // Types of 32 and above are never blocks, since a shift by 32 or more would wrap. Example:
        // type 12 tests bit 4096, which BLOCK_TAGS includes.
        boolean block = type < 32 && (BLOCK_TAGS & 1 << type) != 0;
        NodeStyle style = node.getStyle();
        // Margins are saved here and restored after the children, so nested block margins add up
        // and unwind in order.
        int left = paraLeft, right = paraRight;
        if (block) {
            endParagraph();
            if (style != null) {
                y += gc.toPixels(style.marginTop);
                paraLeft += gc.toPixels(style.marginLeft);
                paraRight -= gc.toPixels(style.marginRight);
            }
        }
        // Only nodes with characters become leaves; an image counts as one character and gets a
        // DomElement whose image comes from attribute 4, or else attribute 1.
        if (node.getLength() > 0) {
            if (type == IMAGE)
                elements.put(node, new DomElement(loadImage(node.getAttribute(ATTR_SRC) != null
                        ? node.getAttribute(ATTR_SRC) : node.getAttribute(ATTR_HREF))));
            leaves.add(node);
            leafStarts.add(text.length());
            if (type == TEXT)
                text.append(node.getText(), 0, node.getLength());
            else
                for (int i = 0; i < node.getLength(); i++)
                    text.append('\uFFFC');
            paragraph.add(node);
        }
        for (ArticleDocument child = node.getFirstChild(); child != null; child = child.getNextSibling())
            collect(child);
        // The block's own content is closed into a paragraph before its bottom margin is added.
        if (block) {
            endParagraph();
            if (style != null)
                y += gc.toPixels(style.marginBottom);
            paraLeft = left;
            paraRight = right;
        }
    }

    private ImageRef loadImage(String name) {
        // A null loader, a null name or any exception from the loader gives null, which makes a
        // zero-sized element.
        try {
            return imageLoader != null && name != null ? imageLoader.getImage(name) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The DocNode starts empty at y; the caller sets its end and height.
     */
    private DocNode addNode(int start) {
        DocNode node = new DocNode();
        node.start = node.end = start;
        node.top = y;
        if (last == null)
            root = node;
        else
            last.next = node;
        last = node;
        return node;
    }

    private void endParagraph() {
        if (paragraph.isEmpty())
            return;
        // The paragraph holds the last paragraph.size() leaves. Example: with 5 leaves and a
        // 2-leaf paragraph, start is leafStarts[3].
        int start = leafStarts.get(leaves.size() - paragraph.size());
        current = addNode(start);
        current.end = text.length();
        // The width is kept at least 1 even when margins meet or cross.
        current.model = new LayoutModel(gc, paragraph, elements, paraLeft, y, Math.max(1, paraRight - paraLeft));
        current.height = current.model.getHeight();
        for (LayoutModel.Line line : current.model.lines)
            docWidth = Math.max(docWidth, line.left + line.width);
        // layout must be assigned before layout() runs, since drawRun reads its cursor for every
        // run.
        layout = new TextLayout(current.model, gc, this, false);
        layout.layout(0, current.model.getLineCount());
        y += current.height;
        paragraph = new ArrayList<ArticleDocument>();
    }

    /** Records each run TextLayout places; drawing and hit tests use the records. */
    @Override
    public void drawRun(NodeStyle params, LayoutRect box, int minLeft, char[] chars, int offsetInNode, int len,
                        boolean forward, Point start, Point end) {
        Run run = new Run();
        // The cursor gives the node and the characters of the paragraph consumed before the run,
        // so start becomes a document offset. A null chars marks an image, which covers the rest
        // of its node.
        run.node = layout.getCursor().getNode();
        run.start = current.start + layout.getCursor().getConsumed();
        run.length = chars != null ? len : run.node.getLength() - offsetInNode;
        run.text = chars;
        run.offset = offsetInNode;
        run.forward = forward;
        run.x = box.x;
        run.top = box.y;
        // Finds the line by matching its top to the box top; the last matching line is kept.
        for (LayoutModel.Line line : current.model.lines)
            if (line.top == box.y)
                run.lineHeight = line.height;
        run.color = params.color;
        run.fontFamily = params.fontFamily;
        run.fontSize = params.fontSize;
        // ORs 4 into the style when the decoration is 1 or when the node is inside a link that has
        // a target.
        run.fontStyle = params.fontStyle | (params.decoration == 1 || findLink(run.node) != null ? 4 : 0);
        run.fontWeight = params.fontWeight;
        // TextLayout shortens the box's height by the paragraph's display; the line keeps its full height.
        if (chars != null) {
            run.width = box.width;
            gc.setFont(run.fontFamily, run.fontSize, run.fontStyle, run.fontWeight);
            // The text baseline is set getLineBottom() above the line's bottom and shifted by the
            // node's indent.
            run.baseline = box.y + run.lineHeight - gc.getLineBottom() + TextLayout.measureIndent(run.node, gc);
        } else {
            DomElement element = current.model.getElement(run.node);
            run.image = element != null ? element.image : null;
            run.width = element != null ? element.getWidth() : 0;
            // Images sit on the line's bottom, so their top is the line bottom minus the image
            // height.
            run.baseline = box.y + run.lineHeight - (element != null ? element.getHeight() : 0);
        }
        runs.add(run);
    }

    /** Called by the GraphicContext with its canvas; draws the runs in view and the selection. */
    public void paint(TextCanvas context) {
        Canvas canvas = context.getCanvas();
        Paint paint = context.getPaint();
        float zoom = context.getZoom();
        // After this translation, runs are drawn at their document coordinates.
        canvas.translate((offsetX - scrollX) / zoom, (offsetY - scrollY) / zoom);
        // With no view height set, the whole document counts as in view.
        int top = scrollY, bottom = scrollY + (viewHeight > 0 ? viewHeight : docHeight);
        int from = getSelectionStart(), to = from + getSelectionLength();
        for (DocNode node = root; node != null; node = node.next) {
            // Rules are drawn first, as a line one unit thick across the document width through
            // their middle.
            if (node.model == null && node.top + node.height > top && node.top < bottom) {
                paint.setColor(0xFF808080);
                canvas.drawRect(0, node.top + node.height / 2, docWidth, node.top + node.height / 2 + 1, paint);
            }
        }
        for (Run run : runs) {
            // Runs outside the visible range are skipped; image runs draw their image, and runs
            // with neither an image nor text draw nothing.
            if (run.top + run.lineHeight <= top || run.top >= bottom)
                continue;
            if (run.image != null) {
                context.drawImage(run.x, run.baseline, run.image);
                continue;
            }
            if (run.text == null)
                continue;
            context.setFont(run.fontFamily, run.fontSize, run.fontStyle, run.fontWeight);
            // Clips the selection to this run and turns its ends into x through xOf, so the
            // highlight also follows runs that are not forward.
            int a = Math.max(from, run.start), b = Math.min(to, run.start + run.length);
            if (a < b) {
                paint.setColor(0x6633B5E5);
                canvas.drawRect(xOf(run, a), run.top, xOf(run, b), run.top + run.lineHeight, paint);
            }
            // run.color carries no alpha, so full opacity is ORed in.
            paint.setColor(0xFF000000 | run.color);
            canvas.drawText(run.text, run.offset, run.length, run.x, run.baseline, paint);
        }
    }

    /** Makes this the view the GraphicContext draws. */
    public void prepareDraw() {
        gc.setTarget(this);
    }

    /**
     * For text, measures the characters from run.start to offset in the run's font; an image
     * counts as its full width once offset is past its start. Example: a forward run at x 10 whose
     * first three characters measure 24 gives 34 for start plus 3.
     */
    private int xOf(Run run, int offset) {
        gc.setFont(run.fontFamily, run.fontSize, run.fontStyle, run.fontWeight);
        int w = run.text == null ? (offset > run.start ? run.width : 0)
                : gc.measureText(run.text, run.offset, offset - run.start);
        return run.forward ? run.x + w : run.x + run.width - w;
    }

    /**
     * Returns the first run that contains offset, or else the last run ending exactly at offset,
     * so an offset just past a line's end still maps to a run.
     */
    private Run runAt(int offset) {
        Run found = null;
        for (Run run : runs) {
            if (offset >= run.start && offset < run.start + run.length)
                return run;
            if (offset == run.start + run.length)
                found = run;
        }
        return found;
    }

    /** The offset of the character at (x, y), or -1 when there is none there. */
    public int findPosition(int x, int y, boolean exact) {
        // Only runs on y's line are checked. Inside a run, the result is the first character whose
        // far edge passes x; outside every run it is the last character of the last run scanned on
        // that line, unless exact.
        Run near = null;
        for (Run run : runs) {
            if (y < run.top || y >= run.top + run.lineHeight)
                continue;
            if (x >= run.x && x < run.x + run.width) {
                for (int i = run.start; i < run.start + run.length; i++)
                    if (run.forward ? xOf(run, i + 1) > x : xOf(run, i + 1) <= x)
                        return i;
                return run.start + run.length - 1;
            }
            near = run;
        }
        return exact || near == null ? -1 : near.start + near.length - 1;
    }

    public Position getPosition(int offset) {
        Position p = new Position();
        // Without a run at offset, the Position keeps its defaults.
        Run run = runAt(offset);
        if (run != null) {
            p.x = xOf(run, offset);
            p.y = run.top;
            p.height = run.lineHeight;
        }
        return p;
    }

    /** The offset kept in view: the first on the top line shown. */
    public int getPosition() {
        return getPositionInView();
    }

    /**
     * Returns the start of the first run, in list order, whose bottom lies below scrollY, and 0
     * when there are no runs.
     */
    public int getPositionInView() {
        for (Run run : runs)
            if (run.top + run.lineHeight > scrollY)
                return run.start;
        return 0;
    }

    /** Keeps offset in view over the next layouts; scroll moves there now. */
    public void setPosition(int offset, boolean scroll) {
        // Only stores the offset unless scroll is set; the next relayout scrolls to it.
        position = offset;
        if (scroll)
            scrollToPosition(offset);
    }

    public void scrollToPosition(int offset) {
        Run run = runAt(offset);
        // Clamps to the range 0 to docHeight minus viewHeight. Example: top 900, docHeight 1000
        // and viewHeight 300 give 700; a document shorter than the view stays at 0.
        int top = run != null ? run.top : 0;
        scrollY = Math.max(0, Math.min(top, docHeight - viewHeight));
        gc.invalidate();
    }

    /**
     * Selects from anchor to caret. The points get the view positions of the selection's start
     * (bottom left) and end (bottom right); a point stays 0 where there is no text.
     */
    public void selectRange(int caret, int anchor, boolean scroll, Point start, Point end) {
        this.caret = caret;
        this.anchor = anchor;
        // caret may come before anchor, so the range is ordered first; end is only filled when the
        // selection is not empty.
        int from = getSelectionStart(), to = from + getSelectionLength();
        if (start != null)
            toView(from, start);
        if (end != null && to > from)
            toView(to, end);
        if (scroll)
            scrollToPosition(caret);
        gc.invalidate();
    }

    private void toView(int offset, Point point) {
        Run run = runAt(offset);
        if (run == null)
            return;
        float zoom = gc.getZoom();
        // Scales document units by zoom, then applies the view offset and scroll, at the bottom of
        // the run's line.
        point.x = (int) (xOf(run, offset) * zoom) + offsetX - scrollX;
        point.y = (int) ((run.top + run.lineHeight) * zoom) + offsetY - scrollY;
    }

    public int getCaret() {
        return caret;
    }

    public int getSelectionStart() {
        return Math.min(caret, anchor);
    }

    public int getSelectionLength() {
        return Math.abs(caret - anchor);
    }

    /**
     * Scans back from the last leaf to the first whose start is at or before offset; an offset at
     * or past the text end gives null.
     */
    private ArticleDocument leafAt(int offset) {
        for (int i = leaves.size() - 1; i >= 0; i--)
            if (leafStarts.get(i) <= offset)
                return offset < text.length() ? leaves.get(i) : null;
        return null;
    }

    private static ArticleDocument findLink(ArticleDocument node) {
        // Returns the nearest ancestor link that has a target, passing over links without one.
        for (; node != null; node = node.getParent())
            if (node.getType() == LINK && node.getAttribute(ATTR_HREF) != null)
                return node;
        return null;
    }

    /** The link around offset: its target and the offsets of its text; null outside links. */
    public Span getLinkSpan(int offset) {
        // The span runs from the first to the end of the last leaf under the same link, found by
        // scanning every leaf.
        ArticleDocument link = findLink(leafAt(offset));
        if (link == null)
            return null;
        int start = -1, end = -1;
        for (int i = 0; i < leaves.size(); i++) {
            if (findLink(leaves.get(i)) == link) {
                if (start < 0)
                    start = leafStarts.get(i);
                end = leafStarts.get(i) + leaves.get(i).getLength();
            }
        }
        return new Span(link.getAttribute(ATTR_HREF), start, end - start);
    }

    /** The word (letters and digits) around offset within its paragraph; null off a word. */
    public Span getWordSpan(int offset) {
        // Letters, digits, apostrophes and hyphens count as word characters; growth stops at the
        // paragraph's bounds, so words never join across paragraphs.
        if (offset < 0 || offset >= text.length() || !isWordChar(text.charAt(offset)))
            return null;
        DocNode para = root;
        while (para != null && para.end <= offset)
            para = para.next;
        int start = offset, end = offset + 1;
        while (start > para.start && isWordChar(text.charAt(start - 1)))
            start--;
        while (end < para.end && isWordChar(text.charAt(end)))
            end++;
        return new Span(null, start, end - start);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '\'' || c == '-';
    }

    /** The nearest value of attribute attr on the node at offset or its ancestors. */
    public String getLanguageAt(int offset, int attr) {
        for (ArticleDocument node = leafAt(offset); node != null; node = node.getParent())
            if (node.getAttribute(attr) != null)
                return node.getAttribute(attr);
        return null;
    }

    /** The text from start; paragraphs end with a line break, images are left out. */
    public String getText(int start, int length, boolean images) {
        // Rules have empty ranges and add nothing; each later paragraph with text in range is
        // preceded by a newline.
        StringBuilder out = new StringBuilder();
        int end = Math.min(start + length, text.length());
        for (DocNode para = root; para != null; para = para.next) {
            int a = Math.max(start, para.start), b = Math.min(end, para.end);
            if (a >= b)
                continue;
            if (out.length() > 0)
                out.append('\n');
            for (int i = a; i < b; i++)
                if (images || text.charAt(i) != '\uFFFC')
                    out.append(text.charAt(i));
        }
        return out.toString();
    }

    /** Offset of the anchor named name (attribute 2 of a node), or -1. */
    public int findFragmentOffset(String name) {
        // Finds the first node, in document order, whose attribute 2 equals name, then walks on to
        // the first leaf at or after it and returns that leaf's start; if no leaf follows, the
        // outer search continues.
        for (ArticleDocument node = document; node != null; node = DomElement.nextNode(node, null)) {
            if (name.equals(node.getAttribute(ATTR_NAME))) {
                for (ArticleDocument n = node; n != null; n = DomElement.nextNode(n, null)) {
                    int i = leaves.indexOf(n);
                    if (i >= 0)
                        return leafStarts.get(i);
                }
            }
        }
        return -1;
    }

    public DocNode getRootNode() {
        return root;
    }

    public int getLength() {
        return text.length();
    }

    public int getDocumentWidth() {
        return docWidth;
    }

    public int getDocumentHeight() {
        return docHeight;
    }

    /** layout true: the width to lay out at (lays out again when it changes); false: the part in view. */
    public void setViewportSize(int width, int height, boolean layout) {
        // Only a change of width relays the document out; the height is stored alone.
        if (layout) {
            boolean changed = width != size.width;
            size.setSize(width, height);
            if (changed)
                relayout();
        } else {
            viewWidth = width;
            viewHeight = height;
        }
        gc.invalidate();
    }

    public void setViewportOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        gc.invalidate();
    }

    public int getTopOffset() {
        return offsetY;
    }

    public int getScrollX() {
        return scrollX;
    }

    public void setScrollX(int scrollX) {
        // The scroll is stored as given, without clamping.
        this.scrollX = scrollX;
        gc.invalidate();
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
        gc.invalidate();
    }
}
