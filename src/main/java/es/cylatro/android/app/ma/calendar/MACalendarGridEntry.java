package es.cylatro.android.app.ma.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;

import es.cylatro.android.app.ma.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/***************************************************************************************
 * 
 * MACalendarGridEntry
 * Represents an item in the calendar grid.
 * 
 */
public class MACalendarGridEntry {

   /***************************************************************************************
    * CONSTANTS
    ***************************************************************************************/
	
   /**
    * Entry type: Header
    */
   public static final int ENTRYTYPE_HEADER = 1;
   
   /**
    * EntryType: Event
    */
   public static final int ENTRYTYPE_EVENT  = 2;
   
   /**
    * EntryType: Hour
    */
   public static final int ENTRYTYPE_HOUR   = 3;
   
   /**
    * EntryType: Day
    */
   public static final int ENTRYTYPE_DAY    = 4;
	
   /***************************************************************************************
    * PRIVATE & PROTECTED MEMBERS
    ***************************************************************************************/
	
   /**
    * nEntryType
    * Entry type.
    */
   private int nEntryType;
   
   /**
    * sVisibleText
    * Text shown in the grid. It's the subject in the event case.
    */
   private String sVisibleText;
   
   /**
    * sSpeakText
    * Text spoken when pressed. For events it includes the subject and the time.
    */
   private String sSpeakText;
   
   /**
    * nCalendarColor
    * Available calendar color.
    */
   private int nCalendarColor;
   
   /**
    * Calendar entry original start date of the event. In milliseconds.
    */
   private long originalStartDate;
   
   /**
    * Calendar entry start date. In milliseconds.
    */
   private long startDate;
   
   /**
    * Calendar entry end date. In milliseconds.
    */
   private long endDate;
   
   /**
    * Context pointer.
    */
   private Context context;
   
   /**
    * Calendar entry title.
    */
   private String sTitle;
   
   /**
    * Calendar entry description.
    */
   private String sDescription;
   
   /**
    * Calendar entry location.
    */
   private String sLocation;
   
   /**
    * Calendar entry event id, property for edition and deletion operations.
    */
   private int nEventId;
   
   /**
    * Calendar entry instance id. In case of repeatable events with several instances,
    * this number allows to identify a particular instance of the repeatable event.
    */
   private int mInstanceId;
   
   /**
    * Calendar entry calendar id.
    */
   private int nCalendarId;

	/**
	 * bAllDay: indicates whether this is a full-day event
	 */
	private boolean bAllDay;
	
	/**
	 * List of invitations to the event.
	 */
	private String sInvitations;
	
	/**
	 * Event recurrence rule.
	 */
	private String sRecurrence;

	 /**
	  * Event access level.
	  */
	 private int nAccessLevel;
	 
	 /**
	  * Default entry
	  */
	 private boolean bDefaultEntry;
   	
   /***************************************************************************************
    * CONSTRUCTOR
    ***************************************************************************************/
	
	/**
	 * Creates a CalendarGridEntry with default values.
	 * @param context
	 */
    MACalendarGridEntry(Context context)
    {
    	// Set default properties.
       nEntryType        = 0;
       sVisibleText      = null;
       sSpeakText        = null;
       nCalendarColor    = 0;
       // Dates are milliseconds since the epoch, and 0 means no event has been loaded.
       originalStartDate = 0;
       startDate         = 0;
       endDate           = 0;
       this.context      = null;
       sTitle            = null;
       sDescription      = null;
       sLocation         = null;
       // -1 marks an entry not built from an event instance. updateFromCursor replaces all three
       // IDs.
       nEventId          = -1;
       mInstanceId       = -1; //to display the instances of repeating events
       nCalendarId       = -1;
       bAllDay           = false;
       sInvitations      = null;
       sRecurrence       = null;
       // Zero is below the 600 level MACalendarEventViewDialog requires, so edit and delete stay
       // hidden until a real access level is loaded.
       nAccessLevel      = 0;
       bDefaultEntry     = false;
       
       // Set member values.
       this.context = context;
    }
    
    /**
     * Updates this entry from a cursor of event instances.
     * @param calendarEvent cursor positioned on one of the calendar event instances
     */
    @SuppressLint("NewApi")
	void updateFromCursor(Cursor calendarEvent){
		Long endMillis;
		Long startMillis;
		Long originalStartMillis;
		// The all-day flag is set first because the date handling below branches on it.
		setAllDay(calendarEvent.getInt(calendarEvent.getColumnIndex(Instances.ALL_DAY)) != 0);
		setVisibleText(calendarEvent.getString(calendarEvent.getColumnIndex(Instances.TITLE)));
		// DTSTART is the start of the event's series, while BEGIN and END bound this particular
		// instance.
		originalStartMillis = calendarEvent.getLong(calendarEvent.getColumnIndex(Instances.DTSTART));
		setOriginalStartDate(originalStartMillis);
		startMillis = calendarEvent.getLong(calendarEvent.getColumnIndex(Instances.BEGIN));
		endMillis = calendarEvent.getLong(calendarEvent.getColumnIndex(Instances.END));
		if(isAllDay()){		
			// All-day events are stored in UTC; shift them to local time.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(startMillis);
			TimeZone mTimeZone = calendar.getTimeZone();
			int mGMTOffset = mTimeZone.getRawOffset();
			if(mTimeZone.inDaylightTime(new Date(startMillis))){
				mGMTOffset += mTimeZone.getDSTSavings();
			}
			// The offset is taken at the start instant. Example for a zone at UTC+1 with one hour
			// of summer time: 3,600,000 + 3,600,000 = 7,200,000 ms. A start stored as 00:00 UTC
			// moves back 7,200 s to 22:00 UTC the day before, which is 00:00 local.
			calendar.add(Calendar.SECOND, -(mGMTOffset / 1000));
			setStartDate(calendar.getTimeInMillis());
			calendar.setTimeInMillis(endMillis);
			// The end takes the offset in force at its own local midnight, which differs from the
			// start's when the clocks change between them.
			mGMTOffset = mTimeZone.getOffset(endMillis - mGMTOffset);
			// The extra second turns the exclusive end into the last second of the final day. An
			// end of 00:00 UTC on the following day becomes 23:59:59 local on the event's last
			// day.
			calendar.add(Calendar.SECOND, -(mGMTOffset / 1000) - 1);
			setEndDate(calendar.getTimeInMillis());
		}else{
			setStartDate(startMillis);
			setEndDate(endMillis);
		}
		String hours;
		Date start = new Date(getStartDate());
		Date end = new Date(getEndDate());
		DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
		// All-day entries use the localized all-day label instead of a time range, so the shifted
		// boundaries never appear in the spoken text.
		if(isAllDay()){
			hours = context.getString(R.string.calendar_all_day);
		}else{
			hours = timeFormatter.format(start) + " - " + timeFormatter.format(end);
		}
		// The spoken text is the title, a space and the hours, for example "Meeting 10:00 -
		// 11:00".
		setSpeakText(calendarEvent.getString(calendarEvent.getColumnIndex(Instances.TITLE)) + " " + hours);
		setTitle(calendarEvent.getString(calendarEvent.getColumnIndex(Instances.TITLE)));
		setDescription(calendarEvent.getString(calendarEvent.getColumnIndex(Instances.DESCRIPTION)));
		setLocation(calendarEvent.getString(calendarEvent.getColumnIndex(Instances.EVENT_LOCATION)));
		setEntryType(MACalendarGridEntry.ENTRYTYPE_EVENT);
		setInstanceId(calendarEvent.getInt(calendarEvent.getColumnIndex(Instances._ID)));
		setEventId(calendarEvent.getInt(calendarEvent.getColumnIndex(Instances.EVENT_ID)));
		setCalendarId(calendarEvent.getInt(calendarEvent.getColumnIndex(Instances.CALENDAR_ID)));
		// CalendarContract constants exist only from Ice Cream Sandwich on, so older versions use
		// raw column names. Recurrence and attendees are not read there. sRecurrence and
		// sInvitations stay null, and the view dialog then treats the event as a single one.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			setCalendarColor(calendarEvent.getInt(calendarEvent.getColumnIndex("color")));
			setAccessLevel(calendarEvent.getInt(calendarEvent.getColumnIndex("access_level")));
		}else{
			setCalendarColor(calendarEvent.getInt(calendarEvent.getColumnIndex(Instances.CALENDAR_COLOR)));
			setAccessLevel(calendarEvent.getInt(calendarEvent.getColumnIndex(Instances.CALENDAR_ACCESS_LEVEL)));
			setRecurrence(calendarEvent.getString(calendarEvent.getColumnIndex(Instances.RRULE)));
			
			
			String[] proj = new String[] {
				      CalendarContract.Attendees.ATTENDEE_EMAIL};
			// Attendees are looked up by the event ID set above, so setEventId must run before
			// this query.
			Cursor attendees = CalendarContract.Attendees.query(context.getContentResolver(), getEventId(),
					proj);
			// With a null cursor or no attendee rows, sInvitations is left unchanged, which is
			// null for a fresh entry.
			if(attendees != null){
				if(attendees.moveToFirst()){
					String attendeesEditText = "";
					do{
						// A separator goes only between addresses. Two attendees give
						// "first;second", with no leading or trailing semicolon.
						if(!TextUtils.isEmpty(attendeesEditText)){
							attendeesEditText += ";";
						}
						attendeesEditText += attendees.getString(attendees.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL));
					}while(attendees.moveToNext());
					setInvitations(attendeesEditText);
				}
				attendees.close();
			}		
		}
    }
   /***************************************************************************************
    * ACCESSORS
    ***************************************************************************************/
   
   /**
    * setEntryType
    * Entry type setter.
    * @param nEntryType
    */
   public void setEntryType(int nEntryType) {
      this.nEntryType = nEntryType;
   }
   
   /**
    * getEntryType
    * Entry type getter.
    */
   public int getEntryType() {
      return(nEntryType);
   }

   /**
    * setVisibleText
    * Visible text setter.
    * @param sVisibleText
    */
   public void setVisibleText(String sVisibleText) {
      this.sVisibleText = sVisibleText;
   }
   
   /**
    * getVisibleText
    * Visible text getter.
    */
   public String getVisibleText() {
      return(sVisibleText);
   }

   /**
    * setSpeakText
    * Text to be spoken setter.
    * @param sSpeakText
    */
   public void setSpeakText(String sSpeakText) {
      this.sSpeakText = sSpeakText;
   }
   
   /**
    * getSpeakText
    * Text to be spoken getter.
    */
   public String getSpeakText() {
      return(sSpeakText);
   }
   
   /**
    * setCalendarColor
    * Calendar color value setter.
    * @param nCalendarColor
    */
   public void setCalendarColor(int nCalendarColor) {
      this.nCalendarColor = nCalendarColor;
   }
   
   /**
    * getCalendarColor
    * Calendar color value getter.
    */
   public int getCalendarColor() {
      return(nCalendarColor);
   }
   
   /**
    * Override toString() method.
    * Returns sSpeakText property.
    */
   @Override
   public String toString() {
      // Never returns null; an entry without spoken text yields an empty string.
      return( sSpeakText != null ? sSpeakText : "" ); 
   }
   
   /**
	 * setters and getters for property originalStartDate
	 */
	public void setOriginalStartDate(long originalStartDate) {
		this.originalStartDate = originalStartDate;
	}
	
	public long getOriginalStartDate() {
		return originalStartDate;
	}
	
	/**
	 * setters and getters for property startDate
	 */
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}
	
	public long getStartDate() {
		return startDate;
	}
	
	/**
	 * setters and getters for property endDate
	 */
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}
	
	public long getEndDate() {
		return endDate;
	}
	
	/**
	 * setters and getters for property sTitle
	 */
	public void setTitle(String sTitle) {
		this.sTitle = sTitle;
	}
	
	public String getTitle() {
		return sTitle;
	}
	
	/**
	 * setters and getters for property sDescription
	 */
	public void setDescription(String sDescription) {
		this.sDescription = sDescription;
	}
	
	public String getDescription() {
		return sDescription;
	}
	
	/**
	 * setters and getters for property sLocation
	 */
	public void setLocation(String sLocation) {
		this.sLocation = sLocation;
	}
	
	public String getLocation() {
		return sLocation;
	}
	
	/**
	 * setters and getters for property nEventId
	 */
	public void setEventId(int nEventId) {
		this.nEventId = nEventId;
	}
	
	public int getEventId() {
		return nEventId;
	}

	/**
	 * setters and getters for property mInstanceId
	 */
	public void setInstanceId(int nInstanceId) {
		this.mInstanceId = nInstanceId;
	}
	
	public int getInstanceId() {
		return mInstanceId;
	}
	
	/**
	 * setters and getters for property nCalendarId
	 */
	public void setCalendarId(int nCalendarId) {
		this.nCalendarId = nCalendarId;
	}
	
	public int getCalendarId() {
		return nCalendarId;
	}
	
	/**
	 * setters and getters for property bAllDay, which indicates
	 * whether the event is a full-day event
	 */
	public void setAllDay(boolean bAllDay) {
		this.bAllDay = bAllDay;
	}
	
	public boolean isAllDay() {
		return bAllDay;
	}

	/**
	 * Sets the list of event attendees.
	 * @param sInvitations
	 */
	public void setInvitations( String sInvitations ) {
		this.sInvitations = sInvitations;
	}
	
	/**
	 * Returns the list of event attendees.
	 * @return A string with a list of attendees e-mail addresses separated by semicolons.
	 */
	public String getInvitations() {
		return sInvitations;
	}
	
	/**
	 * Sets the recurrence string
	 * @param sRecurrence
	 * Recurrence rule string
	 */
	public void setRecurrence( String sRecurrence ) {
		this.sRecurrence = sRecurrence;
	}
	
	/**
	 * Returns the recurrence string
	 * @return
	 * Recurrence rule string
	 */
	public String getRecurrence() {
		return this.sRecurrence;
	}
	
	/**
	 * Sets event access level.
	 * @param nAccessLevel
	 */
	public void setAccessLevel( int nAccessLevel ) {
		this.nAccessLevel = nAccessLevel;
	}
	
	/**
	 * Returns the current event access level.
	 * @return
	 */
	public int getAccessLevel() {
		return nAccessLevel;
	}
	
	/**
	 * Sets the default calendar entry.
	 * @param bValue
	 */
	public void setDefaultEntry( boolean bValue ) {
		this.bDefaultEntry = bValue;
	}
	
	/**
	 * Indicates wheter this entry is the default one.
	 * @return
	 */
	public boolean isDefaultEntry() {
		return bDefaultEntry;
	}
}
