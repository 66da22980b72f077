/*
 * Dialog that lists the home, work and other address types and hands the tapped type to the parent
 * editor activity. On a tap it calls onSetAddrType on the parent, which must be an
 * MAContactsEditContactActivity because the context is cast to that type, and then dismisses
 * itself. Opening the quick menu cancels the dialog instead.
 */
package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;

import java.util.ArrayList;

public class MAContactsSelectAddrTypeDlg extends AccessibleDialog {
    /**
     * Kept for the label lookups in addrTypeEntry and for the callback cast on item click.
     */
    Context parentContext = null;
    private ArrayAdapter<addrTypeEntry> myAdapter;
    
    MAContactsSelectAddrTypeDlg(Context parent) {
    	super(parent);
    	parentContext = parent;
    	setContentView(R.layout.contacts_selectnumbertype);
    }
    
    /**
     * The list and its adapter are rebuilt each time the dialog starts, with the three types in
     * the fixed order home, work, other.
     */
    public void onStart() {
    	ListView listView = (ListView)findViewById(R.id.contacts_NumberList);
    	
        ArrayList<addrTypeEntry> itemArray = new ArrayList<addrTypeEntry>();
        
        itemArray.add(new addrTypeEntry(android.provider.Contacts.ContactMethodsColumns.TYPE_HOME));
        itemArray.add(new addrTypeEntry(android.provider.Contacts.ContactMethodsColumns.TYPE_WORK));
        itemArray.add(new addrTypeEntry(android.provider.Contacts.ContactMethodsColumns.TYPE_OTHER));

        myAdapter = new ArrayAdapter<addrTypeEntry>(context, android.R.layout.simple_list_item_1, itemArray);
        listView.setAdapter(myAdapter);       

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		addrTypeEntry entry = myAdapter.getItem(position);
        		int nType = entry.getAddrType();
        		
        		// A parent of any other type throws ClassCastException here. The null check only
        		// covers a null context.
        		MAContactsEditContactActivity parentActivity = (MAContactsEditContactActivity)parentContext;
        		if (parentActivity != null) {
        			parentActivity.onSetAddrType(nType);
        		}
        		dismiss();
        	}
        });
        
        setFocusOnShow(listView);
    	super.onStart();
    }
    
	/**
	 * Cancels the dialog when the quick menu is requested and returns false.
	 */
	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		cancel();
		return false;
	}
    
    // Wraps an address type together with the name displayed for it in the list.
    private class addrTypeEntry {
    	private int nAddrType;
    	private String strType;
    	
    	/**
    	 * The label is resolved once, when the entry is built. For example, TYPE_WORK becomes the
    	 * contacts_addrtype_work string, and any type outside the three cases gets the unknown
    	 * label.
    	 */
    	public void setAddrType(int nType) {
		nAddrType = nType;
		switch (nType) {
		case android.provider.Contacts.ContactMethodsColumns.TYPE_HOME:
			strType = parentContext.getString(R.string.contacts_addrtype_home);
			break;
		case android.provider.Contacts.ContactMethodsColumns.TYPE_WORK:
			strType = parentContext.getString(R.string.contacts_addrtype_work);
			break;
		case android.provider.Contacts.ContactMethodsColumns.TYPE_OTHER:
			strType = parentContext.getString(R.string.contacts_addrtype_other);
			break;
		default:
			strType = parentContext.getString(R.string.contacts_addrtype_unknown);
			break;				
		}}
    	public int getAddrType() {return nAddrType;}
    	public addrTypeEntry(int nAddrType) {
    		setAddrType(nAddrType);
    	}
    	
        /**
         * ArrayAdapter with simple_list_item_1 shows each item's toString, so this label is the
         * text of the row.
         */
        @Override
        public String toString() {
            return strType;
        }
    }
}
