/*
 * Defines the binder interface clients use to reach BrailleServer, as a Stub and Proxy pair in the
 * AIDL pattern. Proxy writes each call into a Parcel headed by the interface descriptor and sends
 * it with a transaction code; Stub.onTransact checks that descriptor, reads arguments in the same
 * order, calls the implementation and writes a no-exception header plus any result. asInterface
 * hands back the local object when the binder lives in the same process, so no parcels are used.
 * Both sides must agree on codes and field order.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBrailleServer extends IInterface {
	public boolean isBrailleEnabled() throws RemoteException;

	public void addMessage(BrailleMessage message) throws RemoteException;

	public void connectDevice() throws RemoteException;

	public void disconnectDevice() throws RemoteException;

	public void notifySettingsChange(String key) throws RemoteException;

	public void setClientCallback(IBrailleCallback callback, long timestamp) throws RemoteException;

	public static abstract class Stub extends Binder implements IBrailleServer {
		private static final String DESCRIPTOR = "es.cylatro.android.lib.accessibility.braille.IBrailleServer";
		/**
		 * Offsets from FIRST_CALL_TRANSACTION need not follow declaration order, but each must be
		 * distinct and identical on both ends of the binder.
		 */
		static final int TRANSACTION_isBrailleEnabled = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_addMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_notifySettingsChange = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_connectDevice = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_disconnectDevice = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setClientCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);

		public Stub() {
			// Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
			// this object in-process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IBrailleServer asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// Non-null only when the binder is a local Stub; a remote binder gets wrapped in a
			// Proxy instead.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

			if ((iin != null) && (iin instanceof IBrailleServer))
				return (IBrailleServer) iin;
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
				// Answers the framework's descriptor query without calling the implementation.
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isBrailleEnabled: {
				// Rejects a parcel whose leading token is not DESCRIPTOR, matching
				// writeInterfaceToken in Proxy.
				data.enforceInterface(DESCRIPTOR);
				boolean bRet = isBrailleEnabled();
				reply.writeNoException();
				// The boolean travels as 1 or 0; Proxy reads any nonzero value as true.
				reply.writeInt(bRet ? 1 : 0);
				return true;
			}
			case TRANSACTION_addMessage: {
				data.enforceInterface(DESCRIPTOR);
				BrailleMessage message = null;
				// A leading 0 means the client passed null; any other value means a BrailleMessage
				// follows, mirroring Proxy.addMessage.
				if (data.readInt() != 0)
					message = BrailleMessage.CREATOR.createFromParcel(data);
				addMessage(message);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_connectDevice: {
				data.enforceInterface(DESCRIPTOR);
				connectDevice();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_disconnectDevice: {
				data.enforceInterface(DESCRIPTOR);
				disconnectDevice();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_notifySettingsChange: {
				data.enforceInterface(DESCRIPTOR);
				String key = data.readString();
				notifySettingsChange(key);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setClientCallback: {
				data.enforceInterface(DESCRIPTOR);
				IBrailleCallback callback = null;
				// Read in the order Proxy writes them: the callback binder first, then the
				// timestamp.
				callback = IBrailleCallback.Stub.asInterface(data.readStrongBinder());
				long timestamp = data.readLong();
				setClientCallback(callback, timestamp);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Runs in the client process; every method obtains two parcels and recycles both in
		 * finally, even when transact throws.
		 */
		private static class Proxy implements IBrailleServer {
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
			public void addMessage(BrailleMessage message)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (message != null) {
						data.writeInt(1);
						message.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Flags 0 make the call wait for onTransact; readException rethrows an
					// exception the stub reported, before anything else is read.
					mRemote.transact(Stub.TRANSACTION_addMessage, data, reply,
							0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void notifySettingsChange(String key) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(key);
					mRemote.transact(Stub.TRANSACTION_notifySettingsChange,
							data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void disconnectDevice() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_disconnectDevice, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setClientCallback(IBrailleCallback callback, long timestamp)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder, which lets the server clear its
					// registered client.
					data
							.writeStrongBinder((callback != null) ? callback
									.asBinder() : null);
					data.writeLong(timestamp);
					mRemote.transact(Stub.TRANSACTION_setClientCallback, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void connectDevice() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_connectDevice, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isBrailleEnabled() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isBrailleEnabled, data,
							reply, 0);
					reply.readException();
					// Read only after readException, in the order the stub wrote the reply.
					result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
	}
}
