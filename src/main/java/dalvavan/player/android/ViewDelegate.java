package dalvavan.player.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import dalvavan.player.Player;

/**
 * Layout that hosts a view's content and lets the user scroll and zoom it.
 *
 * <p>The content may be larger than the screen.  Dragging pans the content, a two-finger pinch
 * zooms it, and the content is kept within the view's bounds.  Touch events are passed on to
 * the PlayerApp.</p>
 */
public class ViewDelegate extends RelativeLayout {

    private static final int DRAG_THRESHOLD = 500;
    /** Log tag. */
    private static final String LOGTAG = "uie";
    /** Application events raised by this view. */
    private enum AppEvent {
        VIEW_PAGE_CHANGE(101),
        VIEW_SCROLL_START(102),
        VIEW_SCROLL_STOP(103),
        VIEW_ZOOM_LEVEL_CHANGE(102);

        private int id;

        private AppEvent(int eventId) {
            this.id = eventId;
        }

        /**
         * Retrieve an identifier for the event.
         *
         * @return the ID
         */
        public int appEventId() {
            return id;
        }

        /**
         * Find the AppEvent with the given ID.
         *
         * @param evtId event ID
         * @return the matching AppEvent
         *
         * @throws IllegalArgumentException if no event has that ID
         */
        public AppEvent getAppEvent(int evtId) {
            // Lookup is a linear scan. An unknown ID throws rather than returning null.
            for (AppEvent event : AppEvent.values()) {
                if (event.id == evtId) {
                    return event;
                }
            }
            throw new IllegalArgumentException("no AppEvent with ID " + evtId);
        }
    }

    /** Modes of operation. */
    private enum Mode { OFF, DRAG, ZOOM }

    /** Current mode of operation. */
    private Mode mode;
    /** Player application that receives touch events. */
    private PlayerApp playerApp;
    /** Width of the content. */
    private int sizeX;
    /** Height of the content. */
    private int sizeY;
    /** View holding the surface where we draw. */
    private MySurfaceView surfaceView;
    /** Holder for the view's drawing surface. */
    private SurfaceHolder surfaceHolder;
    /** Identifier for the view. */
    private int viewId;

    /** Current transformation matrix (scroll and zoom). */
    private Matrix matrix;
    /** Transform saved at the start of a gesture or translation. */
    private Matrix savedMatrix;
    /** Values of the canvas' own matrix, captured on first draw. */
    private float[] canvasMatrix;
    /** Content bounds in content coordinates. */
    private RectF boundary;
    /** Content bounds mapped through the current matrix. */
    private RectF currentBoundary;

    /** Content size changed; recenter the scroll position on the next layout. */
    private boolean recenter;

    /** Floating point working data. */
    private float[] floats;

    /** Requested viewport width. */
    private int viewWidth;
    /** Requested viewport height. */
    private int viewHeight;

    /** Minimum zoom scale. */
    private float minScale;
    /** Maximum zoom scale. */
    private float maxScale;
    /** User has overridden the minimum scale size and it should not be adjusted. */
    private boolean minAutoScaleOverride;

    /** Listeners that want to be notified when layout occurs. */
    private List<LayoutListener> layoutListeners;

    /** Copy of the last "down" event, replayed in content coordinates once the "up" event has occurred. */
    private MotionEvent viewDown;

    /**
     * Create a new ViewDelegate.
     *
     * @see RelativeLayout#RelativeLayout(Context)
     */
    public ViewDelegate(Context context) {
        super(context);
        init();
    }

    /**
     * @see RelativeLayout#RelativeLayout(Context,AttributeSet)
     */
    public ViewDelegate(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * @see RelativeLayout#RelativeLayout(Context,AttributeSet,int)
     */
    public ViewDelegate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Set the player owning this ViewDelegate.
     *
     * @param player the player
     */
    public void setPlayer(Player player) {
        playerApp = (PlayerApp) player.getPlayerApp();
    }

    /**
     * Set the surface area we will be drawing upon.
     *
     * @param sview the surface
     */
    public void setSurfaceView(MySurfaceView sview) {
        this.surfaceView = sview;
    }

    /**
     * Retrieve the surface we will be drawing upon.
     *
     * @return the surface
     */
    public MySurfaceView getSurfaceView() {
        return this.surfaceView;
    }

    /**
     * Set the holder of the surface we will be drawing upon.
     *
     * @param sholder the holder of the surface
     */
    public void setSurfaceHolder(SurfaceHolder sholder) {
        this.surfaceHolder = sholder;
    }

    /**
     * Retrieve the holder of the surface we will be drawing upon.
     *
     * @return the surface holder
     */
    public SurfaceHolder getSurfaceHolder() {
        return this.surfaceHolder;
    }

    /**
     * Set the identifier for the view.
     *
     * @param id the id
     */
    public void setViewId(int id) {
        viewId = id;
    }

    /**
     * Retrieve the identifier for the view.
     *
     * @return the id
     */
    public int getViewId() {
        return viewId;
    }

    /**
     * Draw all children through the current scroll/zoom matrix.
     *
     * <p>The canvas is first filled with white.  On the first draw the canvas' own matrix is
     * captured and combined with ours.</p>
     *
     * @param canvas The canvas to draw upon
     *
     * @see RelativeLayout#dispatchDraw
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Fill with white first so areas not covered by children show white.
        canvas.drawColor(Color.WHITE);

        // The canvas' own matrix is captured only once and folded into ours. Otherwise setMatrix
        // below would discard it. onLayout clears canvasMatrix when the view moves, so it is
        // captured again.
        if (canvasMatrix == null) {
            canvasMatrix = new float[9];
            canvas.getMatrix().getValues(canvasMatrix);
            matrix.postConcat(canvas.getMatrix());
            adjustBounds();
        }
        canvas.setMatrix(matrix);
        super.dispatchDraw(canvas);
    }

    /**
     * Create the Matrix instances and working data used to manipulate the bounds of our view.
     */
    private void init() {
        matrix = new Matrix();
        matrix.reset();
        savedMatrix = new Matrix();
        savedMatrix.reset();
        surfaceView = null;
        surfaceHolder = null;
        setWillNotDraw(false);
        floats = new float[9];
        // -1 marks the content size as unset. doPostLayoutCalculations derives the size from the
        // children while sizeX is not positive.
        sizeX = sizeY = -1;
        minScale = maxScale = 1.0f;
        minAutoScaleOverride = false;
        layoutListeners = new ArrayList<LayoutListener>();
        mode = Mode.OFF;
        viewDown = null;
    }


    /**
     * Set the proposed viewport width.
     *
     * @param minWidth the width
     *
     * @see View#setMinimumWidth(int)
     */
    @Override
    public void setMinimumWidth(int minWidth) {
        viewWidth = minWidth;
        super.setMinimumWidth(minWidth);
    }

    /**
     * Set the proposed viewport height.
     *
     * @param minHeight the height
     *
     * @see View#setMinimumHeight(int)
     */
    @Override
    public void setMinimumHeight(int minHeight) {
        viewHeight = minHeight;
        super.setMinimumHeight(minHeight);
    }

    /**
     * Add a widget to this view.  The widget wraps its content and is placed at the given
     * offset from the top left of the container.
     *
     *  @param x horizontal offset at which to place the element
     *  @param y vertical offset at which to place the element
     *  @param child widget to add
     *
     */
    public void addView(int x, int y, View child) {
        addView(child, x, y, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Add a widget with the given size at the given offset from the top left of the container.
     *
     * @param child widget to add
     * @param x horizontal offset
     * @param y vertical offset
     * @param w width
     * @param h height
     */
    public void addView(View child, int x, int y, int w, int h) {
        LayoutParams params = new LayoutParams(w, h);
        params.alignWithParent = true;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = x;
        params.topMargin = y;
        addView(child, params);
    }

    /**
     * Set the minimum zoom.
     *
     * @param percent minimum zoom percent
     */
    public void setMinimumZoomLevel(int percent) {
        // Accepted range is 1 to maxScale*100 inclusive. For example, a max of 1.0 allows 1 to
        // 100. A rejected value leaves the state unchanged.
        if (percent <= 0 || percent > maxScale * 100f) {
            Log.e(LOGTAG, "minimum zoom level must be > 0 and <= max zoom (" + maxScale + "): " + percent);
        }
        else {
            // Once set, onLayout no longer recomputes minScale from the view and content sizes.
            minAutoScaleOverride = true;
            minScale = percent / 100f;
        }
    }

    /**
     * Retrieve the minimum zoom percentage allowed.
     *
     * @return the percent
     */
    public int getMinimumZoomLevel() {
        return (int) (minScale * 100f);
    }

    /**
     * Set the maximum zoom.
     *
     * @param percent maximum zoom percent
     */
    public void setMaximumZoomLevel(int percent) {
        if (percent < (minScale * 100f)) {
            Log.e(LOGTAG, "maximum zoom level must be >= min zoom (" + minScale + "): " + percent);
        }
        else {
            maxScale = percent / 100f;
        }
    }

    /**
     * Retrieve the maximum allowed zoom percentage.
     *
     * @return the percent
     */
    public int getMaximumZoomLevel() {
        return (int) (maxScale * 100f);
    }

    /**
     * Apply a zoom percentage, centered on the view.
     *
     * @param percent percentage to apply
     * @param animate animation flag (currently not used)
     */
    public void setZoomLevel(int percent, boolean animate) {
        if (percent < (minScale * 100f) || percent > maxScale * 100f) {
            Log.e(LOGTAG, "zoom level must be >= " + minScale + " and <= " + maxScale);
        }
        else {
            // Both bounds are inclusive. For example, 150 becomes a scale of 1.5, centered on the
            // middle of the view.
            float scale = percent / 100f;
            zoom(scale, getWidth()/2f, getHeight()/2f, animate);
        }
    }

    /**
     * Zoom to the given scale around a center point, without animation.
     *
     * @param scale target scale factor
     * @param cx center of zoom.  x-coordinate
     * @param cy center of zoom.  y-coordinate
     *
     * @param animate animation flag (currently not used)
     */
    private void zoom(float scale, float cx, float cy, boolean animate) {
        float cursc = getScale();
        // postScale multiplies the current scale, so the ratio brings it to the target. For
        // example, current 2.0 and target 1.5 give 0.75.
        float diff = scale/cursc;
        matrix.postScale(diff, diff, cx, cy);
        // When the view is not shown, only the matrix changes. Bounds are enforced on the next
        // draw or translation.
        if (isShown()) {
            adjustBounds();
            postInvalidate();
        }
    }

    /**
     * Retrieve the current zoom percentage.
     *
     * @return the percent
     */
    public int getZoomLevel() {
        return (int) (getScale() * 100f);
    }

    /**
     * Set the horizontal size of the content.  This is used to compute the scroll factor.
     *
     * @param width the width
     */
    public void setHorizontalContentSize(int width) {
        if (width <= 0) {
            Log.e(LOGTAG, "width must be > 0");
        }
        else {
            // A new size drops the cached boundary so adjustBounds rebuilds it, and it asks the
            // next layout to recenter. If the height is still unset (-1), the surface view is not
            // ready yet.
            if (sizeX != width) {
                if (surfaceView != null) {
                    surfaceView.setSize(width, sizeY);
                }
                boundary = null;
                recenter = true;
            }
            sizeX = width;
        }
    }

    /**
     * Retrieve the width of the content.
     *
     * @return the width
     */
    public int getHorizontalContentSize() {
        return sizeX;
    }

    /**
     * Set the vertical size of the content.  This is used to compute the scroll factor.
     *
     * @param height the height
     */
    public void setVerticalContentSize(int height) {
        if (height <= 0) {
            Log.e(LOGTAG, "width must be > 0");
        }
        else {
            if (sizeY != height) {
                if (surfaceView != null) {
                    surfaceView.setSize(sizeX, height);
                }
                boundary = null;
                recenter = true;
            }
            sizeY = height;
        }
    }

    /**
     * Retrieve the height of the content.
     *
     * @return the height
     */
    public int getVerticalContentSize() {
        return sizeY;
    }

    /**
     * Set the location to display within the content (horizontal).
     *
     * @param position desired horizontal position.
     * @param animate animation flag (currently not used)
     */
    public void setHorizontalScrollPosition(int position, boolean animate) {
        // Positions past sizeX - viewWidth are silently ignored. Negative positions are not
        // rejected.
        if (position > sizeX - viewWidth) {
            // out of range; ignored
        }
        else {
            float mult = getScrollMultiplier(true);
            float pos = -mult * position;

            float x = getXTranslation();
            savedMatrix.set(matrix);
            // The delta is pos - x applied to the saved matrix, so the resulting translation
            // equals pos.
            translate(x, 0, pos, 0);
        }
    }

    /**
     * Determine current horizontal scroll position.
     *
     * @return the scroll position
     */
    public int getHorizontalScrollPosition() {
        float x = getXTranslation();
        float mult = getScrollMultiplier(true);
        float pos = -x/mult;
        return (int)pos;
    }

    /**
     * Set the location to display within the content (vertical).
     *
     * @param position desired vertical position.
     * @param animate animation flag (currently not used)
     */
    public void setVerticalScrollPosition(int position, boolean animate) {
        if (position > sizeY - viewHeight) {
            // out of range; ignored
        }
        else {
            float mult = getScrollMultiplier(false);
            float pos = -mult * position;

            float y = getYTranslation();
            savedMatrix.set(matrix);
            translate(0, y, 0, pos);
        }
    }

    /**
     * Determine current vertical scroll position.
     *
     * @return the scroll position
     */
    public int getVerticalScrollPosition() {
        float y = getYTranslation();
        float mult = getScrollMultiplier(false);
        float pos = -y/mult;
        return (int)pos;
    }

    /**
     * Calculate the scroll multiplier for the specified direction.
     *
     * @param horizontalValue <code>true</code> for horizontal scrolling
     * @return the multiplier
     */
    private float getScrollMultiplier(boolean horizontalValue) {
        float ret = 1.0f;
        float numerator;
        float denominator;

        if (horizontalValue) {
            // This maps a content position to a translation at the current zoom. For example,
            // scale 2, sizeX 1000 and width 500 give (2000-500)/(1000-500) = 3. When the
            // denominator is near zero, the multiplier stays 1.0.
            numerator = getScale() * sizeX - getWidth();
            denominator = sizeX - getWidth();
        }
        else {
            numerator = getValue(Matrix.MSCALE_Y) * sizeY - getHeight();
            denominator = sizeY - getHeight();
        }

        if (Math.abs(denominator)> 0.01f) {
            ret = numerator/denominator;
        }

        return ret;
    }

    /**
     * Positions the children within this layout using the supplied location and size values.
     *
     * @param changed whether this view has changed size, position, or visibility.
     * @param left left position relative to the parent
     * @param top top position relative to the parent
     * @param right right position relative to the parent
     * @param bottom bottom position relative to the parent
     *
     * @see RelativeLayout#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int oldLeft = getLeft();
        int oldTop = getTop();
        int oldRight = getRight();
        int oldBottom = getBottom();

        super.onLayout(changed, left, top, right, bottom);

        // The captured canvas matrix is dropped only when both left and top have moved.
        if (canvasMatrix != null && oldLeft != left && oldTop != top) {
            canvasMatrix = null;
        }

        if (recenter) {
            // Centers the content. For example, sizeX 1000 with viewWidth 400 scrolls to 300.
            setHorizontalScrollPosition((sizeX - viewWidth)/2, false);
            setVerticalScrollPosition((sizeY - viewHeight)/2, false);
            recenter = false;
        }

        doPostLayoutCalculations();
        // For example, a 400x600 view with 1000x900 content gives 0.4 and 0.667, so minScale
        // becomes 0.4 and is then capped at maxScale.
        if (!minAutoScaleOverride && getHorizontalContentSize() > 0 && getVerticalContentSize() > 0) {
            // minimum zoom level not set: use the lesser of viewWidth/contentWidth and viewHeight/contentHeight
            float wScale = (float)viewWidth/getHorizontalContentSize();
            float hScale = (float)viewHeight/getVerticalContentSize();

            if (wScale < hScale) {
                minScale = wScale;
            }
            else {
                minScale = hScale;
            }

            if (minScale > maxScale) {
                minScale = maxScale;
            }
        }

        // The shared surface view is sized to the content plus this layout's left and top offset.
        ViewMgr.savedSurfaceView.setSize(getHorizontalContentSize()+left, getVerticalContentSize()+top);

        fireLayoutEvent(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }

    /**
     * If the content size has not been set, derive it from the extents of the child views.
     */
    private void doPostLayoutCalculations() {
        // This runs only while the width is unset. Starting from -1, any child's right and bottom
        // edges win.
        if (sizeX <= 0) {
            int children = getChildCount();
            for (int i = 0; i < children; ++i) {
                View child = getChildAt(i);
                int cBottom = child.getBottom();
                int cRight = child.getRight();

                if (cRight > sizeX) {
                    sizeX = cRight;
                }

                if (cBottom > sizeY) {
                    sizeY = cBottom;
                }
            }
        }
    }
    
    /**
     * Fire an event to indicate layout has completed, with the new and old positions.
     *
     * @see LayoutListener#layoutComplete
     */
    private void fireLayoutEvent(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        for (LayoutListener l : layoutListeners) {
            l.layoutComplete(this, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }

    /**
     * Add a listener to receive layout change notifications.
     *
     * @param l the listener
     */
    public void addLayoutListener(LayoutListener l) {
        // Adding a listener twice has no effect. Listeners are notified in the order they were
        // added.
        if (! layoutListeners.contains(l)) {
            layoutListeners.add(l);
        }
    }

    /**
     * Remove a listener to receive layout change notifications.
     *
     * @param l the listener
     */
    public void removeLayoutListener(LayoutListener l) {
        if (layoutListeners.contains(l)) {
            layoutListeners.remove(l);
        }
    }

    /**
     * Process motion events: one pointer drags the content, two pointers zoom it.
     *
     * @param event the event
     * @return <code>true</code> always
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scale;
        float oldscale;
        float newscale;
        int eventX;
        int eventY;

        // The mask strips the pointer index, so down and up events from any pointer are handled
        // alike.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        MotionEvent viewUp = null;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A copy is kept because the framework reuses the event object after dispatch.
                viewDown = MotionEvent.obtain(event);
                savedMatrix.set(matrix);
            // Exactly two pointers start a zoom. Any other count takes the drag path.
            if (event.getPointerCount() == 2) {
                // zoom
                initialD = FloatMath.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1))
                        + (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)));
                initialX = (int) ((event.getX(0) + event.getX(1))/2);
                initialY = (int) ((event.getY(0) + event.getY(1))/2);

                if (mode == Mode.DRAG) {
                    fireAppEvent(AppEvent.VIEW_SCROLL_STOP);
                }

                mode = Mode.ZOOM;

            } else {
                // drag
                initialX = (int) event.getX();
                initialY = (int) event.getY();
                mode = Mode.DRAG;

                fireAppEvent(AppEvent.VIEW_SCROLL_START);
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                viewUp = MotionEvent.obtain(event);
                if (mode == Mode.DRAG) {
                    fireAppEvent(AppEvent.VIEW_SCROLL_STOP);
                }
                else {
                    fireAppEvent(AppEvent.VIEW_ZOOM_LEVEL_CHANGE);
                }
                mode = Mode.OFF;
                break;
            case MotionEvent.ACTION_MOVE:
            if (mode == Mode.DRAG) {
                eventX = (int)event.getX();
                eventY = (int)event.getY();
                translate(initialX, initialY, eventX, eventY);
                initialX = eventX;
                initialY = eventY;
            } else if (mode == Mode.ZOOM) {
                float newDist = FloatMath.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1))
                        + (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)));
                // Distances of 10 px or less are ignored, which avoids huge ratios from nearly
                // touching fingers.
                if (newDist > 10f) {
                    scale = newDist / initialD;
                    // The scale is relative to the gesture start, so the matrix is reset to its
                    // saved state before each step.
                    matrix.set(savedMatrix);
                    // if we're already too small, then restore quickly
                    oldscale = Math.max(minScale, getScale());
                    newscale = scale*oldscale;
                    if (newscale < minScale) {
                        newscale = minScale;
                    }
                    else if (newscale > maxScale) {
                        newscale = maxScale;
                    }
                    zoom(newscale, initialX, initialY, false);
                }
            }
            break;
        }

        if (viewUp != null && viewDown != null && playerApp != null) {
            // pass the down and up events to the player app at the screen place of their content
            float[] translatedCoordinates = translateEventCoordinates(viewDown);

            viewDown.setLocation(translatedCoordinates[0], translatedCoordinates[1]);
            playerApp.onTouchEvent(viewDown);

            translatedCoordinates = translateEventCoordinates(viewUp);
            viewUp.setLocation(translatedCoordinates[0], translatedCoordinates[1]);
            playerApp.onTouchEvent(viewUp);
            // Clearing viewDown ensures the down/up pair is replayed only once.
            viewDown = null;
        }

        return true;
    }

    private float initialD;
    private int initialX;
    private int initialY;

    /**
     * Translate the x and y coordinates for the event.
     *
     * @param evt event to process
     * @return the translated coordinates
     */
    private float[] translateEventCoordinates(MotionEvent evt) {
        int[] screenPos = new int[2];
        this.getLocationOnScreen(screenPos);
        // This undoes the translation and then the scale of the view's own coordinates. For
        // example, x 300, translation -100, screen offset 0 and scale 2 give (300+100)/2 = 200.
        float xScroll = getXTranslation();
        float yScroll = getYTranslation();
        float[] pos = {evt.getX(), evt.getY()};
        pos[0] -= xScroll;
        pos[1] -= yScroll;
        pos[0]/=getScale();
        pos[1]/=getScale();
        pos[0] += screenPos[0];
        pos[1] += screenPos[1];

        return pos;
    }

    /**
     * Build the arguments for an application event; nothing is dispatched.
     *
     * @param event the application event
     */
    private void fireAppEvent(AppEvent event) {
        Integer ev = event.appEventId();
        Integer vid = viewId;
        Object[] params = {vid, ev};
    }

    /**
     * Translate the saved matrix by the distance from the reference point to the target point,
     * keep the content within bounds, and save the result.
     *
     * @param refX reference x coordinate
     * @param refY reference y coordinate
     * @param tx x coordinate to translate to
     * @param ty y coordinate to translate to
     */
    private void translate(float refX, float refY, float tx, float ty) {
        // Each call starts from savedMatrix and stores its result back, so successive drag steps
        // accumulate.
        matrix.set(savedMatrix);
        float x = tx - refX;
        float y = ty - refY;
        matrix.postTranslate(x, y);
        adjustBounds();
        savedMatrix.set(matrix);
        postInvalidate();
    }

    /**
     * Shift the content so that it stays within the viewport.
     */
    private void adjustBounds() {
        if (canvasMatrix != null) {
            if (boundary == null) {
                boundary = new RectF(0, 0, sizeX, sizeY);
                currentBoundary = new RectF(boundary);
            }

            matrix.mapRect(currentBoundary, boundary);
            // Bottom and right are checked before top and left. When the content is smaller than
            // the viewport, the later checks win and pin it to the top-left.
            if (currentBoundary.bottom - canvasMatrix[Matrix.MTRANS_Y] < viewHeight) {
                matrix.postTranslate(0, viewHeight - currentBoundary.bottom + canvasMatrix[Matrix.MTRANS_Y]);
                matrix.mapRect(currentBoundary, boundary);
            }
            if (currentBoundary.right - canvasMatrix[Matrix.MTRANS_X] < viewWidth) {
                matrix.postTranslate(viewWidth - currentBoundary.right + canvasMatrix[Matrix.MTRANS_X], 0);
                matrix.mapRect(currentBoundary, boundary);
            }

            if (currentBoundary.top > canvasMatrix[Matrix.MTRANS_Y]) {
                matrix.postTranslate(0, canvasMatrix[Matrix.MTRANS_Y] - currentBoundary.top);
                matrix.mapRect(currentBoundary, boundary);
            }
            if (currentBoundary.left > canvasMatrix[Matrix.MTRANS_X]) {
                matrix.postTranslate(canvasMatrix[Matrix.MTRANS_X] - currentBoundary.left, 0);
                matrix.mapRect(currentBoundary, boundary);
            }
        }
    }

    /**
     * Retrieve the x scale.
     *
     * @return the scale
     */
    private float getScale() {
        return getValue(Matrix.MSCALE_X);
    }

    /**
     * Retrieve the x translation of the content, less the canvas' own.
     *
     * @return the amount
     */
    private float getXTranslation() {
        return getValue(Matrix.MTRANS_X) - (canvasMatrix == null ? 0 : canvasMatrix[Matrix.MTRANS_X]);
    }

    /**
     * Retrieve the y translation of the content, less the canvas' own.
     *
     * @return the amount
     */
    private float getYTranslation() {
        return getValue(Matrix.MTRANS_Y) - (canvasMatrix == null ? 0 : canvasMatrix[Matrix.MTRANS_Y]);
    }

    /**
     * Retrieve a component of the transformation matrix.
     *
     * @param m index of the component
     * @return the value
     */
    private float getValue(int m) {
        // The values are read into the shared floats buffer, so calls must not overlap.
        matrix.getValues(floats);
        return floats[m];
    }

    /**
     * Log the components of a Matrix.
     *
     * @param mat the Matrix to log
     * @param txt heading to prepend to the output
     */
    private void dumpMatrix(Matrix mat, String txt) {
        mat.getValues(floats);
        Log.d(LOGTAG, txt + " matrix");
        Log.d(LOGTAG, "  row 1: " + floats[0] + ", " + floats[1] + ", " + floats[2]);
        Log.d(LOGTAG, "  row 2: " + floats[3] + ", " + floats[4] + ", " + floats[5]);
        Log.d(LOGTAG, "  row 3: " + floats[6] + ", " + floats[7] + ", " + floats[8]);
        Log.d(LOGTAG, "    Translation: " + floats[2] + ", " + floats[5]);
        Log.d(LOGTAG, "    Scale: " + floats[0] + ", " + floats[4]);
    }

}
