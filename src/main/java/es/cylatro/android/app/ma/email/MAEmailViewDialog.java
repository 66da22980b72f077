/*
 * Shows one received email read-only in an accessible dialog. The constructor starts a background
 * thread that builds an HTML page with a header table and the body, loads it into the web view on
 * the UI thread, then marks the message SEEN, with a progress dialog shown during the work.
 * Buttons and quick-menu options only store a BUTTON_* code in `button` and dismiss, so the caller
 * acts on the choice after reading getButton. Text taken from the message is HTML-encoded, and %
 * and # are escaped, because the page is handed to loadData as data.
 */
package es.cylatro.android.app.ma.email;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.StringUtils;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleWebView;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class MAEmailViewDialog extends AccessibleDialog {

	/**
	 * Codes stored in `button` to tell the caller which action closed the dialog; 0 means none
	 * has.
	 */
	public static final int BUTTON_REPLY = 1;
	public static final int BUTTON_REPLY_ALL = 2;
	public static final int BUTTON_PREVIOUS = 3;
	public static final int BUTTON_NEXT = 4;
	public static final int BUTTON_DELETE = 5;
	public static final int BUTTON_FORWARD = 6;
	
	private class ReplyButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			reply();
		}

	}

	private class ReplyAllButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			replyAll();
		}

	}

	private class PreviousMessageButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			previousMessage();
		}

	}

	private class NextMessageButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			nextMessage();
		}

	}

	private int button = 0;

	private Context context = null;

	Message currentMessage = null;

	/**
	 * The thread starts only after the layout is set, since it looks up the web view. It also
	 * casts getOwnerActivity to AccessibleListActivity, so the dialog needs an owner activity of
	 * that type.
	 */
	public MAEmailViewDialog( Context context, Message m) {
		super(context);
		this.context = context;	
		this.currentMessage = m;

		setContentView(R.layout.email_view);

		((Button) findViewById(R.id.email_view_reply_button))
				.setOnClickListener(new ReplyButtonListener());
		((Button) findViewById(R.id.email_view_reply_all_button))
				.setOnClickListener(new ReplyAllButtonListener());
		((Button) findViewById(R.id.email_view_previous_button))
				.setOnClickListener(new PreviousMessageButtonListener());
		((Button) findViewById(R.id.email_view_next_button))
				.setOnClickListener(new NextMessageButtonListener());
		
		messageComposer = new Thread(new MessageComposer(context, m));
		messageComposer.start();
	}

	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		
		quickMenu.addOption(MAEmailActivity.COMMAND_REPLY, context.getString(R.string.email_command_reply));
		quickMenu.addOption(MAEmailActivity.COMMAND_REPLY_ALL, context.getString(R.string.email_command_reply_all));
		quickMenu.addOption(MAEmailActivity.COMMAND_FORWARD, context.getString(R.string.email_command_forward));
		// The label is built as "mark as" + " " + "unread".
		quickMenu.addOption(MAEmailActivity.COMMAND_MARK_AS,
				context.getString(R.string.email_command_mark_as)
						+ " "
						+ context.getString(R.string.email_unread));
		quickMenu.addOption(MAEmailActivity.COMMAND_PREVIOUS_EMAIL, context.getString(R.string.email_command_previous));
		quickMenu.addOption(MAEmailActivity.COMMAND_NEXT_EMAIL, context.getString(R.string.email_command_next));
		quickMenu.addOption(MAEmailActivity.COMMAND_DELETE_EMAIL, context.getString(R.string.email_command_delete_email));

		
		super.onQuickMenuShow(quickMenu);
		
		return true;
	}

	@Override
	public void onQuickMenuOptionSelected(int id) {
		switch (id) {
		case MAEmailActivity.COMMAND_REPLY:
			reply();
			break;
		case MAEmailActivity.COMMAND_REPLY_ALL:
			replyAll();
			break;
		case MAEmailActivity.COMMAND_FORWARD:
			forward();
			break;
		case MAEmailActivity.COMMAND_MARK_AS:
			// Mark as unread: no action taken
			break;
		case MAEmailActivity.COMMAND_PREVIOUS_EMAIL:
			previousMessage();
			break;
		case MAEmailActivity.COMMAND_NEXT_EMAIL:
			nextMessage();
			break;
		case MAEmailActivity.COMMAND_DELETE_EMAIL:
			deleteMessage();
			break;

		default:
			super.onQuickMenuOptionSelected(id);
			break;
		}
		
	}

	@Override
	public void onQuickMenuDismissed() {
		
		
		
	}
	
	public int getButton() {
		return button;
	}

	public void setButton(int button) {
		this.button = button;
	}

	/**
	 * Each action method sets its code, then dismisses at once; none of them does the action
	 * itself.
	 */
	void reply() {
		button = BUTTON_REPLY;
		dismiss();
	}

	void replyAll() {
		button = BUTTON_REPLY_ALL;
		dismiss();
	}
	
	void forward() {
		button = BUTTON_FORWARD;
		dismiss();
	}

	void previousMessage() {
		button = BUTTON_PREVIOUS;
		dismiss();
	}

	void  deleteMessage() {
		button = BUTTON_DELETE;
		dismiss();
	}
	
	void nextMessage() {
		button = BUTTON_NEXT;
		dismiss();
	}
	
	/**
	 * The background thread started by the constructor.
	 */
	private Thread messageComposer = null;
	
	/** The text as HTML for the page's data, its % and # escaped as the data's URL needs; no text gives "". */
	private static String htmlText(String text) {
		return TextUtils.htmlEncode((text == null) ? "" : text).replace("%", "%25").replace("#", "%23");
	}
	
	/**
	 * Runs off the UI thread, so every view change and the progress dialog go through
	 * runOnUiThread.
	 */
	public final class MessageComposer implements Runnable  {
		
		private Context context = null;
		private Message m = null;

		MessageComposer(Context context, Message m){
			this.context = context;
			this.m = m;
		}
		
		@Override
		public void run() {
			
			((AccessibleListActivity) getOwnerActivity()).getSpeechClient().stop(10000);
			((AccessibleListActivity) getOwnerActivity()).getSpeechClient().speak(10000, context.getString(R.string.email_opening_message));
			getOwnerActivity().runOnUiThread(new MAEmailActivity.MAProgressDialog(
					context, MAEmailActivity.MAProgressDialog.SHOW,
					context.getString(R.string.email_opening_message) + ", "
							+ context.getString(R.string.email_please_wait)));
					
			String data = new String();
			
			data = "<HTML><HEAD></HEAD>";
			data += "<BODY>";
			
			try {
							
					// Written as %23 because the whole page is percent-decoded by loadData,
					// turning it into "#EEEEEE".
					data += "<table bgcolor=\"%23EEEEEE\">";
					data += "<tr>";
					data += "<td colspan=\"2\">";
					data += "<font face=\"verdana\" size=\"2\"><b>";
					data += this.context.getString(R.string.email_from)
							+ ": "
							+ htmlText(MAEmailUtils.getAddressListString(m
									.getFrom()));
					data += "</b></font>";
					data += "<br>";
					data += "</td>";
					data += "</tr>";
					data += "<tr>";
					data += "<td>";
					data += "<font face=\"verdana\" size=\"2\">";
					data += "<b>"
								+ this.context.getString(R.string.email_to)
									+ ": </b>";
					
					data += htmlText(MAEmailUtils.getAddressListString(m
							.getRecipients(Message.RecipientType.TO)));
					data += "</font>";
					data += "</td>";
					data += "<td>";
					data += "<font face=\"verdana\" size=\"2\">";
					// The received date shares the To row, in the second cell.
					data += StringUtils.getEventFriendlyString(this.context, m.getReceivedDate().getTime());
					data += "</font>";
					data += "</td>";
					data += "</tr>";
					data += "<tr>";
					data += "<td colspan=\"2\">";
					data += "<font face=\"verdana\" size=\"2\">";
					data += "<b>"
							+ this.context
									.getString(R.string.email_cc)
							+ ": </b>";
					data += htmlText(MAEmailUtils.getAddressListString(m
							.getRecipients(Message.RecipientType.CC)));
					data += "</font>";
					data += "</td>";
					data += "</tr>";
					data += "<tr>";
					data += "<td colspan=\"2\">";
					data += "<font face=\"verdana\" size=\"2\"><b>";
					data += this.context
							.getString(R.string.email_subject)
							+ ": "
							+ htmlText(m.getSubject());
					data += "</b></font>";
					data += "<br>";
					data += "</td>";
					data += "</tr>";
					data += "</table>";
					data += "<br>";

			      	try {
			      
			      		if (m.isMimeType("text/html")) //An HTML message is shown as an HTML part, with the same symbols fixed
			      			data += m.getContent().toString().replace("%", "%25").replace("#", "%23").replace("\\", "%5c").replace("?", "%3f");
			      		else
			      			data += extractMessageParts(m.getContent());
			    	
			      	} catch (IOException e) {
			    		e.printStackTrace();
			    	}

					data += "</BODY></HTML>";

					final String html = data; /// The WebView is used on the UI thread only.
					getOwnerActivity().runOnUiThread(new Runnable() { public void run() {
					AccessibleWebView webview = ((AccessibleWebView) findViewById(R.id.email_view_webview));
					webview.clearView();
					webview.loadData(html, "text/html; charset=UTF-8", null);
					webview.setSingleColumn(true);
					} });
					// Reached only when the header and body were built without a
					// MessagingException; the load itself is only posted and may not have run yet.
					m.setFlag(Flags.Flag.SEEN, true);
					
			} catch (MessagingException e) {
				e.printStackTrace();
			}

			// Runs after the catch, so the progress dialog is hidden even when a
			// MessagingException cut the page short.
			getOwnerActivity()
			.runOnUiThread(
					new MAEmailActivity.MAProgressDialog(
							context,
							MAEmailActivity.MAProgressDialog.HIDE, ""));
		}
		
		/**
		 * A String is HTML-encoded first and then has "\n" turned into "<br>", so the inserted
		 * tags are not escaped. In a MimeMultipart, text/html parts are escaped and appended,
		 * nested multiparts are appended as they come, and text/plain parts are gathered apart.
		 */
		public String extractMessageParts (Object o){
			
			String data = "";
			
			if(o instanceof String){
				
				//Ending with "\n" in message text
	            data = htmlText((String)o).replace("\n", "<br>");
	          
			}else if (o instanceof MimeMultipart){

				String sBodyPart = "";
				String sPlainText = "";
				MimeMultipart multiPart = (MimeMultipart) o;
				
				//Checking if there are HTML parts in the message; the plain text parts are shown when there are none
				try {
					for(int i = 0;i<multiPart.getCount();i++){
						BodyPart bodyPart = multiPart.getBodyPart(i);
						if(bodyPart.isMimeType("text/html")){
							sBodyPart = bodyPart.getContent().toString();
				
							//Fixing specific HTTP simbols.
				    		sBodyPart = sBodyPart.replace("%", "%25");
				    		sBodyPart = sBodyPart.replace("#", "%23");
				    		sBodyPart = sBodyPart.replace("\\", "%5c");
				    		sBodyPart = sBodyPart.replace("?", "%3f");
				    		
				    		data += sBodyPart;
						}else if(bodyPart.isMimeType("text/plain")){
							sPlainText += extractMessageParts(bodyPart.getContent());
						}else if(bodyPart.isMimeType("multipart/*")){
							data += extractMessageParts(bodyPart.getContent());			
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Plain text is used only when nothing else was found: a plain "Hi" beside an HTML
				// "<p>Hi</p>" gives only the HTML, while a plain "Hi" alone gives "Hi".
				if (data.length() == 0)
					data = sPlainText;
			}
			
			
			return data;
		}
	
	}
}
