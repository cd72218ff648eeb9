/*
 * Tests the client proxy of ICustomTabsService against a plain Binder that plays the service.
 * Because that Binder has no attached interface, asInterface returns a proxy, so every call goes
 * through onTransact. There the fake decodes the code and arguments into a string in calls and
 * replies with answer, which the proxy returns as the boolean. The first round runs with answer 1
 * and expects true; the second switches answer to 0 and expects false.
 */
package d.a.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.support.customtabs.ICustomTabsCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICustomTabsServiceTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Written into every reply as an int. A nonzero value makes the proxy call return true.
     */
    private int answer = 1;
    /**
     * Passed as the callback and compared by identity in onTransact, so "true" in a recorded call
     * means the callback's own binder arrived.
     */
    private final Binder callbackBinder = new Binder();

    /** Plays a browser's custom-tabs service: checks the token, reads the arguments, answers. */
    private final Binder browser = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws SecurityException if the proxy wrote a different token.
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            // Code 2 is read as warmup with a long argument, so warmup(42) records "warmup 42".
            // Every other code reads the callback binder first, as in "3 true".
            String call = code == 2 ? "warmup " + data.readLong()
                    : code + " " + (data.readStrongBinder() == callbackBinder);
            if (code == 4) {
                // Each optional argument is preceded by an int, where 0 means null and no object
                // follows.
                call += " " + (data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                call += " " + (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data).getString("k") : null);
                // createTypedArrayList gives null when the proxy wrote a null list. Here the
                // two-bundle list yields 2.
                List<Bundle> list = data.createTypedArrayList(Bundle.CREATOR);
                call += " " + (list == null ? null : list.size());
            } else if (code == 10) {
                call += " " + (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data).getString("k") : null);
            }
            calls.add(call);
            // The exception header must come before the value, because the proxy reads it first.
            reply.writeNoException();
            reply.writeInt(answer);
            return true;
        }
    };

    @Test
    public void eachCallReachesTheServiceAndReturnsItsAnswer() throws Exception {
        ICustomTabsService service = ICustomTabsService.Stub.asInterface(browser);
        ICustomTabsCallback callback = ICustomTabsCallback.Stub.asInterface(callbackBinder);
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");

        assertTrue(service.warmup(42));
        assertTrue(service.newSession(callback));
        assertTrue(service.mayLaunchUrl(callback, Uri.parse("https://example.com/a"), bundle, List.of(bundle, bundle)));
        assertTrue(service.newSessionWithExtras(callback, null));
        assertEquals(List.of("warmup 42", "3 true", "4 true https://example.com/a v 2", "10 true null"), calls);

        answer = 0;
        assertFalse(service.warmup(1));
        assertFalse(service.newSession(callback));
        assertFalse(service.mayLaunchUrl(callback, null, null, null));
        assertFalse(service.newSessionWithExtras(callback, bundle));
        // Index 6 is the seventh call: four from the first round, then warmup and newSession, then
        // this mayLaunchUrl with every optional argument null.
        assertEquals("4 true null null null", calls.get(6));
    }
}
