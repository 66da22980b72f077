/*
 * Replaces the stock text-entry preference dialog with an accessible one. Once the dialog is
 * shown, the stored text is copied into an AccessibleEditView from the dialog layout and wired to
 * the host activity's speech, braille, sound and input services. The platform's OK and Cancel
 * buttons are swapped for accessible buttons that forward clicks to the hidden originals, and
 * focus is chained between the edit view and the buttons. The input manager is pointed at the
 * dialog window, the title is spoken and the window is made full screen. On close, accepted text
 * is copied back into the preference's hidden EditText before the superclass handles it, and the
 * activity is told the dialog closed.
 */
package es.cylatro.android.lib.accessibility.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;

/**
 * Simple accessible version of EditTextPreference.
 */
public class AccessibleEditTextPreference extends EditTextPreference {
  /**
   * Host activity that supplies every service handed to the dialog views; the constructor casts
   * the context to it, so the preference only works inside an AccessiblePreferenceActivity.
   */
  private AccessiblePreferenceActivity parent = null;
  private AccessibleEditView editText = null;
  /**
   * The original dialog buttons are kept after they leave the layout because the new buttons and
   * the editor action call performClick on them, which still runs the dialog's own click handling.
   */
  private Button oldPositiveButton = null;
  private Button oldNegativeButton = null;
  private AlertDialog promptDialog = null;
  private AccessibilityInputManager accessibilityInputManager = null;
  private Context context = null;
  /**
   * True only when the XML declares an attribute named password whose value is "true" in any
   * letter case, for example password="True".
   */
  private boolean bPassword = false;

  public AccessibleEditTextPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    this.parent = (AccessiblePreferenceActivity) context;

    // Attributes are matched by name alone, so a password attribute in any namespace counts; the
    // loop stops at the first one whose value is true.
    final int count = attrs.getAttributeCount();

    for (int i = 0; i < count; i++) {
      final String name = attrs.getAttributeName(i);

      if (name.equalsIgnoreCase("password")) {
        final String value = attrs.getAttributeValue(i);
        if (value.equalsIgnoreCase("true")) {
          bPassword = true;
          break;
        }
      }
    }
  }

  /**
   * Override that replaces the dialog buttons with accessible ones, shows the dialog full screen
   * and speaks the dialog title.
   * 
   * @param state The default saved state.
   */
  @Override
  protected void showDialog(Bundle state) {
    // The superclass creates and shows the dialog first; only after that do getDialog and
    // getButton return the live dialog and its buttons.
    super.showDialog(state);
    promptDialog = (AlertDialog) getDialog();
    if (promptDialog != null) {
      // The view with id message in the dialog layout must be an AccessibleEditView, or this cast
      // fails.
      editText = (AccessibleEditView) promptDialog.findViewById(R.id.message);
      // Starts from the preference's current text, or from an empty string when there is no
      // EditText.
      editText.setText((getEditText() != null) ? getEditText().getText() : "");
      editText.setSpeechClient(parent.getSpeechClient());
      editText.setBrailleClient(parent.getBrailleClient());
      editText.setSoundManager(parent.getSoundManager());
      editText.setSharedPreferences(parent.getSharedPreferences());
      editText.setInputManager(parent.getAccessibilityInputManager());
      if (bPassword) {
        // If the EditText has a "password" attribute we must set the password variation
        // and the PasswordTransformationMethod
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTransformationMethod(new PasswordTransformationMethod());
      } else {
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
      }
      editText.moveToBottom();
      // Selecting all the text lets the first keystroke replace the old value.
      editText.selectAll();
      // An editor action, such as the keyboard's done key, acts as OK; the field is read when the
      // action fires, so it sees the button fetched below.
      editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          oldPositiveButton.performClick();
          return true;
        }
      });

      oldPositiveButton = promptDialog.getButton(DialogInterface.BUTTON_POSITIVE);
      final AccessibleButton newPositiveButton;
      if (oldPositiveButton != null) {
        newPositiveButton = new AccessibleButton(context, null);
        newPositiveButton.setLayoutParams(oldPositiveButton.getLayoutParams());
        newPositiveButton.setText(oldPositiveButton.getText());
        // The new button reuses the old id so that the focus links below, which go by id, lead to
        // it.
        newPositiveButton.setId(oldPositiveButton.getId());
        oldPositiveButton.setVisibility(View.INVISIBLE);
        ((ViewGroup) oldPositiveButton.getParent()).addView(newPositiveButton);
        ((ViewGroup) oldPositiveButton.getParent()).removeView(oldPositiveButton);
        newPositiveButton.setSpeechClient(parent.getSpeechClient());
        newPositiveButton.setBrailleClient(parent.getBrailleClient());
        newPositiveButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            oldPositiveButton.performClick();
          }
        });

        // Focus order runs edit view, then OK, then Cancel, and back again in reverse.
        editText.setNextFocusDownId(newPositiveButton.getId());
        editText.setNextFocusRightId(newPositiveButton.getId());

        newPositiveButton.setNextFocusUpId(editText.getId());
        newPositiveButton.setNextFocusLeftId(editText.getId());

      } else {
        newPositiveButton = null;
      }

      oldNegativeButton = promptDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
      if (oldNegativeButton != null) {
        AccessibleButton newNegativeButton = new AccessibleButton(context, null);
        newNegativeButton.setLayoutParams(oldNegativeButton.getLayoutParams());
        newNegativeButton.setText(oldNegativeButton.getText());
        newNegativeButton.setId(oldNegativeButton.getId());
        oldNegativeButton.setVisibility(View.INVISIBLE);
        ((ViewGroup) oldNegativeButton.getParent()).addView(newNegativeButton);
        ((ViewGroup) oldNegativeButton.getParent()).removeView(oldNegativeButton);
        newNegativeButton.setSpeechClient(parent.getSpeechClient());
        newNegativeButton.setBrailleClient(parent.getBrailleClient());
        newNegativeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            oldNegativeButton.performClick();
          }
        });

        if (newPositiveButton != null) {
          newPositiveButton.setNextFocusDownId(newNegativeButton.getId());
          newPositiveButton.setNextFocusRightId(newNegativeButton.getId());

          newNegativeButton.setNextFocusUpId(newPositiveButton.getId());
          newNegativeButton.setNextFocusLeftId(newPositiveButton.getId());
        } else {
          // With no OK button, Cancel is linked straight to the edit view.
          editText.setNextFocusDownId(newNegativeButton.getId());
          editText.setNextFocusRightId(newNegativeButton.getId());

          newNegativeButton.setNextFocusUpId(editText.getId());
          newNegativeButton.setNextFocusLeftId(editText.getId());
        }
      }

      SpeechClient speechClient = this.parent.getSpeechClient();

      // The input manager is given the dialog's window and decor view so that key input and review
      // act on the dialog and not on the activity behind it.
      accessibilityInputManager = parent.getAccessibilityInputManager();
      accessibilityInputManager.setTopLevelAccesibleView(null);
      accessibilityInputManager.getReviewCursor().setTopLevelReviewCursorElement(null);
      accessibilityInputManager.setEventWindow(promptDialog.getWindow());
      accessibilityInputManager.setView((ViewGroup) promptDialog.getWindow().getDecorView());

      // Speak dialog name
      if (speechClient != null) {
        String title = null;
        if (getDialogTitle() != null) title = getDialogTitle().toString();

        // Any speech already under way is stopped with the same first argument that the following
        // speak calls use; the title is spoken only if one is set, then the access_dialog_name
        // string.
        speechClient.stop(15);
        if (title != null) {
          speechClient.speak(15, title);
        }
        speechClient.speak(15, context
            .getString(R.string.access_dialog_name));
      }

      // Layout and flags are applied after the dialog is shown, so the window is resized to fill
      // the screen.
      promptDialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
      promptDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  /**
   * The preference's own EditText, which keeps the value, stays in the dialog but hidden, so
   * that the platform can show the soft input through it once the dialog is up.
   *
   * @param dialogView The dialog layout (a ViewGroup holding the AccessibleEditView).
   * @param editText The preference's own EditText.
   */
  @Override
  protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
    // The root of the dialog layout must be a ViewGroup because of the cast below; the hidden
    // EditText only holds the value and is never seen.
    editText.setVisibility(View.GONE);
    ((ViewGroup) dialogView).addView(editText);
  }

  /**
   * Update the value of the preference if the user has accepted the input. This is accomplished by
   * directly setting the input text into the hidden EditText view underneath this preference. Once
   * complete, call the superclass onDialogClosed method.
   * 
   * @param positiveResult True if ok was pressed, false if cancel.
   */
  @Override
  protected void onDialogClosed(boolean positiveResult) {
    if (positiveResult) {
      // Only an accepted dialog copies its text back, so Cancel leaves the stored value as it was.
      getEditText().setText(editText.getText());
    }
    // This comes after the copy so that the superclass sees the new text when it handles a
    // positive result.
    super.onDialogClosed(positiveResult);

    // The activity is told the dialog closed only after the superclass has finished.
    parent.onDialogDismissed();
  }

}
