/*
 * Stub is the service side: onTransact checks the interface token, runs the matching method, then
 * writes a no-exception marker followed by the result. Proxy is the client side: call writes the
 * token and, for getAuthToken only, the account, then transacts and rethrows any remote exception
 * before the caller reads the result. asInterface returns the local object when the binder lives
 * in this process and a Proxy otherwise.
 */
package net.evvonor.cloud;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The cloud module's service interface, bound by the action of its name: what aidl generates for
 * String[] getAccounts() and Bundle getAuthToken(String account), written out by hand.
 */
public interface ICloudInterface extends IInterface {
	String[] getAccounts() throws RemoteException;

	Bundle getAuthToken(String account) throws RemoteException;

	public static abstract class Stub extends Binder implements ICloudInterface {
		private static final String DESCRIPTOR = "net.evvonor.cloud.ICloudInterface";
		static final int TRANSACTION_getAccounts = IBinder.FIRST_CALL_TRANSACTION;
		/**
		 * The codes must match on both sides, so the Proxy and onTransact share these constants.
		 */
		static final int TRANSACTION_getAuthToken = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ICloudInterface asInterface(IBinder obj) {
			if (obj == null) return null;
			// For a binder in the same process, queryLocalInterface returns the object attached by
			// the Stub constructor, so calls skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof ICloudInterface) ? (ICloudInterface) iin : new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_getAccounts:
				data.enforceInterface(DESCRIPTOR);
				String[] accounts = getAccounts();
				reply.writeNoException();
				reply.writeStringArray(accounts);
				return true;
			case TRANSACTION_getAuthToken:
				data.enforceInterface(DESCRIPTOR);
				Bundle result = getAuthToken(data.readString());
				reply.writeNoException();
				reply.writeBundle(result);
				return true;
			}
			// Any other code falls through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICloudInterface {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public String[] getAccounts() throws RemoteException {
				Parcel reply = call(TRANSACTION_getAccounts, null);
				try {
					return reply.createStringArray();
				} finally {
					// The reply is returned to the pool only after its result has been read; call
					// hands it over unrecycled.
					reply.recycle();
				}
			}

			public Bundle getAuthToken(String account) throws RemoteException {
				Parcel reply = call(TRANSACTION_getAuthToken, account);
				try {
					return reply.readBundle();
				} finally {
					reply.recycle();
				}
			}

			private Parcel call(int code, String arg) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (code == TRANSACTION_getAuthToken) data.writeString(arg);
					remote.transact(code, data, reply, 0);
					// readException throws here if the service side wrote an exception instead of
					// writeNoException.
					reply.readException();
				} finally {
					// Only data is recycled here; reply passes to the caller, which recycles it.
					data.recycle();
				}
				return reply;
			}
		}
	}
}
