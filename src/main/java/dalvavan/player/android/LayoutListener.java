package dalvavan.player.android;

/**
 * Told by a ViewDelegate when its layout has completed, with its new and old position.
 */
public interface LayoutListener {
    /**
     * The old values are the position before this layout.
     */
    void layoutComplete(ViewDelegate view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom);
}
