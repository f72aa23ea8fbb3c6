/*
 * Draws the lines of a LayoutModel through a RunDrawer callback, splitting each line into runs of
 * left-to-right and right-to-left script. layoutLines walks the model's lines from the first one,
 * advancing the shared RunCursor past lines before ll_head and handing the rest to layoutRun.
 * layoutRun chooses a start x from the paragraph style's alignment, then alternates drawForward
 * and drawBackward, sizing each run with countScriptRun and placing it with measureRange. Drawing
 * moves the one cursor, so lines are consumed in document order from where the constructor put it,
 * at the model's first non-empty node.
 */
package app.text.layout;

import android.graphics.Point;

import app.log.DebugLog;
import app.core.text.DomElement;
import app.core.text.LayoutModel;
import app.core.text.LayoutRect;
import app.core.text.TextCanvas;
import app.popup.document.ArticleDocument;
import app.popup.document.NodeStyle;

public class TextLayout
{
	LayoutModel model;
	TextCanvas canvas;
	RunDrawer drawer; 
	boolean rtl;
	/**
	 * Shared position that drawForward, drawBackward and layoutLines move forward; measureRange
	 * and countScriptRun work on copies, so measuring never shifts what is drawn next.
	 */
	RunCursor cursor;
	NodeStyle params;
	LayoutRect box = null; 
	NodeStyle scratch = null;

	// Arabic, Hebrew, NKo, Syriac and Thaana blocks count as right-to-left
	public static boolean isLtrChar(char c)
	{
		return 
			!((c >= (char)0x600 && c <= (char)0x6FF) || 
			  (c >= (char)0x590 && c <= (char)0x5FF) || 
			  (c >= (char)0x7C0 && c <= (char)0x7FF) || 
			  (c >= (char)0x700 && c <= (char)0x74F) || 
			  (c >= (char)0x780 && c <= (char)0x7BF)
			);
	}
	
	/**
	 * Characters below 'A' (digits, spaces, most punctuation) and square brackets take no
	 * direction; e.g. '7' and '[' are neutral, 'a' is not.
	 */
	static boolean isNeutralChar(char c)
	{ 
		return (c < 'A' || c == '[' || c == ']');
	}
	
	public static boolean hasMixedScript(boolean dir, char text[], int offset, int len)
	{
		for (int i = offset; i < offset + len; ++i)
			if (!isNeutralChar(text[i]) && isLtrChar(text[i]) != dir)
				return true;
		return false;
	}
	
	int measureRange(int len)
	{
		// Width of the next len characters, found on a copy of this.cursor (reset at its node,
		// then stepped by its offset). Type 1 nodes are measured with their collected font; other
		// nodes add their model element's width, or 0 when there is none.
		RunCursor cursor = new RunCursor();
		cursor.reset(this.cursor.getNode(), null);
		cursor.advance(this.cursor.getOffset());
		
		int x;
		for (x = 0; len > 0; )
		{
			ArticleDocument node = cursor.getNode();
			int offset = cursor.getOffset();
			int ncount = node.getLength() - offset;			
			if (ncount > len)
				ncount = len;
			
			switch(node.getType())
			{
			case 1:
				{
					NodeStyle params = new NodeStyle();
					node.collectStyle(params, 1048575);
					params.inherit(canvas.getBaseStyle(), 69840);
					canvas.setFont(params.fontFamily, params.fontSize, params.fontStyle, params.fontWeight);
					x += canvas.measureText(node.getText(), offset, ncount);
				}
				break;
			default:
				{
					DomElement bnode = model.getElement(node);
					if (bnode != null)
						x += bnode.getWidth();
				}
				break;
			}
			cursor.advance(ncount);
			len -= ncount;
		}
		return x;
	}
	
	// Indentation added by the display styles of the node and its ancestors
	@SuppressWarnings("incomplete-switch")
	public static int measureIndent(ArticleDocument node, TextCanvas canvas)
	{
		int indent = 0;
		for (; node != null; node = node.getParent())
		{
			NodeStyle params = node.getStyle();
			// Only styles with flag 0x20 contribute, and the shifts of all ancestors are summed.
			// With lineTop 0 and lineBottom 19 the step is (19-0+1)/2 = 10: subtracted for
			// verticalAlign 2, added for 1.
			if (params != null && (params.flags & 0x20) != 0)
			{
				NodeStyle tmp = new NodeStyle();
				switch(params.verticalAlign)
				{
				case 2:
					tmp.reset();
					node.collectStyle(tmp, 69840);
					canvas.setFont(tmp.fontFamily, tmp.fontSize, tmp.fontStyle, tmp.fontWeight);
					indent -= (canvas.getLineBottom() - canvas.getLineTop() + 1) / 2;
					break;
				case 1:
					tmp.reset();
					node.collectStyle(tmp, 69840);
					canvas.setFont(tmp.fontFamily, tmp.fontSize, tmp.fontStyle, tmp.fontWeight);
					indent += (canvas.getLineBottom() - canvas.getLineTop() + 1) / 2;
					break;
				case 0:
					break;
				default:
					DebugLog.check(false);
					break;
				}
			}
		}
		return indent;
	}
	
	public RunCursor getCursor()
	{
		return cursor;
	}
	
	// Length of the leading run of the given direction; trailing neutral chars
	// join the run only when it has the paragraph's direction
	int countScriptRun(boolean dir, int len)
	{
		// With rtl set the whole remainder is one run, so layoutRun draws the entire line in the
		// paragraph direction and its opposite-direction pass gets length 0.
		if (rtl)
			return len;
		
		RunCursor cursor = new RunCursor();
		cursor.reset(this.cursor.getNode(), null);
		cursor.advance(this.cursor.getOffset());
		
		int i, j;
		boolean dir_default;
		
		// i counts scanned chars; j is one past the last non-neutral char of direction dir, and
		// non-text nodes count as neutral. Example in an LTR paragraph: for "ab 1" followed by a
		// Hebrew letter and dir true, the scan stops at index 4 and returns i = 4, so the neutrals
		// join the run. For two Hebrew letters, a space and "a" with dir false, it returns j = 2,
		// leaving the space to the next run.
		for (i = 0, j = 0, dir_default = params.direction == 0;  (i < len);)
		{
			ArticleDocument node = cursor.getNode();
			DebugLog.check (node != null);
			switch (node.getType())
			{
			case 1:
				{
					char text[] = node.getText(); 
					char c = text[cursor.getOffset()];				
					if (!isNeutralChar(c))
					{
						if (isLtrChar(c) != dir)
							return dir == dir_default ? i : j;
						j = i + 1;
					}
				}
				break;
			}
			i++;
			cursor.advance(1);
		}
		
		return i;
	}
	
	public TextLayout(LayoutModel model, TextCanvas canvas, RunDrawer drawer, boolean rtl)
	{
		this.model = model;
		this.canvas = canvas;
		this.drawer = drawer;
		this.rtl = rtl;
		DebugLog.check((cursor = new RunCursor()).reset(model.getFirstNode(), model.getLastNode()) || 
				model.getNodeCount() == 0);
		params = new NodeStyle();
		DomElement.resolveStyle(this.model.getFirstNode(), params, 133125, canvas);
	}
		
	/**
	 * One rect is reused across forward draws, so a box kept by the drawer changes on the next
	 * call; obtainParams reuses its style the same way.
	 */
	LayoutRect obtainBox(int x, int y, int w, int h)
	{
		if (box == null)
			box = new LayoutRect(x, y, w, h);
		else
		{
			box.setPosition(x, y);
			box.setSize(w, h);
		}			
		return box;	
	}

	NodeStyle obtainParams()
	{
		if (scratch == null)
			scratch = new NodeStyle();
		scratch.reset();
		return scratch;
	}
	
	/**
	 * Draws len characters rightward from x: each text slice is measured and drawn with its box
	 * left at x, then x grows by its width. Non-empty non-text nodes draw a zero-width box and add
	 * their element's width. this.cursor ends len characters further on.
	 */
	void drawForward(int len, int rect_left, int x, int y, int h, Point hr_start, Point hr_end)
	{
		while (len > 0)
		{
			ArticleDocument child = cursor.getNode();
			int nchars = child.getLength() - cursor.getOffset();
			NodeStyle params = obtainParams();
			child.collectStyle(params, 1048575);
			params.inherit(canvas.getBaseStyle(), 1048575);
			int nindent = 0, bw = 0;
			if (nchars > len)
				nchars = len;
			
			
			switch (child.getType())
			{	
			case 1:
				{
					int ncount = nchars;
					nindent = measureIndent(child, canvas);
					
					canvas.setFont(params.fontFamily, params.fontSize, params.fontStyle, params.fontWeight);
					
					bw = canvas.measureText(child.getText(), cursor.getOffset(), ncount);
					LayoutRect box = obtainBox(x, y, bw, h);					
					drawer.drawRun(params, box, rect_left + nindent, child.getText(), 
							cursor.getOffset(), ncount, true, hr_start, hr_end);
				}
				break; 
			default:
				{
					if (child.getLength() > 0)
					{
					DomElement bnode = model.getElement(child);
					bw = (bnode == null ? 0 : bnode.getWidth());
					
					LayoutRect box = obtainBox(x, y, 0, h);					
					drawer.drawRun(params, box, rect_left, null, 0, 0, true, hr_start, hr_end);
					}
				}
				break;
			}
			len -= nchars; x += bw;
			cursor.advance(nchars);
		}		
	}

	/**
	 * Mirror of drawForward: x is the right edge, each box spans x - bw to x and x shrinks, with a
	 * new rect per slice.
	 */
	void drawBackward(int len, int rect_left, int x, int y, int h, Point hr_start, Point hr_end)
	{
		while (len > 0)
		{
			ArticleDocument child = cursor.getNode();
			int nchars = child.getLength() - cursor.getOffset();
			NodeStyle params = obtainParams();
			child.collectStyle(params, 1048575);			
			params.inherit(canvas.getBaseStyle(), 1048575);
			int ncount, nindent, bw = 0;
			
			if (nchars > len)
				nchars = len;
			
			switch (child.getType())
			{	
			case 1:
				{
					ncount = nchars;
					nindent = measureIndent(child, canvas);
					
					canvas.setFont(params.fontFamily, params.fontSize, params.fontStyle, params.fontWeight);
					
					bw = canvas.measureText(child.getText(), cursor.getOffset(), ncount);					
					
					LayoutRect box = new LayoutRect(x - bw, y, bw, h);
					drawer.drawRun(params, box, rect_left + nindent, child.getText(), 
							cursor.getOffset(), ncount, false, hr_start, hr_end);
				}
				break; 
			default:
				{
					if (child.getLength() > 0)
					{
					DomElement bnode = model.getElement(child);
					bw = (bnode == null ? 0 : bnode.getWidth());
					
					LayoutRect box = new LayoutRect(x - bw, y, 0, h);
					drawer.drawRun(params, box, rect_left, null, 0, 0, false, hr_start, hr_end);
					}
				}
				break;
			}
			len -= nchars;
			cursor.advance(nchars);
			x -= bw;
		}		
	}
	
	void layoutRun(int rect_left, int ll_top, LayoutModel.Line run, boolean firstLine, Point hr_start, Point hr_end)
	{
		int h = run.height;
		NodeStyle params = this.params;
		int x, w = run.width;
		
		if (firstLine)
		{
			int indent = model.getIndent(params.textIndent);
			w -= indent;			
			if (params.direction != 1)
				rect_left += indent;
		}
		
		// Example with model width 300 and w 200: right gives rect_left + 100, center gives
		// rect_left + 50; any other value aligns by direction.
		switch (params.textAlign)
		{
		case 0: // left
			x = rect_left;
			break;
		case 1: // right
			x = rect_left + (model.getWidth() - w);
			break;
		case 2: // center
			x = rect_left + (model.getWidth() - w) / 2;
			break;
		default:
			x = (params.direction == 1 ? rect_left + (model.getWidth() - w) : rect_left);
			break;
		}
		
		// With flag 0x04 set, display 2 halves the height and display 1 takes two thirds (30
		// becomes 15 or 20), while other display values keep it; without the flag two thirds is
		// used.
		if ((params.flags & 0x04) != 0)
		{
			switch (params.display)
			{
				case 2:
					h >>= 1;
					break;
				case 1:
					h = (h << 1) / 3;
					break;				
			}
		}
		else
		{
			DebugLog.check (false);
			h = (h << 1) / 3;
		}		
		
		if (params.direction == 0)
		
			for (int rem = run.length; rem > 0; )
			{
				int cr_len = countScriptRun(true, rem);				
				int min_width = (cr_len < rem ? measureRange(cr_len) : 0);
				
				drawForward(cr_len, run.left, x, ll_top, h, hr_start, hr_end);
				rem -= cr_len; x += min_width;
				cr_len = countScriptRun(false, rem); 
				x += measureRange(cr_len);

				drawBackward(cr_len, run.left, x, ll_top, h, hr_start, hr_end);
				rem -= cr_len;
			}
		
		else
		{
			DebugLog.check(params.direction == 1);
			for (int rem = run.length; rem > 0; )
			{
				int cr_len = countScriptRun(false, rem); 
				int min_width = (cr_len < rem ? measureRange(cr_len) : 0);
				
				drawBackward(cr_len, run.left, x, ll_top, h, hr_start, hr_end);
				rem -= cr_len; x -= min_width; 
				cr_len = countScriptRun(true, rem); 
				x -= measureRange(cr_len);

				drawForward(cr_len, run.left, x, ll_top, h, hr_start, hr_end);
				rem -= cr_len;
			}
		}
	}
	
	public void layout(int ll_head, int ll_count)
	{
		layoutLines(ll_head, ll_count, null, null);
	}
	
	public void layoutLines(int ll_head, int ll_count, Point hr_start, Point hr_end)
	{
		DebugLog.check (ll_head < model.getLineCount());
		
		int ll_tail = ll_head + ll_count;
		DebugLog.check(ll_tail <= model.getLineCount());
		
		int left = model.getLeft(), top = model.getTop(), idx;

		for (idx = 0; idx < ll_tail; idx++)
		{
			LayoutModel.Line run = (LayoutModel.Line)model.lines.elementAt(idx);
			if (idx >= ll_head)
				layoutRun(left, top, run, idx == 0, hr_start, hr_end);
			else
				cursor.advance(run.length);
			top += run.height;
		}
	}
	
	
	/**
	 * Receives one slice per call. Text slices carry the node's chars, an offset, a length and
	 * min_left of the line left plus measureIndent; other nodes carry null text, length 0 and the
	 * bare line left. forward is true when the box grows right from x and false when it ends at x;
	 * start and end are passed through unchanged.
	 */
	public interface RunDrawer
	{
		public void drawRun(NodeStyle params, LayoutRect box, int min_left, 
				char text[], int offsetInNode, int len, boolean forward, Point start, Point end);
	}
}
