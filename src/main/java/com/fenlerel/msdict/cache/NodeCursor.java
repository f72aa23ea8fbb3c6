package com.fenlerel.msdict.cache;

import app.popup.Counter;
import app.popup.document.ArticleDocument;
import app.log.DebugLog;
import com.fenlerel.msdict.viewer.catalog.MSDEngineBase;

public class NodeCursor {

  /**
   * first is where find and lookup start scanning; parent is the node whose container's children
   * this cursor lists.
   */
  ArticleDocument first, parent;
  
  public NodeCursor(ArticleDocument root) {
    setRoot(root);
  }

  /**
   * Used by moveTo so that the new cursor keeps the same scan start.
   */
  private NodeCursor(ArticleDocument first, ArticleDocument parent) {
    this.first = first;
    this.parent = parent;
  }

    // reads the dictionary and entry numbers of a "rec://" link
    protected static boolean parseRecordUrl(ArticleDocument node, Counter ref_dictionary, Counter ref_entry)
  {
    DebugLog.check(node!=null);
    DebugLog.check(node.getType()==9);
    ArticleDocument content=node.getFirstChild();
    DebugLog.check(content!=null);
    DebugLog.check(content.getType()==1 || content.getType()==7);
    DebugLog.check(content.getNextSibling()==null || content.getNextSibling().getType()==8);
    // Only a type 7 first child carries the URL, in attribute 1; otherwise no numbers are read.
    if (content.getType()!=7)
      return false;

    String url=content.getAttribute(1);
    if (url==null)
      return false;
    DebugLog.check(url.startsWith("rec://"));
    int index=6;
    ref_dictionary.value = 0;
    while (index< url.length() && url.charAt(index)>='0' && url.charAt(index)<='9')
    {
      ref_dictionary.value*=10;
      ref_dictionary.value+=url.charAt(index)-'0';
      ++index;
    }
    ++index;
    ref_entry.value = 0;
    while (index< url.length() && url.charAt(index)>='0' && url.charAt(index)<='9')
    {
      ref_entry.value *= 10;
      ref_entry.value += url.charAt(index)-'0';
      ++index;
    }
    return true;
  }

  /**
   * Prefers attribute 2 of a type 7 first child as the key; otherwise joins the text of the type 1
   * node, taking the one under the type 7 node if there is one.
   */
  protected static String keyOf(ArticleDocument node)
  {
    DebugLog.check(node!=null);
    DebugLog.check(node.getType()==9);
    ArticleDocument content=node.getFirstChild();
    DebugLog.check(content!=null);
    DebugLog.check(content.getNextSibling()==null || content.getNextSibling().getType()==8);
    if (content.getType()==7)
    {
      if (content.getAttribute(2)!=null)
        return content.getAttribute(2);
      content=content.getFirstChild();
    }
    DebugLog.check(content!=null);
    DebugLog.check(content.getType()==1);
    return MSDEngineBase.joinText(content);
  }

  /**
   * Unlike keyOf, ignores attribute 2 and always returns the joined text.
   */
  protected static String labelOf(ArticleDocument node)
  {
    DebugLog.check(node!=null);
    DebugLog.check(node.getType()==9);
    ArticleDocument content=node.getFirstChild();
    DebugLog.check(content!=null);
    DebugLog.check(content.getNextSibling()==null || content.getNextSibling().getType()==8);
    if (content.getType()==7)
    {
      content=content.getFirstChild();
      DebugLog.check(content!=null && content.getNextSibling()==null);
    }
    DebugLog.check(content.getType()==1);
    return MSDEngineBase.joinText(content);
  }


  /**
   * Scans every node reachable by getNext from first, not only children, and takes the first
   * kind 9 node whose key equals key exactly, case included. Returns false when key is null or
   * nothing matches.
   */
  public boolean find(String key, Counter ref_dictionary, Counter ref_entry)
  {
    if (key==null)
      return false;
    for (ArticleDocument current=first; current!=null; current=current.getNext())
    {
      if (current.getType()==9)
      {
        String itemKey=keyOf(current);
        // The first equal key decides the result, so a match without a URL returns false without
        // looking any further.
        if (itemKey!=null && itemKey.compareTo(key)==0)
          return parseRecordUrl(current, ref_dictionary, ref_entry);
      }
    }
    return false;
  }

  /**
   * Returns a new cursor that lists the container of the chosen item; this cursor is unchanged.
   */
  public NodeCursor moveTo(int childIndex)
  {
    DebugLog.check(hasChild(childIndex));
    ArticleDocument item=nodeAt(childIndex);
    return new NodeCursor(this.first, item);
  }

  /**
   * True when the indexed node sits in a type 8 container.
   */
  public boolean hasChild(int childIndex)
  {
    ArticleDocument child = nodeAt(childIndex);
    return child.getParent().getType() == 8;
  }

  /**
   * Counts siblings from the first child of parent's container, so index 0 can be parent itself.
   */
  protected ArticleDocument nodeAt(int childIndex)
  {
    DebugLog.check(childIndex<childCount());
    DebugLog.check(parent.getType() == 0 || parent.getType() == 9);
    ArticleDocument lines = parent.getParent().getFirstChild();
    while (childIndex > 0)
    {
      lines = lines.getNextSibling();
      --childIndex;
    }
    return lines;
  }

  /**
   * Number of items in parent's container, or 0 when there is no parent or the container is not
   * type 8.
   */
  public int childCount()
  {
    if (this.parent == null)
      return 0;
    DebugLog.check(this.parent.getType() == 0 || this.parent.getType() == 9);
    ArticleDocument lines = this.parent.getParent();
    DebugLog.check(lines != null);
    if (lines.getType() == 8)
    {
      int result = 0;
      ArticleDocument item = lines.getFirstChild();
      while (item != null)
      {
        DebugLog.check(item.getType() == 9);
        item = item.getNextSibling();
        ++result;
      }
      return result;
    }
    else
    {
      return 0;
    }
  }

  public String keyAt(int childIndex)
  {
    return keyOf(nodeAt(childIndex));
  }

  public String labelAt(int childIndex)
  {
    return labelOf(nodeAt(childIndex));
  }

  /**
   * node must be the first child of a type 8 container. null clears the cursor, after which
   * childCount is 0 and find and lookup return false and null.
   */
  public void setRoot(ArticleDocument node)
  {
    first = null;
    parent = null;
    if (node!=null)
    {
      DebugLog.check(node.getType()==0 && node.getParent()!=null);
      DebugLog.check(node.getParent().getFirstChild()==node);
      DebugLog.check(node.getParent().getType()==8);
      parent=node;
      first=node;
    }
  }

  /**
   * Same scan as find, but returns the first matching node's label, or null.
   */
  public String lookup(String key)
  {
    if (key==null)
      return null;
    for (ArticleDocument current=first; current!=null; current=current.getNext())
    {
      if (current.getType()==9)
      {
        String itemKey=keyOf(current);
        if (itemKey!=null && itemKey.compareTo(key)==0)
          return labelOf(current);
      }
    }
    return null;
  }
};
