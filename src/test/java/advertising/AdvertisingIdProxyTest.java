/*
 * Runs AdvertisingIdProxy over an in-process Binder: Service plays the remote side, answering by
 * transaction code, and the proxy must turn each reply into a value or rethrow what the reply
 * carries. enforceInterface runs first, so each proxy call has to write the service descriptor
 * before its arguments, or the transaction throws a SecurityException.
 */
package advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdProxyTest {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /** The advertising-id service's side: answers codes 1, 2 and 6, or writes an exception. */
    static class Service extends Binder {
        /**
         * Once set, every transaction gets an exception in its reply instead of a value.
         */
        boolean failing;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(DESCRIPTOR);
            if (failing) {
                reply.writeException(new SecurityException("refused"));
                return true;
            }
            reply.writeNoException();
            if (code == 1) {
                reply.writeString("ad-id-1");
            } else if (code == 2) {
                // Echoes the request's flag argument: the limit flag is true only if it arrived.
                reply.writeInt(data.readInt());
            } else {
                // Any code other than 1 and 2 answers 0, which the test expects isAppOptedOut to
                // read as false.
                reply.writeInt(0);
            }
            return true;
        }
    }

    @Test
    public void readsIdAndFlagsAndRethrowsRemoteException() throws Exception {
        Service service = new Service();
        AdvertisingIdProxy proxy = new AdvertisingIdProxy(service);
        assertEquals("ad-id-1", proxy.getId());
        assertTrue(proxy.isLimitAdTrackingEnabled());
        assertFalse(proxy.isAppOptedOut());

        service.failing = true;
        try {
            proxy.getId();
            fail();
        } catch (SecurityException expected) {
            // The service's SecurityException must reach the caller with its message unchanged.
            assertEquals("refused", expected.getMessage());
        }
    }
}
