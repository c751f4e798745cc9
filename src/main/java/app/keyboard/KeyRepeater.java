/*
 * Repeats a held key's action on the main-thread handler. It acts on the first tick, stays silent
 * for ticks 2 to 10, then acts with a click on ticks 11 to 20, rescheduling itself every 50 ms and
 * stopping after tick 20.
 */
package app.keyboard;

import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;

import com.garnoza.amharic.R;

public class KeyRepeater implements Runnable {
	public final KeyboardBase controller;
	public int tickCount;
	public final View view;

	@Override
	public void run() {
		if (++tickCount == 1 || tickCount > 10) {
			if (tickCount > 1) view.playSoundEffect(SoundEffectConstants.CLICK);
			switch (view.getId()) {
			case R.id.Backspace:
				controller.deleteBeforeCursor();
				break;
			case R.id.Enter:
				controller.sendEnter();
				break;
			case R.id.ScrollDown:
				controller.emojiBase += 9;
				controller.updateEmojiLabels();
				break;
			case R.id.ScrollUp:
				// Scrolling up clamps emojiBase at 0; scrolling down has no upper bound.
				if ((controller.emojiBase -= 9) < 0) controller.emojiBase = 0;
				controller.updateEmojiLabels();
				break;
			default:
				if (view instanceof Button) {
					controller.commitKey(((Button)view).getText());
				}
			}
		}
		if (tickCount < 20) controller.handler.postDelayed(this, 50);
	}

	public KeyRepeater(KeyboardBase controller, View view) {
		this.controller = controller;
		this.view = view;
		tickCount = 0;
	}
}
