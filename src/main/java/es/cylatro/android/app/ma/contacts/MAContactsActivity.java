/*
 * Builds the searchable contact list for this screen from the contacts provider's Data table.
 * queryContactsDatabase reads every email, name, organization and phone row, sorted by name and
 * contact id. It folds the consecutive rows of one contact into a single MatrixCursor row whose
 * fourth column joins their DATA1–DATA4 values with ';', and keeps only rows that pass the
 * phone/email flags and the typed filter text. The result lands in contactsCursor, which the
 * adapter, getSelectedContactID and the spoken match count all read. Typing in the filter field,
 * or in the list, makes the adapter's filter call runQuery, which reruns the query and schedules
 * the announcement a second later; refreshContactsList reruns it at once with new flags.
 */
package es.cylatro.android.app.ma.contacts;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;
import es.cylatro.android.lib.contactsapi.MAContactsContactAPI;

import java.util.Locale;

public class MAContactsActivity extends AccessibleListActivity
{
    // Log tag
    protected static final String LOG_TAG = "MACONTACTS";

    /**
     * Obtained from MAContactsContactAPI.getAPI() in ActivityPreInitialize and given this activity
     * and its content resolver there; the list's view binder asks it for each row's photo bitmap.
     */
    protected MAContactsContactAPI		contactAPI   = null;
    // Query colums for main list
    private static final String[] QueryColumnsWithExtraData = new String[]
    {
	    Contacts.DISPLAY_NAME, // 0
	    Contacts._ID, // 1
	    Contacts.PHOTO_ID, // 2
	    "extra_data", // 3
    };

    private static final int			  MSG_SPEAK_NUM_MATCHES	  = 1;
    /**
     * Milliseconds that queryContactsDatabase waits, when asked to delay, before the match count
     * is spoken.
     */
    private static final int			  SPEAK_NUM_MATCHES_DELAY = 1000;

    /**
     * Bit 1 keeps only contacts with a phone number and bit 2 only those with an email address.
     * Bit 2 is tested first, so 3 means emails only and 0 shows everyone. Set by
     * refreshContactsList.
     */
    private int						  mFilterFlags			  = 0;
    protected AccessibleEditView		   filterText			  = null;
    protected MySimpleCursorAdapter		myAdapter				= null;
    /**
     * Latest result of queryContactsDatabase, a MatrixCursor with columns name, _id, photo id and
     * extra data. A provider that returns no cursor, or a query that throws, leaves the previous
     * value in place. Closed and cleared in ActivityDestroy.
     */
    protected Cursor					   contactsCursor		  = null;
    private Handler						mHandler				= null;
    
    // Contact commands
    public static final int COMMAND_EDIT_CONTACT          = 2;
    public static final int COMMAND_CALL_CONTACT          = 3;
    public static final int COMMAND_VIEW_CONTACT          = 4;
    public static final int COMMAND_EMAIL_CONTACT         = 5;
    public static final int COMMAND_ADD_CONTACT           = 6;
    public static final int COMMAND_SMS_CONTACT         = 7;
    public static final int COMMAND_DELETE_CONTACT         = 8;


    //========================================================================================================
    // Creation and main loop
    //========================================================================================================

    @Override
    protected void ActivityPreInitialize()
    {   
		setInitializationIcon( R.drawable.contacts_icon );

		// Get contacts API object
		contactAPI = MAContactsContactAPI.getAPI(); 
		contactAPI.setCr( this,  getContentResolver() );
		// Created with the no-argument constructor, so its messages run on the looper of the
		// thread that runs ActivityPreInitialize. queryContactsDatabase can therefore post from
		// the filter's worker thread while the speech still runs here.
		mHandler = new Handler() 
		{
		    @Override
		    public void handleMessage( Message msg )
		    {
		    	switch( msg.what )
				{
		    		case MSG_SPEAK_NUM_MATCHES:
		    		{
		    			speakNumberOfMatches();
		    			break;
		    		}		
				}
		    }
		};
    }

    public static final String CFContactsQueryColumnExtraData = "extra_data";
    /**
     * Rebuilds contactsCursor with one row per contact, keeping those that pass mFilterFlags and
     * whose joined data text contains the lowercased filter. The LIKE patterns select Data rows by
     * MIME type substring, so a nickname row, for example, also matches '%name%'. When withDelay
     * is true the match count is spoken SPEAK_NUM_MATCHES_DELAY ms later; otherwise any pending
     * announcement is only cancelled.
     */
    private void queryContactsDatabase( String filter, boolean withDelay )
    {
		try
		{
		    // The index comments are for reading only; every read below looks its column up by
		    // name with getColumnIndexOrThrow.
		    final String[] tempQueryColumns =
		    {
			    Data.DISPLAY_NAME,		// 0
			    Data.CONTACT_ID,		// 1
			    Data.PHOTO_ID,			// 2
			    Data._ID,				// 3
			    Data.MIMETYPE,			// 4
			    Data.DATA1,				// 5
			    Data.DATA2,				// 6
			    Data.DATA3,				// 7
			    Data.DATA4,				// 8
		    };
		    
		    // Querying Data rather than Contacts yields one row per phone, email, name or
		    // organization entry, so one contact spans several rows that the loop below merges.
		    Uri		baseUri				= Data.CONTENT_URI;

		    // Search by specific data
		    boolean								onlyPhones			= false;	
		    boolean								onlyEmails			= false;
		    String									filterSearch			= null;
	
		    // Flag 2: emails only, flag 1: phones only
		    if( ( mFilterFlags & 2 ) != 0 )
		    {
			    onlyEmails = true;
		    }
		    else if( ( mFilterFlags & 1 ) != 0 )
		    {
			    onlyPhones = true;
		    }

		    if( TextUtils.isEmpty( filter ) == false )
		    {
			// Lowercased with the same default locale used on extra_data, so the match ignores
			// case and 'ANA' finds 'Ana'. A null or empty filter leaves filterSearch null and
			// turns text filtering off.
			filterSearch = filter.toLowerCase( Locale.getDefault() );
		    }

		    // Data kinds to retrieve
		    final String[] filterSelectionArgs = new String[]
		    {
				"%email%",  
				"%name%",
				"%organization%", 
				"%phone%"
		    };
		    // Sorting criteria
		    StringBuilder sbQuerySorting		= new StringBuilder();
		    // LOWER() makes the name order ignore case, so 'alice' sorts next to 'Alice' rather
		    // than after every capitalised name.
		    sbQuerySorting.append( "LOWER(" );
		    sbQuerySorting.append( Contacts.DISPLAY_NAME );
		    sbQuerySorting.append( ")" );
		    sbQuerySorting.append( ", " );
		    sbQuerySorting.append( Data.CONTACT_ID );
		    // Rows are merged only while consecutive rows share CONTACT_ID, so ordering by it after
		    // the name keeps one contact's rows together, also for contacts of the same name.
		    String sortOrder = sbQuerySorting.toString();
		    // Define the WHERE clause
		    String where		 = Data.MIMETYPE + " LIKE ?" + "OR " + Data.MIMETYPE + " LIKE ?" + "OR " + Data.MIMETYPE + " LIKE ?" + "OR " + Data.MIMETYPE + " LIKE ?";

		    // Launch query
		    Cursor tempCursor = getContentResolver().query( baseUri, tempQueryColumns, where, filterSelectionArgs, sortOrder );
			
		    // Proccess the info requested from the provider 
		    if( tempCursor != null )
		    {
		    	// Create the MatrixCursor we are going to work with
		    	final MatrixCursor realCursor = new MatrixCursor( QueryColumnsWithExtraData );

			    // Record whether any row of the contact being merged is a non-empty phone or
			    // email. Reset when the next contact starts and read when the contact is added.
			    boolean						   hasPhone			= false;
			    boolean						   hasEmail			= false;

			    // Hold the row just read and the contact being merged. extra_data collects the
			    // merged text that the text filter searches and that fills the fourth column.
			    String							datum3		  	= "";
			    String							mime_type		= "";
			    String							datum1		  	= "";
			    String							datum2		  	= "";
			    String							datum4		  	= "";

			    String							contact_id		 = "";
			    String							name			   = "";
			    String							contact_photo_id = "";
			    String							extra_data		 = "";
	
			    // Process first element...
			    if( tempCursor.moveToFirst() == true )
			    {
				    // First row starts the first contact.
				    mime_type    = tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.MIMETYPE ) );
				    datum1	 = tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA1 ) );		 
					    
				    // MIME types are matched by substring, as in the WHERE clause. A phone number
				    // gains its formatted and digits-only forms, so searches for either spelling
				    // hit it.
				    if( mime_type.contains( "phone" ) && ( datum1 != null ) && ( TextUtils.isEmpty( datum1 ) == false ) )
				    {
					hasPhone  = true;
						
					datum1  = appendFormattedAndUnformattedPhone(datum1);
				    }
				    else if( mime_type.contains( "email" ) && ( datum1 != null ) && ( TextUtils.isEmpty( datum1 ) == false ) )
				    {
					hasEmail = true;
				    }

					datum2 = tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA2 ) );
					datum3 = tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA3 ) );
					datum4 = tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA4 ) );
				    name	= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DISPLAY_NAME ) );
				    contact_id			= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.CONTACT_ID ) );
				    contact_photo_id	= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.PHOTO_ID ) );
				    // Each non-null DATA1–DATA4 value ends in ';' and nulls are dropped. A phone
				    // row '555-1234' with DATA2 '2' and DATA3, DATA4 null gives
				    // '555-1234;F;5551234;2;', where F is the formatted number.
				    extra_data			= ( ( datum1 != null ) ? datum1 + ";" : "" ) + 
								  ( ( datum2 != null ) ? datum2 + ";" : "" ) +
								  ( ( datum3 != null ) ? datum3 + ";" : "" ) +
								  ( ( datum4 != null ) ? datum4 + ";" : "" );
	
				    // ... and process next ones (if available)
				    while( tempCursor.moveToNext() == true )
				    {
					    // If this is THE SAME contact_id, just aggregate info into current contact
		 				if( contact_id.equals( tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.CONTACT_ID ) ) ) == true )
		 				{
						    // Same contact as the previous row: this row's values are appended,
						    // while name, id and photo id stay as read from the contact's first
						    // row.
						    mime_type	= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.MIMETYPE ) );
						    datum1	= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA1 ) );				
								    
						    if( mime_type.contains( "phone" ) && ( datum1 != null ) && ( TextUtils.isEmpty( datum1 ) == false ) )
						    {
							hasPhone  = true;
							datum1	= appendFormattedAndUnformattedPhone(datum1);
						    }
						    else if( mime_type.contains( "email" ) && ( datum1 != null ) && ( TextUtils.isEmpty( datum1 ) == false ) )
						    {
							hasEmail = true;
						    }
						    datum2 = tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA2 ) );
						    datum3 = tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA3 ) );
						    datum4 = tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA4 ) );
		
						    extra_data = extra_data + ";" +
									   ( ( datum1 != null ) ? datum1 + ";" : "" ) + 
									   ( ( datum2 != null ) ? datum2 + ";" : "" ) +
									   ( ( datum3 != null ) ? datum3 + ";" : "" ) +
									   ( ( datum4 != null ) ? datum4 + ";" : "" );
		 				}
		 				// This is a different contact_id, so add current contact to real cursor, and create a new contact
		 				else
		 				{
						    // New contact id. The finished contact is added only if no type flag
						    // is set or it has the required kind; because the sort keeps a
						    // contact's rows together, each contact is tested once.
						    if( 	( ( onlyPhones == false ) && ( onlyEmails == false ) ) || 
									( ( onlyEmails == true ) && ( hasEmail == true ) ) || 
									( ( onlyPhones == true ) && ( hasPhone == true ) ) )
						    {
								// Substring test on the lowercased joined text. Typing '5551234'
								// finds a number stored as '555-1234' through its digits-only
								// copy, and typing a name finds it through the name row's DATA1.
								if( ( filterSearch == null) || ( ( extra_data.toLowerCase( Locale.getDefault() ).contains( filterSearch ) ) ) )
								{
									// Values go in the order of QueryColumnsWithExtraData: name,
									// _id, photo id, joined data. CursorAdapter needs the _id
									// column to exist.
									realCursor.addRow( new String[]{ name, contact_id, contact_photo_id, extra_data } );
								}
						    }

						    // Flags and fields are reset and refilled from the current row, which
						    // becomes the first row of the next contact.
						    hasPhone	= false;
						    hasEmail	= false;
						    mime_type	= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.MIMETYPE ) );
						    datum1	    = tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA1 ) );				
								    
						    if( mime_type.contains( "phone" ) && ( datum1 != null ) && ( TextUtils.isEmpty( datum1 ) == false ) )
						    {
							hasPhone  = true;
							datum1	= appendFormattedAndUnformattedPhone(datum1);
						    }
						    else if( mime_type.contains( "email" ) && ( datum1 != null ) && ( TextUtils.isEmpty( datum1 ) == false ) )
						    {
							hasEmail = true;
						    }
						    datum2		= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA2 ) );
						    datum3	 	= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA3 ) );
						    datum4	 	= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DATA4 ) ); 
						    name		= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.DISPLAY_NAME ) );
						    contact_id		= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.CONTACT_ID ) );
						    contact_photo_id	= tempCursor.getString( tempCursor.getColumnIndexOrThrow( Data.PHOTO_ID ) );
						extra_data  = ( ( datum1 != null ) ? datum1 + ";" : "" ) + 
								  ( ( datum2  != null ) ? datum2 + ";" : "" ) +
								  ( ( datum3	  != null ) ? datum3 + ";" : "" ) +
								  ( ( datum4	  != null ) ? datum4 + ";" : "" );
		 				}
				    }
					// Add the last person to the list
				    if( 	( ( onlyPhones == false ) && ( onlyEmails == false ) ) || 
							( ( onlyEmails == true ) && ( hasEmail == true ) ) || 
							( ( onlyPhones == true ) && ( hasPhone == true ) ) )
				    {
						// The loop adds a contact only when a different id follows, so without
						// these same tests after the loop the final contact would never be added.
						if( ( filterSearch == null ) || ( ( extra_data.toLowerCase( Locale.getDefault() ).contains( filterSearch ) ) ) )
						{
							realCursor.addRow( new String[]{ name, contact_id, contact_photo_id, extra_data } );
						}
				    }
			    }
			    // The provider cursor is closed once its rows are copied. An empty result skips
			    // all merging and still replaces contactsCursor with an empty MatrixCursor, which
			    // the speech reports as no contacts.
			    tempCursor.close();
			    
			    // Assign final result cursor
			    contactsCursor = realCursor;
		    }
		// Cancelling first turns the announcement into a debounce. With keystrokes 300 ms apart,
		// each query cancels the previous message, so only the last result is spoken, 1000 ms
		// after the final keystroke.
		mHandler.removeMessages( MSG_SPEAK_NUM_MATCHES );
		if( withDelay )
		{
		    final Message msg = Message.obtain();
		    msg.what = MSG_SPEAK_NUM_MATCHES;
		    msg.obj  = this;
		    mHandler.sendMessageDelayed( msg, SPEAK_NUM_MATCHES_DELAY );
		}
		}
		catch( Exception e_all )
		{
			// Any failure, including a missing column, is only logged. contactsCursor keeps its
			// previous value and no announcement is scheduled.
			Log.e( LOG_TAG, "queryContactsDatabase EXCEPTION: " + e_all );
		}
    }
    
    /**
     * Returns the phone, then ';', its PhoneNumberUtils formatting, ';', and the digits of its
     * first 18 characters parsed as a long. For example, '(555) 123-4567' becomes '(555)
     * 123-4567;F;5551234567', F being the formatted form. Parsing drops leading zeros, so '0612'
     * adds 612. If no digits remain, parsing throws and the result keeps only the formatted part.
     */
    public final static String appendFormattedAndUnformattedPhone( String phone )
    {
    		final int startUnformattedValue = 18;
    		final String delimiterRegex = "[\\D]";
    	
            String fixDatum1 = phone;
	        
			// Append the formatted number and the digits of the first 18 characters
	        try
	        {
		        String formattedNumber = PhoneNumberUtils.formatNumber( fixDatum1 );
		        phone = phone + ";" + formattedNumber;
	        	// Caps the digit source at 18 characters; at most 18 digits always fit in a long.
	        	final int limitIndex = ( fixDatum1.length() < startUnformattedValue ) ? fixDatum1.length() : startUnformattedValue;
		        String unformattedNumber = fixDatum1.substring( 0, limitIndex ).replaceAll( delimiterRegex, "" );
		        phone = phone + ";" + Long.parseLong( unformattedNumber );
	        }
	        catch( Exception e )
	        {
	        	// The string built so far is still returned.
	        	Log.i( LOG_TAG, "phone number exception "+ e );
	        }
	        
	        return phone;
    }

    /**
     * Maps a Phone.TYPE_* code to its localized label; TYPE_CUSTOM and any unlisted code share the
     * unknown label.
     */
    public String getPhoneTypeString( int nType )
    {
    	String label;
    	switch( nType )
    	{
    		case Phone.TYPE_HOME:			label = getString( R.string.contacts_phonetype_home ); break;
    		case Phone.TYPE_MOBILE:			label = getString( R.string.contacts_phonetype_mobile ); break;
    		case Phone.TYPE_WORK:			label = getString( R.string.contacts_phonetype_work ); break;
    		case Phone.TYPE_FAX_WORK:		label = getString( R.string.contacts_phonetype_fax_work ); break;
    		case Phone.TYPE_FAX_HOME:		label = getString( R.string.contacts_phonetype_fax_home ); break;
    		case Phone.TYPE_PAGER:			label = getString( R.string.contacts_phonetype_pager ); break;
    		case Phone.TYPE_OTHER:			label = getString( R.string.contacts_phonetype_other ); break;
    		case Phone.TYPE_CALLBACK:		label = getString( R.string.contacts_phonetype_callback ); break;
    		case Phone.TYPE_CAR:			label = getString( R.string.contacts_phonetype_car ); break;
    		case Phone.TYPE_COMPANY_MAIN:	label = getString( R.string.contacts_phonetype_company_main ); break;
    		case Phone.TYPE_ISDN:			label = getString( R.string.contacts_phonetype_isdn ); break;
    		case Phone.TYPE_MAIN:			label = getString( R.string.contacts_phonetype_main ); break;
    		case Phone.TYPE_OTHER_FAX:		label = getString( R.string.contacts_phonetype_other_fax ); break;
    		case Phone.TYPE_RADIO:			label = getString( R.string.contacts_phonetype_radio ); break;
    		case Phone.TYPE_TELEX:			label = getString( R.string.contacts_phonetype_telex ); break;
    		case Phone.TYPE_TTY_TDD:		label = getString( R.string.contacts_phonetype_tty_tdd ); break;
    		case Phone.TYPE_WORK_MOBILE:	label = getString( R.string.contacts_phonetype_work_mobile ); break;
    		case Phone.TYPE_WORK_PAGER:		label = getString( R.string.contacts_phonetype_work_pager ); break;
    		case Phone.TYPE_ASSISTANT:		label = getString( R.string.contacts_phonetype_assistant ); break;
    		case Phone.TYPE_MMS:			label = getString( R.string.contacts_phonetype_mms ); break;
    		
    		case Phone.TYPE_CUSTOM:
    		default:						label = getString( R.string.contacts_phonetype_unknown ); break;
    	}
    	return label;
    }
    
    /**
     * Same mapping for Email.TYPE_* codes; custom and unlisted codes give the unknown label.
     */
    public String getEmailTypeString( int nType )
    {
    	String label;
    	switch( nType )
    	{
    		case Email.TYPE_HOME:     label = getString( R.string.contacts_emailtype_home ); break;
    		case Email.TYPE_WORK:     label = getString( R.string.contacts_emailtype_work ); break;
    		case Email.TYPE_OTHER:    label = getString( R.string.contacts_emailtype_other ); break;
    		case Email.TYPE_MOBILE:   label = getString( R.string.contacts_emailtype_mobile ); break;
    		
    		case Email.TYPE_CUSTOM:
    		default:                label = getString( R.string.contacts_emailtype_unknown ); break;
    	}
    	return label;
    }
    
    /**
     * Same mapping for StructuredPostal.TYPE_* codes.
     */
    public String getAddrTypeString( int nType )
    {
    	String label;
    	switch( nType )
    	{
    		case StructuredPostal.TYPE_HOME:   label = getString( R.string.contacts_addrtype_home ); break;
    		case StructuredPostal.TYPE_WORK:   label = getString( R.string.contacts_addrtype_work ); break;
    		case StructuredPostal.TYPE_OTHER:  label = getString( R.string.contacts_addrtype_other ); break;
    		
    		case StructuredPostal.TYPE_CUSTOM:
    		default:                           label = getString( R.string.contacts_addrtype_unknown ); break;
    	}
    	return label;
    }

    /**
     * Both selection hooks are empty here.
     */
    public void onSelectPhoneNumber( String strNumber, int command ){}

    public void onSelectEmailAddress( String strAddress, int command ){}

    @Override
    protected void ActivityDestroy()
    {   
    	// Removing the pending message first keeps the handler from speaking the count after the
    	// activity is destroyed and its cursor closed.
    	mHandler.removeMessages( MSG_SPEAK_NUM_MATCHES );
		// Destroy cursor if present
		if( contactsCursor != null )
		{
		    contactsCursor.close();
		    contactsCursor = null;
		}
    }

    @Override
    protected void ActivityBuildUI() 
    {
		setContentView( R.layout.contacts );
		// Allow text input
		getAccessibilityInputManager().setTextInputAllowed( true );
		// Three view ids for four columns. SimpleCursorAdapter pairs from and to by index, so
		// DISPLAY_NAME and _ID both target the name view, PHOTO_ID targets the photo view, and
		// extra_data is never shown.
		final int[] to =
		{
		    R.id.contacts_name_entry, R.id.contacts_name_entry , R.id.contacts_person
		};
	
		// From Honeycomb on, the flags constructor is used with 0, which turns off the deprecated
		// automatic requery. Older versions only have the five-argument constructor.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			myAdapter = new MySimpleCursorAdapter(
				this,            
				R.layout.contacts_contactlist,  
				contactsCursor,                 
				QueryColumnsWithExtraData,      
				to,                             
				0 );                            
		}
		else
		{
		    myAdapter = new MySimpleCursorAdapter( this, R.layout.contacts_contactlist, contactsCursor, QueryColumnsWithExtraData, to );
		}
		
		// Assign a view binder to handle null contact name and photo
		myAdapter.setViewBinder( new SimpleCursorAdapter.ViewBinder()
		{
		    // Returns true for every column, so SimpleCursorAdapter never applies its own binding.
		    // As a result the _ID column, mapped to the name view, leaves the name untouched.
		    @Override
		    public boolean setViewValue( View view, Cursor cursor, int columnIndex )
		    {
				try
				{
				    // Any exception is swallowed and true is still returned, so the view keeps its
				    // previous content.
				    String columnName = cursor.getColumnName( columnIndex );
				    if( columnName != null )
				    {   
						// Blank or whitespace-only names show the unknown-contact text, matching
						// getItem.
						if( columnName.equals( Contacts.DISPLAY_NAME ) == true )
						{
						    TextView tv = (TextView)( view.findViewById( R.id.contacts_name_entry ) );
						    String contactName = cursor.getString( columnIndex );
						    
						    if( ( contactName != null ) && ( contactName.trim().length() > 0 ) )
						    {
						    	tv.setText( contactName );
						    }
						    else
						    {
						    	tv.setText( getString( R.string.contacts_unknowncontact ) );
						    }
						}
						else if( columnName.equals( Contacts.PHOTO_ID ) == true )
						{
						    ImageView iv = (ImageView)( view.findViewById( R.id.contacts_person ) );
						    // PHOTO_ID is read as an int, and a null in the MatrixCursor reads as
						    // 0. When no bitmap comes back the default person icon is set, which
						    // also replaces a photo left in a reused row view.
						    Bitmap bmIcon = contactAPI.getContactPhoto( cursor.getInt( columnIndex ) );
						    if( bmIcon != null )
						    {
						    	iv.setImageBitmap( bmIcon );
						    }
						    else
						    {
						    	iv.setImageResource( R.drawable.contacts_person );
						    }
						}
				    }
				}
				catch( Exception e )
				{
				    
				}
				// True if the data was bound to the view, False otherwise
				return true;
		    }
		});
		
		// Set adapter to list
		setListAdapter( myAdapter );
	
		// Redirect typed characters to the search filter
		getListView().setOnKeyListener(new View.OnKeyListener()
		{
	    	// Keys that produce a Unicode character move focus to the filter field without
	    	// speaking and are replayed there, so typing in the list starts a search. Arrow keys
	    	// and other non-character keys stay with the list.
	    	public boolean onKey( View v, final int keyCode, KeyEvent event )
	    	{
	    		boolean handledEvent = false;
			    if(	( filterText != null ) && ( event.getUnicodeChar() > 0 ) )
			    {
				filterText.requestFocus( AccessibleView.FOCUS_NO_SPEAK );
				filterText.dispatchKeyEvent( event );
				handledEvent = true;
			    }
	    		
	    		return handledEvent;
	    	}
		});

		// Add event handlers to search filter
		filterText = (AccessibleEditView) findViewById( R.id.contacts_detail_filtertext );
		// The watcher is attached only after myAdapter exists, because every text change calls its
		// filter.
		if( filterText != null )
		{
			filterText.addTextChangedListener( filterTextWatcher );
		}    	
    }
    
    @Override
    public void onBackPressed()
    {
    	// Back first clears a non-empty filter, which refilters to the full list. Only a second
    	// Back, with the filter empty, leaves the activity.
    	if( ( filterText != null ) && ( TextUtils.isEmpty( filterText.getText() ) == false ) )
    	{
    		filterText.setText( "" );
    	}
    	else
    	{
    		super.onBackPressed();
    		finish();
    	}
    } 
    
    /**
     * Each text change hands the whole new text to the adapter's Filter, which calls runQuery on
     * its worker thread and swaps in the returned cursor.
     */
    protected TextWatcher filterTextWatcher = new TextWatcher()
    {
		public void afterTextChanged(Editable s){ }
	
		public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
	
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		    myAdapter.getFilter().filter( s );
		}
    };

    /**
     * Stores the new flags and reruns the query synchronously with the current filter text,
     * without scheduling speech.
     */
    protected void refreshContactsList( int mFlags )
    {
		// Set the (maybe) new filterFlags to compose a new cursor
		mFilterFlags = mFlags;
		
		String filter = "";
		if( filterText != null )
		{
		    filter = filterText.getText().toString();
		}
		queryContactsDatabase( filter, false );   
		
		// changeCursor also closes the cursor the adapter held before, so the previous result is
		// no longer usable after this.
		myAdapter.changeCursor( contactsCursor );
    }

    /**
     * The adapter is its own FilterQueryProvider, so filtering runs through queryContactsDatabase
     * instead of leaving the current cursor unchanged.
     */
    protected class MySimpleCursorAdapter extends SimpleCursorAdapter implements FilterQueryProvider
    {
		public MySimpleCursorAdapter( Context context, int layout, Cursor c, String[] from, int[] to )
		{
		    super( context, layout, c, from, to );
		    setFilterQueryProvider( this );
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public MySimpleCursorAdapter( Context context, int layout, Cursor c, String[] from, int[] to,int flags )
		{
			super( context, layout, c, from, to, flags );
		    setFilterQueryProvider( this );
		}
		
		/**
		 * Returns the contact's name instead of a cursor, read from the cursor the list shows (a
		 * filter's new cursor only once it is handed over). A blank name becomes the
		 * unknown-contact text, and a bad position gives null.
		 */
		@Override
		public Object getItem( int position )
		{
		    String ret = null;
	
		    try
		    {
			if( getCursor().moveToPosition( position ) )
			{
			    final String contactName = getCursor().getString( getCursor().getColumnIndexOrThrow( Contacts.DISPLAY_NAME ) );
			    if( ( contactName != null ) && ( contactName.trim().length() > 0 ) )
			    {
			    	ret = contactName; 
			    }
			    else
			    {
			    	ret = getString( R.string.contacts_unknowncontact );
			    }
			}
		    }
		    catch( Exception e){}
	
		    return ret;
		}

		@Override
			public Cursor runQuery( CharSequence constraint )
			{
	
				// The constraint is trimmed, so leading or trailing spaces never narrow the
				// search. The returned cursor is whatever contactsCursor holds afterwards, which
				// is the previous one if the query failed.
				queryContactsDatabase( constraint.toString().trim(), true );
				
				return contactsCursor;
		}
    }
    
    /**
     * Returns the contact id, which is stored in the _ID column of the cursor the list shows.
     * Returns null when there is no cursor, no selection or the lookup fails.
     */
    protected String getSelectedContactID()
    {
		String id = null;
		if( ( contactsCursor == null ) )
		{
		    return( null );
		}

		try
		{
		    int selectedItem = getSelectedItemPosition();
		    // -1 means no row is selected. The row is read from the adapter's cursor, the one the
		    // list displays.
		    if( ( selectedItem != -1 ) && ( myAdapter.getCursor().moveToPosition( selectedItem ) ) )
		    {
		    	id = myAdapter.getCursor().getString( myAdapter.getCursor().getColumnIndexOrThrow( Contacts._ID ) );
		    }
		}
		catch( Exception e ){}

		return( id );
    }

    private void speakNumberOfMatches()
    {
    	try
    	{
	    	// Runs from the handler. An empty result speaks the no-contacts text; otherwise the
	    	// list speaks its selected item.
	    	SpeechClient speechClient = getSpeechClient();
	    	if( ( speechClient != null ) && ( contactsCursor != null ) )
	    	{
	    		speechClient.stop( 20 );
	    		int num = contactsCursor.getCount();
	    		if( num <= 0 )
	    		{
	    			// No results: announce that there are no contacts
	    			speechClient.speak( 20, getString( R.string.contacts_nocontacts_notification ) );
	    		}
	    		else
	    		{
	    		    ((AccessibleListView) getListView()).speakSelectedItem( 20 );
	    		}
	    	}
    	}
    	catch( Exception e ){}
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
		super.onWindowFocusChanged( hasFocus );

    }    
}
