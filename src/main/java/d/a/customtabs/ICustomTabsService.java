/*
 * Client side of a binder interface for a tab-hosting service, covering warmup, opening sessions
 * and hinting URLs that may be launched. asInterface picks the in-process object or wraps a remote
 * binder in a Proxy. Each Proxy method marshals its arguments into a Parcel, makes a blocking
 * transaction with a fixed code, and reads back an exception status and a boolean. When the remote
 * does not handle a transaction and a default implementation is set, the call goes to that default
 * instead.
 */
package d.a.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;

import java.util.List;

public interface ICustomTabsService extends IInterface {
    boolean mayLaunchUrl(ICustomTabsCallback customTabsCallback, Uri uri, Bundle bundle, List<Bundle> list) throws RemoteException;

    boolean newSession(ICustomTabsCallback customTabsCallback) throws RemoteException;

    boolean newSessionWithExtras(ICustomTabsCallback customTabsCallback, Bundle bundle) throws RemoteException;

    boolean warmup(long value) throws RemoteException;

    public static abstract class Stub extends Binder implements ICustomTabsService {
        /**
         * Returns null for a null binder. The descriptor must match the string that the
         * service-side stub attaches, or calls take the Proxy path.
         */
        public static ICustomTabsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            return (localInterface == null || !(localInterface instanceof ICustomTabsService)) ? new Proxy(binder) : (ICustomTabsService) localInterface;
        }

        /**
         * Returns the Proxy's static field, which is null until something assigns it; unhandled
         * transactions fall back to it only while it is set.
         */
        public static ICustomTabsService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements ICustomTabsService {
            public static ICustomTabsService sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean warmup(long value) throws RemoteException {
                // Both parcels come from a pool and go back to it in the finally block, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(value);
                    // transact returns false when the remote did not handle the code. Without a
                    // default implementation, the reply is read anyway.
                    if (!this.remote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().warmup(value);
                    }
                    // readException rethrows an exception the remote wrote into the reply;
                    // otherwise an int follows, and any nonzero value means true.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean newSession(ICustomTabsCallback customTabsCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is sent as a null binder instead of calling asBinder on it.
                    data.writeStrongBinder(customTabsCallback != null ? customTabsCallback.asBinder() : null);
                    if (!this.remote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().newSession(customTabsCallback);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean mayLaunchUrl(ICustomTabsCallback customTabsCallback, Uri uri, Bundle bundle, List<Bundle> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(customTabsCallback != null ? customTabsCallback.asBinder() : null);
                    // Each nullable Parcelable is preceded by a presence flag, 1 followed by the
                    // object or 0 alone, so the receiver knows whether to unparcel. For example, a
                    // null uri and a non-null bundle write 0, then 1 and the bundle.
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The list goes last. writeTypedList writes its size, or -1 for a null list,
                    // before the Bundles.
                    data.writeTypedList(list);
                    if (!this.remote.transact(4, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().mayLaunchUrl(customTabsCallback, uri, bundle, list);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean newSessionWithExtras(ICustomTabsCallback customTabsCallback, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(customTabsCallback != null ? customTabsCallback.asBinder() : null);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // These transaction codes must equal the ones the service side dispatches on,
                    // and the argument layout must match its reading order.
                    if (!this.remote.transact(10, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().newSessionWithExtras(customTabsCallback, bundle);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
