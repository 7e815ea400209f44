/*
 * Lazily created singleton that caches one IDAL after the first load. Every getDal call first runs
 * the Neptune service check, even when the cached instance is returned.
 */
package com.pax.neptunelite.api;

import android.annotation.SuppressLint;
import android.content.Context;

import com.pax.dal.IDAL;

public class DALProxyClient {
    private static DALProxyClient instance = null;
    private IDAL dal = null;

    private DALProxyClient() {

    }

    public static DALProxyClient getInstance() {
        if (instance == null) {
            instance = new DALProxyClient();
        }
        return instance;
    }

    @SuppressLint("NewApi")
    public IDAL getDal(Context context) throws Exception {
        // The check runs before the cache test, so each call can throw, block for a few seconds or
        // end the process as checkNeptuneLiteService does.
        Utils.checkNeptuneLiteService(context);
        if (dal != null)
            return dal;
        dal = Utils.loadDalDex(context);

        return dal;
    }
}
