/*
 * Shows the device calendars in an accessible grid whose cells are built by one of four layout
 * objects: agenda, day, week and month. The layouts, the grid adapter and this activity share one
 * list of grid entries, which updateGrid clears, has the current layout refill, and then shows,
 * selects and announces. Quick-menu commands and grid clicks switch the layout, move its date, or
 * open the view and edit dialogs. Those dialogs are recreated on every show. Layouts are built
 * with the calendarManager set in ActivityBuildUI, so that method must run before ActivityUIReady
 * picks the first layout.
 */
package es.cylatro.android.app.ma.calendar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleGridView;

import java.util.ArrayList;
import java.util.Calendar;

public class MACalendarActivity extends AccessibleStandardActivity implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {

	/**
	 * Ids passed to showDialog and removeDialog, and switched on in onCreateDialog to choose which
	 * dialog to build.
	 */
	private static final int DIALOG_EVENT_EDIT = 1;
	private static final int DIALOG_EVENT_VIEW = 2;
	/**
	 * Option ids added in ActivityQuickMenuShow and dispatched in ActivityQuickMenuOptionSelected.
	 */
	private static final int COMMAND_NEW_EVENT = 1;
	private static final int COMMAND_DAY_VIEW = 2;
	private static final int COMMAND_WEEK_VIEW = 3;
	private static final int COMMAND_MONTH_VIEW = 4;
	private static final int COMMAND_AGENDA_VIEW = 5;
	private static final int COMMAND_TODAY = 6;
	private static final int COMMAND_SELECT_CALENDARS = 7;
	private static final int COMMAND_EDIT_EVENT = 8;
	private static final int COMMAND_DELETE_EVENT = 9;
	/**
	 * Sentinels for setCalendarLayout meaning no event and no date were given, so a reused layout
	 * keeps its own date.
	 */
	public static final int NO_EVENT = -1;
	public static final long NO_DATE = 0;
	
	/**
	 * Selectors for setCalendarLayout; each one maps to one lazily created layout field below.
	 */
	private static final int VIEWTYPE_AGENDA = 1;
	private static final int VIEWTYPE_DAY = 2;
	private static final int VIEWTYPE_MONTH = 4;
	private static final int VIEWTYPE_WEEK = 3;
	
	/**
	 * Layout shown when the UI first becomes ready.
	 */
	private int nDefaultViewType = VIEWTYPE_AGENDA;
	
	private MACalendarManager calendarManager = null;
	private MACalendarEventEditDialog eventEditDialog = null;
	private MACalendarEventViewDialog eventViewDialog = null;
	
	private AccessibleGridView gridView = null;
	private GridAdapter gridAdapter = null;
	/**
	 * The same list instance goes to the adapter and to every layout, so it is only cleared and
	 * refilled, never replaced, after ActivityUIReady.
	 */
	private ArrayList<MACalendarGridEntry> gridEntries = null;
	/**
	 * Entry the next dialog or command acts on; null tells onCreateDialog to build a dialog for a
	 * new event.
	 */
	private MACalendarGridEntry currentEntry = null;
	/**
	 * Layout that currently fills the grid; it is null until the first setCalendarLayout call.
	 */
	private MACalendarLayout currentCalendarLayout = null;
	private MACalendarLayoutAgenda agendaCalendarLayout = null;
	private MACalendarLayoutDay dayCalendarLayout = null;
	private MACalendarLayoutWeek weekCalendarLayout = null;
	private MACalendarLayoutMonth monthCalendarLayout = null;
	
	public MACalendarManager getCalendarManager() {
		return this.calendarManager;
	}
	
	public void setCalendarManager( MACalendarManager calendarManager ) {
		this.calendarManager = calendarManager;
	}
	
	/**
	 * Only the agenda layout uses the date and event id, and the event id is applied only when a
	 * date is also given. A view type not listed below leaves the previous layout current.
	 */
	private void setCalendarLayout( int nViewType, int nEventId, long date ) {
		
		// Each layout is created once on first use and then reused; a reused layout takes the
		// shared current date, which another view may have moved.
		switch( nViewType ) {
		case VIEWTYPE_AGENDA:
			if( agendaCalendarLayout == null ) {
				agendaCalendarLayout = new MACalendarLayoutAgenda( this, this.calendarManager, gridEntries );
			}
			if( date != NO_DATE ) {
				agendaCalendarLayout.setCurrentDate(date);
				if( nEventId != NO_EVENT )
					agendaCalendarLayout.setEventId(nEventId);
			}
			currentCalendarLayout  = agendaCalendarLayout;
			break;
		case VIEWTYPE_DAY:
			if( dayCalendarLayout == null )
				dayCalendarLayout = new MACalendarLayoutDay( this, this.calendarManager, gridEntries );
			currentCalendarLayout = dayCalendarLayout;
			break;
		case VIEWTYPE_WEEK:
			if( weekCalendarLayout == null )
				weekCalendarLayout = new MACalendarLayoutWeek( this, this.calendarManager, gridEntries );
			currentCalendarLayout = weekCalendarLayout;
			break;
		case VIEWTYPE_MONTH:
			if( monthCalendarLayout == null )
				monthCalendarLayout = new MACalendarLayoutMonth( this, this.calendarManager, gridEntries );
			currentCalendarLayout = monthCalendarLayout;
			break;
		}
		// The date interval is recomputed before updateGrid builds entries, because a reused
		// layout may hold a date that was changed elsewhere.
		currentCalendarLayout.updateDateInterval();
		
		updateGrid();
	}
	
	/**
	 * Call this after any change to the current layout or its date. It clears the shared list,
	 * lets the layout rebuild it, then refreshes the title and the column count before the adapter
	 * re-reads the list.
	 */
	private void updateGrid() {
		
		/* fill the gridEntries array */
		gridEntries.clear();
		currentCalendarLayout.buildGridEntries();
		((TextView)findViewById( R.id.calendar_view_title)).setText( currentCalendarLayout.getViewTitle() );
		gridView.setNumColumns( currentCalendarLayout.getColumns() );
		
		/* build the adapter */
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext()))
		{
			// On touch mode avoid selecting first cell, which not always contains active data
			gridView.setSelection(AdapterView.INVALID_POSITION);
		}
		// The adapter reads the shared list directly, so this notification is what makes the grid
		// show the entries the layout just built.
		gridAdapter.notifyDataSetChanged();

		// Focus a valid entry, only not to show foreground selection on empty entries
		for (int i = 0; i < gridEntries.size(); i++)
		{
			// The first default entry wins. For example, with two header cells at 0 and 1 and a
			// default entry at 2, position 2 is selected; with none, the earlier selection stays.
			if (gridEntries.get(i).isDefaultEntry())
			{
				gridView.setSelection(i);
				break;
			}
		}


		
		/* announce current calendar date (title) */
		getSpeechClient().stop( 1 );
		// The header text is announced first with the same argument 1 that was just stopped. The
		// grid then speaks its selected cell.
		getSpeechClient().speakAnnounce( 1, currentCalendarLayout.getHeaderText() );
		gridView.speak( 1 );		
	}
	
	@Override
	protected void ActivityBuildUI() {

		this.setContentView(R.layout.calendar);
		// The manager must exist before any layout is built, because every layout constructor
		// receives it.
		calendarManager = new MACalendarManager( this );
		
		/* check if there are calendar entries; stop activity if not */
		if( calendarManager.getAvailableCalendars().size() == 0 ) {
			
			// The activity closes only when the user confirms the message that no calendars are
			// available.
			getAccessibleActivityUtil().messageBox(0, 
					getString(R.string.calendar_activity_name_calendar),
					getString(R.string.calendar_no_entries), 
					getString( android.R.string.ok),
					null,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}
				,null, true
			);
        }
	}

	@Override
	protected boolean ActivityUIReady() {

		// The grid is set up here rather than in ActivityBuildUI, after the content view exists.
		gridView = (AccessibleGridView)this.findViewById(R.id.calendar_gridview);
		gridView.setGridNavigation( true );
	    
		/* grid navigation should not speak current cell */
		gridView.setSpeakCurrentCell( false );
		
	    /* create the grid entries where day calendar entries will be stored */
	    gridEntries = new ArrayList<MACalendarGridEntry>();
		// The adapter keeps a reference to gridEntries, not a copy, which is why updateGrid only
		// needs a data-change notification.
		gridAdapter = new GridAdapter( this, gridEntries );
	  	gridView.setAdapter(gridAdapter);
	  	gridView.setOnItemClickListener( this );
	    
	  	/* set the calendar layout and fill the array */
	  	setCalendarLayout( nDefaultViewType, NO_EVENT, NO_DATE );
		
		/* give focus to the grid view */
	    gridView.requestFocus();
	    
	    /* next navigation button */
	    this.findViewById(R.id.calendar_next_button).setOnClickListener(new View.OnClickListener() { 
		
 			@Override
			public void onClick(View view) {
 				// Each button moves the layout's date by one step of the current view, then
 				// rebuilds the grid for the new interval.
 				currentCalendarLayout.moveNext();
 				updateGrid();
 			}
		});

	    /* previous navigation button */
	    this.findViewById(R.id.calendar_previous_button).setOnClickListener(new View.OnClickListener() { 
		
 			@Override
			public void onClick(View view) {
 				currentCalendarLayout.movePrevious();
 				updateGrid();
 			}
		});
		return false;
	}

	@Override
	public boolean ActivityQuickMenuShow( AccessibleOptionsMenu quickMenu ) {
		
		// A new event can always be created, whether or not a cell is selected.
		quickMenu.addOption( COMMAND_NEW_EVENT, getString(R.string.calendar_new_event));
		
		int position;
		
		// getSelectedItemPosition returns AdapterView.INVALID_POSITION (-1) when nothing is
		// selected, so the bounds check below guards the list access.
		position = gridView.getSelectedItemPosition(); 
		if( position >= 0 && position < gridEntries.size() ) {
			// This also sets currentEntry for later commands.
			currentEntry = gridEntries.get( position );
			// Edit and delete are offered only for event cells whose calendar grants at least
			// editor access in the CalendarContract access-level scale.
			if( currentEntry != null && currentEntry.getEntryType() == MACalendarGridEntry.ENTRYTYPE_EVENT &&  currentEntry.getAccessLevel() >= CalendarContract.Calendars.CAL_ACCESS_EDITOR ){
				quickMenu.addOption( COMMAND_EDIT_EVENT, getString(R.string.calendar_edit_event) );
				quickMenu.addOption( COMMAND_DELETE_EVENT, getString(R.string.calendar_delete_event) );
			}	
		}
		
	    quickMenu.addOption( COMMAND_TODAY, getString(R.string.calendar_today));
	    quickMenu.addOption( COMMAND_DAY_VIEW, getString(R.string.calendar_day_view));
	    quickMenu.addOption( COMMAND_WEEK_VIEW, getString(R.string.calendar_week_view));
	    quickMenu.addOption( COMMAND_MONTH_VIEW, getString(R.string.calendar_month_view));
	    quickMenu.addOption( COMMAND_AGENDA_VIEW, getString(R.string.calendar_agenda_view));
		return true;
	}
	
	@Override
    protected void onRestart() {
	    super.onRestart();
    }
	
	 @Override
    public void onStart() {
	    super.onStart();
    }

	@Override
	protected void onResume() {
	    super.onResume();
    }
	
	 @Override
	public void ActivityQuickMenuOptionSelected(int id) {
	
		 switch( id ) {
		 
		 case COMMAND_NEW_EVENT:
			 // Clearing the entry makes onCreateDialog treat the edit dialog as a new event.
			 currentEntry = null;
			// Removing the dialog first forces onCreateDialog to run again, so the dialog reflects
			// the current entry and not a cached instance.
			removeDialog( DIALOG_EVENT_EDIT );
			showDialog( DIALOG_EVENT_EDIT );
			break;
		 
		 case COMMAND_DAY_VIEW:
			 setCalendarLayout( VIEWTYPE_DAY, NO_EVENT, NO_DATE );
			 break;
			 
		 case COMMAND_WEEK_VIEW:
			 setCalendarLayout( VIEWTYPE_WEEK, NO_EVENT, NO_DATE );
			 break;
			 
		 case COMMAND_MONTH_VIEW:
			 setCalendarLayout( VIEWTYPE_MONTH, NO_EVENT, NO_DATE );
			 break;
			 
		 case COMMAND_AGENDA_VIEW:
			 setCalendarLayout( VIEWTYPE_AGENDA, NO_EVENT, NO_DATE );
			 break;
			 
		 case COMMAND_TODAY:
			 moveToToday();
			 break;

		 case COMMAND_EDIT_EVENT:
			 currentEntry = gridEntries.get( gridView.getSelectedItemPosition() );
			 removeDialog( DIALOG_EVENT_EDIT );
			 showDialog( DIALOG_EVENT_EDIT );
		     break;
		     
		 case COMMAND_DELETE_EVENT:
			 currentEntry = gridEntries.get( gridView.getSelectedItemPosition() );
			 if( currentEntry.getEntryType() == MACalendarGridEntry.ENTRYTYPE_EVENT ) {
				// The event is deleted through the manager, then the grid is rebuilt so the
				// deleted event disappears.
				getCalendarManager().DeleteCalendarEntry( currentEntry.getEventId() );
			 }
			 updateGrid();
			 break;
		 }
	}
	
	@Override
	protected Dialog onCreateDialog( int id ) {
		
	 	// The default start is now. A new event starts no earlier than the navigated or focused
	 	// date and is rounded up to the next whole hour.
	 	Dialog dlg = null;
	 	boolean isNew = false;
	 	Calendar newEntryDate = Calendar.getInstance();
	 	
	 	switch( id ) {
		
	 	case DIALOG_EVENT_EDIT:
	 		if( currentEntry == null ) {
	 			isNew = true;
	 		} else isNew = false;
	 		
	 		if( isNew == true ) {
	 			
	 			// The agenda view uses its navigated date. Other views use the start date of the
	 			// focused cell, and only if that date is later than now.
	 			if( currentCalendarLayout != null && currentCalendarLayout instanceof MACalendarLayoutAgenda ) {
	 				long navigatedDay = currentCalendarLayout.getCurrentDate();
	 				if( newEntryDate.getTimeInMillis() < navigatedDay )
	 					newEntryDate.setTimeInMillis( navigatedDay );
	 			}
	 			else if( gridView.getSelectedItemPosition() >= 0 ) {
	 				long focusedEntry = gridEntries.get( gridView.getSelectedItemPosition() ).getStartDate();
	 				if( newEntryDate.getTimeInMillis() < focusedEntry )
	 					newEntryDate.setTimeInMillis( focusedEntry );
	 			}			
	 			// Rounding example: 10:20 becomes 11:20 after adding an hour, then 11:00 after
	 			// clearing the minutes; 14:00 is left unchanged because its minute is 0.
	 			if( newEntryDate.get( Calendar.MINUTE ) > 0 ) {
	 				newEntryDate.add( Calendar.HOUR, 1 );
	 				newEntryDate.set( Calendar.MINUTE, 0 );
	 			}
	 		}
	 		else {
	 			// When an event is edited, the dialog date is the selected cell's start. With no
	 			// selection, an error is logged and the date stays at now.
	 			if( gridView.getSelectedItemPosition() >= 0 )
	 				newEntryDate.setTimeInMillis( gridEntries.get( gridView.getSelectedItemPosition() ).getStartDate() );
	 			else Log.e( "CALENDAR", "Cannot edit event index is wrong" );
	 		}
	 		
	 		eventEditDialog = new MACalendarEventEditDialog( this, currentEntry, newEntryDate.getTime(), isNew ); 
			// Only one of the two dialog fields is left non-null, and onDismiss uses this to tell
			// which dialog closed.
			eventViewDialog = null;
	 		dlg = eventEditDialog;
	 		break;
	 	case DIALOG_EVENT_VIEW:
	 		removeDialog( id );
	 		eventEditDialog = null;
	 		eventViewDialog = new MACalendarEventViewDialog( this, currentEntry );
		 	dlg = eventViewDialog;
	 		break;
			
	 	}

	 	// Every dialog reports back to this activity, so any dismissal rebuilds the grid.
	 	dlg.setOnDismissListener( this );
	 	dlg.setOnCancelListener( this );
	 	
		return dlg;
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {

		// Handles the contact pick started by the edit dialog. The picked address is appended only
		// if that dialog still exists.
		if( requestCode == MACalendarEventEditDialog.EMAIL_PICK_CONTACT_INVITATION ) {
			if( resultCode == RESULT_OK ) {
				String strEmail = data.getStringExtra( "email_address" );
				if( eventEditDialog != null )
					eventEditDialog.appendInviteTo( strEmail );
			}
		}
	}
	
	/**
	 * Builds a cell view for each entry in the shared list. The entry type chooses which texts,
	 * colours and spoken description the cell gets.
	 */
	private class GridAdapter extends BaseAdapter {

		ArrayList<MACalendarGridEntry> items = null;
		private Context context = null;
		private LayoutInflater inflater = null;
				
		GridAdapter( Context context, ArrayList<MACalendarGridEntry> items ) {
			super();
			this.context = context;
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// create a new view of my layout and inflate it in the row
			View rowView;
			// All four entry types inflate the same row layout and differ only in what they fill
			// in.
			MACalendarGridEntry entry = items.get( position );

			switch( entry.getEntryType() ) {
			case MACalendarGridEntry.ENTRYTYPE_HEADER:
				rowView = inflater.inflate(R.layout.calendar_text_entry, null);
				( (TextView) rowView.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText() );
				// Header cells paint the whole row and both texts in the entry colour, and centre
				// the texts.
				rowView.setBackgroundColor( entry.getCalendarColor() );
				( (TextView) rowView.findViewById(R.id.calendar_text_entry_text1)).setBackgroundColor( entry.getCalendarColor() );
				( (TextView) rowView.findViewById(R.id.calendar_text_entry_text2)).setBackgroundColor( entry.getCalendarColor() );
				( (TextView) rowView.findViewById(R.id.calendar_text_entry_text1)).setGravity( Gravity.CENTER );
				( (TextView) rowView.findViewById(R.id.calendar_text_entry_text2)).setGravity( Gravity.CENTER );
				break;
				
			case MACalendarGridEntry.ENTRYTYPE_EVENT:
				String dateAndTimeForAgendaEntry = "";
				rowView = inflater.inflate(R.layout.calendar_text_entry, null);
				( (TextView) rowView.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText() );
				if (currentCalendarLayout != null) {
					// The second line shows the event's date and time as formatted by the current
					// layout; it stays empty if there is no layout.
					dateAndTimeForAgendaEntry = currentCalendarLayout.getFormattedDateAndTimeForEvent(entry.getStartDate(), entry.getEndDate(), entry.isAllDay());
				}
				( (TextView) rowView.findViewById(R.id.calendar_text_entry_text2)).setText(dateAndTimeForAgendaEntry);
				rowView.findViewById(R.id.calendar_text_entry_color).setBackgroundColor(entry.getCalendarColor() );
				// The spoken description joins the title and the date text, so a screen reader
				// reads both lines as one.
				rowView.setContentDescription( entry.getVisibleText() + " " + dateAndTimeForAgendaEntry);
				break;
				
			case MACalendarGridEntry.ENTRYTYPE_HOUR:
				rowView = inflater.inflate(R.layout.calendar_text_entry, null);
				( (TextView) rowView.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText() );
				rowView.findViewById(R.id.calendar_text_entry_color).setBackgroundColor( entry.getCalendarColor() );
				rowView.findViewById(R.id.calendar_text_entry_text1).setBackgroundColor( entry.getCalendarColor() );
				rowView.findViewById(R.id.calendar_text_entry_text2).setBackgroundColor( entry.getCalendarColor() );
				// Hour and day cells are described by their speak text instead of the visible
				// text.
				rowView.setContentDescription( entry.getSpeakText() );
				break; 
				
			case MACalendarGridEntry.ENTRYTYPE_DAY:
				rowView = inflater.inflate(R.layout.calendar_text_entry, null);
				( (TextView) rowView.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText() );
				rowView.findViewById(R.id.calendar_text_entry_color).setBackgroundColor( entry.getCalendarColor() );
				rowView.findViewById(R.id.calendar_text_entry_text1).setBackgroundColor( entry.getCalendarColor() );
				rowView.findViewById(R.id.calendar_text_entry_text2).setBackgroundColor( entry.getCalendarColor() );
				rowView.setContentDescription( entry.getSpeakText() );
				break;
				
			// Any other entry type gets an empty row.
			default:
				rowView = inflater.inflate(R.layout.calendar_text_entry, null);
				break;
			}

         return rowView;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// An event cell opens the view dialog. An hour or day cell switches to the agenda at that
		// cell's start date and passes its event id along.
		currentEntry = gridEntries.get( position );
		if( currentEntry.getEntryType() == MACalendarGridEntry.ENTRYTYPE_EVENT ) {
			removeDialog( DIALOG_EVENT_VIEW );
			showDialog( DIALOG_EVENT_VIEW );
		}
		else if( currentEntry.getEntryType() == MACalendarGridEntry.ENTRYTYPE_HOUR ) {
			setCalendarLayout( VIEWTYPE_AGENDA, currentEntry.getEventId(), currentEntry.getStartDate() );
		}
		else if( currentEntry.getEntryType() == MACalendarGridEntry.ENTRYTYPE_DAY ) {
			setCalendarLayout( VIEWTYPE_AGENDA, currentEntry.getEventId(), currentEntry.getStartDate() );
		}
	}

	public void moveToToday() {
		// The layout resets its own date to today; updateGrid then rebuilds and announces that
		// interval.
		currentCalendarLayout.setTodayDate();
		updateGrid();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		// if dismissed with the edit button, open the edit dialog when the calendar allows editing
		if( eventViewDialog != null ) {
			// currentEntry still holds the clicked event, so the edit button reopens it in the
			// edit dialog if the calendar allows editing. The delete button only clears the field.
			switch( eventViewDialog.getButton() ) {
			case MACalendarEventViewDialog.BUTTON_EDIT:
				if( currentEntry.getAccessLevel() >= CalendarContract.Calendars.CAL_ACCESS_EDITOR ) {
					removeDialog( DIALOG_EVENT_EDIT );
					showDialog( DIALOG_EVENT_EDIT );
				}
				break;
			case MACalendarEventViewDialog.BUTTON_DELETE:
				eventViewDialog = null;
				break;
			}
		}
		
		// The grid is also rebuilt after the edit dialog closes, so saved or deleted events show
		// up at once.
		updateGrid();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// On Android a cancelled dialog is also dismissed, so clearing the field here keeps
		// onDismiss from acting on the view dialog's last button.
		eventViewDialog = null;		
	}

}
