/*
 * Binder client for the advertising identifier service. Each call gets a request from BaseProxy
 * with the interface token already written and sends it under a fixed code: 1 for the ID, 2 for
 * limit-ad-tracking, 6 for opt-out. It then reads one value from the reply and recycles the reply,
 * because BaseProxy.transact leaves that to its caller.
 */
package advertising;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends BaseProxy implements AdvertisingIdInterface {

    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel request = obtainRequestParcel();
        Parcel reply = transact(1, request);
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel data = obtainRequestParcel();
        // Only this call writes an argument, a flag, after the interface token and before the
        // transaction.
        ParcelUtils.writeFlag(data);
        Parcel reply = transact(2, data);
        boolean enabled = ParcelUtils.readFlag(reply);
        reply.recycle();
        return enabled;
    }

    @Override
    public final boolean isAppOptedOut() throws RemoteException {
        Parcel request = obtainRequestParcel();
        Parcel reply = transact(6, request);
        boolean enabled = ParcelUtils.readFlag(reply);
        reply.recycle();
        return enabled;
    }
}
