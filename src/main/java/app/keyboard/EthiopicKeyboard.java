/*
 * Rebuilds the text just before the cursor after each keystroke in variant 2, outside emoji mode
 * and unshifted, merging a vowel character into the preceding syllable. In any other state it
 * returns false, so commitKey commits the keystroke itself.
 */
package app.keyboard;

public class EthiopicKeyboard extends KeyboardBase {
	public final static int diacriticCodes [] = {0x12A5, 0x12A1, 0x12A2, 0x12A0, 0x12A4, -1, 0x12A6, 0x12A7};
	public final static int excludedCodes [] = { 
		0x1249, 0x124E, 0x124F, 0x1257, 0x1259, 0x125E, 0x125F, 0x1289, 0x128E, 0x128F, 0x12B1, 0x12B6, 0x12B7, 0x12BF, 
		0x12C1, 0x12C6, 0x12C7, 0x12D7, 0x1311, 0x1316, 0x1317 };

	@Override
	public boolean composeText(CharSequence s)
	{
		if (variant == 2 && mode != Mode.EMOJI && !shifted) {
			int i, ch, ch2, di, combined;
			inputConnection.commitText(s, 1);
			// At most two chars are read back, deleted and recommitted as rebuilt text, so a merge
			// only ever reaches the char typed just before.
			CharSequence cs = inputConnection.getTextBeforeCursor(2, 0);
			if (cs != null) {
				inputConnection.deleteSurroundingText(cs.length(), 0);
				CharSequence result;
				if (cs.length() == 0) {
					result = "";
				} else {
					StringBuilder text;
					ch2 = cs.charAt(0);
					text = new StringBuilder();
					text.append((char)ch2);
					for (i = 1; i < cs.length(); i++) {
						ch = cs.charAt(i);
						di = indexOf(diacriticCodes, ch);
						// Merge the vowel character into the preceding Ethiopic syllable, unless the result is excluded
						if (0x1200 < ch2 && ch2 < 0x1356 && (ch2 & 7) == 5 && di != -1) {
							// The vowel's index in diacriticCodes becomes the offset: 0x1205
							// followed by the char at index 3 gives 0x1203. The -1 entry matches
							// no char, so offset 5 never comes from here.
							combined = ch2 - 5 + di;
							if (indexOf(excludedCodes, combined) < 0) {
								text.deleteCharAt(text.length()-1);
								text.append((char)combined);
								ch2 = combined;
								continue;
							}
						}
						if (ch2 == '\'' && di != -1)
							text.deleteCharAt(text.length()-1);
						text.append((char)ch);
						ch2 = ch;
					}
					result = text;
				}
				inputConnection.commitText(result, 1);
			}
			return true;
		}
		return false;
	}

}
