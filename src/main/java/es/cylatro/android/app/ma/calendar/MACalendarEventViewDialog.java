package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/************************************************************************************************
 * 
 * MACalendarEventViewDialog
 * Dialog which displays information about a calendar event.
 * 
 */
public class MACalendarEventViewDialog extends AccessibleDialog {

	/**
	 * Button ID for EDIT
	 */
	 public static final int BUTTON_EDIT = 1;
	
	/**
	 * Button ID for DELETE
	 */
	 public static final int BUTTON_DELETE = 2;
	 
	 /**
	  * Button ID for ADD REMINDER
	  */
	 public static final int BUTTON_ADD_REMINDER = 3;
	
   /*****************************************************************************************
    * PRIVATE MEMBERS
    *****************************************************************************************/
	
	/**
	 * Last button pressed
	 */
	private int nButton;
	
	/**
	 * Parent activity.
	 */
	protected MACalendarActivity parentActivity;
	
	/**
	 * Current entry being shown
	 */
	private MACalendarGridEntry entry;
	
	/**
	 * Items shown in the calendar details list.
	 */
	private ArrayList<EventDetails> items;
	
	/**
	 * Calendar details list adapter.
	 */
	private EventDetailsAdapter adapter;
	
   /*****************************************************************************************
    * CONSTRUCTOR
    *****************************************************************************************/

	/**
	 * CONSTRUCTOR
	 * @param parent
	 * @param entry
	 */
	public MACalendarEventViewDialog( MACalendarActivity parent, MACalendarGridEntry entry ) {
		// The entry must not be null. The null checks around the buttons don't cover loadEntry,
		// which reads the entry directly during construction.
		super( parent );
		
		// Properties.
		nButton           = 0;
		parentActivity    = null;
		this.entry        = null;
		items             = null;
		adapter           = null;
		
		// Create objects and store information.
		this.entry = entry;
		parentActivity = parent;
		
		// Set content view.
		setContentView( R.layout.calendar_view_event );
		
		// Set dialog title.
		TextView titleTV = (TextView) findViewById( R.id.calendar_event_view_title_textview );
		titleTV.setText( context.getString( R.string.calendar_event_details ) );
		
		// Prepare list to display information.
		items = new ArrayList<EventDetails>();
		// The adapter gets the same list that loadEntry refills. Clearing and adding to items
		// changes what the list shows once notifyDataSetChanged runs.
		ListView listView = (ListView) findViewById( R.id.calendar_event_view_list );
		adapter = new EventDetailsAdapter( context, R.layout.calendar_event_details, items );
		listView.setAdapter( adapter );
		
		// Set click listeners on buttons.
		Button buttonEdit = (Button) findViewById( R.id.calendar_edit_button );
		buttonEdit.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				// The button ID is stored before dismiss() so code reacting to the dismissal can
				// read it through getButton(). The dialog itself does no editing.
				nButton = BUTTON_EDIT;
				dismiss();
			}
		} );
		Button buttonDel = (Button) findViewById( R.id.calendar_delete_button );
		buttonDel.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				// This is recorded even when nothing is deleted, so a caller sees BUTTON_DELETE
				// whether or not the checks below pass.
				nButton = BUTTON_DELETE;
				// Check that there is an entry which may be deleted.
				if ( (entry != null) && (parentActivity != null) && (entry.getAccessLevel() >= MACalendarManager.EDITOR_ACCESS) ) {
					// Check if a single event is to be deleted or a repetitive event.
					boolean bSingleEvent = (entry.getRecurrence() != null && entry.getRecurrence().compareTo("") != 0) ? false : true;
					if ( bSingleEvent ) {
						// Delete event.
						parentActivity.getCalendarManager().DeleteCalendarEntry( entry.getEventId() );
					} else {
						// All event instances are deleted.
						parentActivity.getCalendarManager().DeleteCalendarEntry( entry.getEventId() );
					}
				}
				// The dialog closes whether or not the deletion ran.
				dismiss();
			}
		} );
		
		// If no edit access to the calendar, hide buttons.
		if ( (entry != null) && (entry.getAccessLevel() < MACalendarManager.EDITOR_ACCESS) ) {
			// Hide edit button.
			buttonEdit = (Button) findViewById( R.id.calendar_edit_button );
			// GONE rather than invisible, so the hidden buttons take no room in the layout. The
			// threshold matches the delete check: below 600 neither action is offered. A null
			// entry leaves both buttons shown.
			buttonEdit.setVisibility( View.GONE );
			// Hide delete button.
			buttonDel = (Button) findViewById( R.id.calendar_delete_button );
			buttonDel.setVisibility( View.GONE );
		}
		
		// Load entry details.
		loadEntry();
	}
	
	
   /*****************************************************************************************
    * ACCESSORS
    *****************************************************************************************/
	
	/**
	 * Returns current entry being displayed.
	 * @return Current entry.
	 */
	public MACalendarGridEntry getCurrentEntry() {
		return entry;
	}
	
	/**
	 * Sets the last pressed button.
	 * @param nButton Button ID.
	 */
	public void setButton( int nButton ) {
		this.nButton = nButton;
	}
	
	/**
	 * Last button pressed.
	 * @return Button ID.
	 */
	public int getButton() {
		return nButton;
	}
	
	
   /*****************************************************************************************
    * CLASS METHODS
    *****************************************************************************************/
	
	/**
	 * Loads an entry into the dialog.
	 */
	public void loadEntry() {
		// Clear current data.
		items.clear();
		
		// Set data to display.
		EventDetails det;
		// Rows are added in a fixed order: subject, an optional all-day marker, start, end,
		// location, description. A missing subject shows as an empty value.
		det = new EventDetails();
		det.setText1( context.getString( R.string.calendar_subject ) );
		det.setText2( entry.getVisibleText() != null ? entry.getVisibleText() : "" );
		items.add( det );
		if ( entry.isAllDay() ) {
			det = new EventDetails();
			det.setText1( context.getString( R.string.calendar_all_day ) );
			// The all-day row carries only a label; its text2 stays at the empty default.
			items.add( det );
		}
    DateFormat     oDateFormatter       = null;
    DateFormat     oHourFormatter       = null;
	  // Both formatters follow the device's date and time settings, so 12- or 24-hour output
	  // depends on the user's preference.
	  oHourFormatter = android.text.format.DateFormat.getTimeFormat( context );
	  oDateFormatter = android.text.format.DateFormat.getMediumDateFormat( context );
	  det = new EventDetails();
	  Date start = new Date( entry.getStartDate() );
		det.setText1( context.getString( R.string.calendar_start ) + ": " );
		// Start and end are shown as date plus time even for all-day events. MACalendarGridEntry
		// has already moved those to local start of day and last second of the final day.
		String dateStart = oDateFormatter.format( start ) + " " + oHourFormatter.format( start );
		det.setText2( dateStart );
		items.add( det );
		det = new EventDetails();
	  Date end = new Date( entry.getEndDate() );
		det.setText1( context.getString( R.string.calendar_end ) + ": " );
		String dateEnd = oDateFormatter.format( end ) + " " + oHourFormatter.format( end );
		det.setText2( dateEnd );
		items.add( det );
		det = new EventDetails();
		det.setText1( context.getString( R.string.calendar_location ) + ": " );
		// Location and description may be null. setText2 ignores null, so the row's value stays
		// empty.
		det.setText2( entry.getLocation() );
		items.add( det );
		det = new EventDetails();
		det.setText1( context.getString( R.string.calendar_description ) + ": " );
		det.setText2( entry.getDescription() );
		items.add( det );
		
		// Update list and notify views.
		adapter.notifyDataSetChanged();
	}
	
	
	/******************************************************************************************
	 * EventDetailsAdapter
	 * Array adapter for the list generating items for calendar details list.
	 */
	private class EventDetailsAdapter extends ArrayAdapter<EventDetails> {
		
		private ArrayList<EventDetails> items;
		
		/**
		 * CONSTRUCTOR
		 * @param context
		 * @param textViewResourceId
		 * @param objects
		 */
		public EventDetailsAdapter( Context context, int textViewResourceId, ArrayList<EventDetails> objects ) {
			super( context, textViewResourceId, objects );
			// Keeps the same list the dialog fills, so positions line up with the rows loadEntry
			// added.
			items = objects;
		}
		
		/**
		 * Returns the view for each item in the list.
		 */
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			
			View v = convertView;
			// A recycled row still shows its previous texts, so both fields are reset below on
			// every call.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) MACalendarEventViewDialog.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate( R.layout.calendar_event_details, null );
			}
			
			TextView tv = (TextView) v.findViewById( R.id.calendar_event_details_text1 );
			tv.setText( items.get( position ).getText1() );
			tv = (TextView) v.findViewById( R.id.calendar_event_details_text2 );
			tv.setText( items.get( position ).getText2() );
			
			return v;
		}
	}

	
	/**********************************************************************************
	 * EventDetails
	 * Stores details which will be shown in the calendar list.
	 */
	private class EventDetails {
		
		/**
		 * Property text1
		 */
		private String text1 = "";
		
		/**
		 * Property text2
		 */
		private String text2 = "";
		
		public String getText1() {
			return text1;
		}
		
		/**
		 * Both setters ignore null. A field then keeps its prior value, which is the empty string
		 * for a fresh object, so the getters never return null.
		 */
		public void setText1( String text ) {
			if ( text != null ) {
				text1 = text;
			}
		}
		
		public String getText2() {
			return text2;
		}
		
		public void setText2( String text ) {
			if ( text != null ) {
				text2 = text;
			}
		}
		
		/**
		 * Overrides toString() method.
		 */
		@Override
		public String toString() {
			// Gives label and value joined by a comma. For example, text1 "Location: " and text2
			// "Room 2" yield "Location: , Room 2".
			return ( text1 + ", " + text2 );
		}
	}
}
