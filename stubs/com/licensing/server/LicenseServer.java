package com.licensing.server;

/**
 * Stands in for the licence server of the vendor: it refuses every activation request. The
 * real server is a remote service that is not available here.
 */
public final class LicenseServer {
	private LicenseServer() {
	}

	/**
	 * Asks the server to activate the licence of an app.
	 *
	 * @param packageName package of the app asking
	 * @return true when the licence is accepted; always false (refused)
	 */
	public static boolean requestActivation(String packageName) {
		return false;
	}
}
