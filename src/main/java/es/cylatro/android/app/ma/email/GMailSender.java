package es.cylatro.android.app.ma.email;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail through the Gmail account's SMTP server, logging in with the account. The server is
 * the provider's (SMTP over SSL at smtp.gmail.com) unless JavaMail's own "mail.*" system
 * properties name another protocol, host or port.
 */
public class GMailSender {
	private final String account;
	private final String password;

	/**
	 * @param account the account that logs in
	 * @param password its password
	 */
	public GMailSender(String account, String password) {
		this.account = account;
		this.password = password;
	}

	/**
	 * Sends a plain text message.
	 * @param subject the subject
	 * @param body the text
	 * @param sender the From address
	 * @param to the recipients, comma-separated
	 * @param cc the copy recipients, may be empty
	 * @param bcc the blind copy recipients, may be empty
	 * @throws Exception when it cannot be sent
	 */
	public void sendMail(String subject, String body, String sender, String to, String cc, String bcc) throws Exception {
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtps");
		props.setProperty("mail.smtps.host", "smtp.gmail.com");
		props.setProperty("mail.smtps.auth", "true");
		props.setProperty("mail.smtp.auth", "true");
		props.putAll(System.getProperties());
		Session session = Session.getInstance(props);
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(sender));
		msg.setRecipients(Message.RecipientType.TO, to);
		msg.setRecipients(Message.RecipientType.CC, cc);
		msg.setRecipients(Message.RecipientType.BCC, bcc);
		msg.setSubject(subject);
		msg.setText(body);
		Transport transport = session.getTransport();
		transport.connect(account, password);
		try {
			transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
