package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Stands in for the platform's telephony binder interface, of which only the four call-control
 * calls the phone helper makes are declared (the platform copy no longer has them). Under
 * Robolectric this class is loaded in place of the platform one (see the test runner
 * es.cylatro.android.start.HostRunner), so it names no platform type besides RemoteException
 * (a throws clause, which is never loaded).
 */
public interface ITelephony {
	/** Answers the ringing call. */
	void answerRingingCall() throws RemoteException;

	/** Ends the current call; true when it was ended. */
	boolean endCall() throws RemoteException;

	/** Silences the ringer of the incoming call. */
	void silenceRinger() throws RemoteException;

	/** Brings the system in-call screen to the front, with its dialpad when asked. */
	boolean showCallScreenWithDialpad(boolean showDialpad) throws RemoteException;
}
