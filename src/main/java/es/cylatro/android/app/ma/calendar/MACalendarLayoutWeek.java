package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import es.cylatro.android.app.ma.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements a calendar week view
 */

public class MACalendarLayoutWeek extends MACalendarLayout {

	/**
	 * There are 8 columns: one hour-header column plus seven day columns.
	 */
	MACalendarLayoutWeek(Context context, MACalendarManager calendarManager, ArrayList<MACalendarGridEntry> gridEntries) {
		super(context, calendarManager, gridEntries);
		
		// Update start ad end date range
		updateDateInterval();
		
		// set number of columns
		nColumns = 8;
	}

	@Override
	public void moveNext() {
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nCurrentDate);
		// This moves exactly one week, and the interval is then recomputed around the new date.
		c.add(Calendar.DAY_OF_MONTH, 7);
		
		// Update the selected date
		nCurrentDate = c.getTimeInMillis();
		
		// Update the start and end date range
		updateDateInterval();
	}

	@Override
	public void movePrevious() {
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nCurrentDate);
		c.add(Calendar.DAY_OF_MONTH, -7);
		
		// Update the selected date
		nCurrentDate = c.getTimeInMillis();
		
		// Update the start and end date range
		updateDateInterval();
	}

	@Override
	public void updateDateInterval() {
		
		Date d = new Date(nCurrentDate);
		// The two clones let start and end be adjusted separately.
		start = (Date)d.clone();
		end = (Date)d.clone();
		
		// Set start date at 00:00:00
		start.setHours(0);
		start.setMinutes(0);
		start.setSeconds(0);
		
		// set DAY_OF_WEEK to monday
		Calendar c = Calendar.getInstance();
		c.setTime(start);
		// This moves to the Monday of the week that runs from Monday to Sunday, whatever first day
		// of week the default locale gives, so a Sunday keeps the Monday before it.
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		start = c.getTime();
		
		// Set end date at 23:59:59
		end.setHours(23);
		end.setMinutes(59);
		end.setSeconds(59);
		
		// Set DAY_OF_WEEK to sunday
		c = Calendar.getInstance();
		c.setTime(end);
		// This steps to the Sunday on or after the day. Sunday (1) adds 0, Monday (2) adds 6,
		// Wednesday (4) adds 4 and Saturday (7) adds 1.
		c.add(Calendar.DAY_OF_MONTH, ((7 - c.get(Calendar.DAY_OF_WEEK)) + 1) % 7);
		end = c.getTime();
	}

	@Override
	public void buildGridEntries() {
		
		// ensure current dates are updated and gets them
		updateCursor(getStartDate(), getEndDate());
		
		// init grid entries
		gridEntries.clear();
		
		// Obtain date formatter
		DateFormat DateFormatter = android.text.format.DateFormat.getMediumDateFormat(context);
		
		String sDateFrom = DateFormatter.format(start);
		String sDateTo = DateFormatter.format(end);
		
		sHeader = context.getString(R.string.calendar_week) + " " + context.getString(R.string.calendar_from) + " " + sDateFrom + " " + context.getString(R.string.calendar_to) + " " + sDateTo;
		
		Calendar c = Calendar.getInstance();
		// Index 0 is this spoken-only header, indices 1 to 7 are the weekday headers, and then
		// come 24 rows of 8 entries. The header of hour row r sits at 8 + 8r, so 08:00 is index
		// 72.
		MACalendarGridEntry headerEntry = new MACalendarGridEntry(context);
		headerEntry.setCalendarColor(0xff999999);
		headerEntry.setSpeakText(sHeader);
		headerEntry.setEntryType(3);
		gridEntries.add(headerEntry);
		
		sViewTitle = sHeader;
		
		// Next create week days header elements
		c.setTime(start);
		for(int i = 0; i < 7; i++) {
			MACalendarGridEntry newEntry = new MACalendarGridEntry(context);
			newEntry.setVisibleText(DateUtils.getDayOfWeekString(((i+1) % 7)+1, DateUtils.LENGTH_SHORTER).substring(0,1));
			// c advances one day per header from Monday, so each spoken name carries its own date.
			newEntry.setSpeakText(DateUtils.getDayOfWeekString(((i+1) % 7)+1, DateUtils.LENGTH_LONG) + ", " + DateFormatter.format(c.getTime()));
			newEntry.setCalendarColor(0xff999999);
			newEntry.setEntryType(3);
			gridEntries.add(newEntry);
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// Create rows entries
		for(int i = 0; i < 24; i++) {
			
			// Move calendar to start day
			c.setTime(start);
			// Set current hour for current row
			c.set(Calendar.HOUR_OF_DAY, i);
			// Each row restarts at Monday's date and then fixes hour i, so cell j is day j at hour
			// i.
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
		 	c.set(Calendar.MILLISECOND, 0);
			
			// Create row header element
			MACalendarGridEntry newEntry = new MACalendarGridEntry(context);
			DateFormat TimeFormatter = android.text.format.DateFormat.getTimeFormat(context);
			// d only supplies the hour to format; its date is today and is not used.
			Date d = new Date();
			d.setHours(i);
			d.setMinutes(0);
			d.setSeconds(0);
			newEntry.setSpeakText(TimeFormatter.format(d));
			newEntry.setVisibleText(Integer.toString(i));
			newEntry.setCalendarColor(0xff999999);
			newEntry.setEntryType(MACalendarGridEntry.ENTRYTYPE_HOUR);
			gridEntries.add(newEntry);
			
		 	// for each week day, create its entry
		 	for(int j = 0; j < 7; j++) {
		 		
		 		// Init default time interval
				long startTime = c.getTimeInMillis();
				// Each cell spans one hour from its start.
				long endTime = startTime + DateUtils.HOUR_IN_MILLIS;
				
				// Calculate default entry event id
				int nEntryCount = 0;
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
			        		// This is the same conversion as the month view: the offset taken at
			        		// the event's begin moves an all-day begin onto local midnight, and the
			        		// end takes the offset in force at its own local midnight.
			        		temp_calendar.add(Calendar.SECOND, -(mGMTOffset/1000)); //adds the calculated offset substracted
			        		start = temp_calendar.getTimeInMillis(); // to the custom time
			        		
			        		// same for the end date
			        		temp_calendar.setTimeInMillis(end);
			        		mGMTOffset = mTimeZone.getOffset(end - mGMTOffset);
			        		temp_calendar.add(Calendar.SECOND, -(mGMTOffset/1000)-1); // remove 1 second to calculate last
			        											// millisecond of all day event range
			        		end = temp_calendar.getTimeInMillis(); 
			        	}

			        	// Every cell walks the whole cursor, so the work grows as 168 cells times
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
				MACalendarGridEntry daysEntry = new MACalendarGridEntry(context);
				daysEntry.setVisibleText(((nEntryCount > 0) ? Integer.toString(nEntryCount) : (""))+"");
				// The day name uses the same Monday-first mapping as the headers, so it matches
				// column j.
				daysEntry.setSpeakText(((nEntryCount > 0) ? (", "+nEntryCount+context.getString(R.string.calendar_entries)) : "") + ", " + DateUtils.getDayOfWeekString(((j+1) % 7)+1, DateUtils.LENGTH_LONG) + ", " + TimeFormatter.format(d));
				daysEntry.setEntryType(MACalendarGridEntry.ENTRYTYPE_HOUR);
				daysEntry.setEventId(eventId);
				daysEntry.setStartDate(startTime);
				daysEntry.setEndDate(endTime);
				if(nEntryCount > 0) {
					daysEntry.setCalendarColor(0xffaaaabb);
				}
				else {
					daysEntry.setCalendarColor(0xffdddddd);
				}
				gridEntries.add(daysEntry);
				
				// next day
				c.add(Calendar.DAY_OF_MONTH, 1);
				
			}
		}
		
		// set default entry at the 08:00 row header
		gridEntries.get(72).setDefaultEntry(true);
		
	}

}
