/*
 * Shows one contact's details in a dialog list: SetCurrentContact stores the contact and rebuilds
 * an in-memory cursor of name, company, phone, email and address rows, which a SimpleCursorAdapter
 * binds to the list. Tapping a phone row or an email row hands its text to the parent list
 * activity to call or email, and the edit and delete buttons forward to that same activity. The
 * item tap and both buttons then dismiss the dialog. The parent context, the current contact and
 * the cursor are shared state, so SetCurrentContact must run before the dialog is shown. On start,
 * the dialog shows either the list or a no-details message, which it also speaks.
 */
package es.cylatro.android.app.ma.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

import java.util.ArrayList;

public class MAContactsViewDetailDlg extends AccessibleDialog {
	/**
	 * Kept for string lookups, the content resolver and callbacks; the code casts it to
	 * MAContactsListActivity, so it has to be that activity.
	 */
	Context parentContext = null;
	/**
	 * Rebuilt on every refresh; the adapter reads from it and the item click handler reads the
	 * type and data columns back out of it.
	 */
	private MAContactsDetailCursor matcur;
	private SimpleCursorAdapter detailListAdapter;

	/**
	 * Row-per-detail cursor whose columns are _id, detail_data, detail_desc and detail_type, all
	 * stored as strings.
	 */
	private class MAContactsDetailCursor extends MatrixCursor {
		public MAContactsDetailCursor(String[] columnNames) {
			super(columnNames);
		}

		public MAContactsDetailCursor(String[] columnNames, int initialCapacity) {
			super(columnNames, initialCapacity);
		}

		/**
		 * Describes the row the cursor currently points at as the description followed by the
		 * data, e.g. "Mobile 555".
		 */
		public String toString()
		{
			String strDisplayData=getString(getColumnIndex("detail_data"));
			String strDisplayDesc=getString(getColumnIndex("detail_desc"));
			return(strDisplayDesc + " " + strDisplayData);
		}
	}
	
	// Constructor
	MAContactsViewDetailDlg(Context parent) 
	{
		super(parent);
		
		parentContext=parent;
		
		setContentView(R.layout.contacts_viewdetails);
		
		ListView detaillist=(ListView)findViewById(R.id.contacts_ContactDetailList);
		detaillist.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) 
			{
				// SimpleCursorAdapter returns its cursor as the item, which is the
				// MAContactsDetailCursor built in refreshContactDetails, so the cast matches;
				// column 1 is detail_data and column 3 is the type code stored as text, hence the
				// parseInt.
				MAContactsDetailCursor matcur=(MAContactsDetailCursor)detailListAdapter.getItem(position);
				matcur.moveToPosition(position);   
				String strData=matcur.getString(1);
				String strDataType=matcur.getString(3);
				int nType=Integer.parseInt(strDataType);
				
				MAContactsListActivity parentActivity=(MAContactsListActivity)parentContext;
				if(parentActivity!=null)
				{
					// Only phone and email rows trigger an action; name, company and address rows
					// just close the dialog.
					switch(nType)
					{
					case CONTACTS_VIEW_DETAIL_TYPE_PHONE:
						parentActivity.onSelectPhoneNumber(strData,MAContactsActivity.COMMAND_CALL_CONTACT);
						break;
					case CONTACTS_VIEW_DETAIL_TYPE_EMAIL:
						parentActivity.onSelectEmailAddress(strData, MAContactsActivity.COMMAND_EMAIL_CONTACT);
						break;
					}
				}
				
			    MAContactsViewDetailDlg.this.dismiss();
			}
		});
		
		AccessibleButton edit_button=(AccessibleButton)findViewById(R.id.contactsview_button_editchanges);
		edit_button.setOnClickListener(
				new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							onEditAction();
						}
					});			

		
		AccessibleButton delete_button=(AccessibleButton)findViewById(R.id.contactsview_button_deletecontact);
		delete_button.setOnClickListener(
				new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							onDeleteAction();
						}
					});								
	}
	
	
	
	/**
	 * Entry point before showing: sets the contact that fillContactData reads and rebuilds the
	 * list.
	 */
	public void SetCurrentContact(MAContactsContact contact)
	{
		currContact=contact;
		refreshContactDetails();
	}	
	
	/**
	 * Every value is stored as text, including the id taken from the cursor's row count and the
	 * type code, which the click handler parses back into an int.
	 */
	private void AddRow(MAContactsDetailCursor mcur, String strData, String strDesc, int nType)
	{
		MatrixCursor.RowBuilder rb=mcur.newRow();
		rb.add(Integer.toString(mcur.getCount()));
		rb.add(strData);
		rb.add(strDesc);
		rb.add(Integer.toString(nType));					
	}
	
	/**
	 * Type codes stored in the detail_type column so a tap can tell which kind of detail a row
	 * holds.
	 */
	private final static int CONTACTS_VIEW_DETAIL_TYPE_NAME=1;
	private final static int CONTACTS_VIEW_DETAIL_TYPE_PHONE=2;
	private final static int CONTACTS_VIEW_DETAIL_TYPE_EMAIL=3;
	private final static int CONTACTS_VIEW_DETAIL_TYPE_ADDR=4;
	private final static int CONTACTS_VIEW_DETAIL_TYPE_COMPANY=5;
	
	/**
	 * Appends rows to matcur in a fixed order: name, company, phones, emails, addresses. Requires
	 * currContact to be set and matcur to be freshly created by refreshContactDetails.
	 */
	private void fillContactData()
	{
		if(parentContext!=null)
		{
			MAContactsListActivity parentCLA=(MAContactsListActivity)parentContext;
			
			ContentResolver cr=parentContext.getContentResolver();
			if(cr!=null)
			{
				// Get the most appropriate name data to display on the contact
				String fname=currContact.getFirstName();
				String mname=currContact.getMiddleName();
				String lname=currContact.getLastName();
				String dname=currContact.getDisplayName();
				// Without a display name, the present parts are joined with single spaces, e.g.
				// first "Ana", no middle name, last "Ruiz" gives "Ana Ruiz". If every part is
				// null, no name row is added.
				if(dname==null)
				{
					if(fname!=null) dname=fname;
					if(mname!=null)
					{
						if(dname==null) dname="";
						else if(dname.length()>0) dname+=" ";
						dname+=mname;
					}
					if(lname!=null)
					{
						if(dname==null) dname="";
						else if(dname.length()>0) dname+=" ";
						dname+=lname;
					}
				}
				
				if(dname!=null) AddRow(matcur, dname,parentContext.getString(R.string.contacts_contactname),CONTACTS_VIEW_DETAIL_TYPE_NAME);
				
				// Add company name and title
				String orgtitlename="";
				String orgname="";
				if(currContact.getOrganization()!=null)
				{
					orgtitlename=currContact.getOrganization().getTitle();
					orgname=currContact.getOrganization().getOrganization();
				}
				// A company row is added if either the title or the organization name is
				// non-empty; the title goes in the data column and the organization name goes in
				// the description.
				if(((orgtitlename!=null) && !TextUtils.isEmpty(orgtitlename)) || ((orgname!=null) && !TextUtils.isEmpty(orgname)))
				{
					AddRow(matcur, orgtitlename, orgname,CONTACTS_VIEW_DETAIL_TYPE_COMPANY);
				}
				
				// Add the phone numbers
				ArrayList<MAContactsPhone> phoneList=currContact.getPhone();
				if(phoneList!=null)
				{
					for(int whichnum=0;whichnum<phoneList.size();whichnum++)
					{
						MAContactsPhone phone=phoneList.get(whichnum);
						if(phone!=null)
						{
							String strNumber=phone.getNumber();
							int nType=phone.getType();	
							
							// check for duplicates, just in case...only display unique phone #s
							boolean bFoundDup=false;
							// Compares only with earlier entries, so the first occurrence wins,
							// e.g. numbers 555, 555 and 666 produce the rows 555 and 666; null
							// entries are skipped in the check.
							for(int checkdup=0;checkdup<whichnum;checkdup++)
							{
								MAContactsPhone phoneCheckDup=phoneList.get(checkdup);
								if(phoneCheckDup!=null)
								{
									String strCheckDupNumber=phoneCheckDup.getNumber();
									if(strCheckDupNumber.equals(strNumber))
									{
										bFoundDup=true;
										break;
									}
								}
							}
							if(!bFoundDup) AddRow(matcur, strNumber, parentCLA.getPhoneTypeString(nType),CONTACTS_VIEW_DETAIL_TYPE_PHONE);
						}
					}
				}
				
				// Add the email list
				ArrayList<MAContactsEmail> emailList=currContact.getEmailList();
				if(emailList!=null)
				{
					for(int whichemail=0;whichemail<emailList.size();whichemail++)
					{
						MAContactsEmail email=emailList.get(whichemail);
						if(email!=null)
						{
							String emailAddr=email.getAddress();
							int nType=email.getType();
							
							// check for duplicates, just in case...only display unique emails
							boolean bFoundDup=false;
							// Same first-occurrence rule as for phones, matching addresses by
							// exact string equality.
							for(int checkdup=0;checkdup<whichemail;checkdup++)
							{
								MAContactsEmail emailCheckDup=emailList.get(checkdup);
								if(emailCheckDup!=null)
								{
									if(emailCheckDup.getAddress().equals(emailAddr))
									{
										bFoundDup=true;
										break;
									}
								}
							}
							if(!bFoundDup)	AddRow(matcur, emailAddr, parentCLA.getEmailTypeString(nType),CONTACTS_VIEW_DETAIL_TYPE_EMAIL);
						}
					}
				}
				
			    // Add addresses, composing a readable address from its parts
				ArrayList<MAContactsAddress> addrlist=currContact.getAddresses();
			    if(addrlist!=null)
			    {
			    	for(int whichaddr=0; whichaddr<addrlist.size();whichaddr++)
			    	{
			    		MAContactsAddress addr=addrlist.get(whichaddr);
			    		int nType=addr.getType();
			    		String street=addr.getStreet();
			    		String neighborhood=null;
			    		String city=addr.getCity();
			    		String region=addr.getState();
			    		String postcode=addr.getPostalCode();
			    		String country=addr.getCountry();
			    		// Non-empty parts are appended with one space each, e.g. "Main St",
			    		// "Madrid", "28001" gives "Main St Madrid 28001"; with no street it starts
			    		// with the next part.
			    		String strCompositeAddr=(street!=null)?street:"";
			    		if(neighborhood!=null && neighborhood.length()>0)
			    		{
			    			strCompositeAddr+=" ";
			    			strCompositeAddr+=neighborhood;
			    		}
			    		if(city!=null && city.length()>0)
			    		{
			    			strCompositeAddr+=" ";
			    			strCompositeAddr+=city;
			    		}
			    		if(region!=null && region.length()>0)
			    		{
			    			strCompositeAddr+=" ";
			    			strCompositeAddr+=region;
			    		}
			    		if(postcode!=null && postcode.length()>0)
			    		{
			    			strCompositeAddr+=" ";
			    			strCompositeAddr+=postcode;
			    		}
			    		if(country!=null && country.length()>0)
			    		{
			    			strCompositeAddr+=" ";
			    			strCompositeAddr+=country;
			    		}
			    		// A row is added for every address entry, even one whose parts are all
			    		// empty, which gives an empty data string after the trim.
			    		AddRow(matcur, strCompositeAddr.trim(), parentCLA.getAddrTypeString(nType),CONTACTS_VIEW_DETAIL_TYPE_ADDR);
			    	}
			    }
				
				
				
				
			}
		}
	}
	
	
	/**
	 * Replaces both the cursor and the adapter on each call, so earlier rows never carry over.
	 * Only detail_data and detail_desc are bound, to the item layout's two text views.
	 */
	public void refreshContactDetails()
	{
		if(parentContext!=null)
		{
		   String[] matrix={ BaseColumns._ID, "detail_data","detail_desc","detail_type" };
		   matcur=new MAContactsDetailCursor(matrix);
		   //create cursor based on passed-in contact/contact values
		   fillContactData();
		
		   ListView detailList=(ListView)findViewById(R.id.contacts_ContactDetailList);
		   String[] from={"detail_data","detail_desc"};
		   detailListAdapter=new SimpleCursorAdapter(parentContext,R.layout.contacts_contactviewitem,matcur,from,new int[] { R.id.contacts_view_text_1, R.id.contacts_view_text_2 } );
		   detailList.setAdapter(detailListAdapter);
		}
	}
	
	
	@Override
	public void onStart() 
	{
		ListView detaillist=(ListView)findViewById(R.id.contacts_ContactDetailList);
		TextView tv=(TextView)findViewById(R.id.contacts_nodetails);

		// Relies on the adapter having been set by a prior refresh; with zero rows the list is
		// hidden and the no-details message is shown instead.
		if(detaillist.getCount()>0) 
		{
			detaillist.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);

			setFocusOnShow(findViewById(R.id.contacts_ContactDetailList));
		}
		else
		{
			detaillist.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			
			setFocusOnShow(null);
			
			// With nothing to focus, the message is passed to the parent activity's speech client
			// so that it is still announced.
			if(parentContext!=null && parentContext instanceof AccessibleActivity )
			{
				SpeechClient speechClient=((AccessibleActivity)parentContext).getSpeechClient();
				if(speechClient!=null) speechClient.speak(20, tv.getText().toString());
			}
		}
		
		// Both buttons are made visible on every start, whether or not the contact has any
		// details.
		AccessibleButton edit_button=(AccessibleButton)findViewById(R.id.contactsview_button_editchanges);
		edit_button.setVisibility(View.VISIBLE);
		
		AccessibleButton delete_button=(AccessibleButton)findViewById(R.id.contactsview_button_deletecontact);
		delete_button.setVisibility(View.VISIBLE);
		
		super.onStart();
	}
	
	
	
	/**
	 * Lets the parent activity edit its current contact, then closes the dialog; delete below
	 * follows the same pattern.
	 */
	private void onEditAction()
	{
		MAContactsListActivity parentActivity=(MAContactsListActivity)parentContext;
		if(parentActivity!=null) parentActivity.viewDetailsEditCurrent();
		MAContactsViewDetailDlg.this.dismiss();
	}
	
	
	private void onDeleteAction()
	{
		MAContactsListActivity parentActivity=(MAContactsListActivity)parentContext;
		if(parentActivity!=null) parentActivity.viewDetailsDeleteCurrent();
		MAContactsViewDetailDlg.this.dismiss();
	}	
	

    /**
     * Contact whose details are listed; it is set only through SetCurrentContact.
     */
    MAContactsContact currContact=null;
	
}
