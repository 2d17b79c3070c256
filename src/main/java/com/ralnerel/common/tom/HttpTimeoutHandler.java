/*
 * Opens URL connections whose connect and read timeouts are both the millisecond value given at
 * construction.
 */
package com.ralnerel.common.tom;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * 開啟連線時設定連線與讀取逾時 (毫秒)
 */
public class HttpTimeoutHandler extends URLStreamHandler
{
  int fiTimeoutVal = 0;

  public HttpTimeoutHandler(int piTimeoutVal)
  {
    fiTimeoutVal = piTimeoutVal;
  }

  protected URLConnection openConnection(URL u) throws IOException
  {
    // Rebuilding the URL from its text uses the protocol's default handler, not this one, so
    // opening does not loop back here.
    URLConnection conn = new URL(u.toExternalForm()).openConnection();
    conn.setConnectTimeout(fiTimeoutVal);
    conn.setReadTimeout(fiTimeoutVal);
    return conn;
  }
}
