package d.a.b.results;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels only a binder. A receiver rebuilt in another process reaches this one through
 * IResultReceiver.
 */
public class ResultReceiver implements Parcelable {
    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
        @Override
        public ResultReceiver createFromParcel(Parcel parcel) {
            return new ResultReceiver(parcel);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    /**
     * Final and null, so send always calls onReceiveResult directly, on the thread that delivers
     * send.
     */
    final Handler handler = null;
    IResultReceiver binder;

    /**
     * Subclasses override this to handle results. The base version ignores them.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    ResultReceiver(Parcel parcel) {
        // The binder goes through asInterface. In another process it is wrapped in a Proxy whose send
        // does nothing, and in the same process it is the original stub.
        this.binder = IResultReceiver.Stub.asInterface(parcel.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The stub is created at most once under the lock, so every parcel written from this
        // instance carries the same binder.
        synchronized (this) {
            if (this.binder == null) {
                this.binder = new ResultReceiverStub();
            }
            parcel.writeStrongBinder(this.binder.asBinder());
        }
    }

    class ResultReceiverStub extends IResultReceiver.Stub {
        ResultReceiverStub() {
        }

        @Override
        public void send(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new ReceiveResultRunnable(resultCode, resultData));
            } else {
                onReceiveResult(resultCode, resultData);
            }
        }
    }

    class ReceiveResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ReceiveResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }
}
