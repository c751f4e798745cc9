/*
 * Runs an Android on-screen keyboard whose layout set is picked from the current input method
 * subtype's extra value. All state lives in one shared EthiopicKeyboard object: the inflated
 * layout views, mode, sticky/alt flags, the input connection and any key-repeat task. The order of
 * calls matters. Creating the view or changing the subtype inflates and binds the layouts, which
 * sets currentLayout. Starting input sets the Enter icons and stores the input connection.
 * Hardware keys and touches are ignored until both currentLayout and the connection are non-null.
 */
package com.garnoza.amharic;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.keyboard.EthiopicKeyboard;
import app.keyboard.KeyRepeater;
import app.keyboard.KeyboardBase;
import app.keyboard.KeyboardBase.Mode;

/**
 * Also acts as the touch listener for every key button bound in bindKeyViews, so every on-screen
 * key press arrives in onTouch.
 */
public class GarnozaInputMethodService extends InputMethodService implements View.OnTouchListener {

	/**
	 * This one instance outlives re-inflation: each new input view rebinds its layout fields, and
	 * its flags and mode carry over unless reset.
	 */
	public EthiopicKeyboard keyboard = new EthiopicKeyboard();
	
	@Override
	public View onCreateInputView() {
		
		// Any failure or missing manager or subtype below leaves this empty, and
		// inflateLayoutForSubtype then falls back to the default layout.
		String layout;

		try {
			// Layout based on the input method subtype
			InputMethodSubtype subtype;
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (manager != null) {
				subtype = manager.getCurrentInputMethodSubtype();
				if (subtype != null) {
					layout = subtype.getExtraValue();
				} else {
					layout = "";
				}
			} else {
				layout = "";
			}
		} catch (Exception e) {
			layout = "";
		}
		
		// Inflation sets keyboard.variant and bindKeyViews sets currentLayout, so both are ready
		// before dead keys are loaded and the view is returned.
		FrameLayout inputView = inflateLayoutForSubtype(layout);
		bindKeyViews(inputView);
		keyboard.loadDeadKeys(getResources(), getPackageName());
		
		return inputView;
		
	}
	
	@Override
	public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
		
		super.onCurrentInputMethodSubtypeChanged(subtype);
		
		// Layout based on the input method subtype
		FrameLayout inputView = inflateLayoutForSubtype(subtype.getExtraValue());
		bindKeyViews(inputView);
		keyboard.loadDeadKeys(getResources(), getPackageName());
		
		// Replaces the visible view with the freshly bound layouts. The input connection stored by
		// onStartInputView is kept.
		super.setInputView(inputView);
		keyboard.reset();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// This stays false for keys left to the system, such as Back, the Ctrl shortcuts, Escape
		// and lone modifiers, so the app still receives them.
		boolean handled = false;
		
		// The key can be processed only if there is an input view
		// The system's Back key is still passed through
		if ((keyboard.currentLayout != null) && (keyboard.inputConnection != null) && (keyCode != KeyEvent.KEYCODE_BACK)) {
	
			// Key lock in response to a physical key
			// Physical keys combinations update the layout
			if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
				keyboard.sticky = true;
				keyboard.updateLayout();
			} else if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
				keyboard.altActive = true;
				keyboard.updateLayout();
			}
			
			// Ctrl shortcuts for select all, undo, redo, copy, paste and cut are passed through
			if (!(((keyCode == KeyEvent.KEYCODE_A) || (keyCode == KeyEvent.KEYCODE_Y) || (keyCode == KeyEvent.KEYCODE_Z) ||
				(keyCode == KeyEvent.KEYCODE_C) || (keyCode == KeyEvent.KEYCODE_V) || (keyCode == KeyEvent.KEYCODE_X))
				&& event.isCtrlPressed() && !keyboard.altActive && !keyboard.sticky)) {
		
				switch (keyCode) {
				
				case KeyEvent.KEYCODE_SPACE:
					keyboard.inputConnection.commitText(" ", 1);
					handled = true;
					break;
					
				case KeyEvent.KEYCODE_ESCAPE:
					keyboard.toggleAlpha();
					break;
					
				case KeyEvent.KEYCODE_ENTER:
					keyboard.sendEnter();
					handled = true;
					break;
					
				case KeyEvent.KEYCODE_DEL:
					keyboard.deleteBeforeCursor();
					handled = true;
					break;
					
				// Modifier keys alone commit nothing
				case KeyEvent.KEYCODE_ALT_RIGHT:
				case KeyEvent.KEYCODE_SHIFT_LEFT:
				case KeyEvent.KEYCODE_SHIFT_RIGHT:
					break;
					
				default:
				
					// Find which button corresponds to the key code among alpha buttons
					int index = KeyboardBase.indexOf(KeyboardBase.alphaKeyCodes, keyCode);
					Button keyButton = null;
					if ((index < 0) || (index >= KeyboardBase.alphaKeyIds.length)) {
						
						// Find which button corresponds to the key code among symbol buttons
						index = KeyboardBase.indexOf(KeyboardBase.symbolKeyCodes, keyCode);
						if ((index >= 0) && (index < KeyboardBase.symbolKeyIds.length)) {
							
							// Commit to symbol mode if not already there
							if (keyboard.mode != Mode.SYMBOL) {
								keyboard.mode = Mode.SYMBOL;
								keyboard.updateLayout();
							}
							
							keyButton = keyboard.currentLayout.findViewById(KeyboardBase.symbolKeyIds[index]);
							
						}
						
					} else {
						
						// Commit to alpha mode if not already there
						if (keyboard.mode != Mode.ALPHA) {
							keyboard.mode = Mode.ALPHA;
							keyboard.updateLayout();
						}

						keyButton = keyboard.currentLayout.findViewById(KeyboardBase.alphaKeyIds[index]);
					}
				
					// If a key has been found then commit text
					if (keyButton != null) {
						// The on-screen button's label is what gets committed, so a physical key
						// types whatever its matching key currently shows in the active variant.
						handled = keyboard.commitKey(keyButton.getText());
					}
					break;
					
				}
				
			}
			
		}
		
		// The superclass is called for every key, but its result is discarded in favour of
		// handled.
		super.onKeyDown(keyCode, event);
		
		return handled;
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if ((keyboard.currentLayout != null) && (keyCode != KeyEvent.KEYCODE_BACK)) {
	
			// Remove key lock if triggered by physical key combination, once its Shift or Alt is released
			if (((keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) || (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT)) && !event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
				keyboard.sticky = false;
				keyboard.updateLayout();
			}
			if (((keyCode == KeyEvent.KEYCODE_ALT_LEFT) || (keyCode == KeyEvent.KEYCODE_ALT_RIGHT)) && !event.hasModifiers(KeyEvent.META_ALT_ON)) {
				keyboard.altActive = false;
				keyboard.updateLayout();
			}
			
		}
		
		super.onKeyUp(keyCode, event);
		
		// Key-up events are never consumed, so the app and the system still see them.
		return false;

	}
	
	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {

	    super.onStartInputView(info, restarting);

	    // Used whenever no listed action matches.
	    int enterIcon = R.drawable.re_turn;
	    
	    // Set enter key label depending on the input field's field action
	    switch (info.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
	    
	    case EditorInfo.IME_ACTION_DONE:
	    	enterIcon = R.drawable.done;
	    	break;
	    	
	    case EditorInfo.IME_ACTION_GO:
	    	enterIcon = R.drawable.go;
	    	break;
	    	
	    case EditorInfo.IME_ACTION_NEXT:
	    	enterIcon = R.drawable.next;
	    	break;
	    	
	    case EditorInfo.IME_ACTION_PREVIOUS:
	    	enterIcon = R.drawable.previous;
	    	break;
	    	
	    case EditorInfo.IME_ACTION_SEND:
	    	enterIcon = R.drawable.send;
	    	break;
	    	
	    case EditorInfo.IME_ACTION_SEARCH:
	    	enterIcon = R.drawable.search;
	    	break;
	    	
	    }
	    
	    ((ImageButton) keyboard.alphaLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.stickyAlphaLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.symbolLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.stickySymbolLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.alphaAltLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.alphaAltShiftLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.symbolAltLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.stickySymbolAltLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.composingAlphaLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.composingSymbolLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.alphaShiftLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.stickyAlphaShiftLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.symbolShiftLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    ((ImageButton) keyboard.stickySymbolShiftLayout.findViewById(R.id.Enter)).setImageResource(enterIcon);
	    
	    // The state is reset before the new connection is stored. Once stored, the connection
	    // unlocks onKeyDown and onTouch, which both ignore input while it is null.
	    keyboard.reset();
	    
	    // Store the connection when the view is started
		keyboard.inputConnection = getCurrentInputConnection();
	    
	}
	
	@Override
	public boolean onTouch(View viewPressed, MotionEvent event) {
		
		// The Globe key is checked before the connection guard, so it works without a connection.
		// Below API 28 the touch is consumed and nothing switches.
		if (viewPressed.getId() == R.id.Globe) {
		
			// Switch to next input method
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				
				switchToNextInputMethod(false);
				
			}
			
			return true;
			
		}
		
		// Key can be processed only if an input view is present and a button was pressed
		if ((keyboard.currentLayout == null) || (keyboard.inputConnection == null) ||
				!(viewPressed instanceof Button || viewPressed instanceof ImageButton)) {
			// The event is consumed even when ignored, so no other handler acts on it.
			return true;
		}

		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN:

			viewPressed.playSoundEffect(SoundEffectConstants.CLICK);
			boolean repeatKey = false;
			
			switch (viewPressed.getId()) {
			
			case R.id.LeftShift:
				keyboard.sticky = !keyboard.sticky;
				keyboard.updateLayout();
				break;
				
			// Toggling alt also forces unshifted, non-sticky alpha mode, whichever mode was
			// active.
			case R.id.AltRight:
				keyboard.altActive = !keyboard.altActive;
				keyboard.shifted = false;
				keyboard.mode = Mode.ALPHA;
				keyboard.sticky = false;
				keyboard.updateLayout();
				break;
				
			case R.id.ModeAlpha:
				keyboard.toggleAlpha();
				keyboard.updateLayout();
				break;
				
			case R.id.ModeSymbol:
				if (keyboard.mode == Mode.SYMBOL) {
					keyboard.mode = Mode.ALPHA;
				} else {
					keyboard.mode = Mode.SYMBOL;
				}
				keyboard.sticky = false;
				keyboard.updateLayout();
				break;
				
			case R.id.ModeEmoji:
				// Every visit to emoji mode starts at U+1F600, the first code point of Unicode's
				// Emoticons block. The labels are refreshed before the layout is shown.
				keyboard.emojiBase = 0x1F600;
				keyboard.mode = Mode.EMOJI;
				keyboard.updateEmojiLabels();
				keyboard.updateLayout();
				break;
				
			// Space commits once on press and is not repeated while held.
			case R.id.Space:
				keyboard.inputConnection.commitText(" ", 1);
				break;

			default:
				// Character keys repeat while held down
				repeatKey = true;
				break;
			}
			
			// The repeater is posted and the method returns, so it runs until ACTION_UP or
			// ACTION_CANCEL removes it. Non-repeating keys instead fall through into the cleanup
			// below, which cancels any repeater left from an earlier press.
			if (repeatKey) {
				keyboard.repeatTask = new KeyRepeater(keyboard, viewPressed);
				keyboard.handler.post(keyboard.repeatTask);
				return true;
			}
			
		case MotionEvent.ACTION_UP:
			
		case MotionEvent.ACTION_CANCEL:
			
			if (keyboard.repeatTask != null) {
				keyboard.handler.removeCallbacks(keyboard.repeatTask);
				keyboard.repeatTask = null;
			}
			
			break;
			
		default:
			break;
			
		}
		
		return true;
		
	}
	
	// ----------------------------------------------------------------------------------------
	// Utilities
	// ----------------------------------------------------------------------------------------

	// Inflate the relevant layout depending on the layout setting
	public final FrameLayout inflateLayoutForSubtype(String layoutSetting) {
		
		FrameLayout inputView;
		
		// The setting is compared with string resources. An empty or unknown value inflates input1
		// without touching keyboard.variant, so the variant from any earlier inflation remains.
		if (getString(R.string.subtypeExtraValue1).equals(layoutSetting)) {
			
			keyboard.variant = 1;
			inputView = (FrameLayout) getLayoutInflater().inflate(R.layout.input1, null);
			
		} else if (getString(R.string.subtypeExtraValue2).equals(layoutSetting)) {
			
			keyboard.variant = 2;
			inputView = (FrameLayout) getLayoutInflater().inflate(R.layout.input2, null);
			
		} else {
			
			// Default layout
			inputView = (FrameLayout) getLayoutInflater().inflate(R.layout.input1, null);
			
		}
		
		return inputView;
		
	}
	
	// Bind buttons to this input method service layout
	public final void bindKeyViews(FrameLayout inputView) {
		
		// Every layout is looked up in the one inflated view. Only the alpha layout is made
		// clickable.
		keyboard.alphaLayout = inputView.findViewById(R.id.alpha);
		keyboard.alphaLayout.setClickable(true);
		keyboard.stickyAlphaLayout = inputView.findViewById(R.id.alphashift);
		keyboard.stickyAlphaLayout.setClickable(false);
		keyboard.symbolLayout = inputView.findViewById(R.id.symbol);
		keyboard.symbolLayout.setClickable(false);
		keyboard.stickySymbolLayout = inputView.findViewById(R.id.symbolshift);
		keyboard.stickySymbolLayout.setClickable(false);
		keyboard.alphaShiftLayout = inputView.findViewById(R.id.enalpha);
		keyboard.alphaShiftLayout.setClickable(false);
		keyboard.stickyAlphaShiftLayout = inputView.findViewById(R.id.enalphashift);
		keyboard.stickyAlphaShiftLayout.setClickable(false);
		keyboard.symbolShiftLayout = inputView.findViewById(R.id.ensymbol);
		keyboard.symbolShiftLayout.setClickable(false);
		keyboard.stickySymbolShiftLayout = inputView.findViewById(R.id.ensymbolshift);
		keyboard.stickySymbolShiftLayout.setClickable(false);
		keyboard.alphaAltLayout = inputView.findViewById(R.id.alphaaltgr);
		keyboard.alphaAltLayout.setClickable(false);
		keyboard.alphaAltShiftLayout = inputView.findViewById(R.id.alphaaltgrshift);
		keyboard.alphaAltShiftLayout.setClickable(false);
		keyboard.symbolAltLayout = inputView.findViewById(R.id.symbolaltgr);
		keyboard.symbolAltLayout.setClickable(false);
		keyboard.stickySymbolAltLayout = inputView.findViewById(R.id.symbolaltgrshift);
		keyboard.stickySymbolAltLayout.setClickable(false);
		keyboard.composingAlphaLayout = inputView.findViewById(R.id.alphadeadkey);
		keyboard.composingAlphaLayout.setClickable(false);
		keyboard.composingSymbolLayout = inputView.findViewById(R.id.symboldeadkey);
		keyboard.composingSymbolLayout.setClickable(false);
		keyboard.emojiLayout = inputView.findViewById(R.id.emoji);
		keyboard.emojiLayout.setClickable(false);
		
		// Register the touch listeners
		for (int i = 0; i < KeyboardBase.alphaKeyIds.length; i++) {
			
			keyboard.alphaLayout.findViewById(KeyboardBase.alphaKeyIds[i]).setOnTouchListener(this);
			keyboard.stickyAlphaLayout.findViewById(KeyboardBase.alphaKeyIds[i]).setOnTouchListener(this);
			keyboard.alphaShiftLayout.findViewById(KeyboardBase.alphaKeyIds[i]).setOnTouchListener(this);
			keyboard.stickyAlphaShiftLayout.findViewById(KeyboardBase.alphaKeyIds[i]).setOnTouchListener(this);
			keyboard.alphaAltLayout.findViewById(KeyboardBase.alphaKeyIds[i]).setOnTouchListener(this);
			keyboard.alphaAltShiftLayout.findViewById(KeyboardBase.alphaKeyIds[i]).setOnTouchListener(this);
			keyboard.composingAlphaLayout.findViewById(KeyboardBase.alphaKeyIds[i]).setOnTouchListener(this);
			
			if ((i < 20) || (i > 23)) { // Positions 20 to 23 are skipped in symbol layouts
				
				keyboard.symbolLayout.findViewById(KeyboardBase.symbolKeyIds[i]).setOnTouchListener(this);
				keyboard.stickySymbolLayout.findViewById(KeyboardBase.symbolKeyIds[i]).setOnTouchListener(this);
				keyboard.symbolShiftLayout.findViewById(KeyboardBase.symbolKeyIds[i]).setOnTouchListener(this);
				keyboard.stickySymbolShiftLayout.findViewById(KeyboardBase.symbolKeyIds[i]).setOnTouchListener(this);
				keyboard.symbolAltLayout.findViewById(KeyboardBase.symbolKeyIds[i]).setOnTouchListener(this);
				keyboard.stickySymbolAltLayout.findViewById(KeyboardBase.symbolKeyIds[i]).setOnTouchListener(this);
				keyboard.composingSymbolLayout.findViewById(KeyboardBase.symbolKeyIds[i]).setOnTouchListener(this);
				
			}
			
		}
		
		// Emoji keys are bound separately, since their ids and count come from emojiKeyIds.
		for (int i = 0; i < KeyboardBase.emojiKeyIds.length; i++) {
			
			keyboard.emojiLayout.findViewById(KeyboardBase.emojiKeyIds[i]).setOnTouchListener(this);
			
		}
		
		// Starting on the alpha layout makes currentLayout non-null, which the key and touch
		// handlers require.
		keyboard.currentLayout = keyboard.alphaLayout;
	}
	
}
