package es.cylatro.android.lib.accessibility.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.nuance.android.vocalizer.VocalizerVoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.util.LocaleCommon;

/**
 * Speaks texts through the Android TTS engine.
 * <p>
 * Every text is queued with a priority. {@link #stop(int)} interrupts the speech only when no
 * queued utterance has a higher priority, so callers replace the speech of their own level with
 * stop(p) followed by speak(p, text) without cutting more urgent announcements (calls and alarms
 * use 10000). Texts asked for before the engine is ready are kept and spoken once it is. The
 * voice comes from the common setting {@code access_commonprefs_ttsvoice}: "system" or
 * "vocalizer*&lt;voice name&gt;*&lt;language&gt;". All methods are meant for the main thread, where
 * the completion callbacks are delivered too.
 */
public class SpeechClient {
	/**
	 * Per-utterance speech properties.
	 */
	public static class Properties {
		/**
		 * Pitch in percent of the normal pitch (100 = normal, lower values sound deeper).
		 */
		public int pitch = DEFAULT_PITCH;
	}

	private static final String KEY_VOICE = "access_commonprefs_ttsvoice";
	private static final String VOICE_SYSTEM = "system";
	private static final int DEFAULT_PITCH = 100;

	/**
	 * Three-letter codes of the language variants that LocaleCommon lists per country; other
	 * locales take the first code whose language matches.
	 */
	private static final Map<String, String> COUNTRY_CODES = new HashMap<String, String>();
	static {
		String[] pairs = { "en_US", "ENU", "en_GB", "ENG", "en_AU", "ENA", "en_IN", "ENI", "en_IE", "ENE",
				"en_ZA", "ENZ", "es_ES", "SPE", "es_MX", "SPM", "fr_FR", "FRF", "fr_CA", "FRC", "pt_BR", "PTB",
				"pt_PT", "PTP", "nl_NL", "DUN", "nl_BE", "DUB", "zh_CN", "MNC", "zh_TW", "MNT", "ca_ES", "CAE" };
		for (int i = 0; i < pairs.length; i += 2) {
			COUNTRY_CODES.put(pairs[i], pairs[i + 1]);
		}
	}

	/**
	 * A text waiting to be spoken or being spoken.
	 */
	private static class Utterance {
		final String id;
		final int priority;
		final String text;
		final int pitch;
		final SpeechClientListener listener;

		Utterance(String id, int priority, String text, int pitch, SpeechClientListener listener) {
			this.id = id;
			this.priority = priority;
			this.text = text;
			this.pitch = pitch;
			this.listener = listener;
		}
	}

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private TextToSpeech tts = null;
	private boolean ready = false;
	private boolean muted = false;
	private String voiceSetting = VOICE_SYSTEM;
	private TextProcessor textProcessor = null;
	private SpeechConnectionListener connectionListener = null;
	private int nextUtteranceNumber = 0;
	/** Texts asked for before the engine was ready, in order. */
	private final List<Utterance> pending = new ArrayList<Utterance>();
	/** Texts handed to the engine and not finished yet, in order, by utterance id. */
	private final Map<String, Utterance> queued = new LinkedHashMap<String, Utterance>();

	/**
	 * @param context the activity or service that speaks
	 */
	public SpeechClient(Context context) {
		this.context = context;
	}

	/**
	 * Starts the TTS engine. The connection listener hears onSpeechServerConnected once the engine
	 * is ready, or onSpeechServerLost if it fails to start.
	 */
	public void connect() {
		if (tts != null) {
			return;
		}
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				onEngineInit(status);
			}
		});
	}

	/**
	 * Stops the speech and shuts the engine down. A listener that had been told the engine was
	 * ready hears onSpeechServerLost.
	 */
	public void release() {
		boolean wasReady = ready;
		ready = false;
		pending.clear();
		queued.clear();
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if (wasReady && connectionListener != null) {
			connectionListener.onSpeechServerLost();
		}
	}

	/**
	 * @param tp processor applied to every text before it is spoken, or null for none
	 */
	public void setTextProcessor(TextProcessor tp) {
		textProcessor = tp;
	}

	/**
	 * @param l listener of the engine's connection state, or null for none
	 */
	public void setSpeechConnectionListener(SpeechConnectionListener l) {
		connectionListener = l;
	}

	/**
	 * Reloads the voice setting; the new voice is used from the next utterance on.
	 * @param sharedPreferences the common preference store
	 * @param key the changed key, or null for all
	 */
	public void onHandleSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (sharedPreferences != null && (key == null || KEY_VOICE.equals(key))) {
			voiceSetting = sharedPreferences.getString(KEY_VOICE, VOICE_SYSTEM);
			if (ready) {
				applyVoice();
			}
		}
	}

	/**
	 * The voices installed in the TTS engine, sorted by name.
	 * @return the voices, or null before the engine is ready or when it offers none
	 */
	public VocalizerVoice[] getVEVoiceList() {
		if (!ready || tts == null) {
			return null;
		}
		Set<Voice> voices = tts.getVoices();
		if (voices == null) {
			return null;
		}
		List<VocalizerVoice> list = new ArrayList<VocalizerVoice>();
		for (Voice voice : voices) {
			if (voice.getFeatures() != null && voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
				continue;
			}
			Locale locale = voice.getLocale();
			list.add(new VocalizerVoice(voice.getName(), (locale != null) ? locale.getDisplayLanguage() : "",
					getLanguageCode(locale)));
		}
		if (list.isEmpty()) {
			return null;
		}
		Collections.sort(list, new Comparator<VocalizerVoice>() {
			@Override
			public int compare(VocalizerVoice a, VocalizerVoice b) {
				return a.getVoiceName().compareTo(b.getVoiceName());
			}
		});
		return list.toArray(new VocalizerVoice[0]);
	}

	/**
	 * @return a new copy of the default speech properties, which the caller may change
	 */
	public SpeechClient.Properties getDefaultSpeechProps() {
		return new Properties();
	}

	/**
	 * @return true while the speech is muted
	 */
	public boolean isMuted() {
		return muted;
	}

	/**
	 * Queues a text behind the speech in progress.
	 * @param priority priority of the text (see {@link #stop(int)})
	 * @param text the text; null or empty texts are ignored
	 */
	public void speak(int priority, String text) {
		enqueue(priority, text, null, null);
	}

	/**
	 * Queues a text spoken with the given properties.
	 * @param priority priority of the text
	 * @param text the text; null or empty texts are ignored
	 * @param props properties of this utterance, or null for the defaults
	 */
	public void speak(int priority, String text, SpeechClient.Properties props) {
		enqueue(priority, text, props, null);
	}

	/**
	 * Queues an announcement, such as the title of a window or screen.
	 * @param priority priority of the announcement
	 * @param text the announcement; null or empty texts are ignored
	 */
	public void speakAnnounce(int priority, String text) {
		enqueue(priority, text, null, null);
	}

	/**
	 * Queues a text and reports its end.
	 * @param priority priority of the text
	 * @param text the text
	 * @param listener told on the main thread, with the returned id, once the text has been
	 * spoken completely (at once for an empty text); not told when the text is stopped
	 * @return the id of the utterance
	 */
	public String speakNotify(int priority, String text, SpeechClientListener listener) {
		return enqueue(priority, text, null, listener);
	}

	/**
	 * Interrupts the speech when no queued utterance has a priority higher than the given one:
	 * the utterance being spoken and the queued ones are then dropped. Texts waiting for the
	 * engine with this priority or a lower one are dropped too.
	 * @param priority the priority level of the caller
	 */
	public void stop(int priority) {
		for (Iterator<Utterance> it = pending.iterator(); it.hasNext();) {
			if (it.next().priority <= priority) {
				it.remove();
			}
		}
		if (!ready || queued.isEmpty()) {
			return;
		}
		for (Utterance u : queued.values()) {
			if (u.priority > priority) {
				return;
			}
		}
		queued.clear();
		tts.stop();
	}

	private String enqueue(int priority, String text, Properties props, final SpeechClientListener listener) {
		final String id = "sc" + (nextUtteranceNumber++);
		if (textProcessor != null) {
			text = textProcessor.processText(text);
		}
		if (text == null || text.length() == 0) {
			if (listener != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onSpeechCompleted(id);
					}
				});
			}
			return id;
		}
		Utterance u = new Utterance(id, priority, text, (props != null) ? props.pitch : DEFAULT_PITCH, listener);
		if (ready) {
			send(u);
		} else {
			pending.add(u);
		}
		return id;
	}

	/**
	 * Hands an utterance to the engine, behind the ones already queued.
	 */
	private void send(Utterance u) {
		queued.put(u.id, u);
		if (u.pitch != DEFAULT_PITCH && u.pitch > 0) {
			// The pitch is taken when the text is queued, so the normal pitch is restored at once.
			tts.setPitch(u.pitch / 100f);
			if (tts.speak(u.text, TextToSpeech.QUEUE_ADD, null, u.id) != TextToSpeech.SUCCESS) {
				queued.remove(u.id);
			}
			tts.setPitch(1.0f);
		} else if (tts.speak(u.text, TextToSpeech.QUEUE_ADD, null, u.id) != TextToSpeech.SUCCESS) {
			queued.remove(u.id);
		}
	}

	private void onEngineInit(int status) {
		if (status != TextToSpeech.SUCCESS) {
			pending.clear();
			if (tts != null) {
				tts.shutdown();
				tts = null;
			}
			if (connectionListener != null) {
				connectionListener.onSpeechServerLost();
			}
			return;
		}
		if (tts == null) {
			// The engine has been released meanwhile.
			return;
		}
		ready = true;
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				postFinished(utteranceId, true);
			}

			@Override
			public void onError(String utteranceId) {
				postFinished(utteranceId, false);
			}

			@Override
			public void onStop(String utteranceId, boolean interrupted) {
				postFinished(utteranceId, false);
			}
		});
		onHandleSharedPreferenceChanged(AccessiblePreferenceUtil.getCommonSharedPreferences(context), KEY_VOICE);
		List<Utterance> waiting = new ArrayList<Utterance>(pending);
		pending.clear();
		for (Utterance u : waiting) {
			send(u);
		}
		if (connectionListener != null) {
			connectionListener.onSpeechServerConnected();
		}
	}

	/**
	 * Moves the end of an utterance, reported by the engine on any thread, to the main thread;
	 * a completed notify utterance is reported to its listener with its own id instance.
	 */
	private void postFinished(final String utteranceId, final boolean completed) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Utterance u = queued.remove(utteranceId);
				if (completed && u != null && u.listener != null) {
					u.listener.onSpeechCompleted(u.id);
				}
			}
		});
	}

	/**
	 * Selects the voice named in the voice setting, or the engine's default voice for "system"
	 * or a voice the engine does not have.
	 */
	private void applyVoice() {
		String name = null;
		int first = voiceSetting.indexOf('*');
		int last = voiceSetting.lastIndexOf('*');
		if (!VOICE_SYSTEM.equals(voiceSetting) && first != -1 && last > first) {
			name = voiceSetting.substring(first + 1, last);
		}
		Voice chosen = null;
		Set<Voice> voices = (name != null) ? tts.getVoices() : null;
		if (voices != null) {
			for (Voice voice : voices) {
				if (name.equals(voice.getName())) {
					chosen = voice;
					break;
				}
			}
		}
		if (chosen == null) {
			chosen = tts.getDefaultVoice();
		}
		if (chosen != null) {
			tts.setVoice(chosen);
		} else {
			tts.setLanguage(Locale.getDefault());
		}
	}

	/**
	 * The LocaleCommon code of a locale: the code of its country variant when there is one,
	 * otherwise the first code (alphabetically) of its language; null when none matches.
	 */
	private static String getLanguageCode(Locale locale) {
		if (locale == null) {
			return null;
		}
		String code = COUNTRY_CODES.get(locale.getLanguage() + "_" + locale.getCountry());
		if (code != null) {
			return code;
		}
		String iso3;
		try {
			iso3 = locale.getISO3Language();
		} catch (MissingResourceException e) {
			return null;
		}
		for (Map.Entry<String, String> entry : LocaleCommon.localeMap.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(iso3) && (code == null || entry.getKey().compareTo(code) < 0)) {
				code = entry.getKey();
			}
		}
		return code;
	}
}
