package es.cylatro.android.lib.accessibility.optionsmenu;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of an options menu. An entry added with the id -1 is a page: choosing it shows the
 * entries added to it with addOption.
 */
public class AccessibleOptionsMenuItem {
	/** Id of a page entry. */
	static final int PAGE_ID = -1;

	private final int id;
	private final String text;
	private final AccessibleOptionsMenuItem parent;
	private final List<AccessibleOptionsMenuItem> options = new ArrayList<AccessibleOptionsMenuItem>();

	/**
	 * @param id command id, or -1 for a page
	 * @param text label shown and spoken
	 * @param parent page holding this entry, null for the top page
	 */
	AccessibleOptionsMenuItem(int id, String text, AccessibleOptionsMenuItem parent) {
		this.id = id;
		this.text = text;
		this.parent = parent;
	}

	/**
	 * Adds an entry to this page.
	 * @param id command id delivered when the entry is chosen, or -1 to add a nested page
	 * @param text label of the entry
	 * @return the new entry; for id -1 the page to which its own entries are added
	 */
	public AccessibleOptionsMenuItem addOption(int id, String text) {
		AccessibleOptionsMenuItem item = new AccessibleOptionsMenuItem(id, text, this);
		options.add(item);
		return item;
	}

	int getId() {
		return id;
	}

	String getText() {
		return (text != null) ? text : "";
	}

	AccessibleOptionsMenuItem getParent() {
		return parent;
	}

	List<AccessibleOptionsMenuItem> getOptions() {
		return options;
	}

	boolean isPage() {
		return id == PAGE_ID;
	}
}
