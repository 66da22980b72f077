package es.cylatro.android.lib.accessibility.braille;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;

/**
 * Braille display chosen in the settings. The preference access_commonprefs_brailledevice holds
 * the Bluetooth address of the display and access_commonprefs_brailledevicemodel its model. The
 * model value is the name of a device type of BrailleCommon without the DEVICETYPE_ID_ prefix,
 * for example "BAUM_SUPERVARIO" for DEVICETYPE_ID_BAUM_SUPERVARIO, matched ignoring case.
 */
public class BrailleDeviceInfo {

	/**
	 * Known models: model value, device type id and protocol id.
	 */
	private static final String[][] MODELS = {
		{ "BAUM_SUPERVARIO", BrailleCommon.DEVICETYPE_ID_BAUM_SUPERVARIO, BrailleCommon.PROTOCOL_ID_BAUM },
		{ "BAUM_BRAILLIANT", BrailleCommon.DEVICETYPE_ID_BAUM_BRAILLIANT, BrailleCommon.PROTOCOL_ID_BAUM },
		{ "BAUM_PRONTO", BrailleCommon.DEVICETYPE_ID_BAUM_PRONTO, BrailleCommon.PROTOCOL_ID_BAUM },
		{ "BAUM_POCKETVARIO", BrailleCommon.DEVICETYPE_ID_BAUM_POCKETVARIO, BrailleCommon.PROTOCOL_ID_BAUM },
		{ "VARIOCONNECT12", BrailleCommon.DEVICETYPE_ID_VARIOCONNECT12, BrailleCommon.PROTOCOL_ID_BAUM },
		{ "APH_REFRESHABRAILLE18", BrailleCommon.DEVICETYPE_ID_APH_REFRESHABRAILLE18, BrailleCommon.PROTOCOL_ID_BAUM },
		{ "EASYLINK", BrailleCommon.DEVICETYPE_ID_EASYLINK, BrailleCommon.PROTOCOL_ID_EASYLINK },
		{ "EASYLINK12", BrailleCommon.DEVICETYPE_ID_EASYLINK12, BrailleCommon.PROTOCOL_ID_EASYLINK12 },
		{ "EUROBRAILLE_ESYS12", BrailleCommon.DEVICETYPE_ID_EUROBRAILLE_ESYS12, BrailleCommon.PROTOCOL_ID_EURO_BRAILE },
		{ "EUROBRAILLE_ESYS40", BrailleCommon.DEVICETYPE_ID_EUROBRAILLE_ESYS40, BrailleCommon.PROTOCOL_ID_EURO_BRAILE },
		{ "NBP_BRAILLE2GO", BrailleCommon.DEVICETYPE_ID_NBP_BRAILLE2GO, BrailleCommon.PROTOCOL_ID_NBP_BRAILLE2GO },
		{ "HANDYTECH_BRAILLE_WAVE", BrailleCommon.DEVICETYPE_ID_HANDYTECH_BRAILLE_WAVE, BrailleCommon.PROTOCOL_ID_HANDYTECH },
		{ "HANDYTECH_EASY_BRAILLE", BrailleCommon.DEVICETYPE_ID_HANDYTECH_EASY_BRAILLE, BrailleCommon.PROTOCOL_ID_HANDYTECH },
		{ "HANDYTECH_ACTIVE_BRAILLE_40", BrailleCommon.DEVICETYPE_ID_HANDYTECH_ACTIVE_BRAILLE_40, BrailleCommon.PROTOCOL_ID_HANDYTECH },
		{ "HANDYTECH_BRAILLE_STAR", BrailleCommon.DEVICETYPE_ID_HANDYTECH_BRAILLE_STAR, BrailleCommon.PROTOCOL_ID_HANDYTECH },
		{ "HANDYTECH_BASIC_BRAILLE_40", BrailleCommon.DEVICETYPE_ID_HANDYTECH_BASIC_BRAILLE_40, BrailleCommon.PROTOCOL_ID_HANDYTECH },
		{ "HANDYTECH_BRAILLINO", BrailleCommon.DEVICETYPE_ID_HANDYTECH_BRAILLINO, BrailleCommon.PROTOCOL_ID_HANDYTECH },
		{ "HIMS_BRAILLE_SENSE", BrailleCommon.DEVICETYPE_ID_HIMS_BRAILLE_SENSE, BrailleCommon.PROTOCOL_ID_HIMS },
		{ "HIMS_BRAILLE_EDGE", BrailleCommon.DEVICETYPE_ID_HIMS_BRAILLE_EDGE, BrailleCommon.PROTOCOL_ID_HIMS },
		{ "HUMANWWARE_BRAILLENOTE_mPOWER", BrailleCommon.DEVICETYPE_ID_HUMANWWARE_BRAILLENOTE_mPOWER, BrailleCommon.PROTOCOL_ID_HUMANWARE_BRAILLENOTE },
		{ "HUMANWWARE_BRAILLENOTE_PK", BrailleCommon.DEVICETYPE_ID_HUMANWWARE_BRAILLENOTE_PK, BrailleCommon.PROTOCOL_ID_HUMANWARE_BRAILLENOTE },
		{ "HUMANWWARE_BRAILLENOTE_CLASSIC", BrailleCommon.DEVICETYPE_ID_HUMANWWARE_BRAILLENOTE_CLASSIC, BrailleCommon.PROTOCOL_ID_HUMANWARE_BRAILLENOTE },
		{ "HUMANWWARE_BRAILLE_CONNECT", BrailleCommon.DEVICETYPE_ID_HUMANWWARE_BRAILLE_CONNECT, BrailleCommon.PROTOCOL_ID_HUMANWARE_BRAILLENOTE },
		{ "HUMANWARE_BRAILLIANT32", BrailleCommon.DEVICETYPE_ID_HUMANWARE_BRAILLIANT32, BrailleCommon.PROTOCOL_ID_HUMANWARE_BRAILLIANT40 },
		{ "HUMANWARE_BRAILLIANT40", BrailleCommon.DEVICETYPE_ID_HUMANWARE_BRAILLIANT40, BrailleCommon.PROTOCOL_ID_HUMANWARE_BRAILLIANT40 },
		{ "HUMANWARE_BRAILLIANT80", BrailleCommon.DEVICETYPE_ID_HUMANWARE_BRAILLIANT80, BrailleCommon.PROTOCOL_ID_HUMANWARE_BRAILLIANT40 },
		{ "HUMANWARE_KEYMAESTRO", BrailleCommon.DEVICETYPE_ID_HUMANWARE_KEYMAESTRO, BrailleCommon.PROTOCOL_ID_HUMANWARE_KEYMAESTRO },
		{ "SEIKA_BRAILLE_DISPLAY", BrailleCommon.DEVICETYPE_ID_SEIKA_BRAILLE_DISPLAY, BrailleCommon.PROTOCOL_ID_SEIKA_BRAILLE_DISPLAY },
		{ "MINISEIKA_BRAILLE_DISPLAY", BrailleCommon.DEVICETYPE_ID_MINISEIKA_BRAILLE_DISPLAY, BrailleCommon.PROTOCOL_ID_SEIKA_BRAILLE_DISPLAY },
		{ "OPTELEC_ALVA_BC640", BrailleCommon.DEVICETYPE_ID_OPTELEC_ALVA_BC640, BrailleCommon.PROTOCOL_ID_OPTELEC_ALVA },
		{ "FREEDOMSCIENTIFIC_FOCUS_BLUE_40", BrailleCommon.DEVICETYPE_ID_FREEDOMSCIENTIFIC_FOCUS_BLUE_40, BrailleCommon.PROTOCOL_ID_FREEDOMSCIENTIFIC_FOCUS_BLUE },
		{ "FREEDOMSCIENTIFIC_FOCUS_BLUE_14", BrailleCommon.DEVICETYPE_ID_FREEDOMSCIENTIFIC_FOCUS_BLUE_14, BrailleCommon.PROTOCOL_ID_FREEDOMSCIENTIFIC_FOCUS_BLUE },
		{ "ONCE_BLUETYPE_BRAILLE_KEYBOARD", BrailleCommon.DEVICETYPE_ID_ONCE_BLUETYPE_BRAILLE_KEYBOARD, BrailleCommon.PROTOCOL_ID_ONCE_BLUETYPE },
	};

	private final String mDeviceAddress;
	private final String mDeviceId;
	private final String mProtocolId;

	private BrailleDeviceInfo(String deviceAddress, String model) {
		mDeviceAddress = deviceAddress;
		String[] entry = findModel(model);
		mDeviceId = (entry != null) ? entry[1] : null;
		mProtocolId = (entry != null) ? entry[2] : null;
	}

	/**
	 * Builds the device info from the values of the device and model preferences.
	 * @param device Bluetooth address of the display, may be null
	 * @param model model value, may be null
	 * @return the device info, or null when neither value is set
	 */
	public static BrailleDeviceInfo fromString(String device, String model) {
		device = trimToNull(device);
		model = trimToNull(model);
		if (device == null && model == null)
			return null;
		return new BrailleDeviceInfo(device, model);
	}

	/**
	 * Builds the device info from the device and model preferences of a store.
	 * @param prefs preference store, may be null
	 * @return the device info; never null, an invalid info when nothing is set
	 */
	public static BrailleDeviceInfo fromSharedPreferences(SharedPreferences prefs) {
		BrailleDeviceInfo info = null;
		if (prefs != null) {
			info = fromString(prefs.getString("access_commonprefs_brailledevice", null),
					prefs.getString("access_commonprefs_brailledevicemodel", null));
		}
		return (info != null) ? info : new BrailleDeviceInfo(null, null);
	}

	/**
	 * @return true when the model is known and, for a Bluetooth model, a valid address is set
	 */
	public boolean isValid() {
		if (mProtocolId == null)
			return false;
		return !isBluetoothProtocol() || (mDeviceAddress != null
				&& BluetoothAdapter.checkBluetoothAddress(mDeviceAddress));
	}

	/**
	 * @return Bluetooth address of the display, or null
	 */
	public String getDeviceAddress() {
		return mDeviceAddress;
	}

	/**
	 * @return protocol (driver) id of the model, or null for an unknown model
	 */
	public String getProtocolId() {
		return mProtocolId;
	}

	/**
	 * @return device type id of the model, or null for an unknown model
	 */
	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * @return true when the display is reached over Bluetooth; every known model except the
	 * Braille2Go, which is connected through USB
	 */
	public boolean isBluetoothProtocol() {
		return mProtocolId != null
				&& !mProtocolId.equals(BrailleCommon.PROTOCOL_ID_NBP_BRAILLE2GO);
	}

	private static String[] findModel(String model) {
		if (model != null) {
			for (String[] entry : MODELS) {
				if (entry[0].equalsIgnoreCase(model))
					return entry;
			}
		}
		return null;
	}

	private static String trimToNull(String value) {
		if (value == null)
			return null;
		value = value.trim();
		return value.length() == 0 ? null : value;
	}
}
