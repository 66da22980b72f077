package es.cylatro.android.lib.accessibility.manager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import es.cylatro.android.lib.accessibility.braille.BrailleClientCallback;
import es.cylatro.android.lib.accessibility.braille.BrailleCommon;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener;
import es.cylatro.android.lib.accessibility.reviewcursor.BrailleReviewCursor;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

/**
 * Input manager of an accessible window: it takes the window's keys and gestures, opens the quick
 * menu, owns the braille review cursor and the virtual keyboard state, and receives the braille
 * display's commands.
 */
public class AccessibilityInputManager implements BrailleClientCallback {
	private final Context context;
	private final SpeechClient speechClient;
	private final SharedPreferences prefs;
	private final BrailleReviewCursor reviewCursor = new BrailleReviewCursor();
	private AccessibleView topLevelView = null;
	private Window eventWindow = null;
	private ViewGroup rootView = null;
	private AccessibleQuickMenuListener quickMenuListener = null;
	private Context quickMenuContext = null;
	private AccessibleOptionsMenu quickMenu = null;
	private boolean keyboardEnabled = false;
	private boolean textInputAllowed = true;
	private boolean reviewActive = false;
	private int volumeStream = -1;
	private final GestureDetector gestureDetector;
	/** Braille commands and the keys the screen reader gives for them. */
	private static final int[][] COMMAND_KEYS = { { BrailleCommon.EEngine_Backspace, KeyEvent.KEYCODE_DEL },
			{ BrailleCommon.EEngine_Escape, KeyEvent.KEYCODE_BACK },
			{ BrailleCommon.EEngine_PrevCharacter, KeyEvent.KEYCODE_DPAD_LEFT },
			{ BrailleCommon.EEngine_NextCharacter, KeyEvent.KEYCODE_DPAD_RIGHT },
			{ BrailleCommon.EEngine_PrevLine, KeyEvent.KEYCODE_DPAD_UP },
			{ BrailleCommon.EEngine_NextLine, KeyEvent.KEYCODE_DPAD_DOWN },
			{ BrailleCommon.EEngine_ContextMenu, KeyEvent.KEYCODE_MENU } };

	/**
	 * Creates the manager of one window.
	 * @param context owner context.
	 * @param speechClient speech client for the quick menu (may be null).
	 * @param prefs common preference store.
	 * @param soundManager earcons of the review cursor (may be null).
	 */
	public AccessibilityInputManager(Context context, SpeechClient speechClient, SharedPreferences prefs, SoundManager soundManager) {
		this.context = context;
		this.speechClient = speechClient;
		this.prefs = prefs;
		reviewCursor.setSoundManager(soundManager);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				return onSwipe(e1, e2);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return (topLevelView != null) && !keyboardEnabled && topLevelView.onTouchAction();
			}
		});
	}

	/**
	 * @return the braille review cursor of this window.
	 */
	public BrailleReviewCursor getReviewCursor() {
		return reviewCursor;
	}

	/**
	 * Sets the view that receives the gestures and the braille commands nobody else takes.
	 * @param v top-level accessible view, or null.
	 */
	public void setTopLevelAccesibleView(AccessibleView v) {
		topLevelView = v;
	}

	/**
	 * Sets the window whose key and touch events are intercepted.
	 * @param w the window.
	 */
	public void setEventWindow(Window w) {
		eventWindow = w;
		if (w == null || w.getCallback() == null || Proxy.isProxyClass(w.getCallback().getClass()))
			return;
		final Window.Callback target = w.getCallback();
		w.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
				new Class<?>[] { Window.Callback.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if ("dispatchKeyEvent".equals(method.getName()) && onKeyEvent((KeyEvent) args[0]))
					return true;
				if ("dispatchTouchEvent".equals(method.getName()) && !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
					gestureDetector.onTouchEvent((MotionEvent) args[0]);
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}));
	}

	/**
	 * Sets the root view searched by the review cursor.
	 * @param v root view (the decor view).
	 */
	public void setView(ViewGroup v) {
		rootView = v;
		reviewCursor.setView(v);
	}

	/**
	 * Leaves the virtual keyboard: the soft input is hidden and gestures are handled again.
	 * @param byEnter true when the keyboard is left by Enter in an edit field.
	 */
	public void deactivateVirtualKeyboard(boolean byEnter) {
		keyboardEnabled = false;
		View focus = (rootView != null) ? rootView.findFocus() : null;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * @return true while the virtual keyboard is shown for an edit field.
	 */
	public boolean isKeyboardEnabled() {
		return keyboardEnabled;
	}

	/**
	 * Enter asked by a braille command: sent to the focused view as a key press.
	 */
	public void onEnterKey() {
		View focus = (rootView != null) ? rootView.findFocus() : null;
		if (focus != null) {
			focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		}
	}

	/**
	 * Sets who fills the quick menu and receives its choice.
	 * @param listener quick menu listener.
	 * @param context context the menu is shown in.
	 */
	public void setQuickMenuListener(AccessibleQuickMenuListener listener, Context context) {
		quickMenuListener = listener;
		quickMenuContext = context;
	}

	/**
	 * Sets the audio stream the volume keys control in this window and its quick menu.
	 * @param streamType stream type of AudioManager.
	 */
	public void setVolumeControlStream(int streamType) {
		volumeStream = streamType;
	}

	/**
	 * Allows or forbids the virtual keyboard (typed text) in this window.
	 * @param allowed true when text can be typed.
	 */
	public void setTextInputAllowed(boolean allowed) {
		textInputAllowed = allowed;
	}

	/**
	 * Opens the quick menu: the options of the focused accessible view (else the top-level one)
	 * first, then those of the quick menu listener. A chosen option goes to that view first.
	 */
	public void showQuickMenu() {
		final AccessibleQuickMenuListener listener = quickMenuListener;
		if (listener == null)
			return;
		if (quickMenu != null && quickMenu.isShowing())
			quickMenu.dismiss();
		final AccessibleOptionsMenu menu = new AccessibleOptionsMenu((quickMenuContext != null) ? quickMenuContext : context);
		menu.setSpeechClient(speechClient);
		menu.setSharedPreferences(prefs);
		final AccessibleView target = getTargetView();
		if (target != null)
			target.populateQuickMenu(menu);
		if (!listener.onQuickMenuShow(menu))
			return;
		menu.setItemClickListener((parent, view, position, id) -> {
			if (target == null || !target.onHandleQuickMenuOptionSelected((int) id))
				listener.onQuickMenuOptionSelected((int) id);
		});
		menu.setOnDismissListener(dialog -> listener.onQuickMenuDismissed());
		if (volumeStream >= 0)
			menu.setVolumeControlStream(volumeStream);
		quickMenu = menu;
		menu.show();
	}

	/**
	 * Keys of the window: the menu key opens the quick menu; the centre key on an edit field shows
	 * the virtual keyboard when text input is allowed.
	 */
	private boolean onKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (event.getAction() == KeyEvent.ACTION_UP)
				showQuickMenu();
			return true;
		}
		if (!keyboardEnabled && textInputAllowed && event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && rootView != null
				&& rootView.findFocus() instanceof EditText) {
			keyboardEnabled = true;
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.showSoftInput(rootView.findFocus(), 0);
		}
		return false;
	}

	/**
	 * Swipes go to the top-level accessible view, with the number of fingers used.
	 */
	private boolean onSwipe(MotionEvent e1, MotionEvent e2) {
		if (topLevelView == null || keyboardEnabled || e1 == null)
			return false;
		float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
		int fingers = e2.getPointerCount();
		if (Math.abs(dx) > Math.abs(dy))
			return (dx > 0) ? topLevelView.onTouchScrollRight(fingers) : topLevelView.onTouchScrollLeft(fingers);
		return (dy > 0) ? topLevelView.onTouchScrollDown(fingers) : topLevelView.onTouchScrollUp(fingers);
	}

	/**
	 * The view with the focus if it is accessible, else the top-level one.
	 */
	private AccessibleView getTargetView() {
		View focus = (rootView != null) ? rootView.findFocus() : null;
		while (focus != null && !(focus instanceof AccessibleView))
			focus = (focus.getParent() instanceof View) ? (View) focus.getParent() : null;
		return (focus != null) ? (AccessibleView) focus : topLevelView;
	}

	// BrailleClientCallback: commands of the braille display.

	@Override
	public void onBrailleSimulateKey(int key, boolean longPress) {
		if (eventWindow != null) {
			eventWindow.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			eventWindow.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}

	@Override
	public void onBrailleSimulateChar(char c) {
		onBrailleAddTextToCurrentControl(String.valueOf(c), false);
	}

	@Override
	public void onBrailleInvokeCommand(BrailleKeys keysState) {
		int command = keysState.getSuggestedCommand();
		AccessibleView target = getTargetView();
		if (!reviewActive && target != null && target.onBrailleCommand(keysState))
			return;
		switch (command) {
		case BrailleCommon.EEngine_Enter:
			if (reviewActive) {
				reviewCursor.onNavigationCommand(command);
				reviewCursor.deactivate();
				reviewActive = false;
			} else if (rootView != null) {
				// The main action of the focused control, as the centre key gives it.
				rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
				rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
			}
			break;
		case BrailleCommon.EEngine_PrevControl: case BrailleCommon.EEngine_NextControl:
		case BrailleCommon.EEngine_PrevTabControl: case BrailleCommon.EEngine_NextTabControl:
			// The moves from control to control start the review, then move it as the arrows do.
			if (!reviewActive) {
				reviewActive = reviewCursor.activate();
				break;
			}
		case BrailleCommon.EEngine_PrevCharacter: case BrailleCommon.EEngine_NextCharacter:
		case BrailleCommon.EEngine_PrevLine: case BrailleCommon.EEngine_NextLine:
			if (reviewActive) {
				reviewCursor.onNavigationCommand(command);
				break;
			}
			// Outside a review the arrow commands give their keys, as below.
		default:
			// The key the screen reader gives for the command.
			for (int[] key : COMMAND_KEYS)
				if (key[0] == command)
					onBrailleSimulateKey(key[1], false);
			break;
		}
	}

	@Override
	public void onBrailleAddTextToCurrentControl(String textToAdd, boolean insertAndReplace) {
		View focus = (rootView != null) ? rootView.findFocus() : null;
		if (textToAdd == null || !(focus instanceof EditText))
			return;
		EditText edit = (EditText) focus;
		int start = Math.max(0, Math.min(edit.getSelectionStart(), edit.getSelectionEnd()));
		int end = Math.max(0, Math.max(edit.getSelectionStart(), edit.getSelectionEnd()));
		edit.getText().replace(start, end, textToAdd);
		edit.setSelection(start + textToAdd.length());
	}

	@Override
	public void onBrailleActivate(int recordId) {
		View focus = (rootView != null) ? rootView.findFocus() : null;
		if (focus != null)
			focus.performClick();
	}

	@Override
	public void onBrailleConnected() {
		// The focused control is shown on the display, and spoken, as a move shows it.
		AccessibleView target = getTargetView();
		if (target != null)
			target.speak(10);
	}

	@Override
	public void onBrailleDisconnected() {
		reviewActive = false;
	}

	@Override
	public void onBrailleRefreshContents() {
		if (reviewActive)
			reviewCursor.brailleOutCurrentElement();
	}

	@Override
	public void onBrailleSpeak(int flush, String text) {
		if (speechClient != null)
			speechClient.speak(flush, text);
	}

	@Override
	public void onBrailleStop(int stopOnId) {
		if (speechClient != null)
			speechClient.stop(stopOnId);
	}
}
