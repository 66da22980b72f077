package es.cylatro.android.lib.accessibility.braille;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written binder interface through which the braille server calls back into its client.
 * Both sides must agree on DESCRIPTOR, the transaction codes and the exact parcel layout of each
 * call.
 */
public interface IBrailleCallback extends IInterface {
	/**
	 * Simulates a key press on the client.
	 * @param key key code
	 * @param longPress whether the key was long pressed
	 */
	public void simulateKey(int key, boolean longPress) throws RemoteException;

	/**
	 * Simulates a character typed on the braille keyboard.
	 * @param c typed character
	 */
	public void simulateChar(char c) throws RemoteException;

	/**
	 * Invokes the command chosen by a braille key chord.
	 * @param keysState state of the braille keys, with the suggested command
	 */
	public void invokeCommand(BrailleKeys keysState) throws RemoteException;

	/**
	 * Adds text to the control that has the focus.
	 * @param textToAdd text to add
	 * @param insertAndReplace insertion mode
	 */
	public void addTextToCurrentControl(String textToAdd, boolean insertAndReplace)
			throws RemoteException;

	/**
	 * Activates the element associated with a record.
	 * @param recordId record id of the displayed text
	 */
	public void activate(int recordId) throws RemoteException;

	/**
	 * Speaks text on behalf of the braille layer.
	 * @param flush speech priority
	 * @param textToSpeech text to speak
	 */
	public void speak(int flush, String textToSpeech) throws RemoteException;

	/**
	 * Stops speech started by the braille layer.
	 * @param stopOnId priority of the speech to stop
	 */
	public void stop(int stopOnId) throws RemoteException;

	/**
	 * Reports that the braille display is connected.
	 */
	public void onBrailleConnected() throws RemoteException;

	/**
	 * Reports that the braille display is disconnected.
	 */
	public void onBrailleDisconnected() throws RemoteException;

	/**
	 * Asks the client to send its contents to the display again.
	 */
	public void onBrailleRefreshContents() throws RemoteException;

	/**
	 * Stores an int setting in the client's preferences.
	 */
	public void setIntSetting(String key, int value) throws RemoteException;

	/**
	 * Stores a boolean setting in the client's preferences.
	 */
	public void setBooleanSetting(String key, boolean value) throws RemoteException;

	/**
	 * Stores a string setting in the client's preferences.
	 */
	public void setStringSetting(String key, String value) throws RemoteException;

	/**
	 * Reads an int setting from the client's preferences.
	 * @return the stored value, or defValue
	 */
	public int getIntSetting(String key, int defValue) throws RemoteException;

	/**
	 * Reads a boolean setting from the client's preferences.
	 * @return the stored value, or defValue
	 */
	public boolean getBooleanSetting(String key, boolean defValue) throws RemoteException;

	/**
	 * Reads a string setting from the client's preferences.
	 * @return the stored value, or defValue
	 */
	public String getStringSetting(String key, String defValue) throws RemoteException;

	/**
	 * Binder side of IBrailleCallback. Incoming transactions are unpacked and passed to the
	 * methods the subclass implements.
	 */
	public static abstract class Stub extends Binder implements IBrailleCallback {
		private static final String DESCRIPTOR = "es.cylatro.android.lib.accessibility.braille.IBrailleCallback";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order. Changing any of them
		 * breaks callers built with the old numbering.
		 */
		static final int TRANSACTION_simulateKey = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_simulateChar = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_invokeCommand = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_addTextToCurrentControl = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_activate = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_speak = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_onBrailleConnected = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_onBrailleDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_onBrailleRefreshContents = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_setIntSetting = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_setBooleanSetting = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_setStringSetting = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_getIntSetting = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_getBooleanSetting = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_getStringSetting = (IBinder.FIRST_CALL_TRANSACTION + 15);

		/**
		 * Attaches this object as the local implementation of DESCRIPTOR.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Wraps a binder as an IBrailleCallback.
		 * @param obj binder received from the client, may be null
		 * @return null for a null binder, the Stub itself in the same process, otherwise a Proxy
		 */
		public static IBrailleCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// In the same process the Stub itself is returned and calls skip parceling; otherwise
			// calls go through a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

			if ((iin != null) && (iin instanceof IBrailleCallback))
				return (IBrailleCallback) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_simulateKey: {
				// Rejects a parcel whose interface token is not DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				int key = data.readInt();
				// Booleans travel as an int, 1 or 0.
				boolean longPress = (0 != data.readInt());
				simulateKey(key, longPress);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_simulateChar: {
				data.enforceInterface(DESCRIPTOR);
				// The char travels as an int.
				char c = (char) data.readInt();
				simulateChar(c);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_invokeCommand: {
				data.enforceInterface(DESCRIPTOR);
				BrailleKeys keysState = null;
				// A leading int 0 means null keys. Nonzero means a BrailleKeys follows.
				if (data.readInt() != 0)
					keysState = BrailleKeys.CREATOR.createFromParcel(data);
				invokeCommand(keysState);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_addTextToCurrentControl: {
				data.enforceInterface(DESCRIPTOR);
				String textToAdd = data.readString();
				boolean insertAndReplace = (0 != data.readInt());
				addTextToCurrentControl(textToAdd, insertAndReplace);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_activate: {
				data.enforceInterface(DESCRIPTOR);
				int recordId = data.readInt();
				activate(recordId);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_speak: {
				data.enforceInterface(DESCRIPTOR);
				int flush = data.readInt();
				String textToSpeech = data.readString();
				speak(flush, textToSpeech);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stop: {
				data.enforceInterface(DESCRIPTOR);
				int stopOnId = data.readInt();
				stop(stopOnId);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onBrailleConnected: {
				data.enforceInterface(DESCRIPTOR);
				onBrailleConnected();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onBrailleDisconnected: {
				data.enforceInterface(DESCRIPTOR);
				onBrailleDisconnected();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onBrailleRefreshContents: {
				data.enforceInterface(DESCRIPTOR);
				onBrailleRefreshContents();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setIntSetting: {
				data.enforceInterface(DESCRIPTOR);
				String key = data.readString();
				int value = data.readInt();
				setIntSetting(key, value);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setBooleanSetting: {
				data.enforceInterface(DESCRIPTOR);
				String key = data.readString();
				boolean value = (0 != data.readInt());
				setBooleanSetting(key, value);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setStringSetting: {
				data.enforceInterface(DESCRIPTOR);
				String key = data.readString();
				String value = data.readString();
				setStringSetting(key, value);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getIntSetting: {
				data.enforceInterface(DESCRIPTOR);
				String key = data.readString();
				int defValue = data.readInt();
				int iRet = getIntSetting(key, defValue);
				reply.writeNoException();
				reply.writeInt(iRet);
				return true;
			}
			case TRANSACTION_getBooleanSetting: {
				data.enforceInterface(DESCRIPTOR);
				String key = data.readString();
				boolean defValue = (0 != data.readInt());
				boolean bRet = getBooleanSetting(key, defValue);
				reply.writeNoException();
				reply.writeInt(bRet ? 1 : 0);
				return true;
			}
			case TRANSACTION_getStringSetting: {
				data.enforceInterface(DESCRIPTOR);
				String key = data.readString();
				String defValue = data.readString();
				String sRet = getStringSetting(key, defValue);
				reply.writeNoException();
				reply.writeString(sRet);
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IBrailleCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void simulateKey(int key, boolean longPress)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(key);
					data.writeInt(longPress ? 1 : 0);
					// Flags 0 makes this a blocking call. readException rethrows an exception
					// written by the remote side.
					mRemote.transact(Stub.TRANSACTION_simulateKey, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels go back to the pool even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void simulateChar(char c) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(c);
					mRemote.transact(Stub.TRANSACTION_simulateChar, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void invokeCommand(BrailleKeys keysState)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (keysState != null) {
						data.writeInt(1);
						keysState.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_invokeCommand, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void addTextToCurrentControl(String textToAdd,
					boolean insertAndReplace) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(textToAdd);
					data.writeInt(insertAndReplace ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_addTextToCurrentControl,
							data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void activate(int recordId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(recordId);
					mRemote.transact(Stub.TRANSACTION_activate, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void speak(int flush, String textToSpeech)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(flush);
					data.writeString(textToSpeech);
					mRemote.transact(Stub.TRANSACTION_speak, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stop(int stopOnId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(stopOnId);
					mRemote.transact(Stub.TRANSACTION_stop, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onBrailleConnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onBrailleConnected, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onBrailleDisconnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onBrailleDisconnected, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onBrailleRefreshContents() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onBrailleRefreshContents,
							data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setIntSetting(String key, int value)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(key);
					data.writeInt(value);
					mRemote.transact(Stub.TRANSACTION_setIntSetting, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setBooleanSetting(String key, boolean value)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(key);
					data.writeInt(value ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_setBooleanSetting, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setStringSetting(String key, String value)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(key);
					data.writeString(value);
					mRemote.transact(Stub.TRANSACTION_setStringSetting, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getIntSetting(String key, int defValue)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(key);
					data.writeInt(defValue);
					mRemote.transact(Stub.TRANSACTION_getIntSetting, data, reply, 0);
					reply.readException();
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public boolean getBooleanSetting(String key, boolean defValue)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(key);
					data.writeInt(defValue ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_getBooleanSetting, data,
							reply, 0);
					reply.readException();
					// The boolean travels as an int, 1 or 0.
					result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public String getStringSetting(String key, String defValue)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(key);
					data.writeString(defValue);
					mRemote.transact(Stub.TRANSACTION_getStringSetting, data,
							reply, 0);
					reply.readException();
					result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
	}
}
