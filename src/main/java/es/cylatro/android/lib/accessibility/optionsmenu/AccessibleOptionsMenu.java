package es.cylatro.android.lib.accessibility.optionsmenu;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

/**
 * The spoken options ("quick") menu: a dialog listing option labels in an AccessibleListView.
 * Options added with the id -1 are pages whose own options are listed when the page is chosen;
 * Back on a page returns to the page above, Back on the top page cancels the menu. Choosing any
 * other option closes the menu and reports it to the item click listener with the position in
 * the listed page and the option id.
 */
public class AccessibleOptionsMenu extends Dialog {
	/** Preference that turns off the "n of m" position of list items. */
	private static final String PREF_TURN_OFF_LIST_NUMBERING = "access_commonprefs_turnofflistnumbering";

	private final Context context;
	private final AccessibleListView listView;
	private final AccessibleOptionsMenuItem rootPage = new AccessibleOptionsMenuItem(AccessibleOptionsMenuItem.PAGE_ID, null, null);
	private AccessibleOptionsMenuItem currentPage = rootPage;
	private AdapterView.OnItemClickListener itemClickListener = null;
	private SpeechClient speaker = null;
	private SharedPreferences preferences = null;
	private int defaultSelectedItem = 0;

	/**
	 * Creates an empty menu.
	 * @param context owning context
	 */
	public AccessibleOptionsMenu(Context context) {
		super(context);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		listView = new AccessibleListView(context);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onOptionClicked(parent, view, position);
			}
		});
		setContentView(listView);
	}

	/**
	 * Adds an option to the top page of the menu.
	 * @param id id delivered when the option is chosen, or -1 to add a page
	 * @param text label of the option
	 * @return the new option; for id -1 the page to which its own options are added
	 */
	public AccessibleOptionsMenuItem addOption(int id, String text) {
		return rootPage.addOption(id, text);
	}

	/**
	 * Sets the option of the top page that is selected when the menu is shown.
	 * @param index position in the top page
	 */
	public void setDefaultSelectedItem(int index) {
		this.defaultSelectedItem = index;
	}

	/**
	 * Sets the listener told of the chosen option: onItemClick(list, row, position in the listed
	 * page, option id).
	 * @param l the listener
	 */
	public void setItemClickListener(AdapterView.OnItemClickListener l) {
		this.itemClickListener = l;
	}

	/**
	 * Sets the speech client; null keeps the menu silent.
	 * @param sc The speech client
	 */
	public void setSpeechClient(SpeechClient sc) {
		this.speaker = sc;
		listView.setSpeechClient(sc);
	}

	/**
	 * Sets the application's preferences (read for list numbering).
	 * @param prefs The application's preferences
	 */
	public void setSharedPreferences(SharedPreferences prefs) {
		this.preferences = prefs;
		listView.setSharedPreferences(prefs);
	}

	/**
	 * @return the list showing the options
	 */
	public AccessibleListView getListView() {
		return listView;
	}

	/**
	 * Each show starts on the top page at the default option and announces the menu.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		showPage(rootPage, defaultSelectedItem, context.getString(R.string.access_menu_name));
	}

	/**
	 * Back on a page returns to the page above it; on the top page it cancels the menu.
	 */
	@Override
	public void onBackPressed() {
		AccessibleOptionsMenuItem parentPage = currentPage.getParent();
		if (parentPage != null) {
			showPage(parentPage, parentPage.getOptions().indexOf(currentPage), null);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Lists the options of a page, selects one and speaks the title with the selected option.
	 * @param title spoken before the option, null for none
	 */
	private void showPage(final AccessibleOptionsMenuItem page, int selection, String title) {
		currentPage = page;
		List<String> labels = new ArrayList<String>();
		for (AccessibleOptionsMenuItem item : page.getOptions()) {
			labels.add(item.getText());
		}
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
		if ((selection < 0) || (selection >= labels.size())) {
			selection = 0;
		}
		// The list takes focus silently: the menu announces itself below.
		listView.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
		if (!labels.isEmpty()) {
			final int target = selection;
			listView.setSelection(target);
			// Before the dialog window is attached the list may count as in touch mode and drop
			// the selection, so it is set again once the list is attached.
			listView.post(new Runnable() {
				@Override
				public void run() {
					if ((currentPage == page) && (listView.getSelectedItemPosition() != target)) {
						listView.setSelection(target);
					}
				}
			});
		}
		if (speaker != null) {
			speaker.stop(20);
			if (title != null) {
				speaker.speak(20, title);
			}
			// Spoken from the page rather than the list, which has no selection in touch mode.
			if (!labels.isEmpty()) {
				String text = labels.get(selection);
				if ((preferences == null) || !preferences.getBoolean(PREF_TURN_OFF_LIST_NUMBERING, false)) {
					text += " " + (selection + 1) + " " + context.getString(R.string.access_generic_of) + " " + labels.size();
				}
				speaker.speak(20, text);
			}
		}
	}

	/**
	 * A page option lists its page; any other option closes the menu and goes to the listener.
	 */
	private void onOptionClicked(AdapterView<?> parent, View view, int position) {
		List<AccessibleOptionsMenuItem> options = currentPage.getOptions();
		if ((position < 0) || (position >= options.size())) {
			return;
		}
		AccessibleOptionsMenuItem item = options.get(position);
		if (item.isPage()) {
			showPage(item, 0, item.getText());
			return;
		}
		// Closed before the listener runs, so that a listener may show the menu again.
		dismiss();
		if (itemClickListener != null) {
			itemClickListener.onItemClick(parent, view, position, item.getId());
		}
	}
}
