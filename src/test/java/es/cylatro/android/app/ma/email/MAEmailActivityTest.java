/*
 * Runs the e-mail screen against a GreenMail IMAP and SMTP server that is started fresh for each
 * test and stopped after it. setUp points JavaMail's properties at the server's ports and stores
 * the matching account name and password in the shared preferences the screen reads. Tests put
 * messages straight into mailboxes, open the screen through AppStart, and drive rows, quick menus
 * and dialog buttons. Mail work finishes off the main thread, so every check polls with waitFor,
 * idling the main looper. Results are read back from the server's stores and from the text spoken
 * by TTS.
 */
package es.cylatro.android.app.ma.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import es.cylatro.android.start.AppStart;
import es.cylatro.android.app.ma.MAMainActivity;
import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceActivity;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;

/**
 * The e-mail screen as the launcher opens it, against a local IMAP and SMTP server reached
 * through JavaMail's "mail.*" system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class MAEmailActivityTest {
	/**
	 * The test account, used as login, password user name, recipient of delivered mail and the
	 * From of sent mail.
	 */
	private static final String ME = "me@localhost";
	private GreenMail mail;
	private GreenMailUser user;

	@Before
	public void setUp() throws Exception {
		// Dynamic ports keep each test's server off fixed ports, so the port properties are set
		// again in every setUp.
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
		mail.start();
		// Login and address are the same string, and the password must match the one stored in the
		// preferences below.
		user = mail.setUser(ME, ME, "secret");
		System.setProperty("mail.store.protocol", "imap");
		System.setProperty("mail.imap.host", "127.0.0.1");
		// The port is set as a string because system properties hold strings; a later test
		// overrides the SMTP port to reach a closed port.
		System.setProperty("mail.imap.port", "" + mail.getImap().getPort());
		System.setProperty("mail.transport.protocol", "smtp");
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "" + mail.getSmtp().getPort());
		// These preferences must match setUser for the login to work; tests change the password to
		// get the error row.
		prefs("emailprefs_gmail_account_name", ME);
		prefs("emailprefs_gmail_account_password", "secret");
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	private static void prefs(String key, String value) {
		// Uses commit rather than apply, so the value is written before the screen is opened and
		// reads it.
		AccessiblePreferenceUtil.getCommonSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	/** Opens a screen, reports TTS ready and accepts the agreement. */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return AppStart.startScreen(cls, intent);
	}

	/** Opens the e-mail screen and waits for its first row. */
	private MAEmailActivity start(Intent intent) throws Exception {
		MAEmailActivity a = open(MAEmailActivity.class, intent);
		// Waits for at least one row, because the list fills only after a connection attempt; a
		// failed login still yields the single error row, so this returns either way.
		waitFor(() -> rows(a).size() > 0);
		return a;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 300 tries with 50 ms sleeps, about 15 seconds. The looper is idled before each
		// check so that updates posted by mail threads land first; a timeout throws an
		// AssertionError.
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Each row as drawn: first and second line, "*" in front when bold (unread). */
	private static List<String> rows(MAEmailActivity a) {
		ListView list = a.getListView();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as the recycled view makes the adapter build a fresh row each time, so
			// the returned text and typeface are current.
			View v = list.getAdapter().getView(i, null, list);
			TextView t1 = v.findViewById(R.id.email_text1);
			// Boldness is tested by identity with DEFAULT_BOLD; an unread folder row reads, for
			// example, "*INBOX|(1 unread / 2 messages)".
			out.add((t1.getTypeface() == Typeface.DEFAULT_BOLD ? "*" : "") + t1.getText() + "|" + ((TextView) v.findViewById(R.id.email_text2)).getText());
		}
		return out;
	}

	/** Chooses an option of the quick menu of a window, as the menu key and a click do. */
	private static void menu(Window w, String label) {
		// A menu key down and up opens the AccessibleOptionsMenu, which then must be the latest
		// dialog for the cast to hold.
		w.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		w.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ListView l = ((AccessibleOptionsMenu) ShadowDialog.getLatestDialog()).getListView();
		// Entries are matched by equality with the label; if none matches, an AssertionError names
		// the missing option.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (label.equals(l.getAdapter().getItem(i))) {
				l.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no option " + label);
	}

	/** The user comes back to the screen, as from the settings. */
	private static void comeBack(Activity a) {
		// Pausing and then resuming the activity plays out a return to the screen, which tests use
		// to make it connect again with changed preferences.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
	}

	/** Selects a row and opens it. */
	private static void open(MAEmailActivity a, int row) {
		// The row is selected as well as clicked, so that options chosen afterwards from the quick
		// menu find this row selected.
		a.getListView().setSelection(row);
		a.getListView().performItemClick(null, row, row);
		ShadowLooper.idleMainLooper();
	}

	/** The last shown dialog of a class that is still showing, or null. */
	private static Dialog shown(Class<?> cls) {
		// Keeps dialogs of the class that are still showing, and the reduce keeps the last one,
		// the most recently shown.
		return ShadowDialog.getShownDialogs().stream().filter(x -> cls.isInstance(x) && x.isShowing()).reduce((x, y) -> y).orElse(null);
	}

	/** The HTML the view dialog shows once its message is loaded. */
	private static String viewed() throws Exception {
		// Waits until a view dialog is showing and its WebView has loaded data, then returns that
		// data string.
		waitFor(() -> shown(MAEmailViewDialog.class) != null
				&& shadowOf((WebView) shown(MAEmailViewDialog.class).findViewById(R.id.email_view_webview)).getLastLoadData() != null);
		return shadowOf((WebView) shown(MAEmailViewDialog.class).findViewById(R.id.email_view_webview)).getLastLoadData().data;
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static void type(Dialog d, int id, String s) {
		((TextView) d.findViewById(id)).setText(s);
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void deliver(String from, String subject, String body) throws Exception {
		// Builds the message locally and delivers it straight into the account's mailbox, so no
		// SMTP round trip is involved. The fixed Cc is what the header check and reply-all depend
		// on.
		MimeMessage m = new MimeMessage(GreenMailUtil.getSession(ServerSetupTest.SMTP));
		m.setFrom(from);
		m.setRecipients(Message.RecipientType.TO, ME);
		m.setRecipients(Message.RecipientType.CC, "carol@localhost");
		m.setSubject(subject);
		m.setText(body);
		user.deliver(m);
	}

	private List<StoredMessage> stored(String folder) {
		return stored(folder, user);
	}

	private List<StoredMessage> stored(String folder, GreenMailUser u) {
		try {
			// A null folder name means the account's inbox; any other name is looked up as a
			// folder.
			MailFolder f = (folder == null) ? mail.getManagers().getImapHostManager().getInbox(u) : mail.getManagers().getImapHostManager().getFolder(u, folder);
			return f.getMessages();
		} catch (Exception e) {
			// Checked exceptions are wrapped so that this can be called inside waitFor's lambdas.
			throw new RuntimeException(e);
		}
	}

	/** The messages in the inbox of an address, none when it never got mail. */
	private List<MimeMessage> received(String address) {
		GreenMailUser u = mail.getManagers().getUserManager().getUserByEmail(address);
		List<MimeMessage> out = new ArrayList<>();
		if (u != null)
			stored(null, u).forEach(m -> out.add(m.getMimeMessage()));
		return out;
	}

	private String spoken() {
		// Joins everything the latest TTS instance has spoken, with "|" between utterances, so
		// checks can look for a phrase anywhere in it.
		return String.join("|", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}

	@Test
	public void job1_listsFoldersWithUnreadAndTotalCountsAndAWrongPasswordGivesTheErrorRow() throws Exception {
		// A second folder makes the list two rows; start returns after the first row, so the test
		// waits for both.
		mail.getManagers().getImapHostManager().createMailbox(user, "Drafts");
		deliver("ann@localhost", "one", "1");
		deliver("bob@localhost", "two", "2");
		// One of the two messages is marked seen, giving 1 unread of 2, so the inbox row is drawn
		// bold.
		stored("INBOX").get(0).setFlag(Flags.Flag.SEEN, true);
		MAMainActivity grid = open(MAMainActivity.class, new Intent());
		// Picks the grid icon labelled "E-mail" and opens the intent the grid started, as a launch
		// from the launcher would.
		grid.selectItem(Arrays.asList(grid.getIconNames()).indexOf("E-mail"));
		MAEmailActivity a = start(shadowOf(grid).getNextStartedActivity());
		waitFor(() -> rows(a).size() == 2);
		assertEquals(List.of("*INBOX|(1 unread / 2 messages)", "Drafts|(0 unread / 0 messages)"), rows(a));

		prefs("emailprefs_gmail_account_password", "wrong");
		MAEmailActivity b = start(new Intent());
		// With a wrong password, the only row is the connection error and its hint.
		assertEquals(List.of("Could not connect to the mail server|Check your account settings"), rows(b));
	}

	@Test
	public void job2_opensAFolderNewestFirstGetsMoreAndBackReturnsToTheFolders() throws Exception {
		// A group size of 2 shows the newest two messages followed by a "Get more messages" row.
		prefs("emailprefs_message_group_size", "2");
		deliver("ann@localhost", "first", "1");
		deliver("bob@localhost", "second", "2");
		deliver("dan@localhost", "third", "3");
		// The middle message is marked seen, so only its row is drawn without bold.
		stored("INBOX").get(1).setFlag(Flags.Flag.SEEN, true);
		MAEmailActivity a = start(new Intent());
		List<String> folders = rows(a);
		open(a, 0);
		waitFor(() -> rows(a).size() == 3);
		assertEquals(List.of("*dan@localhost|third", "bob@localhost|second", "Get more messages|"), rows(a));
		View row = a.getListView().getAdapter().getView(0, null, a.getListView());
		// Each message row also fills a third line of text.
		assertFalse(((TextView) row.findViewById(R.id.email_text3)).getText().toString().isEmpty());
		// Clicking the "Get more" row at index 2 replaces it with the next older message, which
		// leaves no further row to fetch.
		open(a, 2);
		waitFor(() -> rows(a).equals(List.of("*dan@localhost|third", "bob@localhost|second", "*ann@localhost|first")));
		a.onBackPressed();
		// Back inside a folder returns to the folder list and redraws the same rows as before.
		waitFor(() -> rows(a).equals(folders));
		// At the top Back goes to the platform, which leaves the screen: the list is not reloaded.
		a.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(folders, rows(a));
	}

	@Test
	public void job3_viewsAMessageMovesBetweenMessagesAndChangesFlagsOnTheServer() throws Exception {
		deliver("ann@localhost", "first", "body one");
		deliver("bob@localhost", "second", "line 1\nline 2");
		deliver("dan@localhost", "third", "body three");
		MAEmailActivity a = start(new Intent());
		open(a, 0);
		waitFor(() -> rows(a).size() == 3);
		// Newest first, so row 1 is the middle message, whose two-line body checks that newlines
		// become <br>.
		open(a, 1);
		String html = viewed();
		// Header labels are bold in the HTML, hence the "</b>" before the To and Cc values.
		for (String s : new String[] { "From: bob@localhost", "To: </b>me@localhost", "Cc: </b>carol@localhost", "Subject: second", "line 1<br>line 2" })
			assertTrue(html, html.contains(s));
		// Next moves to the older message and previous comes back; the list order decides which
		// message is next.
		click(shown(MAEmailViewDialog.class), R.id.email_view_next_button);
		assertTrue(viewed().contains("Subject: first"));
		click(shown(MAEmailViewDialog.class), R.id.email_view_previous_button);
		assertTrue(viewed().contains("Subject: second"));
		// Viewing a message sets SEEN on the server.
		waitFor(() -> stored("INBOX").get(1).isSet(Flags.Flag.SEEN));
		shown(MAEmailViewDialog.class).cancel();
		ShadowLooper.idleMainLooper();

		// Mark as unread acts on the selected row 1, clears SEEN on the server and turns that row
		// bold again.
		menu(a.getWindow(), "Mark as unread");
		waitFor(() -> !stored("INBOX").get(1).isSet(Flags.Flag.SEEN));
		assertEquals("*bob@localhost|second", rows(a).get(1));
		// Delete sets the DELETED flag on the server and removes the row from the list.
		menu(a.getWindow(), "Delete e-mail");
		waitFor(() -> stored("INBOX").get(1).isSet(Flags.Flag.DELETED));
		assertEquals(List.of("*dan@localhost|third", "ann@localhost|first"), rows(a));
	}

	@Test
	public void job4_newMessageWithTypedAndPickedRecipientsIsSentOverSmtp() throws Exception {
		MAEmailActivity a = start(new Intent());
		menu(a.getWindow(), "New e-mail");
		Dialog d = shown(MAEmailEditDialog.class);
		type(d, R.id.email_edit_to, "bob@localhost");
		// The add-recipient button starts the contacts picker for a result, with the "email"
		// filter, and the address returned is appended after the typed one.
		click(d, R.id.email_edit_add_recipient_button);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("es.cylatro.android.app.ma.contacts.MAContactsPickerActivity", pick.getComponent().getClassName());
		assertEquals("email", pick.getStringExtra("filter"));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("email_address", "zoe@localhost"));
		// The Cc and Bcc fields are shown only after this menu option.
		menu(d.getWindow(), "Add Cc and Bcc");
		type(d, R.id.email_edit_cc, "carol@localhost");
		click(d, R.id.email_edit_add_bcc_button);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("email_address", "dave@localhost"));
		type(d, R.id.email_edit_subject, "plans");
		type(d, R.id.email_edit_body, "see you");
		click(d, R.id.email_edit_send_button);
		for (String to : new String[] { "bob@localhost", "zoe@localhost", "carol@localhost", "dave@localhost" })
			waitFor(() -> received(to).size() == 1);
		MimeMessage m = received("dave@localhost").get(0);
		assertEquals("plans", m.getSubject());
		assertEquals("see you", GreenMailUtil.getBody(m));
		assertEquals(ME, m.getHeader("From", ","));
		// Several To addresses are joined with ", " in the order they were added.
		assertEquals("bob@localhost, zoe@localhost", m.getHeader("To", ","));
		assertEquals("carol@localhost", m.getHeader("Cc", ","));
		assertNull(m.getHeader("Bcc"));
		waitFor(() -> spoken().contains("Message sent"));
	}

	@Test
	public void job5_replyReplyAllAndForwardPrefillFromTheMessageShownAndSend() throws Exception {
		deliver("ann@localhost", "first", "one");
		deliver("bob@localhost", "hello", "hi");
		MAEmailActivity a = start(new Intent());
		open(a, 0);
		waitFor(() -> rows(a).size() == 2);
		// Row 0 is the newest message; next moves to the older one, and reply takes its sender as
		// To and prefixes "Re: " to the subject.
		open(a, 0);
		viewed();
		click(shown(MAEmailViewDialog.class), R.id.email_view_next_button);
		assertTrue(viewed().contains("Subject: first"));
		click(shown(MAEmailViewDialog.class), R.id.email_view_reply_button);
		Dialog d = shown(MAEmailEditDialog.class);
		assertEquals("ann@localhost", text(d, R.id.email_edit_to));
		assertEquals("Re: first", text(d, R.id.email_edit_subject));
		click(d, R.id.email_edit_send_button);
		waitFor(() -> received("ann@localhost").size() == 1);

		open(a, 0);
		viewed();
		// Forward leaves To empty and copies the subject unchanged and the body into the draft.
		menu(shown(MAEmailViewDialog.class).getWindow(), "Forward");
		d = shown(MAEmailEditDialog.class);
		assertEquals("", text(d, R.id.email_edit_to));
		assertEquals("hello", text(d, R.id.email_edit_subject));
		assertEquals("hi", text(d, R.id.email_edit_body));
		type(d, R.id.email_edit_to, "erin@localhost");
		click(d, R.id.email_edit_send_button);
		waitFor(() -> received("erin@localhost").size() == 1);

		open(a, 0);
		viewed();
		// Reply all puts the sender and the other To addresses in To, separated by ", ", copies
		// the Cc, and sends with a "Re: " subject.
		click(shown(MAEmailViewDialog.class), R.id.email_view_reply_all_button);
		d = shown(MAEmailEditDialog.class);
		assertEquals("bob@localhost, me@localhost", text(d, R.id.email_edit_to));
		assertEquals("carol@localhost", text(d, R.id.email_edit_cc));
		click(d, R.id.email_edit_send_button);
		waitFor(() -> received("carol@localhost").size() == 1 && received("bob@localhost").size() == 1);
		assertEquals("Re: hello", received("carol@localhost").get(0).getSubject());
	}

	@Test
	public void job6_savesADraftInDraftsEditsItAndAsksBeforeDiscarding() throws Exception {
		// A Drafts folder must exist for drafts to be saved, and it adds a second folder row.
		mail.getManagers().getImapHostManager().createMailbox(user, "Drafts");
		MAEmailActivity a = start(new Intent());
		waitFor(() -> rows(a).size() == 2);
		menu(a.getWindow(), "New e-mail");
		Dialog d = shown(MAEmailEditDialog.class);
		type(d, R.id.email_edit_to, "bob@localhost");
		type(d, R.id.email_edit_subject, "plan");
		type(d, R.id.email_edit_body, "draft body");
		click(d, R.id.email_edit_save_as_draft_button);
		// Saving a draft appends it to Drafts with the DRAFT flag set.
		waitFor(() -> stored("Drafts").size() == 1);
		assertTrue(stored("Drafts").get(0).isSet(Flags.Flag.DRAFT));

		open(a, 1);
		waitFor(() -> rows(a).size() == 1);
		// Opening a draft brings up the edit dialog filled from it, instead of the view dialog.
		open(a, 0);
		d = shown(MAEmailEditDialog.class);
		assertEquals("bob@localhost", text(d, R.id.email_edit_to));
		assertEquals("plan", text(d, R.id.email_edit_subject));
		assertEquals("draft body", text(d, R.id.email_edit_body));
		type(d, R.id.email_edit_subject, "plan 2");
		// Saving the edited draft appends a new message and flags the old one DELETED, so Drafts
		// holds two.
		click(d, R.id.email_edit_save_as_draft_button);
		waitFor(() -> stored("Drafts").size() == 2);
		assertTrue(stored("Drafts").get(0).isSet(Flags.Flag.DELETED));
		assertEquals("plan 2", stored("Drafts").get(1).getMimeMessage().getSubject());

		menu(a.getWindow(), "New e-mail");
		d = shown(MAEmailEditDialog.class);
		type(d, R.id.email_edit_subject, "never mind");
		click(d, R.id.email_edit_discard_button);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to discard this message?", shadowOf(ask).getMessage().toString());
		// The negative answer to the discard question keeps the edit dialog open; the positive one
		// closes it, speaks a notice and saves nothing.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(d.isShowing());
		click(d, R.id.email_edit_discard_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		assertTrue(spoken().contains("Message discarded"));
		assertEquals(2, stored("Drafts").size());
	}

	@Test
	public void job3_viewShowsPlainTextAsTextWithItsHashAndPercentSignsAndTheTextBesideAnAttachment() throws Exception {
		// A plain-text body holding markup characters, and a subject with '#' and '%', test that
		// the text is escaped and survives the page encoding.
		deliver("ann@localhost", "Item #2 at 50%", "<b>bold</b> & more");
		deliverWithAttachment("bob@localhost", "plan", "see the plan");
		MimeMessage m = new MimeMessage(GreenMailUtil.getSession(ServerSetupTest.SMTP));
		m.setFrom("dan@localhost");
		m.setRecipients(Message.RecipientType.TO, ME);
		m.setSubject("news");
		m.setContent("<p>Up <b>50%</b> #1</p>", "text/html; charset=UTF-8");
		user.deliver(m);
		MAEmailActivity a = start(new Intent());
		open(a, 0);
		waitFor(() -> rows(a).size() == 3);
		open(a, 0);
		// The newest message is HTML and is shown as its own markup; page() strips what follows
		// '#' and decodes the '%' escapes of the loaded data.
		String page = page(viewed());
		assertTrue(page, page.contains("<p>Up <b>50%</b> #1</p>"));
		click(shown(MAEmailViewDialog.class), R.id.email_view_next_button);
		viewed();
		click(shown(MAEmailViewDialog.class), R.id.email_view_next_button);
		page = page(viewed());
		assertTrue(page, page.contains("Subject: Item #2 at 50%"));
		// Plain text is HTML-escaped, so its tags show as text.
		assertTrue(page, page.contains("&lt;b&gt;bold&lt;/b&gt; &amp; more"));
		// Previous from the oldest message goes back to the one with the attachment, whose text
		// part is shown.
		click(shown(MAEmailViewDialog.class), R.id.email_view_previous_button);
		page = page(viewed());
		assertTrue(page, page.contains("Subject: plan") && page.contains("see the plan"));
	}

	@Test
	public void job5_forwardKeepsTheLinesOfAPlainTextAndTheTextBesideAnAttachment() throws Exception {
		deliver("ann@localhost", "lines", "line 1\nline 2");
		deliverWithAttachment("bob@localhost", "plan", "see the plan");
		MAEmailActivity a = start(new Intent());
		open(a, 0);
		waitFor(() -> rows(a).size() == 2);
		open(a, 0);
		viewed();
		menu(shown(MAEmailViewDialog.class).getWindow(), "Forward");
		// Forwarding the newest message, the one with the attachment, takes only the text part as
		// the body.
		assertEquals("see the plan", text(shown(MAEmailEditDialog.class), R.id.email_edit_body));
		shown(MAEmailEditDialog.class).cancel();
		ShadowLooper.idleMainLooper();
		open(a, 1);
		viewed();
		menu(shown(MAEmailViewDialog.class).getWindow(), "Forward");
		// A plain-text body keeps its newline when forwarded.
		assertEquals("line 1\nline 2", text(shown(MAEmailEditDialog.class), R.id.email_edit_body));
	}

	@Test
	public void job4_ccAndBccRemovedBeforeSendingAreNotSent() throws Exception {
		MAEmailActivity a = start(new Intent());
		menu(a.getWindow(), "New e-mail");
		Dialog d = shown(MAEmailEditDialog.class);
		type(d, R.id.email_edit_to, "bob@localhost");
		menu(d.getWindow(), "Add Cc and Bcc");
		click(d, R.id.email_edit_add_cc_button);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("email_address", "carol@localhost"));
		click(d, R.id.email_edit_add_bcc_button);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("email_address", "dave@localhost"));
		// Removing Cc and Bcc after filling them means neither address is sent to and no Cc header
		// is written.
		menu(d.getWindow(), "Remove Cc and Bcc");
		type(d, R.id.email_edit_subject, "just bob");
		click(d, R.id.email_edit_send_button);
		waitFor(() -> received("bob@localhost").size() == 1);
		assertNull(received("bob@localhost").get(0).getHeader("Cc"));
		assertEquals(0, received("carol@localhost").size());
		assertEquals(0, received("dave@localhost").size());
	}

	@Test
	public void job4_aMessageTheServerDoesNotTakeIsNotSpokenAsSent() throws Exception {
		MAEmailActivity a = start(new Intent());
		// Binding to port 0 gets a free port, which is then closed so that nothing listens there
		// and the SMTP connection fails.
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		System.setProperty("mail.smtp.port", "" + closed.getLocalPort());
		closed.close();
		menu(a.getWindow(), "New e-mail");
		Dialog d = shown(MAEmailEditDialog.class);
		type(d, R.id.email_edit_to, "bob@localhost");
		click(d, R.id.email_edit_send_button);
		// The failure is spoken as a connection error, and "Message sent" is never spoken.
		waitFor(() -> spoken().contains("Could not connect to the mail server"));
		assertFalse(spoken().contains("Message sent"));
	}

	/** A message whose text is a plain-text part beside an attached file. */
	private void deliverWithAttachment(String from, String subject, String body) throws Exception {
		MimeMessage m = new MimeMessage(GreenMailUtil.getSession(ServerSetupTest.SMTP));
		m.setFrom(from);
		m.setRecipients(Message.RecipientType.TO, ME);
		m.setSubject(subject);
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body);
		MimeBodyPart file = new MimeBodyPart();
		file.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { 1, 2, 3 }, "application/pdf")));
		file.setFileName("plan.pdf");
		// A multipart with the text part first and the file second; saveChanges updates the
		// headers before delivery.
		m.setContent(new MimeMultipart(text, file));
		m.saveChanges();
		user.deliver(m);
	}

	/** The page a web view shows from loaded data: the text before a '#' (the rest is a fragment), %-decoded. */
	private static String page(String data) {
		// A limit of -1 keeps empty pieces, so index 0 exists even for empty data. The text before
		// '#' is then %-decoded; for example, "a%25b#x" gives "a%b".
		return Uri.decode(data.split("#", -1)[0]);
	}

	@Test
	public void job7_refreshBringsNewMailToTheTopOfTheList() throws Exception {
		deliver("ann@localhost", "old", "1");
		MAEmailActivity a = start(new Intent());
		open(a, 0);
		waitFor(() -> rows(a).size() == 1);
		deliver("bob@localhost", "new", "2");
		Thread.sleep(1100); // JavaMail asks an open folder for news at most once a second
		// Refresh puts the newly arrived message at the top, and both rows are unread.
		menu(a.getWindow(), "Refresh");
		waitFor(() -> rows(a).size() == 2);
		assertEquals(List.of("*bob@localhost|new", "*ann@localhost|old"), rows(a));
	}

	@Test
	public void job8_sendAndMailtoIntentsOpenTheComposeDialogWithTheRecipient() throws Exception {
		// ACTION_SEND takes the recipient from the EXTRA_EMAIL array, and ACTION_SENDTO takes it
		// from the mailto: URI; both open the edit dialog with To filled.
		start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_EMAIL, new String[] { "bob@localhost" }));
		waitFor(() -> shown(MAEmailEditDialog.class) != null);
		assertEquals("bob@localhost", text(shown(MAEmailEditDialog.class), R.id.email_edit_to));
		shown(MAEmailEditDialog.class).cancel();
		start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:carol@localhost")));
		waitFor(() -> shown(MAEmailEditDialog.class) != null);
		assertEquals("carol@localhost", text(shown(MAEmailEditDialog.class), R.id.email_edit_to));
	}

	@Test
	public void job9_accountTypedOnTheSettingsPageOfTheQuickMenuIsStored() throws Exception {
		MAEmailActivity a = start(new Intent());
		menu(a.getWindow(), "Settings");
		// The settings intent the menu started is opened as its own screen.
		AccessiblePreferenceActivity s = open(AccessiblePreferenceActivity.class, shadowOf(a).getNextStartedActivity());
		// The page's first entry, the account, follows the six common items.
		int down = KeyEvent.KEYCODE_DPAD_DOWN;
		// Six down presses and then Enter open the account entry's edit dialog; 300 ms of looper
		// time after each key lets the focus move.
		for (int key : new int[] { down, down, down, down, down, down, KeyEvent.KEYCODE_ENTER }) {
			s.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			s.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, R.id.message, "bob@localhost");
		// button1 is the positive button, which stores the typed value under the account name key.
		click(d, android.R.id.button1);
		assertEquals("bob@localhost", AccessiblePreferenceUtil.getCommonSharedPreferences(a).getString("emailprefs_gmail_account_name", null));
	}

	@Test
	public void job10_foldersAreListedOnceWhenTheScreenComesBackWithTheRightPasswordAndAfterTwoRefreshes() throws Exception {
		mail.getManagers().getImapHostManager().createMailbox(user, "Trabajo");
		// The two refreshes overlap only when the connection wins the race with the first: tried six times.
		for (int i = 0; i < 6; i++) {
			// Starting with a wrong password gives the error row; the password is then fixed and
			// the screen brought back, which must replace the error with the folders and list each
			// folder only once.
			prefs("emailprefs_gmail_account_password", "wrong");
			MAEmailActivity a = start(new Intent());
			prefs("emailprefs_gmail_account_password", "secret");
			comeBack(a);
			assertFoldersListedOnce(a);
			// Two refreshes 100 ms apart must not leave the folders listed twice.
			menu(a.getWindow(), "Refresh");
			Thread.sleep(100); // the user's second press
			menu(a.getWindow(), "Refresh");
			assertFoldersListedOnce(a);
		}
	}

	private static void assertFoldersListedOnce(MAEmailActivity a) throws Exception {
		// More than one row means the folders replaced the single error row; the pause and idle
		// then give any second refresher time to add duplicate rows.
		waitFor(() -> rows(a).size() > 1);
		Thread.sleep(300); // a second refresher would have added its rows by now
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("INBOX|(0 unread / 0 messages)", "Trabajo|(0 unread / 0 messages)"), rows(a));
	}

	@Test
	public void job11_screenComingBackConnectsWithTheAccountChangedInTheSettings() throws Exception {
		mail.getManagers().getImapHostManager().createMailbox(user, "Casa");
		// The second account has its own folder, so the folder on screen shows which account the
		// screen is connected to.
		mail.getManagers().getImapHostManager().createMailbox(mail.setUser("bob@localhost", "bob@localhost", "secret"), "Trabajo");
		MAEmailActivity a = start(new Intent());
		// Each change races the close of the old connection with its notice: changed three times.
		for (String account : new String[] { "bob@localhost", ME, "bob@localhost" }) {
			prefs("emailprefs_gmail_account_name", account);
			comeBack(a);
			String folder = account.equals(ME) ? "Casa" : "Trabajo";
			waitFor(() -> rows(a).contains(folder + "|(0 unread / 0 messages)"));
		}
	}

	@Test
	public void job12_getMoreAfterNewMailReachesTheOldestMessage() throws Exception {
		prefs("emailprefs_message_group_size", "2");
		deliver("ann@localhost", "first", "1");
		deliver("bob@localhost", "second", "2");
		deliver("dan@localhost", "third", "3");
		MAEmailActivity a = start(new Intent());
		open(a, 0);
		waitFor(() -> rows(a).size() == 3);
		// New mail arrives after the first group of two has loaded; refresh puts it on top, giving
		// three messages plus the "Get more" row.
		deliver("erin@localhost", "fourth", "4");
		Thread.sleep(1100); // JavaMail asks an open folder for news at most once a second
		menu(a.getWindow(), "Refresh");
		waitFor(() -> rows(a).size() == 4);
		// Get more at index 3 loads the one older message that remains, so all four messages show
		// and the "Get more" row is gone.
		open(a, 3);
		waitFor(() -> rows(a).size() == 4 && !rows(a).contains("Get more messages|"));
		assertEquals(List.of("*erin@localhost|fourth", "*dan@localhost|third", "*bob@localhost|second", "*ann@localhost|first"), rows(a));
	}

	@Test
	public void job13_backToAParentFolderWithMessagesListsItsNewestGroup() throws Exception {
		prefs("emailprefs_message_group_size", "2");
		deliver("ann@localhost", "first", "1");
		deliver("bob@localhost", "second", "2");
		deliver("dan@localhost", "third", "3");
		// The subfolder is named with the server's '.' separator under INBOX, and its messages are
		// stored directly, so all three are unread.
		MailFolder sub = mail.getManagers().getImapHostManager().createMailbox(user, "INBOX.Sub");
		for (String subject : new String[] { "s1", "s2", "s3" }) {
			MimeMessage m = new MimeMessage(GreenMailUtil.getSession(ServerSetupTest.SMTP));
			m.setFrom("sue@localhost");
			m.setSubject(subject);
			m.setText(subject);
			sub.store(m);
		}
		MAEmailActivity a = start(new Intent());
		open(a, 0);
		waitFor(() -> rows(a).size() == 4);
		List<String> inbox = rows(a);
		// The subfolder row comes before the inbox's newest group of two and its "Get more" row.
		assertEquals(List.of("*Sub|(3 unread / 3 messages)", "*dan@localhost|third", "*bob@localhost|second", "Get more messages|"), inbox);
		open(a, 0);
		waitFor(() -> rows(a).size() == 3);
		// Back from the subfolder lists the parent's newest group again, matching the rows seen
		// before.
		a.onBackPressed();
		waitFor(() -> rows(a).size() == 4);
		assertEquals(inbox, rows(a));
	}

	@Test
	public void job14_connectionNoticeOnTheMailThreadChangesTheListOnTheUiThread() throws Exception {
		mail.getManagers().getImapHostManager().createMailbox(user, "Trabajo");
		MAEmailActivity a = start(new Intent());
		waitFor(() -> rows(a).size() == 2);
		// The mail library gives the notice of an opened connection on its own event thread.
		Thread notice = new Thread(() -> a.opened(null));
		notice.start();
		notice.join(10000);
		// A list view whose adapter changed without its notice on the UI thread throws at its next layout.
		ListView l = a.getListView();
		// Equal counts show that the list view was told of the adapter's change.
		assertEquals(l.getCount(), l.getAdapter().getCount());
		assertFoldersListedOnce(a);
	}

	@Test
	public void job15_screenDestroyedStopsCheckingForNewMail() throws Exception {
		MAEmailActivity a = start(new Intent());
		// The checker thread is read from a private field by reflection.
		Field f = MAEmailActivity.class.getDeclaredField("backgroundNewMessageAutoUpdater");
		f.setAccessible(true);
		Thread updater = (Thread) f.get(a);
		assertTrue(updater.isAlive());
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a);
		// After destroy, the thread must stop within 5 seconds.
		updater.join(5000);
		assertFalse(updater.isAlive());
	}
}
