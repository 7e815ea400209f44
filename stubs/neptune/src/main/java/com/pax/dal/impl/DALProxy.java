// Stand-in for the terminal's device access layer: the class that 005's Utils.loadDalDex loads by name; gives out one IDAL.
package com.pax.dal.impl;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.dal.proxy.IDALProxy;

public class DALProxy implements IDALProxy {
    /**
     * Unlike the terminal's own layer, all instances share this one IDAL, which reaches no device,
     * and the context is ignored.
     */
    private static final IDAL DAL = new IDAL() {
    };

    public DALProxy(Context context) {
    }

    @Override
    public IDAL getDal() {
        return DAL;
    }
}
