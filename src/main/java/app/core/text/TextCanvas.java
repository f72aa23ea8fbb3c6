package app.core.text;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.popup.document.DocumentView;
import app.popup.document.ImageRef;
import app.popup.document.NodeStyle;

/**
 * What layout and DocumentView measure and draw with: fonts at the current text scale, the zoom,
 * and the canvas of the draw under way. The view's GraphicContext is the one implementation.
 */
public interface TextCanvas {
    NodeStyle getBaseStyle();

    void setFont(int family, int size, int style, int weight);

    int measureText(char[] text, int offset, int length);

    int getLineTop();

    int getLineBottom();

    int toPixels(int dp);

    float getZoom();

    void invalidate();

    /** The document view the next draw paints. */
    void setTarget(DocumentView target);

    Canvas getCanvas();

    Paint getPaint();

    void drawImage(int x, int y, ImageRef image);

    /** Draws a document's images (the article view's ArticleDrawer). */
    interface ImageDrawer {
        void draw(Canvas c, Paint paint, int x, int y, ImageRef image);
    }
}
