/*
 * Holds the keyboard's shared state and decides which prebuilt LinearLayout sits in front. Button
 * text reaches commitKey, which either arms a dead key from deadKeys, loaded from an XML resource
 * chosen by variant, or hands the text to composeText and falls back to a plain commit. Every
 * commit ends in updateLayout, which picks a layout from mode, sticky, deadKeyMap, altActive and
 * shifted. While a dead key is armed, refreshLabels relabels a composing layout through
 * deadKeyMap.
 */
package app.keyboard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garnoza.amharic.R;

import java.util.HashMap;

public class KeyboardBase {
	public final static int alphaKeyIds[] = new int[] {
		R.id.KeyQ, R.id.KeyW, R.id.KeyE, R.id.KeyR, R.id.KeyT, R.id.KeyY, R.id.KeyU, R.id.KeyI, R.id.KeyO, R.id.KeyP,
		R.id.KeyA, R.id.KeyS, R.id.KeyD, R.id.KeyF, R.id.KeyG, R.id.KeyH, R.id.KeyJ, R.id.KeyK, R.id.KeyL,
		R.id.LeftShift, R.id.KeyZ, R.id.KeyX, R.id.KeyC, R.id.KeyV, R.id.KeyB, R.id.KeyN, R.id.KeyM,
		R.id.Backspace, R.id.ModeAlpha, R.id.ModeSymbol, R.id.Space, R.id.AltRight, R.id.ModeEmoji, R.id.Enter, R.id.Globe};
	/**
	 * Same length and order as alphaKeyIds (35 entries), holding -1 where a key has no KeyEvent
	 * code; symbolKeyCodes pairs with symbolKeyIds the same way.
	 */
	public final static int alphaKeyCodes[] = new int[] {
		KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_P,
		KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L,
		KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_V, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_M,
		KeyEvent.KEYCODE_DEL, -1, -1, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_SHIFT_RIGHT, -1, KeyEvent.KEYCODE_ENTER, -1};
	public final static int symbolKeyIds[] = new int[] {
		R.id.Digit1, R.id.Digit2, R.id.Digit3, R.id.Digit4, R.id.Digit5, R.id.Digit6, R.id.Digit7, R.id.Digit8, R.id.Digit9, R.id.Digit0,
		R.id.Backquote, R.id.Minus, R.id.Equal, R.id.Backslash,
		R.id.LeftShift, R.id.BracketLeft, R.id.BracketRight, R.id.Semicolon, R.id.Quote, R.id.IntlBackslash,
		R.id.KeyP1, R.id.KeyP2, R.id.KeyP3, R.id.KeyP4, R.id.Comma, R.id.Period, R.id.Slash, R.id.Backspace,
		R.id.ModeAlpha, R.id.ModeSymbol, R.id.Space, R.id.AltRight, R.id.ModeEmoji, R.id.Enter, R.id.Globe};
	public final static int symbolKeyCodes[] = new int[] {
		KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0,
		KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_BACKSLASH, 
		KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_LEFT_BRACKET, KeyEvent.KEYCODE_RIGHT_BRACKET, KeyEvent.KEYCODE_SEMICOLON, KeyEvent.KEYCODE_APOSTROPHE, -1,
		-1, -1, -1, -1, KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_SLASH, KeyEvent.KEYCODE_DEL,
		-1, -1, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_SHIFT_RIGHT, -1, KeyEvent.KEYCODE_ENTER, -1};
	/**
	 * The first 36 ids are the emoji buttons labelled by updateEmojiLabels; the last four are
	 * control keys.
	 */
	final public static int emojiKeyIds[] = new int[] {
		R.id.Emoji0, R.id.Emoji1, R.id.Emoji2, R.id.Emoji3, R.id.Emoji4, R.id.Emoji5, R.id.Emoji6, R.id.Emoji7, R.id.Emoji8,
		R.id.Emoji9, R.id.Emoji10, R.id.Emoji11, R.id.Emoji12, R.id.Emoji13, R.id.Emoji14, R.id.Emoji15, R.id.Emoji16, R.id.Emoji17,
		R.id.Emoji18, R.id.Emoji19, R.id.Emoji20, R.id.Emoji21, R.id.Emoji22, R.id.Emoji23, R.id.Emoji24, R.id.Emoji25, R.id.Emoji26,
		R.id.Emoji27, R.id.Emoji28, R.id.Emoji29, R.id.Emoji30, R.id.Emoji31, R.id.Emoji32, R.id.Emoji33, R.id.Emoji34, R.id.Emoji35,
		R.id.ScrollUp, R.id.Backspace, R.id.ScrollDown, R.id.ModeAlpha};

	/**
	 * Linear scan that returns the first matching position, or -1 when absent or the array is
	 * empty.
	 */
	public static int indexOf(int []array, int value)
	{
		int i;
		for (i = 0; i < array.length; i++) if (array[i] == value) return i;
		return -1;
	}

	public InputConnection inputConnection;
	/**
	 * Selects the dead key resource name in loadDeadKeys; EthiopicKeyboard composes only when it
	 * is 2.
	 */
	public int variant = 1;
	public boolean sticky = false, altActive = false;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public Runnable repeatTask = null;
	public enum Mode { ALPHA, SYMBOL, EMOJI };
	public Mode mode = Mode.ALPHA;
	public boolean shifted = false;
	public int emojiBase = 0x1F600;
	/**
	 * Map of the dead key currently armed, or null when none is pending.
	 */
	public HashMap<String, String> deadKeyMap = null;
	/**
	 * Maps each dead key's text to its own map from key label to the replacement label.
	 */
	public HashMap<String, HashMap<String, String>> deadKeys = new HashMap<String, HashMap<String, String>>();
	public LinearLayout currentLayout, emojiLayout, alphaLayout, symbolLayout, 
		composingAlphaLayout, composingSymbolLayout, stickyAlphaLayout, stickySymbolLayout, 
		alphaShiftLayout, symbolShiftLayout, stickyAlphaShiftLayout, stickySymbolShiftLayout,
		alphaAltLayout, symbolAltLayout, alphaAltShiftLayout, stickySymbolAltLayout, spareLayout;

	/**
	 * commitKey expects true when the text was already committed here and false to have it
	 * committed unchanged; EthiopicKeyboard overrides this.
	 */
	public boolean composeText(CharSequence s) { throw null; }
	public void loadDeadKeys(Resources res, String packageName) {
		XmlResourceParser xr;
		String value, key, deadkey = "";
		int evt, res_id;

		// For variant 2 this looks up the XML resource named input2deadkeys; getIdentifier returns
		// 0 when it is missing, which leaves deadKeys empty.
		res_id = res.getIdentifier("input"+variant+"deadkeys", "xml", packageName);
		if (res_id > 0) {
			xr = res.getXml(res_id);
			try {
				deadKeys.clear();
				evt = xr.getEventType();
				while (evt != XmlResourceParser.END_DOCUMENT) {
					if (evt == XmlResourceParser.START_TAG) {
						value = xr.getName();
						// Each key tag is stored under the most recent deadkey tag, and a repeated
						// b value replaces the earlier map. A key tag before any deadkey finds no
						// map, and the exception it raises is caught, keeping the entries parsed
						// so far.
						if (xr.getName().equals("deadkey")) {
							deadkey = xr.getAttributeValue(null, "b");
							deadKeys.put(deadkey, new HashMap<String, String>());
						} else if (value.equals("key")) {
							key = xr.getAttributeValue(null, "k");
							value = xr.getAttributeValue(null, "v");
							deadKeys.get(deadkey).put(key, value);
						}
					}
					evt = xr.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				xr.close();
			}
		} else {
			deadKeys.clear();
		}
	}

	public final void toggleAlpha()
	{
		// In alpha mode this toggles shift; from another mode it only returns to alpha and keeps
		// the current shift state.
		if (mode == Mode.ALPHA)
			shifted = !shifted;
		else
			mode = Mode.ALPHA;
		sticky = false;
		updateLayout();
	}

	public void deleteBeforeCursor()
	{
		// With a dead key pending, backspace cancels it and leaves the text untouched.
		if (deadKeyMap != null) {
			reset();
		} else {
			CharSequence cs = inputConnection.getTextBeforeCursor(2, 0);
			int len;
			if (cs != null) {
				if ((len = cs.length()) > 0) {
					int delLen = 1;
					// Delete both halves of a surrogate pair
					if (len > 1 && !((cs.charAt(0) >= 0xDC00) || (cs.charAt(0) <= 0xD7FF) || (cs.charAt(1) >= 0xE000) || (cs.charAt(1) <= 0xDBFF)))
						delLen = 2;
					inputConnection.deleteSurroundingText(delLen, 0);
					inputConnection.commitText("", 1);
				}
			}
		}
	}

	public final void sendEnter()
	{
		inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	public final boolean commitKey(CharSequence text)
	{
		if (text != null && text.length() > 0) {
			// The first dead key press commits nothing and only arms the map, forcing alpha mode.
			// A dead key pressed while another is pending is committed as ordinary text and clears
			// the pending one.
			if (deadKeyMap == null && deadKeys.containsKey(text.toString())) {
				deadKeyMap = deadKeys.get(text.toString());
				mode = Mode.ALPHA;
			} else {
				if (!composeText(text))
					inputConnection.commitText(text, 1);
				deadKeyMap = null;
			}
			sticky = false;
			altActive = false;
			updateLayout();
			return true;
		}
		// Null or empty text changes no state.
		return false;
	}

	public void updateLayout()
	{
		LinearLayout layout = null;
		if (mode == Mode.EMOJI) { 
			layout = emojiLayout;
		} else {
			// Within each branch, a pending dead key wins over alt, and alt wins over shift.
			if (sticky) {
				if (mode != Mode.ALPHA) {
					if (deadKeyMap != null) {
						refreshLabels(composingSymbolLayout, stickySymbolLayout);
						layout = composingSymbolLayout;
					} else if (altActive)
						layout = stickySymbolAltLayout;
					else if (shifted)
						layout = stickySymbolShiftLayout;
					else
						layout = stickySymbolLayout;
				} else {
					// Sticky alpha with alt active shows alphaAltShiftLayout.
					if (deadKeyMap != null) {
						refreshLabels(composingAlphaLayout, stickyAlphaLayout);
						layout = composingAlphaLayout;
					} else if (altActive)
						layout = alphaAltShiftLayout;
					else if (shifted)
						layout = stickyAlphaShiftLayout;
					else
						layout = stickyAlphaLayout;
				}
			} else {
				if (mode != Mode.ALPHA) {
					if (deadKeyMap != null) {
						refreshLabels(composingSymbolLayout, symbolLayout);
						layout = composingSymbolLayout;
					} else if (altActive)
						layout = symbolAltLayout; 
					else if (shifted)
						layout = symbolShiftLayout;
					else
						layout = symbolLayout;
				} else {
					if (deadKeyMap != null) {
						refreshLabels(composingAlphaLayout, alphaLayout);
						layout = composingAlphaLayout;
					} else if (altActive)
						layout = alphaAltLayout;
					else if (shifted)
						layout = alphaShiftLayout;
					else
						layout = alphaLayout;
				}
			}
		}
		// Layouts are compared by id, so each one needs a distinct id. currentLayout must already
		// be non-null here.
		if (layout != null && layout.getId() != currentLayout.getId()) {
			currentLayout.setClickable(false);
			currentLayout = layout;
			layout.setClickable(true);
			currentLayout.bringToFront();
		}
	}

	public void reset() {
		sticky = false;
		altActive = false;
		deadKeyMap = null;
		mode = Mode.ALPHA;
		shifted = false;
		// Setting currentLayout to symbolLayout makes the id check above differ when alphaLayout
		// is chosen, so alphaLayout is always made clickable and brought to front, even if it was
		// already current.
		currentLayout = symbolLayout;
		updateLayout();
	}

	/**
	 * Copies labels row by row from the first three rows of from into the buttons with the same
	 * ids in to, passing each label through deadKeyMap. For example, with a map of "e" to "é", the
	 * e key shows "é" and every unmapped key shows an empty label. deadKeyMap must be non-null,
	 * and every copied id must exist in to.
	 */
	public final void refreshLabels(LinearLayout to, LinearLayout from)
	{
		LinearLayout fromLine;
		Button toButton, fromButton;
		View view;
		int i, j, id;
		for (i = 0; i < 3; i++) {
			fromLine = (LinearLayout)from.getChildAt(i);
			for (j = 0; j < fromLine.getChildCount(); j++) {
				view = fromLine.getChildAt(j);
				if (view instanceof Button) {
					fromButton = (Button)fromLine.getChildAt(j);
					id = fromButton.getId();
					// On the third row, LeftShift and Backspace keep their own labels.
					if (i < 2 || (id != R.id.LeftShift && id != R.id.Backspace)) {
						toButton = to.findViewById(id);
						String ch = fromButton.getText().toString();
						toButton.setText(deadKeyMap.containsKey(ch) ? deadKeyMap.get(ch) : "");
					}
				}
			}
		}
	}

	public void updateEmojiLabels()
	{
		// Labels the 36 buttons with code points emojiBase through emojiBase+35, so a scroll of 9
		// shifts the window by 9 code points. Character.toChars throws IllegalArgumentException
		// once a value passes 0x10FFFF.
		for (int i = 0; i < 36; i++) ((Button)emojiLayout.findViewById(emojiKeyIds[i])).setText(new String(Character.toChars(emojiBase + i)));
	}
}
