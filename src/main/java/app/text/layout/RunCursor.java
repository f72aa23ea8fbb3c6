/*
 * Tracks a character position across a chain of document nodes: the current node, the offset
 * inside it and the total count of characters passed, skipping nodes of zero length.
 */
package app.text.layout;

import app.core.text.DomElement;
import app.popup.document.ArticleDocument;

public class RunCursor
{
	ArticleDocument node; 
	int offset;
	int consumed;
	ArticleDocument end; 
	
	public ArticleDocument getNode()
	{
		return node;
	}
	public int getOffset()
	{
		return offset;
	}
	public int getConsumed()
	{
		return consumed;
	}
	public boolean reset(ArticleDocument node, ArticleDocument end)
	{
		this.node = this.end = end; 
		this.node = node;
		offset = consumed = 0;
		while (this.node != null && this.node.getLength() == 0)
			this.node = DomElement.nextNode(this.node, this.end);
		return this.node != null;
	}

	/**
	 * Returns the number of characters passed, which is fewer than count if the nodes run out. The
	 * cursor never rests at a node's end: offset 1 in a 3-char node plus advance(2) lands at
	 * offset 0 of the next non-empty node.
	 */
	public int advance(int count)
	{
		int i;
		for (i = 0; i < count && node != null; )
		{
			if (node.getLength() - offset > count - i)
			{
				offset += count - i;
				i = count;
			}
			else
			{
				i += node.getLength() - offset;
				offset = 0;
				do 
				{
					node = DomElement.nextNode(node, end);
				} while (node != null && node.getLength() == 0);
			}
		}
		consumed += i;
		return i;
	}
}
