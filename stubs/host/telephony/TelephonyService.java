package host.telephony;

import java.util.ArrayList;
import java.util.List;

import com.android.internal.telephony.ITelephony;

/**
 * Host stand-in for the device's telephony service behind TelephonyManager: it takes the
 * call-control requests of ITelephony and records each one, in order, by its method name. The
 * call state itself is given by Robolectric's telephony (ShadowTelephonyManager.setCallState).
 */
public class TelephonyService implements ITelephony {
	/** The requests received, oldest first, e.g. "silenceRinger" or "showCallScreenWithDialpad(true)". */
	public final List<String> requests = new ArrayList<String>();

	@Override
	public void answerRingingCall() {
		requests.add("answerRingingCall");
	}

	@Override
	public boolean endCall() {
		requests.add("endCall");
		return true;
	}

	@Override
	public void silenceRinger() {
		requests.add("silenceRinger");
	}

	@Override
	public boolean showCallScreenWithDialpad(boolean showDialpad) {
		requests.add("showCallScreenWithDialpad(" + showDialpad + ")");
		return true;
	}
}
