/*
 * Binder interface through which clients register for, unregister from and broadcast table
 * invalidations across processes. Proxy turns each call into a transaction on the remote binder,
 * and Stub decodes it and calls the implementation. The write order in each Proxy method must
 * therefore match the read order in the matching onTransact case. registerCallback and
 * unregisterCallback wait for a reply, while broadcastInvalidation is one-way. Callbacks travel as
 * binders and are rebuilt on the receiving side with
 * MultiInstanceInvalidationCallback.Stub.asInterface.
 */
package room.invalidation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MultiInstanceInvalidationService extends IInterface {

    /**
     * Registers a callback with the service.
     *
     * @param callback The callback to register.
     * @param name     The name to register the callback under.
     * @return The client ID assigned to the callback.
     */
    int registerCallback(MultiInstanceInvalidationCallback callback,
                                String name) throws RemoteException;
    /**
     * Unregisters the callback registered under the given client ID.
     *
     * @param callback The callback to unregister.
     * @param clientId The client id returned from {@link #registerCallback}.
     */
    void unregisterCallback(MultiInstanceInvalidationCallback callback, int clientId);

    /**
     * Broadcasts invalidated tables on behalf of the given client.
     *
     * @param clientId The sender's client ID.
     * @param tables   The invalidated tables.
     * @throws RemoteException
     */
    void broadcastInvalidation(int clientId, String[] tables) throws RemoteException;

    abstract class Stub extends Binder implements MultiInstanceInvalidationService {
        static final String DESCRIPTOR = "androidx.room.IMultiInstanceInvalidationService";

        /**
         * The codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2. Stub and Proxy switch on the same
         * values, so the numbering must match on both ends.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_broadcastInvalidation = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            super();
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local implementation for the binder if there is one, otherwise a proxy.
         *
         * @param binder The binder object of the service.
         * @return The service object, {@code null} if the given binder object is {@code null}.
         */
        public static MultiInstanceInvalidationService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // A Stub in this process is returned as it is and called directly; any other binder is
            // wrapped in a Proxy.
            if (iin != null && iin instanceof MultiInstanceInvalidationService) {
                return (MultiInstanceInvalidationService) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only codes in the user range carry the token written by writeInterfaceToken, so only
            // those codes are checked.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // The callback arrives as a binder and is turned back into a callable object,
                    // which is a Proxy when the callback lives in another process.
                    MultiInstanceInvalidationCallback callback =
                            MultiInstanceInvalidationCallback.Stub.asInterface(
                                    data.readStrongBinder());
                    String name = data.readString();
                    int result = registerCallback(callback, name);
                    // writeNoException must come before the int so that Proxy's readException and
                    // then readInt find the values in that order.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    MultiInstanceInvalidationCallback callback =
                            MultiInstanceInvalidationCallback.Stub.asInterface(
                                    data.readStrongBinder());
                    // These reads mirror the Proxy's writes: the callback binder first, then the
                    // client ID.
                    int clientId = data.readInt();
                    unregisterCallback(callback, clientId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_broadcastInvalidation: {
                    int clientId = data.readInt();
                    String[] tables = data.createStringArray();
                    broadcastInvalidation(clientId, tables);
                    // No reply is written, because the caller sends this call one-way with a null
                    // reply parcel.
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements MultiInstanceInvalidationService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int registerCallback(MultiInstanceInvalidationCallback callback,
                    String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    data.writeString(name);
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    // readException rethrows an exception reported by the remote side before any
                    // result is read; after writeNoException it passes, and readInt then returns
                    // the client ID.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(MultiInstanceInvalidationCallback callback,
                    int clientId) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    data.writeInt(clientId);
                    // Any RemoteException from transact or readException is caught below and
                    // discarded, since the method declares none, so the caller sees a normal
                    // return.
                    remote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } catch (RemoteException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void broadcastInvalidation(int clientId, String[] tables)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(clientId);
                    data.writeStringArray(tables);
                    // FLAG_ONEWAY returns without waiting for the service, so no reply parcel is
                    // created and failures inside broadcastInvalidation are not reported back.
                    remote.transact(TRANSACTION_broadcastInvalidation, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
