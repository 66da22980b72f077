/*
 * Read-only lookup table from three-letter uppercase codes to three-letter lowercase language
 * codes, built once when the class loads and shared through a public static field.
 */
package es.cylatro.android.lib.accessibility.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LocaleCommon {
	/**
	 * Built by initMap during class initialisation. Callers get an unmodifiable view, so put or
	 * remove throws UnsupportedOperationException. A missing key returns null, and lookups are
	 * case-sensitive, so "enu" does not match "ENU".
	 */
	public static final Map<String, String> localeMap = initMap();
	private static Map<String, String> initMap() {
		final Map<String, String> result = new HashMap<String, String>();
		// Three-letter locale codes mapped to ISO 639 three-letter language codes
		result.put("ARW", "ara");
		result.put("BAE", "eus");
		result.put("BGB", "bul");
		result.put("CAH", "yue");
		result.put("VAE", "cat");
		result.put("CAE", "cat");
		result.put("MNC", "zho");
		result.put("MNT", "zho");
		result.put("CZC", "ces");
		result.put("DAD", "dan");
		result.put("DUB", "nld");
		result.put("DUN", "nld");
		// Several keys share one value: the seven "EN?" keys from here down all give "eng", so the
		// table cannot be reversed one-to-one.
		result.put("ENU", "eng");
		result.put("ENS", "eng");
		result.put("ENG", "eng");
		result.put("ENA", "eng");
		result.put("ENI", "eng");
		result.put("ENE", "eng");
		result.put("ENZ", "eng");
		result.put("FIF", "fin");
		result.put("FRC", "fra");
		result.put("FRF", "fra");
		result.put("GLE", "glg");
		result.put("GED", "deu");
		result.put("GRG", "ell");
		result.put("HEI", "heb");
		result.put("HII", "hin");
		result.put("HUH", "hun");
		result.put("IDI", "ind");
		result.put("ITI", "ita");
		result.put("JPJ", "jpn");
		result.put("KOK", "kor");
		result.put("NON", "nob");
		result.put("PLP", "pol");
		result.put("PTB", "por");
		result.put("PTP", "por");
		result.put("ROR", "ron");
		result.put("RUR", "rus");
		result.put("SKS", "slk");
		result.put("SWS", "swe");
		result.put("SPE", "spa");
		result.put("SPA", "spa");
		result.put("SPC", "spa");
		result.put("SPM", "spa");
		result.put("SPL", "spa");
		result.put("THT", "tha");
		result.put("TRT", "tur");
		result.put("TAI", "tam");
		result.put("TEI", "tel");
		result.put("BEI", "ben");
		// Only the wrapper escapes this method, so nothing else can change the backing HashMap.
		return Collections.unmodifiableMap(result);
	}
}
