/*
 * Synchronized lazy singleton holding a single cached IDAL. getDal repeats the Neptune service
 * check on every call and loads the DAL only the first time.
 */
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;

public class NeptuneLiteUser {
    private static NeptuneLiteUser neptuneLiteUser;
    private IDAL dal;

    private NeptuneLiteUser() {

    }

    public static synchronized NeptuneLiteUser getInstance() {
        if (neptuneLiteUser == null)
            neptuneLiteUser = new NeptuneLiteUser();

        return neptuneLiteUser;
    }

    public IDAL getDal(Context context) throws Exception {
        // The check runs before the cache is consulted, so even repeat calls may throw or exit the
        // process.
        Utils.checkNeptuneLiteService(context);
        if (dal != null)
            return dal;
        dal = Utils.loadDalDex(context);

        return dal;
    }
}
