package advertising;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls of the advertising-id service that AdvertisingIdProxy makes over its binder.
 */
public interface AdvertisingIdInterface extends IInterface {

    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled() throws RemoteException;

    boolean isAppOptedOut() throws RemoteException;
}
