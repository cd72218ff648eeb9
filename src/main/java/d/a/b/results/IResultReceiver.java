/*
 * Defines a binder interface that delivers an integer result code and an optional Bundle. Stub
 * unpacks incoming transactions and calls send on the local object. asInterface returns the local
 * object when the binder lives in this process and a Proxy otherwise.
 */
package d.a.b.results;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    void send(int resultCode, Bundle resultData);

    public static abstract class Stub extends Binder implements IResultReceiver {
        public Stub() {
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static IResultReceiver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            // queryLocalInterface finds the object only when attachInterface registered it in this
            // process under the same descriptor.
            return (localInterface == null || !(localInterface instanceof IResultReceiver)) ? new Proxy(binder) : (IResultReceiver) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                // The reply carries only the descriptor string.
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("android.support.v4.os.IResultReceiver");
                return true;
            }
            data.enforceInterface("android.support.v4.os.IResultReceiver");
            // Arguments are read in the order a sender writes them: the result code, then a flag
            // that is nonzero when a Bundle follows. For example, a parcel holding 5 then 0 calls
            // send(5, null).
            send(data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
            return true;
        }

        private static class Proxy implements IResultReceiver {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            // Results are not forwarded through the proxy.
            @Override
            public void send(int resultCode, Bundle resultData) {
            }
        }
    }
}
