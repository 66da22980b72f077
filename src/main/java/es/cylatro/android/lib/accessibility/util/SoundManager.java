package es.cylatro.android.lib.accessibility.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Earcons for navigation events (focus change, touch exploration, limit reached, list wrap and
 * scroll position), played as short synthesised tones on the media stream. When no tone generator
 * can be created the earcons are silent.
 */
public class SoundManager {

	/** Tone volume, 0 to ToneGenerator.MAX_VOLUME. */
	private static final int TONE_VOLUME = 60;

	/** Length of the short earcons, in milliseconds. */
	private static final int SHORT_TONE_MS = 40;

	/** Length of the limit and list-loop earcons, in milliseconds. */
	private static final int LONG_TONE_MS = 150;

	/** Scroll tones, each higher than the one before, from the top of a list to its bottom. */
	private static final int[] SCROLL_TONES = { ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
			ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_9,
			ToneGenerator.TONE_DTMF_C, ToneGenerator.TONE_DTMF_D };

	private ToneGenerator toneGenerator = null;

	/**
	 * Creates the sound manager and its tone generator.
	 * @param context The owning context.
	 */
	public SoundManager(Context context) {
		try {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_VOLUME);
		} catch (RuntimeException e) {
			// No audio available: every earcon stays silent.
			toneGenerator = null;
		}
	}

	/**
	 * Plays the earcon of a focus move.
	 */
	public void notifyFocusChangeEvent() {
		play(ToneGenerator.TONE_PROP_BEEP, SHORT_TONE_MS);
	}

	/**
	 * Plays the earcon of touch exploration reaching an element.
	 */
	public void notifyFocusExploreEvent() {
		play(ToneGenerator.TONE_PROP_ACK, SHORT_TONE_MS);
	}

	/**
	 * Plays the earcon of a list or text boundary.
	 */
	public void notifyLimitReached() {
		play(ToneGenerator.TONE_PROP_NACK, LONG_TONE_MS);
	}

	/**
	 * Plays the earcon of list navigation wrapping around.
	 */
	public void notifyListLoopEvent() {
		play(ToneGenerator.TONE_PROP_BEEP2, LONG_TONE_MS + 100);
	}

	/**
	 * Plays the scroll earcon, higher the further down the list.
	 * @param rate Position in the list from 1.0 (top) to 2.0 (bottom); values outside are clamped
	 *            and an undefined value plays the middle tone.
	 */
	public void notifyScrollEvent(float rate) {
		float position = Float.isNaN(rate) ? 0.5f : Math.max(0f, Math.min(1f, rate - 1f));
		play(SCROLL_TONES[Math.round(position * (SCROLL_TONES.length - 1))], SHORT_TONE_MS);
	}

	/**
	 * Reloads the sound settings after a preference change. The common store holds no sound
	 * setting, so the earcons are always on and nothing needs reloading.
	 * @param sharedPreferences The common preference store.
	 * @param key The changed key, or null for all.
	 */
	public void onHandleSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// No sound preference exists in the store.
	}

	/**
	 * Releases the tone generator; later earcons are silent.
	 */
	public synchronized void shutDown() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	/**
	 * Starts a tone, replacing any tone still playing. Audio failures are ignored.
	 */
	private synchronized void play(int toneType, int durationMs) {
		if (toneGenerator == null) {
			return;
		}
		try {
			toneGenerator.startTone(toneType, durationMs);
		} catch (RuntimeException e) {
			// A failing earcon must not disturb navigation.
		}
	}
}
