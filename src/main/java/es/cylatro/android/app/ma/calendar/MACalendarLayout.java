package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import es.cylatro.android.app.ma.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base class for clases that handle each one of the different calendar layouts: day, week, month...
 * These classes are responsible for updating calendar data from the cursor in accordance to the layout
 * specific requiremets.
 *
 */
public class MACalendarLayout
{
    /** Context in which it is being used */
    protected Context context = null;

    /** Selected or current date in milliseconds. This date is used as reference for the
     * current view and it can be set, for instance, by selecting a date in the selector view */
    protected static long nCurrentDate = 0;

    /** Calendar start date */
    protected Date start = null;

    /** Calendar end date */
    protected Date end = null;

    /** Number of columns in current layout */
    protected int nColumns = 0;

    /** Current timezone offset */
    private long nTimeZoneOffset = 0;

    /** Header string text to be used in current view */
    protected String sHeader = null;

    /** Title of current view */
    protected String sViewTitle = null;

    /** Calendar manager object to be used for handling calendar content */
    protected MACalendarManager calendarManager = null;

    /** Cursor holding currently visible event instances */
    protected Cursor visibleEvents = null;

    /** Reference to array list containing the calendar entries for current layout. This array
     * list is just a reference to the list contained in the activity */
    protected ArrayList<MACalendarGridEntry> gridEntries = null;

    /**
     * Class constructor
     *
     * @param context Context in which it is being used
     * @param calMgr Calendar manager object to be used for handling calendar content
     */
    MACalendarLayout(Context context, MACalendarManager calMgr, ArrayList<MACalendarGridEntry> gridEntr)
    {
        super();

        // nCurrentDate is static and so shared by every layout: a date chosen in one layout
        // becomes the starting date of the next one built. It is set to now only while it is still
        // 0.
        this.context = context;
        calendarManager = calMgr;
        // The list is kept by reference. Subclasses clear and refill it in place, so the owner
        // sees the new entries without reassigning anything.
        gridEntries = gridEntr;

        /* Set default value for current date */
        if (nCurrentDate == 0)
            nCurrentDate = System.currentTimeMillis();

        /* Get current timezone offset */
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        // The offset is read once, for the instant held by nCurrentDate at construction. It
        // includes any daylight saving shift on that date and does not follow later date changes.
        nTimeZoneOffset = tz.getOffset(nCurrentDate);
    }

    /** Getter for view title */
    public String getViewTitle()
    {
        return sViewTitle;
    }

    /** Getter for header text */
    public String getHeaderText()
    {
        return sHeader;
    }

    /** Getter for number of columns in current layout */
    public int getColumns()
    {
        return nColumns;
    }

    /**
     * Setter for current or selected date. Current date is used as
     * reference for the current view and it can be set, for instance, by
     * selecting a date in the selector view
     *
     * @param nDateTime Date to be used as current date to calculate display start and end date
     */
    public void setCurrentDate(long nDateTime)
    {
        /* Store a copy as new current date */
        nCurrentDate = nDateTime;

        /* Calculate start and end date of interval visible according to new date */
        updateDateInterval();
    }

    /** Getter for current date in milliseconds */
    public long getCurrentDate()
    {
        return nCurrentDate;
    }

    /** Getter for current layout timezone offset */
    public long getTimeZoneOffset()
    {
        // Milliseconds to add to UTC to get local time, as of the date current when this layout
        // was built.
        return nTimeZoneOffset;
    }

    /** Setter to set default current date, which is today */
    public void setTodayDate()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Set current day of month value, but time set to 00:00:00:000
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Unlike setCurrentDate, which stores the value as given, this truncates to local midnight
        // of today.
        nCurrentDate = cal.getTimeInMillis();

        /* Calculate start and end date of interval visible according to new date */
        updateDateInterval();
    }

    /** To be overriden */
    public void moveNext()
    {

    }

    /** To be overriden */
    public void movePrevious()
    {

    }

	/** Getter for calendar start date */
	public Date getStartDate()
	{
		// Null until a subclass implementation of updateDateInterval has run, because the base
		// version sets nothing.
		return start;
	}
	
	/** Getter for calendar end date */
	public Date getEndDate()
	{
		return end;
	}
	
	/** To be overriden */
	public void updateDateInterval()
	{
		
	}
	
	/** To be overriden */
	public void buildGridEntries()
	{
		
	}

    /** Returns formatted date string for an event with given start and end time */
    public String getFormattedDateAndTimeForEvent(long nStartDate, long nEndDate, boolean bAllDayEvent)
    {
        // The result is always the formatted start date, followed by the optional parts described
        // below.
        String sOutput = "";
        // Formats:
        // ALL DAY: start date [- end date] all day text
        // TIMED: start date hour - hour [end date]

        // Object for setting dates
        Calendar cal = Calendar.getInstance();

        // Both formats come from the context, so they follow the user's locale and 12/24 hour
        // setting.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);

        // Get days of week for start and end
        int nEndDayOfWeek = 0, nStartDayOfWeek = 0;
        // The weekdays of start and end are compared rather than full dates. For example, Monday
        // 23:00 to Tuesday 01:00 is only 7200000 ms, but the weekdays differ, so the end date is
        // shown. Monday 10:00 to 11:00 is the same weekday and under 86400000 ms, so it is not.
        cal.setTimeInMillis(nEndDate);
        nEndDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        cal.setTimeInMillis(nStartDate);
        nStartDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        sOutput = dateFormat.format(nStartDate);
        if (bAllDayEvent == true)
        {
            // Event spanning more than one day: add end date
            if (((nEndDate - nStartDate) > (24 * 3600000)) || (nEndDayOfWeek != nStartDayOfWeek))
                sOutput += " - " + dateFormat.format(nEndDate);
            // The all-day text always goes last, after the optional end date.
            sOutput = sOutput + " " + context.getString(R.string.calendar_all_day);
        }
        else
        {
            // Not whole-day event
            sOutput += " " + timeFormat.format(nStartDate) + " - " + timeFormat.format(nEndDate);
            // For timed events the end date, when shown, comes after the time range and is
            // separated by two spaces.
            if (((nEndDate - nStartDate) > (24 * 3600000)) || (nEndDayOfWeek != nStartDayOfWeek))
            {
                sOutput += "  " + dateFormat.format(nEndDate);
            }
        }

        return sOutput;
    }

    /**
     * Update event cursor and set it to contain appointments in given interval
     */
    void updateCursor(Date start, Date end)
    {
        try
        {
            // Construct query again
            String where = "";
            // The interval goes into the path as epoch milliseconds, not into the where clause,
            // which stays empty.
            String sInstancesUri = "instances/when/" + start.getTime() + "/" + end.getTime();
            // Rows are ordered by occurrence start, so code scanning the cursor meets earlier
            // occurrences first.
            String sortOrder = "begin";

            // If this call throws, visibleEvents keeps the cursor from the previous call, or null,
            // and subclasses build their entries from that.
            visibleEvents = calendarManager.getCalendarManagedCursor(null, where, sInstancesUri, sortOrder);
            // These dumps run on every update and leave the cursor after its last row. Readers
            // must call moveToFirst before reading.
            listInstancesColumns(visibleEvents);
            listInstancesDetails(visibleEvents);
        }
        catch (Exception e)
        {
            Log.e("EDIT", "Fallback query" + e);
        }
    }

    /**
     * For debug, list column names in cursor object
     */
    public void listColumns()
    {
        Log.d("Debug", "***** Calendar event columns *****");
        // Requires a cursor from updateCursor; visibleEvents is null before the first successful
        // query.
        for (int n = 0; n < visibleEvents.getColumnCount(); n++)
            Log.d("Debug", "-> Index: " + n + ", Name: " + visibleEvents.getColumnName(n));
        Log.d("Debug", "***** End calendar event columns ******");
    }

    /**
     * For debug, display details about calendar content
     */
    public void listAppointmentsDetails()
    {
        // Display everything about cursor content
        Log.d("Debug", "***** Calendar content details *****");
        int nEventCount = 0;
        // An empty cursor logs only the header and footer lines. Otherwise the cursor ends after
        // its last row.
        if (visibleEvents.moveToFirst())
        {
            do
            {
                Log.d("Debug", "-------------------------");
                Log.d("Debug", "| Event " + nEventCount);
                Log.d("Debug", "-------------------------");
                Log.d("Debug", "> _id: " + visibleEvents.getInt(visibleEvents.getColumnIndex("_id")));
                Log.d("Debug", "> event_id: " + visibleEvents.getInt(visibleEvents.getColumnIndex("event_id")));
                Log.d("Debug", "> title: " + visibleEvents.getString(visibleEvents.getColumnIndex("title")));
                Log.d("Debug", "> description: " + visibleEvents.getString(visibleEvents.getColumnIndex("description")));
                Log.d("Debug", "> eventLocation: " + visibleEvents.getString(visibleEvents.getColumnIndex("eventLocation")));
                Log.d("Debug", "> calendar_timezone: " + visibleEvents.getInt(visibleEvents.getColumnIndex("calendar_timezone")));
                Log.d("Debug", "> rrule: " + visibleEvents.getString(visibleEvents.getColumnIndex("rrule")));
                Log.d("Debug", "> rdate: " + visibleEvents.getString(visibleEvents.getColumnIndex("rdate")));
                Log.d("Debug", "> allDay: " + visibleEvents.getInt(visibleEvents.getColumnIndex("allDay")));
                // For debugging, get formatter time and date format
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
                Log.d("Debug", "> dtstart: " + dateFormat.format(visibleEvents.getLong(visibleEvents.getColumnIndex("dtstart"))) + " " + timeFormat.format(visibleEvents.getLong(visibleEvents.getColumnIndex("dtstart"))));
                Log.d("Debug", "> dtend: " + dateFormat.format(visibleEvents.getLong(visibleEvents.getColumnIndex("dtend"))));
                Log.d("Debug", "> begin: " + dateFormat.format(visibleEvents.getLong(visibleEvents.getColumnIndex("begin"))) + " " + timeFormat.format(visibleEvents.getLong(visibleEvents.getColumnIndex("begin"))));
                Log.d("Debug", "> end: " + dateFormat.format(visibleEvents.getLong(visibleEvents.getColumnIndex("end"))) + " " + timeFormat.format(visibleEvents.getLong(visibleEvents.getColumnIndex("end"))));
                Log.d("Debug", "> duration: " + visibleEvents.getString(visibleEvents.getColumnIndex("duration")));
                Log.d("Debug", "Android version SDK_INT: " + Build.VERSION.SDK_INT);
                // The color and access level column names depend on the platform version, so the
                // lookup is chosen by SDK_INT.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    Log.d("Debug", "> color: " + visibleEvents.getInt(visibleEvents.getColumnIndex("color")));
                    Log.d("Debug", "> access_level: " + visibleEvents.getInt(visibleEvents.getColumnIndex("access_level")));
                }
                else
                {
                    Log.d("Debug", "> color: " + visibleEvents.getInt(visibleEvents.getColumnIndex("calendar_color")));
                    Log.d("Debug", "> access_level: " + visibleEvents.getInt(visibleEvents.getColumnIndex("accessLevel")));
                    Log.d("Debug", "> access_level2: " + visibleEvents.getInt(visibleEvents.getColumnIndex("calendar_access_level")));
                }
                Log.d("Debug", "> calendar_id: " + visibleEvents.getInt(visibleEvents.getColumnIndex("calendar_id")));
                nEventCount++;
            }
            while (visibleEvents.moveToNext());
        }
        Log.d("Debug", "***** End calendar content *****");
    }

    /**
     * For debug, list column names in cursor object
     */
    public void listInstancesColumns(Cursor managedCursor)
    {
        Log.d("Debug", "***** Calendar event columns *****");
        // Works on the cursor passed in, not on visibleEvents, so it can be called before
        // visibleEvents is set.
        for (int n = 0; n < managedCursor.getColumnCount(); n++)
            Log.d("Debug", "-> Index: " + n + ", Name: " + managedCursor.getColumnName(n));
        Log.d("Debug", "***** End calendar event columns ******");
    }

    /**
     * For debug, display details about calendar content
     */
    public void listInstancesDetails(Cursor managedCursor)
    {
        // Display everything about cursor content
        Log.d("Debug", "***** Calendar content details *****");
        int nEventCount = 0;
        // Same traversal as listAppointmentsDetails. The passed cursor is left after its last row,
        // or untouched if empty.
        if (managedCursor.moveToFirst())
        {
            do
            {
                Log.d("Debug", "-------------------------");
                Log.d("Debug", "| Event " + nEventCount);
                Log.d("Debug", "-------------------------");
                Log.d("Debug", "> _id: " + managedCursor.getInt(managedCursor.getColumnIndex("_id")));
                Log.d("Debug", "> title: " + managedCursor.getString(managedCursor.getColumnIndex("title")));
                Log.d("Debug", "> description: " + managedCursor.getString(managedCursor.getColumnIndex("description")));
                Log.d("Debug", "> eventLocation: " + managedCursor.getString(managedCursor.getColumnIndex("eventLocation")));
                Log.d("Debug", "> calendar_timezone: " + managedCursor.getInt(managedCursor.getColumnIndex("calendar_timezone")));
                Log.d("Debug", "> rrule: " + managedCursor.getInt(managedCursor.getColumnIndex("rrule")));
                Log.d("Debug", "> rdate: " + managedCursor.getInt(managedCursor.getColumnIndex("rdate")));
                Log.d("Debug", "> allDay: " + managedCursor.getInt(managedCursor.getColumnIndex("allDay")));
                // For debugging, get formatter time and date format
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
                Log.d("Debug", "> dtstart: " + dateFormat.format(managedCursor.getLong(managedCursor.getColumnIndex("dtstart"))) + " " + timeFormat.format(managedCursor.getLong(managedCursor.getColumnIndex("dtstart"))));
                Log.d("Debug", "> dtend: " + dateFormat.format(managedCursor.getLong(managedCursor.getColumnIndex("dtend"))));
                Log.d("Debug", "> begin: " + dateFormat.format(managedCursor.getLong(managedCursor.getColumnIndex("begin"))) + " " + timeFormat.format(managedCursor.getLong(managedCursor.getColumnIndex("begin"))));
                Log.d("Debug", "> end: " + dateFormat.format(managedCursor.getLong(managedCursor.getColumnIndex("end"))) + " " + timeFormat.format(managedCursor.getLong(managedCursor.getColumnIndex("end"))));
                Log.d("Debug", "Android version SDK_INT: " + Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    Log.d("Debug", "> color: " + managedCursor.getInt(managedCursor.getColumnIndex("color")));
                    Log.d("Debug", "> access_level: " + managedCursor.getInt(managedCursor.getColumnIndex("access_level")));
                }
                else
                {
                    Log.d("Debug", "> color: " + managedCursor.getInt(managedCursor.getColumnIndex("calendar_color")));
                    Log.d("Debug", "> access_level: " + managedCursor.getInt(managedCursor.getColumnIndex("accessLevel")));
                }
                Log.d("Debug", "> calendar_id: " + managedCursor.getInt(managedCursor.getColumnIndex("calendar_id")));
                nEventCount++;
            }
            while (managedCursor.moveToNext());
        }
        Log.d("Debug", "***** End calendar content *****");
    }
}
