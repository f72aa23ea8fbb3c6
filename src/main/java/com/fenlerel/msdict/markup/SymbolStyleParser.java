/*
 * Extends MarkupParser so that symbol characters in text get their own type 3 child tag carrying a
 * symbol style. appendText reads the style the current node inherits. Text whose fontFamily is
 * already 1, 2 or 3 passes through unchanged. Other text is split at each symbol that
 * TextStyler.findSymbol finds in TextSymbols.SYMBOLS, and the wrapping tag's style is picked by
 * the inherited vertical alignment.
 */
package com.fenlerel.msdict.markup;

import app.popup.document.NodeStyle;
import app.popup.document.StyleSheet;

import com.fenlerel.msdict.viewer.text.TextStyler;
import com.fenlerel.msdict.viewer.text.TextSymbols;

public class SymbolStyleParser extends MarkupParser {
    /**
     * Reused by every appendText call to read the style the current node inherits.
     */
    private NodeStyle scratchStyle;
    private NodeStyle symbolStyle;
    private NodeStyle supSymbolStyle;
    private NodeStyle subSymbolStyle;

    /**
     * The three styles are registered once per StyleSheet under fixed names, then reused. All use
     * fontFamily 1 and flag 128. The sup and sub styles add flag 32 and verticalAlign 2 and 1.
     */
    public SymbolStyleParser(StyleSheet styleSheet, Decoder decoder) {
        super(styleSheet, decoder);
        scratchStyle = new NodeStyle();

        NodeStyle style;
        if ((symbolStyle = styleSheet.getStyle("_prvSymbolStyle_432958")) == null) {
            style = new NodeStyle();
            style.fontFamily = 1;
            style.flags |= 128;
            styleSheet.addStyle("_prvSymbolStyle_432958", style);
            symbolStyle = styleSheet.getStyle("_prvSymbolStyle_432958");
        }
        if ((supSymbolStyle = styleSheet.getStyle("_prvSupSymbolStyle_239488")) == null) {
            style = new NodeStyle();
            style.fontFamily = 1;
            style.verticalAlign = 2;
            style.flags |= 128;
            style.flags |= 32;
            styleSheet.addStyle("_prvSupSymbolStyle_239488", style);
            supSymbolStyle = styleSheet.getStyle("_prvSupSymbolStyle_239488");
        }

        if ((subSymbolStyle = styleSheet.getStyle("_prvSubSymbolStyle_937453")) == null) {
            style = new NodeStyle();
            style.fontFamily = 1;
            style.verticalAlign = 1;
            style.flags |= 128;
            style.flags |= 32;
            styleSheet.addStyle("_prvSubSymbolStyle_937453", style);
            subSymbolStyle = styleSheet.getStyle("_prvSubSymbolStyle_937453");
        }
    }

    @Override
    public void appendText(String text) {
        // Cleared before collectStyle, so any field it leaves untouched reads 0 rather than a
        // value from an earlier call.
        scratchStyle.flags = 0;
        scratchStyle.fontFamily = 0;
        scratchStyle.verticalAlign = 0;
        currentTag.collectStyle(scratchStyle, 160);
        int style = scratchStyle.fontFamily;
        // Text already in fontFamily 1, 2 or 3 is appended unchanged, so symbols are never wrapped
        // twice.
        if (style == 2 || style == 1 || style == 3) {
            super.appendText(text);
            return;
        }
        int offset = 0;
        int markStart;
        // Wrap each run of symbol characters in its own tag styled by vertical alignment.
        do {
            // For example, with x, then a symbol, then y: markStart is 1, so x is appended as
            // plain text and the symbol goes into its own type 3 tag. The next search returns -1,
            // which ends the loop and leaves y for the append after it.
            markStart = TextStyler.findSymbol(text, offset, (text.length() - offset), TextSymbols.SYMBOLS, true);
            if (markStart > offset) {
                super.appendText(text.substring(offset, markStart));
            }
            if (markStart != -1) {
                // startTag steps out of the open text node. Type 3 is not a block type, so no type
                // 11 marker is added, and endTag(3) later closes the same type.
                startTag(3);
                // Any alignment other than 0, 1 or 2 keeps whatever style startTag(3) applied.
                style = scratchStyle.verticalAlign;
                if (style == 0) {
                    currentTag.setStyle(symbolStyle);
                }
                else if (style == 2) {
                    currentTag.setStyle(supSymbolStyle);
                }
                else if (style == 1) {
                    currentTag.setStyle(subSymbolStyle);
                }
                offset = markStart + TextStyler.getSymbolLength(text, markStart);
                super.appendText(text.substring(markStart, offset));
                endTag(3);
            }
        } while (offset < text.length() && markStart >= 0);
        if (offset < text.length()) {
            super.appendText(text.substring(offset));
        }
    }
}
