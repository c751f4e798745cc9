/*
 * An Android input method that inflates one keyboard view tree, routes every key's touches through
 * a single listener, and passes on-screen touches, hardware key presses and speech results to the
 * current Keyboard. onCreate builds the views and calls applySubtype, which caches one Language
 * per locale and one Keyboard per layout and posts their resource loading to the main-thread
 * handler. onStartInputView records the editor's enter action, input type and connection, then
 * refreshes the keyboard and rebuilds the speech recognizer. The key and start-input handlers
 * dereference currentKeyboard, which only applySubtype assigns, so a subtype must have been
 * applied before they run.
 */
package com.garnoza.amharic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.emoji2.emojipicker.EmojiPickerView;

import compat.InputMethodSwitcher;

import keyboard.Dictionary;
import keyboard.EmojiPickedListener;
import keyboard.KeyIds;
import keyboard.Keyboard;
import keyboard.KeyboardViews;
import keyboard.Language;
import keyboard.LanguageSettings;
import keyboard.PreferenceListener;

import java.util.ArrayList;
import java.util.HashMap;

import lexicon.Dictionaries;

import loading.ResourceLoader;

import permission.RecordPermission;

import phonetic.PhoneticKeyboard;

import touch.LongPressRunnable;

public class AmharicInputMethodService
	extends InputMethodService
	implements View.OnTouchListener, RecognitionListener
{
	/**
	 * Evaluates to 0, because both operands are the same character.
	 */
	public static final int ZERO = '0' - '0';

	public KeyboardViews keyboardViews;
	public Keyboard currentKeyboard;
	/**
	 * Maps a locale string such as "am" to its Language; each Language holds its own map from
	 * layout name to Keyboard, and both are filled lazily by applySubtype.
	 */
	public HashMap keyboardsByLocale;
	/**
	 * Created when pressKey accepts a touch and posted to Language.handler; onTouch removes and
	 * clears it once the pressed key is no longer held.
	 */
	public LongPressRunnable longPressRunnable = null;
	/**
	 * The key whose press started the long-press runnable; a move outside its bounds clears it.
	 */
	public View pressedView = null;
	public SharedPreferences preferences;
	public PreferenceListener preferenceListener;
	/**
	 * Stays null unless record permission was granted when ensureSpeechRecognizer ran, in which
	 * case the dictate key does nothing.
	 */
	public SpeechRecognizer speechRecognizer = null;
	public Intent speechIntent;
	/**
	 * The "speak now" prompt from onReadyForSpeech, kept here so onEndOfSpeech can cancel it.
	 */
	public Toast toast;

	@Override
	public final void onComputeInsets(Insets insets) {
		super.onComputeInsets(insets);
		// Outside fullscreen, app content is placed above the whole visible keyboard area rather
		// than above a smaller content area.
		if (!isFullscreenMode())
			insets.contentTopInsets = insets.visibleTopInsets;
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		int i, k;

		// Must be set before applySubtype runs further down, because it posts its resource loaders
		// to this handler; onTouch posts long-press runnables to it as well.
		Language.handler = new Handler(Looper.getMainLooper());

		// Options
		preferences = getSharedPreferences(getPackageName() + "_preferences",
		                         Context.MODE_PRIVATE);

		keyboardsByLocale = new HashMap();

		LayoutInflater inflater = getLayoutInflater();
		// This local shadows the field, which is assigned only once wiring is done and just before
		// applySubtype reads it.
		KeyboardViews keyboardViews = new KeyboardViews();

		keyboardViews.enterKeyBackground = R.drawable.image_key_background_enter_key_up;
		keyboardViews.shiftReleased = false;
		keyboardViews.altReleased = false;
		keyboardViews.moreKeysShown = false;

		// Mode 1 is the unshifted layer; onKeyDown switches to 2 for keys found in the shift
		// table.
		keyboardViews.keyMode = 1;
		keyboardViews.lastKeyMode = 1;

		keyboardViews.pendingKey = null;

		// Inflated without a parent; onCreateInputView detaches it from any earlier parent before
		// handing it out again.
		FrameLayout root = (FrameLayout)inflater.inflate(R.layout.linear_keyboard_view,
		                                                null);
		keyboardViews.root = root;
		LinearLayout keyboardLayout = (LinearLayout)root.findViewById(R.id.linear_keyboard);
		keyboardViews.keyboard = keyboardLayout;
		keyboardViews.candidates = (LinearLayout)root.findViewById(R.id.linear_candidates);
		keyboardViews.emojiKeys = (LinearLayout)root.findViewById(R.id.linear_emoji);
		keyboardViews.specialKeys = (LinearLayout)keyboardLayout.findViewById(R.id.linear_special);
		keyboardViews.bottomRow = (LinearLayout)root.findViewById(R.id.linear_bottom_row);

		// Ten key layers, linear_keys_0 to linear_keys_9, are stored as normalKeys to normalKeys5
		// and shiftKeys to shiftKeys5.
		LinearLayout normalKeys = (LinearLayout)keyboardLayout.findViewById(R.id.linear_keys_0);
		keyboardViews.normalKeys = normalKeys;
		LinearLayout normalKeys5 = (LinearLayout)keyboardLayout.findViewById(R.id.linear_keys_1);
		keyboardViews.normalKeys5 = normalKeys5;
		LinearLayout shiftKeys = (LinearLayout)keyboardLayout.findViewById(R.id.linear_keys_2);
		keyboardViews.shiftKeys = shiftKeys;
		LinearLayout shiftKeys5 = (LinearLayout)keyboardLayout.findViewById(R.id.linear_keys_3);
		keyboardViews.shiftKeys5 = shiftKeys5;
		LinearLayout normalKeys2 = (LinearLayout)keyboardLayout.findViewById(R.id.linear_keys_4);
		keyboardViews.normalKeys2 = normalKeys2;
		LinearLayout normalKeys3 = (LinearLayout)keyboardLayout.findViewById(R.id.linear_keys_5);
		keyboardViews.normalKeys3 = normalKeys3;
		LinearLayout shiftKeys2 = (LinearLayout)keyboardLayout.findViewById(R.id.linear_keys_6);
		keyboardViews.shiftKeys2 = shiftKeys2;
		LinearLayout shiftKeys3 = (LinearLayout)keyboardLayout.findViewById(R.id.linear_keys_7);
		keyboardViews.shiftKeys3 = shiftKeys3;
		LinearLayout normalKeys4 = (LinearLayout)keyboardLayout.findViewById(R.id.linear_keys_8);
		keyboardViews.normalKeys4 = normalKeys4;
		LinearLayout shiftKeys4 = (LinearLayout)keyboardLayout.findViewById(R.id.linear_keys_9);
		keyboardViews.shiftKeys4 = shiftKeys4;

		// onKeyDown and onKeyUp fall back to default handling while this is null.
		keyboardViews.visible = keyboardLayout;

		// Containers are made non-clickable so that they do not consume touches themselves.
		keyboardLayout.setClickable(false);
		normalKeys5.setClickable(false);
		shiftKeys.setClickable(false);
		shiftKeys5.setClickable(false);
		normalKeys2.setClickable(false);
		normalKeys3.setClickable(false);
		shiftKeys2.setClickable(false);
		shiftKeys3.setClickable(false);
		normalKeys4.setClickable(false);
		shiftKeys4.setClickable(false);

		// Register the touch listener on every key of every keys layout
		for (k = 0; k < 39; k++) {
			// Each key array is read at indices 0 to 38, and every id looked up must exist in each
			// layer, because the result of findViewById is dereferenced directly.
			int[] a = KeyIds.normalKeys;
			i = a[k];
			normalKeys.findViewById(i).setOnTouchListener(this);
			normalKeys5.findViewById(a[k]).setOnTouchListener(this);
			normalKeys2.findViewById(a[k]).setOnTouchListener(this);
			normalKeys3.findViewById(a[k]).setOnTouchListener(this);
			normalKeys4.findViewById(a[k]).setOnTouchListener(this);

			a = KeyIds.shiftKeys;
			shiftKeys.findViewById(a[k]).setOnTouchListener(this);
			// Shift indices 18 to 29, apart from 21, are wired only on shiftKeys; for example, k =
			// 20 stops after shiftKeys, while k = 21 continues to all five shift layers.
			if (k >= 18 && k <= 29 && k != 21)
				continue;
			shiftKeys5.findViewById(a[k]).setOnTouchListener(this);
			shiftKeys2.findViewById(a[k]).setOnTouchListener(this);
			shiftKeys3.findViewById(a[k]).setOnTouchListener(this);
			shiftKeys4.findViewById(a[k]).setOnTouchListener(this);
		}

		// The first three special-key ids, then enter, more-keys, 20 emoji keys and 17 candidate
		// slots all share this listener.
		int[] specialIds = KeyIds.specialKeys;
		for (i = 0; i < 3; i++)
			keyboardViews.specialKeys.findViewById(specialIds[i]).setOnTouchListener(this);

		LinearLayout bottomRow = keyboardViews.bottomRow;
		bottomRow.setClickable(false);
		bottomRow.findViewById(R.id.key_enter_linear).setOnTouchListener(this);
		bottomRow.findViewById(R.id.key_more_keys_special).setOnTouchListener(this);

		LinearLayout emojiKeys = keyboardViews.emojiKeys;
		emojiKeys.setClickable(false);
		int[] emojiIds = KeyIds.emojiKeys;
		for (i = 0; i < 20; i++)
			emojiKeys.findViewById(emojiIds[i]).setOnTouchListener(this);

		LinearLayout candidates = keyboardViews.candidates;
		candidates.setClickable(false);
		int[] candidateIds = KeyIds.candidateKeys;
		for (i = 0; i < 17; i++)
			candidates.findViewById(candidateIds[i]).setOnTouchListener(this);

		// Emoji picked in the picker go to EmojiPickedListener instead of through onTouch.
		EmojiPickerView emojiPickerView = (EmojiPickerView)bottomRow.findViewById(R.id.emoji_picker_view);
		emojiPickerView.setOnEmojiPickedListener(new EmojiPickedListener());

		// Published before applySubtype, which passes this field to every new Keyboard.
		this.keyboardViews = keyboardViews;

		InputMethodSubtype subtype = null;
		// A failure or a null manager leaves subtype null, so applySubtype is skipped and
		// currentKeyboard stays unset.
		try {
			InputMethodManager imeManager =
				(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imeManager != null)
				subtype = imeManager.getCurrentInputMethodSubtype();
		} catch (Exception e) {}

		if (subtype != null)
			applySubtype(subtype);

		// Registered after the first Language exists; onDestroy unregisters it.
		preferenceListener = new PreferenceListener(this);
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override
	public final View onCreateInputView() {
		// The same root is returned on every call, and a View can have only one parent, so it is
		// detached first to avoid an IllegalStateException when it is attached again.
		ViewGroup parent = (ViewGroup)keyboardViews.root.getParent();
		if (parent != null)
			parent.removeView(keyboardViews.root);
		return keyboardViews.root;
	}

	@Override
	public final void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype)
	{
		super.onCurrentInputMethodSubtypeChanged(subtype);
		// Switches currentKeyboard to the new subtype's layout; the recognizer is rebuilt so its
		// language follows the new locale.
		applySubtype(subtype);
		Keyboard keyboard = currentKeyboard;
		keyboard.refresh();
		ensureSpeechRecognizer();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (preferenceListener != null)
			preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		// Releases the recognizer's connection to the recognition service.
		if (speechRecognizer != null)
			speechRecognizer.destroy();
	}

	@Override
	public final void onBeginningOfSpeech() {}

	@Override
	public final void onBufferReceived(byte[] buffer) {}

	@Override
	public final void onEndOfSpeech() {
		if (toast != null)
			toast.cancel();
	}

	@Override
	public final void onError(int error) {}

	@Override
	public final void onEvent(int eventType, Bundle params) {}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false lets the framework handle the key when there are no visible views, no
		// editor connection, or the key is Back.
		Keyboard keyboard = currentKeyboard;
		KeyboardViews keyboardViews = keyboard.views;
		if (keyboardViews == null || keyboardViews.visible == null ||
		    Keyboard.inputConnection == null || keyCode == KeyEvent.KEYCODE_BACK)
		{
			super.onKeyDown(keyCode, event);
			return false;
		}

		// Alt state is updated only when Shift is not held at the same time.
		if (event.isShiftPressed()) {
			keyboardViews.shiftReleased = false;
			currentKeyboard.updateShiftState();
		} else {
			if (event.isAltPressed()) {
				keyboardViews.altReleased = false;
				currentKeyboard.updateAltState();
			}
		}

		// Ctrl shortcuts are left to the editor
		if (keyCode == KeyEvent.KEYCODE_A ||
		    keyCode == KeyEvent.KEYCODE_V ||
		    keyCode == KeyEvent.KEYCODE_X ||
		    keyCode == KeyEvent.KEYCODE_Z ||
		    keyCode == KeyEvent.KEYCODE_Y ||
		    keyCode == KeyEvent.KEYCODE_C)
		{
			// Ctrl shortcuts go to the editor only while neither Shift nor Alt is held.
			if (event.isCtrlPressed()) {
				if (!event.isAltPressed() && !event.isShiftPressed()) {
					super.onKeyDown(keyCode, event);
					return false;
				}
			}
		}

		switch (keyCode) {
			// Delete, Enter and Space are consumed with true after the keyboard acts on them.
			case KeyEvent.KEYCODE_DEL:
				keyboard.deleteBackward();
				super.onKeyDown(keyCode, event);
				return true;
			case KeyEvent.KEYCODE_ENTER:
				// Enter is delivered as a down/up pair of key events, so the editor applies its
				// own enter behaviour instead of receiving committed text.
				Keyboard.inputConnection.sendKeyEvent(
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				Keyboard.inputConnection.sendKeyEvent(
					new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
				super.onKeyDown(keyCode, event);
				return true;
			case KeyEvent.KEYCODE_SPACE:
				keyboard.typeSpace();
				super.onKeyDown(keyCode, event);
				return true;
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_ALT_RIGHT:
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				super.onKeyDown(keyCode, event);
				return false;
			default:
				// The key code is matched against the 39 normal codes first; if one matches at
				// index 5, for example, the layer switches to mode 1 and the button normalKeys[5]
				// in currentKeys supplies the text. The shift table is searched only when no
				// normal code matches, and the last matching index wins.
				int c = -1;
				Button b = null;
				for (int i = 0; i < 39; i++) {
					if (KeyIds.normalKeyCodes[i] == keyCode)
						c = i;
				}
				if (c >= 0) {
					keyboardViews.keyMode = 1;
					keyboardViews.showKeyMode();
					View keys = keyboardViews.currentKeys;
					if (keys == null)
						b = null;
					else
						b = (Button)keys.findViewById(KeyIds.normalKeys[c]);
				} else {
					for (int i = 0; i < 39; i++) {
						if (KeyIds.shiftKeyCodes[i] == keyCode)
							c = i;
					}

					if (c >= 0) {
						keyboardViews.keyMode = 2;
						keyboardViews.showKeyMode();
						View keys = keyboardViews.currentKeys;
						if (keys == null)
							b = null;
						else
							b = (Button)keys.findViewById(KeyIds.shiftKeys[c]);
					}
				}
				if (b != null) {
					CharSequence s = b.getText();
					boolean success = keyboard.typeText(s);
					super.onKeyDown(keyCode, event);
					// Reports whether typeText accepted the label, so text it rejects is left to
					// the framework.
					return success;
				}
				super.onKeyDown(keyCode, event);
				return false;
		}
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// Never set to true, so every key release returns false after the framework sees it.
		boolean handled = false;
		Keyboard keyboard = currentKeyboard;
		KeyboardViews views = keyboard.views;
		if (views == null || views.visible == null || Keyboard.inputConnection == null || keyCode == KeyEvent.KEYCODE_BACK) {
			super.onKeyUp(keyCode, event);
			return handled;
		}
		// A released modifier marks its state as released and updates the keyboard's display of
		// it.
		if (!event.isShiftPressed()) {
			views.shiftReleased = true;
			keyboard.updateShiftState();
		}
		if (!event.isAltPressed()) {
			views.altReleased = true;
			keyboard.updateAltState();
		}
		super.onKeyUp(keyCode, event);
		return handled;
	}

	@Override
	public final void onPartialResults(Bundle partialResults) {
		// Partial and final results take the same path, so text is committed as recognition
		// progresses.
		ArrayList list =
			partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		Keyboard.commitResults(list);
	}

	@Override
	public final void onReadyForSpeech(Bundle params) {
		toast = Toast.makeText(this, R.string.speak_now, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public final void onResults(Bundle results) {
		ArrayList list =
			results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		Keyboard.commitResults(list);
	}

	@Override
	public final void onRmsChanged(float rmsdB) {}

	@Override
	public final void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);

		Keyboard keyboard = currentKeyboard;
		// Stored in the static Keyboard.inputConnection only after the enter style and input type
		// are recorded, just before refresh.
		InputConnection con = getCurrentInputConnection();

		// IME_FLAG_NO_ENTER_ACTION is kept in the masked value. With the flag set, for example GO
		// (2) plus 0x40000000, the value matches no case, and the enter key gets its plain
		// background.
		int action = attribute.imeOptions & (EditorInfo.IME_MASK_ACTION +
		                                 EditorInfo.IME_FLAG_NO_ENTER_ACTION);

		KeyboardViews keyboardViews = keyboard.views;

		// Each recognised action picks its own up-state background; any other value, including one
		// with the no-enter-action flag, gets the plain enter background.
		switch (action) {
			case EditorInfo.IME_ACTION_GO:
				keyboardViews.enterKeyBackground =
					R.drawable.image_key_background_go_key_up;
				break;
			case EditorInfo.IME_ACTION_NEXT:
				keyboardViews.enterKeyBackground =
					R.drawable.image_key_background_next_key_up;
				break;
			case EditorInfo.IME_ACTION_PREVIOUS:
				keyboardViews.enterKeyBackground =
					R.drawable.image_key_background_previous_key_up;
				break;
			case EditorInfo.IME_ACTION_SEARCH:
				keyboardViews.enterKeyBackground =
					R.drawable.image_key_background_search_key_up;
				break;
			case EditorInfo.IME_ACTION_SEND:
				keyboardViews.enterKeyBackground =
					R.drawable.image_key_background_send_key_up;
				break;
			case EditorInfo.IME_ACTION_DONE:
				keyboardViews.enterKeyBackground =
					R.drawable.image_key_background_done_key_up;
				break;
			default:
				keyboardViews.enterKeyBackground =
					R.drawable.image_key_background_enter_key_up;
				break;
		}

		int t = attribute.inputType;
		// The input type is split into class, variation and flags and kept statically for Keyboard
		// code to read.
		Keyboard.inputClass = t & InputType.TYPE_MASK_CLASS;
		Keyboard.inputVariation = t & InputType.TYPE_MASK_VARIATION;
		Keyboard.inputFlags = t & InputType.TYPE_MASK_FLAGS;

		Keyboard.inputConnection = con;

		// Refreshed after all editor state is recorded so the new enter background and input type
		// take effect.
		currentKeyboard.refresh();
		ensureSpeechRecognizer();
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		AmharicInputMethodService s = this;

		// Touches on other views skip straight to the long-press cleanup and are still consumed.
		if (v instanceof Button || v instanceof ImageButton) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);

					// Haptic feedback is given only from API 27; sound effect 0 is the standard
					// click.
					if (Build.VERSION.SDK_INT >= 27)
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					v.playSoundEffect(0);
					// The switcher key changes input method directly from API 28 and then rebuilds
					// the recognizer; on older versions it opens the system picker, and any
					// failure is swallowed.
					if (v.getId() == R.id.key_language_switcher) {
						if (Build.VERSION.SDK_INT >= 28) {
							InputMethodSwitcher.switchInputMethod(this);
							ensureSpeechRecognizer();
						} else {
							try {
								InputMethodManager imeManager = (InputMethodManager)
								 s.getSystemService
								 (Context.INPUT_METHOD_SERVICE);
								if (imeManager != null)
									imeManager.showInputMethodPicker();
							} catch (Exception e) {}
						}
					} else {
						if (v.getId() == R.id.key_dictate) {
							SpeechRecognizer speechRecognizer = s.speechRecognizer;
							if (speechRecognizer != null)
								speechRecognizer.startListening(s.speechIntent);
						} else {
							// Only a press that pressKey accepts is tracked for a long press.
							if (currentKeyboard.pressKey(v, false)) {
								pressedView = v;
								longPressRunnable = new LongPressRunnable(this, v);
								Language.handler.post(longPressRunnable);
							}
						}
					}
					break;
				// Touch coordinates are relative to the key, so its left and top are added to
				// compare them with its bounds in the parent; for a key spanning 100 to 180, x =
				// 90 gives 190, which is outside, so pressedView is cleared.
				case MotionEvent.ACTION_MOVE:

					// Forget the pressed key once the finger leaves it
					if (pressedView != null &&
					    !(new Rect(pressedView.getLeft(), pressedView.getTop(),
					               pressedView.getRight(), pressedView.getBottom())).
					    contains(pressedView.getLeft() + (int)event.getX(),
					             pressedView.getTop() + (int)event.getY()))
						pressedView = null;
					break;
				case MotionEvent.ACTION_UP:
					if (Build.VERSION.SDK_INT >= 27)
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY_RELEASE);
					v.performClick();
					v.setPressed(false);
					break;

				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					break;
			}
		}
		// While the tracked key is still pressed, the long-press runnable is kept; after ACTION_UP
		// or ACTION_CANCEL unpresses the key, or a move clears it, the runnable is removed.
		if (pressedView != null) {
			if (pressedView.isPressed())
				return true;
		}
		if (longPressRunnable != null) {
			Language.handler.removeCallbacks(longPressRunnable);
			longPressRunnable = null;
		}
		return true;
	}

	public final void applySubtype(InputMethodSubtype subtype) {
		Resources resources = this.getResources();

		// A subtype without a locale extra is treated as "am", and one without a layout extra as
		// "am_hbn".
		String locale = subtype.getExtraValueOf("locale");

		if (locale == null)
			locale = "am";

		Language language = (Language)keyboardsByLocale.get(locale);

		if (language == null) {
			String punctuation;

			int r_id = 0;
			// "am" loads the Amharic suggestion list and its own punctuation set; every other
			// locale uses the English list and ASCII punctuation.
			if (locale.equals("am")) {
				r_id = R.xml.suggestions_am;
				punctuation = "\u1362\u1363\u1364\u1366\u1365\u00bb?!\u00a1\u1368";
			} else {
				r_id = R.xml.suggestions_en;
				punctuation = ";,.?!";
			}
			language = new Language();

			language.keyboards = new HashMap();

			language.locale = locale;
			language.punctuation = punctuation;
			language.sentenceEnds = ".?!";

			AmharicInputMethodService s = this;

			LanguageSettings settings = new LanguageSettings();
			settings.disableSuggestion = false;
			settings.useSpaceToSelectFirstSuggestion = true;
			settings.disableAddingSpaceAfterSelection = false;
			settings.disableCapitalization = false;
			settings.disableRemovingSpaceBeforePunctuation = false;
			settings.disableAddingSpaceAfterPunctuation = false;
			settings.reserved = false;

			language.settings = settings;

			SharedPreferences preferences = s.preferences;
			// Suggestions default to off only for "en", before stored preferences are applied.
			language.settings.disableSuggestion = locale.equals("en");

			Dictionaries dictionaries = new Dictionaries(1);
			language.dictionaries = dictionaries;

			language.keyboards = new HashMap();

			// The "en" locale reads preference keys ending in "_en", such as
			// "disable_capitalization_en"; all other locales share the unsuffixed keys.
			String suffix = locale.equals("en") ? "_en" : "";
			settings.load(preferences, "disable_suggestion" + suffix);
			settings.load(preferences, "use_space_to_select_first_suggestion" + suffix);
			settings.load(preferences, "disable_adding_space_after_selection" + suffix);
			settings.load(preferences, "disable_capitalization" + suffix);
			settings.load(preferences, "disable_removing_space_before_punctuation" + suffix);
			settings.load(preferences, "disable_adding_space_after_punctuation" + suffix);

			// Each dictionary is created empty and filled later by a ResourceLoader posted to the
			// main handler, so lookups made before it runs see no entries.
			Dictionary dictionary = (Dictionary)language.dictionaries.normalKeys;
			if (dictionary == null) {
				dictionary = new Dictionary();
				language.dictionaries.normalKeys = dictionary;
				ResourceLoader loader = new ResourceLoader(resources, R.xml.normal_keys_bn, dictionary, 3);
				Language.handler.post(loader);
			}

			dictionary = (Dictionary)language.dictionaries.shiftKeys;
			if (dictionary == null) {
				dictionary = new Dictionary();
				language.dictionaries.shiftKeys = dictionary;
				ResourceLoader loader = new ResourceLoader(resources, R.xml.shift_keys_bn, dictionary, 3);
				Language.handler.post(loader);
			}

			dictionary = (Dictionary)language.dictionaries.words;
			if (dictionary == null) {
				dictionary = new Dictionary();
				language.dictionaries.words = dictionary;
				// Copied from settings after the preferences have been read, so a stored choice
				// overrides the locale default.
				dictionary.disabled = settings.disableSuggestion;
				ResourceLoader loader = new ResourceLoader(resources, r_id, dictionary, 3);
				Language.handler.post(loader);
			}

			// Suggestions are drawn from the word list.
			language.dictionaries.active = (Dictionary)language.dictionaries.words;

			keyboardsByLocale.put(locale, language);
		}

		String layout = subtype.getExtraValueOf("layout");
		if (layout == null)
			layout = "am_hbn";

		// Keyboards are cached per layout within each Language, so switching back to a layout
		// reuses its loaded keys through setKeys.
		Keyboard keyboard = (Keyboard)language.keyboards.get(layout);

		if (keyboard == null) {
			int r_id = 0;
			// Only "am_phonetic" gets a PhoneticKeyboard; "am_hbn" and "am_ordered" get a plain
			// Keyboard with their own keys, and any unknown layout name falls back to the English
			// keys.
			switch (layout) {
				case "am_hbn":
					keyboard = null;
					r_id = R.xml.amharic_hbn_keys;
					break;
				case "am_ordered":
					keyboard = null;
					r_id = R.xml.amharic_ordered_keys;
					break;
				case "am_phonetic":
					keyboard = new PhoneticKeyboard(language, keyboardViews);
					r_id = R.xml.amharic_phonetic_keys;
					break;
				default:
					keyboard = null;
					r_id = R.xml.en_keys;
					break;
			}

			if (keyboard == null)
				keyboard = new Keyboard(language, keyboardViews);

			// The keys are loaded later on the main handler
			ResourceLoader loader = new ResourceLoader(keyboard, resources, r_id);
			Language.handler.post(loader);
			// Cached immediately, before its keys have loaded.
			language.keyboards.put(layout, keyboard);
		} else
			keyboardViews.setKeys(keyboard.keys);

		// Every subtype change resets modifiers, drops any pending key and returns to the normal
		// key layer.
		keyboardViews.shiftReleased = false;
		keyboardViews.altReleased = false;
		keyboardViews.pendingKey = null;
		keyboardViews.keyMode = 1;
		keyboardViews.currentKeys = keyboardViews.normalKeys;
		this.currentKeyboard = keyboard;
	}

	public final void ensureSpeechRecognizer() {
		// Without record permission, the old recognizer and intent are kept as they are.
		if (RecordPermission.check(this) == PackageManager.PERMISSION_GRANTED) {
			// The previous recognizer is destroyed before a new one replaces it.
			if (speechRecognizer != null)
				speechRecognizer.destroy();
			speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

			speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

			// The language extra is the current Language's locale string, such as "am", so
			// currentKeyboard must already be set.
			speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
			                      this.currentKeyboard.language.locale);

			speechRecognizer.setRecognitionListener(this);
		}
	}
}
