package es.cylatro.android.start;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.ContentValues;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.provider.CalendarContract;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.braille.BrailleServer;
import es.cylatro.android.lib.accessibility.braille.IBrailleServer;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import host.braille.BrailleDisplay;

/**
 * Starts one component of the app under Robolectric, its host, and shows what it gives: the texts of
 * the visible views, what was spoken, and a PNG of the window under target/. It asserts nothing.
 * Run it with: mvn -q -B test-compile exec:exec -Dstart=MAMainActivity
 */
public class AppStart {

	public static void main(String[] args) {
		String component = args.length > 0 && args[0].length() > 0 ? args[0] : "MAMainActivity";
		if (!component.startsWith("es."))
			component = "es.cylatro.android.app.ma." + component.replaceFirst("^\\.", "");
		// The host runs in its own class loader: the name crosses as a system property.
		System.setProperty("ma.start", component);
		Result r = JUnitCore.runClasses(Host.class);
		if (!r.wasSuccessful())
			r.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Starts a screen as the user does on a first start: the TTS engine reports ready and the
	 * licence agreement is accepted. Used by the tests.
	 */
	public static <T extends Activity> T startScreen(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		acceptAgreement();
		return a;
	}

	/** The TTS engine of the newest screen reports ready; the licence agreement, if asked, is accepted. */
	public static void acceptAgreement() {
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog && d.isShowing())
			((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The host: Robolectric running the component as the device would. */
	@RunWith(HostRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {

		@Test
		public void start() throws Exception {
			String component = System.getProperty("ma.start");
			Class<?> cls;
			try {
				cls = Class.forName(component);
			} catch (ClassNotFoundException e) {
				System.out.println(component + " is not in this app: nothing to start.");
				return;
			}
			Application app = RuntimeEnvironment.getApplication();
			HostSetup.prepare(app);
			View root = null;
			if (Activity.class.isAssignableFrom(cls)) {
				@SuppressWarnings("unchecked")
				Activity a = Robolectric.buildActivity((Class<? extends Activity>) cls).setup().get();
				HostSetup.awaitBraille();
				initSpeech();
				root = a.getWindow().getDecorView();
			} else if (Service.class.isAssignableFrom(cls)) {
				Service s = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
				if (s instanceof AccessibilityService)
					HostSetup.connectAccessibilityService((AccessibilityService) s);
				HostSetup.awaitBraille();
				initSpeech();
				// A service speaks after short delays: a second of the device's time passes.
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			} else {
				System.out.println(component + " is neither an activity nor a service.");
				return;
			}
			if (root != null) {
				System.out.println("Screen of " + cls.getSimpleName() + ":");
				printTexts(root);
				savePng(root, new File("target/" + cls.getSimpleName() + ".png"));
			}
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			System.out.println("Spoken:");
			if (tts != null)
				for (String s : shadowOf(tts).getSpokenTextList())
					System.out.println("  " + s);
			System.out.println("Braille display:");
			for (String s : HostSetup.display.getLines())
				System.out.println("  " + s);
		}

		/** The TTS engine reports ready, as the device's engine does once bound. */
		static void initSpeech() {
			ShadowLooper.idleMainLooper();
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			if (tts != null && shadowOf(tts).getOnInitListener() != null)
				shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			ShadowLooper.idleMainLooper();
		}

		static void printTexts(View v) {
			if (v.getVisibility() != View.VISIBLE)
				return;
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				System.out.println("  " + ((TextView) v).getText());
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					printTexts(((ViewGroup) v).getChildAt(i));
		}

		static void savePng(View root, File out) throws Exception {
			int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			try (FileOutputStream fo = new FileOutputStream(out)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
			}
			System.out.println("Window saved as " + out.getPath());
		}
	}

	/** The host's part that a device does before the app runs. */
	public static class HostSetup {
		/** Bluetooth address of the user's braille display. */
		static final String BRAILLE_DISPLAY_ADDRESS = "00:11:22:33:44:55";
		/** The user's braille display. */
		public static final BrailleDisplay display = new BrailleDisplay();
		private static IBrailleServer brailleServer = null;

		/**
		 * Registers the stand-in providers under the platform authorities, adds the phone's Google
		 * account and grants the permissions the manifest declares, as an install does.
		 */
		static void prepare(Application app) throws Exception {
			Robolectric.setupContentProvider(host.providers.CallLogProvider.class, android.provider.CallLog.AUTHORITY);
			Robolectric.setupContentProvider(host.providers.SmsProvider.class, "sms");
			// The calendars of a phone: the owner's own and a read-only subscribed one.
			Robolectric.setupContentProvider(host.providers.CalendarProvider.class, CalendarContract.AUTHORITY);
			addCalendar(app, "Personal", CalendarContract.Calendars.CAL_ACCESS_OWNER, 0xFF1E88E5);
			addCalendar(app, "Holidays", CalendarContract.Calendars.CAL_ACCESS_READ, 0xFF43A047);
			// The media provider with the alarm tones of the system volume
			Robolectric.setupContentProvider(host.providers.MediaProvider.class, android.provider.MediaStore.AUTHORITY);
			for (String tone : new String[] { "Argon", "Carbon", "Helium", "Oxygen" }) {
				android.content.ContentValues v = new android.content.ContentValues();
				v.put("title", tone);
				v.put("is_alarm", 1);
				app.getContentResolver().insert(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI, v);
			}
			Robolectric.setupContentProvider(host.providers.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
			shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account("owner@gmail.com", "com.google"));
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null)
				shadowOf(app).grantPermissions(info.requestedPermissions);
			pairBrailleDisplay(app);
		}

		/**
		 * The user's braille display stand-in: paired over Bluetooth (adapter on), chosen in the
		 * settings with automatic connection, reached through a serial link; the braille service
		 * is bound as the system binds it.
		 */
		public static void pairBrailleDisplay(Application app) throws Exception {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setEnabled(true);
			BluetoothDevice device = adapter.getRemoteDevice(BRAILLE_DISPLAY_ADDRESS);
			shadowOf(device).setName("Braille display");
			shadowOf(adapter).setBondedDevices(Collections.singleton(device));
			ShadowBluetoothSocket link = Shadow.extract(device.createRfcommSocketToServiceRecord(
					UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
			link.setOutputStream(display);
			display.setKeyLine(link.getInputStreamFeeder());
			AccessiblePreferenceUtil.getCommonSharedPreferences(app).edit()
					.putString("access_commonprefs_brailledevice", BRAILLE_DISPLAY_ADDRESS)
					.putString("access_commonprefs_brailledevicemodel", "BAUM_SUPERVARIO")
					.putBoolean("access_commonprefs_brailleautomaticreconnect", true).commit();
			Intent bind = new Intent(IBrailleServer.class.getName()).setClassName(app, BrailleServer.class.getName());
			IBinder binder = Robolectric.buildService(BrailleServer.class, bind).create().get().onBind(bind);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BrailleServer.class), binder);
			brailleServer = IBrailleServer.Stub.asInterface(binder);
		}

		/** Lets the braille display's link come up (one second at most), as it does on a device. */
		public static void awaitBraille() throws Exception {
			for (int i = 0; i < 100 && !brailleServer.isBrailleEnabled(); i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
		}

		/** Lets the display's keys travel the link and the screen act on them, until done (five seconds at most). */
		public static void awaitBraille(BooleanSupplier done) throws Exception {
			for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
		}

		/**
		 * Connects an accessibility service as the system does once the user turns it on: binds it and
		 * hands it a connection holding the service info its manifest XML declares.
		 */
		public static void connectAccessibilityService(AccessibilityService service) throws Exception {
			Intent intent = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(service.getPackageName());
			ResolveInfo declared = null;
			for (ResolveInfo r : service.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA))
				if (r.serviceInfo.name.equals(service.getClass().getName()))
					declared = r;
			final AccessibilityServiceInfo[] info = { new AccessibilityServiceInfo(declared, service) };
			IAccessibilityServiceConnection connection = new IAccessibilityServiceConnection.Default() {
				@Override
				public AccessibilityServiceInfo getServiceInfo() {
					return info[0];
				}

				@Override
				public void setServiceInfo(AccessibilityServiceInfo i) {
					info[0] = i;
				}
			};
			IAccessibilityServiceClient.Stub.asInterface(service.onBind(intent)).init(connection, 1, new Binder());
			ShadowLooper.idleMainLooper();
		}

		/** Adds a calendar as an account of the phone does. */
		static void addCalendar(Application app, String name, int accessLevel, int color) {
			ContentValues v = new ContentValues();
			v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
			v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
			v.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
			v.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, java.util.TimeZone.getDefault().getID());
			app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v);
		}
	}
}
