/*
 * Embeds a Component in the display tree and forwards showing, hiding, painting, input events and
 * element lookups to it. An embedded Application gets its own handler methods. Any other component
 * gets the onSelect and onEvent callbacks instead. Each event handler tries the instance first and
 * falls back to the superclass only if the instance does not handle it. While the element is shown
 * its stored position is absolute; hide turns it back into a position relative to the parent.
 */
package dalvavan.player;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.PaintContext;

import java.util.Vector;

final class InstanceElement extends DisplayElement {
    //--- construct ----------------------------------------------------------

    // Creates an element that holds a dynamically managed instance
    // positioned at the given coordinates.
    static InstanceElement createDynamicInstanceElement(Component instance, short x, short y) {
	InstanceElement result = new InstanceElement();
	result.setXY(x, y);
	result._instance = instance;
        result._isUjmlComponent = (instance instanceof Application);
	return result;
    }

    //--- instance managemennt -----------------------------------------------

    boolean holding(Component instance) {
        // Compares by identity, not by equals.
        return instance == _instance;
    }


    //--- attributes ---------------------------------------------------------
    private Component _instance = null;
    /**
     * True from show until hide. During that time getX and getY hold absolute coordinates.
     */
    private boolean _isShown = false;
    private boolean _isUjmlComponent = false;
    //--- initialization -----------------------------------------------------
    protected void prepareArgs(
	Player elementIterator, Player player,
	Application containingApp, byte scopeType, short argMask,
	EventElement eventList,
	short x, short y
    ) {
	// The reference is popped before super.prepareArgs runs with the same argMask, so this value
	// is taken off the stack first. The instance is prepared before the element takes its own
	// arguments.
	InterfaceReference reference = player.popReference();
        _instance = reference.getComponent();
        _isUjmlComponent = (_instance instanceof Application);
	if (_instance != null) {
	    _instance.prepare();
	}
	super.prepareArgs(
	  elementIterator, player, containingApp, scopeType, argMask, eventList, x, y
        );
    }
    
    protected int show(
	Player elementIterator, Player player, byte scope, short x, short y,
	int cxs, int cys, int cxe, int cye
    ) {
	// The instance is shown first, then the children with the unchanged parent offset.
	show(x, y);
	return showChildElements(
	    elementIterator, player, x, y, cxs, cys, cxe, cye
	);
    }

    void show(short x, short y){
	// An element already shown is hidden first, which also takes the offset back out of its
	// position, so show is never called twice without a hide.
	if (_isShown == true) {
	    hide(x, y);
	}
	// The parent offset is added to the relative position. For example, a relative x of 5 under a
	// parent at 20 becomes 25, and the instance is shown there.
	x += getX();
	y += getY();
	setXY((short)x, (short)y);
	if (_instance != null) {
	    _instance.show(getX(), getY());
	}
	_isShown = true;
    }

    protected int hide(
	Player elementIterator, Player player, byte scope, short x, short y,
	int cxs, int cys, int cxe, int cye
    ) {
	hide(x, y);
	return hideChildElements(
	    elementIterator, player, x, y, cxs, cys, cxe, cye
	);
    }

    void hide(short x, short y){
	if (_instance != null) {
	    _instance.hide();
	}
	// Subtracting the parent offset undoes show: 25 - 20 gives back 5. This only holds if hide
	// receives the same x and y that show did; otherwise the position drifts.
	x = (short)(getX() - x);
	y = (short)(getY() - y);
	setXY((short)x, (short)y);
	_isShown = false;
    }

    protected void unprepareArgs(Player player, byte scope) {
	if (_instance != null) {
	    // The instance is released and the reference dropped, then a garbage collection pass is
	    // scheduled so the component can be reclaimed.
	    _instance.unprepare(); _instance = null;
	    player.scheduleGC();
	}
    }
    
    //--- dynamic behavior ---------------------------------------------------
    protected int display(
	Player elementIterator, Player player, byte scope,
	PaintContext paintContext
    ) {
	display(paintContext);
        return super.display(elementIterator, player, scope, paintContext);
    }

    void display(PaintContext paintContext){
	if (_instance != null) {
            // The paint context must be a generic PlayerApp for this cast to succeed. The clip is
            // saved before the component paints and restored afterwards, so anything the component
            // does to the clip does not reach later elements.
            dalvavan.player.generic.PlayerApp playerApp = (dalvavan.player.generic.PlayerApp)paintContext;
            Object oldClip = playerApp.getClip(paintContext);
	    _instance.paint(paintContext);
            playerApp.setClip(paintContext, oldClip);
	}
    }
    //--- runtime behavior ---------------------------------------------------
    protected boolean runKeySelectEventHandler(Player player,
	Application containingApp, byte scopeType, EventElement eventList,
	Integer keycode
    ) {
	// A true result from the instance stops dispatch; super runs only when the instance did not
	// handle the key.
	return (runKeySelectEventHandler(player, keycode) ?
	    true : super.runKeySelectEventHandler(
	      player, containingApp, scopeType, eventList, keycode)
	    );
    }

    boolean runKeySelectEventHandler(Player player, Integer keycode){
	// An embedded Application gets the boxed keycode. Any other component gets its int value
	// through onSelect, which needs keycode to be non-null.
	return (_instance != null ? (_isUjmlComponent ?
	    ((Application)_instance).runKeySelectEventHandler(player, keycode) :
	    _instance.onSelect(keycode.intValue())
	    ) : false);
       
    }

    protected boolean runMouseSelectEventHandler(Player player,
	Application containingApp, EventElement eventElement, int[] args
    ) {
        return _instance.onSelect(args[0], args[1]);
    }

    protected int getMouseHitCandidates(
	Player elementIterator, Player player, Application containingApp,
	byte scopeType, EventElement eventList, int[] mouseCoordinates,
	Vector candidates_out, Vector eventElements_out,
	Vector containingApps_out
    ) {
	// The instance's candidates are appended before the superclass adds its own.
	getMouseHitCandidates(
	    player, mouseCoordinates, candidates_out, eventElements_out,
	    containingApps_out
	);
	return super.getMouseHitCandidates(
            elementIterator, player, containingApp, scopeType,
            eventList, mouseCoordinates, candidates_out,
            eventElements_out, containingApps_out
        );
    }

    void getMouseHitCandidates(Player player, int[] mouseCoordinates, Vector candidates_out, Vector eventElements_out, Vector containingApps_out){
	if(_instance != null){
	    if(_isUjmlComponent){
		((Application)_instance).getMouseHitCandidates(player, mouseCoordinates, candidates_out, eventElements_out, containingApps_out);
	    }else{
		// The three vectors are kept parallel. A plain component is entered as this element with
		// null event and application entries, so every index still lines up.
		candidates_out.addElement(this);
		eventElements_out.addElement(null);
		containingApps_out.addElement(null);
	    }
	}
    }

    protected boolean runPointerEventHandler(
	Player player, Application containingApp, byte scopeType,
	EventElement eventList, int[] position
    ) {
	return (runPointerEventHandler(player, position) ?
	    true : super.runPointerEventHandler(
	      player, containingApp, scopeType, eventList, position)
	    );
    }

    /**
     * Only an embedded Application receives pointer events. For other components this returns
     * false, and super handles them.
     */
    boolean runPointerEventHandler(Player player, int[] position){
	return (_instance != null ? (_isUjmlComponent ?
	    ((Application)_instance).runPointerEventHandler(player, position) :
	    false) : false);
    }

    protected boolean runNonSelectEventHandler(
	Player player, Application containingApp,
	byte scopeType, EventElement eventList, int type
    ) {
	return (runNonSelectEventHandler(
	    player, type) ? true : super.runNonSelectEventHandler(
	    player, containingApp, scopeType, eventList, type)
	);
    }

    boolean runNonSelectEventHandler(Player player, int type) {
	if(_instance != null){
	    if(_isUjmlComponent){
		return ((Application)_instance).runNonSelectEventHandler(player, type);
	    }else{
		// translate player event types into component event types
		switch(type){
		case Player.EVENT_REQUEST_FAIL:
		    return _instance.onEvent(Component.ON_REQUEST_FAILED, player._eventData);
		case Player.EVENT_REQUEST_START:
		    return _instance.onEvent(Component.ON_REQUEST_STARTED, player._eventData);
		case Player.EVENT_REQUEST_OK:
		    return _instance.onEvent(Component.ON_REQUEST_SUCCEEDED, player._eventData);
		case Player.EVENT_SOUND_PLAY:
		    return _instance.onEvent(Component.ON_SOUND_STARTED, player._eventData);
		case Player.EVENT_SOUND_STOP:
		    return _instance.onEvent(Component.ON_SOUND_FINISHED, player._eventData);
		case Player.EVENT_KEY_DOWN:
		    return _instance.onEvent(Component.ON_KEY_DOWN, player._eventData);
		case Player.EVENT_KEY_UP:
		    return _instance.onEvent(Component.ON_KEY_UP, player._eventData);
		}
	    }
	}
	return false;
    }

    protected void prepareEvents(Player player, Application containingApp, byte type, EventElement eventList){
	super.prepareEvents(player, containingApp, type, eventList);
	// Function key state is rechecked after the superclass prepares or removes the event handlers.
	maybeInvalidateFunctionKeys(player);
    }
    protected void unprepareEvents(Player player, byte type, EventElement eventList) {
	super.unprepareEvents(player, type, eventList);
	maybeInvalidateFunctionKeys(player);
    }
    public void maybeInvalidateFunctionKeys(Player player) {
	if(_isUjmlComponent && _instance != null){
	    Application ujmlInstance = (Application)_instance;
	    // If the embedded application has a select handler for the key mapped to F1, function key
	    // 0 is invalidated; the same check on F2 invalidates function key 1.
	    if (ujmlInstance.getElement(Player.EVENT_SELECT, player.getKeyMapValue(Player.ACCEL_F1)) != null) {
		player.invalidateFunctionKey(0);
	    }
	    if (ujmlInstance.getElement(Player.EVENT_SELECT, player.getKeyMapValue(Player.ACCEL_F2)) != null) {
		player.invalidateFunctionKey(1);
	    }
	}
    }


    protected DisplayElement getElement(byte type, EventElement eventList, int eventType, int value) {
	// Lookup goes to the embedded application first, then to the superclass chain.
	DisplayElement targetFromThis = getElement(eventType, value);
        return (targetFromThis != null ? 
	    targetFromThis : super.getElement(type, eventList, eventType, value)
	);
    }

    DisplayElement getElement(int eventType, int value){
	return (_isUjmlComponent && _instance != null ? 
	    ((Application)_instance).getElement(eventType, value) : 
	    null
	);
    }

    
    //--- component garbage collector ----------------------------------------

    void cgc_markReferenced(Player player) {
	if (_instance != null) {
            // Marks the held component as referenced so the component collector keeps it while
            // this element holds it.
            player.cgc_process_component(_instance);
	}
    }
    
}
