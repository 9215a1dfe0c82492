package dalvavan.player.android;

import android.app.Activity;
import android.view.Window;

/**
 * Holds an activity together with its identifier and window.
 *
 * @see PlayerApp
 */
public class ActivityHolder {
    /** Activity being held. */
    private final Activity activity;
    /** ID used to later refer to this activity. */
    private final String id;
    /** Window upon which this activity is drawn. */
    private final Window window;

    /**
     * Retrieve the Activity being held.
     *
     * @return the Activity
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * Retrieve the ID for the activity.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Retrieve the Window this Activity is drawn upon.
     *
     * @return the window.
     */
    public Window getWindow() {
        return window;
    }

    /**
     * Create a holder for an Activity.
     *
     * @param activity Activity
     * @param id ID for the activity
     * @param window Window that the activity is drawn upon
     */
    public ActivityHolder(Activity activity, String id, Window window) {
        super();
        // All three fields are final and set only here, so a holder never changes which activity,
        // ID or window it refers to.
        this.activity = activity;
        this.id = id;
        this.window = window;
    }
}
