/*
 * Stand-in for Google Play services' advertising-id service (ad service): a binder that answers
 * the id request of IAdvertisingIdService (transaction 1) with this device's id, made once. A run
 * registers it for the intent "com.google.android.gms.ads.identifier.service.START".
 */
package standins;

import android.os.Binder;
import android.os.Parcel;

import java.util.UUID;

public class AdvertisingIdService extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public final String id = UUID.randomUUID().toString();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != FIRST_CALL_TRANSACTION) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeString(id);
        return true;
    }
}
