package es.cylatro.android.app.ma.email;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.ArrayList;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;
import javax.mail.event.MessageChangedEvent;
import javax.mail.event.MessageChangedListener;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * IMAP mail manager
 */
public class MAEmailActivity extends AccessibleListActivity
		implements ConnectionListener, MessageChangedListener, MessageCountListener, FolderListener,
		DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {

	/// These are the commands that operate only in the email list
	public static final int COMMAND_REFRESH = 1;
	public static final int COMMAND_NEW_EMAIL = 2;
	public static final int COMMAND_MARK_AS = 3;
	public static final int COMMAND_DELETE_EMAIL = 4;
	public static final int COMMAND_FOLDER_UP = 5;

	/// These are the commands that operate in the message compose screen
	public static final int COMMAND_ADD_CC_BCC = 10;
	public static final int COMMAND_SEND = 11;
	public static final int COMMAND_DISCARD = 12;
	public static final int COMMAND_SAVE_AS_DRAFT = 13;

	/// These are the commands that operate in the message view screen
	public static final int COMMAND_REPLY = 6;
	public static final int COMMAND_REPLY_ALL = 7;
	public static final int COMMAND_PREVIOUS_EMAIL = 8;
	public static final int COMMAND_NEXT_EMAIL = 9;
	public static final int COMMAND_FORWARD = 14;

	/// These are the dialog ids that can be launched
	private final static int DIALOG_MESSAGE_VIEW = 2;
	private final static int DIALOG_MESSAGE_EDIT = 3;

	/// This are the actions selected when dismissing the email and showing a new dialog
	private final static int MESSAGE_ACTION_NONE = 0;
	private final static int MESSAGE_ACTION_REPLY = 1;
	private final static int MESSAGE_ACTION_REPLY_ALL = 2;
	private final static int MESSAGE_ACTION_FORWARD = 3;

	/// Default value (in minutes) used to refresh automatically the messages in the list
	private static final String MESSAGE_LIST_REFRESH_DEFAULT_ELAPSE = "15";

	/// This allows to select the group size, that is, how many messages are being loaded at once
	private static final String MESSAGE_GROUP_DEFAULT_SIZE = "25";
	private static int nMessageGroupSize = 25;

	/// Activity request ids
	private static final int ACTIVITY_MESSAGE_LIST = 1;

	/// Has the login data changed?
	private boolean bHasLoginChanged = false;

	/// Are we disconnected?
	private boolean bIsDisconnected = true;

	/// This flag tells if we have to cancel the operation or not
	private boolean bCancelRefreshList = false;

	/// This flag tells if we have to reply to all the people or not
	private boolean bReplyAll = false;

	/// This flag is used to mark if there is the need to update the list because
	/// preferences data has been changed
	private boolean bMustRefreshList = false;

	/// Current screen being shown
	private int nCurrentScreen = ACTIVITY_MESSAGE_LIST;

	/// Used to know which is the next message number to be loaded
	/// You can access it only from the threads that control the list.
	/// and always inside a 'synchronized( mailClient ) { }' sentence.
	private int nNextMessageInFolder = -1;

	/// Interval between refreshes (in milliseconds)
	private int nMessageListRefreshElapse = 5;

	/// Message action to be used
	private int nMessageAction = MESSAGE_ACTION_NONE;

	/// Gmail user account
	private String sUserGmailAccount = null;
	private String sUserGmailPassword = null;

	/// Background threads
	private Thread backgroundRefreshFolderListThread = null;
	private Thread backgroundRefreshMessageListThread = null;
	private Thread backgroundLoadNewMessagesThread = null;
	private Thread backgroundListRefresherThread = null;
	private Thread backgroundNewMessageAutoUpdater = null;
	private Thread imapConnector = null;

	// Current activity
	private Context context = null;

	// Speech client
	private SpeechClient speechClient = null;

	/// Client
	private IMAPClient mailClient = new IMAPClient(this);

	/// Current dialog in use
	private MAEmailViewDialog emailViewDialog = null;
	private MAEmailEditDialog emailEditDialog = null;

	/// Currently edited or viewed message
	private MAEmailListItem messageInDialog = null; /// The message used when reading / forwarding / replying, etc.

	/// Are we loading extras?
	private boolean loadingExtras = false;

	/// Extras stuff
	private String mExtraTo = "";

	/// The list view object
	private AccessibleListView listView = null;

	// List adapter used for showing the email list
	private EmailListAdapter listAdapter = null;

	/// The current list of emails shown in the UI.
	private ArrayList<MAEmailListItem> emailList = null;

	/**
	 * Class used as the adapter for the list, this is
	 * used for inserting senders names into the results view.
	 **/
	private class EmailListAdapter extends ArrayAdapter<MAEmailListItem> {
		private ArrayList<MAEmailListItem> items;

		/**
		 * Constructor
		 * @param context Context.
		 * @param textViewResourceId Text view resource id.
		 * @param items Array with elements.
		 */
		public EmailListAdapter(Context context, int textViewResourceId, ArrayList<MAEmailListItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Retrieves the view to be used as element.
		 * @param position The position of the item.
		 * @param convertView The view.
		 * @param parent The parent ViewGroup.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.email_listitem, null);
			}
		    TextView textView1 = (TextView)v.findViewById(R.id.email_text1);
		    TextView textView2 = (TextView)v.findViewById(R.id.email_text2);
		    TextView textView3 = (TextView)v.findViewById(R.id.email_text3);
		    // Rows are reused, so all texts are cleared before filling. Otherwise a recycled row
		    // would keep its old sender or subject.
		    textView1.setText("");
		    textView2.setText("");
		    textView3.setText("");
		    ImageView icon = (ImageView)v.findViewById(R.id.email_status_icon);
		    MAEmailListItem item = null;
		    // A position outside the list leaves item null, and the row is drawn as the "get more
		    // messages" row.
		    if ((position>=0)&&(position<items.size()))
		    {
		    	item = items.get(position);
		    }
		    if ( item != null && item.getFolderData() != null ) /// This is a folder
		    {
		    	try {
		    		MAEmailListItem.FolderData folder = item.getFolderData();
		    		int messageUnreadCount = folder.nUnreadMessages;
		    		int messageCount = folder.nTotalMessages;
		    		icon.setImageResource(R.drawable.email_folder_icon);
		    		// Folders with unread mail are shown in bold, like unread messages.
		    		if (messageUnreadCount == 0)
		    		{
		    			textView1.setTypeface(Typeface.DEFAULT);
		    			textView2.setTypeface(Typeface.DEFAULT);
		    			textView3.setTypeface(Typeface.DEFAULT);
			    	}
	    			else
	    			{
		    			textView1.setTypeface(Typeface.DEFAULT_BOLD);
		    			textView2.setTypeface(Typeface.DEFAULT_BOLD);
		    			textView3.setTypeface(Typeface.DEFAULT_BOLD);
	    			}
		    		textView1.setText(folder.name);
		    		textView2.setText("(" + messageUnreadCount + " "+getString(R.string.email_unread)+" / " + messageCount + getString(R.string.email_messages) + ")");
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    	}
		    }
		    else if ( item != null && item.getMessageData() != null ) /// This is a message
		    {
		    	try{
			    	MAEmailListItem.MessageData msg = item.getMessageData();
			    	if (msg.m.isSet(Flags.Flag.SEEN)) /// The message is read
			    	{
				    	icon.setImageResource(R.drawable.email_read_message_icon);
			    		textView1.setTypeface(Typeface.DEFAULT);
			    		textView2.setTypeface(Typeface.DEFAULT);
			    		textView3.setTypeface(Typeface.DEFAULT);
			    	}
			    	else /// The message is unread
			    	{
				    	icon.setImageResource(R.drawable.email_icon);
				    	textView1.setTypeface(Typeface.DEFAULT_BOLD);
				    	textView2.setTypeface(Typeface.DEFAULT_BOLD);
				    	textView3.setTypeface(Typeface.DEFAULT_BOLD);
			    	}
			    	Address[] ad = (InternetAddress[]) msg.m.getFrom();
			    	String fromText = MAEmailUtils.getAddressListString( ad );
			    	textView1.setText(fromText);
			    	textView2.setText(msg.m.getSubject());
			    	textView3.setText(msg.m.getReceivedDate().toString());
		    	}
		    	catch(Exception e){
		    		e.printStackTrace();
		    	}
		    }
		    else if (item != null && item.hasAlternativeText() ) /// There's some alternative text to show
		    {
		    	if (item.getAlternativeText1() != null) textView1.setText(item.getAlternativeText1());
		    	if (item.getAlternativeText2() != null) textView2.setText(item.getAlternativeText2());
		    	if (item.getAlternativeIconResId() != -1) icon.setImageResource(item.getAlternativeIconResId());
		    }
		    else /// empty: to download more messages
		    {
		    	icon.setImageResource(R.drawable.email_button_plus);
		    	textView1.setText(R.string.email_get_more_messages);
		    }
		    return v;
	    }
	}

	/// This is called whenever the back button is pressed
	/// overriden to decide if we close this activity or not,
	/// and what to do if we still don't have to close the activity.
	@Override
	public void onBackPressed()
	{
		// Back first leaves the current folder. The activity only closes when there is no parent
		// folder to return to.
		if (goPrevFolder() == false)
		{
			super.onBackPressed();
		}
	}

	// Called when the activity is first created
	@Override
    protected void ActivityPreInitialize() {
		context = this;
		emailList = new ArrayList<MAEmailListItem>();
		addConfigurationPage( R.xml.email_preferences );
		setInitializationIcon( R.drawable.email_icon );
    }

	@Override
	protected void ActivityBuildUI() {
		setContentView(R.layout.email);
		nCurrentScreen = ACTIVITY_MESSAGE_LIST;
		listView = (AccessibleListView)getListView();
	    listAdapter = new EmailListAdapter(this, R.layout.email_listitem, emailList);
	    listView.setAdapter(listAdapter);
	    listView.setOnItemClickListener( this );
	    speechClient = super.getSpeechClient();

	    /// Start the background thread that checks for new messages.
	    backgroundNewMessageAutoUpdater = new Thread( new IMAPNewMessageUpdater() );
	    backgroundNewMessageAutoUpdater.start();
	}

	@Override
	protected boolean ActivityUIReady() {

		/// Connect
		connect( sUserGmailAccount, sUserGmailPassword );

		return false;
	}

	/**
	 * This method calls the dialog to compose a email based on what's on the extras
	 **/
    private void initFromExtras(Intent intent) {
    	String to_email = "";

        Uri dataUri = intent.getData();
        if (dataUri != null) {
            if (dataUri.getScheme().equals("mailto")) {
                try { String toText = dataUri.getSchemeSpecificPart(); if ( toText != null ) to_email = toText; }
                catch (Exception e) { Log.e( "EDIT", "Error getting scheme specific part " + e ); }
            }
        }
        String[] extraStrings = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        if (extraStrings != null) {
        	// Recipients are joined with commas and empty entries are skipped. Data part "x" with
        	// extras {"a", "", "b"} gives "x,a,b". The trailing comma is then cut off.
        	if (TextUtils.isEmpty(to_email) == false) { to_email += "," ; }
        	for (String s: extraStrings) { if (TextUtils.isEmpty(s) == false) { to_email += (s + ","); } }
        	if (to_email.endsWith(",") == true) to_email = to_email.substring(0, to_email.length() - 1);
        }
        String[] ccStrings = intent.getStringArrayExtra(Intent.EXTRA_CC);
        if (ccStrings != null) {
    	}
        String[] bccStrings = intent.getStringArrayExtra(Intent.EXTRA_BCC);
        if (bccStrings != null) {
    	}
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String[] ALL_EXTRAS = { "subject", "body", "to", "cc", "bcc", "quotedText" };
        for (String extra : ALL_EXTRAS) {
            if (intent.hasExtra(extra)) {
                String value = intent.getStringExtra(extra);
                if ("to".equals(extra)) {
                	if (TextUtils.isEmpty(to_email) == false) { to_email += "," ; }
                	to_email += value;
                } else if ("cc".equals(extra)) {
                } else if ("bcc".equals(extra)) {
                } else if ("subject".equals(extra)) {
                } else if ("body".equals(extra)) {
                } else if ("quotedText".equals(extra)) {
                }
            }
        }
        try{
        	loadingExtras = true; /// We are loading extras
        	messageInDialog = null; /// No message in dialog
        	mExtraTo = to_email; /// Assign the "to" field the email address we were told
        	// The compose dialog is opened only when connected. It is posted to the UI thread
        	// because this runs from opened(), the connection listener.
        	if (bIsDisconnected == false) {
        		runOnUiThread( new Runnable() { public void run() { showDialog( DIALOG_MESSAGE_EDIT ); } } );
        	}
        	else {
        		Log.e( "EDIT", "Could not load extras, still disconnected" );
        	}
		}catch(Exception e){
			Log.e( "EDIT", "Could not load extras in edit screen " + e );
		}
	}

	/**
	 * This will happen when the activity is closed by any reason and the onDestroy method is going to be called.
	 **/
	@Override
    protected void ActivityDestroy()
    {
		/// Cancel the current operations going on
		cancelRefreshList();
		/// Stop checking for new messages
		backgroundNewMessageAutoUpdater.interrupt();
    }

	/**
	* The user wants to open the quick menu.
	* @param quickMenu The quick menu object for adding the options
	**/
    @Override
	public boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
    	if (nCurrentScreen == ACTIVITY_MESSAGE_LIST)
    	{
    		quickMenu.addOption(COMMAND_REFRESH, getString(R.string.email_command_refresh));
    		if (bIsDisconnected == false) {
    			quickMenu.addOption(COMMAND_NEW_EMAIL, getString(R.string.email_command_new_email));
    		}
    		if (isCurrentListItemValidMessage())
    		{
    			Message m = null;
    			synchronized( emailList ) {
    				if ((listView.getSelectedItemPosition() >= 0)&&(listView.getSelectedItemPosition() < emailList.size()))
    				{
    					if ( emailList.get( listView.getSelectedItemPosition() ).getMessageData() != null )
    					{
    						m = emailList.get( listView.getSelectedItemPosition() ).getMessageData().m;
    					}
    				}
    			}
		    	try {
					// The label offers the opposite of the current state: a read message offers
					// "mark unread".
					if ((m != null) && m.isSet(Flags.Flag.SEEN)) {
						quickMenu.addOption(COMMAND_MARK_AS, getString(R.string.email_command_mark_as) + " " + getString(R.string.email_unread));
					}
					else quickMenu.addOption(COMMAND_MARK_AS, getString(R.string.email_command_mark_as) + " " + getString(R.string.email_read));
				} catch (MessagingException e) { e.printStackTrace(); }
    		}
	    	if (isCurrentListItemValidMessage()) { quickMenu.addOption(COMMAND_DELETE_EMAIL, getString(R.string.email_command_delete_email)); }
	    	try {
	    		synchronized ( mailClient ) {
		    		if ( (mailClient != null) && (mailClient.getFolder() != null) && (mailClient.getFolder().getParent() != null) ) {
		    			quickMenu.addOption(COMMAND_FOLDER_UP, getString(R.string.email_command_close_folder));
		    		}
	    		}
			} catch (MessagingException e) { e.printStackTrace(); }
    	}
    	else if (nCurrentScreen == DIALOG_MESSAGE_VIEW)
    	{
    	}

        return true;
    }

    /**
     * Deletes a message, removing it from the list and the UI.
     * This API is safe for threading.
     **/
    public void deleteMessage( MimeMessage m )
    {
    	if ( m != null )
    	{
			try{
		    	synchronized( emailList )
	    		{
					synchronized ( mailClient ) {
				    	// Setting the DELETED flag needs the folder open for writing, so a closed
				    	// folder is reopened in READ_WRITE.
				    	if ((mailClient!=null)&&(mailClient.getFolder()!=null)&&(mailClient.getFolder().isOpen() == false))
				    		mailClient.getFolder().open(Folder.READ_WRITE);
					}
			    	m.setFlag(Flags.Flag.DELETED, true);
			    	// The row removed is the one at the current list selection, not one found by
			    	// matching m. Callers must have that message selected.
			    	if ((listView.getSelectedItemPosition() >= 0)&&(listView.getSelectedItemPosition() < emailList.size()))
			    	{
			    		emailList.remove( listView.getSelectedItemPosition() );
			    	}
			    	listAdapter.notifyDataSetChanged();
	    		}
			}
			catch(MessagingException e){
				e.printStackTrace();
			}
    	}
    }

    /**
     * This is called when the user has selected an option.
     * @param id: the command id.
     */
    @Override
	public void ActivityQuickMenuOptionSelected(int id) {
    	switch (id) {
    	case COMMAND_REFRESH:
    		try{
    			synchronized ( mailClient )
    			{
    				Folder f = mailClient.getFolder();
					// In a message folder, refresh polls for new messages and keeps the list. In a
					// folder-only folder, it rebuilds the list.
					if ((f!=null)&&((f.getType()&Folder.HOLDS_MESSAGES)!=0))
	    				loadNewMessages();
					else if ((f!=null)&&((f.getType()&Folder.HOLDS_FOLDERS)!=0))
	    				refreshList();
    			}
    		}catch(MessagingException e){ e.printStackTrace(); }
    		break;
    	case COMMAND_NEW_EMAIL:
    		try{
    			messageInDialog = null;
    			showDialog( DIALOG_MESSAGE_EDIT );
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		break;
    	case COMMAND_MARK_AS:
    		synchronized( emailList )
    		{
				if (isCurrentListItemValidMessage())
				{
					try
					{
			    		MimeMessage m = (MimeMessage)emailList.get( listView.getSelectedItemPosition() ).getMessageData().m;
			    		// Toggles SEEN. The redraw switches the row between bold (unread) and
			    		// normal.
			    		m.setFlag(Flags.Flag.SEEN, !m.isSet(Flags.Flag.SEEN));
				    	listAdapter.notifyDataSetChanged();
					}
					catch(Exception e) {}
				}
    		}
    		break;
    	case COMMAND_DELETE_EMAIL:
    		synchronized( emailList )
    		{
				if (isCurrentListItemValidMessage())
				{
					deleteMessage( (MimeMessage)emailList.get( listView.getSelectedItemPosition() ).getMessageData().m );
				}
    		}
    		break;
    	case COMMAND_FOLDER_UP:
			goPrevFolder();
    		break;
    	case COMMAND_PREVIOUS_EMAIL:
    		/// Set the "previous" button and dismiss the dialog,
    		/// so the dismiss handler opens the previous message
    		if ( emailViewDialog != null )
    		{
    			// 3 and 4 are the dialog button codes that onDismiss handles as previous and next.
    			// They are not the COMMAND_ ids.
    			emailViewDialog.setButton( MAEmailViewDialog.BUTTON_PREVIOUS );
    			emailViewDialog.dismiss();
    		}
    		break;
    	case COMMAND_NEXT_EMAIL:
    		/// Set the "next" button and dismiss the dialog,
    		/// so the dismiss handler opens the next message
    		if ( emailViewDialog != null )
    		{
    			emailViewDialog.setButton( MAEmailViewDialog.BUTTON_NEXT );
    			emailViewDialog.dismiss();
    		}
    		break;
    	default:
    		break;
    	}
	}

	@Override
	protected void ActivitySharedPreferenceChanged(SharedPreferences prefs, String key) {
		/// Whole prefs check
		if ( key == null )
		{
			sUserGmailAccount = prefs.getString("emailprefs_gmail_account_name", getString(R.string.email_prefs_default_gmail_account_name));
			sUserGmailPassword = prefs.getString("emailprefs_gmail_account_password", getString(R.string.email_prefs_default_gmail_account_password));
			// Sets how many messages loadMessages fetches per pass. Like the interval, it must
			// parse as an integer.
			nMessageGroupSize = Integer.parseInt(prefs.getString("emailprefs_message_group_size", MESSAGE_GROUP_DEFAULT_SIZE));
			// The preference is in minutes: the default "15" becomes 15*60*1000 = 900000 ms. The
			// stored value must be a decimal integer, or parseInt throws NumberFormatException.
			nMessageListRefreshElapse = Integer.parseInt( prefs.getString("emailprefs_check_email_frequency", MESSAGE_LIST_REFRESH_DEFAULT_ELAPSE))*60*1000;
		}
		/// Preferences that has changed which cause an automatic update of the list.
		else if ( key.compareTo( "emailprefs_gmail_account_name" ) == 0 )
		{
			sUserGmailAccount = prefs.getString("emailprefs_gmail_account_name", getString(R.string.email_prefs_gmail_account_name));
			// Changing the account empties the list and sets both flags. onResume then closes the
			// client, reconnects if disconnected, and reloads.
			synchronized( emailList ) { emailList.clear(); } /// Clear the list -- This is as if we were leaving the email thread, and the reborn
			bHasLoginChanged = true;
			bMustRefreshList = true;
		}
		else if ( key.compareTo( "emailprefs_gmail_account_password" ) == 0 )
		{
			sUserGmailPassword = prefs.getString("emailprefs_gmail_account_password", getString(R.string.email_prefs_default_gmail_account_password));
			synchronized( emailList ) { emailList.clear(); } /// Clear the list -- This is as if we were leaving / entering email threads
			bHasLoginChanged = true;
			bMustRefreshList = true;
		}
		/// Preferences that doesn't make an update of the list but only change behavior
		else if ( key.compareTo( "emailprefs_message_group_size" ) == 0 )
		{
			nMessageGroupSize = Integer.parseInt(prefs.getString("emailprefs_message_group_size", MESSAGE_GROUP_DEFAULT_SIZE));
		}
		else if ( key.compareTo( "emailprefs_check_email_frequency" ) == 0 )
		{
			nMessageListRefreshElapse = Integer.parseInt( prefs.getString("emailprefs_check_email_frequency", MESSAGE_LIST_REFRESH_DEFAULT_ELAPSE))*60*1000;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/// Request codes: 1 = pick "to" contact, 2 = pick "cc" contact, 3 = pick "bcc" contact
		if(requestCode == MAEmailEditDialog.EMAIL_PICK_CONTACT_RECIPIENT && resultCode == Activity.RESULT_OK) {
			String strEmail = data.getStringExtra("email_address");
			if ( emailEditDialog != null ) emailEditDialog.appendTo( strEmail );
		}
		else if(requestCode == MAEmailEditDialog.EMAIL_PICK_CONTACT_CC && resultCode == Activity.RESULT_OK) {
			String strEmail = data.getStringExtra("email_address");
			if ( emailEditDialog != null ) emailEditDialog.appendCC( strEmail );
		}
		else if(requestCode == MAEmailEditDialog.EMAIL_PICK_CONTACT_BCC && resultCode == Activity.RESULT_OK) {
			String strEmail = data.getStringExtra("email_address");
			if ( emailEditDialog != null ) emailEditDialog.appendBCC( strEmail );
		}
	}

	@Override
	protected void onRestart()
	{
		nCurrentScreen = ACTIVITY_MESSAGE_LIST;
		super.onRestart();
	}

	@Override
	public void onStart()
	{
		nCurrentScreen = ACTIVITY_MESSAGE_LIST;
		super.onStart();
	}

	@Override
    protected void onResume(){
		synchronized ( mailClient )
		{
			/// If we have to refresh the list, delete everything and download everything again
			if (bMustRefreshList)
			{
				/// First, close the current email account, we need
				if ( bHasLoginChanged )
				{
					try {
						mailClient.close();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
					// connect runs only when the connection is marked as down. Otherwise the
					// refresher re-inits if needed.
					if (bIsDisconnected)
						connect( sUserGmailAccount, sUserGmailPassword ); /// We were disconnected
					bHasLoginChanged = false;
				}
				bMustRefreshList = false;
				nNextMessageInFolder = -1; /// Everything is downloaded again from the newest message
				refreshList();
			}
			nCurrentScreen = ACTIVITY_MESSAGE_LIST;
			super.onResume();
		}
	}

	@Override
	public SpeechClient getSpeechClient() {
		return speechClient;
	}

	/**
	 * The progress dialog.
	 */
	static class MAProgressDialog implements Runnable {
		public static final int SHOW = 1;
		public static final int HIDE = 2;
		static int refCount = 0;
		static ProgressDialog dialog = null;
		private String message = null;
		Context context = null;
		int action = 0;
		MAProgressDialog( Context context, int action, String message ) { this.message = message; this.context = context; this.action = action; }
		public void run() {
			try
			{
				/// Open the dialog
				if ( action == SHOW )
				{
					refCount++;
					// One static dialog is shared by every instance. Each SHOW replaces the dialog
					// on screen but adds to refCount.
					if (dialog != null) { dialog.cancel(); }
					dialog = ProgressDialog.show( context, "", message, true );
				}
				/// Close the dialog
				else if ( action == HIDE )
				{
					// The dialog closes only when every SHOW has been matched by a HIDE. Two SHOWs
					// and one HIDE keep it open. The count never goes below 0, so extra HIDEs do
					// nothing.
					refCount--;
					if (refCount < 0) refCount = 0;
					if (refCount == 0) {
						if (dialog != null) dialog.cancel();
						dialog = null;
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	// Connect to the server, and if it is possible,
	// Fill the mailClient object
	private void connect( String userName, String password )
	{
		/// Connect task...
		runOnUiThread( new MAProgressDialog( context, MAProgressDialog.SHOW, getString(R.string.email_connecting_to_server) ) );
		speechClient.speak( 10000, getString(R.string.email_connecting_to_server) );
		imapConnector = new Thread( new IMAPConnector( userName, password ) );
		imapConnector.start();
		runOnUiThread( new MAProgressDialog( context, MAProgressDialog.HIDE, "" ) );
	}

	// This clears the list and starts reloading it in the background; a further group of the
	// folder ("get more") is added below the rows already shown.
	private void refreshList()
	{
		/// Stop the threads that build list.
		cancelRefreshList();

		/// Prepare the list: cleared on the UI thread, after the rows already posted to it, unless a
		/// further group of the folder ("get more") is loaded below the rows already shown.
		getListView().post( new ItemAdder( null, nNextMessageInFolder == -1 ) );
		// The flag is cleared only after cancelRefreshList has joined the old threads. Clearing it
		// earlier would let them keep adding rows. Leaving it set would make the new refresher
		// stop at once.
		bCancelRefreshList = false;
		try
		{
			Folder f = null;
			synchronized ( mailClient ) { f = mailClient.getFolder(); }
			if ((f!=null)&&((f.getType()&Folder.HOLDS_MESSAGES)==0)) synchronized( emailList ) { emailList.clear(); };
		}
		catch (MessagingException e) { e.printStackTrace(); }
		backgroundListRefresherThread = new Thread( new IMAPListRefresher() );
		backgroundListRefresherThread.start();
	}

	// This cancels the loading of the list in any case.
	private void cancelRefreshList()
	{
		/// Set the flag so that the threads stop
		bCancelRefreshList = true;

		/// Wait until all the background tasks finish.
		if ((backgroundListRefresherThread != null) && (backgroundListRefresherThread != Thread.currentThread())) {
			try{ backgroundListRefresherThread.join(); }catch(Exception e){ e.printStackTrace(); }
			backgroundListRefresherThread = null;
		}
		if (backgroundRefreshMessageListThread != null) {
			try{ backgroundRefreshMessageListThread.join(); }catch(Exception e){ e.printStackTrace(); }
			backgroundRefreshMessageListThread = null;
		}
		if (backgroundLoadNewMessagesThread != null) {
			try{ backgroundLoadNewMessagesThread.join(); }catch(Exception e){ e.printStackTrace(); }
			backgroundLoadNewMessagesThread = null;
		}
	}

	// Go up one folder, in case of success, it returns true.
	// In case of failure, it returns false.
	private boolean goPrevFolder()
	{
		speechClient.stop( 10000 );
		speechClient.speak( 10000, context.getString(R.string.email_exiting_folder) );
		runOnUiThread( new MAProgressDialog( context, MAProgressDialog.SHOW, context.getString(R.string.email_exiting_folder) + ", " +
				context.getString(R.string.email_please_wait) ) );
		try{
			synchronized ( mailClient )
			{
				Folder f = mailClient.getFolder();
				// Returns false at the root or with no folder, which lets onBackPressed close the
				// activity.
				if ((f!=null)&&(f.getParent() != null))
				{
					synchronized( emailList ) { emailList.clear(); };
					listAdapter.notifyDataSetChanged();
					mailClient.setFolder( f.getParent() );
					nNextMessageInFolder = -1; /// The parent starts again from its newest message
					f = mailClient.getFolder();
					// A parent with no parent of its own is the root. It is not opened, and only
					// its subfolders are listed.
					if ( (f.getParent() != null)&&( (f.getType()&Folder.HOLDS_MESSAGES)!=0) ) f.open( Folder.READ_WRITE );
					f.addMessageChangedListener( this );
					f.addMessageCountListener( this );
					refreshList();
					runOnUiThread( new MAProgressDialog( context, MAProgressDialog.HIDE, context.getString(R.string.email_loading_messages) + ", " +
							context.getString(R.string.email_please_wait) ) );
					return true;
				}
			}
		}catch(MessagingException e){ e.printStackTrace(); }
		runOnUiThread( new MAProgressDialog( context, MAProgressDialog.HIDE, context.getString(R.string.email_loading_messages) + ", " +
				context.getString(R.string.email_please_wait) ) );
		return false;
	}

	// Tells if the given item is a valid message.
	private boolean isValidMessage( MAEmailListItem item ) {
		return ( (item != null) && (item.getMessageData() != null) && (item.getMessageData().m != null) );
	}

	// Tells if the list position is a valid message
	// This is: position of list is >= 0, < list size
	// and the message exists.
	private boolean isCurrentListItemValidMessage() {
		synchronized( emailList )
		{
			boolean bRet = false;
    		if ((listView.getSelectedItemPosition() >= 0)&&(listView.getSelectedItemPosition() < emailList.size()))
    		{
    			if ( isValidMessage( emailList.get( listView.getSelectedItemPosition() ) ) )
    				bRet = true;
    		}
    		return bRet;
		}
	}

	// This function refreshes the folder, in particular the INBOX
	// searching for new messages. This can be safely called from the UI thread.
	private void loadNewMessages()
	{
		synchronized ( mailClient )
		{
			try
			{
				if ( nCurrentScreen == ACTIVITY_MESSAGE_LIST )
				{
					Folder f = mailClient.getFolder();
					if ((f!=null)&&((f.getType()&Folder.HOLDS_MESSAGES)!=0))
					{
						// The returned count is not used. The call is made on the open folder, and
						// new arrivals reach the list through messagesAdded.
						f.getNewMessageCount();
					}
				}
			} catch (MessagingException e) { e.printStackTrace(); }
		}
	}

	// Create the dialogs
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch( id )
		{
		case DIALOG_MESSAGE_VIEW:
			MAEmailListItem.MessageData md = null;
    		synchronized( emailList )
    		{
    			// With no selection, md stays null and no dialog is created.
    			if (listView.getSelectedItemPosition() >= 0)
    			{
    				md = emailList.get( listView.getSelectedItemPosition() ).getMessageData();
    			}
    		}
    		if ( (md != null) && (md.m != null) )
    		{
    			emailViewDialog = new MAEmailViewDialog( context, md.m );
    			emailViewDialog.setOnDismissListener(this);
    			emailViewDialog.setOnCancelListener(this);
    			dialog = emailViewDialog;
    			nCurrentScreen = DIALOG_MESSAGE_VIEW;
    		}
			break;
		case DIALOG_MESSAGE_EDIT:
			emailEditDialog = new MAEmailEditDialog( context, accessibleActivityUtil );
			if ( emailEditDialog != null )
			{
				if ( isValidMessage( messageInDialog ) )
				{
					switch ( nMessageAction )
					{
					case MESSAGE_ACTION_NONE:
						// MESSAGE_ACTION_NONE edits the stored message itself, which is how drafts
						// are reopened. Reply and reply all build a new message with
						// Message.reply, where true adds all recipients.
						emailEditDialog.setMsgToEdit( messageInDialog.getMessageData().m );
						break;
					case MESSAGE_ACTION_REPLY:
						try {
							emailEditDialog.setMsgToEdit( messageInDialog.getMessageData().m.reply( false ) );
						} catch (MessagingException e) { e.printStackTrace(); }
						break;
					case MESSAGE_ACTION_REPLY_ALL:
						try {
							emailEditDialog.setMsgToEdit( messageInDialog.getMessageData().m.reply( true ) );
						} catch (MessagingException e) { e.printStackTrace(); }
						break;
					case MESSAGE_ACTION_FORWARD:
						emailEditDialog.setIsForward( true );
						emailEditDialog.setMsgToEdit( messageInDialog.getMessageData().m );
						break;
					}
				}
				/// If there are extras, load them
				if ( messageInDialog == null && loadingExtras )
				{
					emailEditDialog.setMsgWithExtras( mExtraTo );
					loadingExtras = false;
					mExtraTo = "";
				}
				emailEditDialog.setOnDismissListener(this);
				emailEditDialog.setOnCancelListener(this);
				dialog = emailEditDialog;
				// onDismiss checks emailViewDialog before emailEditDialog. It is cleared here so
				// that closing the editor is handled as an edit, even when the editor was opened
				// from the view dialog.
				emailViewDialog = null;
				nCurrentScreen = DIALOG_MESSAGE_EDIT;
			}
			break;
		default:
			dialog = null;
			emailViewDialog = null;
			emailEditDialog = null;
			break;
		}
		return dialog;
	}

	// Inherited from onItemClickListener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MAEmailListItem item = null;
		synchronized( emailList )
		{
			if ( (position >=0) && (position < emailList.size()) )
				item = emailList.get( position );
			else
				return;
		}
		if (item != null && item.getFolderData() != null)
		{
			Folder f = null;
			runOnUiThread( new MAProgressDialog( context, MAProgressDialog.SHOW, context.getString(R.string.email_opening) ) );
			if ( item.getFolderData() != null )
			{
				f = item.getFolderData().f;
			}
			runOnUiThread( new MAProgressDialog( context, MAProgressDialog.HIDE, "" ) );
			if ( f!=null )
			{
				try
				{
					synchronized ( mailClient)
					{
						runOnUiThread( new MAProgressDialog( context, MAProgressDialog.SHOW, context.getString(R.string.email_opening) ) );
						mailClient.setFolder( f );
						// Only folders that can hold messages are opened. Folders that hold only
						// subfolders are listed but not opened.
						if ((f.getType()&Folder.HOLDS_MESSAGES)!=0) f.open( Folder.READ_WRITE );
						// Listeners are added to each folder entered, so the count and change
						// events come from the current folder.
						f.addMessageCountListener( this );
						f.addMessageChangedListener( this );
						// A new folder starts again from its newest message.
						nNextMessageInFolder = -1;
						synchronized ( emailList ) { emailList.clear(); };
						runOnUiThread( new MAProgressDialog( context, MAProgressDialog.HIDE, "" ) );
						refreshList();
					}
				}catch(Exception e){
					runOnUiThread( new MAProgressDialog( context, MAProgressDialog.HIDE, "" ) );
					e.printStackTrace();
				}
			}
		}
		else if ( isValidMessage( item ) )
		{
			try{
				messageInDialog = item;
				Message m = item.getMessageData().m;
				/// Select the correct dialog depending on whether it is draft or not
				if ( m.isSet(Flags.Flag.DRAFT) == false )
				{
					showDialog( DIALOG_MESSAGE_VIEW );
				}
				else
				{
					nMessageAction = MESSAGE_ACTION_NONE;
					showDialog( DIALOG_MESSAGE_EDIT );
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else if (emailList.size() == 1)
		{
			getAccessibilityInputManager().showQuickMenu();
		}
		else if (emailList.size() > 1)
		{
			synchronized( emailList )
			{
				if (emailList.size() > 0)
				{
					MAEmailListItem lastItem = emailList.get( emailList.size() - 1 );
					if (lastItem.getFolderData() == null && lastItem.getMessageData() == null)
						emailList.remove( emailList.size() - 1 );
				}

				listAdapter.notifyDataSetChanged();
				refreshList(); /// Download more
			}
		}
	}

	/// Dismiss events
	@Override
	public void onDismiss(DialogInterface dialog) {
		/// The view is being closed.
		nCurrentScreen = ACTIVITY_MESSAGE_LIST;
		if ( emailViewDialog != null )
		{
			// removeDialog drops the cached dialog, so the next showDialog runs onCreateDialog
			// again. That is how it picks up the new selection or message action.
			removeDialog(DIALOG_MESSAGE_VIEW);
			switch ( emailViewDialog.getButton() )
			{
			case MAEmailViewDialog.BUTTON_PREVIOUS: /// Previous message
				// Previous and next move the list selection, then reopen the view. onCreateDialog
				// reads the message at the selected position. Next stops at the last index, size -
				// 1.
				int nCurrentItem = listView.getSelectedItemPosition();
				if ( nCurrentItem > 0 )
				{
					nCurrentItem--;
					listView.setSelection( nCurrentItem );
					messageInDialog = emailList.get( nCurrentItem ); /// reply, reply all and forward use the message shown
					showDialog( DIALOG_MESSAGE_VIEW );
				}
				break;
			case MAEmailViewDialog.BUTTON_NEXT: /// Next message
				synchronized( emailList )
				{
					nCurrentItem = listView.getSelectedItemPosition();
					if ( nCurrentItem >= 0 && nCurrentItem < emailList.size() - 1 )
					{
						nCurrentItem++;
						listView.setSelection( nCurrentItem );
						messageInDialog = emailList.get( nCurrentItem ); /// reply, reply all and forward use the message shown
						showDialog( DIALOG_MESSAGE_VIEW );
					}
				}
				break;
			case MAEmailViewDialog.BUTTON_REPLY: /// Reply
				nMessageAction = MESSAGE_ACTION_REPLY;
				showDialog( DIALOG_MESSAGE_EDIT );
				break;
			case MAEmailViewDialog.BUTTON_REPLY_ALL: /// Reply all
				nMessageAction = MESSAGE_ACTION_REPLY_ALL;
				showDialog( DIALOG_MESSAGE_EDIT );
				break;
			case MAEmailViewDialog.BUTTON_FORWARD: /// Forward
				nMessageAction = MESSAGE_ACTION_FORWARD;
				showDialog( DIALOG_MESSAGE_EDIT );
				break;
			case MAEmailViewDialog.BUTTON_DELETE: /// Delete message
				deleteMessage( (MimeMessage)emailViewDialog.currentMessage );
				listAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
		else if ( emailEditDialog != null )
		{
			removeDialog(DIALOG_MESSAGE_EDIT);
			switch ( emailEditDialog.getButton() )
			{
			// Sending runs on its own thread with a separate sender built from the account
			// credentials. The mailClient lock is not held.
			case MAEmailEditDialog.BUTTON_SEND: /// Send
				/// Send the mail -- We can not share the member mailClient, but we can open a different GMail client...
				new Thread( new IMAPSendMail( emailEditDialog.getSubject(), emailEditDialog.getBody(), sUserGmailAccount,
					emailEditDialog.getTo(), emailEditDialog.getCC(), emailEditDialog.getBCC() ) ).start();
				Message editedMsg = emailEditDialog.getMsgToEdit(); emailEditDialog.setMsgToEdit( null );
				if ( editedMsg != null )
				{
					/// If it was a draft, delete it now...
					try {
						// A sent or re-saved draft has its stored copy flagged deleted, so it does
						// not stay as a second draft.
						if ( editedMsg.isSet(Flags.Flag.DRAFT) )
						{
							deleteMessage( (MimeMessage)editedMsg );
						}
					} catch (MessagingException e) { e.printStackTrace(); }
				}
				break;
			case MAEmailEditDialog.BUTTON_SAVE_AS_DRAFT: /// Save as draft
				/// Save the draft through the mail client
				new Thread( new IMAPSaveDraft( emailEditDialog.getSubject(), emailEditDialog.getBody(), sUserGmailAccount,
					emailEditDialog.getTo(), emailEditDialog.getCC(), emailEditDialog.getBCC() ) ).start();
				editedMsg = emailEditDialog.getMsgToEdit(); emailEditDialog.setMsgToEdit( null );
				if ( editedMsg != null )
				{
					/// If it was a draft, delete it now...
					try {
						if ( editedMsg.isSet(Flags.Flag.DRAFT) )
						{
							deleteMessage( (MimeMessage)editedMsg );
						}
					} catch (MessagingException e) { e.printStackTrace(); }
				}
				break;
			default:
				break;
			}
			emailEditDialog = null;
		}
	}

	// Dialog canceled
	@Override
	public void onCancel(DialogInterface dialog) {
		nCurrentScreen = ACTIVITY_MESSAGE_LIST;
		// Both dialogs are dropped so the next showDialog builds a fresh one from the current
		// state.
		removeDialog(DIALOG_MESSAGE_VIEW);
		removeDialog(DIALOG_MESSAGE_EDIT);
		listAdapter.notifyDataSetChanged();
	}

	// implements ConnectionListener methods
	@Override
	public void closed(ConnectionEvent event) { bIsDisconnected = true; }

	@Override
	public void disconnected(ConnectionEvent event) { bIsDisconnected = true; }

	@Override
	public void opened(ConnectionEvent event) {
		bIsDisconnected = false;
		synchronized ( mailClient )
		{
			// The default folder is selected and listened to before refreshList runs, because the
			// refresher loads whatever folder mailClient holds.
			mailClient.setDefaultFolder();
			nNextMessageInFolder = -1; /// The default folder starts from its newest message
			try
			{
				Folder f = mailClient.getFolder();
				if ( f!=null )
				{
					f.addMessageCountListener( this );
					f.addMessageChangedListener( this );
				}
			} catch ( MessagingException e ) { e.printStackTrace(); }
		}

		/// Add a message to the list ... on the UI thread, as this runs on the mail library's event thread
		runOnUiThread( new Runnable() { public void run() { refreshList(); } } );

		// ACTION_SEND, or any intent carrying data or extras, opens the compose screen once the
		// connection is up.
		final Intent intent = getIntent();
		final String action = intent.getAction();
		if ( (action != null) && (action.compareTo(Intent.ACTION_SEND) == 0) )
		{
			/// Start from extras
			initFromExtras( intent );
		}
		else if ( ((intent != null) && (intent.getData() != null)) || ((intent != null) && (intent.getExtras() != null)) )
		{
			/// Start from data
			initFromExtras( intent );
		}
	}

	// implements MessageChangedListener
	@Override
	public void messageChanged(MessageChangedEvent event) {
	}

	// implements messageCountListener
	@Override
	public void messagesAdded(MessageCountEvent event) {
		Message[] messages = event.getMessages();
		// Stored in the field so cancelRefreshList can join it before the list is rebuilt.
		backgroundLoadNewMessagesThread = new Thread( new IMAPGetNewMessages( messages ) );
		backgroundLoadNewMessagesThread.start();
	}

	// implements MessageCountListener
	@Override
	public void messagesRemoved(MessageCountEvent event) {
	}

	// implements FolderListener
	@Override
	public void folderCreated(FolderEvent event) { }

	// implements FolderListener
	@Override
	public void folderDeleted(FolderEvent event) { }

	// implements FolderListener
	@Override
	public void folderRenamed(FolderEvent event) { }

	/**
	 * This will wait for the new messages and update the UI and speech.
	 **/
	final class IMAPNewMessageUpdater implements Runnable {
	 	public void run() {
	 		while (true) {
		 		try {
		 			/// Wait, and then check for new messages.
		 			Thread.sleep( nMessageListRefreshElapse );
		 			loadNewMessages();
				} catch (InterruptedException e) { return; } /// The screen is destroyed
	 		}
	 	}
	}

	/**
	 * Adds the newly arrived messages at the top of the list.
	 */
	final class IMAPGetNewMessages implements Runnable {
		Message[] messages = null;
		IMAPGetNewMessages( Message[] messages ) { this.messages = messages; }
		public void run() {
			for ( int i = 0; i < messages.length && bCancelRefreshList == false; i++ )
			{
				if ( messages[i] != null )
				{
		    		/// Add the new message
					MAEmailListItem emailItem = new MAEmailListItem( context );
					if ( emailItem != null )
					{
						emailItem.setMessageData( emailItem.new MessageData( messages[i] ) );
						// Newly arrived messages are placed at the top, above the older ones
						// loaded in groups.
						emailItem.setPosition( 0 );
						runOnUiThread( new ItemAdder( emailItem ) );
					}
				}
	    	}


		}
	}

	/**
	 * Controls the title of the list, or the email list, so it displays the contents we want.
	 */
	final class ListTitleController implements Runnable {
		private Folder folder = null;
		ListTitleController( Folder folder ) { this.folder = folder; }
		public void run() {
			try
			{
				TextView titleText = (TextView)findViewById(R.id.email_title_text);
				ImageView titleIcon = (ImageView)findViewById(R.id.email_title_icon);
				if ( folder != null )
				{
					// The root folder, which has no parent, shows the app name and icon instead of
					// a folder name.
					if ( folder.getParent() == null )
					{
						titleText.setText( getString( R.string.email_app_name ) );
						titleIcon.setImageResource( R.drawable.email_icon );
					}
					else
					{
						titleText.setText( folder.getName() );
						titleIcon.setImageResource( R.drawable.email_folder_icon );
					}
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Loads the subfolders and messages of the current folder into the list.
	 */
	final class IMAPListRefresher implements Runnable {
		private void loadFolders( Folder folder )
		{
			/// If the folder doesn't contain other folders,
			/// cancel the loading.
			speechClient.stop( 10000 );
			speechClient.speak( 10000, context.getString(R.string.email_loading_folders) );
			runOnUiThread( new MAProgressDialog( context, MAProgressDialog.SHOW, context.getString(R.string.email_loading_folders) + ", " +
					context.getString(R.string.email_please_wait) ) );
			try{
				if ((folder==null)||((folder.getType()&Folder.HOLDS_FOLDERS) == 0))
				{
					runOnUiThread( new MAProgressDialog( context, MAProgressDialog.HIDE, "" ) );
					return;
				}
			}catch(MessagingException e){
				e.printStackTrace();
			}
			synchronized ( mailClient )
			{
	 			/// Open up the connection if needed
	 			if ( bHasLoginChanged )
	 			{
	 				try {
						mailClient.close();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
	 			}
	 			// init is run again only when the connection is marked as down. A changed login
	 			// closes the client first.
	 			if (bIsDisconnected) mailClient.init( sUserGmailAccount, sUserGmailPassword );
				bHasLoginChanged = false;

				/// First of all, proceed with the folders
				Folder[] folders = null;
				try {
					folders = folder.list();
					if ( folders.length > 0 )
					{
						for (Folder f : folders)
						{
				    		if ( bCancelRefreshList == true )
				    		{
				    			break;
				    		}
				    		/// Add the item to the list
					    	MAEmailListItem emailItem = new MAEmailListItem( context );
					    	if ( emailItem != null )
					    	{
					    		/// First of all, we grab the folder (UI)
					    		String folderName = null;
					    		int nTotalMessages = 0, nUnreadMessages = 0;
					    		try{
						    		folderName = f.getName();
						    		// Counts are read only for folders that can hold messages.
						    		// Folder-only entries show 0 / 0.
						    		if ((f.getType()&Folder.HOLDS_MESSAGES)!=0) {
						    			nTotalMessages = f.getMessageCount();
						    			nUnreadMessages = f.getUnreadMessageCount();
						    		}
					    		} catch (Exception e) { e.printStackTrace(); }
					    		emailItem.setFolderData( emailItem.new FolderData(f, folderName, nTotalMessages, nUnreadMessages) );
					    		runOnUiThread( new ItemAdder( emailItem ) );
					    	}
						}
					}
					/// If there are no folders yet, force a list update...
					else
					{
						// With no rows to add, the adapter is still notified so the cleared list
						// is redrawn.
						runOnUiThread( new ListUpdater() );
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	 		runOnUiThread( new MAProgressDialog( context, MAProgressDialog.HIDE, "" ) );
			backgroundRefreshFolderListThread = null;
		}
		private void loadMessages( Folder folder )
		{
			/// If the folder doesn't hold messages,
			/// cancel the loading.
			speechClient.stop( 10000 );
			speechClient.speak( 10000, context.getString(R.string.email_loading_messages) );
			runOnUiThread( new MAProgressDialog( context, MAProgressDialog.SHOW, context.getString(R.string.email_loading_messages) + ", " +
					context.getString(R.string.email_please_wait) ) );
			try{
				if ((folder==null)||((folder.getType()&Folder.HOLDS_MESSAGES) == 0)) {
					runOnUiThread( new MAProgressDialog( context, MAProgressDialog.HIDE, "" ) );
					return;
				}
			}catch(MessagingException e){
				e.printStackTrace();
			}
			synchronized ( mailClient )
			{
	 			/// Open up the connection if needed
	 			if ( bHasLoginChanged )
	 			{
	 				try {
						mailClient.close();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
	 			}
	 			if (bIsDisconnected) mailClient.init( sUserGmailAccount, sUserGmailPassword );
				bHasLoginChanged = false;

				/// Load Messages
				try
				{
					if (!folder.isOpen())
						folder.open(Folder.READ_WRITE);

					int nTotalMessageCount = folder.getMessageCount();

					/// Download the messages in groups, newest first.
					if ( nTotalMessageCount > 0 )
					{
						// -1 means no group has been loaded from this folder yet, so loading
						// starts at the newest message. With 100 messages and a group size of 25,
						// the first pass fetches 76..100 and leaves the counter at 75, so the next
						// pass fetches 51..75.
						nNextMessageInFolder = (nNextMessageInFolder==-1)?nTotalMessageCount:nNextMessageInFolder;
						// This message numbers are from nNextMessageInFolder until 1
						int nMessagesFrom = 1;
						// Message numbers start at 1, so the lower bound is clamped to 1. With the
						// counter at 10 and a group of 25, 10-25+1 = -14, so the fetch becomes
						// 1..10.
						if ( (nNextMessageInFolder - nMessageGroupSize + 1) > 0 )
							nMessagesFrom = nNextMessageInFolder - nMessageGroupSize+1;
						Message[] messages = folder.getMessages( nMessagesFrom, nNextMessageInFolder );
						// Envelope, flags and the From header are fetched for the whole group in
						// one call. getView can then read sender, subject, date and the SEEN flag
						// for every row.
						FetchProfile fetchProfile = new FetchProfile();
						fetchProfile.add(FetchProfile.Item.ENVELOPE);
						fetchProfile.add(FetchProfile.Item.FLAGS);
						fetchProfile.add("From");
						folder.fetch(messages, fetchProfile);
						// Walks the fetched range from the end so the highest-numbered message is
						// appended first. Each added row lowers the counter, which is where the
						// next group starts. The cancel flag is checked before every row.
						for ( int i=messages.length-1; i>=0 && bCancelRefreshList == false; i-- )
						{
							if ( messages[i] != null )
							{
								MAEmailListItem emailItem = new MAEmailListItem( context );
								if ( emailItem != null )
								{
									emailItem.setMessageData( emailItem.new MessageData( messages[i] ) );
									runOnUiThread( new ItemAdder( emailItem ) );
									nNextMessageInFolder--;
								}
							}
						}
						// An item with no folder or message data draws as the "get more messages"
						// row in getView. It is added only while the counter shows lower-numbered
						// messages remain.
						if ( nNextMessageInFolder > 0 ) /// There are more messages to download
						{
							MAEmailListItem emailItem = new MAEmailListItem( context );
							runOnUiThread( new ItemAdder( emailItem ) ); /// Add an empty entry
						}
					}
					/// Folder is empty
					else
					{
						/// Refresh the list so it is shown empty.
						runOnUiThread( new ListUpdater() );
					}
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
	 		runOnUiThread( new MAProgressDialog( context, MAProgressDialog.HIDE, "" ) );
			backgroundRefreshMessageListThread = null;
		}
		public void run() {
			try
			{
				// The whole load holds mailClient, so folder changes and other client calls wait
				// until it finishes. A folder that holds both kinds of content lists subfolders
				// first, then messages; a further group ("get more") adds only messages.
				synchronized ( mailClient )
				{
					Folder f = mailClient.getFolder();
					if ( (f != null) )
					{
						if (((f.getType()&Folder.HOLDS_FOLDERS)!=0)&&(nNextMessageInFolder==-1)) loadFolders( f );
						if ((f.getType()&Folder.HOLDS_MESSAGES)!=0) loadMessages( f );
						runOnUiThread( new ListTitleController( f ) );
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Updates the list
	 */
	final class ListUpdater implements Runnable {
		ListUpdater( ) { }
		public void run() {
			/// The items have changed, so update the list.
			listAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Adds an element to the list of elements.
	 */
	final class ItemAdder implements Runnable {
		private MAEmailListItem elementToAdd = null;
		private boolean removeAll = false;
		ItemAdder( MAEmailListItem item ) { elementToAdd = item; }
		ItemAdder( MAEmailListItem item, boolean remove ) { elementToAdd = item; removeAll = remove; }
		/**
		 * Runs after every insert, so INBOX and the second special name stay at indexes 0 and 1
		 * while folders arrive one by one. [A, B, INBOX] becomes [INBOX, A, B]. Only the first
		 * folder with each name is moved, because of the break.
		 */
		private void adjustFolderList() {
			/// This method takes each special folder and pulls
			/// it to the first positions of the list.
			class SpecialFolder
			{
				public String name;
				public int position;
				SpecialFolder( String name, int position ) { this.name = name; this.position = position; }
			}
			SpecialFolder[] specialFolders = {
					new SpecialFolder( "INBOX", 0 ),
					new SpecialFolder( "[Gmail]", 1 )
			};
			synchronized( emailList )
			{
				for (int j = 0; j < specialFolders.length; j++)
				{
					for (int i = 0; i < emailList.size(); i++)
					{
						MAEmailListItem item = emailList.get( i );
						MAEmailListItem.FolderData f = item.getFolderData();
						if  ( f != null && f.f != null )
						{
							String name = f.f.getName();
							if ( name.equals( specialFolders[j].name ) )
							{
								emailList.remove( i ); /// Remove at this actual position
								// After removing the only item the list is empty, so it is
								// appended. Otherwise add(1, item) on a one-item list is still
								// valid, because index == size appends.
								if (emailList.size() == 0)
									emailList.add( item );
								else /// Place in the new position
									emailList.add( specialFolders[j].position, item );
								break;
							}
						}
					}
				}
			}
		}
		public void run() {
			/// Add the new item and notify any list changes.
			boolean bFirstItem = false;
			synchronized( emailList )
			{
				if ( removeAll ) emailList.clear();
				if (emailList.size() == 0) bFirstItem = true;
				if ( elementToAdd != null )
				{
					// Position -1 appends. Any other position inserts there, so new arrivals with
					// position 0 go to the top.
					if ( elementToAdd.getPosition() == -1 )
						emailList.add( elementToAdd );
					else
						emailList.add( elementToAdd.getPosition(), elementToAdd );
				}
				adjustFolderList();
				if ( bFirstItem )
				{
					// When the list was empty before this add, the selection is put on the first
					// row.
					listView.setSelection( 0 );
				}
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds an array to the list of elements.
	 */
	final class ArrayAdder implements Runnable {
		private ArrayList<MAEmailListItem> elementsToAdd = null;
		ArrayAdder( ArrayList<MAEmailListItem> items ) { elementsToAdd = items; }
		public void run() {
			/// Add the new items and notify any list changes.
			synchronized( emailList )
			{
				for (int i = 0; i < elementsToAdd.size(); i++) { emailList.add( elementsToAdd.get( i ) ); }
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Closes the connection to the mail server.
	 */
	final class IMAPDisconnector implements Runnable {
		IMAPDisconnector( ) { }
		public void run() {
			synchronized ( mailClient )
			{
				try {
					mailClient.close();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Connects to the mail server, showing an error entry in the list on failure.
	 */
	final class IMAPConnector implements Runnable {
		private String userName = null, password = null;
		IMAPConnector( String userName, String password ) { this.userName = userName; this.password = password; }
		public void run() {
			synchronized ( mailClient )
			{
				if ( mailClient != null && mailClient.init(userName, password ) == true )
				{
					mailClient.setDefaultFolder();
				}
				else
				{
					if ( mailClient != null ) {
						try {
							mailClient.close();
						} catch (MessagingException e) {
							e.printStackTrace();
						}
					}
		    		/// We have a mail error dialog
		    		MAEmailListItem item = new MAEmailListItem( context );
		    		item.setAlternativeText( getString(R.string.email_connection_error_1),
		    			getString(R.string.email_connection_error_2) );
		    		item.setAlternativeIconResId( R.drawable.email_settings );
		    		// removeAll clears the list first, so the error row is the only item left.
		    		// onItemClick relies on that to open the quick menu.
		    		runOnUiThread( new ItemAdder( item, true ) );
				}
			}
		}
	}

	/**
	 * Sends an email.
	 */
	final class IMAPSendMail implements Runnable {
		String sSubject = null, sBody = null, sTo = null, sCC = null, sBCC = null, sAccount = null;
		IMAPSendMail( String sSubject, String sBody, String sAccount, String sTo, String sCC, String sBCC ) {
	 		this.sSubject = sSubject;
	 		this.sBody = sBody;
	 		this.sTo = sTo;
	 		this.sCC = sCC;
	 		this.sBCC = sBCC;
	 		this.sAccount = sAccount;
		}
	 	public void run() {
	 		GMailSender gmailSender = new GMailSender( sUserGmailAccount, sUserGmailPassword );
	 		int nResult = R.string.email_sent; /// Spoken once the server has taken the message, or the error
	 		try { gmailSender.sendMail( sSubject, sBody, sAccount, sTo, sCC, sBCC ); } catch (Exception e) { e.printStackTrace(); nResult = R.string.email_connection_error_1; }
	 		final String sResult = getString( nResult );
	 		runOnUiThread( new Runnable() { public void run() { getSpeechClient().speak( 10000, sResult ); } } );
	 	}
	 }

	/**
	 * Saves a draft.
	 */
	final class IMAPSaveDraft implements Runnable {
		String sSubject = null, sBody = null, sTo = null, sCC = null, sBCC = null, sAccount = null;
		IMAPSaveDraft( String sSubject, String sBody, String sAccount, String sTo, String sCC, String sBCC ) {
	 		this.sSubject = sSubject;
	 		this.sBody = sBody;
	 		this.sTo = sTo;
	 		this.sCC = sCC;
	 		this.sBCC = sBCC;
	 		this.sAccount = sAccount;
		}
	 	public void run() {
	 		try {
				synchronized ( mailClient ) { mailClient.saveDraft( sSubject, sBody, sAccount, sTo, sCC, sBCC ); }
			} catch (Exception e) {
				e.printStackTrace();
			}
	 	}
	 }
}
