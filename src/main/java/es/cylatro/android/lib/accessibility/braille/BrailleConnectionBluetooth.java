package es.cylatro.android.lib.accessibility.braille;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial port (RFCOMM) connection to a bonded Bluetooth braille display. A worker thread
 * connects, reports the result to the engine, then passes every received byte to it until the
 * link drops or close() is called, and finally reports the disconnection.
 */
public class BrailleConnectionBluetooth extends BrailleConnection {
	private static final String TAG = "BT";

	/**
	 * Well-known UUID of the serial port profile.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BrailleEngine mEngine;
	private String mDeviceAddress = null;
	private BluetoothSocket mSocket = null;
	private OutputStream mOutStream = null;
	private Thread mThread = null;
	private boolean bClosed = false;

	/**
	 * @param engine engine that receives the connection result and the incoming bytes
	 */
	public BrailleConnectionBluetooth(BrailleEngine engine) {
		mEngine = engine;
	}

	/**
	 * Sets the Bluetooth address of the display; must be called before connect().
	 * @param address address such as "00:11:22:AA:BB:CC"
	 */
	public void setDeviceAddress(String address) {
		mDeviceAddress = address;
	}

	/**
	 * Creates the RFCOMM socket and starts the thread that connects and reads.
	 * @return false when there is no adapter, the address is wrong or the socket cannot be made
	 */
	@Override
	public synchronized boolean connect() {
		if (mThread != null)
			return true;
		final BluetoothSocket socket;
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null || mDeviceAddress == null)
				return false;
			BluetoothDevice device = adapter.getRemoteDevice(mDeviceAddress);
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (Exception ex) {
			Log.e(TAG, "Bluetooth socket creation failed: " + ex);
			return false;
		}
		mSocket = socket;
		bClosed = false;
		mThread = new Thread("BrailleBluetooth") {
			@Override
			public void run() {
				runConnection(socket);
			}
		};
		mThread.start();
		return true;
	}

	/**
	 * Closes the socket and interrupts the worker thread, which then ends.
	 */
	@Override
	public void close() {
		BluetoothSocket socket;
		Thread thread;
		synchronized (this) {
			bClosed = true;
			socket = mSocket;
			thread = mThread;
			mSocket = null;
			mOutStream = null;
			mThread = null;
		}
		closeSocket(socket);
		if (thread != null)
			thread.interrupt();
	}

	/**
	 * Writes bytes to the socket.
	 * @return false when not connected or the write fails
	 */
	@Override
	public boolean write(byte[] data) {
		OutputStream out;
		synchronized (this) {
			out = mOutStream;
		}
		if (out == null || data == null)
			return false;
		try {
			synchronized (out) {
				out.write(data);
				out.flush();
			}
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "Bluetooth write failed: " + ex);
			return false;
		}
	}

	/**
	 * Body of the worker thread. Always ends with notifyConnection(false), whether the connect
	 * failed, the link dropped or close() was called.
	 */
	private void runConnection(BluetoothSocket socket) {
		try {
			// Discovery slows down connecting; stopping it may need a permission the app lacks.
			try {
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			} catch (Exception ignored) {
			}
			socket.connect();
			InputStream in = socket.getInputStream();
			synchronized (this) {
				if (bClosed || mSocket != socket)
					throw new IOException("closed while connecting");
				mOutStream = socket.getOutputStream();
			}
			mEngine.notifyConnection(true);
			byte[] buffer = new byte[256];
			int count;
			while ((count = in.read(buffer)) >= 0) {
				for (int i = 0; i < count; i++)
					mEngine.notifyDataReceived(buffer[i]);
			}
		} catch (Exception ex) {
			Log.i(TAG, "Bluetooth connection ended: " + ex);
		}
		synchronized (this) {
			if (mSocket == socket) {
				mSocket = null;
				mOutStream = null;
				mThread = null;
			}
		}
		closeSocket(socket);
		mEngine.notifyConnection(false);
	}

	private static void closeSocket(BluetoothSocket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception ignored) {
			}
		}
	}
}
