/*
 * Runs the compose screen for one email in an accessible dialog, with To, CC, BCC, subject and
 * body fields. The contact buttons open a picker activity through the owner activity, and the
 * append methods add a picked address to what is already typed. Send, save-as-draft and discard
 * each record a BUTTON_* code in `button` and dismiss, so the caller learns from getButton which
 * action closed the dialog. Send and save-as-draft first copy the fields into the string fields
 * that the getters return. setMsgToEdit fills the fields from a javax.mail Message, using its
 * plain text parts or, when there are none, its HTML parts; setIsForward must come before it to
 * leave the recipients out.
 */
package es.cylatro.android.app.ma.email;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class MAEmailEditDialog extends AccessibleDialog {

	/**
	 * Codes stored in `button` to tell the caller which action closed the dialog; 0 means no
	 * action has closed it yet.
	 */
	public static final int BUTTON_SEND = 1;
	public static final int BUTTON_SAVE_AS_DRAFT = 2;
	public static final int BUTTON_DISCARD = 3;
	
	/**
	 * Request codes for startActivityForResult, so the owner activity can tell which field a
	 * picked contact belongs to.
	 */
	public static final int EMAIL_PICK_CONTACT_RECIPIENT = 1;
	public static final int EMAIL_PICK_CONTACT_CC = 2;
	public static final int EMAIL_PICK_CONTACT_BCC = 3;
	
	/**
	 * Starts the contacts picker by class name inside this app's package, with a "filter" extra of
	 * "email"; the result goes to the owner activity under EMAIL_PICK_CONTACT_RECIPIENT. The CC
	 * and BCC listeners below differ only in their request code.
	 */
	private class AddRecipientButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent contactIntent = new Intent();
			contactIntent.setClassName(owner.getPackageName(),"es.cylatro.android.app.ma.contacts.MAContactsPickerActivity"); //$NON-NLS-1$ //$NON-NLS-2$
			contactIntent.putExtra("filter", "email");  //$NON-NLS-1$//$NON-NLS-2$
			
			owner.startActivityForResult(contactIntent,EMAIL_PICK_CONTACT_RECIPIENT);
		}

	}
	
	
	private class AddCCButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent contactIntent = new Intent();
			contactIntent.setClassName(owner.getPackageName(),"es.cylatro.android.app.ma.contacts.MAContactsPickerActivity"); //$NON-NLS-1$ //$NON-NLS-2$
			contactIntent.putExtra("filter", "email");  //$NON-NLS-1$//$NON-NLS-2$

			owner.startActivityForResult(contactIntent, EMAIL_PICK_CONTACT_CC);

		}

	}
	
	private class AddBCCButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent contactIntent = new Intent();
			contactIntent.setClassName(owner.getPackageName(),"es.cylatro.android.app.ma.contacts.MAContactsPickerActivity"); //$NON-NLS-1$ //$NON-NLS-2$
			contactIntent.putExtra("filter", "email");  //$NON-NLS-1$//$NON-NLS-2$
			
			owner.startActivityForResult(contactIntent, EMAIL_PICK_CONTACT_BCC);

		}

	}
	
	private class SendButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Send();
		}

	}

	private class SaveAsDraftButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			SaveAsDraft();
		}

	}

	private class DiscardButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Discard();
		}

	}

	/**
	 * Which action closed the dialog, one of the BUTTON_* codes; set just before dismiss so it is
	 * in place when the caller reads it.
	 */
	private int button = 0;

	private Context context = null;

	/**
	 * Snapshot of the field texts, written by the setters, the append methods and
	 * backupDialogValues, not on each keystroke, so the getters show typed text only after send or
	 * save-as-draft.
	 */
	private String sTo = ""; //$NON-NLS-1$
	private String sCC = ""; //$NON-NLS-1$
	private String sBCC = ""; //$NON-NLS-1$
	private String sSubject = ""; //$NON-NLS-1$
	private String sBody = ""; //$NON-NLS-1$

	/**
	 * Read once by setMsgToEdit: when true, the recipients are not copied and the flag goes back
	 * to false, so it affects just the next message set.
	 */
	private Message msgToEdit = null;
	private boolean mIsForward = false;
	
	private AccessibleActivityUtil accessibleActivityUtil = null;
	/**
	 * Used to start the picker and, cast to MAEmailActivity, to reach the speech client. Read once
	 * in the constructor, so a later setOwnerActivity call does not change it.
	 */
	private Activity owner = null;

	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		EditText CC = (EditText) findViewById(R.id.email_edit_cc);
		int ccVisibility = CC.getVisibility();
		quickMenu.addOption(MAEmailActivity.COMMAND_ADD_CC_BCC, context
				.getString((ccVisibility == View.VISIBLE) ? R.string.email_command_remove_cc_bcc
						: R.string.email_command_add_cc_bcc));
		quickMenu.addOption(MAEmailActivity.COMMAND_SEND, context.getString(R.string.email_command_send));
		quickMenu.addOption(MAEmailActivity.COMMAND_SAVE_AS_DRAFT, context.getString(R.string.email_command_save_as_draft));
		quickMenu.addOption(MAEmailActivity.COMMAND_DISCARD, context.getString(R.string.email_command_discard));

		super.onQuickMenuShow(quickMenu);

		return true;
	}

	@Override
	public void onQuickMenuOptionSelected(int id) {
		switch (id) {
		case MAEmailActivity.COMMAND_ADD_CC_BCC:
			toggleVisibility();
			break;
		case MAEmailActivity.COMMAND_SEND:
			Send();
			break;
		case MAEmailActivity.COMMAND_SAVE_AS_DRAFT:
			SaveAsDraft();
			break;
		case MAEmailActivity.COMMAND_DISCARD:
			Discard();
			break;
		default:
			super.onQuickMenuOptionSelected(id);
			break;
		}

	}

	@Override
	public void onQuickMenuDismissed() {

	}

	public MAEmailEditDialog(Context context, AccessibleActivityUtil accessibleActivityUtil) {
		super(context);

		this.accessibleActivityUtil = accessibleActivityUtil;
		this.context = context;
		// The layout must be set before any findViewById call below, or the lookups find no views.
		setContentView(R.layout.email_edit);

		((Button) findViewById(R.id.email_edit_add_recipient_button))
				.setOnClickListener(new AddRecipientButtonListener());
		((Button) findViewById(R.id.email_edit_add_cc_button))
				.setOnClickListener(new AddCCButtonListener());
		((Button) findViewById(R.id.email_edit_add_bcc_button))
				.setOnClickListener(new AddBCCButtonListener());
		((Button) findViewById(R.id.email_edit_send_button))
				.setOnClickListener(new SendButtonListener());
		((Button) findViewById(R.id.email_edit_save_as_draft_button))
				.setOnClickListener(new SaveAsDraftButtonListener());
		((Button) findViewById(R.id.email_edit_discard_button))
				.setOnClickListener(new DiscardButtonListener());

		((AccessibleEditView) findViewById(R.id.email_edit_subject)).setMustJumpOnEnter(true);
		
		owner = this.getOwnerActivity();
	}

	/**
	 * The CC field's visibility stands for all four CC/BCC views; for example VISIBLE switches
	 * them to GONE and GONE switches them to VISIBLE.
	 */
	private void toggleVisibility() {

		EditText CC = (EditText) findViewById(R.id.email_edit_cc);

		int ccVisibility = CC.getVisibility();	

		changeCCBCCVisibilityTo(ccVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);

	}
	
	/**
	 * Does nothing when the CC field already has the requested visibility. Otherwise it switches
	 * both fields and both add buttons together, then relinks the D-pad focus chain: while they
	 * are shown, add-recipient leads to CC and subject leads back to add-BCC; while hidden,
	 * add-recipient and subject point straight at each other. Text in hidden fields stays, but
	 * backupDialogValues ignores it.
	 */
	private void changeCCBCCVisibilityTo(int newVisibility) {

		EditText CC = (EditText) findViewById(R.id.email_edit_cc);
		Button addCC = (Button) findViewById(R.id.email_edit_add_cc_button);

		EditText BCC = (EditText) findViewById(R.id.email_edit_bcc);
		Button addBCC = (Button) findViewById(R.id.email_edit_add_bcc_button);

		int ccVisibility = CC.getVisibility();

		if (newVisibility != ccVisibility) {

			CC.setVisibility(newVisibility);
			addCC.setVisibility(newVisibility);
			BCC.setVisibility(newVisibility);
			addBCC.setVisibility(newVisibility);
			
			Button addTo = (Button) findViewById(R.id.email_edit_add_recipient_button);
			EditText subject = (EditText) findViewById(R.id.email_edit_subject);
			
			if (newVisibility == View.VISIBLE) {
				addTo.setNextFocusDownId(CC.getId());
				addTo.setNextFocusRightId(CC.getId());
				subject.setNextFocusUpId(addBCC.getId());
				subject.setNextFocusLeftId(addBCC.getId());
			} else {
				addTo.setNextFocusDownId(subject.getId());
				addTo.setNextFocusRightId(subject.getId());
				subject.setNextFocusUpId(addTo.getId());
				subject.setNextFocusLeftId(addTo.getId());
			}
		}
	}
	
	public int getButton() {
		return button;
	}

	public void setButton(int button) {
		this.button = button;
	}

	public void setTo(String sTo) {
		this.sTo = sTo;
		((EditText) findViewById(R.id.email_edit_to)).setText(sTo);
	}

	/**
	 * Reads the field first so typed edits are kept, then joins with "," and no space, unlike
	 * appendCC and appendBCC, which use ", ". For example "a@x" plus "b@y" gives "a@x,b@y"; an
	 * empty field gives just "b@y".
	 */
	public void appendTo(String sTo) {

		this.sTo = ((EditText) findViewById(R.id.email_edit_to)).getText().toString();

		if (this.sTo.length() > 0)
			this.sTo += ",";
		this.sTo += sTo;
		((EditText) findViewById(R.id.email_edit_to)).setText(this.sTo);
	}

	public String getTo() {
		return sTo;
	}

	public void setCC(String sCC) {
		this.sCC = sCC;
		((EditText) findViewById(R.id.email_edit_cc)).setText(sCC);
	}

	/**
	 * With "a@x" already in the field, appending "b@y" gives "a@x, b@y".
	 */
	public void appendCC(String sCC) {

		this.sCC = ((EditText) findViewById(R.id.email_edit_cc)).getText().toString();

		if (this.sCC.length() > 0)
			this.sCC += ", ";
		this.sCC += sCC;
		((EditText) findViewById(R.id.email_edit_cc)).setText(this.sCC);
	}

	public String getCC() {
		return sCC;
	}

	public void setBCC(String sBCC) {
		this.sBCC = sBCC;
		((EditText) findViewById(R.id.email_edit_bcc)).setText(sBCC);
	}

	public void appendBCC(String sBCC) {
		this.sBCC = ((EditText) findViewById(R.id.email_edit_bcc)).getText().toString();

		if (this.sBCC.length() > 0)
			this.sBCC += ", ";
		this.sBCC += sBCC;
		((EditText) findViewById(R.id.email_edit_bcc)).setText(this.sBCC);
	}

	public String getBCC() {
		return sBCC;
	}

	public void setSubject(String sSubject) {
		this.sSubject = sSubject;
		EditText subjectText = ((EditText) findViewById(R.id.email_edit_subject));
		subjectText.setText(sSubject);
	}

	public String getSubject() {
		return sSubject;
	}

	public void setBody(String sBody) {
		this.sBody = sBody;
		((EditText) findViewById(R.id.email_edit_body)).setText(sBody);
	}

	public String getBody() {
		return sBody;
	}

	/**
	 * When the CC row is hidden, CC and BCC are blanked even if their fields still hold text, so
	 * hidden addresses are not handed to the caller.
	 */
	private void backupDialogValues() {
		sTo = ((EditText) findViewById(R.id.email_edit_to)).getText().toString();
		
		int ccVisibility = ((EditText) findViewById(R.id.email_edit_cc)).getVisibility();
		
		if (ccVisibility == View.VISIBLE) {
			sCC = ((EditText) findViewById(R.id.email_edit_cc)).getText().toString();
			sBCC = ((EditText) findViewById(R.id.email_edit_bcc)).getText().toString();
		} else {
			sCC = ""; //$NON-NLS-1$
			sBCC = ""; //$NON-NLS-1$
		}
		sSubject = ((EditText) findViewById(R.id.email_edit_subject)).getText().toString();
		sBody = ((EditText) findViewById(R.id.email_edit_body)).getText().toString();
	}

	/**
	 * Returns a String content as it is. For a MimeMultipart it joins every text/plain part in
	 * order, descending into nested multiparts, and skips other types, so a text/plain plus
	 * text/html alternative gives only the plain text. Any other object gives "". On an exception
	 * the text gathered so far is returned.
	 */
	private String extractBodyText(Object content){
		
		String bodyText = ""; //$NON-NLS-1$

		if (content instanceof String)
			return (String) content;
		

		if (content instanceof MimeMultipart) {
			MimeMultipart multi = (MimeMultipart) content;
			
			try {

				for (int i = 0; i < multi.getCount(); i++) {
					
					BodyPart part = multi.getBodyPart(i);

					// Content-Type is text/plain
					if (part.isMimeType("text/plain")) {  //$NON-NLS-1$
						bodyText += part.getContent().toString();
					} else if (part.isMimeType("multipart/*")) { //$NON-NLS-1$
						bodyText += extractBodyText(part.getContent());
					}
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

		return bodyText;
		
	}

	/**
	 * Sets only the To field, not sTo; exceptions are printed and otherwise ignored.
	 */
	public void setMsgWithExtras(String to) {
		
		try {
			((EditText) findViewById(R.id.email_edit_to)).setText(to);

		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A null message is stored and the fields are left as they are. Otherwise, when not
	 * forwarding, To is filled, and the CC/BCC row is shown and filled only if either list is
	 * non-empty. An exception at any step stops the filling at that point, leaving the remaining
	 * fields as they were.
	 */
	public void setMsgToEdit(Message msgToEdit) {

		this.msgToEdit = msgToEdit;

		if (msgToEdit != null) {
			try {

				String toEmails = MAEmailUtils.getAddressListString(this.msgToEdit
						.getRecipients(Message.RecipientType.TO));
				String ccEmails = MAEmailUtils.getAddressListString(this.msgToEdit
						.getRecipients(Message.RecipientType.CC));
				String bccEmails = MAEmailUtils.getAddressListString(this.msgToEdit
						.getRecipients(Message.RecipientType.BCC));

				if (mIsForward == false) {
					((EditText) findViewById(R.id.email_edit_to)).setText(toEmails);

					if (!TextUtils.isEmpty(ccEmails) || !TextUtils.isEmpty(bccEmails)) {
						changeCCBCCVisibilityTo(View.VISIBLE);
						((EditText) findViewById(R.id.email_edit_cc)).setText(ccEmails);
						((EditText) findViewById(R.id.email_edit_bcc)).setText(bccEmails);
					}
				} else 
					mIsForward = false;
				
				((EditText) findViewById(R.id.email_edit_subject)).setText(this.msgToEdit
						.getSubject());
				
				String data = new String();
			
				try {
					// The editor takes the plain text; a message with no plain text part gives its HTML parts.
					Object content = this.msgToEdit.getContent();
					data += extractBodyText(content);
					// Falls back to the HTML parts only when no plain text was found, for example
					// when a multipart holds just text/html.
					if (data.length() == 0)
						data += extractMessageParts(content);
					
				} catch (IOException e) {
					e.printStackTrace();
				}

				((EditText) findViewById(R.id.email_edit_body)).setText(data);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A String gets each "\n" turned into "<br>". For a MimeMultipart each text/html part is
	 * appended with %, #, \ and ? percent-escaped, nested multiparts are searched the same way,
	 * and other parts are skipped. Any other object gives "".
	 */
	public String extractMessageParts (Object o){
		
		String data = "";
		
		if(o instanceof String){
			
			//Ending with "\n" in message text
            data = (((String)o)).replace("\n", "<br>");
          
		}else if (o instanceof MimeMultipart){

			String sBodyPart = "";
			MimeMultipart multiPart = (MimeMultipart) o;
			
			//Checking if there are HTML parts in the message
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
					}else if(bodyPart.isMimeType("multipart/*")){
						data += extractMessageParts(bodyPart.getContent());			
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		return data;
	}

	public Message getMsgToEdit() {
		return msgToEdit;
	}

	/**
	 * The fields are copied before `button` is set and dismiss is called, so they are in place for
	 * any dismiss listener.
	 */
	private void Send() {
		// The screen says "Message sent" once the server has taken it.
		backupDialogValues();

		button = BUTTON_SEND;

		dismiss();
	}

	/**
	 * The spoken confirmation goes through the owner cast to MAEmailActivity, so the owner must be
	 * of that type.
	 */
	private void SaveAsDraft() {
		((MAEmailActivity)owner).getSpeechClient().speak(10000, context.getString(R.string.email_saved_as_draft));
		
		backupDialogValues();

		button = BUTTON_SAVE_AS_DRAFT;

		dismiss();
	}

	/**
	 * Asks for confirmation only when a field holds text. "Yes" speaks, sets BUTTON_DISCARD and
	 * dismisses; "no" does nothing, so the dialog stays open. The fields are not copied, so the
	 * getters keep their earlier values.
	 */
	private void Discard() {

		if (hasContent()) {
			accessibleActivityUtil.messageBox(0, "", context.getString(R.string.email_are_you_sure_to_discard),
					context.getString(android.R.string.yes), context.getString(android.R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((MAEmailActivity)owner).getSpeechClient().speak(10000, context.getString(R.string.email_discarded));
							
							button = BUTTON_DISCARD;

							dismiss();
						}

					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}

					}, true);
		} else {
			((MAEmailActivity)owner).getSpeechClient().speak(10000, context.getString(R.string.email_discarded));
			
			button = BUTTON_DISCARD;

			dismiss();
		}

	}

	/**
	 * Checks all five fields, including CC and BCC while they are hidden.
	 */
	private boolean hasContent() {

		return ((EditText) findViewById(R.id.email_edit_to)).getText().length() != 0
				|| ((EditText) findViewById(R.id.email_edit_cc)).getText().length() != 0
				|| ((EditText) findViewById(R.id.email_edit_bcc)).getText().length() != 0
				|| ((EditText) findViewById(R.id.email_edit_subject)).getText().length() != 0
				|| ((EditText) findViewById(R.id.email_edit_body)).getText().length() != 0;
	}

	/**
	 * Back goes through the same confirmation as the discard button.
	 */
	@Override
	public void onBackPressed() {
		Discard();
	}

	/**
	 * Must be called before setMsgToEdit to take effect; setMsgToEdit clears it again.
	 */
	public void setIsForward(boolean isForward) {
		mIsForward = isForward;
	}
	
}
