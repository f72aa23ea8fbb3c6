package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.core.text.TextCanvas;
import app.popup.document.DocumentView;
import app.popup.document.ImageRef;
import app.popup.document.NodeStyle;

/**
 * The TextCanvas a DocumentView lays out and draws with: fonts and text measuring at the current
 * text scale, the zoom, and the drawer for images. The document view that last prepared a draw is
 * painted by draw(Canvas).
 */
public class GraphicContext implements TextCanvas {
    // Relative font sizes by NodeStyle.fontSize level; 0 is the normal size.
    private static final float[] SIZES = {1f, 0.85f, 1.25f, 1.5f, 2f};
    private static final float BASE_SIZE = 16;

    public boolean focused;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final NodeStyle baseStyle = new NodeStyle();
    private float zoom = 1;
    private float textScale = 1;
    private boolean dirty = true;
    private ImageDrawer imageDrawer;
    private DocumentView target;
    private Canvas canvas;

    public GraphicContext(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        baseStyle.flags = 0xFFFFF;
    }

    /** Style every node inherits from; all its fields count as set. */
    public NodeStyle getBaseStyle() {
        return baseStyle;
    }

    public void setFont(int family, int size, int style, int weight) {
        float scale = SIZES[Math.max(0, Math.min(size, SIZES.length - 1))];
        paint.setTextSize(BASE_SIZE * scale * textScale * density);
        int face = (weight > 0 || (style & 1) != 0 ? Typeface.BOLD : 0) | ((style & 2) != 0 ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(family == 1 ? Typeface.SERIF : Typeface.DEFAULT, face));
        paint.setUnderlineText((style & 4) != 0);
    }

    public int measureText(char[] text, int offset, int length) {
        return (int) Math.ceil(paint.measureText(text, offset, length));
    }

    /** Top of the current font's line relative to its baseline (negative). */
    public int getLineTop() {
        return (int) Math.floor(paint.getFontMetrics().ascent);
    }

    public int getLineBottom() {
        return (int) Math.ceil(paint.getFontMetrics().descent);
    }

    /** Pixels for a length given in density-independent units. */
    public int toPixels(int dp) {
        return (int) (dp * density + 0.5f);
    }

    public Paint getPaint() {
        return paint;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void drawImage(int x, int y, ImageRef image) {
        if (imageDrawer != null && image != null)
            imageDrawer.draw(canvas, paint, x, y, image);
    }

    public void setImageDrawer(ImageDrawer imageDrawer) {
        this.imageDrawer = imageDrawer;
        invalidate();
    }

    public void setTarget(DocumentView target) {
        this.target = target;
    }

    public void invalidate() {
        dirty = true;
    }

    public boolean needsRedraw() {
        return dirty;
    }

    public void draw(Canvas canvas) {
        dirty = false;
        if (target == null)
            return;
        this.canvas = canvas;
        canvas.save();
        canvas.scale(zoom, zoom);
        target.paint(this);
        canvas.restore();
        this.canvas = null;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        invalidate();
    }

    public float getTextScale() {
        return textScale;
    }

    public void setTextScale(float textScale) {
        this.textScale = textScale;
        invalidate();
    }
}
