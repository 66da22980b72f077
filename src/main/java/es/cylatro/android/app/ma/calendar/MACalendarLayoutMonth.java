package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import es.cylatro.android.app.ma.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements a calendar month view
 */

public class MACalendarLayoutMonth extends MACalendarLayout {
	
	/**
	 * The interval is computed from nCurrentDate before buildGridEntries reads start and end.
	 * There are seven columns, one per weekday, with Monday first.
	 */
	MACalendarLayoutMonth(Context context, MACalendarManager calendarManager, ArrayList<MACalendarGridEntry> gridEntries) {
		super(context, calendarManager, gridEntries);
		
		// Update start ad end date range
		updateDateInterval();
		
		// set number of columns
		nColumns = 7;
	}

	@Override
	public void moveNext() {
		
		// Adding a month clamps the day to the target month's length, so 31 January becomes 28 or
		// 29 February. Only the month matters afterwards, because updateDateInterval resets the
		// day to 1.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nCurrentDate);
		c.add(Calendar.MONTH, 1);
		
		// Update the selected date
		nCurrentDate = c.getTimeInMillis();
		
		// Update the start and end date range
		updateDateInterval();
	}

	@Override
	public void movePrevious() {
		
		// The same clamping applies going back, so 31 March becomes the last day of February.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nCurrentDate);
		c.add(Calendar.MONTH, -1);
		
		// Update the selected date
		nCurrentDate = c.getTimeInMillis();
		
		// Update the start and end date range
		updateDateInterval();
	}

	@Override
	public void updateDateInterval() {
		// Sets the current date interval for this layout, sets start date at 
		// month beginning (set at day 1 at 00:00) and end date at month end (set end at last day at 23:59)
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nCurrentDate);
		
		// Set beginning of current month at day 1 at 00:00
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
	 	c.set(Calendar.MINUTE, 0);
	 	c.set(Calendar.SECOND, 0);
	 	c.set(Calendar.MILLISECOND, 0);
	 	// getActualMaximum below reads the month the calendar already holds, e.g. 29 for February
	 	// 2024. The end keeps .999 so it is the last instant of that day.
	 	start = new Date();
	 	start.setTime(c.getTimeInMillis());
	 	
	 	// Set end of current month at last day of month at 23:59
	 	c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
	 	c.set(Calendar.HOUR_OF_DAY, 23);
	 	c.set(Calendar.MINUTE, 59);
	 	c.set(Calendar.SECOND, 59);
	 	c.set(Calendar.MILLISECOND, 999);
	 	end = new Date();
	 	end.setTime(c.getTimeInMillis());
	}

	@Override
	public void buildGridEntries() {
		// ensure current dates are updated and gets them
		updateCursor(getStartDate(), getEndDate());
		
		// init grid entries
		gridEntries.clear();
		
		DateFormat DateFormatter = android.text.format.DateFormat.getMediumDateFormat(context);
		
		// Date.getMonth is 0-based, as DateUtils.getMonthString expects. getYear counts from 1900,
		// so 124 gives 2024.
		sHeader = DateUtils.getMonthString(start.getMonth(), DateUtils.LENGTH_LONG) + " " + (start.getYear()+1900);
		sViewTitle = sHeader;
		
		int nCurrentMonth = start.getMonth();
		
		// First create header entries
		Calendar c = Calendar.getInstance();
		c.setTime(start);
		// This maps i=0 to 2 (Calendar.MONDAY) and i=6 to 1 (Calendar.SUNDAY), so headers run
		// Monday to Sunday. Only the first letter is shown; the full name is spoken.
		for(int i = 0; i < 7; i++) {
			MACalendarGridEntry newEntry = new MACalendarGridEntry(context);
			newEntry.setVisibleText(DateUtils.getDayOfWeekString(((i+1) % 7)+1, DateUtils.LENGTH_SHORTER).substring(0,1));
			newEntry.setSpeakText(DateUtils.getDayOfWeekString(((i+1) % 7)+1, DateUtils.LENGTH_LONG) + "");
			newEntry.setCalendarColor(0xff999999);
			newEntry.setEntryType(3);
			gridEntries.add(newEntry);
			c.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Move calendar to start day
		c.setTime(start);
		
		// These are the days to step back to the Monday on or before day 1. Monday gives 0 and
		// Tuesday 1; Sunday gives -1, which becomes 6.
		int shift = c.get(Calendar.DAY_OF_WEEK) - 2;
		if(shift < 0) shift = 6;
		int startMonth = c.get(Calendar.MONTH);
		
		c.add(Calendar.DAY_OF_MONTH, -shift);
		
		// The first four weeks are always displayed; further weeks (up to six)
		// are displayed only while their first day (monday) belongs to the current month
		for(int i = 0; i < 6 && (i <= 3 || c.get(Calendar.MONTH) == nCurrentMonth); i++) {
			// Every row starts at local 00:00. A 28-day month starting on Monday gets 4 rows, and
			// a 31-day month starting on Sunday needs all 6.
			c.set(Calendar.HOUR_OF_DAY,0);
		 	c.set(Calendar.MINUTE, 0);
		 	c.set(Calendar.SECOND, 0);
		 	c.set(Calendar.MILLISECOND, 0);
		 	
		 	// for each week, create it's entries
		 	for(int j = 0; j < 7; j++) {
		 		
			 	// Init default time interval
				long startTime = c.getTimeInMillis();
				// Each cell spans its whole day, up to the next local midnight, so a day on which
				// the clocks change is 23 or 25 hours long.
				Calendar next = (Calendar) c.clone();
				next.add(Calendar.DAY_OF_MONTH, 1);
				long endTime = next.getTimeInMillis();
				
				// Calculate default entry event id
				int nEntryCount = 0;
				// A null or empty cursor leaves the count at 0 and eventId at -1.
				int eventId = -1;
				
				// Create entry
				if(visibleEvents != null && visibleEvents.moveToFirst()) {
					
					// Search for all events in current interval
					do
					{
						// These locals shadow the start and end fields; here they hold the event's
						// begin and end in milliseconds.
						long start = visibleEvents.getLong(visibleEvents.getColumnIndex("begin"));
			        	long end = visibleEvents.getLong(visibleEvents.getColumnIndex("end"));
			        	boolean allDay = visibleEvents.getInt(visibleEvents.getColumnIndex("allDay")) != 0;
			        	
			        	// if event is all day event, date interval shall be calculated in UTC +00:00 (GreenWich)
		        		// while default entry time interval is calculated in local time, this allows
		        		// intervalCoincidence work with same time base
			        	if(allDay) {
			        		// magic time calculation takes into account timezone and daylight savings times to
			        		// calculate exact time at GMT 00:00
			        		Calendar temp_calendar = Calendar.getInstance();
			        		temp_calendar.setTimeInMillis(start); // init common variables with start date info
			        		TimeZone mTimeZone = temp_calendar.getTimeZone(); // container class for timezone information
			        		int mGMTOffset = mTimeZone.getRawOffset(); // set offset from GMT time
			        		if (mTimeZone.inDaylightTime(new Date(start))) { // if timezone is daylight savings at this time transform
			        											// calculated offset to daylight time, depending on locale
			        			mGMTOffset = mGMTOffset + mTimeZone.getDSTSavings();
			        		}
			        		// At UTC+1 without daylight time the offset is 3,600,000 ms, so a
			        		// begin at 00:00 UTC moves to 23:00 UTC the day before, which is local
			        		// midnight. The end takes the offset in force at its own local midnight.
			        		temp_calendar.add(Calendar.SECOND, -(mGMTOffset/1000)); //adds the calculated offset substracted
			        		start = temp_calendar.getTimeInMillis(); // to the custom time
			        		
			        		// same for the end date
			        		temp_calendar.setTimeInMillis(end);
			        		mGMTOffset = mTimeZone.getOffset(end - mGMTOffset);
			        		// The extra second pulls the end back from the next midnight, so a
			        		// one-day event is not counted in the following cell.
			        		temp_calendar.add(Calendar.SECOND, -(mGMTOffset/1000)-1); // remove 1 second to calculate last
			        											// millisecond of all day event range
			        		end = temp_calendar.getTimeInMillis(); 
			        	}
			        	
			        	// Every cell walks the whole cursor, so the work grows as cells times
			        	// events.
			        	if(calendarManager.intervalCoincidence(start, end, startTime, endTime)) {
			        		nEntryCount++;
			        		
			        		if(eventId == -1) { // Default event id launched when user enters in the virtual entry
			        							   // is always the id for the lower date event we have in the entry
			        			eventId = visibleEvents.getInt(visibleEvents.getColumnIndex("event_id"));
			        		}
			        	}
			        } while(visibleEvents.moveToNext());
				}
				
				// Create new entry
				MACalendarGridEntry newEntry = new MACalendarGridEntry(context);
				newEntry.setVisibleText(Integer.toString(c.get(Calendar.DAY_OF_MONTH)) + "");
				newEntry.setSpeakText(
						((nEntryCount > 0) ? nEntryCount + " " + context.getString(R.string.calendar_entries) + ", " : "") +
						DateFormatter.format(c.getTime()));
				Log.e("Calendar", "entrada " + 
						((nEntryCount > 0) ? nEntryCount + " " + context.getString(R.string.calendar_entries) + ", " : "") +
						DateFormatter.format(c.getTime()));
				newEntry.setEntryType(3);
				newEntry.setEventId(eventId);
				newEntry.setStartDate(startTime);
				newEntry.setEndDate(endTime);
				// Days outside the displayed month are white whatever their events. In-month days
				// are darker when they have events.
				if(c.get(Calendar.MONTH) != startMonth) {
					newEntry.setCalendarColor(0xffffffff);
				}
				else if(nEntryCount > 0) {
					newEntry.setCalendarColor(0xffaaaabb);
				}
				else {
					newEntry.setCalendarColor(0xffdddddd);
				}
				gridEntries.add(newEntry);
				
				// next day
				c.add(Calendar.DAY_OF_MONTH, 1);
		 	}
		}
	}

}
