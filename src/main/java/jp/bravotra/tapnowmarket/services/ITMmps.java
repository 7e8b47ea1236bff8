/*
 * Defines a Binder IPC interface with one call, request, which sends a Bundle to another process
 * and receives a Bundle back. On the service side, Stub unpacks each incoming transaction and
 * passes it to the implementing request method. On the client side, Proxy packs the argument,
 * makes the call and unpacks the reply. asInterface chooses between the two: it returns the
 * implementation directly when it lives in the same process, and wraps the binder in a Proxy
 * otherwise. Each Bundle travels behind an int flag, 1 when present and 0 for null, so null passes
 * through in both directions.
 */
package jp.bravotra.tapnowmarket.services;

import android.os.IBinder;

public interface ITMmps extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements jp.bravotra.tapnowmarket.services.ITMmps
	{
		/**
		 * The proxy writes this token before every call and onTransact checks it with
		 * enforceInterface, so both sides must use the identical string.
		 */
		private static final java.lang.String DESCRIPTOR = "jp.bravotra.tapnowmarket.services.ITMmps";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an jp.bravotra.tapnowmarket.services.ITMmps interface,
		 * generating a proxy if needed.
		 */
		public static jp.bravotra.tapnowmarket.services.ITMmps asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// This returns non-null only when the binder was registered in this process through
			// attachInterface in the constructor, which lets calls skip parceling entirely.
			android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof jp.bravotra.tapnowmarket.services.ITMmps))) {
				return ((jp.bravotra.tapnowmarket.services.ITMmps)iin);
			}
			return new jp.bravotra.tapnowmarket.services.ITMmps.Stub.Proxy(obj);
		}
		public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code) {
			// This answers the framework's descriptor query.
			case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
			case TRANSACTION_request: {
					data.enforceInterface(DESCRIPTOR);
					android.os.Bundle _arg0;
					if ((0!=data.readInt())) {
						_arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
					}
					else {
						_arg0 = null;
					}
					android.os.Bundle _result = this.request(_arg0);
					// The no-exception header has to come before the result, because Proxy.request
					// calls readException before it reads the flag.
					reply.writeNoException();
					if ((_result!=null)) {
						reply.writeInt(1);
						_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else {
						reply.writeInt(0);
					}
					return true;
				}
			}
			// Codes not listed above fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements jp.bravotra.tapnowmarket.services.ITMmps
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			public android.os.Bundle request( /*IN*/android.os.Bundle reqbundle ) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				android.os.Bundle _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((reqbundle!=null)) {
						_data.writeInt(1);
						reqbundle.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					// A flags value of 0 makes this a blocking two-way call, so _reply is filled
					// before transact returns.
					mRemote.transact(Stub.TRANSACTION_request, _data, _reply, 0);
					_reply.readException();
					if ((0!=_reply.readInt())) {
						_result = android.os.Bundle.CREATOR.createFromParcel(_reply);
					}
					else {
						_result = null;
					}
				}
				finally {
					// Both parcels go back to the pool in finally, so they are released even when
					// transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
		/**
		 * The request method's transaction code is the first user code, and both Stub and Proxy
		 * must agree on it.
		 */
		static final int TRANSACTION_request = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}
	public android.os.Bundle request( /*IN*/android.os.Bundle reqbundle ) throws android.os.RemoteException;
}
