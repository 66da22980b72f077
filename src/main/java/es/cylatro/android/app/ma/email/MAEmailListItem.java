package es.cylatro.android.app.ma.email;

import android.content.Context;

import javax.mail.Folder;
import javax.mail.Message;

/**
 * One row of the e-mail list: a folder, a message, or an alternative row with two texts and an
 * icon (such as the connection error). A row with none of them is the "get more messages" row.
 */
public class MAEmailListItem {

	/**
	 * Folder row data: the folder, its display name and its message counts.
	 */
	public class FolderData {
		/** The folder. */
		public Folder f;
		/** The display name. */
		public String name;
		/** Messages in the folder. */
		public int nTotalMessages;
		/** Unread messages in the folder. */
		public int nUnreadMessages;

		/**
		 * @param f the folder
		 * @param name the display name
		 * @param nTotalMessages messages in the folder
		 * @param nUnreadMessages unread messages in the folder
		 */
		public FolderData(Folder f, String name, int nTotalMessages, int nUnreadMessages) {
			this.f = f;
			this.name = name;
			this.nTotalMessages = nTotalMessages;
			this.nUnreadMessages = nUnreadMessages;
		}
	}

	/**
	 * Message row data.
	 */
	public class MessageData {
		/** The message. */
		public Message m;

		/**
		 * @param m the message
		 */
		public MessageData(Message m) {
			this.m = m;
		}
	}

	private FolderData folderData = null;
	private MessageData messageData = null;
	private int position = -1;
	private String alternativeText1 = null;
	private String alternativeText2 = null;
	private int alternativeIconResId = -1;

	/**
	 * @param context the owner context
	 */
	public MAEmailListItem(Context context) {
	}

	/**
	 * @return the folder data, null unless this is a folder row
	 */
	public FolderData getFolderData() {
		return folderData;
	}

	/**
	 * @param d the folder data
	 */
	public void setFolderData(FolderData d) {
		folderData = d;
	}

	/**
	 * @return the message data, null unless this is a message row
	 */
	public MessageData getMessageData() {
		return messageData;
	}

	/**
	 * @param d the message data
	 */
	public void setMessageData(MessageData d) {
		messageData = d;
	}

	/**
	 * @return the index where the row is inserted into the list, -1 to append it
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param p the index where the row is inserted into the list, -1 to append it
	 */
	public void setPosition(int p) {
		position = p;
	}

	/**
	 * @return true when the row shows alternative texts
	 */
	public boolean hasAlternativeText() {
		return (alternativeText1 != null) || (alternativeText2 != null);
	}

	/**
	 * @return the first alternative text, or null
	 */
	public String getAlternativeText1() {
		return alternativeText1;
	}

	/**
	 * @return the second alternative text, or null
	 */
	public String getAlternativeText2() {
		return alternativeText2;
	}

	/**
	 * @param text1 the first line of the row
	 * @param text2 the second line of the row
	 */
	public void setAlternativeText(String text1, String text2) {
		alternativeText1 = text1;
		alternativeText2 = text2;
	}

	/**
	 * @return the icon of the alternative row, -1 for none
	 */
	public int getAlternativeIconResId() {
		return alternativeIconResId;
	}

	/**
	 * @param resId the icon of the alternative row
	 */
	public void setAlternativeIconResId(int resId) {
		alternativeIconResId = resId;
	}
}
