package dalvavan.player.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * A plain View standing in for a SurfaceView.  It keeps an off-screen bitmap whose Canvas is
 * handed out for drawing, and paints that bitmap when the view is drawn.
 */
public class MySurfaceView extends View {

    /** Log tag. */
    private static final String LOGTAG = "uie";

    /** Is the view ready for drawing? (This gets set when the view's size has been set up.) */
    private boolean viewReady;
    /** Cached image so we don't have to redraw the whole view. */
    private Bitmap cache;
    /** Paint used to draw the cached image. */
    private Paint paint;
    /** Width of our drawing area. */
    private int width;
    /** Height of our drawing area. */
    private int height;

    /**
     * @see View#View(Context)
     */
    public MySurfaceView(Context context) {
        super(context);
        viewReady = false;
        cache = null;
        width = height = 0;
        paint = new Paint();
        init();
    }

    /**
     * @see View#View(Context,AttributeSet)
     */
    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewReady = false;
        cache = null;
        width = height = 0;
        paint = new Paint();
        init();
    }

    /**
     * @see View#View(Context,AttributeSet,int)
     */
    public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewReady = false;
        cache = null;
        width = height = 0;
        paint = new Paint();
        init();
    }

    /**
     * Let clients know if this view is ready for drawing.
     *
     * @return <code>true</code> if the view is ready for drawing.
     */
    public boolean isViewReady() {
        return viewReady;
    }

    /**
     * Draw this view.
     *
     * <p>If we have a cached image of the view and a current scroll view, draw the image offset by
     * the scroll view's position.  Otherwise let the View super-class draw.</p>
     *
     * @param canvas the canvas to draw upon.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The cached bitmap is drawn shifted by the negative of the scroll view's position. For
        // example, a container at left 40, top 10 draws the bitmap at (-40, -10).
        if (cache != null && ViewMgr.currentScrollView != null) {
            View container = ViewMgr.currentScrollView;
            int x = container.getLeft();
            int y = container.getTop();
            canvas.drawBitmap(cache,  -x, -y,  paint);
            super.onDraw(canvas);
        }
        else {
            super.onDraw(canvas);
        }
    }

    /**
     * Update our size settings to our desired dimensions.
     *
     * @param widthMeasureSpec The width MeasureSpec to use.
     * @param heightMeasureSpec The height MeasureSpec to use.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size comes from the width and height given to setSize. The parent's measure
        // specs are not used.
        setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height));
    }

    /**
     * Make our view drawable and focusable.
     */
    private void init() {
        // Without this, a plain View may skip onDraw, and the cached bitmap would never be
        // painted.
        setWillNotDraw(false);
        setFocusable(true);
    }

    /**
     * Cache our view so we don't have to redraw ourselves all the time.
     */
    public void cacheView() {
        if (viewReady && cache == null) {
            createCache();
        }
        // The drawing cache is built even when no bitmap could be created because the view is not
        // ready.
        buildDrawingCache();
    }

    /**
     * Stand-in for SurfaceView#getHolder().
     *
     * @return <code>null</code> because we don't have a Surface
     */
    public SurfaceHolder getHolder() {
        return null;
    }

    /**
     * Set the drawing area dimensions, dropping the cached image if they change.
     *
     * @param width new width
     * @param height new height
     */
    public void setSize(int width, int height) {
        // The bitmap is dropped only when the size actually changes. A recycled bitmap must not be
        // used again, so the reference is cleared as well.
        if (this.width != width || this.height != height) {
            if (cache != null) {
                cache.recycle();
            }
            cache = null;
        }

        this.width = width;
        this.height = height;
        // The view is ready only when both dimensions are positive. A zero or negative size (such
        // as an unset -1) keeps getCanvas returning null.
        this.viewReady = ((width > 0) && (height > 0));
    }

    /**
     * Current drawing canvas, backed by the cached image.
     *
     * @param clear whether the cached image is cleared first
     * @return <code>null</code> if no canvas is available.
     */
    public Canvas getCanvas(boolean clear) {
        if (viewReady && cache == null) {
            createCache();
        }
        Canvas c;
        if (cache != null) {
            // A cleared bitmap must be drawn whole again.
            if (clear) {
                cache.eraseColor(0);
            }
            c = new Canvas(cache);
        }
        else {
            c = null;
        }
        return c;
    }

    private void createCache() {
        // RGB_565 has no alpha and uses 2 bytes per pixel. For example, 480x800 takes 768000
        // bytes.
        cache = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    }
}
