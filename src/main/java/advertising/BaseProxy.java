package advertising;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side binder proxy. Subclasses build a request with obtainRequestParcel and send it with
 * transact.
 */
public class BaseProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /**
     * Executes a {@linkplain IBinder#transact(int, Parcel, Parcel, int) transaction} and returns the reply Parcel.
     * An exception written by the remote side is rethrown. The data parcel is always recycled; the reply parcel
     * is recycled on a RuntimeException, otherwise the caller has to recycle it.
     *
     * @param transactionCode transaction code for the {@code binder.transact} call
     * @param data            data to be written to the parcel for the transaction
     * @return the reply parcel
     * @throws RemoteException for remote errors
     */
    protected final Parcel transact(int transactionCode, Parcel data) throws RemoteException {
        // Obtained outside the try so the catch can recycle it. On success the caller owns it.
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 makes this a blocking two-way call, so the reply is filled when transact
            // returns and readException can check it at once.
            remote.transact(transactionCode, data, reply, 0);
            // Pass on any Exception that may come from a call on the remote side.
            reply.readException();
        } catch (RuntimeException exception) {
            // Recycle the reply parcel as we know there will be no further access to it.
            reply.recycle();
            throw exception;
        } finally {
            // Recycle the data parcel as we know there will be no further access to it.
            data.recycle();
        }
        return reply;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Returns a Parcel with interface's token written to it. Caller can write more arguments into this parcel.
     * {@link #transact(int, Parcel)} can then be called with this parcel.
     *
     * @return Parcel with the token written to it
     */
    protected final Parcel obtainRequestParcel() {
        Parcel requestParcel = Parcel.obtain();
        // The receiving stub checks this token before any argument, so it has to be written first.
        requestParcel.writeInterfaceToken(descriptor);
        return requestParcel;
    }
}
