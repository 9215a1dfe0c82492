package dalvavan.player.android;

import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.dalvavan.player.component.PaintContext;

import dalvavan.player.Player;

/**
 * View Element.
 */
public class ViewElement implements dalvavan.player.generic.ViewElement{
    public final static int VIEW_VERTICALSCROLL = 1;
    public final static int VIEW_HORIZONTALSCROLL = 2;
    public final static int VIEW_ENABLESCROLL = 4;
    public final static int VIEW_AUTOSIZE = 8;
    public final static int VIEW_SUBVIEW = 16;
    public final static int VIEW_FLASH_SCROLLBAR = 32;

    public final static int VIEW_TRANSITION_LEFT = 64;
    public final static int VIEW_TRANSITION_RIGHT = 128;
    public final static int VIEW_PAGEMODE = 256;

    public final static int VIEW_ALIGN_ENABLE = -32768;
    public final static int VIEW_ALIGN_CENTER = -32766;
    public final static int VIEW_ALIGN_TOP = -32767;
    public final static int VIEW_ALIGN_LEFT = -32760;
    public final static int VIEW_ALIGN_RIGHT = -32752;
    public final static int VIEW_ALIGN_BOTTOM = -32764;
    public final static int VIEW_ALIGN_MAX = -32512;

    public final static int VIEW_ISVIEW = 16384000;
    public final static int VIEW_ISVIEW_MASK = -65536;
    public final static int VIEW_FLAGS_MASK = 65535;

    public final static int VIEW_X_OFFSET = 10000;
    public final static int VIEW_TAG_MASK = 65535;
    public static final int VIEW_ADD_TO_BACK = -1;
    public static final int VIEW_ADD_TO_TOP = -2;
    public static final int VIEW_ALIGN_PARENT = 128;

    protected View thisView = null;
    protected View parentView = null;
    protected int thisViewID = 0;
    protected int parentViewID = 0;
    protected boolean isSubView = false;
    AbsoluteLayout.LayoutParams layoutParams = null;

    /**
     * Show the View element: remember the parent and the layout for the clip region.
     *
     * @param elementIterator iterator emitting opcode array
     * @param player self
     * @param scope scope type
     * @param x x coordinate
     * @param y y coordinate
     * @param cxs start of clip region in x
     * @param cys start of clip region in y
     * @param cxe end of clip region in x
     * @param cye end of clip region in y
     * @return always <code>0</code>
     */
    protected int show(Player elementIterator, Player player, byte scope, short x, short y, int cxs, int cys, int cxe, int cye) {
        // The parent defaults to the root view. The layout comes from the clip region; for
        // example, cxs 10 and cxe 110 give width 100 at x 10.
        if (thisView != null) {
            if (parentView == null) {
                parentView = ViewMgr.rootView;
            }

            layoutParams = new AbsoluteLayout.LayoutParams(cxe - cxs, cye - cys, cxs, cys);
        }
        else {
            parentView = null;
        }
        return 0;
    }

    /**
      * Hide the View element, removing it from its parent on the UI thread.
      *
      * @param elementIterator iterator emitting opcode array
     * @param player self
     * @param scope scope type
      * @param x x coordinate
      * @param y y coordinate
     * @param cxs start of clip region in x
     * @param cys start of clip region in y
     * @param cxe end of clip region in x
     * @param cye end of clip region in y
     * @return always <code>0</code>
      */
    protected int hide(Player elementIterator, Player player, byte scope, short x, short y, int cxs, int cys, int cxe, int cye) {
        if (thisView != null) {
            // Subviews are not detached here, but their fields are still cleared below.
            if (! isSubView) {
                if (thisView.getParent() != null) {
                    // The view is captured in a final local because thisView is cleared below
                    // before the runnable runs. Removal must happen on the UI thread.
                    final View child = thisView;
                    PlayerApp playerApp = (PlayerApp) player.getPlayerApp();
                    playerApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (child) {
                                // The parent is checked again because it may have changed before
                                // the runnable ran.
                                if (child.getParent() != null) {
                                    ((android.widget.AbsoluteLayout) child.getParent()).removeView(child);
                                    ViewMgr.viewVisible = false;
                                }
                            }
                        }
                    });
                }
            }
            // These fields are cleared at once, without waiting for the removal on the UI thread.
            parentView = null;
            thisView = null;
            layoutParams = null;
        }

        return 0;
    }

    /**
     * Display the Element: attach or invalidate the view and hand its surface canvas to the player app.
     *
     * @param elementIterator iterator emitting opcode array
     * @param player self
     * @param scope scope type
     * @param paintContext PaintContext
     * @return always <code>0</code>
     */
    protected int display(Player elementIterator, Player player, byte scope, PaintContext paintContext){
        if (thisView != null) {
            if (parentView != null && layoutParams != null) {
                // An unattached view is inserted at index 0, behind its siblings, with the place
                // that its box gave it. An attached one is only invalidated.
                if (thisView.getParent() == null) {
                    ((AbsoluteLayout) parentView).addView(thisView, 0);
                }
                else {
                    thisView.invalidate();
                }
            }
            ViewMgr.viewVisible = true;
            // thisView must be a ViewDelegate with its surface view set; otherwise this cast or
            // the next call fails.
            ViewDelegate vdelegate = (ViewDelegate)thisView;

            if (vdelegate.getSurfaceView().isViewReady()) {
                // A canvas is handed out only while the canvas is not locked. The first box of a
                // view clears the cached bitmap; the boxes that continue it draw on.
                if (! ViewMgr.canvasLocked) {
                    Canvas surfCanvas = vdelegate.getSurfaceView().getCanvas(!isSubView);
                    if (surfCanvas != null) {
                        PlayerApp pApp = (PlayerApp) player.getPlayerApp();
                        pApp.setRenderCanvas(surfCanvas);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Save the View that we are contained within.
     *
     * @param view the View
     */
    @Override
    public void setParentView(View view) {
        parentView = view;
    }
}
