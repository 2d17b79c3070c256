/*
 * Owner contract for SocketServer; isclose returns NONCLOSED to keep accepting connections.
 */
package com.ralnerel.common.socket;

import java.net.Socket;

public interface SocketServerable {
	public final static int NONCLOSED=1;
	public final static int CLOSED=0;
	public void acceptSocket(Socket a);
	public int isclose();
	public void close();
}
