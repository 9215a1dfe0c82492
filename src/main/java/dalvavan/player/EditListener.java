package dalvavan.player;

/**
 * An interface through which a component supporting user editing provides
 * the data needed to present an edit control to the user.
 */
public interface EditListener {

    /**
     * Get the X coordinate where the edit control should be placed
     * on the device screen.
     */
    public int getEditX();
    
    /**
     * Get the Y coordinate where the edit control should be placed
     * on the device screen.
     */
    public int getEditY();

    
    /**
     * Get the height of the area (in pixels) that should be used for the edit control.
     */
    public int getEditHeight();

    
    /**
     * Get the width of the area (in pixels) that should be used for the edit control.
     */
    public int getEditWidth();
    
    /**
     * Get a label for the edit control.
     * @return The label, as an array of characters.
     */
    public char[] getEditLabel();
    
    /**
     * Get the current value to be shown to the user in the edit control.
     * @param playerInstance The Player in which the value is retrieved.
     * @param containingApp The Application instance that owns the edited value.
     * @return An array of characters containing what should be displayed to the user.
     */
    public char[] getEditVariableValue(Player playerInstance, Application containingApp);
    
    /**
     * Set the value entered by the user in the edit control.
     * @param playerInstance The Player in which the value is set.
     * @param containingApp The Application instance that owns the edited value.
     * @param s An array of characters containing what the user typed.
     */
    public void setEditVariableStringValue(Player playerInstance, Application containingApp, char[] s);

}
