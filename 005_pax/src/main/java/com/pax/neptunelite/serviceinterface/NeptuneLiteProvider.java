/*
 * Pairs the checkLevel remote call with a Stub that attaches itself under DESCRIPTOR in its
 * constructor, which is what lets asInterface hand that same object back from its binder.
 */
package com.pax.neptunelite.serviceinterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in: the interface of the terminal's service, served on the device; only the members called.
 */
public interface NeptuneLiteProvider extends IInterface {
    boolean checkLevel(int level, int ver) throws RemoteException;

    abstract class Stub extends Binder implements NeptuneLiteProvider {
        private static final String DESCRIPTOR = "com.pax.neptunelite.serviceinterface.NeptuneLiteProvider";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; otherwise queryLocalInterface returns the attached Stub only
         * when it lives in this process, and null when it does not.
         */
        public static NeptuneLiteProvider asInterface(IBinder obj) {
            return obj == null ? null : (NeptuneLiteProvider) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
