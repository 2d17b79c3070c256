/*
 * Callbacks from SocketClient: data received, connection opened, connection closed.
 */
package com.ralnerel.common.socket;

/**
 * 接到Client的訊息及連線開啟、關閉時的回應介面
 */
public interface SocketReceived {  
    public void arrive(byte[] msg);
    public void  clientopen();
    public void  clientclose();
}
