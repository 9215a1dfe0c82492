package dalvavan.player.android;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The editor shown over the player. BACK (F1) and ENTER in a single-line editor (F2) both leave
 * it through PlayerApp.handleEditKeyPress; the player stores its text either way and then runs
 * the key's select handler.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ENTER in a multi-line editor falls through to EditText and adds a new line.
        boolean singleLine = (getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0;
        if (keyCode == KeyEvent.KEYCODE_BACK
                || (keyCode == KeyEvent.KEYCODE_ENTER && singleLine)) {
            ((PlayerApp) getContext()).handleEditKeyPress(this, keyCode == KeyEvent.KEYCODE_ENTER);
            // Consumed, so EditText does not also act on BACK or ENTER.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
