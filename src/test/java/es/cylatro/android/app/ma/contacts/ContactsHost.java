package es.cylatro.android.app.ma.contacts;

import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import es.cylatro.android.start.AppStart;
import es.cylatro.android.app.ma.MAMainActivity;
import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import host.providers.ContactsProvider;

/**
 * The device around the contacts screens: the contacts provider stand-in and the phone's Google
 * account, screens started as the app starts them (TTS ready, licence agreement accepted), and
 * contacts made through the edit screen.
 */
public final class ContactsHost {
	private ContactsHost() {
	}

	/** Registers the contacts provider stand-in and adds the phone's Google account. */
	public static void prepare() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("owner@gmail.com", "com.google"));
	}

	/** Starts a screen, reports the TTS engine ready and accepts the licence agreement. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return AppStart.startScreen(cls, intent);
	}

	/** Opens the contacts entry of the launcher grid. */
	public static MAContactsListActivity openFromGrid() {
		MAMainActivity grid = start(MAMainActivity.class, new Intent());
		String label = RuntimeEnvironment.getApplication().getString(R.string.contacts_activity_name_contacts);
		grid.selectItem(Arrays.asList(grid.getIconNames()).indexOf(label));
		return start(MAContactsListActivity.class, shadowOf(grid).getNextStartedActivity());
	}

	/** Everything spoken so far, joined with "|". */
	public static String spoken() {
		return String.join("|", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}

	/** Types text into the edit field with the given id. */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Chooses a row of the showing list dialog. */
	public static void choose(int id, int position) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(id);
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Chooses an option of the screen's quick menu, opened with the menu key. */
	public static void option(Activity a, int label) {
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ListView list = ((AccessibleOptionsMenu) ShadowDialog.getLatestDialog()).getListView();
		String text = a.getString(label);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(list.getAdapter().getItem(i)))
				list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	/** The options of the screen's quick menu. */
	public static String options(Activity a) {
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AccessibleOptionsMenu menu = (AccessibleOptionsMenu) ShadowDialog.getLatestDialog();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			sb.append('|').append(menu.getListView().getAdapter().getItem(i));
		menu.dismiss();
		return sb.append('|').toString();
	}

	/**
	 * Adds details through an edit screen and saves: numbers as the first phone type offered
	 * (mobile), e-mail addresses as the first e-mail type (home), other texts as the street of a
	 * home address.
	 */
	public static void edit(MAContactsEditContactActivity e, String... details) {
		for (String detail : details) {
			if (detail.matches("[+0-9 ]+") || detail.contains("@")) {
				type(e, R.id.contacts_edit_detail, detail);
				option(e, detail.contains("@") ? R.string.contacts_add_email : R.string.contacts_add_phone);
				choose(R.id.contacts_NumberList, 0);
			} else {
				option(e, R.string.contacts_add_address);
				choose(R.id.contacts_NumberList, 0);
				Dialog d = ShadowDialog.getLatestDialog();
				((EditText) d.findViewById(R.id.contacts_address_street)).setText(detail);
				d.findViewById(R.id.contacts_button_savechanges).performClick();
			}
		}
		option(e, R.string.contacts_save_contact);
	}

	/** Makes a contact through a new-contact edit screen. */
	public static void create(String first, String last, String company, String... details) {
		MAContactsEditContactActivity e = start(MAContactsEditContactActivity.class, new Intent());
		type(e, R.id.contacts_edit_firstname, first);
		type(e, R.id.contacts_edit_lastname, last);
		type(e, R.id.contacts_edit_company, company);
		edit(e, details);
	}

	/** Selects a row of a list screen, as the arrow keys do. */
	public static void select(ListActivity a, int position) {
		a.getListView().requestFocus();
		a.getListView().setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	/** The contact id holding a phone number or e-mail address, read from the provider. */
	public static String contactIdOf(String detail) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
				Data.DATA1 + " = ?", new String[] { detail }, null);
		String id = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return id;
	}
}
