/*
 * Lists the events a server reports: started, connected, shutting down, stopped, error.
 */
package com.pax.gl.commhelper.impl;

class CommConst {

    enum ServerEvent {
        STARTED,
        CONNECTED,
        SHUTTINGDOWN,
        STOPPED,
        ERROR
    }
}
