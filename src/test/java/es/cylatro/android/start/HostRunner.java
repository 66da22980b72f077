package es.cylatro.android.start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowTelephonyManager;

import com.android.internal.telephony.ITelephony;

import android.telephony.TelephonyManager;
import host.telephony.TelephonyService;

/**
 * Robolectric with the device's telephony service: ITelephony is the stand-in of stubs/ (loaded
 * outside the sandbox, as Robolectric's Android jar has a copy without the call-control calls) and
 * TelephonyManager hands out {@link TelephonyService} as the device would hand out its binder.
 * Used by the start's host and by the tests of the phone helper.
 */
public class HostRunner extends RobolectricTestRunner {

	/** @param testClass the test class or the start's host */
	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(ITelephony.class.getName()).build();
	}

	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		return new Class<?>[] { DeviceTelephonyManager.class };
	}

	/** Robolectric's telephony, with the device's telephony service behind getITelephony. */
	@Implements(TelephonyManager.class)
	public static class DeviceTelephonyManager extends ShadowTelephonyManager {
		/** The device's telephony service; null for a device that has none. */
		public static TelephonyService service = new TelephonyService();

		@Implementation
		protected static ITelephony getITelephony() {
			return service;
		}
	}
}
