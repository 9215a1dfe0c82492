/*
 * A View that passes its size changes and its drawing to the PlayerApp that created it, so that
 * the app renders onto this view's canvas.
 */
package dalvavan.player.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

class PlayerView extends View {
    private final PlayerApp app;

    public PlayerView(Context context) {
        super(context);
        // The context must be a PlayerApp, or this cast throws ClassCastException.
        this.app = (PlayerApp)context;
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.app = (PlayerApp)context;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        app.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.app.display(canvas);
    }

}
