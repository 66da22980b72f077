/*
 * Speech recognition for callers through one shared instance, chosen by platform level: below
 * FROYO a stub that only reports failure, otherwise a wrapper around the platform
 * SpeechRecognizer. The wrapper keeps one recognizer, the caller's context and listener in fields.
 * It relays recognizer callbacks through an inner listener to the AccessibleASRListener. A session
 * runs startVoiceRecognizer, then optionally stopRecognizer or cancelRecognizer. shutDown destroys
 * the recognizer and clears the fields, and a later start builds a new recognizer. Two speech
 * flags, reset at each start and set by callbacks, decide whether an error reaches the caller.
 */
package es.cylatro.android.lib.accessibility.asr;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

public abstract class AccessibleASR {
    /**
     * Each Holder class is initialised only on its first use, so only the chosen variant is ever
     * constructed, and every call on the same branch returns that one instance.
     */
    public static AccessibleASR getInstance() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return AccessibleASROld.Holder.sInstance;
        } else {
            return AccessibleASRNew.Holder.sInstance;
        }
    }

    public abstract boolean startVoiceRecognizer(Context context,AccessibleASRListener listener);
    public abstract boolean stopRecognizer();
    public abstract boolean cancelRecognizer();
    public abstract void shutDown();

    private static class AccessibleASROld extends AccessibleASR {

        private static class Holder {
            private static final AccessibleASROld sInstance = new AccessibleASROld();
        }

        public AccessibleASROld() {
        }

        @Override
        public boolean startVoiceRecognizer(Context context,
                                            AccessibleASRListener listener) {
            // This variant has no recognizer, so it reports code -1 to the listener at once and
            // returns false; with a null listener nothing is reported.
            if (listener != null) {
                listener.onASRError(-1);
            }

            return false;
        }

        @Override
        public boolean stopRecognizer() {
            return false;
        }

        @Override
        public void shutDown() {
            return;
        }

        @Override
        public boolean cancelRecognizer() {
            return false;
        }
    }

    private static class AccessibleASRNew extends AccessibleASR {

        private static class Holder {
            private static final AccessibleASRNew sInstance = new AccessibleASRNew();
        }

        public AccessibleASRNew() {
        }

        /**
         * Created on the first successful start and reused by later sessions until shutDown sets
         * it back to null.
         */
        private SpeechRecognizer recognizer = null;

        private Context context = null;

        /**
         * The inner listener reads this field at callback time, so clearing it in cancelRecognizer
         * or shutDown drops any later callbacks.
         */
        private AccessibleASRListener listener = null;

        @Override
        public boolean startVoiceRecognizer(Context context,
                                            AccessibleASRListener listener) {
            boolean bRet = false;


            try {
                // A null listener skips everything: no recognizer is created, nothing is reported
                // and false is returned. A non-null one replaces any earlier listener, so
                // callbacks still pending from a previous session go to the new caller.
                if (listener != null) {
                    this.listener = listener;
                    this.context = context;

                    // When no recognition service is available, the caller gets code -1 and the
                    // method returns false.
                    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                        listener.onASRError(-1);
                    } else {
                        if (null == this.recognizer) {
                            this.recognizer = SpeechRecognizer
                                    .createSpeechRecognizer(context);
                        }

                        if (null == this.recognizer) {
                            listener.onASRError(-1);
                        } else {
                            // A fresh inner listener is attached for each session; all of them
                            // share the outer fields, so none holds state of its own.
                            this.recognizer
                                    .setRecognitionListener(new NewRecognizerListener());
                            Intent intent = new Intent(
                                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                                    "Mobile Accessibility");
                            intent.putExtra(
                                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                            // Passes the package name of the stored context along with the
                            // request.
                            intent.putExtra("calling_package", this.context
                                    .getPackageName());
                            Log.i("EDIT", "Starting listening");
                            // Reset before startListening so flags left over from an earlier
                            // session cannot hold back or let through this session's errors.
                            isBeginningOfSpeech = false;
                            isEndOfSpeech = false;
                            this.recognizer.startListening(intent);
                            // True only means listening was requested; later failures still arrive
                            // through onError.
                            bRet = true;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception makes the method return false without telling the listener, though
                // the listener and context fields may already be replaced.
                Log.e("EDIT", "startVoiceRecognizer EXCEPTION: " + e);
            }
            return bRet;
        }

        @Override
        public boolean stopRecognizer() {
            // Asks the recognizer to stop capturing so it can deliver results. Returns true even
            // when no recognizer exists.
            if (this.recognizer != null) {
                this.recognizer.stopListening();
            }

            return true;
        }

        @Override
        public boolean cancelRecognizer() {
            try {
                if (this.recognizer != null) {
                    // The listener is cleared before cancel, so nothing from the cancelled session
                    // reaches the caller. Returns false when there is no recognizer or cancel
                    // throws, though in the second case the listener is already gone.
                    this.listener = null;
                    this.recognizer.cancel();
                    return true;
                }
            } catch (Exception e) {

            }

            return false;
        }

        @Override
        public void shutDown() {
            try {
                if (this.recognizer != null) {
                    // Nulling after destroy makes the next start create a new recognizer instead
                    // of reusing a destroyed one.
                    this.recognizer.destroy();
                    this.recognizer = null;
                }
                this.listener = null;
                this.context = null;
            } catch (Exception e) {

            }
        }

        private class NewRecognizerListener implements RecognitionListener {
            public void onBeginningOfSpeech() {
                Log.i("EDIT", "onBeginningOfSpeech");
                // Example: after this callback, with isEndOfSpeech still false, an error is only
                // logged. Once onEndOfSpeech sets its flag, the next error is forwarded. If speech
                // never began, every error is forwarded.
                isBeginningOfSpeech = true;
            }

            public void onBufferReceived(byte[] buffer) {
                return;
            }

            public void onEndOfSpeech() {
                Log.i("EDIT", "onEndOfSpeech");
                isEndOfSpeech = true;
            }

            public void onError(int error) {
                try {
                    // Errors that arrive while the user speaks, between onBeginningOfSpeech and
                    // onEndOfSpeech, are only logged and never reach the caller; every other error
                    // code is forwarded.
                    if (isBeginningOfSpeech && !isEndOfSpeech) {
                        Log.i("EDIT", "User is still speaking, ignoring error "
                                + error);
                    } else {
                        Log.i("EDIT", "onError: " + error);
                        if (listener != null) {
                            listener.onASRError(error);
                        }
                    }
                } catch (Exception e) {
                    Log.e("EDIT", "onError EXCEPTION: " + e);
                }
            }

            public void onEvent(int eventType, Bundle params) {
                return;
            }

            public void onPartialResults(Bundle partialResults) {
                return;
            }

            public void onReadyForSpeech(Bundle params) {
                try {
                    if (listener != null) {
                        // Readiness for speech is what the caller sees as the start of
                        // recognition.
                        listener.onASRStarted();
                    }
                } catch (Exception e) {
                    Log.e("EDIT", "onReadyForSpeech EXCEPTION: " + e);
                }
            }

            public void onResults(Bundle results) {
                try {
                    if (listener != null) {
                        // The list comes straight from the bundle; it is null when the bundle
                        // lacks that key, and the caller must handle that.
                        listener.onASRResults(results
                                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
                    }
                } catch (Exception e) {
                    Log.e("EDIT", "onResults EXCEPTION: " + e);
                }
            }

            public void onRmsChanged(float rmsdB) {
                return;
            }
        }

        /**
         * Set by onEndOfSpeech and cleared at each start; it ends the window in which onError
         * stays silent.
         */
        private boolean isEndOfSpeech = false;

        /**
         * Set when the user begins to speak; written and read as isEndOfSpeech is.
         */
        private boolean isBeginningOfSpeech = false;
    }
}
