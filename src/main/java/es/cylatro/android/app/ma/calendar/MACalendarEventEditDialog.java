/*
 * Builds the screen for creating or editing one calendar event, then turns the filled-in fields
 * into an MACalendarEventObject for MACalendarManager. The constructor inflates the layout and
 * sets up the accessible date and time pickers with spoken prompts and explicit focus links. It
 * fills the calendar spinner from a snapshot of the available calendars and attaches the all-day,
 * OK, invitee and Cancel listeners. When an existing entry is given, loadEntry then copies it into
 * the fields. OK reads the fields back, rejects an end before the start, and passes the event to
 * UpdateCalendarEntry when an entry exists or to AddCalendarEntry otherwise; nButton records which
 * button closed the dialog.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.view.AccessibleDatePickerCF;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The calendars snapshot is shared by the constructor, loadEntry and the OK handler, so spinner
 * positions in all three refer to the same filtered list.
 */
public class MACalendarEventEditDialog extends AccessibleDialog {

    /**
     * Codes stored in nButton and returned by getButton, so the caller can tell how the dialog was
     * closed.
     */
    public static final int BUTTON_OK = 1;
    public static final int BUTTON_CANCEL = 2;

    /**
     * Request code sent with the contact-picker launch, so the parent activity can tell this
     * result apart from its other requests.
     */
    public static final int EMAIL_PICK_CONTACT_INVITATION = 1;
    /**
     * Stays 0, which is neither button code, until OK, Cancel or setButton changes it.
     */
    private int nButton = 0;
    private MACalendarActivity parentActivity = null;
    private MACalendarManager calendarManager = null;
    /**
     * Filled once in the constructor from calendarManager.getAvailableCalendars() and read again
     * by loadEntry and the OK handler.
     */
    ArrayList<MACalendarObject> calendars = null;
    /**
     * Null for a new event; the OK handler chooses between update and add by testing this field,
     * not mIsNew.
     */
    protected MACalendarGridEntry entry = null;
    /**
     * Only decides whether the pickers are pre-filled from currentCalendarDate; it has no effect
     * on saving.
     */
    private boolean mIsNew = false;
    protected Date currentCalendarDate = null;
    /**
     * Empty for new events; loadEntry copies the entry's rule here, and a non-empty value makes OK
     * update the entry as a recurrence with that rule.
     */
    protected String previousRecurrence = "";

    /**
     * With a null activity only the super call and the first field assignments run, so the dialog
     * gets no layout and no listeners.
     */
    public MACalendarEventEditDialog(MACalendarActivity activity, MACalendarGridEntry entry, Date currentCalendarDate,
            boolean isNew) {
        super(activity);
        this.entry = entry;
        this.currentCalendarDate = currentCalendarDate;
        parentActivity = activity;
        if (parentActivity != null) {
            // Fetched once here; the OK handler uses this same manager for both the update and the
            // add call.
            calendarManager = this.parentActivity.getCalendarManager();
            mIsNew = isNew;
            // Has to come before every findViewById below, since all the views are looked up in
            // this layout.
            setContentView(R.layout.calendar_edit_event);

            ((AccessibleEditView) findViewById(R.id.calendar_subject_edit)).setMustJumpOnEnter(false);
            ((AccessibleEditView) findViewById(R.id.calendar_subject_edit))
                    .setInputManager(getAccessibilityInputManager());
            ((AccessibleEditView) findViewById(R.id.calendar_location_edit)).setMustJumpOnEnter(true);
            ((AccessibleEditView) findViewById(R.id.calendar_description_edit)).setMustJumpOnEnter(false);
            ((AccessibleEditView) findViewById(R.id.calendar_description_edit))
                    .setInputManager(getAccessibilityInputManager());

            AccessibleDatePickerCF startDate = (AccessibleDatePickerCF) findViewById(R.id.calendar_date_from_datepicker);
            // startTime and endTime are final because the all-day click listener uses them to hide
            // and show the time pickers.
            final AccessibleTimePickerCF startTime = (AccessibleTimePickerCF) findViewById(R.id.calendar_time_from_timepicker);
            AccessibleDatePickerCF endDate = (AccessibleDatePickerCF) findViewById(R.id.calendar_date_to_datepicker);
            final AccessibleTimePickerCF endTime = (AccessibleTimePickerCF) findViewById(R.id.calendar_time_to_timerpicker);

            // The 24-hour setting decides which view is the last focusable field of each time
            // picker: the minute edit in 24-hour mode, the AM/PM button otherwise.
            boolean is24HourFormat = DateFormat.is24HourFormat(context);
            startTime.setIs24HourView(is24HourFormat);
            endTime.setIs24HourView(is24HourFormat);

            // The end is the start plus 30 minutes, and the end date picker is set after the add,
            // so the date rolls over correctly: 23:45 on day D gives a start of D 23:45 and an end
            // of D+1 00:15.
            if (mIsNew && currentCalendarDate != null) // populate the dates with the current selected date if any
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(currentCalendarDate);
                startDate.setCurrentDate(cal);
                int hourIn24 = cal.get(Calendar.HOUR_OF_DAY);// your hour in 24hr format, could be 0 or 13
                startTime.setCurrentHourAndMinute(hourIn24, cal.get(Calendar.MINUTE));
                cal.add(Calendar.MINUTE, 30); // 30 minutes ahead
                endDate.setCurrentDate(cal);
                hourIn24 = cal.get(Calendar.HOUR_OF_DAY);// your hour in 24hr format, could be 0 or 13
                endTime.setCurrentHourAndMinute(hourIn24, cal.get(Calendar.MINUTE));
            }

            // Each prompt puts the start or end word in front of the field name, so a spoken
            // prompt tells the start date fields from the end date fields.
            startDate.getDayEdit().setPrompt(
                    parentActivity.getString(R.string.calendar_start) + " "
                            + parentActivity.getString(R.string.calendar_day));
            startDate.getMonthButton().setPrompt(
                    parentActivity.getString(R.string.calendar_start) + " "
                            + parentActivity.getString(R.string.calendar_month));
            startDate.getYearEdit().setPrompt(
                    parentActivity.getString(R.string.calendar_start) + " "
                            + parentActivity.getString(R.string.calendar_year));

            // Down and right from the start year edit lead to the start hour, which is where focus
            // goes after the date part.
            startDate.getYearEdit().setNextFocusDownId(startTime.getHourEdit().getId());
            startDate.getYearEdit().setNextFocusRightId(startTime.getHourEdit().getId());

            startTime.getMinuteEdit().setPrompt(
                    parentActivity.getString(R.string.calendar_start) + " "
                            + parentActivity.getString(R.string.calendar_minute));
            startTime.getHourEdit().setPrompt(parentActivity.getString(R.string.calendar_start) + " " + parentActivity.getString(R.string.calendar_hour));

            // setup for start
            View startDateFormattedLastField = startDate.getFormattedLastField();
            // The picker may report no last field; when it does, focus is linked both ways between
            // that field and the start hour edit.
            if (startDateFormattedLastField != null) {
                startDateFormattedLastField.setNextFocusDownId(startTime.getHourEdit().getId());
                startDateFormattedLastField.setNextFocusRightId(startTime.getHourEdit().getId());
                startTime.getHourEdit().setNextFocusUpId(startDateFormattedLastField.getId());
                startTime.getHourEdit().setNextFocusLeftId(startDateFormattedLastField.getId());
            }

            View endDateFormattedFirstField = endDate.getFormattedFirstField();

            // Connects the last field of the start time to the first field of the end date, and
            // points the location edit back to the last field of the end time, for whichever time
            // layout is in use.
            if (is24HourFormat) {
                if (endDateFormattedFirstField != null) {
                    startTime.getMinuteEdit().setNextFocusDownId(endDateFormattedFirstField.getId());
                    startTime.getMinuteEdit().setNextFocusRightId(endDateFormattedFirstField.getId());
                    endDateFormattedFirstField.setNextFocusUpId(startTime.getMinuteEdit().getId());
                    endDateFormattedFirstField.setNextFocusLeftId(startTime.getMinuteEdit().getId());
                }
                ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusUpId(endTime.getMinuteEdit().getId());
                ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusLeftId(endTime.getMinuteEdit().getId());
            }
            else {
                if (endDateFormattedFirstField != null) {
                    startTime.getAmPmButton().setNextFocusDownId(endDateFormattedFirstField.getId());
                    startTime.getAmPmButton().setNextFocusRightId(endDateFormattedFirstField.getId());
                    endDateFormattedFirstField.setNextFocusUpId(startTime.getAmPmButton().getId());
                    endDateFormattedFirstField.setNextFocusLeftId(startTime.getAmPmButton().getId());
                }
                ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusUpId(endTime.getAmPmButton().getId());
                ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusLeftId(endTime.getAmPmButton().getId());
            }

            endDate.getDayEdit().setPrompt(
                    parentActivity.getString(R.string.calendar_end) + " "
                            + parentActivity.getString(R.string.calendar_day));
            endDate.getMonthButton().setPrompt(
                    parentActivity.getString(R.string.calendar_end) + " "
                            + parentActivity.getString(R.string.calendar_month));
            endDate.getYearEdit().setPrompt(
                    parentActivity.getString(R.string.calendar_end) + " "
                            + parentActivity.getString(R.string.calendar_year));

            // Down and right from the end year edit lead to the end hour edit, the same way as for
            // the start picker.
            endDate.getYearEdit().setNextFocusDownId(endTime.getHourEdit().getId());
            endDate.getYearEdit().setNextFocusRightId(endTime.getHourEdit().getId());

            endTime.getMinuteEdit().setPrompt(
                    parentActivity.getString(R.string.calendar_end) + " "
                            + parentActivity.getString(R.string.calendar_minute));
            endTime.getHourEdit().setPrompt(parentActivity.getString(R.string.calendar_end) + " " + parentActivity.getString(R.string.calendar_hour));

            // setup for end
            View endDateFormattedLastField = endDate.getFormattedLastField();
            // Does the same for the end picker as the start block above: a two-way link between
            // the end date's last field and the end hour edit.
            if (endDateFormattedLastField != null) {
                endDateFormattedLastField.setNextFocusDownId(endTime.getHourEdit().getId());
                endDateFormattedLastField.setNextFocusRightId(endTime.getHourEdit().getId());
                endTime.getHourEdit().setNextFocusUpId(endDateFormattedLastField.getId());
                endTime.getHourEdit().setNextFocusLeftId(endDateFormattedLastField.getId());
            }

            // The spinner's options and its selected position are read back by loadEntry and by
            // the OK handler.
            AccessibleSpinnerMultiple calendarSpinner = (AccessibleSpinnerMultiple) findViewById(R.id.calendar_calendar_spinner);

            // only calendars with an access level above 600 are offered
            if (calendarManager != null) {
                // Each option's value is the calendar id parsed as an int and its label is the
                // name; a non-numeric id or access level makes Integer.parseInt throw.
                calendars = calendarManager.getAvailableCalendars();
                calendarSpinner.clearOptions();
                for (MACalendarObject c : calendars) {
                    // The comparison is strict, so a calendar whose level equals EDITOR_ACCESS is
                    // left out of the spinner.
                    if (Integer.parseInt(c.getAccessLevel()) > MACalendarManager.EDITOR_ACCESS) {
                        calendarSpinner.addOption(Integer.parseInt(c.getId()), c.getName());
                    }
                }
            }

            // The focus chain ends spinner, then OK, then Cancel, with Cancel pointing back up to
            // OK.
            calendarSpinner.setNextFocusDownId(findViewById(R.id.calendar_new_event_ok_button).getId());
            calendarSpinner.setNextFocusRightId(findViewById(R.id.calendar_new_event_ok_button).getId());

            findViewById(R.id.calendar_new_event_ok_button).setNextFocusDownId(
                    findViewById(R.id.calendar_new_event_cancel_button).getId());
            findViewById(R.id.calendar_new_event_cancel_button).setNextFocusUpId(
                    findViewById(R.id.calendar_new_event_ok_button).getId());

            ((CheckBox) findViewById(R.id.calendar_all_day_checkbox)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles by the current visibility of startTime, not by the checkbox state;
                    // the two stay in step because loadEntry hides the pickers when it checks the
                    // box.
                    int newVisibility = startTime.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                    startTime.setVisibility(newVisibility);
                    endTime.setVisibility(newVisibility);

                    View startDateFormattedLastEdit = startDate.getFormattedLastField();
                    View endDateFormattedFirstEdit = endDate.getFormattedFirstField();
                    View endDateFormattedLastEdit = endDate.getFormattedLastField();

                    // When the time pickers come back, the date fields link to them again,
                    // matching the links the constructor made for the timed layout.
                    if (newVisibility == View.VISIBLE) { // visible, attach start/end time
                        // The 24-hour setting is read again at click time, so the links follow the
                        // current setting rather than the one seen when the dialog was built.
                        boolean is24HourFormat = DateFormat.is24HourFormat(getContext());

                        if (startDateFormattedLastEdit != null) {
                            startDateFormattedLastEdit.setNextFocusDownId(startTime.getHourEdit().getId());
                            startDateFormattedLastEdit.setNextFocusRightId(startTime.getHourEdit().getId());
                        }
                        if (endDateFormattedFirstEdit != null) {
                            if (is24HourFormat) {
                                endDateFormattedFirstEdit.setNextFocusUpId(startTime.getMinuteEdit().getId());
                                endDateFormattedFirstEdit.setNextFocusLeftId(startTime.getMinuteEdit().getId());
                            }
                            else {
                                endDateFormattedFirstEdit.setNextFocusUpId(startTime.getAmPmButton().getId());
                                endDateFormattedFirstEdit.setNextFocusLeftId(startTime.getAmPmButton().getId());
                            }
                        }
                        if (endDateFormattedLastEdit != null) {
                            endDateFormattedLastEdit.setNextFocusDownId(endTime.getHourEdit().getId());
                            endDateFormattedLastEdit.setNextFocusRightId(endTime.getHourEdit().getId());

                        }
                        if (is24HourFormat) {
                            ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusUpId(endTime.getMinuteEdit().getId());
                            ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusLeftId(endTime.getMinuteEdit().getId());
                        }
                        else {
                            ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusUpId(endTime.getAmPmButton().getId());
                            ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusLeftId(endTime.getAmPmButton().getId());
                        }

                    }
                    else { // invisible, skip start/end time and attach to location
                        // With the time pickers gone, the start date's last field links to the end
                        // date's first field, and the end date's last field links to the location
                        // edit, so focus skips the hidden views.
                        if (startDateFormattedLastEdit != null && endDateFormattedFirstEdit != null) {
                            startDateFormattedLastEdit.setNextFocusDownId(endDateFormattedFirstEdit.getId());
                            startDateFormattedLastEdit.setNextFocusRightId(endDateFormattedFirstEdit.getId());
                            endDateFormattedFirstEdit.setNextFocusUpId(startDateFormattedLastEdit.getId());
                            endDateFormattedFirstEdit.setNextFocusLeftId(startDateFormattedLastEdit.getId());
                        }
                        if (endDateFormattedLastEdit != null) {
                            endDateFormattedLastEdit.setNextFocusDownId(((EditText) findViewById(R.id.calendar_location_edit)).getId());
                            endDateFormattedLastEdit.setNextFocusRightId(((EditText) findViewById(R.id.calendar_location_edit)).getId());
                            ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusUpId(endDateFormattedLastEdit.getId());
                            ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusLeftId(endDateFormattedLastEdit.getId());
                        }
                    }
                }
            });

            ((Button) findViewById(R.id.calendar_new_event_ok_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before validation, so getButton reports OK even when the end-date check
                    // below returns and leaves the dialog open.
                    nButton = BUTTON_OK;

                    MACalendarEventObject event = new MACalendarEventObject();

                    event.setSubject(((EditText) findViewById(R.id.calendar_subject_edit)).getText().toString());
                    boolean bAllDay = ((CheckBox) findViewById(R.id.calendar_all_day_checkbox)).isChecked();
                    event.setAllDay(bAllDay);
                    AccessibleDatePickerCF datePicker = (AccessibleDatePickerCF) findViewById(R.id.calendar_date_from_datepicker);
                    AccessibleDatePickerCF datePickerTo = (AccessibleDatePickerCF) findViewById(R.id.calendar_date_to_datepicker);

                    Calendar calendar = null;
                    if (!bAllDay) {
                        AccessibleTimePickerCF timePicker = (AccessibleTimePickerCF) findViewById(R.id.calendar_time_from_timepicker);
                        AccessibleTimePickerCF timePickerTo = (AccessibleTimePickerCF) findViewById(R.id.calendar_time_to_timerpicker);

                        calendar = Calendar.getInstance();
                        // The date comes from the date picker's Calendar; hour and minute come
                        // from the time picker and seconds are zeroed, so the result is a
                        // local-time instant.
                        calendar = datePicker.getCurrentDate();
                        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour()); // 00 to 23
                        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                        calendar.set(Calendar.SECOND, 0);
                        // For example, a start of 10:30 and an end of 11:00 on the same day store
                        // two local instants 1,800,000 ms apart.
                        event.setStartDateTime(calendar.getTimeInMillis());

                        calendar = datePickerTo.getCurrentDate();
                        calendar.set(Calendar.HOUR_OF_DAY, timePickerTo.getCurrentHour()); // 00 to 23
                        calendar.set(Calendar.MINUTE, timePickerTo.getCurrentMinute());
                        calendar.set(Calendar.SECOND, 0);
                        event.setEndDateTime(calendar.getTimeInMillis());

                    }
                    else // all day event: midnight UTC is taken as starting hour
                    {
                        // All-day events run from midnight UTC of the start date to midnight UTC
                        // of the day after the end date, as the calendar provider keeps them: the
                        // local midnight plus the zone's offset. For a single day D, that is D
                        // 00:00 to D+1 00:00 UTC, which is 24 hours.
                        calendar = Calendar.getInstance();
                        calendar = datePicker.getCurrentDate();
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        // For example, at UTC+1 with no daylight saving, local midnight of D is
                        // D-1 23:00 UTC, and adding 3,600,000 ms gives D 00:00 UTC.
                        event.setStartDateTime(calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));

                        calendar = datePickerTo.getCurrentDate();
                        // The day is added before the time is zeroed, so month and year ends roll
                        // over: an end date of 31 December gives 1 January of the next year.
                        calendar.add(Calendar.DATE, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        // The zone and DST offsets are read from the end date's own Calendar, so a
                        // range that crosses a DST change still ends on a UTC midnight.
                        event.setEndDateTime(calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
                    }

                    // Now, let's check if the end date is correct
                    if (event.getEndDateTime() < event.getStartDateTime() || (bAllDay && event.getEndDateTime() == event.getStartDateTime())) {
                        // An end strictly earlier than the start is rejected; equal times are
                        // accepted, except for an all-day event, where they mean an end date on
                        // the day before the start date.
                        parentActivity.getAccessibleActivityUtil().messageBox(0, "",
                                context.getString(R.string.calendar_end_date_later_than_start),
                                context.getString(android.R.string.ok), null, null, null, true);

                        // Returning here leaves the dialog open with the fields as typed; the
                        // built event is dropped and nothing reaches the manager.
                        return;
                    }

                    // Text fields are copied as typed; an empty field gives an empty string, not
                    // null.
                    event.setLocation(((EditText) findViewById(R.id.calendar_location_edit)).getText().toString());
                    event.setDescription(((EditText) findViewById(R.id.calendar_description_edit)).getText().toString());
                    // The invitee text goes into the event as a single string, in the ";"-joined
                    // form that appendInviteTo builds.
                    event.setInvitations(((EditText) findViewById(R.id.calendar_invite_to_edit)).getText().toString());

                    AccessibleSpinnerMultiple calendarSpinner = (AccessibleSpinnerMultiple) findViewById(R.id.calendar_calendar_spinner);

                    // the spinner only lists the calendars with an access level above 600,
                    // so its position has to be mapped back onto that filtered list
                    int position = calendarSpinner.getSelectedItemPosition();
                    MACalendarObject selectedCalendar = null;
                    for (MACalendarObject c : calendars) {
                        // Calendars below the threshold are skipped without decrementing, because
                        // && stops before position-- is evaluated. With A (too low), B and C
                        // offered and spinner position 1: A is skipped, B tests 1==0 and leaves 0,
                        // C tests 0==0 and is chosen.
                        if (Integer.parseInt(c.getAccessLevel()) > MACalendarManager.EDITOR_ACCESS && position-- == 0) {
                            selectedCalendar = c;
                            break;
                        }
                    }
                    // When the filtered walk finds nothing, the raw spinner position indexes the
                    // unfiltered list; an empty spinner has no position and sets no calendar, so an
                    // edited event stays in its own calendar.
                    event.setCalendar(selectedCalendar != null || calendarSpinner.getSelectedItemPosition() < 0 ? selectedCalendar
                            : calendars.get(calendarSpinner.getSelectedItemPosition()));

                    boolean isSingleEvent = true; // by default, we will update one event only.

                    // A null or empty previousRecurrence leaves the update as a single event; any
                    // non-empty rule makes it a recurrence update.
                    if (previousRecurrence != null && previousRecurrence.compareTo("") != 0)
                        isSingleEvent = false;

                    // The rule loaded from the entry is passed on unchanged; no field in this
                    // dialog edits it.
                    event.setRecurrence(previousRecurrence);

                    // Both branches make the same call, and isSingleEvent, already worked out
                    // above, is the only thing that differs between them.
                    if (entry != null) {
                        if (isSingleEvent == false) // is a recurrence?
                        {
                            calendarManager.UpdateCalendarEntry(event, entry, isSingleEvent, false);
                            dismiss();
                            // we have selected to edit multiple events
                        }
                        else {
                            // we have selected to edit one event only
                            calendarManager.UpdateCalendarEntry(event, entry, isSingleEvent, false);
                            dismiss();
                        }
                    }
                    else // we are adding a new event
                    {
                        // No entry means a new event, so the manager adds it instead of updating.
                        calendarManager.AddCalendarEntry(event);
                        dismiss();
                    }

                }
            });

            ((Button) findViewById(R.id.calendar_add_invitee_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picked address comes back to MACalendarActivity.onActivityResult, which
                    // appends it to the invitees.
                    Intent contactIntent = new Intent();
                    // The picker activity is named by class within the app's own package, and the
                    // "email" filter extra is passed to it.
                    contactIntent.setClassName(parentActivity.getPackageName(), "es.cylatro.android.app.ma.contacts.MAContactsPickerActivity");
                    contactIntent.putExtra("filter", "email");
                    // The launch goes through parentActivity, so the result is delivered to the
                    // activity and not to this dialog.
                    parentActivity.startActivityForResult(contactIntent, EMAIL_PICK_CONTACT_INVITATION);
                }
            });

            ((Button) findViewById(R.id.calendar_new_event_cancel_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only records the code and closes the dialog; no event is built and
                    // the manager is not called.
                    nButton = BUTTON_CANCEL;
                    dismiss();
                }
            });

            // if we are editing an existing event, then lets load the data
            if (entry != null) {
                // Runs after all listeners and focus links are set up, so loadEntry's all-day
                // focus rewiring replaces the timed-layout links made above.
                loadEntry();
            }
        }
    }

    /**
     * Copies the entry into the fields. Both timestamps are read through a local-zone Calendar,
     * and the time pickers are set even when they are hidden for an all-day entry.
     */
    private void loadEntry() {
        AccessibleDatePickerCF startDate = (AccessibleDatePickerCF) findViewById(R.id.calendar_date_from_datepicker);
        AccessibleTimePickerCF startTime = (AccessibleTimePickerCF) findViewById(R.id.calendar_time_from_timepicker);
        AccessibleDatePickerCF endDate = (AccessibleDatePickerCF) findViewById(R.id.calendar_date_to_datepicker);
        AccessibleTimePickerCF endTime = (AccessibleTimePickerCF) findViewById(R.id.calendar_time_to_timerpicker);

        Calendar calStart = Calendar.getInstance();
        calStart.setTimeInMillis(entry.getStartDate());
        startDate.setCurrentDate(calStart);

        // Hour and minute are taken in 24-hour form from the local Calendar, whatever display
        // format the picker uses.
        startTime.setCurrentHourAndMinute(calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE));

        Calendar calEnd = Calendar.getInstance();
        calEnd.setTimeInMillis(entry.getEndDate());
        // The end pickers show the entry's stored end instant as it is, converted to local time
        // like the start.
        endDate.setCurrentDate(calEnd);
        endTime.setCurrentHourAndMinute(calEnd.get(Calendar.HOUR_OF_DAY), calEnd.get(Calendar.MINUTE));

        ((EditText) findViewById(R.id.calendar_subject_edit)).setText(entry.getTitle());

        ((CheckBox) findViewById(R.id.calendar_all_day_checkbox)).setChecked(entry.isAllDay());
        // setChecked does not trigger the checkbox's OnClickListener, so this block repeats that
        // listener's hide-branch: it hides the pickers and rewires focus past them.
        if (entry.isAllDay()) {
            // hide time fields
            startTime.setVisibility(View.GONE);
            endTime.setVisibility(View.GONE);

            View startDateFormattedLastEdit = startDate.getFormattedLastField();
            View endDateFormattedFirstEdit = endDate.getFormattedFirstField();
            View endDateFormattedLastEdit = endDate.getFormattedLastField();

            if (startDateFormattedLastEdit != null && endDateFormattedFirstEdit != null) {
                startDateFormattedLastEdit.setNextFocusDownId(endDateFormattedFirstEdit.getId());
                startDateFormattedLastEdit.setNextFocusRightId(endDateFormattedFirstEdit.getId());
                endDateFormattedFirstEdit.setNextFocusUpId(startDateFormattedLastEdit.getId());
                endDateFormattedFirstEdit.setNextFocusLeftId(startDateFormattedLastEdit.getId());
            }
            if (endDateFormattedLastEdit != null) {
                endDateFormattedLastEdit.setNextFocusDownId(((EditText) findViewById(R.id.calendar_location_edit)).getId());
                endDateFormattedLastEdit.setNextFocusRightId(((EditText) findViewById(R.id.calendar_location_edit)).getId());
                ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusUpId(endDateFormattedLastEdit.getId());
                ((EditText) findViewById(R.id.calendar_location_edit)).setNextFocusLeftId(endDateFormattedLastEdit.getId());
            }
        }

        ((EditText) findViewById(R.id.calendar_location_edit)).setText(entry.getLocation());

        ((EditText) findViewById(R.id.calendar_description_edit)).setText(entry.getDescription());
        ((EditText) findViewById(R.id.calendar_invite_to_edit)).setText(entry.getInvitations());
        // The entry's rule may be null; the OK handler treats null the same as empty, meaning a
        // single event.
        previousRecurrence = entry.getRecurrence();

        // The calendar spinner starts at the entry's own calendar when it is among those offered.
        int position = 0;
        // position counts only the offered calendars, so it matches spinner indices. With A (too
        // low), B and C offered and the entry in C, the selection becomes 1; with no match the
        // spinner keeps its default selection.
        for (MACalendarObject c : calendars) {
            if (Integer.parseInt(c.getAccessLevel()) > MACalendarManager.EDITOR_ACCESS) {
                if (Integer.parseInt(c.getId()) == entry.getCalendarId())
                    ((AccessibleSpinnerMultiple) findViewById(R.id.calendar_calendar_spinner)).setSelection(position);
                position++;
            }
        }
    }

    /**
     * Replaces the whole invitee field, unlike appendInviteTo.
     */
    public void setInviteTo(String sTo) {
        ((EditText) findViewById(R.id.calendar_invite_to_edit)).setText(sTo);
    }

    /**
     * Adds an address to the invitee field with ";" between entries: "a@x" plus "b@y" gives
     * "a@x;b@y", and an empty field gets no leading separator. Duplicates are not checked.
     */
    public void appendInviteTo(String sTo) {
        String sInviteTo = ((EditText) findViewById(R.id.calendar_invite_to_edit)).getText().toString();
        // check if there already exists any email invitation
        if (sInviteTo.length() > 0)
            sInviteTo += ";";
        sInviteTo += sTo;
        ((EditText) findViewById(R.id.calendar_invite_to_edit)).setText(sInviteTo);
    }

    /**
     * Lets the caller set the recorded button code directly, overwriting what OK or Cancel stored.
     */
    public void setButton(int nButton)
    {
        this.nButton = nButton;
    }
    /**
     * Returns BUTTON_OK, BUTTON_CANCEL, 0 if neither was pressed, or whatever setButton last
     * stored.
     */
    public int getButton()
    {
        return nButton;
    }
}
