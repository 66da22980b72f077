package es.cylatro.android.lib.accessibility.text;

/**
 * Word, sentence and paragraph boundaries of a text, for cursor navigation and reading.
 * <p>
 * Positions are cursor positions (0 to length). A word is a run of letters or digits. A sentence
 * ends after '.', '!' or '?' followed by white space, or at a line break; it starts at its first
 * character that is not white space. Paragraphs are separated by line breaks; a paragraph starts
 * at the first character of a non-empty line. A null text is handled as an empty one.
 */
public class TextReaderController {
	private static final int WORD = 0;
	private static final int SENTENCE = 1;
	private static final int PARAGRAPH = 2;

	/**
	 * Start of the word at the position: the word containing the character at pos or, when that
	 * is not part of a word, the word that ends just before pos.
	 * @param text the text
	 * @param pos the cursor position
	 * @return the start of the word, or -1 if there is no word at pos
	 */
	public static int findCurWordPos(String text, int pos) {
		if (text == null) {
			return -1;
		}
		pos = clamp(text, pos);
		int i;
		if (pos < text.length() && isWordChar(text.charAt(pos))) {
			i = pos;
		} else if (pos > 0 && isWordChar(text.charAt(pos - 1))) {
			i = pos - 1;
		} else {
			return -1;
		}
		while (i > 0 && isWordChar(text.charAt(i - 1))) {
			i--;
		}
		return i;
	}

	/**
	 * Start of the first word that starts after the position.
	 * @param text the text
	 * @param pos the cursor position
	 * @return the start of the next word, or the text length if there is none
	 */
	public static int findNextWordPos(String text, int pos) {
		return findNextStart(text, pos, WORD);
	}

	/**
	 * Start of the last word that starts before the position (the start of the current word when
	 * pos is inside it).
	 * @param text the text
	 * @param pos the cursor position
	 * @return the start of the previous word, or -1 if there is none
	 */
	public static int findPrevWordPos(String text, int pos) {
		return findPrevStart(text, pos, WORD);
	}

	/**
	 * Start of the sentence that contains the position.
	 * @param text the text
	 * @param pos the cursor position
	 * @return the start of the sentence, or -1 if no sentence starts at or before pos
	 */
	public static int findCurSentencePos(String text, int pos) {
		return findCurStart(text, pos, SENTENCE);
	}

	/**
	 * Start of the first sentence that starts after the position.
	 * @param text the text
	 * @param pos the cursor position
	 * @return the start of the next sentence, or the text length if there is none
	 */
	public static int findNextSentencePos(String text, int pos) {
		return findNextStart(text, pos, SENTENCE);
	}

	/**
	 * Start of the last sentence that starts before the position.
	 * @param text the text
	 * @param pos the cursor position
	 * @return the start of the previous sentence, or -1 if there is none
	 */
	public static int findPrevSentencePos(String text, int pos) {
		return findPrevStart(text, pos, SENTENCE);
	}

	/**
	 * Start of the paragraph that contains the position.
	 * @param text the text
	 * @param pos the cursor position
	 * @return the start of the paragraph, or -1 if no paragraph starts at or before pos
	 */
	public static int findCurParagraphPos(String text, int pos) {
		return findCurStart(text, pos, PARAGRAPH);
	}

	/**
	 * Start of the first paragraph that starts after the position.
	 * @param text the text
	 * @param pos the cursor position
	 * @return the start of the next paragraph, or the text length if there is none
	 */
	public static int findNextParagraphPos(String text, int pos) {
		return findNextStart(text, pos, PARAGRAPH);
	}

	/**
	 * Start of the last paragraph that starts before the position.
	 * @param text the text
	 * @param pos the cursor position
	 * @return the start of the previous paragraph, or -1 if there is none
	 */
	public static int findPrevParagraphPos(String text, int pos) {
		return findPrevStart(text, pos, PARAGRAPH);
	}

	/**
	 * The word at the position, as found by {@link #findCurWordPos(String, int)}.
	 * @param text the text
	 * @param pos the cursor position
	 * @return the word, or null if there is none
	 */
	public static String getCurWord(String text, int pos) {
		int start = findCurWordPos(text, pos);
		if (start == -1) {
			return null;
		}
		int end = start;
		while (end < text.length() && isWordChar(text.charAt(end))) {
			end++;
		}
		return text.substring(start, end);
	}

	/**
	 * The sentence that contains the position, without the white space that follows it.
	 * @param text the text
	 * @param pos the cursor position
	 * @return the sentence, or null if there is none
	 */
	public static String getCurSentence(String text, int pos) {
		int start = findCurSentencePos(text, pos);
		if (start == -1) {
			return null;
		}
		return text.substring(start, findNextStart(text, start, SENTENCE)).trim();
	}

	/**
	 * The paragraph that contains the position, without its line break.
	 * @param text the text
	 * @param pos the cursor position
	 * @return the paragraph, or null if there is none
	 */
	public static String getCurParagraph(String text, int pos) {
		int start = findCurStart(text, pos, PARAGRAPH);
		if (start == -1) {
			return null;
		}
		int end = text.indexOf('\n', start);
		return text.substring(start, (end == -1) ? text.length() : end);
	}

	private static int findCurStart(String text, int pos, int unit) {
		if (text == null) {
			return -1;
		}
		for (int i = Math.min(clamp(text, pos), text.length() - 1); i >= 0; i--) {
			if (isStart(text, i, unit)) {
				return i;
			}
		}
		return -1;
	}

	private static int findNextStart(String text, int pos, int unit) {
		if (text == null) {
			return 0;
		}
		for (int i = Math.max(clamp(text, pos) + 1, 0); i < text.length(); i++) {
			if (isStart(text, i, unit)) {
				return i;
			}
		}
		return text.length();
	}

	private static int findPrevStart(String text, int pos, int unit) {
		if (text == null) {
			return -1;
		}
		for (int i = clamp(text, pos) - 1; i >= 0; i--) {
			if (isStart(text, i, unit)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Whether a word, sentence or paragraph starts at index i.
	 */
	private static boolean isStart(String text, int i, int unit) {
		char c = text.charAt(i);
		switch (unit) {
		case WORD:
			return isWordChar(c) && (i == 0 || !isWordChar(text.charAt(i - 1)));
		case PARAGRAPH:
			return c != '\n' && (i == 0 || text.charAt(i - 1) == '\n');
		default:
			if (Character.isWhitespace(c)) {
				return false;
			}
			// Goes back over the white space before i: a sentence starts here at the beginning of
			// the text, after a line break, or after a terminator followed by white space.
			int j = i - 1;
			while (j >= 0 && Character.isWhitespace(text.charAt(j))) {
				if (text.charAt(j) == '\n') {
					return true;
				}
				j--;
			}
			return j < 0 || (j < i - 1 && isTerminator(text.charAt(j)));
		}
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c);
	}

	private static boolean isTerminator(char c) {
		return c == '.' || c == '!' || c == '?';
	}

	private static int clamp(String text, int pos) {
		return Math.max(0, Math.min(pos, text.length()));
	}
}
