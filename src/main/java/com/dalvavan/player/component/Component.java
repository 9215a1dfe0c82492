package com.dalvavan.player.component;

import android.content.Intent;

import java.util.Hashtable;
import java.util.Vector;

import dalvavan.player.Application;
import dalvavan.player.Code;
import dalvavan.player.Player;
import dalvavan.player.PlayerComponentCallContext;
import dalvavan.player.RemoteObject;
import dalvavan.player.ViewState;

/**
 * A component's implementation of the class must extend this abstract class.
 * The group of methods starting with <code>Public interface</code> in the javadoc describes
 * public methods called by the player, and need to be implemented.
 * A component implementer must not call these methods directly on a <code>Component</code> instance.
 * The group of methods starting with <code>Service method</code> in the javadoc describes
 * methods that must be called by the component's implementation on its own.
 */
public abstract class Component implements Services {

	/**
	 * Size (height) for mediun-size fonts.
	 */
	public static final int FONT_SIZE_MEDIUM = 0;

	/**
	 * Size (height) for small fonts.
	 */
	public static final int FONT_SIZE_SMALL = 1;

	/**
	 * Size (height) for large fonts.
	 */
	public static final int FONT_SIZE_LARGE = 2;

	/**
	 * Plain.
	 */
	public static final int FONT_STYLE_PLAIN = 0;

	/**
	 * Boldface.
	 */
	public static final int FONT_STYLE_BOLD = 1;

	/**
	 * Italic.
	 */
	public static final int FONT_STYLE_ITALIC = 2;

	/**
	 * Underlined.
	 */
	public static final int FONT_STYLE_UNDERLINED = 4;

	/**
	 * Outlined.
	 */
	public static final int FONT_STYLE_OUTLINED = 8;
	
	/**
	 * HTML.
	 */
	public static final int FONT_STYLE_RICHTEXT = 16;	

	/**
	 * Text will be drawn with the font used by the media player.
	 */
	public static final int FONT_FACE_SYSTEM = 0;

	/**
	 * Indicates that the function wants to be notified when&nbsp;#keyDown
	 */
	public static final int ON_KEY_DOWN = 0;

	/**
	 * Indicates that the function wants to be notified when&nbsp;#keyUp
	 */
	public static final int ON_KEY_UP = 1;

	/**
	 * Indicates that the function wants to be notified when a request has started.
	 */
	public static final int ON_REQUEST_STARTED = 2;

	/**
	 * Indicates that the function wants to be notified when a request has succeeded.
	 */
	public static final int ON_REQUEST_SUCCEEDED = 3;

	/**
	 * Indicates that the function wants to be notified when a request has failed.
	 */
	public static final int ON_REQUEST_FAILED = 4;
	
	/**
	 * Incicates that the function wants to be notified when a sound has started
	 */
	public static final int ON_SOUND_STARTED = 5;

	/**
	 * Incicates that the function wants to be notified when a sound has finished
	 */
	public static final int ON_SOUND_FINISHED = 6;
	
	/**
	 * Indicates that the parameter is a 32-bit signed integer.
	 */
	public static final Object TYPE_INTEGER = new Object();
	
	/**
	 * Indicates that the parameter is a boolean.
	 */
	public static final Object TYPE_BOOLEAN = new Object();
	
	/**
	 * Indicates that the parameter is a string.
	 */
	public static final Object TYPE_STRING = new Object();
	
	/**
	 * Indicates that the parameter is a reference to a function, an instance or an interface.
	 */
	public static final Object TYPE_REFERENCE = new Object();

	/***
	 * Prepares uieENGINE component for call.
	 *
	 * @param uieplayerImplementationDetails the uieENGINE player this component belongs to
	 */
	public Component(Object uieplayerImplementationDetails) {
		// The cast fails at construction if the argument is not a Player, so every service method
		// below can rely on mPlayer being set.
		mPlayer = (Player) uieplayerImplementationDetails;
	}

	/***
	 * Called by the player when the wrapper should release all internal resources
	 * prior to Component death.
	 * 
	 * @see #isMarked()
	 */
	public void release() {}

	/***
	 * Returns the component's services object.
	 * 
	 * @return The component's services object.
	 */
	public Services getServices() {
		// The component is its own Services object, so callers get the same instance and no
		// separate wrapper exists.
		return this;
	}

	/***
	 * Obtains an integer id that represents the component's interface with this name
	 * Returns -1 is there is no such interface.
	 * 
	 * @param  theInterfaceName one of the interfaces' name character array
	 * @return the interface id
	 */
	public int getInterfaceId(char[] theInterfaceName) {
		// Delegates to the abstract String overload, so subclasses only need to implement that
		// one.
		return getInterfaceId(new String(theInterfaceName));
	}

	/*-------------------------------------- START OF PUBLIC INTERFACE METHODS*/

	/**
	 * Called to order to the component to prepare for a potential show. After
	 * this call, the component must know its (future) height and width.
	 */
	public void prepare() {}

	/**
	 * Indicates that the media player wants to show the component with its
	 * absolute top-left position at (toXPos, toYPos), until the next call to #hide.
	 *
	 * @param toXPos absolute top-left position of the component
	 * @param toYPos absolute top-left position of the component
	 */
	public void show(int toXPos, int toYPos) {}

	/**
	 * Executes paint operations on the given paint context.
	 * Called from the rendering loop.
	 * @param surface object to draw onto
	 */
	public void paint(PaintContext surface) {}

	/**
	 * Indicates that the media player no longer shows the component.
	 */
	public void hide() {}

	/**
	 * after having received a hide call, the media player wants to force
	 * the component to unprepare.
	 */
	public void unprepare() {}

	/**
	 * Called back when requested image data is available
	 * 
	 * @param userDefined the object used a the user-defined first argument
	 * to #retrieveImage
	 * @param componentImageInterface the image, or null if it could not be obtained
	 */
	public void imageStatus(Object userDefined, Image componentImageInterface) {}

	/**
	 * Called back when requested byte array data is available
	 * @param userDefined 				the object used a the user-defined first argument
	 *                    				to #retrieveByteArray
	 * @param componentByteArrayInterface data corresponding to url/userDefined, or null if it could not be obtained
	 */
	public void byteArrayStatus(Object userDefined, ByteArray componentByteArrayInterface) {}

	/**
	 * called by the player to call some functionnalities to your instance
	 * @param theCallbackCode extra operation specific for your component
	 * @param theCallbackParameter 	parameter for the operation
	 * @return operation status, according to your extra operation
	 *
	 * @see #extra
	 */
	public int callback(int theCallbackCode, Object theCallbackParameter) {
		// Default for components with no extra operations; dispatchCallback routes codes 5 and 6
		// here, so a subclass that uses extra(5) or player events must override this.
		return 0;
	}

	/**
	 * Indicates that the menu/action button was pressed.
	 * Returns true if the event has been consumed by the component,
	 * false if the event should be considered as unconsumed.

	 * @return true if this callback has been used, false otherwize
	 */
	public boolean onSelect(int c) {
		return false;
	}

	/**
	 * Indicates that the pointer was pressed (and released) at the point specified.
	 * The coordinates are absolute to the top-left corner of the device's
	 * display area.
	 * Returns true if the event has been consumed by the component,
	 * false if the event should be considered as unconsumed.

	 * @return true if this callback has been used, false otherwize
	 */
	public boolean onSelect(int x, int y) {
		return false;
	}

	/**
	 * Called by the player to deliver an event to the component.
	 * @return true if the event has been handled by the component
	 */
	public boolean onEvent(int ifxId, Object body) {
		return false;
	}

	/**
	 * Called with the result of an activity started on behalf of the component.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	/*-------------------------------------- START OF SERVICE METHODS*/

	/**
	 * (service method called directly from the component's implementation)
	 * Gets the height of a string, according to a font characteristics.
	 */
	public final int getFontHeight(int size, int style, int face) {
		return mPlayer._getFontHeight(size, style, face);
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Gets the base line of a string, according to a font characteristics.
	 */
	public final int getFontBaseline(int size, int style, int face) {
		return mPlayer._getFontBaseline(size, style, face);
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Gets the approximate width of a string, according to a font characteristics.
	 */
	public final int getTextWidth(String text, int size, int style, int face) {
		return mPlayer._getTextWidth(text, size, style, face);
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Returns the pixel height of the multiline text in the given string, according to a font characteristics.
	 */
	public final int getMultilineTextHeight(String text, int width, int size, int style, int face) {
		return mPlayer._getMultilineTextHeight(text, width, size, style, face);
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Gets the number of characters of the string that will fit
	 * according to a font characteristics.
	 */
	public final int countFittingCharacters(
		String text, int width, int size, int style, int face) {
		return mPlayer._countFittingCharacters(
			text,
			width,
			size,
			style,
			face);
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Requests a drawing of the indicated absolute rectangle.
	 */
	public final void invalidate(int x, int y, int width, int height) {
		// The player takes corner coordinates, not a size: x=10, y=20, width=30, height=40 becomes
		// the rectangle (10,20)-(40,60).
		mPlayer.addToDirtyRect(x, y, x + width, y + height);
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Indicates to the media player that an event has happened.
	 */
	public final synchronized void fireEvent(int ifx, int evt, Object[] parameters) {
		// Stays null when no parameters are given, and the null array is passed on to every
		// matching handler.
		Object[] boxedParameters = null;
		if (parameters != null) {
			boxedParameters = new Object[parameters.length];
			int idx = parameters.length;
			// Strings are turned into char arrays because the player works with char[] strings;
			// every other value is passed through as it is.
			while (idx-- > 0) {
				if (parameters[idx] instanceof String)
					boxedParameters[idx] =
						((String) parameters[idx]).toCharArray();
				else
					boxedParameters[idx] = parameters[idx];
			}
		}
		// Synchronized with activateEventHandler and deactivateEventHandlers, so the handler list
		// cannot change while it is being walked.
		queueComponentEvents(ifx, evt, boxedParameters);
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Indicates to the media player that an event has happened. The
	 * parameters are popped from the given player's stack; the number of
	 * parameters to be popped is indicated by nb_of_parameters_to_be_popped.
	 */
	public final synchronized void fireEvent(
		int ifx,
		int evt,
		int nb_of_parameters_to_be_popped,
		Player stack) {
		// Each popBoxed takes the next value off the player's stack, so parameters[0] is the value
		// that was on top.
		Object[] parameters = new Object[nb_of_parameters_to_be_popped];
		for (int idx = 0; idx < nb_of_parameters_to_be_popped; idx++)
			parameters[idx] = stack.popBoxed();
		queueComponentEvents(ifx, evt, parameters);
	}

	/**
	 * dispatch the component event to all interested callbackhandlers.
	 */
	private void queueComponentEvents(int ifx, int evt, Object[] parameters) {
		/* notify all registered actions with the same event/ifx id. */
		int count = getActiveEventHandlersSize();
		// Every handler registered for the same interface and event gets its own queued event, in
		// registration order; a duplicate registration is therefore notified twice.
		for (int idx = 0; idx < count; idx++) {

			Object[] view_data = (Object[]) mActiveEventHandlers.elementAt(idx);
			// Handler entries are laid out as {int[]{ifx, evt}, Application, Code, ViewState}, as
			// built in activateEventHandler.
			int[] id = (int[]) view_data[0];
			if (id[0] == ifx && id[1] == evt) {
				mPlayer.queueComponentEvent(
					(Application) view_data[1],
					(Code) view_data[2],
					(ViewState) view_data[3],
					parameters);
			}

		}
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Allows the media player to load a file for an image ressource.
	 * The media player then calls #imageStatus.
	 */
	public final void retrieveImage(String url, Object userDefined) {
		RemoteObject ro;
		// The third argument is true for images and false for byte arrays; the content it yields
		// is checked again in dispatchCallback.
		ro = mPlayer.prepareContent(url, this, true);
		Object[] remote_id;
		remote_id =
			new Object[] {
				RequestedImageData_callbackDetailsMarker,
				userDefined,
				ro };
		// When the content is already available, the request is queued for callback straight away
		// instead of waiting for onIncomingResourceArrived.
		if (ro.getContent() != null) {
			// The request must be recorded as pending before it is queued, because
			// dispatchCallback only reports requests it can still remove from that list.
			addResourcePendingCallback(remote_id);
			mPlayer.unprepareContent(ro, this);
		 	mPlayer.queueComponentCallback(this, remote_id);
		} else {
			// The waiting list is looked up under ro.getURL() but created under url, so both must
			// be the same string for later requests to join the same list.
			Vector requests = getIncomingResource(ro.getURL());
			if (requests == null) {
				requests = new Vector(1);
				putIncomingResource(url, requests);
			}
			// Several requests for the same URL share one list and are all answered when it
			// arrives.
			requests.addElement(remote_id);
		}
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Cancels a previous call to #retrieveImage.
	 * #imageStatus is not called for the cancelled request.
	 */
	public final void cancelImageRetrieval(String url, Object userDefined) {
		// Only the first request that matches the URL and the same userDefined object (compared by
		// reference) is cancelled.
		boolean found = false;
		/* first search the requests still waiting for their resource. */
		if (!found) {
			Vector v = getIncomingResource(url);
			if (v != null) {
				int i, end;
				for (i = 0, end = v.size(); i < end && !found; i++) {
					Object[] cb_details = (Object[]) v.elementAt(i);
					if (RequestedImageData_callbackDetailsMarker
						== cb_details[0]) {
						if (((RemoteObject) cb_details[2])
							.getURL()
							.equals(url)) {
							if (cb_details[1] == userDefined) {
								found = true;
								// Removing inside the loop is safe only because found ends the
								// loop right after.
								v.removeElementAt(i);
								mPlayer.unprepareContent(
									(RemoteObject) cb_details[2],
									this);

							}
						}
					}
				}
			}
		}
		/* then search the requests already scheduled for callback. */
		if (!found) {
			int idx, size;
			// A request already queued on the player is cancelled by removing it from the pending
			// list; dispatchCallback then skips it because removeResourcePendingCallback returns
			// false.
			for (idx = 0, size = getResourcePendingCallbackSize(); idx < size && !found; idx++) {
				Object[] cb_details = getResourcePendingCallback(idx);
				if (RequestedImageData_callbackDetailsMarker
					== cb_details[0]) {
					if (((RemoteObject) cb_details[2])
						.getURL()
						.equals(url))
						if (cb_details[1] == userDefined) {
							found = true;
							removeResourcePendingCallbackAt(idx);
						}
				}
			}
		}
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Releases an image returned
	 * by the player host. Does nothing in this player.
	 */
	public final void releaseImage(Image componentImageInterface) {}
	/**
	 * (service method called directly from the component's implementation)
	 * Releases an url. Does nothing in this player.
	 */
	public final void releaseUrl(String url) {}

	/**
	 * (service method called directly from the component's implementation)
	 * Indicates to the player host that the reference to an instance is being used (
	 * #createInstance).
	 */
	public final void addRefInstance(Component component) {
		// A null component is ignored. Adding the same component twice stores it twice, so it
		// needs two releaseInstance calls.
		if (component != null) {
			if (mCompReferenced == null)
				mCompReferenced = new Vector(1);
			mCompReferenced.addElement(component);
		}
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Cancels a previous call to #addRefInstance.
	 */
	public final void releaseInstance(Component component) {
		if (component != null) {
			if (mCompReferenced != null)
				mCompReferenced.removeElement(component);
		}
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Creates an instance of the named component and keeps a reference to it.
	 */
	public final Component createInstance(String name) {
		Component inst = mPlayer.createComponentInstance(name);
		// The new instance is kept referenced so that markReferenced hands it to the player's CGC
		// processing.
		addRefInstance(inst);
		return inst;
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Calls a function of the component's implementation.
	 */
	public final Object call(
		InterfaceReference target,
		int functionIndex,
		Object[] parameters,
		Object returnType) {
		{
			if (parameters != null){
				int idx = parameters.length;
				// Parameters are pushed from last to first, so parameters[0] ends up on top of the
				// player's stack.
				while (idx-- > 0) {
					// A null parameter or one of any type other than Integer, String, Boolean or
					// InterfaceReference throws before the call; parameters pushed before that
					// point stay on the stack.
					if (parameters[idx] == null)
						throw new RuntimeException();
					if (parameters[idx] instanceof Integer) {
						Integer val = (Integer) parameters[idx];
						mPlayer.pushInt(val);
					} else if (parameters[idx] instanceof String) {
						mPlayer.pushString(
							((String) parameters[idx]).toCharArray());
					} else if (parameters[idx] instanceof Boolean) {
						Boolean val = (Boolean) parameters[idx];
						mPlayer.pushBoolean(val);
					} else if (parameters[idx] instanceof InterfaceReference) {
						InterfaceReference val =
							(InterfaceReference) parameters[idx];
						mPlayer.pushReference(val);
					} else {
						throw new RuntimeException();
					}

				}
			}
			Component comp = target.getComponent();
			int iid = target.getInterfaceId();
			PlayerComponentCallContext call_ctx =
				new PlayerComponentCallContext(mPlayer, mPlayer.getApp());
			// The result is pushed onto the player's stack and popped below according to
			// returnType.
			call_ctx.callAndPushResult(new InterfaceReference(comp, iid), functionIndex);
			// returnType is compared by identity with the TYPE_ constants; any other value pops
			// nothing and returns null.
			return (
				(TYPE_INTEGER == returnType)
					? new Integer(mPlayer.popInt())
					: (TYPE_STRING == returnType)
					? new String(mPlayer.popString())
					: (TYPE_BOOLEAN == returnType)
					? new Boolean(mPlayer.popBoolean())
					: (TYPE_REFERENCE == returnType)
					? mPlayer.popReference()
					: null);
		}

	}

	/**
	 * (service method called directly from the component's implementation)
	 * Allows the media player to load a file for an ByteArray ressource.
	 * The media player then calls #byteArrayStatus.
	 */
	public final void retrieveByteArray(String url, Object userDefined) {
		RemoteObject ro;
		// False selects byte-array content; the steps below mirror retrieveImage.
		ro = mPlayer.prepareContent(url, this, false);
		Object[] remote_id;
		remote_id =
			new Object[] {
				RequestedByteArrayData_callbackDetailsMarker,
				userDefined,
				ro };
		if (ro.getContent() != null) {
			addResourcePendingCallback(remote_id);
			mPlayer.unprepareContent(ro, this);
		 	mPlayer.queueComponentCallback(this, remote_id);
		} else {
			Vector requests = getIncomingResource(ro.getURL());
			if (requests == null) {
				requests = new Vector(1);
				putIncomingResource(url, requests);
			}
			requests.addElement(remote_id);
		}
	}

	/**
	 * (service method called directly from the component's implementation)
	 * Cancels a previous call to #retrieveByteArray.
	 * #byteArrayStatus is not called for the cancelled request.
	 */
	public final void cancelByteArrayRetrieval(String url, Object userDefined) {
		{
			// Matching rules are the same as in cancelImageRetrieval, but only byte-array requests
			// are considered.
			boolean found = false;
			/* first search the requests still waiting for their resource. */
			if (!found) {
				Vector v = getIncomingResource(url);
				if (v != null) {
					int i, end;
					for (i = 0, end = v.size(); i < end && !found; i++) {
						Object[] cb_details = (Object[]) v.elementAt(i);
						if (RequestedByteArrayData_callbackDetailsMarker
							== cb_details[0]) {
							if (((RemoteObject) cb_details[2])
								.getURL()
								.equals(url))
								if (cb_details[1] == userDefined) {
									found = true;
									v.removeElementAt(i);
									mPlayer.unprepareContent(
										(RemoteObject) cb_details[2],
										this);

								}
						}
					}
				}
			}
			/* then search the requests already scheduled for callback. */
			if (!found) {
				int idx, size;
				for (idx = 0, size = getResourcePendingCallbackSize(); idx < size && !found; idx++) {
					Object[] cb_details = getResourcePendingCallback(idx);
					if (RequestedByteArrayData_callbackDetailsMarker
						== cb_details[0]) {
						if (((RemoteObject) cb_details[2])
							.getURL()
							.equals(url))
							if (cb_details[1] == userDefined) {
								found = true;
								removeResourcePendingCallbackAt(idx);
							}
					}
				}
			}
		}

	}

	/**
	 * (service method called directly from the component's implementation)
	 * Releases an ByteArray returned
	 * by the player host. Does nothing in this player.
	 */
	public final void releaseByteArray(ByteArray componentByteArrayInterface) {}
	
	/**
	 *	
	 * This method provides an open method for accessing additionnal, optional 
	 * 	or higher level service functions depending on the capability of the player.
	 */
	public final int extra(int service_op_id, Object service_parameter) {
		// Unknown operation ids do nothing and return 0.
		int returnValue = 0;
		switch (service_op_id) {
			case 3 :
				// Operation 3 only reports that it is supported by returning 1.
				returnValue = 1;
				break;

			case 5 : // deliver the parameter back through callback() on the player's thread
				{
					// The parameter is wrapped with a marker so that dispatchCallback routes it to
					// callback(5, service_parameter).
					Object parameter =
						new Object[] {
							PrimaryThreadCallback_callbackDetailsMarker,
							service_parameter };
					mPlayer.queueComponentCallback(this, parameter);
					returnValue = 1; // callback will be done
					break;
				}
			case 6 : // fetch and hold an item, returns its id
				{
					// service_parameter must be an Object[] of {Component caller, String url}; the
					// returned id is that of the held RemoteObject.
					Object[] params =
						(Object[]) service_parameter;
					Component caller = (Component) params[0];
					String url = (String) params[1];

					RemoteObject ro =
						mPlayer.fetchAndHold( url, caller, -1);

					// Operation 6 passes -1 as the offset, whereas operation 7 passes the caller's
					// Integer.
					returnValue = ro.getID();
					break;
				}

			case 7 : // fetch and hold an item with a given id, returns its id
				{
					
					Object[] params =
						(Object[]) service_parameter;
						
					Component caller = (Component) params[0];
					String url = (String) params[1];
					// A null offset throws when it is unboxed for fetchAndHold.
					Integer offset = (Integer) params[2];

					RemoteObject ro =
						mPlayer.fetchAndHold( url, caller, offset);

					returnValue = ro.getID();					
					break;
				}

			case 8 : // lock or unlock a persistent cache item
				{
					Object[] params =
						(Object[]) service_parameter;
					String url = (String) (params[0]);
					boolean lock = ((Boolean) params[1]).booleanValue();
					// Locking reports whether it succeeded; unlocking always reports 1.
					if (lock) {
						returnValue = mPlayer.pcacheItemLock(url) ? 1 : 0;
					} else {
						mPlayer.pcacheItemUnlock(url);
						returnValue = 1;
					}
					break;
				}

			case 9 : // available persistent cache space
				returnValue = mPlayer.pcacheGetAvailableSpace();
				break;

			case 21 : // application property
				{
					Object[] params = (Object[]) service_parameter;
					// The result is written back into params[1], so the caller must pass an array
					// of at least two elements; the return value stays 0.
					params[1] =
						mPlayer.getPlayerApp().getAppProperty((String) params[0]);
					break;
				}

			case 42 : // application property with a second argument
				{
					Object[] params = (Object[]) service_parameter;
					// The result is written into params[2] of an array of at least three elements.
					params[2] =
						mPlayer.getPlayerApp().getAppProperty(
							(String) params[0],
							(String) params[1]);
					break;
				}

			case 41 : // register options menu commands
				{
					Object[] commands = (Object[]) service_parameter;
					mPlayer.getPlayerApp().registerOptionsMenuCommands(commands);
					break;
				}
			case 34 : // (un)register a component for player events
				{
					Object[] params = (Object[]) service_parameter;
					Component comp = (Component) params[0];
					boolean register = ((Boolean) params[1]).booleanValue();
					// params[1] true registers and false unregisters; events then arrive through
					// onPlayerEvent.
					mPlayer.registerPlayerEventListener(comp, register);
					break;
				}
		}
		return returnValue;
	}
	/*-------------------------------------- END OF SERVICE METHODS*/

	/***
	 * (player method)
	 * Resource requested is locally
	 * available. Bookkeep resource for further decoding
	 * (async)
	 */
	public final void onIncomingResourceArrived(RemoteObject res) {
		// The waiting list is removed, so each request is answered once; later requests for the
		// same URL start a new list.
		Vector clbks = removeIncomingResource(res.getURL());

		if (clbks != null) {
			int idx, end;
			for (idx = 0, end = clbks.size(); idx < end; idx++) {
				Object[] data = (Object[]) clbks.elementAt(idx);
					// Every waiting request becomes pending and is queued, in the same way
					// retrieveImage handles content that is already available.
					addResourcePendingCallback(data);
					mPlayer.unprepareContent((RemoteObject) data[2], this);
					mPlayer.queueComponentCallback(this, data); 
			}
		}
	}

	/*
	* called by the player to notify the component about some player events. 
	*/
	public void onPlayerEvent(int evtType, Object evtData) {

		// The event is queued instead of handled here, so that callback(6, {Integer evtType,
		// evtData}) runs through dispatchCallback.
		Object playerParameters[] = new Object[] { new Integer(evtType), evtData };
		Object[] det =
			new Object[] {
				PlayerEventsCallback_callbackDetailsMarker,
				playerParameters};
		mPlayer.queueComponentCallback(this, det);
		
	}

	/**
	 * Dispatches callback details queued on the player to the matching
	 * callback method of this component.
	 */
	public final void dispatchCallback(Object callbackDetails) {
		Object[] details = (Object[]) callbackDetails;
		if (RequestedByteArrayData_callbackDetailsMarker
			== details[INDEXOF_callbackDetailsMarker]) {
			// A request missing from the pending list was cancelled, and then no status call is
			// made.
			if (removeResourcePendingCallback(details)) {
				RemoteObject remote_object =
					(RemoteObject) details[INDEXOF_RequestedResourceData_remoteObject];
				// Only byte[] content counts as a byte array; anything else is reported as null.
				if (remote_object.getContent() != null
					&& remote_object.getContent() instanceof byte[]) {
					byteArrayStatus(details[INDEXOF_RequestedResourceData_userDefined], remote_object);
				} else {
					byteArrayStatus(details[INDEXOF_RequestedResourceData_userDefined], null);
				}
			}
		}else if (RequestedImageData_callbackDetailsMarker
			== details[INDEXOF_callbackDetailsMarker]) {
			if (removeResourcePendingCallback(details)) {
				RemoteObject remote_object =
					(RemoteObject) details[INDEXOF_RequestedResourceData_remoteObject];
				// An image must be non-null, not byte[] and not RemoteObject.BROKEN_RES; otherwise
				// the image status is null.
				if (remote_object.getContent() != null
					&& !(remote_object.getContent() instanceof byte[])
					&& remote_object.getContent() != RemoteObject.BROKEN_RES) {
					imageStatus(details[INDEXOF_RequestedResourceData_userDefined], remote_object);
				} else {
					imageStatus(details[INDEXOF_RequestedResourceData_userDefined], null);
				}
			}
		}else if (PrimaryThreadCallback_callbackDetailsMarker
			== details[INDEXOF_callbackDetailsMarker]) {
			// primary thread callback
			callback(
				5,
				details[INDEXOF_PrimaryThreadCallback_callbackParameter]);
		}else if(PlayerEventsCallback_callbackDetailsMarker
			== details[INDEXOF_callbackDetailsMarker]) {
			// player event
			callback(
				6,
				details[INDEXOF_PlayerEventsCallback_callbackParameter]);			 
		} else {
			// Callback details without a known marker throw.
			throw new RuntimeException();
		}
	}

	/**
	 * Lowerlevel access to player object.
	 */
	public final Player uieInternal_getPlayer() {
		return mPlayer;
	}

	private int getActiveEventHandlersSize() {
		return (mActiveEventHandlers != null)
			? mActiveEventHandlers.size()
			: 0;
	}

	/**
	 * The collections are created lazily, so these helpers treat a null collection as empty.
	 */
	private Vector getIncomingResource(String key) {
		return (mIncomingResources != null)
			? ((Vector) mIncomingResources.get(key))
			: null;
	}
	private void putIncomingResource(String key, Vector value) {
		if (mIncomingResources == null)
			mIncomingResources = new Hashtable();
		mIncomingResources.put(key, value);
	}
	private Vector removeIncomingResource(String key) {
		Vector ret = null;
		if (mIncomingResources != null)
			ret = (Vector) mIncomingResources.remove(key);
		return ret;
	}
	private Object[] getResourcePendingCallback(int index) {
		return (mResourcesPendingCallback != null)
			? (Object[]) mResourcesPendingCallback.elementAt(index)
			: null;
	}
	private int getResourcePendingCallbackSize() {
		return (mResourcesPendingCallback != null)
			? mResourcesPendingCallback.size()
			: 0;
	}
	private void addResourcePendingCallback(Object[] pending) {
		if (mResourcesPendingCallback == null)
			mResourcesPendingCallback = new Vector(1);
		mResourcesPendingCallback.addElement(pending);
	}
	private void removeResourcePendingCallbackAt(int index) {
		if (mResourcesPendingCallback != null)
			mResourcesPendingCallback.removeElementAt(index);
	}
	/**
	 * Identity lookup on the same array that was queued; returns false once the request has been
	 * cancelled or already dispatched.
	 */
	private boolean removeResourcePendingCallback(Object[] pending) {
		return (mResourcesPendingCallback != null)
			? mResourcesPendingCallback.removeElement(pending)
			: false;
	}

	/*
	* Registers the Code actionCode from app actionApp as handler for
	* the event evt_id of interface ifx_id, tied to viewState.
	*/
	public final synchronized void activateEventHandler(
		int ifx_id,
		int evt_id,
		Application actionApp,
		Code actionCode,
		ViewState viewState) {

		// Registering the same arguments again adds a second entry, which is notified separately.
		if (mActiveEventHandlers == null)
			mActiveEventHandlers = new Vector(1);
		Object[] component_data =
			{
				new int[] {ifx_id, evt_id },
				actionApp,
				actionCode,
				viewState};
		mActiveEventHandlers.addElement(component_data);
	}

	/*
	* Removes the most recently activated event handler
	* registered for the given view state.
	*/
	public final synchronized void deactivateEventHandlers(ViewState drawState) {
		// Searches from the end, so only the newest handler for the view state is removed; call
		// once per activation.
		int idx = getActiveEventHandlersSize();
		while (idx-- > 0) {
			Object[] arr = (Object[]) mActiveEventHandlers.elementAt(idx);
			ViewState viewState = (ViewState) arr[3];
			// The stored view state must not be null, because equals is called on it.
			if (viewState.equals(drawState)) {
				mActiveEventHandlers.removeElementAt(idx);
				return;
			}
		}
	}

	/*
	*
	*
	*	CGC related methods
	*	Player only
	*
	*/

	/***
	 * Required for CGC
	 * @see #clearMarked()
	 * @see #markReferenced()
	 */
	public void setMarked() {
		_cgcMarked = true;
	}

	/***
	 * Required for CGC
	 * @see #setMarked()
	 * @see #markReferenced()
	 */
	public void clearMarked() {
		_cgcMarked = false;
	}

	/***
	 * Required for CGC
	 * @see #setMarked()
	 * @see #markReferenced()
	 */
	public boolean isMarked() {
		return _cgcMarked;
	}

	/***
	 * Required for CGC
	 * hands every referenced component to the player's CGC processing
	 * @see #setMarked()
	 * @see #clearMarked()
	 */

	public void markReferenced() {
		// Only components added through addRefInstance or createInstance are passed on to the
		// player.
		if (mCompReferenced != null) {
			int n = mCompReferenced.size();
			for (int i = 0; i < n; i++) {
				Component comp = (Component) mCompReferenced.elementAt(i);
				mPlayer.cgc_process_component(comp);
			}
		}
	}

	/***
	 * This is the entry point called upon confirmation of performing an operation.
	 * Your implementation has to be robust and must not crash the
	 * device if an operation is not supported.
	 */
	public abstract void call(int ifxId, int functionIndex, CallContext callContext);
	/***
	 * Obtains an integer id that represents the component's interface with this name
	 * Returns -1 is there is no such interface.
	 * 
	 * @param  theInterfaceName one of the interfaces' name
	 * @return the interface id
	 */
	public abstract int getInterfaceId(String theInterfaceName);

	/*-------------------------------------- START OF MEMBERS*/
	private final Player mPlayer;
	/**
	 * The collections stay null until first used; every access goes through the null-checking
	 * helpers.
	 */
	private Vector mActiveEventHandlers = null;
	private Hashtable mIncomingResources = null;
	/**
	 * Requests that are queued or ready for callback; dispatchCallback and the cancel methods
	 * decide whether they are still wanted by checking membership here.
	 */
	private Vector mResourcesPendingCallback = null;
	private Vector mCompReferenced = null;
	protected boolean _cgcMarked = false;

	/**
	 * field index for use with {@link Component#dispatchCallback(Object)}
	 */
	static private final int INDEXOF_callbackDetailsMarker = 0;

	/**
	 * constant value for use with {@link Component#dispatchCallback(Object)}
	 */
	static private final Object PrimaryThreadCallback_callbackDetailsMarker =
		new Object();
	/**
	 * field index for use with {@link Component#dispatchCallback(Object)}
	 */
	static private final int INDEXOF_PrimaryThreadCallback_callbackParameter =
		1;


	/**
	 * constant value for use with {@link Component#dispatchCallback(Object)}
	 */
	static private final Object PlayerEventsCallback_callbackDetailsMarker =
		new Object();
	/**
	 * field index for use with {@link Component#dispatchCallback(Object)}
	 */
	static private final int INDEXOF_PlayerEventsCallback_callbackParameter =
		1;	
		
	/**
	 * constant value for use with {@link Component#dispatchCallback(Object)}
	 */
	static private final Object RequestedImageData_callbackDetailsMarker =
		new Object();
	/**
	 * Field index for use with {@link Component#dispatchCallback(Object)}.
	 */
	static private final int INDEXOF_RequestedResourceData_userDefined = 1;
	/**
	 * Field index for use with {@link Component#dispatchCallback(Object)}
	 */
	static private final int INDEXOF_RequestedResourceData_remoteObject = 2;

			
		
	/**
	 * constant value for use with {@link Component#dispatchCallback(Object)}
	 */
	static private final Object RequestedByteArrayData_callbackDetailsMarker =
		new Object();

	/*-------------------------------------- END OF MEMBERS*/

}
