package app.popup.document;

/**
 * Style of a document node. A field counts only when its bit is set in flags: 0x02 margins,
 * 0x04 display, 0x08 textAlign, 0x10 fontStyle, 0x20 verticalAlign, 0x40 fontSize, 0x80
 * fontFamily, 0x100 textIndent, 0x200 color, 0x400 direction, 0x1000 fontWeight, 0x2000
 * decoration, 0x4000 listLevel and listIndent.
 */
public class NodeStyle {
    public int flags;
    public int marginTop, marginLeft, marginRight, marginBottom;
    public int display;
    /** 0 left, 1 right, 2 center. */
    public int textAlign;
    public int fontStyle;
    /** 1 sub, 2 sup. */
    public int verticalAlign;
    public int fontSize;
    public int fontFamily;
    public int textIndent;
    public int color;
    /** 0 ltr, 1 rtl. */
    public int direction;
    public int fontWeight;
    /** 1 underline. */
    public int decoration;
    public int listLevel, listIndent;

    public static NodeStyle create() {
        return new NodeStyle();
    }

    public void reset() {
        copy(new NodeStyle(), -1);
        flags = 0;
    }

    /**
     * Takes from other each field whose bit is in mask and set in other but not yet here.
     */
    public void inherit(NodeStyle other, int mask) {
        int take = mask & other.flags & ~flags;
        copy(other, take);
        flags |= take;
    }

    private void copy(NodeStyle other, int take) {
        if ((take & 0x02) != 0) {
            marginTop = other.marginTop;
            marginLeft = other.marginLeft;
            marginRight = other.marginRight;
            marginBottom = other.marginBottom;
        }
        if ((take & 0x04) != 0) display = other.display;
        if ((take & 0x08) != 0) textAlign = other.textAlign;
        if ((take & 0x10) != 0) fontStyle = other.fontStyle;
        if ((take & 0x20) != 0) verticalAlign = other.verticalAlign;
        if ((take & 0x40) != 0) fontSize = other.fontSize;
        if ((take & 0x80) != 0) fontFamily = other.fontFamily;
        if ((take & 0x100) != 0) textIndent = other.textIndent;
        if ((take & 0x200) != 0) color = other.color;
        if ((take & 0x400) != 0) direction = other.direction;
        if ((take & 0x1000) != 0) fontWeight = other.fontWeight;
        if ((take & 0x2000) != 0) decoration = other.decoration;
        if ((take & 0x4000) != 0) {
            listLevel = other.listLevel;
            listIndent = other.listIndent;
        }
    }
}
