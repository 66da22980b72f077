package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleCommon;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;
import es.cylatro.android.lib.accessibility.text.TextReaderController;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

/**
 * Accessible {@link EditText} class. Developers should use this class to make
 * accessible the {@link EditText} controls in their applications
 * instead of {@link EditText}
 * 
 */
public class AccessibleEditView extends EditText implements
		AccessibleView,
		AccessibleReviewCursorElement,
		SpeechClientListener,
		AccessibleNavigationView
{
	
	/**
	 * Quick menu command ids. Braille commands reuse some of them through
	 * onHandleQuickMenuOptionSelected.
	 */
	private static final int COMMAND_EDIT_SELECTALL = 20001;
	private static final int COMMAND_EDIT_COPY = 20002;
	private static final int COMMAND_EDIT_CUT = 20003;
	private static final int COMMAND_EDIT_PASTE = 20004;

	private static final int COMMAND_NAVI_TOP = 20005;
	private static final int COMMAND_NAVI_CHARACTERS = 20006;
	private static final int COMMAND_NAVI_WORD = 20007;
	private static final int COMMAND_NAVI_SENTENCES = 20008;
	private static final int COMMAND_NAVI_BOTTOM = 20009;
	
	private static final int COMMAND_READ_FROMTOP = 20010;
	private static final int COMMAND_READ_FROMCURRENTPOSITION = 20011;
	private static final int COMMAND_READ_CURRENTWORD = 20012;
	
	/**
	 * Enum used to define the keyboard echo mode we can configure in preferences
	 */
	public enum KeyboardEcho
	{
		/** No echo when entering text (so do not speak anything) */
		eNone,
		/** Speak letters when entering text */
		eCharacters,
		/** Speak whole words when entering text */
		eWords,
		/** Speak letters and words when entering text */
		eCharactersAndWords,
	};
	
	/** If set to true, then the keyboard echo used is that reported by {@link #customKeyboardEcho} */
	private boolean customKeyboardEchoSet = false;
	/** This is the custom keyboard echo mode set by application */
	private KeyboardEcho customKeyboardEcho;

	/**
	 * Enum with secrecy modes 
	 */
	public enum SecretMode
	{
		/** When entering a character in a password edit box, speak an asterisk */
		eSayStar,
		/** When entering a character in a password edit box, speak the character */
		eSpeakCharacters,
		/** When entering a character in a password edit box, nothing is spoken */
		eSilent,
	};
	

	/** Previous line spoken */
	private int reviewPreviousLine;
	
	/** Keeps old text in memory in order to find deleted text */
	private String oldText;
	
	/** If set to true, the lase key pressed was the delete character */
	private boolean characterDeleted;
	
	/** Speech client used to speak */
	private SpeechClient speaker;
	
	/**
	 * Enum with navigation modes. These navigation modes defines the level of navigation inside the text
	 */
	public enum eNavigationType
	{
		NAVIGATION_CHARACTERS, /** Move character to character */
		NAVIGATION_WORDS, /** Move word to word */
		NAVIGATION_SENTENCES, /** Move sentence to sentence */
		NAVIGATION_PARAGRAPHS /** Move paragraph to paragraph */
	};
	/** Current navigation mode */
	private eNavigationType navigationType;
	
	/** Used for continuous reading */
	private String speakSynchId;
	
	/** Application context */
	private Context context;

	/** Preferences to read */
	private SharedPreferences preferences;
	
	/** If set to true, navigation is allowed. If set to false, only edit is possible */
	private boolean navigationAllowed;
	
	/** If set, contains a prompt that precedes the EditText */
	private String prompt;
	
	/** Accessibility sound manager */
	private SoundManager soundManager;
	
	/** If set to true, then this control supports text insertion via Input Method. */
	private boolean supportsInsertText;
	
	private boolean bOnKeyDown;
	
	/** Current text has changed */
	private boolean textChanged;
	
	/** The text change has appeared for text that starts at this position */
	private int textChangedStart;
	
	/** The number of characters that were removed starting from textChangedStart when the text was different */
	private int textChangedBefore;
	
	/** The number of characters inserted starting from textChangedStart */
	private int textChangedAfter;

	/** Used internally to know which listener is associated to the input control */
	private TextView.OnEditorActionListener actionListener = null;
	
	/** Allows to manage text input via {@link AccessibilityInputManager} */
	private AccessibilityInputManager inputManager;
	
	/** If set to true, then when activating focus then focus moves to top */
	private boolean bAutoMoveToTop;

	/** If set to true, then pressing ENTER key executes ENTER action, and does not activate Keyboard */
	private boolean bMustJumpOnEnter;
	
	/** Used to interact with Braille display */
	private BrailleClient brailleClient;
	
	public AccessibleEditView( Context context, AttributeSet attrs ){
		super( context, attrs );
		
		prompt = null;
		this.context = context;
		this.preferences = null;
    	this.speaker = null;
    	this.reviewPreviousLine = -1;
    	this.navigationType = eNavigationType.NAVIGATION_CHARACTERS;
    	this.oldText = null;
    	this.characterDeleted = false;
    	this.speakSynchId = null;
    	this.preferences = null;
    	this.navigationAllowed = true;
    	this.prompt = null;
    	this.soundManager = null;
    	this.supportsInsertText = true;
    	this.bOnKeyDown = false;
    	this.textChanged = false;
    	this.textChangedStart = 0;
    	this.textChangedBefore = 0;
    	this.textChangedAfter = 0;
    	this.actionListener = null;
    	this.inputManager = null;
    	this.bAutoMoveToTop = true;
    	this.bMustJumpOnEnter = false;
    	this.brailleClient = null;
		
    	// The watcher's callbacks are empty. Edit tracking happens in the onTextChanged override.
    	this.addTextChangedListener( new EditTextWatcher() );
	}
	
	/**
	 * Set shared preferences 
	 * @param preferences	The shared preferences instance 
	 */
	public void setSharedPreferences(SharedPreferences preferences)
	{
		this.preferences = preferences;
	}
	
	/**
	 * Set the sound manager 
	 * @param sm	The sound manager instance 
	 */
	public void setSoundManager(SoundManager sm)
	{
		this.soundManager = sm;
	}
	
	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		// When that system accessibility touch mode is active, nothing is spoken, and the
		// navigation type is not reset when focus is lost.
		if( !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive( context ) ){
			// Direction FOCUS_NO_SPEAK is what this class passes to requestFocus from its review-cursor
			// callbacks. Those callers speak the control themselves, so speaking here as well
			// would repeat it.
			if( focused && direction != AccessibleView.FOCUS_NO_SPEAK) {
				if( speaker != null )
				{
					if( direction == View.FOCUS_DOWN || direction == View.FOCUS_LEFT || direction == View.FOCUS_UP || direction == View.FOCUS_RIGHT ) {
						speaker.stop( 20 );
					}
					else {
						speaker.stop( 10 );
					}
					speak( 10 );
				}
			} else if( !focused ) {
				// Losing focus always returns navigation to characters, without any spoken notice.
				setNavigationType( eNavigationType.NAVIGATION_CHARACTERS, false );
			}
		}
	}
	
	/**
	 * This method is called to speak the content of the edit control (i.e. text). The speech is done by means of a {@link SpeechClient} object that must be set using {@link #setSpeechClient(SpeechClient)}
	 * @param queingOptions	The priority used to speak.
	 */
	@Override
	public void speak( int queingOptions )
	{
		if( speaker != null )
		{
			boolean bSingleLine = isSingleLineInput();
			
			String content = getText().toString();
			int selStart = getSelectionStart();
			int selEnd = getSelectionEnd();

			if( prompt != null )
			{
				speaker.speak( queingOptions, prompt);
			}
			else
			{
				CharSequence hint = getHint();
				if( hint != null && hint.length() > 0 ) {
					speaker.speak(queingOptions, hint.toString());
				}
			}
			
			if( isPasswordField() ) {
				speaker.speak(queingOptions, this.context.getString(R.string.access_passwordedit_name));
			}
			else {
				speaker.speak(queingOptions, this.context.getString(R.string.access_edit_name));
			}
			
			// Set Braille first line
			if( brailleClient != null ) {
				int controlState = 0;
				if( !isEnabled() ) {
					controlState = BrailleCommon.STATE_DISABLED;
				}
				
				// The role goes first, and brailleOutLine then appends the prompt and the current
				// line and renders them together.
				brailleClient.setBrailleStartPosition( BrailleCommon.OUTPOS_START );
				brailleClient.appendRole( null, BrailleCommon.ROLE_EditBox, -1, -1, controlState, -1, -1, -1, -1 );
			}
			
			// Unless the secret mode speaks characters, a password field never has its full
			// content spoken. Only the character at the cursor goes through speakChar, which says
			// "*" or nothing.
			if( isPasswordField() && getSecretMode() != SecretMode.eSpeakCharacters ) {
				speakCurrentCharacter(queingOptions, 0);
				// Show line
				brailleOutLine(-1, true);
			}
			else
			{
				if( bSingleLine ) {
					if( selStart != selEnd )
					{
						speaker.speak( queingOptions, this.context.getString( R.string.access_edit_selection) );
						speaker.speak( queingOptions, content.substring( Math.min( selStart, selEnd ), Math.max( selStart, selEnd ) ) );
					}
					else
					{
						speaker.speak( queingOptions, content );
					}
					
					// Show Braille line
					brailleOutLine( -1, true );
				}
				else
				{
					class MultiLineSpeaker implements Runnable
					{
						private int priority = 0;
						private boolean moveTop = false;
						
						MultiLineSpeaker( int priority, boolean moveTop ) {
							this.priority = priority;
							this.moveTop = moveTop;
						}
						
						@Override
						public void run()
						{
							int nLines = getLineCount();
							String content = getText().toString();
							if( content == null ) {
								return;
							}
							
							if( nLines > 0 && content.length() > 0 ) {
								// The count and the resource word are joined with no separator,
								// e.g. 3 lines gives "3" followed by access_edit_lines, and 1 line
								// uses access_edit_line.
								speaker.speak( priority, ( "" + nLines ) + ( nLines > 1 ? context.getString( R.string.access_edit_lines ) : context.getString( R.string.access_edit_line ) ) );
								if( moveTop ) {
									moveToTop();
								}
								speakCurrentLine( priority );
							}
							
							// Show Braille line
							brailleOutLine( -1, true );
						}
					}
					
					MultiLineSpeaker r = null;
					// Layout not ready yet: speak once lines are available
					if( content.length() > 0 && getLineCount() == 0  ){
						r = new MultiLineSpeaker( queingOptions, bAutoMoveToTop );
						postDelayed( r, 100 );
					}
					else {
						r = new MultiLineSpeaker( queingOptions, false );
						r.run();
					}
				}
			}
			
			// Baseline for detecting which character the next DEL removes.
			oldText = content;
		}
	}
	
	private void speakChar( int priority, char ch, SpeechClient.Properties speechProperties )
	{
		if( speaker != null )
		{
			if( isPasswordField() )
			{
				SecretMode secretMode = getSecretMode();
				// In silent mode nothing is spoken for password fields.
				if( secretMode == SecretMode.eSpeakCharacters ) {
					speaker.speak( priority, "" + ch, speechProperties );
				}
				else if( secretMode == SecretMode.eSayStar ) {
					speaker.speak( priority, "*", speechProperties );
				}
			}
			else
			{
				speaker.speak( priority, "" + ch, speechProperties );
			}
		}

		Log.i( "EDIT", "speakChar" );
	}
	
	/**
	 * Speaks the character placed at selection end position + iOffset ( this method does not stop the speech synthesis )
	 * @param priority 		The priority voice
	 * @param iOffset		An offset from the current position
	 */
	public void speakCurrentCharacter( int priority, int iOffset ) 
	{
		if( speaker != null )
		{
			int curPos = getSelectionEnd() + iOffset;
			String content = getText().toString();
			
			// Nothing is spoken when the target position is before the start or at or past the
			// end, so at the end of the text this is silent.
			if( content != null && curPos >= 0 && curPos < content.length() ) {
				speakChar( priority, content.charAt( curPos ), null );
			}
		}
	}
	
	/**
	 * Speaks the word placed at selection end position ( this method does not stop the speach synthesis )
	 * @param priority 		The priority for the voice
	 */
	public void speakCurrentWord( int priority )
	{
		if( speaker != null )
		{
			SecretMode secretMode = getSecretMode();
			if( isPasswordField() && secretMode != SecretMode.eSpeakCharacters ) {
				if( secretMode == SecretMode.eSayStar ) {
					speaker.speak( priority, "*" );
				}
			}
			else {
				int curPos = getSelectionEnd();
				String content = getText().toString();
				int pos = TextReaderController.findCurWordPos( content, curPos );
				if( pos != -1 ) {
					speaker.speak( priority, TextReaderController.getCurWord( content, pos ) );
				}
			}
		}
	}
	
	/**
	 * Speaks the sentence placed at selection end position ( this method does not stop the speach synthesis )
	 * @param priority 			The speech voice
	 */
	public void speakCurrentSentence( int priority )
	{
		if( speaker != null )
		{
			SecretMode secretMode = getSecretMode();
			if( isPasswordField() && secretMode != SecretMode.eSpeakCharacters ) {
				if( secretMode == SecretMode.eSayStar ) {
					speaker.speak( priority, "*" );
				}
			}
			else {
				int curPos = getSelectionEnd();
				String content = getText().toString();
				int pos = TextReaderController.findCurSentencePos( content, curPos );
				if( pos != -1 ) {
					speaker.speak( priority, TextReaderController.getCurSentence( content, pos ) );
				}
			}
		}
	}
	
	/**
	 * Speaks the paragraph placed at selection end position ( this method does not stop the speach synthesis )
	 * @param priority 			The speech voice
	 */
	public void speakCurrentParagraph( int priority )
	{
		if( speaker != null )
		{
			SecretMode secretMode = getSecretMode();
			if( isPasswordField() && secretMode != SecretMode.eSpeakCharacters ) {
				if( secretMode == SecretMode.eSayStar ) {
					speaker.speak( priority, "*" );
				}
			}
			else {
				int curPos = getSelectionEnd();
				String content = getText().toString();
				int pos = TextReaderController.findCurParagraphPos( content, curPos );
				if( pos != -1 ) {
					speaker.speak( priority, TextReaderController.getCurParagraph( content, pos ) );
				}
			}
		}
	}
	
	/**
	 * Moves cursor to the previous character
	 * @return		Returns true if movement is possible and false if cursor is at beginning or no text in the box
	 */
	public boolean moveToPrevCharacter()
	{
		boolean res = false;
		int curPos = getSelectionEnd();
		String content = getText().toString();
		if( content != null && content.length() != 0 && curPos != 0 ) {
			setSelection( curPos - 1 );
			res = true;
		}
		return res;
	}

	/**
	 * Moves cursor to the previous word
	 * @return		Returns true if movement is possible and false if cursor is at beginning or no text in the box
	 */
	public boolean moveToPrevWord()
	{
		boolean res = false;
		int curPos = getSelectionEnd();
		String content = getText().toString();
		if( content != null && content.length() != 0 && curPos != 0 ) {
			int pos = TextReaderController.findPrevWordPos( content, curPos );
			if( pos != -1 ) {
				setSelection( pos );
				res = true;
			}
		}
		
		return res;
	}
	
	/**
	 * Moves cursor to the previous sentence
	 * @return		Returns true if movement is possible and false if cursor is at beginning or no text in the box
	 */
	public boolean moveToPrevSentence()
	{
		boolean res = false;
		int curPos = getSelectionEnd();
		String content = getText().toString();
		if( content != null && content.length() != 0 && curPos != 0 ) {
			int pos = TextReaderController.findPrevSentencePos( content, curPos );
			if( pos != -1 ) {
				setSelection( pos );
				res = true;
			}
		}
		
		return res;
	}

	/**
	 * Moves cursor to the previous paragraph
	 * @return		Returns true if movement is possible and false if cursor is at beginning or no text in the box
	 */
	public boolean moveToPrevParagraph()
	{
		boolean res = false;
		int curPos = getSelectionEnd();
		String content = getText().toString();
		if( content != null && content.length() != 0 && curPos != 0 ) {
			int pos = TextReaderController.findPrevParagraphPos( content, curPos );
			if( pos != -1 ) {
				setSelection( pos );
				res = true;
			}
		}
		
		return res;
	}
	
	/**
	 * Moves cursor to the next character
	 * @return		Returns true if movement is possible or false if there are no more characters
	 */
	public boolean moveToNextCharacter()
	{
		boolean res = false;
		int curPos = getSelectionEnd();
		String content = getText().toString();
		
		Log.i( "EDIT", "curPos: " + curPos + " " + content.length() );
		
		// At the end, or on empty text, the cursor is clamped to the text length and false is
		// returned.
		if( content != null && content.length() != 0 && curPos < content.length() ) {
			setSelection( curPos + 1 );
			res = true;
		} else {
			setSelection( content.length() );
		}
		
		return res;
	}

	/**
	 * Moves cursor to the next word
	 * @return		Returns true if movement is possible or false if there are no more words
	 */
	public boolean moveToNextWord()
	{
		boolean res = true;
		int curPos = getSelectionEnd();
		String content = getText().toString();
		
		int pos = TextReaderController.findNextWordPos( content, curPos );
		// A target at or past the end clamps the cursor to the text length and reports that no
		// further word exists.
		if( pos >= content.length() ) {
			setSelection( content.length() );
			res = false;
		} else if( pos > -1 ) {
			setSelection( pos );
		}
	
		return res;
	}
	
	/**
	 * Moves cursor to the next sentence
	 * @return		Returns true if movement is possible or false if there are no more sentences
	 */
	public boolean moveToNextSentence()
	{
		boolean res = true;
		int curPos = getSelectionEnd();
		String content = getText().toString();
		
		int pos = TextReaderController.findNextSentencePos( content, curPos );
		// A target at or past the end clamps the cursor to the text length and returns false.
		if( pos >= content.length() ) {
			setSelection( content.length() );
			res = false;
		} else {
			setSelection( pos );
		}
	
		return res;
	}

	/**
	 * Moves cursor to the next paragraph
	 * @return		Returns true if movement is possible or false if there are no more paragraphs
	 */
	public boolean moveToNextParagraph()
	{
		boolean res = true;
		int curPos = getSelectionEnd();
		String content = getText().toString();
		
		int pos = TextReaderController.findNextParagraphPos( content, curPos );
		if( pos >= content.length() ) {
			setSelection( content.length() );
			res = false;
		} else {
			setSelection( pos );
		}
	
		return res;
	}

	/**
	 * Moves cursor to the top 
	 */
	public boolean moveToTop(){
		setSelection( 0 );
		return true;
	}
	
	/**
	 * Moves cursor to the bottom
	 */
	public boolean moveToBottom(){
		setSelection( getText().length() );
		return true;
	}
	
	@Override
	public void setSelection(int position) {
		super.setSelection(position);
	}

	/**
	 * Set if it's desired to move selection to the top when focus is moved onto the edit
	 * @param bAutoMoveToTop: Use true to move to the top when focus is activated
	 */
	public void setAutoMoveToTop( boolean bAutoMoveToTop ){
		this.bAutoMoveToTop = bAutoMoveToTop;
	}
	
	/**
	 * Speaks the selected line ( this method does not stop the speech synthesis )
	 * @param priority			The voice priority
	 * @return					Returns true if line can be spoken, and false if there are no lines or the speech client is not set
	 */
	public boolean speakCurrentLine( int priority )
	{
		boolean res = false;
		if( speaker != null ) {
			int curPos = getSelectionEnd();
			int l = getLineFromPos( curPos );
			// The line number is announced only for a valid line and when the preference asks for
			// it. The method returns true whenever a speech client is set, even if the line is out
			// of range.
			if( l >= 0 && l < getLineCount() && preferences != null ) {
				if( preferences.getBoolean( "access_commonprefs_editingspeaklinenumber", false ) ) {
					speaker.speak( priority, this.context.getString( R.string.access_edit_line ) + " " + ( l + 1 ) );
				}
			}
			speaker.speak( priority, getLineText(l) );
			res = true;
		}
		
		return res;
	}

	/**
	 * Shows specified line in Braille mode
	 * @param line: Line to show. Use -1 in order to show current line
	 * @param bIncludePrompt: Specifies if the prompt and control type must be shown in case of displaying first line
	 */
	private void brailleOutLine( int line, boolean bIncludePrompt ) {
		if( brailleClient != null ) {
			appendBrailleLine( line, bIncludePrompt );
			brailleClient.render();
		}
	}
	
	/**
	 * Shows specified line in Braille mode
	 * @param line: Line to show. Use -1 in order to show current line
	 * @param bIncludeDescription: Specifies if the prompt must be shown in case of displaying first line
	 */
	private void appendBrailleLine(int line, boolean bIncludeDescription) {
		if( brailleClient != null ) {
			int selStart = getSelectionStart();
			int selEnd = getSelectionEnd();
			int txtLength = getText().length();
			
			String description = null;
			if( prompt != null ) {
				description = prompt;
			}
			else
			{
				CharSequence hint = getHint();
				if( hint != null && hint.length() > 0 ) {
					description = hint.toString();
				}
			}

			// The prompt or hint is shown only when asked for, and unless the Braille preference
			// turns prompts off. With no preferences it is shown.
			if( bIncludeDescription && description != null && ( preferences == null || preferences.getBoolean( "access_commonprefs_brailleshowprompts", true ) ) ) {
				brailleClient.add( description, 3, -1, -1, -1, -1 );
			}
	
			int pos = -1;
			if( line == -1 ) {
				int curPos = getSelectionEnd();
				pos = getLineFromPos( curPos );
			}
			else {
				pos = line;
			}
			String text = getLineText( pos );
			if( text != null ) {
				int curPosition = getSelectionEnd();
				int ls = getLineStart( pos );
				
				// Selection offsets become relative to the line start. If either offset falls
				// outside 0..txtLength, no selection is marked and -1, -1 is passed.
				selStart = Math.max( selStart - ls, 0 );
				selEnd = Math.min( selEnd - ls, text.length() );
				
				if( selStart < 0 || selStart > txtLength ) {
					selStart = -1;
					selEnd = -1;
				}
				else if( selEnd < 0 || selEnd > txtLength ) {
					selStart = -1;
					selEnd = -1;
				}
				
				// min and max keep the range ordered even when the selection was made backwards,
				// with start after end. The cursor is also passed relative to the line start.
				brailleClient.add( text, 1, -1, Math.min( selStart, selEnd ), Math.max( selStart, selEnd ), curPosition - ls );
			}
		}
	}
	
	/**
	 * Sets the navigation type to be used in the edit box
	 * @param navi							Navigation type to set: character-by-character, word-by-word, sentence-by-sentence
	 * @param notifyTypeByVoice				Set to true if you want to notify the new type by voice
	 */
	public void setNavigationType( eNavigationType navi, boolean notifyTypeByVoice )
	{
		this.navigationType = navi;

		if( notifyTypeByVoice && speaker != null )
		{
			switch( navi )
			{
			case NAVIGATION_CHARACTERS:
				speaker.speak( 20, this.context.getString( R.string.access_edit_navitoggle_characters ) );
				break;
			case NAVIGATION_WORDS:
				speaker.speak( 20, this.context.getString( R.string.access_edit_navitoggle_words ) );
				break;
			case NAVIGATION_SENTENCES:
				speaker.speak( 20, this.context.getString( R.string.access_edit_navitoggle_sentences ) );
				break;
			case NAVIGATION_PARAGRAPHS:
				speaker.speak( 20, this.context.getString( R.string.access_edit_navitoggle_paragraphs ) );
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Gets current navigation type used in the edit box
	 * @return	Navigation type: character-by-character, word-by-word, sentence-by-sentence
	 */
	eNavigationType getNavigationType()	{
		return this.navigationType;
	}
	
	@Override
	protected void onTextChanged(CharSequence text,	int start, int before, int after)
	{
		super.onTextChanged(text, start, before, after);
		
		textChanged = true;
		
		textChangedStart = start;
		textChangedBefore = before;
		textChangedAfter = after;
		
		if( hasFocus() )
		{
			// The echoed character is the last one inserted, at start + after - 1. Typing "b"
			// after "a" gives start 1, before 0, after 1, so position 1 ('b'). Replacing 3
			// characters with 1 at start 2 gives position 2. A pure deletion gives start - 1, but
			// characterDeleted blocks echo for deletions.
			int speakCharPos = start + before + ( ( after - before ) - 1 ); 
			if( !characterDeleted && text != null && speakCharPos >= 0 && speakCharPos < text.length() && speaker != null )
			{
				speaker.stop( 20 );
				
				KeyboardEcho keyboardEcho = getKeyboardEcho();
				char ch = text.charAt( speakCharPos );
				if( keyboardEcho == KeyboardEcho.eCharactersAndWords || keyboardEcho == KeyboardEcho.eCharacters ) {
					speakChar( 20, ch, null );
				}
				
				if( Character.isSpace( ch ) ) {
					if( !isPasswordField() || getSecretMode() == SecretMode.eSpeakCharacters ) {
						if( keyboardEcho == KeyboardEcho.eWords || keyboardEcho == KeyboardEcho.eCharactersAndWords ) {
							String word = TextReaderController.getCurWord( text.toString(), speakCharPos );
							if( word != null && word.length() > 0 ) {
								speaker.speak( 20, word );
							}
						}
					}
				}
			}
			
			brailleOutLine( -1, false );
		}
	}
	
	@Override
	protected void onSelectionChanged(int selStart, int selEnd)
	{
		super.onSelectionChanged(selStart, selEnd);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = true;

		Log.i( "EDIT", "onKeyDown: " + keyCode );
		// While the virtual keyboard is up, reaching the edge of the text in the key's direction
		// plays the limit sound instead of leaving the control, and the key is consumed.
		if( !canLeaveControl() && navigationAllowed && ( 
				( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && getSelectionStart() >= getText().length() ) ||
				( keyCode == KeyEvent.KEYCODE_DPAD_LEFT && getSelectionStart() == 0 ) ||
				( keyCode == KeyEvent.KEYCODE_DPAD_UP && getLineFromPos( getSelectionEnd() ) == 0 ) ||
				( keyCode == KeyEvent.KEYCODE_DPAD_DOWN && getLineFromPos( getSelectionEnd() ) >= getLineCount() - 1 )
			) )
		{
			notifyLimitReached();
		}
		else
		{
			// Recorded on every key that passes the boundary check. It suppresses echo in
			// onTextChanged and drives deleted-character speech here and in onKeyUp.
			characterDeleted = ( keyCode == KeyEvent.KEYCODE_DEL );
			
			if( ( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) && actionListener != null ) {
				// Consume this keypress; the action is run on key up
				;
			}
			else if( ( keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN ) || ( isEnabled() && navigationAllowed ) )
			{
				if( keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT )
				{
					// Cleared before the super call so that only an onTextChanged fired by this
					// key sets it again. That is how the code tells an editing key from a key that
					// only moves the cursor.
					textChanged = false;
					res = super.onKeyDown( keyCode, event );
					if( textChanged  )
					{
						textChanged = false;
		
						CharSequence text = getText();
						
						// Speak deleted character
						if( characterDeleted ) {
							if( mustSpeakDelChar() ) {
								if( speaker != null ) {
									speaker.stop( 20 );
								}
								Log.i( "EDIT", "Speaking deleted character" );
								// In oldText, the removed character sits at textChangedStart. With
								// "abc", the cursor at 3 and DEL, the change starts at 2 and the
								// character spoken is 'c'. This only works if oldText matched the
								// text before the key, which is why every path that edits the text
								// refreshes it.
								if( oldText != null && textChangedStart >= 0 && textChangedStart < oldText.length() ) {
									SpeechClient.Properties props = null;
									if( speaker != null ) {
										// The deleted character is spoken with the default
										// properties, but with the pitch overridden so it sounds
										// different from typed characters.
										props = speaker.getDefaultSpeechProps();
										props.pitch = 10;
									}
									speakChar( 20, oldText.charAt( textChangedStart ), props );
								}
							}
						}
						
						// Update old text buffer
						if( text != null ) {
							Log.w( "EDIT", "Text has changed" );
							// This becomes the new baseline, so the next deletion is compared with
							// the current text and not with an older one.
							oldText = text.toString();				
						}
					}
					else if( ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP ) && !isPasswordField() && !isSingleLineInput() ) {
						if( speaker != null ) {
							speaker.stop( 20 );
						}
						speakCurrentLine( 20 );
					}
					
					// Show Braille line
					brailleOutLine( -1, false );
				}
				else if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT && getSelectionEnd() == 0 &&
					( focusSearch( View.FOCUS_LEFT ) != null  || getNextFocusLeftId() != NO_ID ) )
				{
					res = super.onKeyDown( keyCode, event );
				}
				else if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && getSelectionEnd() >= getText().length() - 1 &&
						( focusSearch( View.FOCUS_RIGHT ) != null || getNextFocusRightId() != NO_ID ) )
				{
					res = super.onKeyDown( keyCode, event );
				}
				else
				{
					if( speaker != null ) {
						speaker.stop( 20 );
					}
					
					if( navigationType == eNavigationType.NAVIGATION_CHARACTERS )
					{
						if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
						{
							if( moveToPrevCharacter() ) {
								speakCurrentCharacter( 20, 0 );
							} else {
								notifyLimitReached();
							}
						}
						else if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
						{
							// Moving onto the position after the last character gives the limit
							// sound, because there is no character there to speak. With "ab" and
							// the cursor at 1, moving right lands on 2 and the sound plays.
							if( moveToNextCharacter() && !isCursorAtEnd() ) {
								speakCurrentCharacter( 20, 0 );
							} else {
								notifyLimitReached();
							}
						}
					}
					else if( navigationType == eNavigationType.NAVIGATION_WORDS )
					{
						if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
						{
							if( moveToPrevWord() ) {
								speakCurrentWord( 20 );
							} else {
								notifyLimitReached();
							}
						}
						else if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
						{
							if( moveToNextWord() && !isCursorAtEnd() ) {
								speakCurrentWord( 20 );
							} else {
								notifyLimitReached();
							}
						}
					}
					else if( navigationType == eNavigationType.NAVIGATION_SENTENCES )
					{
						if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
						{
							if( moveToPrevSentence() ) {
								speakCurrentSentence( 20 );
							} else {
								notifyLimitReached();
							}
						}
						else if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
						{
							if( moveToNextSentence() && !isCursorAtEnd() ) {
								speakCurrentSentence( 20 );
							} else {
								notifyLimitReached();
							}
						}
					}
					else if( navigationType == eNavigationType.NAVIGATION_PARAGRAPHS )
					{
						if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
						{
							if( moveToPrevParagraph() ) {
								// Paragraph moves speak the sentence at the new cursor, as the
								// Braille paragraph commands do.
								speakCurrentSentence( 20 );
							} else {
								notifyLimitReached();
							}
						}
						else if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
						{
							if( moveToNextParagraph() && !isCursorAtEnd() ) {
								speakCurrentSentence( 20 );
							} else {
								notifyLimitReached();
							}
						}
					}
					
					// Show Braille line
					brailleOutLine( -1, false );
				}
			}
			else
			{
				// Navigation inside the text is not possible: move focus to the neighbouring control
				View focusView = null;
				
				switch( keyCode ) {
				case KeyEvent.KEYCODE_DPAD_UP:
					focusView = focusSearch( View.FOCUS_UP );
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					focusView = focusSearch( View.FOCUS_DOWN );
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					focusView = focusSearch( View.FOCUS_LEFT );
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					focusView = focusSearch( View.FOCUS_RIGHT );
					break;
				default:
					break;
				}
				
				if( focusView != null ) {
					focusView.requestFocus();
				}
			}
		}

		return res;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean res = true;
		// Key-ups for D-pad left and right never reach super or the action listener. onKeyDown
		// handles those keys itself, so they are consumed here. While the virtual keyboard is up
		// and navigation is allowed, a D-pad key-up at a text boundary is consumed too, matching
		// the limit sound given on key down.
		if( ( canLeaveControl() || !navigationAllowed  || 
				( ( keyCode != KeyEvent.KEYCODE_DPAD_RIGHT || getSelectionStart() < getText().length() ) &&
				( keyCode != KeyEvent.KEYCODE_DPAD_LEFT || getSelectionStart() != 0 ) &&
				( keyCode != KeyEvent.KEYCODE_DPAD_UP || getLineFromPos( getSelectionEnd() ) != 0 ) &&
				( keyCode != KeyEvent.KEYCODE_DPAD_DOWN || getLineFromPos( getSelectionEnd() ) < getLineCount() - 1 ) ) ) &&
				keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT &&
				( ( keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN ) || ( isEnabled() && navigationAllowed ) )
			)
		{
			if( ( ( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) && actionListener != null ) )
			{
				// ENTER or centre with a listener runs the editor action here, because onKeyDown
				// swallowed the key-down.
				actionListener.onEditorAction( this, event.getAction(), event );	
			}
			else
			{
				if( keyCode == KeyEvent.KEYCODE_DEL )
				{
					// If onKeyDown did not speak the deleted character because the preference is
					// off, the character now just before the cursor is spoken instead.
					if( characterDeleted && !mustSpeakDelChar() ) {
						speakCurrentCharacter( 20, -1 );
					}
				}
				else if( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER )
				{
					if( !bMustJumpOnEnter && inputManager != null && inputManager.isKeyboardEnabled() ) {
						inputManager.deactivateVirtualKeyboard( true );
					}
				}

				// Reset here so that characters typed after a deletion are echoed again by
				// onTextChanged.
				characterDeleted = false;
				res = super.onKeyUp( keyCode, event );
			}
		}
		
		return res;
	}
	
	/**
	 * Set the speech client
	 * @param speaker for speech synthesis
	 */
	public void setSpeechClient( SpeechClient speaker ) {
		this.speaker = speaker;
	}
	
	/**
	 * Set the Braille client
	 * @param brailleClient for Braille reading
	 */
	public void setBrailleClient( BrailleClient brailleClient ) {
		this.brailleClient = brailleClient;
	}
	
	@Override
	public boolean onTouchScrollDown( int numFingers ) {
		boolean res = true;
		
		// Only multi-finger scrolls act. A single finger returns false so the gesture is left to
		// other handlers.
		if( numFingers > 1 && getText().length() > 0 ) {
			if( speaker != null ) {
				speaker.stop( 20 );
			}
			if( moveToBottom() ) {
				speakCurrentWord( 20 );
			}
		}
		else {
			res = false;
		}
		
		return res;
	}

	@Override
	public boolean onTouchScrollUp( int numFingers ) {
		boolean res = true;
		
		if( numFingers > 1 && getText().length() > 0 ) {
			if( speaker != null ) {
				speaker.stop( 20 );
			}
			if( moveToTop() ) {
				speakCurrentWord( 20 );
			}
		}
		else {
			res = false;
		}
		
		return res;
	}
	
	@Override
	public boolean onTouchScrollLeft( int numFingers ) {
		return false;
	}

	@Override
	public boolean onTouchScrollRight( int numFingers ) {
		return false;
	}

	@Override
	public boolean onTouchAction()
	{
		return false;
	}
	
	@Override
	public void onReviewCursorEnter()
	{
		if( speaker != null )
		{
			speaker.stop( 40 );
			
			// Announce edit control
			if( prompt != null ) {
				speaker.speak( 40, prompt );
			}
			else {
				CharSequence hint = getHint();
				if( hint != null && hint.length() > 0 ) {
					speaker.speak( 40, hint.toString() );
				}
			}
			
			if( !isPasswordField() ) {
				speaker.speak( 40, this.context.getString( R.string.access_edit_review_name ) );
			}
			else {
				speaker.speak( 40, this.context.getString( R.string.access_editpassword_review_name ) );
			}
		}
		
		// Set Braille first line
		if( brailleClient != null ) {
			int controlState = 0;
			if( !isEnabled() ) {
				controlState = BrailleCommon.STATE_DISABLED;
			}

			brailleClient.setBrailleStartPosition( BrailleCommon.OUTPOS_START );
			brailleClient.appendRole( null, BrailleCommon.ROLE_EditBox, -1, -1, controlState, -1, -1, -1, -1 );
			
			// Display line
			brailleOutLine( -1, true );
		}
		
		// Forget the last explored line so the first move after entering always speaks.
		reviewPreviousLine = -1;
	}

	@Override
	public void onReviewCursorLeave()
	{	
	}
	
	@Override
	public void onReviewMoveToPosition( int posX, int posY )
	{
		if( soundManager != null ) {
			soundManager.notifyFocusChangeEvent(); // To make sounds in case sounds are activated
		}
		// Focus change and speech happen in this order, and direction FOCUS_NO_SPEAK keeps onFocusChanged
		// from speaking a second time.
		requestFocus( AccessibleView.FOCUS_NO_SPEAK );	// Set focus on control so that selecting an edit moves focus
		speak( 10 );
	}
	
	@Override
	public void onReviewCursorDeactivated()
	{
		if( speaker != null ){
			speaker.stop( 19 );
		}
		requestFocus( AccessibleView.FOCUS_NO_SPEAK );	// Set focus on control so that selecting an edit moves focus
		// Password and single-line fields put the cursor at the end. Multi-line fields return to
		// the start of the last explored line, if it is still valid.
		if( !isPasswordField() && !isSingleLineInput() ){
			if( reviewPreviousLine >= 0 && reviewPreviousLine < getLineCount() ) {
				moveToLine( reviewPreviousLine );
				speakCurrentWord( 19 );
			}
		}
		else
		{
			moveToBottom();
		}
	}
	
	/**
	 * Retrieves the text content of a line within the edit box
	 * @param line	The number of line to be read.
	 * @return		Returns the line content. If there is any error (i.e. line number is not correct, edit box is empty, etc) then null is returned
	 */
	private String getLineText( int line )
	{
		String res = null;
		try
		{
			if( line >= 0 && line < getLineCount() ) {
				Layout layout = getLayout();
				if( layout == null ) {
					return res;
				}
				
				CharSequence layoutText = null;
				// The layout holds the displayed text, which for a password field is the masked
				// form. The raw text keeps the real characters so the line content matches the
				// secret-mode rules applied elsewhere.
				if( isPasswordField() )  {
					layoutText = getText();
				} else {
					layoutText = layout.getText();
				}
				
				if( layoutText == null ) {
					return res;
				}
				
				int dpos = layout.getLineStart( line );
				int fpos = layout.getLineEnd( line );
				
				// Any failure, such as offsets beyond the current text, is swallowed and null is
				// returned.
				res = layoutText.subSequence( dpos, fpos ).toString();
			}
		} catch( Exception e ) {
			
		}
		
		return res;
	}
	
	/**
	 * Get the first character position of a line. Note that <b>lines start their numbering in 0</b>
	 * @param		Line number
	 * @return		Returns the character position within the line 
	 */
	private int getLineStart( int line )
	{
		int res = 0;
		
		try
		{
			// Any invalid line, including -1, yields 0. Cursor routing then counts cells from the
			// start of the whole text.
			if( line >= 0 && line < getLineCount() ) {
				Layout layout = getLayout();
				if( layout == null ) {
					return res;
				}

				CharSequence layoutText = layout.getText();
				
				if( layoutText == null ) {
					return res;
				}
				res = layout.getLineStart( line );
			}
		} catch( Exception e ) {
			
		}
		
		return res;
	}
	
	/**
	 * Gets the line the given position belongs to
	 * @param pos	The position withing the content of the edit box
	 * @return		Returns the line number, or -1 if position is not within content
	 */
	private int getLineFromPos( int pos )
	{
		int res = -1;
		try
		{
			int nLines = getLineCount();
			Layout layout = getLayout();
			
			if( pos == 0)
			{
				return 0;
			}
			
			if( pos >= getText().length() ) {
				return nLines -1;
			}
	
			if( layout == null ) {
				return -1;
			}
	
			for( int i = 0; i < nLines; i++ )
			{
				// Line ends are exclusive, so a position equal to a line's end belongs to the next
				// line.
				if( pos >= layout.getLineStart( i ) && pos < layout.getLineEnd( i ) ) {
					res = i;
					break;
				}
			}
		} catch( Exception e ) {
			 /* Ignore */
		}
		
		return res;
	}
	
	private void moveToLine( int line )
	{
		Layout layout = getLayout();
		
		if( layout != null )
		{
			setSelection( layout.getLineStart( line ) );
		}
	}
	
	/**
	 * Gets line number within the edit that is placed under a position 
	 * @param x		Position X Coordinates
	 * @param y		Position Y Coordinates
	 * @return		Returns the line position, or -1 if position is not within any other position or if the edit contains no text.
	 */
    private int getLineFromPosition( int x, int y )
    {
     	int nLines = getLineCount();
    
     	// Password fields report no line, so exploring by touch never speaks their content.
     	if( nLines == 0 || isPasswordField() ) {
    		return -1;
    	}
    	
    	int scrollX = getScrollX();
     	int scrollY = getScrollY();

     	int[] location = new int[2];
        getLocationInWindow( location );
    	for( int i = 0; i < nLines; i++ ) {
    		Rect r = new Rect();
    		
    		getLineBounds( i, r );
    		
    		// Get coordinates of line within window
    		r.offset( -scrollX + location[0], -scrollY + location[1] );
    		if( r.contains( x, y ) ) {
    			return i;
    		}
    	}
      
     	return -1;
    }

	@Override
	public void onReviewCursorMove( int positionX, int positionY )
	{
		int line = getLineFromPosition( positionX, positionY );
		if( line != -1 )
		{
			// Speech and sound happen only when the finger enters a different line. The line is
			// remembered so deactivation can return the cursor to it.
			if( line != reviewPreviousLine ) {
				
				if( soundManager != null ) { /* Sound */
					soundManager.notifyFocusExploreEvent();
				}

				if( speaker != null ) { /* Speech */
					speaker.stop( 18 );
					speaker.speak( 18 , getLineText( line ) );
				}
				
				reviewPreviousLine = line;
			}
		}
	}
	
	public void readFromTop() {
		setSelection( 0 );

		if( speaker != null ) {
			speaker.stop( 20 );
			sendNextTextChunk();
		}
	}
	
	public void readFromCurrentPosition() {
		if( speaker != null ) {
			speaker.stop( 20 );
			sendNextTextChunk();
		}
	}
	
	/**
	 * Precondition: speaker is non-null. Callers check it, and onSpeechCompleted only runs for an
	 * utterance this client started.
	 */
	private void sendNextTextChunk() {
		if( speaker.isMuted() ) {
			Log.e( "EDIT", "Ignoring continuous reading because speech is muted." );
		}
		else {
			String content = getText().toString();
			int nextPos = TextReaderController.findNextSentencePos( content, getSelectionEnd() );
			if( nextPos == -1 ) {
				nextPos = content.length();
			}
			
			int startReadPosition = getSelectionEnd();
			// Reads from the cursor up to the next sentence position. With the cursor at 10 and
			// the next sentence at 25, characters 10 to 24 are spoken. Nothing is spoken when the
			// span is empty.
			int charsToRead = nextPos - startReadPosition;
			if( charsToRead > 0 ){
				speakSynchId = speaker.speakNotify( 20, content.substring( startReadPosition, nextPos ), this );
			}
		}
	}

	@Override
	public void onSpeechCompleted( String utteranceId )
	{
		// Continuous reading goes sentence by sentence. It moves the cursor, then queues the next
		// chunk, and stops when moveToNextSentence reports the end or speech is muted.
		if( utteranceId == speakSynchId )
		{
			if( moveToNextSentence() ) {
				sendNextTextChunk();
			}
		}
	}
	
	/**
	 * Gets the appropriate Keyboard echo mode depending on what's been set to {@link #customKeyboardEcho} variable and the configuration retrieved from application's preferences.
	 * @return Keyboard echo mode to use
	 */
	private KeyboardEcho getKeyboardEcho()
	{
		KeyboardEcho eRet;
		
		if( customKeyboardEchoSet ) {
			eRet = customKeyboardEcho;
		} else {
			eRet = KeyboardEcho.eCharactersAndWords;
	
			if( preferences != null ) {
				// The echo preference is stored as a string. The default "3" and any value other
				// than 0, 1 or 2 mean characters and words. A custom echo set by the application
				// takes precedence over the preference.
				Integer echo = new Integer( preferences.getString( "access_commonprefs_editingkeyboardecho", "3" ) );
				if( echo == 0 ) {
					eRet = KeyboardEcho.eNone;
				} else if( echo == 1 ) {
					eRet = KeyboardEcho.eCharacters;
				} else if( echo == 2 ) {
					eRet = KeyboardEcho.eWords;
				} else {
					eRet = KeyboardEcho.eCharactersAndWords;
				}
			}
		}
		
		return eRet;
	}
	
	private boolean mustSpeakDelChar() {
		boolean res = true;
		
		if( preferences != null ) {
			res = preferences.getBoolean( "access_commonprefs_editingspeakdelchar", true );
		}
		
		return res;
	}
	
	private SecretMode getSecretMode() {
		SecretMode res = SecretMode.eSpeakCharacters;

		if( preferences != null ) {
			// The default "1" and any value other than 0 or 2 mean characters are spoken.
			Integer value = new Integer( preferences.getString( "access_commonprefs_editingsecretmode", "1" ) );
			if( value == 0 ) {
				res = SecretMode.eSayStar;
			}
			else if( value == 2 ) {
				res = SecretMode.eSilent;
			}
			else {
				res = SecretMode.eSpeakCharacters;
			}
		}
		
		return res;
	}
	
	public boolean isPasswordField() {
		int type = getInputType();
		// True when bit 0x80 is set in the input type. All secret-mode handling depends on this
		// test.
		return ( type & InputType.TYPE_TEXT_VARIATION_PASSWORD ) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
	}
	
	public boolean isNumericPhoneField() {
		int type = getInputType();
		return ( type & InputType.TYPE_CLASS_PHONE ) == InputType.TYPE_CLASS_PHONE;
	}
	
	public boolean isEmailField() {
		int type = getInputType();
		return ( type & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}
	
	private boolean isSingleLineInput() {
		int type = getInputType();
		// True when bit 0x20000 of the input type is clear, so an input type of 0 counts as single
		// line.
		return ( type & InputType.TYPE_TEXT_FLAG_MULTI_LINE ) == 0x00;
	}
	
	/**
	 * Set if pressing ENTER key exec action for the field, instead of activating keyboard (and using ENTER in keyboard to run that action)
	 * @param bMustJumpOnEnter: Indicates that pressing ENTER key exec current action
	 */
	public void setMustJumpOnEnter( boolean bMustJumpOnEnter ) {
		this.bMustJumpOnEnter = bMustJumpOnEnter;
	}
	
	/**
	 * Returns whether it is set so that pressing ENTER key exec action for the field
	 * @return Whether field executes action when ENTER is pressed
	 */
	public boolean mustJumpOnEnter() {
		return bMustJumpOnEnter;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// Unless the preference for the system input method is set, the control reports itself as
		// a text editor only while system accessibility touch mode is active and insertion is
		// supported.
		boolean res = false;
		
		if( preferences != null && 
				preferences.getBoolean( "accessibility_commonpref_virtualkeyboard_advanced_usesystemiminsidema", false ) ) {
			res = super.onCheckIsTextEditor();
		}
		else {
			res = AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive( getContext() ) && supportsInsertText;
		}
	
		return res;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Returning null gives the system input method no connection to this view unless the
		// preference enables it.
		if( preferences != null && 
				preferences.getBoolean( "accessibility_commonpref_virtualkeyboard_advanced_usesystemiminsidema", false ) ) {
			return super.onCreateInputConnection(outAttrs);
		}
		
		return null;
	}

	
	/**
	 * Insert text in current cursor position. If there is a selection, then selected text is replaced.
	 * @param newText: New text to insert
	 * @param speakNewText: Specifies whether the new text must be spoken
	 */
	public void insertText( String newText, boolean speakNewText ) {
		int beginSel = getSelectionStart();
		int endSel = getSelectionEnd();		
		
		// min and max are needed because the selection start may lie after its end. With an empty
		// selection this is a plain insertion at the cursor.
		getText().replace( Math.min( beginSel, endSel ),
				Math.max( beginSel, endSel ),
				newText,
				0,
				newText.length() );
    	
    	// Refreshed so the next deletion compares against text that includes the insertion.
    	oldText = getText().toString();
    	// Collapses any selection to a caret after the inserted text.
    	setSelection( getSelectionEnd(), getSelectionEnd() );
    	
    	postInvalidate();
	}

	@Override
	public void setOnEditorActionListener( TextView.OnEditorActionListener onEditorActionListener )
	{
		super.setOnEditorActionListener(onEditorActionListener);
		// Kept so onKeyDown and onKeyUp can send ENTER and centre to the listener themselves.
		this.actionListener = onEditorActionListener;
	}
	
	@Override
	public void populateQuickMenu( AccessibleOptionsMenu menu )
	{
		// -1 marks a submenu page rather than a command.
		AccessibleOptionsMenuItem editScreen = menu.addOption( -1, this.context.getString( R.string.access_quickmenu_editor_editpagename ) );
		editScreen.addOption( COMMAND_EDIT_SELECTALL, context.getString( R.string.access_quickmenu_editor_editselectall ) );
		editScreen.addOption( COMMAND_EDIT_COPY, context.getString( R.string.access_quickmenu_editor_editcopy ) );
		editScreen.addOption( COMMAND_EDIT_CUT, context.getString( R.string.access_quickmenu_editor_editcut ) );
		editScreen.addOption( COMMAND_EDIT_PASTE, context.getString( R.string.access_quickmenu_editor_editpaste ) );
		
		AccessibleOptionsMenuItem naviScreen = menu.addOption( -1, this.context.getString( R.string.access_quickmenu_editor_navigationpagename ) );
		naviScreen.addOption( COMMAND_NAVI_TOP, this.context.getString( R.string.access_quickmenu_editor_navitop ) );
		// While system accessibility touch mode is active, the granularity and reading options are
		// left out. onHandleQuickMenuOptionSelected still accepts their ids.
		if( !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive( context ) ) {
			naviScreen.addOption( COMMAND_NAVI_CHARACTERS, this.context.getString( R.string.access_quickmenu_editor_navicharacters ) );
			naviScreen.addOption( COMMAND_NAVI_WORD, this.context.getString( R.string.access_quickmenu_editor_naviwords ) );
			naviScreen.addOption( COMMAND_NAVI_SENTENCES, this.context.getString( R.string.access_quickmenu_editor_navisentences ) );
		}
		naviScreen.addOption( COMMAND_NAVI_BOTTOM, this.context.getString( R.string.access_quickmenu_editor_navibottom ) );
		
		if( !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive( context ) ) {
			AccessibleOptionsMenuItem readScreen = menu.addOption( -1, this.context.getString( R.string.access_quickmenu_editor_readpagename ) );
			readScreen.addOption( COMMAND_READ_FROMTOP, context.getString( R.string.access_quickmenu_editor_readfromtop ) );
			readScreen.addOption( COMMAND_READ_FROMCURRENTPOSITION, context.getString( R.string.access_quickmenu_editor_readfromcurrentposition ) );
			readScreen.addOption( COMMAND_READ_CURRENTWORD, context.getString( R.string.access_quickmenu_editor_readcurrentword ) );
		}
	}
	
	@Override
	public boolean onHandleQuickMenuOptionSelected( int commandId )
	{
		boolean res = true;
		
		if( commandId == COMMAND_EDIT_SELECTALL )
		{
			selectAll();
			if( speaker != null )
			{
				speaker.stop( 20 );
				speaker.speakAnnounce( 20, context.getString( R.string.access_quickmenu_editor_editselectall ) );
			}
			
			// Show Braille line
			brailleOutLine( -1, false );
		}
		else if( commandId == COMMAND_EDIT_COPY )
		{
			if( onTextContextMenuItem( android.R.id.copy ) ) {
				if( speaker != null )
				{
					speaker.stop( 20 );
					speaker.speak( 20, context.getString( R.string.access_quickmenu_editor_editcopy ) );
				}
				
				// Show Braille line
				brailleOutLine( -1, false );
			}
		}
		else if( commandId == COMMAND_EDIT_CUT )
		{
			if( onTextContextMenuItem( android.R.id.cut ) ) {
				if( speaker != null )
				{
					speaker.stop( 20 );
					speaker.speak( 20, context.getString( R.string.access_quickmenu_editor_editcut ) );
				}
				
				// Show Braille line
				brailleOutLine( -1, false );
			}
		}
		else if( commandId == COMMAND_EDIT_PASTE )
		{
			if( onTextContextMenuItem( android.R.id.paste ) ) {
				if (speaker != null) {
					speaker.stop( 20 );
					speaker.speak( 20, context.getString(R.string.access_quickmenu_editor_editpaste));
				}
				
				// Show Braille line
				brailleOutLine( -1, false );
			}
		}
		else if( commandId == COMMAND_NAVI_TOP )
		{
			if( speaker != null)
			{
				speaker.stop( 20 );
			}
			if( moveToTop() ) {
				speakCurrentWord( 20 );
				// Show Braille line
				brailleOutLine( -1, false );
			}
		}
		else if( commandId == COMMAND_NAVI_CHARACTERS )
		{
			if( speaker != null)
			{
				speaker.stop( 20 );
			}
			setNavigationType( eNavigationType.NAVIGATION_CHARACTERS, false );
		}
		else if( commandId == COMMAND_NAVI_WORD )
		{
			if( speaker != null)
			{
				speaker.stop( 20 );
			}
			setNavigationType( eNavigationType.NAVIGATION_WORDS, false );
		}
		else if( commandId == COMMAND_NAVI_SENTENCES )
		{
			if( speaker != null)
			{
				speaker.stop( 20 );
			}
			setNavigationType( eNavigationType.NAVIGATION_SENTENCES, false );
		}
		else if( commandId == COMMAND_NAVI_BOTTOM )
		{
			if( speaker != null)
			{
				speaker.stop( 20 );
			}
			if( moveToBottom() ) {
				speakCurrentWord( 20 );
				// Show Braille line
				brailleOutLine( -1, false );
			}
		}
		else if( commandId == COMMAND_READ_FROMTOP )
		{
			if( speaker != null ) {
				speaker.stop( 20 );
			}
			readFromTop();
		}
		else if( commandId == COMMAND_READ_FROMCURRENTPOSITION )
		{
			if( speaker != null ) {
				speaker.stop( 20 );
			}
			readFromCurrentPosition();
		}
		else if( commandId == COMMAND_READ_CURRENTWORD )
		{
			if( speaker != null ) {
				speaker.stop( 20 );
			}
			speakCurrentWord( 20 );
		}
		else
		{
			res = false;
		}
		
		return res;
	}
	
	@Override
	public void toggleNavigationMode()
	{
		if( speaker != null ) {
			speaker.stop( 20 );
		}
		
		if( navigationType == eNavigationType.NAVIGATION_CHARACTERS )
		{
			setNavigationType( eNavigationType.NAVIGATION_WORDS, true );
		}
		else if( navigationType == eNavigationType.NAVIGATION_WORDS )
		{
			setNavigationType( eNavigationType.NAVIGATION_SENTENCES, true );
		}
		else
		{
			// Cycles characters, words, sentences and back. Paragraph mode also returns to
			// characters.
			setNavigationType( eNavigationType.NAVIGATION_CHARACTERS, true );
		}
	}
	
	public void setNavigationAllowed( boolean f ) {
		this.navigationAllowed = f;
	}
	
	public void setPrompt( String s ) {
		this.prompt = s;
	}
	
	
	/** 
	 * Set custom keyboard echo to use
	 * @param ke	Keyboard echo value to set
	 */
	public void setCustomKeyboardEcho( KeyboardEcho ke ) {
		this.customKeyboardEcho = ke;
		this.customKeyboardEchoSet = true;
	}
	
	/** 
	 * Clear custom keyboard echo to use
	 */
	public void clearCustomKeyboardEcho() {
		this.customKeyboardEchoSet = false;
	}
	
	/**
	 * Sets the Input Manager that links current Edit View
	 * @param im	Input manager that allows to handle text fields
	 */
	public void setInputManager( AccessibilityInputManager im ) {
		this.inputManager = im;
	}

	private class EditTextWatcher implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	
	public boolean canLeaveControl()	{
		return !AccessibilityApplicationBase.isVirtualKeyboardActive( context );
	}
	
	private void notifyLimitReached() {
		if( soundManager != null ) {
			soundManager.notifyLimitReached();
		}
	}
	
	private boolean isCursorAtEnd() {
		return getSelectionEnd() >= getText().length();
	}

	/**
	 * @return the supportsInsertText
	 */
	public boolean supportsInsertText() {
		return supportsInsertText;
	}

	/**
	 * @param supportsInsertText the supportsInsertText to set
	 */
	public void setSupportsInsertText( boolean supportsInsertText ) {
		this.supportsInsertText = supportsInsertText;
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// When the utility reports the event as populated, super is not called.
		return AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent( context, event ) || super.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public boolean onBrailleCommand( BrailleKeys keysState )
	{
		boolean handled = false;
		boolean res = false;
		
		int command = keysState.getSuggestedCommand();
		switch( command )
		{
		case BrailleCommon.EEngine_Enter:
			// Requires an input manager to have been set with setInputManager before this command
			// arrives.
			inputManager.onEnterKey();
			handled = true;
			break;
			
		// Word navigation
		case BrailleCommon.EEngine_PrevWord:
			res = moveToPrevWord();
			handled = true;
			break;
			
		case BrailleCommon.EEngine_NextWord:
			res = moveToNextWord();
			handled = true;
			break;
			
			
		// Sentence navigation
		case BrailleCommon.EEngine_PrevSentence:
			res = moveToPrevSentence();
			handled = true;
			break;
			
		case BrailleCommon.EEngine_NextSentence:
			res = moveToNextSentence();
			handled = true;
			break;
			
			
		// Paragraph navigation
		case BrailleCommon.EEngine_PrevParagraph:
			res = moveToPrevParagraph();
			handled = true;
			break;
			
		case BrailleCommon.EEngine_NextParagraph:
			res = moveToNextParagraph();
			handled = true;
			break;
			
		// Cursor routing
		case BrailleCommon.EEngine_SetCursor: {
			handled = true;
			int lineStart = getLineStart( getLineFromPos( getSelectionEnd() ) );
			// The routing cell is an offset from the start of the current line. A line starting at
			// 40 and cell 5 give position 45. The result is capped at the text length, and
			// negative positions are ignored.
			int position = lineStart + keysState.getCursorRouting().get( 0 ).intValue();
			int txtLength = getText().length();
			if( position >= 0 ) {
				Layout layout = getLayout();
				if( layout != null ) {
					if( position > txtLength ) {
						position = txtLength;
					}
					setSelection( position );
					speakCurrentCharacter( 20, 0);
					brailleOutLine( -1, false );
				}
			}
			break;
		}
		
		case BrailleCommon.EEngine_SelectNextCharacter:		// Move selection to right
		case BrailleCommon.EEngine_SelectPreviousCharacter:		// Move selection to left
		{
			handled = true;
			
			CharSequence text = getText();
			if( text == null || text.length() == 0 ) {
				return true;
			}
			
			boolean changedSelection = false;
			boolean movingToElementToRight = false;
			
			int oldBeginSelectionPos = getSelectionStart();
			int oldEndSelectionPos = getSelectionEnd();
			int newBeginSelectionPos = oldBeginSelectionPos;
			// The selection start is the anchor, and only the end moves, by one character, clamped
			// to 0..length.
			int curPos = oldEndSelectionPos + ( command == BrailleCommon.EEngine_SelectNextCharacter ? 1 : -1 );
			
			if( curPos > text.length() ) { 
				curPos = text.length();
			}
			if( curPos < 0 ) {
				curPos = 0;
			}
			
			if( oldBeginSelectionPos == newBeginSelectionPos &&
				oldEndSelectionPos == curPos ) {
				changedSelection = false;
			}
			else {
				changedSelection = true;
			}
			
			if( changedSelection ) {
				setSelection( newBeginSelectionPos, curPos );
				
				// The span between the old end and the new end is spoken. With the anchor at 5 and
				// the end at 5, moving right gives end 6 and speaks character 5 as selected.
				// Moving back to 5 speaks it as unselected.
				String s = text.toString().substring( Math.min( oldEndSelectionPos, curPos ), 
						Math.max( oldEndSelectionPos, curPos ) );
				// Moving away from the anchor announces "selected". Moving back toward it, or
				// across it, announces "unselected".
				movingToElementToRight = ( command == BrailleCommon.EEngine_SelectNextCharacter  && curPos > newBeginSelectionPos ) ||
					( command == BrailleCommon.EEngine_SelectPreviousCharacter && curPos < newBeginSelectionPos );

				if( movingToElementToRight ) {
					if( speaker != null ) {
						speaker.stop( 20 );
						if( s != null ) {
							speaker.speak( 20 , s );
						}
						speaker.speak( 20 , context.getString( R.string.access_edit_selected ) );
					}
				}
				else {
					if( speaker != null ) {
						speaker.stop( 20 );
						if( s != null ) {
							speaker.speak( 20 , s );
						}
						speaker.speak( 20 , context.getString( R.string.access_edit_unselected ) );
					}
				}
			}
			else { 
				notifyLimitReached(); 
			}
			
			// Show Braille line
			brailleOutLine( -1, false );
			
			break;
		}
		
		case BrailleCommon.EEngine_SelectNextWord:		// Move selection to right
		case BrailleCommon.EEngine_SelectPreviousWord:		// Move selection to left
		{
			handled = true;
			
			CharSequence text = getText();
			if( text == null || text.length() == 0 ) {
				return true;
			}
			
			boolean changedSelection = false;
			boolean movingToElementToRight = false;
			
			int oldBeginSelectionPos = getSelectionStart();
			int oldEndSelectionPos = getSelectionEnd();
			int newBeginSelectionPos = oldBeginSelectionPos;
			int curPos = 0;
			if( command == BrailleCommon.EEngine_SelectNextWord ) {
				curPos = TextReaderController.findNextWordPos( text.toString(), oldEndSelectionPos );
			}
			else {
				curPos = TextReaderController.findPrevWordPos( text.toString(), oldEndSelectionPos );
			}
			
			// When no word boundary is found the end stays put, so the selection is unchanged and
			// the limit sound plays.
			if( curPos == -1 ) { 
				curPos = oldEndSelectionPos;
			}
			else if( curPos > text.length() ) { 
				curPos = text.length();
			}
			if( curPos < 0 ) {
				curPos = 0;
			}
			
			if( oldBeginSelectionPos == newBeginSelectionPos &&
				oldEndSelectionPos == curPos ) {
				changedSelection = false;
			}
			else {
				changedSelection = true;
			}
			
			if( changedSelection ) {
				setSelection( newBeginSelectionPos, curPos );
				
				movingToElementToRight = ( command == BrailleCommon.EEngine_SelectNextWord  && curPos > newBeginSelectionPos ) ||
					( command == BrailleCommon.EEngine_SelectPreviousWord && curPos < newBeginSelectionPos );
				
				String s = text.toString().substring( Math.min( oldEndSelectionPos, curPos ), 
						Math.max( oldEndSelectionPos, curPos ) );
				if( movingToElementToRight ) {
					if( speaker != null ) {
						speaker.stop( 20 );
						if( s != null ) {
							speaker.speak( 20 , s );
						}
						speaker.speak( 20 , context.getString( R.string.access_edit_selected ) );
					}
				}
				else {
					if( speaker != null ) {
						speaker.stop( 20 );
						if( s != null ) {
							speaker.speak( 20 , s );
						}
						speaker.speak( 20 , context.getString( R.string.access_edit_unselected ) );
					}
				}
			}
			else { 
				notifyLimitReached(); 
			}
			
			// Show Braille line
			brailleOutLine( -1, false );
			
			break;
		}

		// Extend selection by lines
		case BrailleCommon.EEngine_SelectPreviousLine:
		case BrailleCommon.EEngine_SelectNextLine:
		{
			handled = true;
			
			CharSequence text = getText();
			if( text == null || text.length() == 0 ) {
				return true;
			}
			
			boolean changedSelection = false;
			boolean movingToElementToRight = false;
			
			int oldBeginSelectionPos = getSelectionStart();
			int oldEndSelectionPos = getSelectionEnd();
			int newBeginSelectionPos = oldBeginSelectionPos;
			int curPos = oldEndSelectionPos;
			
			Spannable spannable = null;
			if( text instanceof Spannable ) {
				spannable = ( Spannable ) text;
			}
			else {
				// Text that is not spannable cannot carry a selection, so the command counts as
				// handled with no effect.
				return true;
			}
			
			if( command == BrailleCommon.EEngine_SelectNextLine ) {
				// Line-wise extension uses the layout, and only "selected" or "unselected" is
				// announced, never the text covered.
				Selection.extendDown( spannable, getLayout() );
			}
			else {
				Selection.extendUp( spannable, getLayout() );
			}
			
			newBeginSelectionPos = getSelectionStart();
			curPos = getSelectionEnd();
			
			if( oldBeginSelectionPos == newBeginSelectionPos &&
				oldEndSelectionPos == curPos ) {
				changedSelection = false;
			}
			else {
				changedSelection = true;
			}
			
			if( changedSelection ) {
				movingToElementToRight = ( command == BrailleCommon.EEngine_SelectNextLine  && curPos > newBeginSelectionPos ) ||
					( command == BrailleCommon.EEngine_SelectPreviousLine && curPos < newBeginSelectionPos );
				
				if( movingToElementToRight ) {
					if( speaker != null ) {
						speaker.stop( 20 );
						speaker.speak( 20 , context.getString( R.string.access_edit_selected ) );
					}
				}
				else {
					if( speaker != null ) {
						speaker.stop( 20 );
						speaker.speak( 20 , context.getString( R.string.access_edit_unselected ) );
					}
				}
			}
			else { 
				notifyLimitReached(); 
			}
			
			// Show Braille line
			brailleOutLine( -1, false );
			
			break;
		}
		
		// Select up to the end of the text
		case BrailleCommon.EEngine_SelectFromCursor:
		{
			handled = true;
			
			CharSequence text = getText();
			if( text == null || text.length() == 0 ) {
				return true;
			}
			
			// Selects from the current cursor end to the end of the text.
			setSelection( getSelectionEnd(), text.length() );
 			if (speaker != null)
			{
				speaker.stop( 20 );
				speaker.speak( 20, "selected");
			}
			
			// Show Braille line
			brailleOutLine( -1, false );
			
			break;
		}
		
		// Quick menu options
 		case BrailleCommon.EEngine_SelectAll:
			handled = true;
 			onHandleQuickMenuOptionSelected( COMMAND_EDIT_SELECTALL );
			break;
		case BrailleCommon.EEngine_Copy:
			handled = true;
 			onHandleQuickMenuOptionSelected( COMMAND_EDIT_COPY );
			break;
		case BrailleCommon.EEngine_Cut:
			handled = true;
 			onHandleQuickMenuOptionSelected( COMMAND_EDIT_CUT );
			break;
		case BrailleCommon.EEngine_Paste:
			handled = true;
 			onHandleQuickMenuOptionSelected( COMMAND_EDIT_PASTE );
			break;
		case BrailleCommon.EEngine_Top:
			handled = true;
 			onHandleQuickMenuOptionSelected( COMMAND_NAVI_TOP );
			break;
		case BrailleCommon.EEngine_Bottom:
			handled = true;
 			onHandleQuickMenuOptionSelected( COMMAND_NAVI_BOTTOM );
			break;
		case BrailleCommon.EEngine_ReadCurrentWord:
			handled = true;
 			onHandleQuickMenuOptionSelected( COMMAND_READ_CURRENTWORD );
			break;
		case BrailleCommon.EEngine_ReadFromTop:
			handled = true;
 			onHandleQuickMenuOptionSelected( COMMAND_READ_FROMTOP );
			break;
		case BrailleCommon.EEngine_ReadFromCursor:
			handled = true;
 			onHandleQuickMenuOptionSelected( COMMAND_READ_FROMCURRENTPOSITION );
			break;
		// Speak current selection
		case BrailleCommon.EEngine_ReadSelection: {
			handled = true;
			
			int oldBeginSelectionPos = getSelectionStart();
			int oldEndSelectionPos = getSelectionEnd();
			CharSequence text = getText();
			if( text == null || text.length() == 0 ) {
				return true;
			}
			
			if( oldEndSelectionPos >= text.length() ) { 
				oldEndSelectionPos = text.length();
			}
			if( oldBeginSelectionPos < 0 ) {
				oldBeginSelectionPos = 0;
			}
			
			String s = text.toString().substring( Math.min( oldBeginSelectionPos, oldEndSelectionPos ), 
					Math.max( oldBeginSelectionPos, oldEndSelectionPos ) );
			if( s != null && s.length() > 0 ) {
				if( speaker != null ) {
					speaker.stop( 20 );
					speaker.speak( 20 , s );
				}
			}
			
			break;
		}
		
		default:
			break;
		}
		
		// Show sentence for navigation commands
		if( handled ) {
			// Early returns inside the switch skip this step. For word, sentence and paragraph
			// commands the new unit is spoken, or the limit sound plays when no move happened.
			if( command == BrailleCommon.EEngine_PrevWord || command == BrailleCommon.EEngine_NextWord ) {
				// Speak and display word if moving to a new word
				if( res )
				{
					speakCurrentWord( 20 );
					// Show Braille line
					brailleOutLine( -1, false );
				} else {
					notifyLimitReached();					
				}
			}
			else if( command == BrailleCommon.EEngine_PrevSentence || command == BrailleCommon.EEngine_NextSentence ) {
				// Speak and display sentence if moving to a new sentence
				if( res )
				{
					speakCurrentSentence( 20 );
					// Show Braille line
					brailleOutLine( -1, false );
				} else {
					notifyLimitReached();					
				}
			}
			else if( command == BrailleCommon.EEngine_NextParagraph || command == BrailleCommon.EEngine_PrevParagraph ) {
				// Speak and display sentence if moving to a new paragraph
				if( res )
				{
					speakCurrentSentence( 20 );
					// Show Braille line
					brailleOutLine( -1, false );
				} else {
					notifyLimitReached();					
				}
			}
		}
		
		return handled;
	}

	@Override
	public AccessibleReviewList getReviewList() {
		return null;
	}
	
}
