package es.cylatro.android.app.ma.email;

import android.content.Context;

import com.sun.mail.imap.IMAPFolder;

import java.util.Arrays;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The IMAP session of the Gmail account: the store and the folder being shown. The owner context,
 * when it is a ConnectionListener, hears the store open and close. The server is the provider's
 * (IMAP over SSL at imap.gmail.com) unless JavaMail's own "mail.*" system properties name
 * another protocol, host or port.
 */
public class IMAPClient {
	private final Context context;
	private Session session = null;
	private Store store = null;
	private Folder folder = null;

	/**
	 * @param context the owner, registered as the store's ConnectionListener when it is one
	 */
	public IMAPClient(Context context) {
		this.context = context;
	}

	/**
	 * Connects and logs in; a client already connected keeps its connection, so that the screen's
	 * connector and list refresher, both starting before the connection's notice, make one.
	 * @param user the account
	 * @param password its password
	 * @return true when logged in
	 */
	public boolean init(String user, String password) {
		if ((store != null) && store.isConnected())
			return true;
		Properties props = new Properties();
		props.setProperty("mail.store.protocol", "imaps");
		props.setProperty("mail.imaps.host", "imap.gmail.com");
		props.putAll(System.getProperties());
		try {
			session = Session.getInstance(props);
			store = session.getStore();
			if (context instanceof ConnectionListener)
				store.addConnectionListener((ConnectionListener) context);
			store.connect(user, password);
			return true;
		} catch (MessagingException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Closes the current folder, removing the messages marked deleted, and the store. The owner
	 * hears the close before this returns, not later from the store's notice on the mail
	 * library's event thread.
	 * @throws MessagingException on a server error
	 */
	public void close() throws MessagingException {
		try {
			if ((folder != null) && folder.isOpen())
				folder.close(true);
		} finally {
			folder = null;
			if ((store != null) && store.isConnected()) {
				if (context instanceof ConnectionListener) {
					store.removeConnectionListener((ConnectionListener) context);
					((ConnectionListener) context).closed(new ConnectionEvent(store, ConnectionEvent.CLOSED));
				}
				store.close();
			}
		}
	}

	/**
	 * @return the current folder, or null
	 * @throws MessagingException on a server error
	 */
	public Folder getFolder() throws MessagingException {
		return folder;
	}

	/**
	 * Makes a folder current, closing the previous one.
	 * @param f the folder
	 */
	public void setFolder(Folder f) {
		if ((folder != null) && (folder != f) && folder.isOpen()) {
			try {
				folder.close(true);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		folder = f;
	}

	/**
	 * Makes the account's root folder current.
	 */
	public void setDefaultFolder() {
		try {
			setFolder(store.getDefaultFolder());
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores a message flagged as draft in the account's drafts folder: the one the server marks
	 * \Drafts, else the one named "Drafts".
	 * @param subject the subject
	 * @param body the text
	 * @param account the sender
	 * @param to the recipients
	 * @param cc the copy recipients
	 * @param bcc the blind copy recipients
	 * @throws MessagingException when it cannot be stored
	 */
	public void saveDraft(String subject, String body, String account, String to, String cc, String bcc) throws MessagingException {
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(account));
		msg.setRecipients(Message.RecipientType.TO, to);
		msg.setRecipients(Message.RecipientType.CC, cc);
		msg.setRecipients(Message.RecipientType.BCC, bcc);
		msg.setSubject(subject);
		msg.setText(body);
		msg.setFlag(Flags.Flag.DRAFT, true);
		Folder drafts = null;
		for (Folder f : store.getDefaultFolder().list("*")) {
			if (Arrays.asList(((IMAPFolder) f).getAttributes()).contains("\\Drafts"))
				drafts = f;
			else if ((drafts == null) && f.getName().equalsIgnoreCase("Drafts"))
				drafts = f;
		}
		if (drafts == null)
			drafts = store.getFolder("Drafts");
		drafts.appendMessages(new Message[] { msg });
	}
}
