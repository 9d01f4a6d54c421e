/*
 * Gets the device advertising ID by binding to the identifier service in the Google Play services
 * package and making one raw binder call on it. A shared singleton keeps the context and
 * connection from the latest bind, which unbind then uses, so bind must come before unbind. Once
 * connected, the inner connection sends the request, stores the returned string through SdkUtils
 * and passes it to the listener; a binder or runtime failure goes to the listener's failure
 * callback instead.
 */
package com.mitetor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mitetor.uluinterface.AdIdListener;
import com.mitetor.utils.Logger;
import com.mitetor.utils.SdkUtils;

public class AdIdManager {

    private Context context;


    private AdIdConnection connection;

    private static AdIdManager instance = null;

    private AdIdManager() {
    }

    /**
     * Creates the one instance on first call, without locking.
     */
    public static AdIdManager getInstance() {
        if (instance == null) {
            instance = new AdIdManager();

        }
        return instance;
    }

    public void bind(Context context, AdIdListener adIdListener) {
        this.context = context;

        PackageManager packageManager = this.context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Each bind makes a new connection and replaces the field, so unbind releases only the
        // most recent one.
        connection = new AdIdConnection(adIdListener);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");

        this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }


    public void unbind() {
        // Uses the context and connection saved by bind; before any bind, both are still null.
        context.unbindService(connection);
    }

    class AdIdConnection implements ServiceConnection {

        private AdIdListener listener;

        public AdIdConnection(AdIdListener listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Logger.getInstance().debug(AdvertisingIdClient.class.getSimpleName(), "onServiceConnected");
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                try {
                    service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    // readException rethrows an error written by the remote side, so a failed call
                    // reaches onGetFail instead of being read as an ID.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    e.printStackTrace();
                    listener.onGetFail(e.getMessage());
                    return;
                }
                String adID = reply.readString();
                SdkUtils.setAdId(adID);
                listener.onGetSuccess(adID);
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

}
