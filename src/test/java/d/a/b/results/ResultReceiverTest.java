/*
 * Checks that a ResultReceiver built from a parcel holding a null binder survives being written to
 * a parcel and read back. It then checks that results sent through the copy's binder reach the
 * original's onReceiveResult, both by a direct send and by a hand-built transact.
 */
package d.a.b.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {
    /**
     * Holds results in arrival order as "code:value", and the final assertion depends on that
     * order.
     */
    private final List<String> results = new ArrayList<>();

    private class Recording extends ResultReceiver {
        Recording(Parcel parcel) {
            super(parcel);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A missing bundle is recorded as "null", which the raw transaction below produces.
            results.add(resultCode + ":" + (resultData == null ? null : resultData.getString("k")));
        }
    }

    private static Parcel parcelOf(IBinder binder) {
        Parcel parcel = Parcel.obtain();
        parcel.writeStrongBinder(binder);
        // Rewinds to the start so the constructor reads back the binder just written.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void resultsSentThroughTheParcelledBinderReachOnReceiveResult() throws Exception {
        Recording receiver = new Recording(parcelOf(null));
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        // Writing twice puts two entries in the parcel. assertSame then shows that both reads give
        // the same binder object.
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);
        assertSame(copy.binder, ResultReceiver.CREATOR.createFromParcel(parcel).binder);

        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        copy.binder.send(5, bundle);

        Parcel data = Parcel.obtain();
        // The transaction is built by hand: the interface token, result code 7, then 0 to mark
        // that no Bundle follows. The test expects code 1 to be delivered like send, giving
        // "7:null".
        data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
        data.writeInt(7);
        data.writeInt(0);
        copy.binder.asBinder().transact(1, data, Parcel.obtain(), 0);
        assertEquals(List.of("5:v", "7:null"), results);
    }
}
