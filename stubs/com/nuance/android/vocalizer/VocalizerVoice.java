package com.nuance.android.vocalizer;

/**
 * Stands in for the voice descriptor of a TTS vendor's SDK. Here it describes
 * a voice of the Android TTS engine: its name, its language and the vendor's three-letter
 * language code.
 */
public class VocalizerVoice {
	private final String voiceName;
	private final String language;
	private final String languageTLW;

	/**
	 * @param voiceName name of the voice, as the engine knows it
	 * @param language display name of the voice's language
	 * @param languageTLW three-letter language code of the voice (a key of LocaleCommon.localeMap),
	 * or null when the language has none
	 */
	public VocalizerVoice(String voiceName, String language, String languageTLW) {
		this.voiceName = voiceName;
		this.language = language;
		this.languageTLW = languageTLW;
	}

	/**
	 * @return the name of the voice
	 */
	public String getVoiceName() {
		return voiceName;
	}

	/**
	 * @return the display name of the voice's language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @return the three-letter language code (for example "ENU"), or null when there is none
	 */
	public String getLanguageTLW() {
		return languageTLW;
	}
}
