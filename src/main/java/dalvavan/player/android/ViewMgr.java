package dalvavan.player.android;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsoluteLayout;

import dalvavan.player.Player;

public class ViewMgr
{	
	//=======================================
	// View Number and Scrolling Flags/Data
	//=======================================
	public static final int VIEW_MIN = 0x00008000;
	public static final int VIEW_XMAX = 0x00102000;
	public static AbsoluteLayout rootView = null;
	public static int currentScrollFlags = 0;			// The scroll flags (low 16 bits) of the box being prepared.
	public static int currentScrollViewID = 0;		// The id of the current scrolling view.
	public static View currentScrollView = null;		// The current scrolling view; boxes that continue it reuse it.
	public static int priorScrollViewID = 0;
	public static int mViewIndex = VIEW_MIN;
	public static int mCustomViewIndex = 30000;


	//=======================
	// View Repaint Handling
	//=======================
	public static AbsoluteLayout savedParentView = null;
	public static AbsoluteLayout savedPriorView = null;
	public static SurfaceHolder savedSurfaceHolder = null;
	public static MySurfaceView savedSurfaceView = null;
	public static boolean canvasLocked = false;
	public static boolean viewVisible = false;


    /**
     * Creates the scrolling view for a box, or, when the box continues the
     * current scrolling view, grows that view's content size to fit it.
     */
    public static void PrepareBoxView(ViewElement vElement, Player player,
            int w, int h, int viewid, int scrolltype, boolean _clipped)
	{
        // disaggregate view id and scrolling type
        int v_id = viewid & 0xFFFF;
        // The type sits in the upper 16 bits and the view id in the lower 16; only type 0xFA boxes
        // get a scrolling view, all others return with no change to the scroll state.
        int v_typ = (scrolltype & 0xFFFF0000) >> 16;
        if (v_typ != 0xFA)
            return;

        // Set before the type check passes further, so later boxes see the flags of the last 0xFA
        // box.
        currentScrollFlags = scrolltype & 0xFFFF;
        if ((currentScrollFlags & ViewElement.VIEW_SUBVIEW) != 0)
        {
            // A continuation whose id does not match the current scrolling view is ignored, not
            // created.
            if (v_id == currentScrollViewID) {
                // this box continues the current scrolling view
                vElement.isSubView = true;
                vElement.thisView = currentScrollView;
                ViewDelegate vd = (ViewDelegate)currentScrollView;
                // Content size only grows: a 300x200 view given a 250x400 box becomes 300x400.
                if (vd.getHorizontalContentSize() < w)
                    vd.setHorizontalContentSize(w);
                if (vd.getVerticalContentSize() < h)
                    vd.setVerticalContentSize(h);
            }
            return;
        }

        // create the new scrolling view
        vElement.thisViewID = v_id;
        ViewDelegate thisView = new ViewDelegate((Context) player.getPlayerApp());
        vElement.thisView = thisView;
        vElement.isSubView = false;
        thisView.setPlayer(player);
        thisView.setViewId(v_id);
        thisView.setMinimumWidth(w);
        thisView.setMinimumHeight(h);
        thisView.setHorizontalContentSize(w);
        thisView.setVerticalContentSize(h);
        thisView.setZoomLevel(100, false);
        thisView.setMaximumZoomLevel(175);

        // Looper.prepare throws if this thread already has a looper; the exception is swallowed so
        // both cases go on to build the surface.
        try {
            Looper.myLooper();
            Looper.prepare();
        }
        catch (Exception e) {
        }
        MySurfaceView drawingView = new MySurfaceView((Context) player.getPlayerApp());
        thisView.setSurfaceView(drawingView);
        thisView.setSurfaceHolder(drawingView.getHolder());
        thisView.setBackgroundColor(0);

        // set the save/restore values for the moment of paint
        savedSurfaceHolder = drawingView.getHolder();
        savedSurfaceView = drawingView;

        drawingView.setBackgroundColor(0);
        if (drawingView.getHolder() != null)
        {
            // A translucent pixel format lets content beneath show through the zero background.
            drawingView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            drawingView.getHolder().setFixedSize(w, h);
        }
        else
        {
            drawingView.setSize(w, h);
        }
        drawingView.setVisibility(View.VISIBLE);
        drawingView.setDrawingCacheEnabled(false);
        thisView.addView(drawingView, 0, 0, w, h);

        // Recorded last, so boxes with the subview flag and this id reuse this view from now on.
        currentScrollViewID = v_id;
        currentScrollView = thisView;
	}



}
