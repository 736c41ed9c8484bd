/*
 * Binder IPC contract for a contacts service with three calls: return a list of Contact, trigger
 * getContacts, and register a ContactsListener callback. A service implements the interface by
 * extending Stub, whose onTransact unpacks each transaction code and calls the matching method.
 * Clients call asInterface and get either the local object or a Proxy. The Proxy writes the
 * descriptor token and arguments into a Parcel and transacts. Codes, token and parcel order must
 * match on both sides.
 */
package com.evletix.dialer;

public interface IContactsService extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.evletix.dialer.IContactsService
	{
		/**
		 * Written as the interface token by the Proxy; enforceInterface on the Stub side rejects
		 * calls that carry a different token.
		 */
		private static final java.lang.String DESCRIPTOR = "com.evletix.dialer.IContactsService";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an com.evletix.dialer.IContactsService interface,
		 * generating a proxy if needed.
		 */
		public static com.evletix.dialer.IContactsService asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			android.os.IInterface in = obj.queryLocalInterface(DESCRIPTOR);
			if (((in!=null)&&(in instanceof com.evletix.dialer.IContactsService))) {
				return ((com.evletix.dialer.IContactsService)in);
			}
			// Reached only when no local object with this descriptor exists, so calls go through
			// Parcels over the binder.
			return new com.evletix.dialer.IContactsService.Stub.Proxy(obj);
		}
		public android.os.IBinder asBinder()
		{
			return this;
		}
		/**
		 * INTERFACE_TRANSACTION answers with the descriptor; codes not listed fall through to
		 * Binder's default handling.
		 */
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_getContactList:
					data.enforceInterface(DESCRIPTOR);
					java.util.List<com.evletix.dialer.classes.Contact> _result = this.getContactList();
					reply.writeNoException();
					// The list is written as typed Parcelables, which the Proxy reads back with
					// Contact.CREATOR in the same order.
					reply.writeTypedList(_result);
					return true;
				case TRANSACTION_getContacts:
					data.enforceInterface(DESCRIPTOR);
					this.getContacts();
					reply.writeNoException();
					return true;
				case TRANSACTION_setListener:
					data.enforceInterface(DESCRIPTOR);
					com.evletix.dialer.ContactsListener _arg0;
					// The incoming binder becomes a ContactsListener, either local or a proxy; a
					// null binder yields a null listener.
					_arg0 = com.evletix.dialer.ContactsListener.Stub.asInterface(data.readStrongBinder());
					this.setListener(_arg0);
					reply.writeNoException();
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements com.evletix.dialer.IContactsService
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
			public java.util.List<com.evletix.dialer.classes.Contact> getContactList() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.util.List<com.evletix.dialer.classes.Contact> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getContactList, _data, _reply, 0);
					// readException rethrows an exception the service reported before the result
					// is read.
					_reply.readException();
					_result = _reply.createTypedArrayList(com.evletix.dialer.classes.Contact.CREATOR);
				}
				finally {
					// Both Parcels return to the pool in finally, even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void getContacts() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getContacts, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			public void setListener(com.evletix.dialer.ContactsListener cListener) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder.
					_data.writeStrongBinder((((cListener!=null))?(cListener.asBinder()):(null)));
					mRemote.transact(Stub.TRANSACTION_setListener, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION; client and service must use the same
		 * values for each call.
		 */
		static final int TRANSACTION_getContactList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getContacts = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_setListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
	}
	public java.util.List<com.evletix.dialer.classes.Contact> getContactList() throws android.os.RemoteException;
	public void getContacts() throws android.os.RemoteException;
	public void setListener(com.evletix.dialer.ContactsListener cListener) throws android.os.RemoteException;
}
