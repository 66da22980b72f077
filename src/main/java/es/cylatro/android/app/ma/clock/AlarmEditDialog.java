package es.cylatro.android.app.ma.clock;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleCheckbox;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;

import java.util.Vector;

/**
 * Class AlarmEditDialog. Class for editing the fields of an alarm.
 */
public class AlarmEditDialog extends AccessibleDialog implements DialogInterface.OnDismissListener {
    /*
     * Member fields.
     */

    // Context from the Activity
    private Context parentContext = null;

    // Alarm manager and current alarm entry ref.
    private MAAlarmEntry alarmEntry = null;

    // This is set to true if we are dealing with a new alarm
    private boolean newAlarm = false;

    // Alarm manager
    private MAAlarmManager alarmManager = null;

    // Dialog controls references
    private AccessibleSpinnerMultiple alarmRecurrence = null;
    private AccessibleSpinnerMultiple alarmRingtone = null;
    private AccessibleCheckbox alarmActiveCheckbox = null;
    private AccessibleEditView alarmDescriptionEdit = null;
    private AccessibleTimePickerCF alarmTimePicker = null;

    // Selected ringtone URI
    private String selectedRingtone = "";

    // Vector for storing the Ringtone titles and URIs
    private Vector<RingtoneInfo> ringtones = null;

    // Background thread for loading the ringtones from the phone
    private Thread backgroundThread = null;

    // Options Menu for Ringtone selection
    private AccessibleOptionsMenu ringtoneMenu = null;

    // MediaPlayer used for playing ringtones before selection
    private MediaPlayer mediaPlayer = null;

    // Audio manager
    private AudioManager audioManager = null;

    /**
     * Constructor for creating the dialog from a given parent alarm activity.
     *
     * @param parent The parent context
     * @param alarmManager AlarmManager object reference
     */
    AlarmEditDialog(Context parent, MAAlarmManager alarmManager) {
        // The constructor starts loading the alarm ringtones on a separate thread, so the dialog
        // can show before the query ends. Every reader of ringtones joins that thread first.
        super(parent);

        // Save the parent context
        parentContext = parent;

        // Save the alarm DB reference
        this.alarmManager = alarmManager;

        // Set the view contents
        setContentView(R.layout.clock_edit_alarm);

        // Get audio manager reference
        audioManager = (AudioManager)parent.getSystemService(Context.AUDIO_SERVICE);

        // Create new background thread for ringtone loading
        backgroundThread = new Thread(new Runnable() {
            public void run() {
                // This runs off the UI thread. The result, which may be null, is passed on only
                // through the ringtones field, and doToneSelection and onStop read it after
                // join().
                ringtones = buildToneList(RingtoneManager.TYPE_ALARM);
            }
        });
        backgroundThread.start();
    }

    /**
     * Set the alarm entry and if it is a new or current alarm.
     *
     * @param alarm The alarm entry reference
     * @param newAlarm Set to TRUE if it is a new alarm or FALSE otherwise
     */
    public void setAlarmEntry(MAAlarmEntry alarm, boolean newAlarm) {
        // This must be called before the dialog starts, because onStart and saveDialog use
        // alarmEntry without a null check.
        alarmEntry = alarm;
        this.newAlarm = newAlarm;
    }

    /*
     * OnStart override. Set the button callbacks and fill the dialog controls.
     *
     * @see android.app.Dialog#onStart()
     */
    @Override
    public void onStart() {
        // Get control references
        alarmRecurrence = (AccessibleSpinnerMultiple)findViewById(R.id.clock_alarmrecurrence_spinner);
        alarmActiveCheckbox = (AccessibleCheckbox)findViewById(R.id.clock_activealarm_checkbox);
        alarmDescriptionEdit = (AccessibleEditView)findViewById(R.id.clock_alarmdescription_edit);
        alarmTimePicker = (AccessibleTimePickerCF)findViewById(R.id.clock_alarmtime_picker);
        alarmRingtone = (AccessibleSpinnerMultiple)findViewById(R.id.clock_alarmringtone_spinner);

        // Set 24 hour clock if applicable
        alarmTimePicker.setIs24HourView(DateFormat.is24HourFormat(context));

        // Create the hook to load ringtones
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret;

                // Enter and D-pad center are consumed on both key down and key up, so neither
                // reaches the control's own handling. The tone menu opens only on ACTION_UP, once
                // per press.
                ret = true;
                switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        doToneSelection();
                    break;

                default:
                    // Any other key returns false so the control keeps its normal behaviour, such
                    // as focus movement.
                    ret = false;
                    break;
                }

                return ret;
            }
        };
        // Enter or center on the ringtone control opens the menu built by doToneSelection.
        alarmRingtone.setKeyListener(keyListener);

        // Set the controls content
        if (newAlarm) {
            // Deactivate active alarm checkbox
            alarmActiveCheckbox.setVisibility(View.GONE);
            // For a new alarm the checkbox reference is dropped. saveDialog reads it only when
            // newAlarm is false and otherwise always stores the alarm as active.
            alarmActiveCheckbox = null;
        } else {
            alarmActiveCheckbox.setVisibility(View.VISIBLE);

            // Alarm is active?
            alarmActiveCheckbox.setChecked(alarmEntry.isActive());
        }

        // Add all recurrence options to spinner (values are day bit flags)
        alarmRecurrence.clearOptions();
        // Option values are day bit flags that saveDialog ORs together. Monday (1), Wednesday (4)
        // and Friday (16) give 21. The "none" value 0 adds no bit, so selecting only it stores 0.
        alarmRecurrence.addOption(0,
                                  context.getString(R.string.clock_alarm_recurrence_none));
        alarmRecurrence.addOption(1,
                                  context.getString(R.string.clock_alarm_recurrence_monday),
                                  alarmEntry.getRecurrenceDay(1));
        alarmRecurrence.addOption(2,
                                  context.getString(R.string.clock_alarm_recurrence_tuesday),
                                  alarmEntry.getRecurrenceDay(2));
        alarmRecurrence.addOption(4,
                                  context.getString(R.string.clock_alarm_recurrence_wednesday),
                                  alarmEntry.getRecurrenceDay(4));
        alarmRecurrence.addOption(8,
                                  context.getString(R.string.clock_alarm_recurrence_thursday),
                                  alarmEntry.getRecurrenceDay(8));
        alarmRecurrence.addOption(16,
                                  context.getString(R.string.clock_alarm_recurrence_friday),
                                  alarmEntry.getRecurrenceDay(16));
        alarmRecurrence.addOption(32,
                                  context.getString(R.string.clock_alarm_recurrence_saturday),
                                  alarmEntry.getRecurrenceDay(32));
        alarmRecurrence.addOption(64,
                                  context.getString(R.string.clock_alarm_recurrence_sunday),
                                  alarmEntry.getRecurrenceDay(64));

        // Add a dismiss listener for closing the popup and talking the title
        alarmRecurrence.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Announces the clock name again once the recurrence popup closes, stopping any
                // current speech first.
                SpeechClient speechClient = parentActivity.getSpeechClient();

                if (null != speechClient) {
                    speechClient.stop(20);
                    speechClient.speakAnnounce(20,
                                               context.getString(R.string.clock_activity_name_clock));
                }
            }
        });

        // Set alarm data
        alarmDescriptionEdit.setText(alarmEntry.getName());
        alarmTimePicker.setCurrentHour(alarmEntry.getHour());
        alarmTimePicker.setCurrentMinute(alarmEntry.getMinute());

        // Set ringtone
        selectedRingtone = alarmEntry.getRingtone();

        // May be set next controls?
        if (DateFormat.is24HourFormat(context) == false) {
            // In 12-hour mode, moving up or left from the recurrence control lands on the AM/PM
            // button if the picker has one. In 24-hour mode there is none, so it lands on the
            // minute field.
            if (alarmTimePicker.getAmPmButton() != null) {
                alarmRecurrence.setNextFocusUpId(alarmTimePicker.getAmPmButton().getId());
                alarmRecurrence.setNextFocusLeftId(alarmTimePicker.getAmPmButton().getId());
            }
        } else {
            alarmRecurrence.setNextFocusUpId(alarmTimePicker.getMinuteEdit().getId());
            alarmRecurrence.setNextFocusLeftId(alarmTimePicker.getMinuteEdit().getId());
        }

        // Set the cancel button callback
        AccessibleButton cancelButton = (AccessibleButton)findViewById(R.id.clock_editalarm_cancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // Set the OK button callback
        AccessibleButton okButton = (AccessibleButton)findViewById(R.id.clock_editalarm_okbutton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog();
            }
        });

        // Set initial focus. Only if not in touch mode.
        if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(parentContext)) {
            setFocusOnShow(alarmDescriptionEdit);
        }

        // Call superclass
        super.onStart();
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#onStop()
     */
    @Override
    public void onStop() {
        // Wait background for awhile
        try {
            // Blocks until the ringtone loader ends so it does not outlive the dialog. ringtones
            // may still be null afterwards.
            backgroundThread.join();
        } catch (Exception e) {
            // Ignore it
        }

        // Destroy media player
        if (mediaPlayer != null) {
            // Releases any preview player left over from the ringtone menu.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onStop();
    }

    /*
     * On dismiss override.
     *
     * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Nothing to do here
    }

    /**
     * Save dialog settings.
     */
    public void saveDialog() {
        // Start to fill alarm entry
        alarmEntry.setHour(alarmTimePicker.getCurrentHour());
        alarmEntry.setMinute(alarmTimePicker.getCurrentMinute());
        alarmEntry.setName(alarmDescriptionEdit.getText().toString());
        // Stores the URI of the last tone picked in the menu, or the entry's previous value if
        // none was picked.
        alarmEntry.setRingtone(selectedRingtone);

        // Build recurrence flags
        int[] recurSelection;
        // Starts at 0 so an empty selection stores no recurrence days.
        int recurrence = 0;
        recurSelection = alarmRecurrence.getSelection();
        for (int i=0; i<recurSelection.length; i++) {
            Log.v("EDIT", "RECURRENCE FLAG: " + recurSelection[i]);
            // Each day has its own bit, so OR combines them without overlap. Tuesday 2 | Sunday 64
            // gives 66.
            recurrence |= recurSelection[i];
        }
        alarmEntry.setRecurrenceFlags(recurrence);

        // Add to database or update alarm entry
        if (newAlarm) {
            // A newly created alarm is always stored as active. The checkbox is used only for
            // existing alarms.
            alarmEntry.setActive(true);
            alarmManager.addAlarmToDB(alarmEntry);
        } else {
            alarmEntry.setActive(alarmActiveCheckbox.isChecked());
            alarmManager.updateAlarmFromDB(alarmEntry);
        }

        // Announce whether the alarm is active
        SpeechClient speechClient = parentActivity.getSpeechClient();
        // The announcement reads the active flag just written, so it matches what was saved.
        if (speechClient != null) {
            speechClient.stop(10000);
            if (alarmEntry.isActive())
                speechClient.speak(10000,
                                   context.getString(R.string.clock_alarm_set_notification));
            else
                speechClient.speak(10000,
                                   context.getString(R.string.clock_alarm_not_active_notification));
        }

        // Update system alarms and dismiss dialog
        alarmManager.updateSystemAlarms();
        // The dialog closes only after the entry is stored and updateSystemAlarms has run.
        dismiss();
    }

    /*
     * Internal class to hold the ringtone information.
     *
     */
    private class RingtoneInfo {
        /*
         * Members of this class.
         */

        // Title
        public String mTitle;

        // Uri
        public Uri mUri;
    }

    /**
     * Create a Vector of RingtoneInfo with all found ringtones.
     *
     * @param toneType RingtoneManager type
     *
     * @return A vector with all found Ringtones, or null if no ringtones were found
     */
    private Vector<RingtoneInfo> buildToneList(int toneType) {
        // Runs on the background thread. Returns null when the cursor is null or empty, never an
        // empty vector.
        Vector<RingtoneInfo> result;
        RingtoneManager ringtoneMgr;
        Cursor cursor;

        // Query every ringtone of the given type
        result = null;
        ringtoneMgr = new RingtoneManager(context);
        ringtoneMgr.setIncludeDrm(true);
        ringtoneMgr.setType(toneType);
        cursor = ringtoneMgr.getCursor();
        Log.v("EDIT", "Cursor: " + cursor);
        if (cursor != null && cursor.moveToFirst()) {
            // idx follows the cursor row, so getRingtoneUri(idx) returns the URI for the same row
            // as the title read here. Both must advance together.
            int idx = 0;

            // Moved to the first entry
            Log.v("EDIT", "Moved to first");
            result = new Vector<RingtoneInfo>();
            do {
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                Uri ruri = ringtoneMgr.getRingtoneUri(idx++);
                RingtoneInfo entry = new RingtoneInfo();
                entry.mTitle = title;
                entry.mUri = ruri;
                result.add(entry);
            } while (cursor.moveToNext());
        }

        return result;
    }

    /**
     * Find a selected tone URI on the ringtones vector.
     *
     * @param list Ringtones vector
     * @param uri Selected tone URI
     *
     * @return Found index, or 0 if not found. Use with care and wait for background thread to complete.
     */
    private int findToneIndexInList(Vector<RingtoneInfo> list, String uri) {
        // 0 is the fallback both when the list is null and when no URI matches, so the menu then
        // starts on the first tone.
        int result = 0;

        // Enter if list not null
        if (list != null) {
            int count = list.size();

            for (int i = 0; i < count; i++) {
                Uri ruri = list.get(i).mUri;

                // The comparison ignores case, and the first match wins.
                if (ruri.toString().compareToIgnoreCase(uri.toString()) == 0) {
                    // Found index
                    result = i;
                    break;
                }
            }
        }

        // Return result
        return result;
    }

    /**
     * Tone loading and selection.
     */
    private void doToneSelection() {
        Log.v("EDIT", "doToneSelection " + ringtones);

        // Wait for thread to finish loading (only if not finished)
        try {
            // This join runs on the UI thread. If loading has not ended, key handling waits until
            // it does.
            backgroundThread.join();
        } catch (Exception e) {
            // Ignore it
        }

        // This is read after the join. A null list means no tones were found, and no menu is
        // shown.
        final Vector<RingtoneInfo> list = ringtones;

        // Enter if list valid
        if (list != null) {
            // Create options menu
            ringtoneMenu = new AccessibleOptionsMenu(context);
            ringtoneMenu.setSpeechClient(null);

            // Add all titles to the popup menu
            int itemCount = list.size();
            for (int i = 0; i < itemCount; i++) {
                // Add item to options menu
                ringtoneMenu.addOption(i, list.get(i).mTitle);
            }

            // Set the cancel listener to announce the dialog title again
            ringtoneMenu.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Wait at least 500 ms for triggering notifications
                    Handler localHandler = new Handler();
                    localHandler.postDelayed(new Runnable() {
                        public void run() {
                            SpeechClient speechClient = parentActivity.getSpeechClient();

                            // Stop the playback and speak label
                            if (null != speechClient) {
                                speechClient.stop(20);
                                speechClient.speakAnnounce(20,
                                                           context.getString(R.string.clock_activity_name_clock));
                            }
                        }
                    }, 500);
                }
            });

            // Set a dismiss listener to stop tone
            ringtoneMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
                // However the menu closes, speech stops and the preview player is released, so no
                // tone keeps playing after the menu is gone.
                public void onDismiss(DialogInterface dialog) {
                    SpeechClient speechClient = parentActivity.getSpeechClient();

                    if (speechClient != null) {
                        // Stop every possible playback
                        speechClient.stop(20);
                    }

                    // Destroy media player
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            });

            // Register an OnItemClickListener for item selection
            final class OptionsMenuHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
                Vector<RingtoneInfo> list;

                /**
                 * Holds the same list the menu items were built from, so a menu position maps
                 * directly to its RingtoneInfo.
                 */
                OptionsMenuHandler(Vector<RingtoneInfo> items) {
                    list = items;
                }

                /*
                 * OnClickItem. User selected a value. Destroy the dialog and notify user.
                 *
                 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
                 */
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Close the menu
                    ringtoneMenu.dismiss();

                    // Set tone URI
                    RingtoneInfo info = list.get(position);
                    // Picking an item only updates selectedRingtone. Nothing is stored until
                    // saveDialog runs.
                    if (info != null)
                        selectedRingtone = info.mUri.toString();

                    // Wait at least 500 ms for triggering notifications
                    Handler localHandler = new Handler();
                    localHandler.postDelayed(new Runnable() {
                        public void run() {
                            SpeechClient speechClient = parentActivity.getSpeechClient();

                            // Speak the text
                            if (null != speechClient) {
                                speechClient.stop(20);
                                speechClient.speakAnnounce(20,
                                                           info.mTitle + " " +
                                                           context.getString(R.string.access_edit_selected) + ". " +
                                                           context.getString(R.string.clock_activity_name_clock));
                            }
                        }
                    }, 500);
                }

                /*
                 * OnNothingSelected. No item is focused.
                 *
                 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
                 */
                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                    // Nothing to do here
                }

                /*
                 * OnItemSelected. The given position is gaining focus.
                 *
                 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
                 */
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, final int position, long id) {
                    // Kill existing player
                    if (mediaPlayer != null) {
                        // Only one preview plays at a time: the previous player is released before
                        // the next tone is queued.
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    // Get tone info
                    final RingtoneInfo ringtone = list.get(position);
                    // The spoken position is 1-based, so item 0 of a 12-tone list is read as "1 of
                    // 12". The tone plays after that speech ends.
                    if (ringtone != null) {
                        SpeechClient speechClient = parentActivity.getSpeechClient();

                        // Speak the text
                        if (null != speechClient) {
                            // !! STOP EVERYTHING BEFORE STARTING THE RINGTONE
                            speechClient.stop(20);

                            // Try to create media player
                            final class RingtonePlayer implements SpeechClientListener {
                                // Ringtone URI
                                private Uri uri;

                                /**
                                 * Constructor for the ringtone player listener.
                                 *
                                 * @param uri Ringtone URI
                                 */
                                RingtonePlayer(Uri uri) {
                                    this.uri = uri;
                                }

                                /*
                                 * OnSpeechCompleted. When SpeechClient completed, the ringtone is played.
                                 *
                                 * @see es.cylatro.android.lib.accessibility.speech.SpeechClientListener#onSpeechCompleted(java.lang.String)
                                 */
                                @Override
                                public void onSpeechCompleted(String utteranceId) {
                                    // Runs after the title has been spoken, so the preview does
                                    // not overlap speech. A failure in create or start leaves
                                    // mediaPlayer null, and no preview plays.
                                    try {
                                        // Create media player
                                        mediaPlayer = MediaPlayer.create(context, this.uri);
                                        mediaPlayer.start();
                                    } catch (Exception ex) {
                                        // Ignore it
                                        mediaPlayer = null;
                                    }
                                }
                            }

                            // Make the query to the speech client and play ringtone when complete
                            speechClient.speakNotify(20,
                                                     ringtone.mTitle + " " + (position + 1) + " " +
                                                     context.getString(R.string.access_generic_of) + " " +
                                                     list.size(),
                                                     new RingtonePlayer(ringtone.mUri));
                        }
                    }
                }
            }
            // One handler serves both item clicks and focus changes.
            final OptionsMenuHandler handler = new OptionsMenuHandler(list);
            ringtoneMenu.setItemClickListener(handler);
            // The menu starts on the tone already stored for the alarm, or on the first tone if
            // that one is not in the list.
            ringtoneMenu.setDefaultSelectedItem(findToneIndexInList(list, this.selectedRingtone));

            // Show it and wait for results
            ringtoneMenu.show();

            // Register an OnItemSelectedListener for when item is focused only if ListView is valid
            AccessibleListView listView = ringtoneMenu.getListView();
            // The focus listener is attached after show() and only if the list view exists.
            // Without it, moving through the items plays no preview.
            if (listView != null)
                listView.setOnItemSelectedListener(handler);
        }
    }
}
