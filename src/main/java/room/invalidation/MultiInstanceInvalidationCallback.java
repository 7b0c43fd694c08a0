/*
 * Binder interface through which a service pushes table invalidations to a client in another
 * process. Stub is the receiving side: it unpacks transactions and calls onInvalidated. Proxy is
 * the sending side and packs the same call into a one-way transaction. Both sides must use the
 * same DESCRIPTOR and transaction code, and must write and read the table array in the same order.
 */
package room.invalidation;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MultiInstanceInvalidationCallback extends IInterface {
    /**
     * Receives the names of the invalidated tables.
     */
    void onInvalidated(String[] tables) throws RemoteException;

    abstract class Stub extends Binder implements MultiInstanceInvalidationCallback {
        /**
         * Written as the interface token on every call and checked by enforceInterface; a value
         * that does not match the sender's rejects the call.
         */
        static final String DESCRIPTOR = "androidx.room.IMultiInstanceInvalidationCallback";

        static final int TRANSACTION_onInvalidated = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            super();
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local implementation for the binder if there is one, otherwise a proxy.
         *
         * @param binder The binder object of the callback.
         * @return The callback object, {@code null} if the given binder object is {@code null}.
         */
        public static MultiInstanceInvalidationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // When the binder is a Stub in this process, its local object is returned and calls
            // skip parceling.
            if (iin != null && iin instanceof MultiInstanceInvalidationCallback) {
                return (MultiInstanceInvalidationCallback) iin;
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
            // Only codes in the user range carry the interface token; system codes such as
            // INTERFACE_TRANSACTION are handled without it.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onInvalidated: {
                    String[] tables = data.createStringArray();
                    onInvalidated(tables);
                    // No reply is written, matching the one-way call that the Proxy makes.
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements MultiInstanceInvalidationCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onInvalidated(String[] tables) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(tables);
                    // FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is
                    // needed and exceptions on the receiving side are not reported back.
                    remote.transact(TRANSACTION_onInvalidated, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
