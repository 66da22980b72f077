/*
 * Exercises the BrailleServer service end to end under Robolectric. setUp pairs a Bluetooth device
 * and plants an RFCOMM socket whose output stream feeds the BrailleDisplay object and whose input
 * carries that object's key presses. It writes the common preferences that choose the device and
 * turn on automatic reconnection, and registers the service's binder so a bind from the app
 * reaches it. Each test launches the launcher grid with start(), then moves focus or presses
 * display keys and waits with settle(). Link traffic runs on another thread, so settle()
 * interleaves sleeps with idling the main looper. Assertions read the line the display shows, the
 * text the TTS shadow spoke and the status broadcasts the service sent.
 */
package es.cylatro.android.lib.accessibility.braille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import es.cylatro.android.start.AppStart;
import es.cylatro.android.app.ma.MAMainActivity;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleCheckbox;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import host.braille.BrailleDisplay;

/**
 * The braille display service tried from the launcher grid: the display stand-in is paired over
 * Bluetooth and chosen in the settings, with automatic connection on.
 */
@RunWith(RobolectricTestRunner.class)
public class BrailleServerTest {
	/**
	 * Used both as the bonded device's Bluetooth address and as the preferred device in the
	 * preferences; the two must match for the service to pick this device.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	private Application app;
	private SharedPreferences prefs;
	private BluetoothDevice device;
	/**
	 * One display object for the whole test; switchOnDisplay rewires it to each new socket, so its
	 * shown lines persist across reconnects.
	 */
	private final BrailleDisplay display = new BrailleDisplay();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Grants every permission the manifest requests, which covers the Bluetooth calls the
		// service makes.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		// The device must be in the bonded set for it to count as paired.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		switchOnDisplay();
		prefs = AccessiblePreferenceUtil.getCommonSharedPreferences(app);
		// Device address, model and automatic reconnect are what the service reads from the common
		// store to connect without user action.
		prefs.edit().putString("access_commonprefs_brailledevice", ADDRESS)
				.putString("access_commonprefs_brailledevicemodel", "BAUM_SUPERVARIO")
				.putBoolean("access_commonprefs_brailleautomaticreconnect", true).commit();
		// Builds the service and registers its binder for this bind intent, so a bindService call
		// for it is answered with the real server.
		Intent bind = new Intent(IBrailleServer.class.getName()).setClassName(app, BrailleServer.class.getName());
		BrailleServer server = Robolectric.buildService(BrailleServer.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BrailleServer.class), server.onBind(bind));
	}

	/** The display in range and on: the next connection reaches it through a new link. */
	private void switchOnDisplay() throws Exception {
		// Clearing the shadow devices' state lets the next socket request get a fresh, connectable
		// link.
		ShadowBluetoothDevice.reset();
		// The well-known Serial Port Profile UUID; the socket shadow made for it is the one the
		// service will receive.
		ShadowBluetoothSocket link = Shadow.extract(device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		// Bytes the service sends land in the display object, and keys it produces are fed back as
		// the socket's input.
		link.setOutputStream(display);
		display.setKeyLine(link.getInputStreamFeeder());
	}

	/** Lets the link's thread and the main looper run until the condition holds (5 s at most). */
	private void settle(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 10 ms bound the wait to about 5 s; if the condition never holds the loop
		// just ends, and the test's own assertion reports it.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Starts the grid; the display connects, the TTS engine reports ready, the agreement is accepted. */
	private MAMainActivity start() throws InterruptedException {
		// setup() runs the activity through create, start and resume, which starts the braille
		// client binding.
		ActivityController<MAMainActivity> c = Robolectric.buildActivity(MAMainActivity.class).setup();
		MAMainActivity a = c.get();
		settle(() -> a.getBrailleClient().isBrailleEnabled());
		// Accepting the agreement and giving the window focus lets the screen take normal focus
		// and braille output.
		AppStart.acceptAgreement();
		c.windowFocusChanged(true);
		return a;
	}

	private String spoken() {
		// Joined with "|" so tests can check with contains or endsWith for a phrase among
		// everything spoken.
		return String.join("|", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}

	private List<Integer> statuses() {
		List<Integer> list = new ArrayList<Integer>();
		// Collects the status extra of braille status broadcasts in send order; a broadcast
		// without the extra counts as 0.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (BrailleCommon.BROADCAST_ACTION_BRAILLESTATUSCHANGE.equals(i.getAction()))
				list.add(i.getIntExtra("status", 0));
		return list;
	}

	@Test
	public void displayConnectsAtStartDisconnectsAndReconnectsAfterADrop() throws Exception {
		MAMainActivity a = start();
		BrailleClient client = a.getBrailleClient();
		assertTrue(client.isBrailleEnabled());
		// Statuses 2 then 1 are expected as the display connects at start.
		assertEquals(List.of(2, 1), statuses());
		assertTrue(spoken().contains(app.getString(R.string.access_braille_enabled)));
		display.switchOff();
		settle(() -> !client.isBrailleEnabled());
		// A drop adds status 4, and unlike an explicit disable it is not announced.
		assertEquals(List.of(2, 1, 4), statuses());
		assertFalse(spoken().contains(app.getString(R.string.access_braille_disabled)));
		switchOnDisplay();
		// Advances the main looper clock by 5 s so the automatic reconnect, with a new link from
		// switchOnDisplay, can run.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		settle(() -> client.isBrailleEnabled());
		assertTrue(client.isBrailleEnabled());
		client.disableBraille();
		settle(() -> !client.isBrailleEnabled());
		// After a user disable the clock is advanced again to show no reconnect follows.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertFalse(client.isBrailleEnabled());
		assertTrue(spoken().endsWith(app.getString(R.string.access_braille_disabled)));
	}

	@Test
	public void focusedControlTextReachesTheDisplay() throws Exception {
		MAMainActivity a = start();
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		ShadowLooper.idleMainLooper();
		String cell = a.getIconNames()[1];
		// Moving right selects the second grid cell, shown as its name with its place, e.g.
		// "Contacts 2 of 9" for a nine-cell grid.
		assertEquals(cell + " 2 of " + a.getGridView().getAdapter().getCount(), display.getShownLine());
		controls(a).getChildAt(1).requestFocus();
		ShadowLooper.idleMainLooper();
		// The check box is shown as its text plus a control indicator.
		assertEquals("Save chk < >", display.getShownLine());
	}

	@Test
	public void displayKeyReachesTheFocusedViewAndTypedTextIsInserted() throws Exception {
		MAMainActivity a = start();
		// Enter on the grid opens the chosen screen.
		a.getGridView().requestFocus();
		display.pressKey(BrailleCommon.EEngine_Enter);
		// Display Enter acts on the focused grid, which starts the chosen screen's activity.
		settle(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("es.cylatro.android.app.ma.contacts.MAContactsListActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		AccessibleEditView edit = (AccessibleEditView) controls(a).getChildAt(0);
		String[] action = { null };
		// The assignment records the text and yields true, marking the action as handled.
		edit.setOnEditorActionListener((v, id, e) -> (action[0] = v.getText().toString()) != null);
		edit.requestFocus();
		// The screen reader takes the display while another app is in front.
		BrailleClient reader = new BrailleClient(app);
		reader.setCallback(new AccessibilityInputManager(app, null, prefs, null));
		reader.connect();
		ShadowLooper.idleMainLooper();
		display.type("x");
		// The edit should stay empty, so this wait runs its full 5 s before the check.
		settle(() -> edit.length() > 0);
		assertEquals("", edit.getText().toString());
		// Back in the suite: the screen in front takes the display again.
		app.sendBroadcast(new Intent(BrailleCommon.BROADCAST_ACTION_MAFOCUS).putExtra("timestamp", SystemClock.uptimeMillis()));
		ShadowLooper.idleMainLooper();
		display.type("hi");
		settle(() -> edit.length() == 2);
		display.pressKey(BrailleCommon.EEngine_Enter);
		// Enter on the display fires the field's editor action with the typed text.
		settle(() -> action[0] != null);
		assertEquals("hi", action[0]);
	}

	@Test
	public void brailleSettingChangedReachesTheServer() throws Exception {
		MAMainActivity a = start();
		View save = controls(a).getChildAt(1);
		save.requestFocus();
		ShadowLooper.idleMainLooper();
		assertEquals("Save chk < >", display.getShownLine());
		// The settings screen writes the common store.
		prefs.edit().putBoolean("access_commonprefs_brailleshowcontrolindicator", false).commit();
		ShadowLooper.idleMainLooper();
		// Focus leaves and returns to the check box so its line is sent again with the new
		// setting.
		a.getGridView().requestFocus();
		save.requestFocus();
		ShadowLooper.idleMainLooper();
		// Without the indicator only the text remains.
		assertEquals("Save", display.getShownLine());
	}

	@Test
	public void reviewCursorMovesOverTheControlsAndEntersTheChosenOne() throws Exception {
		MAMainActivity a = start();
		LinearLayout controls = controls(a);
		for (int i = 0; i < 3; i++)
			display.pressKey(BrailleCommon.EEngine_NextControl);
		settle(() -> display.getShownLine().equals("OK btn"));
		List<String> lines = display.getLines();
		// The last three lines shown are the controls in order.
		assertEquals(List.of("edt", "Save chk < >", "OK btn"), lines.subList(lines.size() - 3, lines.size()));
		display.pressKey(BrailleCommon.EEngine_Enter);
		// Enter on the reviewed control gives it focus.
		settle(() -> controls.getChildAt(2).isFocused());
		assertTrue(controls.getChildAt(2).isFocused());
	}

	@Test
	public void displayConnectedOnAScreenShowsItsFocusedControl() throws Exception {
		MAMainActivity a = start();
		display.switchOff();
		settle(() -> !a.getBrailleClient().isBrailleEnabled());
		switchOnDisplay();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// After reconnecting, the display shows the grid's still-focused first cell.
		String cell = a.getIconNames()[0] + " 1 of " + a.getGridView().getAdapter().getCount();
		settle(() -> display.getShownLine().equals(cell));
		assertEquals(cell, display.getShownLine());
	}

	@Test
	public void commandsNoViewTakesGiveTheScreenReadersKeys() throws Exception {
		MAMainActivity a = start();
		// No view handles this command, so it goes on as a screen reader key that moves the grid
		// to the second cell and speaks it.
		display.pressKey(BrailleCommon.EEngine_NextCharacter);
		String cell = a.getIconNames()[1] + " 2 of " + a.getGridView().getAdapter().getCount();
		settle(() -> display.getShownLine().equals(cell));
		assertEquals(cell, display.getShownLine());
		assertTrue(spoken().endsWith(cell));
		AccessibleEditView edit = (AccessibleEditView) controls(a).getChildAt(0);
		edit.setText("hi");
		edit.requestFocus();
		// The cursor stands after "hi", so Backspace removes "i" and leaves "h".
		edit.setSelection(2);
		display.pressKey(BrailleCommon.EEngine_Backspace);
		settle(() -> edit.length() == 1);
		assertEquals("h", edit.getText().toString());
	}

	@Test
	public void textTypedOverASelectionReplacesItAndTheCursorStandsAfterIt() throws Exception {
		MAMainActivity a = start();
		AccessibleEditView edit = (AccessibleEditView) controls(a).getChildAt(0);
		edit.setText("Red fox");
		edit.requestFocus();
		// Selects "Red " (0 to 4); typing "xy" replaces it, giving "xyfox".
		edit.setSelection(0, 4);
		display.type("xy");
		settle(() -> edit.getText().toString().equals("xyfox"));
		assertEquals("xyfox", edit.getText().toString());
	}

	/** Controls of the suite's views added to the screen: an edit field, a check box and a button. */
	private LinearLayout controls(MAMainActivity a) {
		// Each call adds a new row to the activity, so a test calling it twice gets a second set
		// of controls.
		LinearLayout l = new LinearLayout(a);
		l.addView(new AccessibleEditView(a, null));
		AccessibleCheckbox save = new AccessibleCheckbox(a, null);
		save.setText("Save");
		l.addView(save);
		AccessibleButton ok = new AccessibleButton(a, null);
		ok.setText("OK");
		l.addView(ok);
		a.addContentView(l, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Applies the suite's accessibility setup to the new controls so their focus reaches
		// braille.
		a.getAccessibleActivityUtil().configureViews(l);
		ShadowLooper.idleMainLooper();
		return l;
	}

	@Test
	public void clientReleasedBeforeTheServiceConnectsLeavesNoBinding() {
		BrailleClient client = new BrailleClient(app);
		// connect only asks to bind; the connection is delivered later on the main looper.
		assertTrue(client.connect());
		// Releasing before that delivery must still unbind; idling then shows no connection left.
		client.release();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void standaloneClientAnswersTheServersSettingCallsWithTheDefaults() throws Exception {
		// The standalone client does not keep written settings; reads return the caller's default,
		// so "1" is not seen.
		IBrailleCallback client = new BrailleClient(app, true);
		client.setStringSetting("access_commonprefs_braillemode", "1");
		assertEquals("0", client.getStringSetting("access_commonprefs_braillemode", "0"));
	}
}
