package es.cylatro.android.lib.accessibility.braille;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * USB connection to a Braille2Go display. connect() opens the first attached USB device the app
 * may use that has a bulk input and a bulk output endpoint; a worker thread then passes every
 * received byte to the engine until the device goes away or close() is called.
 */
public class BrailleConnectionBraille2Go extends BrailleConnection {
	private static final String TAG = "BT";
	private static final int WRITE_TIMEOUT = 1000;

	private final BrailleEngine mEngine;
	private UsbDeviceConnection mConnection = null;
	private UsbInterface mInterface = null;
	private UsbEndpoint mEndpointIn = null;
	private UsbEndpoint mEndpointOut = null;

	/**
	 * @param engine engine that receives the connection result and the incoming bytes
	 */
	public BrailleConnectionBraille2Go(BrailleEngine engine) {
		mEngine = engine;
	}

	/**
	 * Opens the display and starts the reading thread.
	 * @return false when no usable USB device is attached
	 */
	@Override
	public synchronized boolean connect() {
		if (mConnection != null)
			return true;
		Context context = getApplicationContext();
		UsbManager manager = (context != null)
				? (UsbManager) context.getSystemService(Context.USB_SERVICE) : null;
		if (manager != null) {
			for (UsbDevice device : manager.getDeviceList().values()) {
				if (manager.hasPermission(device) && open(manager, device)) {
					final UsbDeviceConnection connection = mConnection;
					final UsbEndpoint in = mEndpointIn;
					new Thread("BrailleUsb") {
						@Override
						public void run() {
							readLoop(connection, in);
						}
					}.start();
					return true;
				}
			}
		}
		Log.e(TAG, "No Braille2Go USB device attached");
		return false;
	}

	/**
	 * Releases the device, which ends the reading thread.
	 */
	@Override
	public synchronized void close() {
		if (mConnection != null) {
			mConnection.releaseInterface(mInterface);
			mConnection.close();
			mConnection = null;
		}
	}

	/**
	 * Sends bytes through the bulk output endpoint.
	 * @return false when not open or not every byte was sent
	 */
	@Override
	public synchronized boolean write(byte[] data) {
		if (mConnection == null || data == null)
			return false;
		return mConnection.bulkTransfer(mEndpointOut, data, data.length, WRITE_TIMEOUT) == data.length;
	}

	/**
	 * Opens a device that has an interface with bulk input and output endpoints.
	 */
	private boolean open(UsbManager manager, UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			UsbEndpoint in = null;
			UsbEndpoint out = null;
			for (int e = 0; e < intf.getEndpointCount(); e++) {
				UsbEndpoint ep = intf.getEndpoint(e);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
					in = ep;
				else
					out = ep;
			}
			if (in == null || out == null)
				continue;
			UsbDeviceConnection connection = manager.openDevice(device);
			if (connection == null)
				return false;
			if (!connection.claimInterface(intf, true)) {
				connection.close();
				return false;
			}
			mConnection = connection;
			mInterface = intf;
			mEndpointIn = in;
			mEndpointOut = out;
			return true;
		}
		return false;
	}

	/**
	 * Body of the reading thread: reports the connection, passes on the received bytes and
	 * reports the disconnection once a read fails.
	 */
	private void readLoop(UsbDeviceConnection connection, UsbEndpoint in) {
		mEngine.notifyConnection(true);
		byte[] buffer = new byte[Math.max(in.getMaxPacketSize(), 64)];
		int count;
		while ((count = connection.bulkTransfer(in, buffer, buffer.length, 0)) >= 0) {
			for (int i = 0; i < count; i++)
				mEngine.notifyDataReceived(buffer[i]);
		}
		synchronized (this) {
			if (mConnection == connection)
				close();
		}
		mEngine.notifyConnection(false);
	}

	/**
	 * The engine does not hand out its context, so the application of this process is used.
	 */
	private static Context getApplicationContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception ex) {
			return null;
		}
	}
}
