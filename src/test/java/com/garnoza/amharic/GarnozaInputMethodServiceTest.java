package com.garnoza.amharic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;

import app.keyboard.EthiopicKeyboard;
import app.keyboard.KeyboardBase.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarnozaInputMethodServiceTest {

	GarnozaInputMethodService service;
	EthiopicKeyboard keyboard;
	InputMethodInfo info;
	EditText edit;

	/** Starts the input method as Android does, on the given subtype, for an editor with the given options. */
	void open(InputMethodSubtype subtype, int imeOptions) throws Exception {
		service = Robolectric.setupService(GarnozaInputMethodService.class);
		keyboard = service.keyboard;
		shadowOf((InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE)).setCurrentInputMethodSubtype(subtype);
		edit = new EditText(service);
		edit.setImeOptions(imeOptions);
		EditorInfo editorInfo = new EditorInfo();
		((InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface())
			.bindInput(new InputBinding(edit.onCreateInputConnection(editorInfo), null, 0, 0));
		service.setInputView(service.onCreateInputView());
		service.onStartInputView(editorInfo, false);
	}

	/** Opens on the manifest's subtype 1 or 2. */
	void open(int variant) throws Exception {
		info = MainActivityTest.inputMethodInfo(RuntimeEnvironment.getApplication());
		open(info.getSubtypeAt(variant - 1), 0);
	}

	@Test
	public void opensViewForSubtypeAndRebuildsItOnChange() throws Exception {
		open(1);
		assertEquals(1, keyboard.variant);
		assertSame(keyboard.alphaLayout, keyboard.currentLayout);

		keyboard.mode = Mode.SYMBOL;
		keyboard.updateLayout();
		Object before = keyboard.alphaLayout;
		service.onCurrentInputMethodSubtypeChanged(info.getSubtypeAt(1));
		assertEquals(2, keyboard.variant);
		assertNotSame(before, keyboard.alphaLayout);
		assertSame(keyboard.alphaLayout, keyboard.currentLayout);
		assertEquals(Mode.ALPHA, keyboard.mode);

		open(2);
		assertEquals(2, keyboard.variant);
		open(new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeExtraValue("other").build(), 0);
		assertEquals(1, keyboard.variant);
		assertSame(keyboard.alphaLayout, keyboard.currentLayout);
	}
}
