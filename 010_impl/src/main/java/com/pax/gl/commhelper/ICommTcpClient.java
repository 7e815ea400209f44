/*
 * A TCP channel that adds nothing to IComm.
 */
package com.pax.gl.commhelper;

public interface ICommTcpClient extends IComm {
}
