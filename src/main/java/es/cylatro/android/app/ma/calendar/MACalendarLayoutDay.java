package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import es.cylatro.android.app.ma.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Class that handles event information to be presented in day mode
 *
 */
public class MACalendarLayoutDay extends MACalendarLayout
{
    /**
     * Class constructor
     *
     * @param context Context in which calendar is being used
     * @param calendarManager Reference to calendar manager
     */
    MACalendarLayoutDay(Context context, MACalendarManager calendarManager, ArrayList<MACalendarGridEntry> gridEntries)
    {
        super(context, calendarManager, gridEntries);

        // The interval is computed from the shared nCurrentDate before first use, so start and end
        // are set for any later buildGridEntries.
        updateDateInterval();
        // One column holding 24 hour rows.
        nColumns = 1;
    }

    /**
     * Move calendar view overall to next parent layout interval, which affects current display mode, showing next view after current one
     */
    @Override
    public void moveNext()
    {
        // Increment current date
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nCurrentDate);
        // The calendar adds one local day, so across a daylight saving change the step is 23 or 25
        // hours and the time of day is kept.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        nCurrentDate = calendar.getTimeInMillis();

        updateDateInterval();
    }

    /**
     * Move calendar view overall to previous parent layout interval, which affects current display mode, showing previous view after current one
     */
    @Override
    public void movePrevious()
    {
        // Decrement current date
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nCurrentDate);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        nCurrentDate = calendar.getTimeInMillis();

        updateDateInterval();
    }

    /**
     * The interval is the local day from 00:00:00.000 up to 23:59:59.999, the last millisecond
     * inclusive.
     */
    @Override
    /**
     * Based on current set date, begin date and end date to show in
     * current layout is updated
     */
    public void updateDateInterval()
    {
        // Calculate start of current day, at 00:00:00:000
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nCurrentDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        start = new Date();
        start.setTime(calendar.getTimeInMillis());

        // Calculate end of current day, at 23:59:59:999
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        end = new Date();
        end.setTime(calendar.getTimeInMillis());
    }

    /**
     * Creates a grid entry for each one of the 24 hours of the current day.
     */
    @Override
    public void buildGridEntries()
    {
        // Update cursor contents to reflect current range
        updateCursor(getStartDate(), getEndDate());

        // Clear current grid entries
        gridEntries.clear();

        // Current date
        Date firstInstant = new Date(nCurrentDate);
        MACalendarGridEntry gridEntry = new MACalendarGridEntry(context);

        // Get date for header text
        java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(context);
        // The header is formatted from nCurrentDate as stored, without truncating it to midnight.
        String dateOut = dateFormat.format(firstInstant);

        // Get day of week
        Calendar cal = Calendar.getInstance();
        cal.setTime(firstInstant);
        int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // Build header string
        sHeader = DateUtils.getDayOfWeekString(nDayOfWeek, DateUtils.LENGTH_LONG) + " " + dateOut;

        // Update view title string with header
        sViewTitle = sHeader;

        // Entry count for current hour
        int nEntryCountForHour = 0;

        // Event ID for current grid entry
        int nEventId = -1;

        // Create calendar object to use for calculating grid dates and times, starting at 00:00:00:000
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nCurrentDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Hour grid entries, all 24 hours of day
        for (int nHour = 0; nHour < 24; nHour++)
        {
            // Reset entry count and event id for current hour
            nEntryCountForHour = 0;
            // Each hour keeps the id of the first overlapping row in cursor order. Because the
            // query sorts by begin, that is the earliest-starting event.
            nEventId = -1;

            // Set start date for current hour grid entry and end date one hour later
            calendar.set(Calendar.HOUR_OF_DAY, nHour);
            long nStartCurrentHour = calendar.getTimeInMillis();
            // 3600 * 1000 = 3600000 ms, so each hour's end equals the next hour's start. Whether a
            // shared boundary counts depends on intervalCoincidence.
            long nEndCurrentHour = nStartCurrentHour + (3600 * 1000);

            // Check which events are active in current hour, to build grid entry
            if ((visibleEvents != null) && visibleEvents.moveToFirst())
            {
                do
                {
                    /* Build new grid entry corresponding to current event */
                    MACalendarGridEntry eventEntry = new MACalendarGridEntry(context);
                    eventEntry.updateFromCursor(visibleEvents);
                    eventEntry.isAllDay();

                    // Check beginning and end date
                    long nEventStart = eventEntry.getStartDate();
                    long nEventEnd = eventEntry.getEndDate();
                    String sTitle = eventEntry.getTitle();

                    if (calendarManager.intervalCoincidence(nEventStart, nEventEnd, nStartCurrentHour, nEndCurrentHour))
                    {
                        nEntryCountForHour += 1;
                        if (nEventId == -1)
                            nEventId = eventEntry.getEventId();
                    }
                }
                while (visibleEvents.moveToNext());
            }

            // Create new grid entry for current hour
            gridEntry = new MACalendarGridEntry(context);

            // Build time text for current hour
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
            // Only the time part of this Date is shown: the given hour with zero minutes and
            // seconds.
            Date currentTime = new Date();
            currentTime.setHours(nHour);
            currentTime.setMinutes(0);
            currentTime.setSeconds(0);
            // For example, "8:00, 2" followed by the calendar_entries text; an hour without events
            // shows only its time.
            gridEntry.setVisibleText(timeFormat.format(currentTime) + (nEntryCountForHour > 0 ? ", " + nEntryCountForHour + context.getString(R.string.calendar_entries) : ""));
            gridEntry.setSpeakText(gridEntry.getVisibleText());
            gridEntry.setEntryType(MACalendarGridEntry.ENTRYTYPE_HOUR);
            // This stays -1 when no event overlaps the hour.
            gridEntry.setEventId(nEventId);
            gridEntry.setStartDate(nStartCurrentHour);
            gridEntry.setEndDate(nEndCurrentHour);
            if (nEntryCountForHour > 0)
                gridEntry.setCalendarColor(0xffaaaabb);
            else
                gridEntry.setCalendarColor(0xffdddddd);

            // Add entry created for current hour to grid
            gridEntries.add(gridEntry);
        }

        // Set 8:00-9:00 entry as default
        gridEntries.get(8).setDefaultEntry(true);
    }
}
