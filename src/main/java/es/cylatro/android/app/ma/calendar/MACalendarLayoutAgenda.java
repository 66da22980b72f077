package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Class that handles event information to be presented in agenda mode
 *
 */
public class MACalendarLayoutAgenda extends MACalendarLayout
{
    /** Store default event based on user click or default selection */
    private int nEventId = -1;

    /**
     * Class constructor
     *
     * @param context Context in which calendar is being used
     * @param calendarManager Reference to calendar manager
     */
    MACalendarLayoutAgenda(Context context, MACalendarManager calendarManager, ArrayList<MACalendarGridEntry> gridEntries)
    {
        super(context, calendarManager, gridEntries);

        // The interval is computed from the shared nCurrentDate before first use, so start and end
        // are set for any later buildGridEntries.
        updateDateInterval();
        nColumns = 1;
    }

    public void setEventId(int nId)
    {
        // This only chooses which entry is marked default on the next buildGridEntries; it does
        // not rebuild anything.
        nEventId = nId;
    }

    public int getEventId()
    {
        return nEventId;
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
        // The calendar adds one local day, not 86400000 ms, so across a daylight saving change the
        // step is 23 or 25 hours and the time of day is kept.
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
        // A new Date is created on every update, so a Date returned earlier by getStartDate is not
        // changed here.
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
     * Creates a grid entry for each event of the current day.
     */
    @Override
    public void buildGridEntries()
    {
        // Update cursor contents to reflect current range
        updateCursor(getStartDate(), getEndDate());

        // Clear current grid entries
        gridEntries.clear();

        // Start of current day, at 00:00:00:000
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nCurrentDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Get date for header text
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        // The header uses the day start, so the time of day in nCurrentDate does not affect it.
        String dateOut = dateFormat.format(calendar.getTimeInMillis());

        // Get day of week
        int nDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // Build header string
        sHeader = DateUtils.getDayOfWeekString(nDayOfWeek, DateUtils.LENGTH_LONG) + " " + dateOut;

        // Update view title string with header
        sViewTitle = sHeader;

        // Get all events in loaded cursor which have a coincidence with current day
        if ((visibleEvents != null) && visibleEvents.moveToFirst())
        {
            do
            {
                /* Build new grid entry to be added, corresponding to current event */
                MACalendarGridEntry eventEntry = new MACalendarGridEntry(context);
                eventEntry.updateFromCursor(visibleEvents);
                // The default flag is set before the interval check, so a matching id whose event
                // fails the check is dropped with it.
                eventEntry.setDefaultEntry(eventEntry.getEventId() == nEventId);

                // Check beginning and end date
                if (calendarManager.intervalCoincidence(eventEntry.getStartDate(), eventEntry.getEndDate(), start.getTime(), end.getTime()))
                    gridEntries.add(eventEntry);
            }
            while (visibleEvents.moveToNext());
        }
    }
}
