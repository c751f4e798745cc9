/*
 * Robolectric tests that start the input method through the calls Android makes: create the
 * service, bind a focused editor's input connection, then create and start the input view. After
 * that they send touch and hardware key events and check the editor's text and which keyboard
 * layer is in front. Every helper reads the fields that open sets, so each test must call open
 * first. The touch helpers and text() idle the main looper, so work posted by a key has run before
 * any assertion.
 */
package com.garnoza.amharic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.keyboard.EthiopicKeyboard;
import app.keyboard.KeyboardBase.Mode;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GarnozaInputMethodServiceTest {

	/**
	 * Replaced on each call to open. info is set only by open(int), so tests that read it must
	 * open by variant number.
	 */
	GarnozaInputMethodService service;
	EthiopicKeyboard keyboard;
	InputMethodInfo info;
	EditText edit;

	/** Starts the input method as Android does, on the given subtype, for a focused editor. */
	void open(InputMethodSubtype subtype) throws Exception {
		service = Robolectric.setupService(GarnozaInputMethodService.class);
		keyboard = service.keyboard;
		// The subtype is set before the view is created and started, so the keyboard built in
		// those steps sees it.
		shadowOf((InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE)).setCurrentInputMethodSubtype(subtype);
		ActivityController<Activity> editor = Robolectric.buildActivity(Activity.class).setup();
		edit = new EditText(editor.get());
		editor.get().setContentView(edit);
		edit.requestFocus();
		editor.windowFocusChanged(true);
		// This same EditorInfo is filled by onCreateInputConnection and then passed to
		// onStartInputView, so the service starts with this editor's options.
		EditorInfo editorInfo = new EditorInfo();
		((InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface())
			.bindInput(new InputBinding(edit.onCreateInputConnection(editorInfo), null, 0, 0));
		service.setInputView(service.onCreateInputView());
		service.onStartInputView(editorInfo, false);
	}

	/** Opens on the manifest's subtype 1 or 2. */
	void open(int variant) throws Exception {
		info = MainActivityTest.inputMethodInfo(RuntimeEnvironment.getApplication());
		// Variants count from 1 and subtype indexes from 0, so variant 2 reads subtype 1.
		open(info.getSubtypeAt(variant - 1));
	}

	View key(int id) {
		// Looks only in the layer now in front, so the same id can resolve to a different view
		// after a layer change.
		return keyboard.currentLayout.findViewById(id);
	}

	boolean touch(int id, int action) {
		// (1, 1) lies inside the key. Idling afterwards runs everything the key posted without
		// delay before the caller checks.
		boolean consumed = key(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0));
		shadowOf(Looper.getMainLooper()).idle();
		return consumed;
	}

	void tap(int... ids) {
		for (int id : ids) {
			View view = key(id);
			touch(id, MotionEvent.ACTION_DOWN);
			// The up event must be consumed. It is not followed by an idle here, but text() idles
			// before reading.
			assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0)));
		}
	}

	String text() {
		shadowOf(Looper.getMainLooper()).idle();
		return edit.getText().toString();
	}

	String label(int id) {
		return ((Button) key(id)).getText().toString();
	}

	/** The given layer is in front and, of all fifteen, the only clickable one. */
	void assertFront(LinearLayout layer) {
		// The front layer must be the frame's last child, which is drawn on top. It must also be
		// the only clickable child, so touches cannot reach a layer behind it.
		assertSame(layer, keyboard.currentLayout);
		FrameLayout frame = (FrameLayout) layer.getParent();
		assertEquals(15, frame.getChildCount());
		assertSame(layer, frame.getChildAt(14));
		for (int i = 0; i < 15; i++)
			assertEquals(frame.getChildAt(i) == layer, frame.getChildAt(i).isClickable());
	}

	boolean keyDown(int keyCode, int meta) {
		// A false return means the service did not handle the key and it goes on to the editor.
		return service.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
	}

	@Test
	public void opensViewForSubtypeAndRebuildsItOnChange() throws Exception {
		open(1);
		assertEquals(1, keyboard.variant);
		assertSame(keyboard.alphaLayout, keyboard.currentLayout);
		// Variant 1 loads 36 dead keys. After the switch to variant 2 the set is empty.
		assertEquals(36, keyboard.deadKeys.size());

		// Symbol mode is set first, to show that a subtype change rebuilds the layouts and resets
		// the mode to alpha.
		keyboard.mode = Mode.SYMBOL;
		keyboard.updateLayout();
		LinearLayout before = keyboard.alphaLayout;
		service.onCurrentInputMethodSubtypeChanged(info.getSubtypeAt(1));
		assertEquals(2, keyboard.variant);
		assertNotSame(before, keyboard.alphaLayout);
		assertSame(keyboard.alphaLayout, keyboard.currentLayout);
		assertEquals(Mode.ALPHA, keyboard.mode);
		assertTrue(keyboard.deadKeys.isEmpty());

		open(2);
		assertEquals(2, keyboard.variant);
		// A subtype whose extra value is not a known variant falls back to variant 1.
		open(new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeExtraValue("other").build());
		assertEquals(1, keyboard.variant);
		assertSame(keyboard.alphaLayout, keyboard.currentLayout);
	}

	@Test
	public void tapCommitsLabelAndHoldRepeats() throws Exception {
		open(1);
		tap(R.id.KeyE);
		assertEquals("\u12a5", text());
		// Holding the key gives one ኡ by 460 ms and two by 510 ms. After five more seconds the
		// count is eleven.
		touch(R.id.KeyU, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(460));
		assertEquals("\u12a5\u12a1", text());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals("\u12a5\u12a1\u12a1", text());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("\u12a5" + "\u12a1".repeat(11), text());
		// The release ends the hold. Without it, posted repeats would stay on the looper.
		touch(R.id.KeyU, MotionEvent.ACTION_UP);
	}

	@Test
	public void variantTwoMergesVowelAfterSixthForm() throws Exception {
		open(2);
		// Five taps give three characters: S then E merge into one syllable, L then A merge into
		// another, and M stays alone.
		tap(R.id.KeyS, R.id.KeyE, R.id.KeyL, R.id.KeyA, R.id.KeyM);
		assertEquals("\u1230\u120b\u121d", text());
		// ቍ then ኡ would give U+1249, which is excluded
		tap(R.id.LeftShift, R.id.KeyV, R.id.KeyU);
		assertEquals("\u1230\u120b\u121d\u124d\u12a1", text());
		// An apostrophe keeps the vowel apart and is dropped
		edit.setText("");
		// ModeSymbol is tapped once to reach the quote key and once to return to the letters.
		tap(R.id.KeyS, R.id.ModeSymbol, R.id.Quote, R.id.ModeSymbol, R.id.KeyA);
		assertEquals("\u1235\u12a0", text());
		// An eighth form is not a sixth form: ኧ then አ stay apart
		edit.setText("");
		tap(R.id.KeyQ, R.id.KeyA);
		assertEquals("\u12a7\u12a0", text());
	}

	@Test
	public void deadKeyShowsResultsCommitsOneAndBackspaceCancels() throws Exception {
		open(1);
		tap(R.id.KeyS);
		// A tapped dead key commits nothing. It brings up the composing layer, whose key labels
		// show what each key would produce.
		assertSame(keyboard.composingAlphaLayout, keyboard.currentLayout);
		assertEquals("\u1230", label(R.id.KeyE));
		assertEquals("\u1233", label(R.id.KeyA));
		assertEquals("\u1235", label(R.id.KeyS));
		// An empty label marks a key with no result for this dead key. Tapping it keeps the dead
		// key pending, as the next two lines check.
		assertEquals("", label(R.id.KeyR));
		tap(R.id.KeyR);
		assertSame(keyboard.composingAlphaLayout, keyboard.currentLayout);
		tap(R.id.KeyA);
		assertEquals("\u1233", text());
		assertSame(keyboard.alphaLayout, keyboard.currentLayout);

		// Backspace with a dead key pending only cancels it. The text is unchanged and the map is
		// cleared.
		tap(R.id.KeyS, R.id.Backspace);
		assertEquals("\u1233", text());
		assertNull(keyboard.deadKeyMap);
		assertSame(keyboard.alphaLayout, keyboard.currentLayout);

		// Variant 1 does not merge a vowel typed after a sixth form
		tap(R.id.KeyS, R.id.KeyS, R.id.KeyE);
		assertEquals("\u1233\u1235\u12a5", text());
	}

	@Test
	public void layerKeysFollowUpdateLayoutPrecedence() throws Exception {
		open(1);
		// Shift tapped once locks and tapped again unlocks. Alt drops the lock. ModeAlpha tapped
		// in alpha mode toggles the shift layers. Moving between alpha and symbol keeps shift but
		// drops the lock.
		tap(R.id.LeftShift);
		assertFront(keyboard.stickyAlphaLayout);
		tap(R.id.LeftShift);
		assertFront(keyboard.alphaLayout);
		tap(R.id.LeftShift, R.id.AltRight);
		assertFront(keyboard.alphaAltLayout);
		assertFalse(keyboard.sticky);
		tap(R.id.LeftShift);
		assertFront(keyboard.alphaAltShiftLayout);
		tap(R.id.AltRight);
		assertFront(keyboard.alphaLayout);

		tap(R.id.ModeAlpha);
		assertFront(keyboard.alphaShiftLayout);
		tap(R.id.AltRight);
		assertFront(keyboard.alphaAltLayout);
		tap(R.id.AltRight, R.id.ModeAlpha, R.id.LeftShift);
		assertFront(keyboard.stickyAlphaShiftLayout);
		tap(R.id.ModeSymbol);
		assertFront(keyboard.symbolShiftLayout);
		tap(R.id.LeftShift);
		assertFront(keyboard.stickySymbolShiftLayout);
		tap(R.id.ModeAlpha);
		assertFront(keyboard.alphaShiftLayout);
		tap(R.id.ModeAlpha, R.id.ModeSymbol);
		assertFront(keyboard.symbolLayout);
		tap(R.id.LeftShift);
		assertFront(keyboard.stickySymbolLayout);
		tap(R.id.ModeSymbol);
		assertFront(keyboard.alphaLayout);

		// A pending dead key beats alt and the lock; emoji beats everything
		tap(R.id.KeyS, R.id.AltRight);
		assertFront(keyboard.composingAlphaLayout);
		tap(R.id.LeftShift);
		assertFront(keyboard.composingAlphaLayout);
		// Shift does not change the composing labels: Q still has no result for the pending S.
		assertEquals("", label(R.id.KeyQ));
		tap(R.id.ModeEmoji);
		assertFront(keyboard.emojiLayout);
	}

	@Test
	public void emojiKeysScrollByNineAndCommit() throws Exception {
		open(2);
		tap(R.id.ModeEmoji);
		assertFront(keyboard.emojiLayout);
		// The 36 emoji keys are labelled from emojiBase.
		assertEquals("\ud83d\ude00", label(R.id.Emoji0));
		assertEquals("\ud83d\ude23", label(R.id.Emoji35));
		tap(R.id.Emoji1);
		assertEquals("\ud83d\ude01", text());
		tap(R.id.ScrollDown);
		// Scrolling down moves emojiBase by nine, so Emoji0 now shows the ninth emoji after the
		// first.
		assertEquals("\ud83d\ude09", label(R.id.Emoji0));
		tap(R.id.ScrollUp);
		assertEquals("\ud83d\ude00", label(R.id.Emoji0));
		keyboard.emojiBase = 4;
		// From base 4, a scroll up of nine stops at 0 rather than going negative.
		tap(R.id.ScrollUp);
		assertEquals(0, keyboard.emojiBase);
		tap(R.id.ModeAlpha);
		assertFront(keyboard.alphaLayout);
	}

	@Test
	public void editKeysDeleteAPairAsOneSendEnterAndSpace() throws Exception {
		open(1);
		edit.setText("ab\ud83d\ude00cd");
		// The cursor is placed after the two-char surrogate pair, at offset 4.
		edit.setSelection(4);
		tap(R.id.Backspace);
		// A single Backspace removes both halves of the pair, and the cursor moves back to 2.
		assertEquals("abcd", text());
		assertEquals(2, edit.getSelectionStart());
		tap(R.id.Backspace, R.id.Space, R.id.Enter);
		// The next Backspace deletes b. Space and Enter then insert a space and a newline at the
		// cursor.
		assertEquals("a \ncd", text());
	}

	@Test
	public void hardwareKeysTypeOnScreenLabelsAndHoldModifiers() throws Exception {
		open(1);
		// A hardware key types the label of the matching on-screen key. A digit brings the symbol
		// layer to the front.
		assertTrue(keyDown(KeyEvent.KEYCODE_E, 0));
		assertTrue(keyDown(KeyEvent.KEYCODE_1, 0));
		assertFront(keyboard.symbolLayout);
		assertTrue(keyDown(KeyEvent.KEYCODE_E, 0));
		assertEquals("\u12a51\u12a5", text());

		int shift = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
		// Holding Shift brings the locked alpha layer to the front, and releasing it restores the
		// plain layer. The release returns false, so it still reaches the editor.
		keyDown(KeyEvent.KEYCODE_SHIFT_LEFT, shift);
		assertFront(keyboard.stickyAlphaLayout);
		assertTrue(keyDown(KeyEvent.KEYCODE_H, shift));
		assertFalse(service.onKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0)));
		assertFront(keyboard.alphaLayout);
		int alt = KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
		// Holding Alt brings the alt layer to the front, and Q typed with it commits that layer's
		// label.
		keyDown(KeyEvent.KEYCODE_ALT_LEFT, alt);
		assertFront(keyboard.alphaAltLayout);
		assertTrue(keyDown(KeyEvent.KEYCODE_Q, alt));
		assertEquals("\u12a51\u12a5\u1362\u1369", text());

		// Ctrl shortcuts and Back pass to the editor
		assertFalse(keyDown(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
		assertFalse(keyDown(KeyEvent.KEYCODE_BACK, 0));
		assertEquals("\u12a51\u12a5\u1362\u1369", text());
		// After Escape the shift layer is in front, and E then types a Latin e.
		keyDown(KeyEvent.KEYCODE_ESCAPE, 0);
		assertFront(keyboard.alphaShiftLayout);
		keyDown(KeyEvent.KEYCODE_E, 0);
		assertTrue(text().endsWith("e"));
	}

	@Test
	public void enterIconFollowsEditorAction() throws Exception {
		open(1);
		// Every layer except the emoji layer, 14 of the 15, holds an Enter key that must show the
		// same icon.
		LinearLayout[] layers = { keyboard.alphaLayout, keyboard.stickyAlphaLayout, keyboard.symbolLayout,
			keyboard.stickySymbolLayout, keyboard.alphaAltLayout, keyboard.alphaAltShiftLayout, keyboard.symbolAltLayout,
			keyboard.stickySymbolAltLayout, keyboard.composingAlphaLayout, keyboard.composingSymbolLayout,
			keyboard.alphaShiftLayout, keyboard.stickyAlphaShiftLayout, keyboard.symbolShiftLayout, keyboard.stickySymbolShiftLayout };
		int[][] cases = { { EditorInfo.IME_ACTION_DONE, R.drawable.done }, { EditorInfo.IME_ACTION_GO, R.drawable.go },
			{ EditorInfo.IME_ACTION_NEXT, R.drawable.next }, { EditorInfo.IME_ACTION_PREVIOUS, R.drawable.previous },
			{ EditorInfo.IME_ACTION_SEND, R.drawable.send }, { EditorInfo.IME_ACTION_SEARCH, R.drawable.search },
			{ EditorInfo.IME_ACTION_UNSPECIFIED, R.drawable.re_turn },
			{ EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_ENTER_ACTION, R.drawable.re_turn } };
		for (int[] c : cases) {
			EditorInfo editorInfo = new EditorInfo();
			editorInfo.imeOptions = c[0];
			// Passing true restarts input on the same view, so the icon is updated in place on
			// every layer.
			service.onStartInputView(editorInfo, true);
			for (LinearLayout layer : layers)
				assertEquals(c[1], shadowOf(((ImageButton) layer.findViewById(R.id.Enter)).getDrawable()).getCreatedFromResId());
		}
	}

	/**
	 * Counts calls to switchToNextInputMethod and reports success. The count is static, so each
	 * test resets it first.
	 */
	@Implements(InputMethodService.class)
	public static class SwitchShadow {
		static int switches;

		@Implementation
		protected boolean switchToNextInputMethod(boolean onlyCurrentIme) { switches++; return true; }
	}

	@Test
	@Config(shadows = SwitchShadow.class)
	public void globeSwitchesToNextInputMethod() throws Exception {
		open(1);
		SwitchShadow.switches = 0;
		// The globe key acts on the down event alone, switches once and commits no text.
		assertTrue(touch(R.id.Globe, MotionEvent.ACTION_DOWN));
		assertEquals(1, SwitchShadow.switches);
		assertEquals("", text());
	}
}
