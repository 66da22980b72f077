/*
 * Runs the singleton AccessibleASR through two recognition sessions against Robolectric's speech
 * recognizer shadow and records every listener callback as one string in a shared list, so each
 * assertion checks both which callbacks arrived and their order. The first session starts with no
 * recognition service, then with one registered in the shadow package manager. That session feeds
 * ready, speech start, an in-speech error, results, end of speech and a late error. The second
 * session feeds only ready and an error, so the two sessions show which errors reach the listener
 * depending on whether the user had started speaking.
 */
package es.cylatro.android.lib.accessibility.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

/**
 * Speech recognition as the README shows it, against Robolectric's speech recognizer.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibleASRTest {

	@Test
	public void recognitionDeliversResultsAndErrorsOutsideTheUsersSpeech() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> heard = new ArrayList<String>();
		// Each callback appends to the same list: start as "started", results as their own
		// strings, errors as "error " plus the code.
		AccessibleASRListener listener = new AccessibleASRListener() {
			public void onASRStarted() { heard.add("started"); }
			public void onASRResults(ArrayList<String> results) { heard.addAll(results); }
			public void onASRError(int error) { heard.add("error " + error); }
		};
		// No recognition service installed: the listener hears -1.
		assertTrue(!AccessibleASR.getInstance().startVoiceRecognizer(app, listener));
		// Registering a service whose filter matches RecognitionService.SERVICE_INTERFACE lets the
		// platform's lookup for recognition services find one, so the next start succeeds.
		ComponentName service = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		assertTrue(AccessibleASR.getInstance().startVoiceRecognizer(app, listener));
		// The shadow keeps the most recently created recognizer, which is the one
		// startVoiceRecognizer just built.
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// Ready for speech is what the listener sees as "started" in the expected list.
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		// The user begins to speak (the shadow has no trigger for it): an error while the user
		// still speaks is not reported.
		RecognitionListener recognition = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(shadowOf(recognizer), "getState"), "recognitionListener");
		// Calls the listener the code registered with the recognizer directly, reached by
		// reflection through the shadow's state.
		recognition.onBeginningOfSpeech();
		// ERROR_NO_MATCH arrives mid-speech and is absent from the expected list.
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("call home")));
		shadowOf(recognizer).triggerOnResults(results);
		shadowOf(recognizer).triggerOnEndOfSpeech();
		// After end of speech the timeout error is passed on, giving the last entry of the
		// expected list.
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		// Shutting down before the second start lets the singleton begin a fresh session.
		AccessibleASR.getInstance().shutDown();
		assertEquals(Arrays.asList("error -1", "started", "call home", "error " + SpeechRecognizer.ERROR_SPEECH_TIMEOUT), heard);

		// Silence: an error before the user begins to speak is reported.
		heard.clear();
		// The list was cleared, so only this session's callbacks are compared below.
		assertTrue(AccessibleASR.getInstance().startVoiceRecognizer(app, listener));
		recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		AccessibleASR.getInstance().shutDown();
		assertEquals(Arrays.asList("started", "error " + SpeechRecognizer.ERROR_SPEECH_TIMEOUT), heard);
	}
}
