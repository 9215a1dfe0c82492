/*
 * Exposes a native Android text editor to the player as the component interface uie_TextBox,
 * driven by numbered function calls. The constructor reads font settings from app properties and
 * posts creation of the editor to the UI thread. call() maps each function index onto fields such
 * as _constraints, _contents and _maximumSize, then posts the matching change to the editor on the
 * UI thread. show() and setArea() place the editor in the activity's absolute-layout frame and
 * raise the soft keyboard, hide() and unprepare() dismiss it, and the editor subclass turns the
 * Back key into an ON_DISMISS event for the player.
 */
package components.uie_TextBox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.PaintContext;

import java.util.Vector;

import dalvavan.player.android.PlayerApp;

public class uie_TextBox extends Component {

	private static final String LOGTAG = "uie";
	private static final String interfaceName = "uie_TextBox";
	private static final int interfaceId = 0;

	/**
	 * Player event numbers this component can fire; the index, not the ordinal, is what goes to
	 * fireEvent.
	 */
	private enum Event {
		ON_SELECT(0),
		ON_DISMISS(1),

		;
		private int eventIndex;

		Event(int eventIndex) {
			this.eventIndex = eventIndex;
		}

		public int eventIndex() {
			return this.eventIndex;
		}

		/**
		 * Linear search over the values; an index with no match throws IllegalArgumentException
		 * instead of returning null.
		 */
		public static Event getEvent(int eventIndex) {
			for (Event event : values()) {
				if (event.eventIndex() == eventIndex) {
					return event;
				}
			}

			throw new IllegalArgumentException("There is no event for index "
					+ eventIndex);
		}
	}

	/**
	 * Function indices the player passes to call(); the trailing comments give each function's
	 * parameter types in the order call() reads them.
	 */
	private enum FUNCTION {

		FUNCTION_getCursorPosition(0), // getCursorPosition
		FUNCTION_setContents(1), // setContents, String
		FUNCTION_getContents(2), // getContents
		FUNCTION_setRestriction(3), // setRestriction, int
		FUNCTION_getRestriction(4), // getRestriction
		FUNCTION_setModifier(5), // setModifier, int, boolean
		FUNCTION_getModifier(6), // getModifier, int
		FUNCTION_setInitialInputMode(7), // setInitialInputMode, String
		FUNCTION_setMaximumSize(8), // setMaximumSize, int
		FUNCTION_getMaximumSize(9), // getMaximumSize
		FUNCTION_addFunctionKey(10), // addFunctionKey, String, int
		FUNCTION_setTitle(11), // setTitle, String
		FUNCTION_setBounds(12), // setBounds, int, int
		FUNCTION_show(13), // show, int, int
		FUNCTION_hide(14), // hide

		;

		private int functionIndex;

		FUNCTION(int functionIndex) {
			this.functionIndex = functionIndex;
		}

		public int functionIndex() {
			return this.functionIndex;
		}

		/**
		 * Linear search by index; an index outside 0..14 throws IllegalArgumentException, so
		 * call() fails before its switch runs.
		 */
		public static FUNCTION getFunction(int functionIndex) {
			for (FUNCTION function : values()) {
				if (function.functionIndex() == functionIndex) {
					return function;
				}
			}
			throw new IllegalArgumentException(functionIndex
					+ " is not a legal index");
		}

	}

	private static final int TEXTBOX_RESTRICTION_ANY = 0; // 0: Any
	private static final int TEXTBOX_RESTRICTION_EMAILADDR = 1; // 1: Email
																// address
	private static final int TEXTBOX_RESTRICTION_NUMERIC = 2; // 2: Numeric
	private static final int TEXTBOX_RESTRICTION_PHONENUMBER = 3; // 3: Phone
																	// number
	private static final int TEXTBOX_RESTRICTION_URL = 4; // 4: URL
	private static final int TEXTBOX_RESTRICTION_DECIMAL = 5; // 5: Decimal

	private static final int TEXTBOX_MODIFIER_PASSWORD = 1; // 1: Password
	private static final int TEXTBOX_MODIFIER_UNEDITABLE = 2; // 2: Uneditable
	private static final int TEXTBOX_MODIFIER_SEARCH = 3; // 3: Search
	private static final int TEXTBOX_MODIFIER_NON_PREDICTIVE = 4; // 4:
																	// Non-Predictive
																	// Text
	private static final int TEXTBOX_MODIFIER_INITIAL_CAPS_WORD = 5; // 5:
																	// InitialCaps:
																	// Word
	private static final int TEXTBOX_MODIFIER_INITIAL_CAPS_SENTENCE = 6; // 6:
																		// InitialCaps:
																		// Sentence
	private static final int TEXTBOX_MODIFIER_MULTI_LINE = 7; // 7: Multi line
																// editing
	private static final int TEXTBOX_MODIFIER_ROUNDED_RECT = 8; // 8: Show
																// textbox as
																// rounded
																// rectangle
	private static final int TEXTBOX_MODIFIER_AUTO_EDIT = 9; // 9: Activate edit
															// automatically
															// when it is
															// selected

	private static final int SET_CUSTOM_DISPLAY = 36;
	private static final int RESTORE_PLAYER_DISPLAY = 37;

	/**
	 * Starts at 0 for each instance, so the constructor's setup block runs every time and then
	 * sets this to the 8192-character editor limit.
	 */
	private int MAX_SIZE = 0;

	private final PlayerApp _activity;
	private EditText _editor = null;
	private AbsoluteLayout _frame;

	/**
	 * Android InputType bits: setRestriction writes the input class, setModifier ORs or clears
	 * extra flags, and the editor subclass checks the multi-line bit on Enter.
	 */
	private int _constraints;
	private String _title = "";
	private String _contents = "";
	private int _maximumSize = 0;
	private String _initialInputMode = null;
	private Vector _commands = new Vector();
	private boolean isReadOnly = false;
	/**
	 * Editor action shown on the keyboard; setModifier switches it between DONE and SEARCH, and
	 * getModifier reports SEARCH by comparing against it.
	 */
	private int imeOption = EditorInfo.IME_ACTION_DONE;

	private int _area_x = 0;
	private int _area_y = 0;
	/**
	 * A width of -1 equals the layout's match-parent value, so until setBounds runs the editor
	 * spans the frame's width.
	 */
	private int _area_w = -1;
	private int _area_h = -1;

	private String fontface_key = "EDITFONTFACE";
	private String fontsize_key = "EDITFONTSIZE";

	public uie_TextBox(java.lang.Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);

		// The editor and frame both come from the hosting activity, which owns the UI thread that
		// every editor change is posted to.
		_activity = (PlayerApp) this.uieInternal_getPlayer().getPlayerApp();

		if (MAX_SIZE <= 0) {
			_frame = _activity.getFrame();

			float _dencity = _activity.getResources().getDisplayMetrics().density;
			String density_key = "";
			// Chooses a suffix for density-specific properties: density 1.5 gives "hdpi" and looks
			// up EDITFONTSIZE_hdpi first; 0.75 gives "ldpi"; densities from 0.8 to 1.3 leave the
			// suffix empty.
			if (_dencity > 1.3) {
				density_key = "hdpi";
			}
			if (_dencity < 0.8) {
				density_key = "ldpi";
			}

			// Font size lookup falls back from the density-specific key to the plain key, then to
			// the activity's default size; a non-numeric property makes parseInt throw here.
			String strSize = getAppProperty(fontsize_key + "_" + density_key);
			final int fontSize;

			if (strSize != null) {
				fontSize = Integer.parseInt(strSize);
			} else {
				strSize = getAppProperty(fontsize_key);
				if (strSize != null) {
					fontSize = Integer.parseInt(strSize);
				} else {
					fontSize = _activity.getDefaultFontSizeEx();
				}
			}

			// The font face uses the same two-step property fallback; with neither key set, a null
			// family name gives the platform default typeface.
			String fontface_name = getAppProperty(fontface_key + "_"
					+ density_key);

			Typeface tmpFontFace;
			if (fontface_name != null) {
				tmpFontFace = Typeface.create(fontface_name, Typeface.NORMAL);
			} else {
				fontface_name = getAppProperty(fontface_key);
				if (fontface_name != null) {
					tmpFontFace = Typeface.create(fontface_name,
							Typeface.NORMAL);
				} else {
					tmpFontFace = Typeface.create((String) null, Typeface.NORMAL);
				}
			}

			final Typeface fontFace = tmpFontFace;

			// The editor is built asynchronously on the UI thread, so _editor can still be null
			// right after construction; the later UI runnables check for that.
			this._activity.runOnUiThread(new Runnable() {
				public void run() {
					_editor = new CustomEditText(_activity);

					_editor.setInputType(InputType.TYPE_CLASS_TEXT);
					// A zero size keeps the editor's default text size.
					if (fontSize > 0) {
						_editor.setTextSize(fontSize);
					}
					_editor.setTypeface(fontFace);
					_editor.setImeOptions(imeOption);

					_editor.setBackgroundDrawable(new ColorDrawable(
							Color.TRANSPARENT));
					_editor.setPadding(0, 0, 0, 0);
					InputFilter[] FilterArray = new InputFilter[1];
					// Starting limit of 8192 characters, matching MAX_SIZE below, until
					// setMaximumSize replaces this filter.
					FilterArray[0] = new InputFilter.LengthFilter(8192);
					_editor.setFilters(FilterArray);
				}
			});
			MAX_SIZE = 8192;

		}
		// The cached contents are trimmed to this size by limitContents even before any editor
		// filter is applied.
		_maximumSize = MAX_SIZE;

	}

	@Override
	public int getInterfaceId(String ifxName) {
		// Only an exact name match gets id 0; any other interface name gives -1.
		return uie_TextBox.interfaceName.compareTo(ifxName) == 0 ? uie_TextBox.interfaceId
				: -1;
	}

	@Override
	public void call(int ifxId, int fnIndex, CallContext context) {
		FUNCTION fn = FUNCTION.getFunction(fnIndex);

		// Stays -1 when the editor has not been created yet.
		Integer cursorPos = -1;

		switch (fn) {
		case FUNCTION_getCursorPosition:

			if (_editor != null) {
				synchronized (_editor) {
					cursorPos = _editor.getSelectionStart();
				}
			}

			context.setReturnValue(cursorPos);
			break;

		case FUNCTION_setContents: {
			Object[] parameters = new Object[] { TYPE_STRING };
			if (context.getParameters(parameters)) {
				_contents = (String) parameters[0];
				// Trims the cached copy first, so the editor receives at most _maximumSize
				// characters; e.g. "abcdef" with a maximum of 4 becomes "abcd".
				limitContents();
				final String contents = _contents;
				this._activity.runOnUiThread(new Runnable() {
					public void run() {
						if (_editor != null) {
							_editor.setText(contents);
						}
					}
				});
			}

		}
			break;

		case FUNCTION_getContents:
			// Reads the live editor text and refreshes the cache; with no editor yet, the last
			// value passed to setContents is returned.
			if (_editor != null) {
				synchronized (_editor) {
					_contents = _editor.getText().toString();
				}
			}

			context.setReturnValue(_contents);
			break;

		case FUNCTION_setRestriction: {
			Object[] parameters = new Object[] { TYPE_INTEGER };
			if (context.getParameters(parameters)) {
				// Replaces the whole bit set, which drops any flags set by setModifier, so
				// restrictions must be set before modifiers; an unknown value leaves TYPE_NULL.
				_constraints = InputType.TYPE_NULL;
				switch (((Integer) parameters[0]).intValue()) {
				case TEXTBOX_RESTRICTION_ANY:
					_constraints = InputType.TYPE_CLASS_TEXT;
					break;
				case TEXTBOX_RESTRICTION_EMAILADDR:
					_constraints = InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					break;
				case TEXTBOX_RESTRICTION_NUMERIC:
					_constraints = InputType.TYPE_CLASS_NUMBER;
					break;
				case TEXTBOX_RESTRICTION_PHONENUMBER:
					_constraints = InputType.TYPE_CLASS_PHONE;
					break;
				case TEXTBOX_RESTRICTION_URL:
					_constraints = InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_URI;
					break;
				case TEXTBOX_RESTRICTION_DECIMAL:
					_constraints = InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL;
				}

				final int constraints = _constraints;
				this._activity.runOnUiThread(new Runnable() {
					public void run() {
						if (_editor != null) {
							_editor.setInputType(constraints);
						}
					}
				});
			}

		}
			break;

		case FUNCTION_getRestriction:
			int restriction = TEXTBOX_RESTRICTION_ANY;

			// Maps back only exact combinations; once a modifier flag is ORed in (for example TEXT
			// plus a password variation), no case matches and ANY is returned.
			switch (_constraints) {
			case InputType.TYPE_CLASS_TEXT:
				restriction = TEXTBOX_RESTRICTION_ANY;
				break;
			case InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
				restriction = TEXTBOX_RESTRICTION_EMAILADDR;
				break;
			case InputType.TYPE_CLASS_NUMBER:
				restriction = TEXTBOX_RESTRICTION_NUMERIC;
				break;
			case InputType.TYPE_CLASS_PHONE:
				restriction = TEXTBOX_RESTRICTION_PHONENUMBER;
				break;
			case InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_URI:
				restriction = TEXTBOX_RESTRICTION_URL;
				break;
			case InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL:
				restriction = TEXTBOX_RESTRICTION_DECIMAL;
			}

			context.setReturnValue(restriction);
			break;

		case FUNCTION_setModifier: {
			Object[] parameters = new Object[] { TYPE_INTEGER, TYPE_BOOLEAN };
			if (context.getParameters(parameters)) {

				Integer constraint = (Integer) parameters[0];
				Boolean setConstraint = (Boolean) parameters[1];

				Log.v(LOGTAG, "constraint = " + constraint + ", set? "
						+ setConstraint);

				// Only password, non-predictive, both initial-caps and multi-line map to
				// input-type bits; uneditable and search are tracked separately below and give
				// flag 0 here.
				int flag = ujmlModifierToConstraintFlag(constraint.intValue());
				if (flag != 0) {
					if (setConstraint.booleanValue()) {
						_constraints |= flag;
					} else {
						// Clearing removes only this modifier's bit, leaving the restriction class
						// intact.
						_constraints &= ~flag;
					}
				}

				// access restriction flag
				if (constraint.intValue() == TEXTBOX_MODIFIER_UNEDITABLE) {
					isReadOnly = setConstraint;
					Log.v(LOGTAG, " read only = " + isReadOnly);
				}

				// search flag
				if (constraint.intValue() == TEXTBOX_MODIFIER_SEARCH) {
					if (setConstraint.booleanValue()) {
						imeOption = EditorInfo.IME_ACTION_SEARCH;
					} else {
						imeOption = EditorInfo.IME_ACTION_DONE;
					}
				}

				// The runnable reads the fields when it runs rather than snapshots, so it applies
				// whatever state the latest setModifier left; focus is requested only while the
				// editor is editable.
				this._activity.runOnUiThread(new Runnable() {
					public void run() {
						if (_editor != null) {
							Log.v(LOGTAG, " focusable = " + (!isReadOnly));

							_editor.setInputType(_constraints);
							_editor.setFocusable(!isReadOnly);
							_editor.setFocusableInTouchMode(!isReadOnly);
							_editor.setImeOptions(imeOption);
							if (!isReadOnly) {
								_editor.requestFocus();
							}
						}
					}
				});
			}

		}
			break;

		case FUNCTION_getModifier: {

			Object[] parameters = new Object[] { TYPE_INTEGER };
			if (context.getParameters(parameters)) {

				boolean enable = false;

				Integer constraint = (Integer) parameters[0];
				int flag = ujmlModifierToConstraintFlag(constraint.intValue());
				// Uneditable and search are answered from their own fields; other modifiers test
				// their bit in _constraints, and unknown numbers report false.
				if (constraint.intValue() == TEXTBOX_MODIFIER_UNEDITABLE) {
					enable = isReadOnly;
				} else if (constraint.intValue() == TEXTBOX_MODIFIER_SEARCH) {
					if (imeOption == EditorInfo.IME_ACTION_SEARCH) {
						enable = true;
					} else {
						enable = false;
					}
				} else if (flag != 0) {
					if ((_constraints & flag) != 0) {
						enable = true;
					} else {
						enable = false;
					}
				}
				context.setReturnValue(enable);
			}
		}
			break;

		case FUNCTION_setInitialInputMode: {
			Object[] parameters = new Object[] { TYPE_STRING };
			if (context.getParameters(parameters)) {
				_initialInputMode = (String) parameters[0];

				// The initial input mode string is shown as the editor's hint text.
				this._activity.runOnUiThread(new Runnable() {
					public void run() {
						if (_editor != null) {
							_editor.setHint(_initialInputMode);
						}
					}
				});
			}

		}
			break;

		case FUNCTION_setMaximumSize: {
			Object[] parameters = new Object[] { TYPE_INTEGER };

			if (context.getParameters(parameters)) {
				_maximumSize = ((Integer) parameters[0]).intValue();

				// The new LengthFilter replaces the whole filter array, including the earlier 8192
				// limit.
				final int maximumSize = _maximumSize;
				this._activity.runOnUiThread(new Runnable() {
					public void run() {
						if (_editor != null) {
							InputFilter[] FilterArray = new InputFilter[1];
							FilterArray[0] = new InputFilter.LengthFilter(
									maximumSize);
							_editor.setFilters(FilterArray);
						}
					}
				});

				// Only the cached copy is trimmed here; text already in the editor is left as it
				// is.
				limitContents();
			}

		}
			break;

		case FUNCTION_getMaximumSize:
			context.setReturnValue(_maximumSize);
			break;

		case FUNCTION_addFunctionKey: {
			Object[] parameters = new Object[] { TYPE_STRING, TYPE_INTEGER };
			if (context.getParameters(parameters)) {
				int event = ((Integer) parameters[1]).intValue();
			}
		}
			break;

		case FUNCTION_setTitle: {
		}
			break;

		case FUNCTION_setBounds: {
			Object[] parameters = new Object[] { TYPE_INTEGER, TYPE_INTEGER };
			if (context.getParameters(parameters)) {
				// Bounds are width then height; setArea then re-posts the layout with the last
				// position given to show().
				_area_w = ((Integer) parameters[0]).intValue();
				_area_h = ((Integer) parameters[1]).intValue();
				setArea();
			}
		}
			break;

		case FUNCTION_show: {
			Object[] parameters = new Object[] { TYPE_INTEGER, TYPE_INTEGER };
			if (context.getParameters(parameters)) {
				int x = ((Integer) parameters[0]).intValue();
				int y = ((Integer) parameters[1]).intValue();
				show(x, y);
			}
		}
			break;

		case FUNCTION_hide:
			hide();
			break;

		default:
			context.signalUJMLException();
		}
	}

	// Textbox API modifier to the custom editText constraintFlag
	private int ujmlModifierToConstraintFlag(int constraint) {
		// Returns 0 for any modifier without an input-type bit, which callers treat as "no flag to
		// change".
		int constraintFlag = 0;

		switch (constraint) {
		case TEXTBOX_MODIFIER_PASSWORD:
			constraintFlag = InputType.TYPE_TEXT_VARIATION_PASSWORD;
			break;
		case TEXTBOX_MODIFIER_NON_PREDICTIVE:
			constraintFlag = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			break;
		case TEXTBOX_MODIFIER_INITIAL_CAPS_WORD:
			constraintFlag = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			break;
		case TEXTBOX_MODIFIER_INITIAL_CAPS_SENTENCE:
			constraintFlag = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			break;
		case TEXTBOX_MODIFIER_MULTI_LINE:
			constraintFlag = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			break;
		default:
			constraintFlag = 0;
		}

		return constraintFlag;
	}

	@Override
	public void prepare() {
		// Leaves the editor in the frame but gone and unfocused, and swaps in a focus listener
		// that does nothing.
		this._activity.runOnUiThread(new Runnable() {
			public void run() {
				_editor.clearFocus();
				_editor.setVisibility(View.GONE);
				_editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
					}
				});
			}
		});
		limitContents();
	}

	@Override
	public void release() {
		// do nothing
	}

	@Override
	public void unprepare() {
		// Hides the keyboard using the editor's window token before clearing focus and hiding the
		// editor, then drops its focus listener.
		this._activity.runOnUiThread(new Runnable() {
			public void run() {
				if (_editor != null) {
					InputMethodManager imm = (InputMethodManager) _editor
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_editor.getWindowToken(), 0);

					_editor.clearFocus();
					_editor.setVisibility(View.GONE);
					_editor.setOnFocusChangeListener(null);
				}
			}
		});
	}

	@Override
	public void show(final int x, final int y) {
		// Does nothing until the editor exists; position is stored first so setArea's posted
		// layout runs before the runnable that shows the editor.
		if (_editor != null) {
			_area_x = x;
			_area_y = y;
			setArea();

			this._activity.runOnUiThread(new Runnable() {
				public void run() {
					if (_editor != null) {
						try {
							// prepare and unprepare leave the editor in the frame, only gone
							if (_editor.getParent() == null) {
								_frame.addView(_editor);
							}
							_editor.setVisibility(View.VISIBLE);
							_editor.requestFocus();

							InputMethodManager imm = (InputMethodManager) _editor
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							// SHOW_FORCED asks the input method to open the keyboard even without
							// a touch on the field; failures in this block are only logged.
							imm.showSoftInput(_editor,
									InputMethodManager.SHOW_FORCED);
						} catch (Exception e) {
							Log.i(LOGTAG, "exception" + e.toString());
						}
					}
				}
			});
		}
	}

	@Override
	public void hide() {
		this._activity.runOnUiThread(new Runnable() {
			public void run() {
				if (_editor != null) {
					InputMethodManager imm = (InputMethodManager) _editor
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_editor.getWindowToken(), 0);

					_editor.clearFocus();
					_editor.setVisibility(View.GONE);
					// Unlike unprepare, removes the editor from the frame, so the next show() must
					// add it again.
					_frame.removeView(_editor);
				}
			}
		});
	}

	@Override
	public void paint(PaintContext context) {
		// do nothing
	}

	private void limitContents() {
		// Cuts to _maximumSize characters; null contents are left unchanged.
		if (_contents != null && _contents.length() > _maximumSize) {
			_contents = _contents.substring(0, _maximumSize);
		}
	}

	private void setArea() {
		// The stored height is always replaced with wrap-content, so the editor's height follows
		// its text while the width comes from setBounds.
		_area_h = AbsoluteLayout.LayoutParams.WRAP_CONTENT;

		final int x = _area_x;
		final int y = _area_y;
		final int w = _area_w;
		final int h = _area_h;

		this._activity.runOnUiThread(new Runnable() {
			public void run() {
				if (_editor != null) {
					AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
							w, h, x, y);
					_editor.setLayoutParams(lp);
				}
			}
		});
	}

	protected String getAppProperty(String key) {
		Object[] extraParams = new Object[] { key, null };
		// The property value comes back through the second slot of the array; it stays null when
		// no value is set, which the constructor's fallbacks rely on.
		getServices().extra(GET_APP_PROPERTY, extraParams);
		return (String) extraParams[1];
	}

	private final int GET_APP_PROPERTY = 21;

	/**
	 * Editor subclass that routes some hardware keys to the player instead of the text field.
	 */
	private class CustomEditText extends
			dalvavan.player.android.CustomEditText {

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean ret;
			// Back is consumed here and reported to the player as ON_DISMISS with no arguments.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				uie_TextBox.this.getServices().fireEvent(interfaceId, Event.ON_DISMISS.eventIndex(), null);
				ret = true;
			} else if ((keyCode == KeyEvent.KEYCODE_ENTER)
					&& ((_constraints & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)) {
				// single-line: let the player handle Enter
				ret = _activity.onKeyDown(keyCode, event);
			} else {
				// All other keys, and Enter in multi-line mode, get the normal editor handling.
				ret = super.onKeyDown(keyCode, event);
			}
			return ret;
		}

		public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CustomEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CustomEditText(Context context) {
			super(context);
		}
	}
}
