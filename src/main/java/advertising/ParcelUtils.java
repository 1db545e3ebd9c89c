package advertising;

import android.os.Parcel;

/**
 * Boolean values travel in parcels as ints.
 */
final class ParcelUtils {

    private ParcelUtils() {
    }

    /**
     * Writes the flag argument the request carries: true, as an int.
     */
    static void writeFlag(Parcel data) {
        data.writeInt(1);
    }

    /**
     * Reads a boolean written as an int; non-zero is true.
     */
    static boolean readFlag(Parcel reply) {
        return reply.readInt() != 0;
    }
}
