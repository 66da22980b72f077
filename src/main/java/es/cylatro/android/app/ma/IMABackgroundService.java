package es.cylatro.android.app.ma;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written binder interface of the phone helper service (MABackgroundService), handed to the
 * clients that bind with the IMANotificationService action.
 */
public interface IMABackgroundService extends IInterface {
	/** Asks the service to show its in-call window; true when a show was attempted. */
	public boolean showPhoneUI() throws RemoteException;

	public static abstract class Stub extends Binder implements IMABackgroundService {
		private static final String DESCRIPTOR = "es.cylatro.android.app.ma.IMABackgroundService";
		static final int TRANSACTION_showPhoneUI = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_showPhoneUI: {
				data.enforceInterface(DESCRIPTOR);
				boolean bRet = showPhoneUI();
				reply.writeNoException();
				reply.writeInt(bRet ? 1 : 0);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}
