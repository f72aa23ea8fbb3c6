/*
 * Shows a laid-out article in a scrollable, zoomable frame where the user can tap links or words,
 * or long-press to select text and then copy or share it. A DocumentView holds the layout, the
 * selection and a scroll position in unzoomed document units, and a GraphicContext draws it in
 * onDraw. This view's own scroll offset is that document scroll times the zoom factor; scrollTo,
 * onScrollChanged and the compute*Scroll* overrides convert between the two. Touches go to one of
 * two gesture detectors by mode: in OPEN mode the tap detector handles highlighting, link
 * dispatch, scrolling, flinging and double-tap zoom. A long press switches to SELECT mode, which
 * adds two handle ImageViews as children; the selection detector then moves them and edits the
 * selection, and lifting the finger shows an action popup near them until clearSelection tears
 * everything down.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import app.core.text.TextCanvas;
import app.popup.document.ArticleDocument;
import app.popup.document.DocNode;
import app.popup.document.DocumentView;
import app.popup.document.ImageLoader;
import app.popup.document.ImageRef;
import app.popup.document.Position;
import app.popup.document.ViewSize;

import com.fenlerel.msdict.TaskHelper;
import com.fenlerel.msdict.viewer.ComponentBase;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.ProgressListener;

/**
 * Implements OnTouchListener only to learn which selection handle a touch started on, and
 * OnClickListener for the three buttons of the action popup.
 */
public class ArticleView extends FrameLayout implements View.OnTouchListener, View.OnClickListener {

    /**
     * Layout, selection and scroll state of the shown document; every coordinate and scroll value
     * it reports is in unzoomed document units.
     */
    private DocumentView docView;
    /**
     * Used only to fill the night-mode background in onDraw.
     */
    private Paint paint;

    /**
     * Drives fling animation; it is stopped on each down, key press and new document so a running
     * fling cannot fight the new input.
     */
    Scroller scroller;

    /**
     * Draws docView; its zoom and text scale are kept in step with this view, and its needsRedraw
     * result gates most postInvalidate calls.
     */
    private GraphicContext graphicContext;

    /**
     * Image drawing callback that setImageDrawer hands to the graphic context.
     */
    public interface ArticleDrawer extends TextCanvas.ImageDrawer {
        public void draw(Canvas c, Paint paint, int x, int y, ImageRef image);
    }

    /**
     * Receives tapped words as highlights and tapped links as clicks; the callback argument is
     * null from dispatchLinkClick and a loading callback from handleLinkTap.
     */
    public interface LinkListener {
        public void onLinkHighlighted(String text, String language);

        public void onLinkClicked(String text, String language, TaskHelper.TaskCallback callback);
    }

    /**
     * Scale from document units to view pixels, clamped to 1..3 by applyZoom and reset to 1 by
     * setDocument and setTextSize.
     */
    float zoom = 1;
    /**
     * When non-null it is shown on every down and hidden on detach or when zoom is disabled.
     */
    ZoomButtonsController zoomButtons = null;
    /**
     * Pinch detector, non-null only while zoom is enabled; its presence also allows double-tap
     * zoom and is checked so a long press during a pinch is ignored.
     */
    ZoomDetector zoomDetector = null;

    private LinkListener linkListener;
    private KeyHandler keyHandler;
    private ProgressListener progressListener;

    /**
     * Gates word highlighting on tap; it follows the key handler choice in setDefaultKeyHandler.
     */
    private boolean linksEnabled;


    /**
     * SELECT while the handles are attached, OPEN after clearSelection; mode starts null, so
     * isSelecting is false until the first long press.
     */
    private enum ViewMode {SELECT, OPEN}

    private ImageView startHandle;
    private ImageView endHandle;
    /**
     * Span being edited; selectAt replaces it on every down with the link or word span under the
     * finger, or null, and updateSelection mutates its start and length.
     */
    private DocumentView.Span selection;
    /**
     * Which handle is being dragged; onTouch sets exactly one of them and ACTION_UP in selection
     * mode clears both.
     */
    private boolean draggingStart;
    private boolean draggingEnd;
    /**
     * Taken from the drawable because the handle ImageView has no measured width yet; used to put
     * the start handle one handle width left of the first character.
     */
    private int handleWidth;
    private PopupWindow actionPopup;

    private ViewMode mode;
    private Button selectAllButton;
    private Button copyButton;
    private Button shareButton;
    /**
     * Set true once a touch passes through the OPEN-mode path and false on ACTION_UP in selection
     * mode; while true the selection detector edits the selection instead of scrolling.
     */
    private boolean touchActive;


    /**
     * Builds both gesture detectors and the handle views before initView creates docView; the
     * handles use this view as their touch listener so onTouch can flag which one is dragged.
     */
    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        graphicContext = new GraphicContext(getContext());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tapDetector = new GestureDetector(getContext(), new TouchGestureListener());
        selectionDetector = new GestureDetector(getContext(), new SelectionGestureListener());
        linksEnabled = true;
        // With no document, onMeasure reports a content height of 0 until setDocument is called.
        document = null;
        // Selection handles, added to the view on long press
        startHandle = new ImageView(getContext());
        endHandle = new ImageView(getContext());
        startHandle.setImageResource(getLeftHandleByTheme());
        endHandle.setImageResource(getRightHandleByTheme());
        handleWidth = getResources().getDrawable(R.drawable.selection_handle_left).getIntrinsicWidth();
        startHandle.setOnTouchListener(this);
        endHandle.setOnTouchListener(this);

        initView();
    }

    /**
     * Compares the handle's top on screen with this view's bottom edge on screen; for example,
     * with the view at screen y 100 and height 500, a handle at y 650 counts as below.
     */
    private boolean isViewBelow(View view){

        int[] locationView = new int[2];
        view.getLocationOnScreen(locationView);
        int viewY = locationView[1];

        getLocationOnScreen(locationView);
        return viewY > locationView[1] + getHeight();
    }

    /**
     * True only when neither handle is inside the visible band, in any mix of above and below,
     * including start above with end below.
     */
    private boolean isHandleClipped(boolean startFromTop, boolean endFromTop, boolean startFromBottom, boolean endFromBottom){
        return (startFromTop&&endFromTop)||(startFromBottom&&endFromBottom)||(startFromTop && endFromBottom) || (startFromBottom && endFromTop);
    }

    /**
     * True when the handle's top is above this view's top edge on screen.
     */
    private boolean isViewAbove(View view){

        int[] locationView = new int[2];
        view.getLocationOnScreen(locationView);
        int viewY = locationView[1];

        getLocationOnScreen(locationView);
        return viewY < locationView[1];
    }

    /**
     * Handles can cross while dragging; "lower" means a greater Y, or the same Y with the start
     * handle's centre further right, i.e. the start handle now comes after the end handle in
     * reading order. Callers use it to swap the handles' roles.
     */
    private boolean isStartHandleLower(){

        return startHandle.getY() > endHandle.getY() || startHandle.getY() == endHandle.getY() && startHandle.getX() + (startHandle.getWidth() / 2) > endHandle.getX() + (endHandle.getWidth() / 2);
    }

    /**
     * Picks an anchor so the popup stays on screen; showAsDropDown places the popup below the
     * anchor plus the y offset, so negative offsets lift it.
     */
    private void showActionPopup(){
        boolean startFromTop = isViewAbove(startHandle);
        boolean endFromTop = isViewAbove(endHandle);
        boolean startFromBottom = isViewBelow(startHandle);
        boolean endFromBottom = isViewBelow(endHandle);
        // Both handles are outside the view, so the popup is anchored to this view at half its
        // height, at the X of whichever handle is later in reading order.
        if(isHandleClipped(startFromTop, endFromTop, startFromBottom, endFromBottom)){
            if(isStartHandleLower())
                actionPopup.showAsDropDown(ArticleView.this, (int)startHandle.getX(), -1 * this.getHeight() / 2, 0);
            else
                actionPopup.showAsDropDown(ArticleView.this, (int)endHandle.getX(), -1 * this.getHeight() / 2, 0);
        }else{
            // Only the start handle has scrolled off the top, so the popup goes above the still
            // visible end handle; four handle heights clear the handle itself.
            if((startFromTop && !endFromTop && !endFromBottom)){
                actionPopup.showAsDropDown(endHandle, 0,-4*endHandle.getHeight(),0);
            }else if((endFromTop && !startFromTop &&!startFromBottom)){
                // Mirror case: only the end handle is above the view, so the start handle is the
                // anchor.
                actionPopup.showAsDropDown(startHandle, 0, -4*startHandle.getHeight(), 0);
            }else{
                // Otherwise the popup sits above the handle that is earlier in reading order.
                if(isStartHandleLower())
                    actionPopup.showAsDropDown(endHandle, 0, -4 * endHandle.getHeight(), 0);
                else
                    actionPopup.showAsDropDown(startHandle, 0, -4 * startHandle.getHeight(), 0);
            }
        }
    }

    /**
     * getHitRect is in this view's coordinates, while the event Y is shifted by
     * docView.getTopOffset() before the test.
     */
    private boolean isTouchOnView(View view, MotionEvent motionEvent){
        Rect rect = new Rect();
        view.getHitRect(rect);
        return rect.contains((int)(motionEvent.getX()), (int)motionEvent.getY() + docView.getTopOffset());
    }

    /**
     * A value of -1 means that edge is not changing, and both -1 or no current selection leave
     * everything as it is. The edge indices come from findSelectionEnd in document positions.
     */
    private void updateSelection(int selectStart, int selectEnd){
        if(selectStart == -1 && selectEnd == -1) return;
        if(selection == null){
            return;
        }
        // Moving the start keeps the end fixed: for start 10 and length 5 (end 15), a new start of
        // 12 gives length 5 + (10 - 12) = 3. When the handles have crossed, the position one past
        // the found index is used.
        if(selectStart != -1) {
            if (isStartHandleLower()) {
                selection.length += (selection.start - (selectStart + 1));
                selection.start = selectStart + 1;
            } else {
                selection.length += (selection.start - selectStart);
                selection.start = selectStart;
            }
        }
        // selectEnd is the index of the last character, so with uncrossed handles the length is
        // inclusive: start 10 and selectEnd 14 give length 5; crossed handles drop the +1.
        if(selectEnd != -1) {
            if(isStartHandleLower()){
                selection.length = selectEnd - selection.start;
            }else {
                selection.length = (selectEnd - selection.start) + 1;
            }
        }
        // The output points are passed in swapped order when the handles have crossed, so `start`
        // is always the point the start handle follows.
        Point start = new Point(), end = new Point();
        if(isStartHandleLower()){
            docView.selectRange(selection.start + selection.length, selection.start, false, end, start);
        }else {
            docView.selectRange(selection.start + selection.length, selection.start, false, start, end);
        }
        // While dragging the start, only its Y follows the range point, and a Y of 0 is treated as
        // no point so the old Y is kept. Both X positions are recomputed from docView.getPosition
        // of the two selection bounds, and the left and right images are swapped to match which
        // handle is lower.
        if(draggingStart){
            if(start.y != 0)
                startHandle.setY(start.y);
            Position startPos = docView.getPosition(selection.start + selection.length);
            Position endPos = docView.getPosition(selection.start);
            if(isStartHandleLower()) {
                endHandle.setX(startPos.x - endHandle.getWidth());
                startHandle.setImageResource(getRightHandleByTheme());
                endHandle.setImageResource(getLeftHandleByTheme());
                startHandle.setX(endPos.x);
            }else {
                startHandle.setX(endPos.x - startHandle.getWidth());
                startHandle.setImageResource(getLeftHandleByTheme());
                endHandle.setImageResource(getRightHandleByTheme());
                endHandle.setX(startPos.x);
            }
        }
        // Same update for an end-handle drag, with the roles of the two bounds exchanged.
        if(draggingEnd){
                if(end.y!=0)
                    endHandle.setY(end.y);
            Position startPos = docView.getPosition(selection.start);
            Position endPos = docView.getPosition(selection.start + selection.length);
            if(isStartHandleLower()) {
                endHandle.setX(endPos.x - endHandle.getWidth());
                endHandle.setImageResource(getLeftHandleByTheme());
                startHandle.setImageResource(getRightHandleByTheme());
                startHandle.setX(startPos.x);
            }else {
                endHandle.setX(endPos.x);
                endHandle.setImageResource(getRightHandleByTheme());
                startHandle.setImageResource(getLeftHandleByTheme());
                startHandle.setX(startPos.x - startHandle.getWidth());
            }
        }
        // The document is redrawn only when the graphic context reports that the new selection
        // changed what is drawn.
        startHandle.requestLayout();
        endHandle.requestLayout();
        if (graphicContext.needsRedraw())
            postInvalidate();
    }

    /**
     * Night mode uses its own handle drawables so the handles stay visible on the black
     * background.
     */
    private int getLeftHandleByTheme(){
        return ComponentBase.isNightMode(getContext())? R.drawable.selection_handle_left_night: R.drawable.selection_handle_left;
    }

    private int getRightHandleByTheme(){
        return ComponentBase.isNightMode(getContext())? R.drawable.selection_handle_right_night: R.drawable.selection_handle_right;
    }

    /**
     * Builds a fresh popup each time it is called (every ACTION_UP in selection mode and from
     * selectAll), then positions and shows it and wires its buttons to onClick.
     */
    private void createActionPopup(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionPopupView = inflater.inflate(R.layout.selection_action_popup, null, false);

        // Not focusable, so key events such as BACK keep reaching this view's onKeyUp while the
        // popup is up.
        actionPopup = new PopupWindow(actionPopupView,  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        // Measuring the content first gives the popup a known size before showActionPopup places
        // it.
        actionPopupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        actionPopup.setOutsideTouchable(false);
        actionPopup.setElevation(8);
        actionPopup.getContentView().measure(0,0);
        showActionPopup();

        // Action popup buttons
        selectAllButton = (Button) actionPopup.getContentView().findViewById(R.id.select_all_button);
        copyButton = (Button) actionPopup.getContentView().findViewById(R.id.copy_button);
        shareButton = (Button) actionPopup.getContentView().findViewById(R.id.share_button);


        selectAllButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

    }

    /**
     * Clamps y to the document height and looks up the position one unit above it. On a miss it
     * walks left in steps of 10 until it finds a hit or x drops below 10: x = 35 tries 35, 35, 25
     * and 15, then stops at 5 and returns -1, which updateSelection takes as leaving that edge
     * alone.
     */
    private int findSelectionEnd(int x, int y){
        if(y > docView.getDocumentHeight()){
            y = docView.getDocumentHeight();
        }
        int pos = docView.findPosition(x, y-1, true);
        if(pos == -1){
            while (x>=10){
                pos = docView.findPosition(x, y-1, true);
                if(pos != -1){
                    break;
                }
                x-=10;
            }
        }
        return pos;
    }

    /**
     * Does nothing before any popup has been created.
     */
    private void dismissActionPopup(){
        if(actionPopup != null)
            actionPopup.dismiss();
    }

    public boolean isSelecting(){
        return mode == ViewMode.SELECT ? true: false;
    }

    /**
     * Plain link dispatch with no loading callback, for callers outside the touch path.
     */
    void dispatchLinkClick(String link, String language) {
        if (linkListener != null) {
            linkListener.onLinkClicked(link, language, null);
        }
    }

    /**
     * Runs from tapHandler once the double-tap timeout passes with no second tap, and reads the
     * span that selectAt selected in onDown. It returns false when there is no listener or nothing
     * was selected.
     */
    boolean handleLinkTap() {
        if (linkListener == null) {
            return false;
        }

        if (docView.getSelectionLength() == 0) {
            return false;
        }

        int pos = docView.getSelectionStart();

        DocumentView.Span span = docView.getLinkSpan(pos);

        // A link is dispatched with a loading callback only when the context is an Activity, but
        // the tap counts as handled either way.
        if (span != null && span.link != null) {
            String lang = docView.getLanguageAt(span.start, 3);
            if (this.getContext() instanceof Activity) {
                linkListener.onLinkClicked(span.link, lang, TaskHelper.startLoading((Activity) this.getContext(), this, progressListener));
            }
            return true;
        } else {
            // When the tap is not on a link, the word under it is sent as a highlight, but only
            // while links are enabled.
            if (linksEnabled) {
                span = docView.getWordSpan(pos);
                if (span != null) {
                    String text = docView.getText(span.start, span.length, false);
                    String lang = docView.getLanguageAt(span.start, 3);
                    linkListener.onLinkHighlighted(text, lang);
                    return true;
                }
            }
        }
        return false;
    }

    void dispatchLinkHighlight(String word, String language) {
        if (linksEnabled) {
            if (linkListener != null) {
                linkListener.onLinkHighlighted(word, language);
            }
        }
    }

    /**
     * Relayout can move docView's document scroll, so the view scroll is set again from it, scaled
     * by the zoom.
     */
    public void relayoutDocument() {
        docView.relayout();
        scrollTo((int) (docView.getScrollX() * zoom + 0.5), (int) (docView.getScrollY() * zoom + 0.5));
        postInvalidate();
    }

    /**
     * Keeps the document point under (x, y) fixed: each axis becomes oldScroll * r + x * (r - 1)
     * with r = newZoom / zoom. For scrollX 100, zoom going from 1 to 2 and x 50: 200 + 50 = 250,
     * and the point under the finger stays at (100 + 50) / 1 = (250 + 50) / 2 = 150.
     */
    protected void applyZoom(float newZoom, float x, float y) {
        if (newZoom < 1) {
            newZoom = 1;
        } else if (newZoom > 3) {
            newZoom = 3;
        }

        int scrollX = (int) (getScrollX() * newZoom / zoom + (x * newZoom / zoom - x) + 0.5);
        int scrollY = (int) (getScrollY() * newZoom / zoom + (y * newZoom / zoom - y) + 0.5);

        // zoom must be updated before scrollTo, because the clamping there uses scroll ranges
        // derived from it.
        zoom = newZoom;

        graphicContext.setZoom(newZoom);
        // The viewport is given in document units, so the padded view size is divided by the zoom.
        docView.setViewportSize((int) ((getWidth() - getPaddingLeft() - getPaddingRight()) / zoom + 0.5), (int) ((getHeight() - getPaddingTop() - getPaddingBottom()) / zoom + 0.5), false);

        scrollTo(scrollX, scrollY);
        // Anchors docView at the position now in view, after the viewport and scroll have changed.
        int pos = docView.getPositionInView();
        docView.setPosition(pos, false);
        postInvalidate();

    }

    /**
     * Animates zoom in steps of 0.25 every 42 ms toward the target, anchored at (x, y); the
     * constructor applies the first step at once. Going from 1 to 2 takes four applyZoom calls:
     * 1.25, 1.5, 1.75 and 2. Its zoom field shadows the view's zoom.
     */
    class ZoomAnimator implements Runnable {

        float zoom;
        float targetZoom;
        float x;
        float y;

        ZoomAnimator(float startZoom, float targetZoom, float x, float y) {
            this.zoom = startZoom;
            this.targetZoom = targetZoom;
            this.x = x;
            this.y = y;
            this.run();
        }

        /**
         * Makes the next run find no difference and return without applying anything, which stops
         * an animation already posted.
         */
        void snapToTarget() {
            this.zoom = this.targetZoom;
        }

        @Override
        public void run() {

            // Overshoot is clamped so non-multiple gaps end exactly on the target, e.g. 1.9 to 1
            // passes 1.65, 1.4, 1.15 and then 1.
            if (this.zoom < this.targetZoom) {
                this.zoom += 0.25;
                if (this.zoom > this.targetZoom) {
                    this.zoom = this.targetZoom;
                }
            } else if (this.zoom > this.targetZoom) {
                this.zoom -= 0.25;
                if (this.zoom < this.targetZoom) {
                    this.zoom = this.targetZoom;
                }
            } else {
                return;
            }

            applyZoom(this.zoom, this.x, this.y);

            if (this.zoom != this.targetZoom) {
                ArticleView.this.postDelayed(this, 42);
            }
        }
    }

    /**
     * Gesture handling used only in SELECT mode: taps away from the handles end the selection, and
     * scrolls drag a handle or pan the view.
     */
    class SelectionGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // A tap on either handle keeps the selection so a drag can begin there.
            if(!isTouchOnView(startHandle, motionEvent)&&!isTouchOnView(endHandle, motionEvent)) {
                clearSelection();
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Finger position in document units, with the same rounding as selectAt.
            int x = (int)(e2.getX()/zoom + 0.5) + docView.getScrollX();
            int y = (int)(e2.getY()/zoom + 0.5) + docView.getScrollY();
            int selectStart=-1, selectEnd=-1;
            // The x probe is shifted by half a handle width, and the direction flips when the
            // handles have crossed, so the text position is read near the handle's edge rather
            // than its middle.
            if(draggingStart) {
                if(isStartHandleLower()){
                    x-=startHandle.getWidth()/2;
                }else {
                    x += startHandle.getWidth() / 2;
                }
                selectStart = findSelectionEnd(x, y);
            }
            if(draggingEnd){
                if(isStartHandleLower()){
                    x+=endHandle.getWidth()/2;
                }else {
                    x -= endHandle.getWidth() / 2;
                }
                selectEnd = findSelectionEnd(x, y);
            }
            // With no handle being dragged and no touch marked active the gesture pans; otherwise
            // it edits the selection.
            if(!draggingStart && !draggingEnd && !touchActive){
                scrollBy((int)distanceX, (int)distanceY);
            }else {
                updateSelection(selectStart, selectEnd);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }
    }


        /**
         * Gesture handling for OPEN mode: highlighting and delayed link taps, scroll, fling, long
         * press into selection mode, and double-tap zoom.
         */
        class TouchGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

            ZoomAnimator zoomAnimator;
            /**
             * Message 1 is the delayed single tap; any other message is unexpected and throws.
             */
            Handler tapHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    if (message.what == 1) {
                        handleLinkTap();
                        return true;
                    } else {
                        throw new RuntimeException("Unexpected message");
                    }
                }
            });


            /**
             * Stops a fling, drops any old selection, shows the zoom buttons with zoom-out enabled
             * only while the content is wider than the view, then selects what is under the
             * finger.
             */
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                clearSelection();

                if (zoomButtons != null) {
                    zoomButtons.setZoomOutEnabled(computeHorizontalScrollRange() > computeHorizontalScrollExtent());
                    zoomButtons.setVisible(true);
                }

                selectAt(e);

                return true;
            }

            /**
             * Converts view pixels to document units: at zoom 2, x 101 and document scroll 40 give
             * (int)(50.5 + 0.5) + 40 = 91. It prefers the link span at that position, falls back
             * to the word span, and clears when neither exists.
             */
            public void selectAt(MotionEvent e) {

                float x = e.getX();
                float y = e.getY();

                int docX = (int)(x/zoom + 0.5) + docView.getScrollX();
                int docY = (int)(y/zoom + 0.5) + docView.getScrollY();

                int position;
                position = docView.findPosition(docX, docY, true);
                Point start = new Point();
                Point end = new Point();
                if (position >= 0) {
                    DocumentView.Span linkSpan = docView.getLinkSpan(position);
                    // selection takes the link span even when it carries no link; the word branch
                    // then replaces it.
                    selection = linkSpan;
                    if(linkSpan != null && linkSpan.link != null) {
                        docView.selectRange(linkSpan.start + linkSpan.length, linkSpan.start, false, start, end);
                        if (graphicContext.needsRedraw())
                            postInvalidate();
                        // The handles are only positioned here; onLongPress is what attaches them,
                        // so a following long press finds them already over the word.
                        startHandle.setX(start.x - handleWidth);
                        startHandle.setY(start.y);
                        endHandle.setX(end.x);
                        endHandle.setY(end.y);
                        startHandle.setImageResource(getLeftHandleByTheme());
                        endHandle.setImageResource(getRightHandleByTheme());
                    } else {
                        DocumentView.Span wordSpan = docView.getWordSpan(position);
                        selection = wordSpan;
                        if(wordSpan!=null){
                            docView.selectRange(wordSpan.start + wordSpan.length, wordSpan.start, false, start, end);
                            if (graphicContext.needsRedraw())
                                postInvalidate();
                            startHandle.setX(start.x - handleWidth);
                            startHandle.setY(start.y);
                            endHandle.setX(end.x);
                            endHandle.setY(end.y);
                            startHandle.setImageResource(getLeftHandleByTheme());
                            endHandle.setImageResource(getRightHandleByTheme());
                        }else{
                            clearSelection();
                        }
                    }
                } else {
                    clearSelection();
                }
            }


            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Delayed by the double-tap timeout so onDoubleTap can remove the message and a
                // double tap never fires a link.
                tapHandler.sendEmptyMessageDelayed(1, ViewConfiguration.getDoubleTapTimeout());
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning ends any highlight before moving.
                clearSelection();
                scrollBy((int) distanceX, (int) distanceY);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Selection mode needs a progress listener and starts only at zoom 1 and outside a
                // pinch; at another zoom a toast is shown and nothing changes.
                if(progressListener != null) {
                    if (zoomDetector == null || !zoomDetector.isScaling()) {
                        if (zoom != 1) {
                            Toast.makeText(getContext(), "Tagging does not work", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        float x = e.getX();
                        float y = e.getY();
                        // zoom is 1 here, so this reduces to pixel position plus document scroll.
                        int docX = (int) (x / zoom + 0.5) + docView.getScrollX();
                        int docY = (int) (y / zoom + 0.5) + docView.getScrollY();
                        int position;
                        position = docView.findPosition(docX, docY, true);
                        if (position < 0) {
                            clearSelection();
                        } else {
                            // Attaching the handles and switching mode to SELECT routes later
                            // touches to the selection detector in onTouchEvent.
                            addView(startHandle);
                            addView(endHandle);
                            FrameLayout.LayoutParams startParams = (FrameLayout.LayoutParams) startHandle.getLayoutParams();
                            FrameLayout.LayoutParams endParams = (FrameLayout.LayoutParams) endHandle.getLayoutParams();
                            startParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            startParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            endParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            endParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            mode = ViewMode.SELECT;
                            progressListener.setSelectionMode(true);
                            postInvalidate();
                        }
                    }

                }
            }

            /**
             * Flings from the current pixel offset with negated velocity, bounded by 0 and the
             * full scroll range; scrollTo clamps the remaining overshoot by the extent.
             */
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                clearSelection();

                scroller.fling(computeHorizontalScrollOffset(), computeVerticalScrollOffset(), (int) -velocityX,
                        (int) -velocityY, 0, computeHorizontalScrollRange(), 0,
                        computeVerticalScrollRange());

                // Steps the fling every 42 ms and re-posts itself until the scroller reports it is
                // finished.
                Runnable scroll = new Runnable() {
                    @Override
                    public void run() {
                        if (scroller.computeScrollOffset()) {
                            scrollTo(scroller.getCurrX(), scroller.getCurrY());
                            postDelayed(this, 42);
                        }
                    }
                };
                post(scroll);

                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            /**
             * Cancels the pending single tap, then toggles zoom around the tap point: 1 goes to 2
             * and any other zoom goes back to 1.
             */
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                tapHandler.removeMessages(1);
                clearSelection();

                if (zoomDetector != null || zoomButtons != null) {

                    // Snapping the previous animator stops its posted steps so two animations
                    // never run at once.
                    if (zoomAnimator != null) {
                        zoomAnimator.snapToTarget();
                    }

                    float targetZoom = zoom == 1 ? 2f : 1;

                    zoomAnimator = new ZoomAnimator(zoom, targetZoom, event.getX(), event.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        }

    /**
     * Creates docView with a zero size and a viewport equal to the visible window frame;
     * onSizeChanged replaces that viewport once the real size is known.
     */
    protected void initView() {

        setFocusableInTouchMode(true);
        // A FrameLayout skips onDraw unless told otherwise, and onDraw draws the document.
        setWillNotDraw(false);

        ViewSize viewSize = new ViewSize();
        viewSize.setSize(0,0);

        docView = new DocumentView(this.graphicContext, viewSize, null, ComponentBase.isNightMode(getContext()));

        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);

        docView.setViewportSize(visible.width(), visible.height(), true);


        scroller = new Scroller(getContext());

        keyHandler = new DefaultKeyHandler();

    }

    /**
     * With document null, onMeasure falls back to a content height of 0.
     */
    public void clearDocument(){
        document = null;
        docView.clear();
    }

    public int getPositionInView(){
        return docView.getPositionInView();
    }

    /**
     * docView chooses the document scroll, and the view scroll then follows it, scaled by the
     * zoom.
     */
    public void scrollToPosition(int position){
        docView.scrollToPosition(position);
        scrollTo((int) (docView.getScrollX() * zoom + 0.5), (int) (docView.getScrollY() * zoom + 0.5));
    }

    public int getDocumentHeightInPixels() {
        return docView.getDocumentHeight();
    }

    public int getDocumentLength(){
        return docView.getLength();
    }

    public int getDocumentWidth() {
        return docView.getDocumentWidth();
    }

    /**
     * Extents are in view pixels, while offsets and ranges are document values times zoom,
     * rounded; a document 400 units wide at zoom 2 gives a range of 800.
     */
    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return (int) (docView.getScrollX() * zoom + 0.5);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return (int) (docView.getDocumentWidth() * zoom + 0.5);
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return (int) (docView.getScrollY() * zoom + 0.5);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return (int) (docView.getDocumentHeight() * zoom + 0.5);
    }

    public DocumentView getDocView() {
        return docView;
    }

    /**
     * Language, link and text queries all read the current docView selection and return null when
     * it is empty.
     */
    public String getSelectedLanguage() {
        if (this.docView.getSelectionLength() > 0) {
            return this.docView.getLanguageAt(this.docView.getSelectionStart(), 3);
        }
        return null;
    }

    public String getSelectedLink() {
        if(this.docView.getSelectionLength() > 0) {
            DocumentView.Span span = this.docView.getLinkSpan(this.docView.getSelectionStart());
            if(span != null) {
                return span.link;
            }
        }

        return null;
    }

    public String getSelectedText() {
        if (this.docView.getSelectionLength() > 0) {
            return this.docView.getText(this.docView.getSelectionStart(), this.docView.getSelectionLength(), false);
        }
        return null;
    }

    public String getText() {
        return this.docView.getText(0, this.docView.getLength(), false);
    }

    /**
     * Copy and share also end selection mode; select all keeps it and reshows the popup.
     */
    @Override
    public void onClick(View view) {
        if(view == copyButton){
            // Uses the text-only clipboard API, storing the selected text as plain text.
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(getSelectedText());
            dismissActionPopup();
            clearSelection();
        }else if(view == selectAllButton){
            selectAll();
        }else if(view == shareButton){
            shareSelectedText();
            dismissActionPopup();
            clearSelection();
        }
    }

    /**
     * Sends the selection through a system chooser as plain text.
     */
    private void shareSelectedText() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getSelectedText());
        sendIntent.setType("text/plain");
        getContext().startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.share_via)));
    }

    /**
     * Reuses updateSelection by briefly setting the drag flags, so the handles are repositioned as
     * if dragged: first the start moves to 0, then the end moves to one before the end of the last
     * node. It does nothing without a current selection, since updateSelection returns early.
     */
    public void selectAll() {
        DocNode node = docView.getRootNode();

        if(node != null) {
            draggingStart = true;
            updateSelection(0, -1);
            draggingStart = false;

            while (node.getNext() != null) {
                node = node.getNext();
            }

            int end = node.end - 1;
            draggingEnd = true;
            updateSelection(-1, end);
            draggingEnd = false;
            // The popup is rebuilt only if one already exists, so it moves to the new handle
            // positions.
            if(actionPopup != null){
                actionPopup.dismiss();
                createActionPopup();
            }

        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides the zoom buttons so they do not stay on screen after the view is gone.
        if (zoomButtons != null) {
            zoomButtons.setVisible(false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Clip bounds are in scrolled view coordinates: the padded viewport shifted by the current
        // scroll.
        int leftClip = getPaddingLeft() + getScrollX();
        int topClip = getPaddingTop() + getScrollY();
        int rightClip = leftClip + getWidth() - getPaddingLeft() - getPaddingRight();
        int bottomClip = topClip + getHeight() - getPaddingTop() - getPaddingBottom();

        canvas.clipRect(leftClip, topClip, rightClip, bottomClip);
        if (ComponentBase.isNightMode(getContext())) {
            this.paint.setColor(Color.BLACK);
            canvas.drawRect(leftClip, topClip, rightClip, bottomClip, paint);
        }

        // The focus flag is passed in before drawing, and prepareDraw must run before the graphic
        // context draws.
        graphicContext.focused = this.isFocused();
        docView.prepareDraw();
        graphicContext.draw(canvas);
    }

    /**
     * The key handler moves docView directly, so the view scroll is set again from docView
     * afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        scroller.forceFinished(true);
        if (keyHandler.handleKey(keyCode, event, this)) {
            scrollTo((int) (docView.getScrollX() * zoom + 0.5), (int) (docView.getScrollY() * zoom + 0.5));
            if (graphicContext.needsRedraw())
                postInvalidate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * BACK leaves selection mode; returning false in every case lets BACK still reach the rest of
     * the app.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(progressListener != null) {
                progressListener.setSelectionMode(false);
            }
            clearSelection();
        }
       return false;
    }



    /**
     * Width comes from the spec, or from the document width when unspecified. Height comes from
     * laying the document out in a throwaway DocumentView at that width, so each measure costs a
     * full layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = docView.getDocumentWidth();
        }

        int height = 0;
        if (width > 0 && document != null) {
            ViewSize viewSize = new ViewSize();
            viewSize.setSize(width - getPaddingLeft() - getPaddingRight(), 0);
            DocumentView temp = new DocumentView(this.graphicContext, viewSize, null, ComponentBase.isNightMode(getContext()));
            if(document != null)
                temp.loadDocument(document, false);
            height = temp.getDocumentHeight();
        }

        // AT_MOST caps the content height (1200 against a limit of 800 gives 800), EXACTLY
        // replaces it, and UNSPECIFIED keeps it.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (height > MeasureSpec.getSize(heightMeasureSpec)) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            }
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Converts pixel scroll back to document units for docView: t 301 at zoom 2 gives (int)(150.5
     * + 0.5) = 151. The viewport offset also includes the padding.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        int stX = (int) (l / zoom + 0.5);
        int stY = (int) (t / zoom + 0.5);

        docView.setViewportOffset(getPaddingLeft() + stX, getPaddingTop() + stY);

        docView.setScrollX(stX);
        docView.setScrollY(stY);
        if (graphicContext.needsRedraw())
            postInvalidate();
    }

    /**
     * Without a selection, docView is first pinned to the position now in view so the text reflows
     * around the reading position. The viewport is then set at full pixel size and again at the
     * zoomed size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (h > 0 && w > 0) {

            if (this.docView.getSelectionLength() == 0) {
                int positionInView = getPositionInView();
                this.docView.setPosition(positionInView, false);
            }

            int viewportWidth = w - (getPaddingLeft() + getPaddingRight());
            int viewportHeight = h - (getPaddingTop() + getPaddingBottom());

            docView.setViewportOffset(getPaddingLeft(), getPaddingTop());

            docView.setViewportSize(viewportWidth, viewportHeight, true);

            docView.setViewportSize((int) (viewportWidth / zoom + 0.5), (int) (viewportHeight / zoom + 0.5), false);

            scrollTo((int) (docView.getScrollX() * zoom + 0.5), (int) (docView.getScrollY() * zoom + 0.5));

            postInvalidate();
        }
    }

    /**
     * Returns false so the handle does not consume the touch, which lets it reach this view's
     * onTouchEvent and the selection detector.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(view == startHandle) {
            draggingStart = true;
            draggingEnd = false;
        }else if(view == endHandle) {
            draggingStart = false;
            draggingEnd = true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // In selection mode the detector's result is ignored and the event also goes to the
        // superclass.
        if(progressListener != null && isSelecting()){
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    dismissActionPopup();
                    break;
                case MotionEvent.ACTION_UP:
                    // Finishing a touch shows the popup for the current handles and clears the
                    // drag and touch flags.
                    createActionPopup();
                    // Handle selection
                    draggingStart = false;
                    draggingEnd = false;
                    touchActive = false;
                    break;
                default:
                    break;
            }
            selectionDetector.onTouchEvent(event);



        }else {
            dismissActionPopup();
            // While zoomed in, an enclosing ScrollView is kept from intercepting, so panning stays
            // in this view.
            if (getParent().getParent() instanceof ScrollView) {
                ((ScrollView) getParent().getParent()).requestDisallowInterceptTouchEvent(zoom > 1);
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                requestFocus();
            }

            // A pinch consumes the event before the tap detector sees it, so zooming does not also
            // scroll.
            if (zoomDetector != null) {
                if (zoomDetector.onTouchEvent(event)) {
                    return true;
                }
            }
            touchActive = true;
            if (tapDetector.onTouchEvent(event)) {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Based on docView's scroll rather than getScrollX, so repeated small moves do not drift
     * between the two.
     */
    @Override
    public void scrollBy(int x, int y) {
        scrollTo((int) (docView.getScrollX() * zoom + 0.5) + x, (int) (docView.getScrollY() * zoom + 0.5) + y);
    }

    @Override
    public void scrollTo(int x, int y) {

        // Clamps to [0, range - extent]; when the content is smaller than the view, the first
        // clamp goes negative and the second sets it to 0: range 300, extent 500 and x 50 give
        // -200, then 0.
        if (x + computeHorizontalScrollExtent() > computeHorizontalScrollRange()) {
            x = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        }
        if (x < 0) {
            x = 0;
        }
        if (y + computeVerticalScrollExtent() > computeVerticalScrollRange()) {
            y = computeVerticalScrollRange() - computeVerticalScrollExtent();
        }

        if (y < 0) {
            y = 0;
        }


        // super.scrollTo would not call onScrollChanged for an unchanged offset, so it is called
        // directly to push the scroll into docView, for example after the zoom changed the ranges.
        if (x == getScrollX() && y == getScrollY()) {
            onScrollChanged(x, y, x, y);
        } else {
            super.scrollTo(x, y);
        }
    }


    /**
     * Kept only so onMeasure can lay the document out at a trial width.
     */
    private ArticleDocument document;
    private GestureDetector selectionDetector;
    private GestureDetector tapDetector;

    /**
     * A new document starts at zoom 1 and scrolled to the top, with any fling stopped.
     */
    public void setDocument(ArticleDocument document) {
        this.document = document;
        scroller.forceFinished(true);
        docView.setDocument(document);
        applyZoom(1, 0, 0);
        scrollTo(0, 0);
        postInvalidate();
    }

    public void setGraphicContext(GraphicContext graphicContext) {
        this.graphicContext = graphicContext;
    }


    public void setImageDrawer(ArticleDrawer imageDrawer) {
        this.graphicContext.setImageDrawer(imageDrawer);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.docView.setImageLoader(imageLoader);
    }

    public void setOnLinkListener(LinkListener listener) {
        this.linkListener = listener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Maps named sizes and levels 0 to 6 to a scale, multiplies it by the system font scale, and
     * throws on any other string. Level 4 with a system font scale of 1.15 gives 1.2 * 1.15 =
     * 1.38.
     */
    public void setTextSize(String textSizeString) {
        clearSelection();

        float scale = 0;
        if ("small".equals(textSizeString)) {
            scale = 0.8f;
        } else if ("large".equals(textSizeString)) {
            scale = 1.4f;
        } else if ("normal".equals(textSizeString)) {
            scale = 1.0f;
        } else if ("0".equals(textSizeString)) {
            scale = 0.4f;
        } else if ("1".equals(textSizeString)) {
            scale = 0.6f;
        } else if ("2".equals(textSizeString)) {
            scale = 0.8f;
        } else if ("3".equals(textSizeString)) {
            scale = 1.0f;
        } else if ("4".equals(textSizeString)) {
            scale = 1.2f;
        } else if ("5".equals(textSizeString)) {
            scale = 1.4f;
        } else if ("6".equals(textSizeString)) {
            scale = 2.0f;
        } else {
            throw new RuntimeException("Unsuported text size");
        }

        float fontScale = scale * getResources().getConfiguration().fontScale;

        // An unchanged scale skips the costly relayout.
        if (this.graphicContext.getTextScale() == fontScale) {
            return;
        }

        this.graphicContext.setTextScale(fontScale);
        // Zoom is reset to 1 together with the new text scale.
        this.zoom = 1;
        this.graphicContext.setZoom(1);

        // Pins the reading position before relayout, unless a selection is present.
        if (this.docView.getSelectionLength() == 0) {
            int pos = getPositionInView();
            this.docView.setPosition(pos, false);
        }

        this.docView.relayout();
    }

    /**
     * Enabling twice keeps the first detector. Each pinch multiplies the zoom it started from by
     * the detector's scale, so a start of 1.5 with scale 1.6 gives 2.4, and a scale of 3 gives
     * 4.5, which applyZoom clamps to 3.
     */
    public void setZoomEnabled(boolean zoomEnabled) {
        if (zoomEnabled) {
            if (zoomDetector != null) {
                return;
            }
            zoomDetector = new ZoomDetector();
            zoomDetector.setListener(new ZoomDetector.ZoomListener() {

                float startZoom;

                @Override
                public void onZoom(ZoomDetector detector) {
                    float newZoom = startZoom * detector.getScale();
                    applyZoom(newZoom, detector.getFocus().x, detector.getFocus().y);
                }

                @Override
                public void onZoomBegin(ZoomDetector detector) {
                    startZoom = zoom;
                }

                @Override
                public void onZoomEnd(ZoomDetector detector) {
                }
            });
        } else {
            // Disabling drops the detector and the buttons, which also turns off double-tap zoom.
            if (zoomButtons != null) {
                zoomButtons.setVisible(false);
            }
            zoomButtons = null;
            zoomDetector = null;
        }
    }

    /**
     * Does work only when something is selected: it collapses the selection to the caret, hides
     * the popup, returns to OPEN mode, tells the listener and detaches both handles.
     */
    public void clearSelection() {
        if(this.docView.getSelectionLength() > 0) {
            this.docView.selectRange(this.docView.getCaret(), this.docView.getCaret(), false, null, null);
            if (graphicContext.needsRedraw())
                postInvalidate();
            dismissActionPopup();
            mode = ViewMode.OPEN;
            if(progressListener != null) {
                progressListener.setSelectionMode(false);
            }
            removeView(startHandle);
            removeView(endHandle);
        }
    }

    /**
     * The default handler also enables word highlighting on tap; the alternate one turns it off.
     */
    public void setDefaultKeyHandler(boolean isDefaultKeyHandler) {
        if(isDefaultKeyHandler){
            keyHandler = new DefaultKeyHandler();
        }else {
            keyHandler = new AlternateKeyHandler();
        }
        linksEnabled = isDefaultKeyHandler;
    }
}
