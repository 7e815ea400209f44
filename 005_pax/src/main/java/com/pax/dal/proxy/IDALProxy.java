package com.pax.dal.proxy;

import com.pax.dal.IDAL;

/**
 * Stand-in: the entry of the terminal's device access layer, implemented on the device.
 */
public interface IDALProxy {
    /**
     * Returns the terminal's device access layer.
     */
    IDAL getDal();
}
