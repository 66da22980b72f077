/*
 * Dialog that edits one postal address in five fields: street, city, region, postcode and country.
 * SetCurrentAddress stores the address object and its index and fills the fields. Save writes the
 * fields back into that same object through updateFromUI, hands object and index to the parent
 * MAContactsEditContactActivity's saveAddressChanges, and dismisses; Cancel closes without writing
 * back. The context passed in must be that activity, and SetCurrentAddress must run before Save.
 */
package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;

public class MAContactsAddrDetailDlg extends AccessibleDialog
{
    /**
     * Kept so Save can call back into the editing activity; the cast there fails for any other
     * context.
     */
    private Context		parentContext = null;
    private MAContactsAddress	currAddr = null;
    /**
     * Stays -1 until SetCurrentAddress is called, and is passed back unchanged to
     * saveAddressChanges.
     */
    private int			currAddrIndex = -1;
    
    MAContactsAddrDetailDlg( Context parent )
    {
    	super( parent );
        parentContext = parent;
        
	// The field setup below sits in a try, so a missing or differently typed view skips the rest
	// of that setup instead of failing construction. Only the last field, country, gets false and
	// the input manager.
	setContentView( R.layout.contacts_addressdetail );

	// Set jump on enter
	try
	{
	    ((AccessibleEditView) findViewById( R.id.contacts_address_street     )).setMustJumpOnEnter( true );
	    ((AccessibleEditView) findViewById( R.id.contacts_address_city       )).setMustJumpOnEnter( true );
	    ((AccessibleEditView) findViewById( R.id.contacts_address_region     )).setMustJumpOnEnter( true );
	    ((AccessibleEditView) findViewById( R.id.contacts_address_postcode   )).setMustJumpOnEnter( true );
	    ((AccessibleEditView) findViewById( R.id.contacts_address_country    )).setMustJumpOnEnter( false );
        
	    // Text input management
	    ((AccessibleEditView) findViewById( R.id.contacts_address_country    )).setInputManager(getAccessibilityInputManager());
	}
	catch( Exception e )
	{
	}	
	
	// The save button is optional in the layout, while the cancel button below is used without a
	// null check.
	AccessibleButton btnSave = (AccessibleButton) findViewById( R.id.contacts_button_savechanges     );
	if( btnSave != null )
	{
		btnSave.setOnClickListener( new View.OnClickListener()
	        {
	            public void onClick( View v )
	            {
	            	MAContactsEditContactActivity act = (MAContactsEditContactActivity) parentContext;
	                if( act != null )
	                {
	                    // Copies the fields into currAddr before handing it over, so the activity
	                    // receives the edited object itself.
	                    updateFromUI();
	                    act.saveAddressChanges( currAddr, currAddrIndex );
	                    MAContactsAddrDetailDlg.this.dismiss();
	                }                
	            }
	        });
	}
        Button btnCancel = (Button) findViewById( R.id.contacts_button_cancelediting );
        btnCancel.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
    			MAContactsAddrDetailDlg.this.cancel();
            }
        });
    }
    
    /**
     * Fills the fields from addr at once through refreshContent.
     */
    public void SetCurrentAddress( MAContactsAddress addr, int index )
    {
	currAddr = addr;
	currAddrIndex = index;
	refreshContent();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    private void setEditText( int id, String text )
    {
        EditText ed = (EditText) findViewById( id );
        if( ed != null )
        {
            ed.setText( text );
        }
    }
    
    /**
     * Returns null when the field is missing from the layout; updateFromUI then stores that null.
     */
    private String getEditText( int id )
    {
        String ret;
        
        EditText ed = (EditText) findViewById( id );
        if( ed != null )
        {
            ret = ed.getText().toString();
        }
        else
        {
            ret = null;
        }
        
        return ret;
    }
    
    public void refreshContent()
    {
	// Does nothing until both a parent and an address are set, so the fields keep their previous
	// text.
	if( ( parentContext != null ) && ( currAddr != null ) ){
	    
	    // Address dialog content  
        
	    String street = currAddr.getStreet();
	    String city = currAddr.getCity();
	    String region = currAddr.getState();
	    String postcode = currAddr.getPostalCode();
	    String country = currAddr.getCountry();    
	    
	    setEditText( R.id.contacts_address_street, street );
	    setEditText( R.id.contacts_address_city, city );
	    setEditText( R.id.contacts_address_region, region );
	    setEditText( R.id.contacts_address_postcode, postcode );
	    setEditText( R.id.contacts_address_country, country );
	    
	}
    }
    
    /**
     * Reads every field into currAddr, which SetCurrentAddress must have set.
     */
    public void updateFromUI()
    {
	String street = getEditText( R.id.contacts_address_street ); 
	String city = getEditText( R.id.contacts_address_city );
	String region = getEditText( R.id.contacts_address_region );
	String postcode = getEditText( R.id.contacts_address_postcode );
	String country = getEditText( R.id.contacts_address_country );
	
	currAddr.setStreet( street );
	currAddr.setCity( city );
	currAddr.setState( region );
	currAddr.setPostalCode( postcode );
	currAddr.setCountry( country );
    }
}
