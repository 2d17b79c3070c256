/*
 * Static helpers for network I/O. readBuffer drains whatever bytes a buffered stream has ready,
 * and getHostIPAddress reports the local address. getURL sends name/value pairs to a URL by GET or
 * POST and returns the response body decoded as text. The methods share no state.
 */
package com.ralnerel.common.utilities;

import com.ralnerel.common.CVarList;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Vector;

public class SocketTool {
  public SocketTool() {
  }

	public static byte[] readBuffer(BufferedInputStream reader)
    throws InterruptedIOException, IOException {
		int bsz=0;
		int i=0;
		int lastByte = -1;

		byte[] linebuf = null;
		try
		{
			// Blocks for one byte only when nothing is buffered, so a caller gets at least one
			// byte or end of stream; e.g. 0 available, then one byte read and 5 more available,
			// gives a 6-byte array.
			bsz = reader.available();
			if(bsz == 0) {
				lastByte = reader.read(); // read at least one byte
				if(lastByte != -1) {
				  bsz = reader.available();
				}
			}

			// If the stream is at end and nothing was available, no array is made and null is
			// returned.
			if (bsz > 0 || lastByte != -1)
			{
			  if (lastByte != -1) {
				  linebuf = new byte[bsz + 1];
				  linebuf[0] = (byte)lastByte;
				  i = 1;
				}
			  else {
			    linebuf = new byte[bsz];
			    i = 0;
			  }
			  // Stops when the array is full or no more bytes are ready, without blocking again.
			  while(i < linebuf.length && reader.available() > 0) {
				  lastByte = reader.read();
			    linebuf[i] = (byte)lastByte;
			    i++;
			  }
				return linebuf;
			}
		}
		catch(InterruptedIOException ste)
		{
		  throw ste;
		}
		catch(IOException sce)
		{
		  throw sce;
		}
		return linebuf;
	}

	public static String getHostIPAddress() {
	  try {
	    InetAddress localIP = InetAddress.getLocalHost();
	    return localIP.getHostAddress();
	  }
	  catch (UnknownHostException e) {
	    e.printStackTrace();
	    return "";
	  }
	}

  public static String getURL(CVarList argv, String uri, String connType) {
    return SocketTool.getURL(argv, uri, connType, StringTool.getSystemEnc());
  }
/*
* To call a URL with the given parameters
* 1) pass in the CVarList with parameter names and values
* 2) pass in the conntype = GET / POST
* 3) string enc = encoding used to decode the response
*
*/
  public static String getURL(CVarList argv, String uri, String connType, String enc) {
    String strConnectString="";
  	String para="";

  	// Joins pairs as name=value separated by &, URL-encoding only the values; e.g. pairs A=1 and
  	// B=2 give A=1&B=2.
  	for (int i=0; i<argv.size(); i++){
  	  if (i == 0)
    	  para += argv.getName(i) + "=" + StringTool.URLEncode(argv.get(i));
  	  else
    	  para += "&" + argv.getName(i) + "=" + StringTool.URLEncode(argv.get(i));
    }
     try{
			URL Request;
			
      URLConnection urlResult;
    	if (connType.trim().equals("POST")) {
  			Request = new URL(uri);
    		urlResult = Request.openConnection();

        // POST [variable names and values should be merged]
    	  urlResult.setDoOutput(true);
      	  // The POST body is written in the system encoding; enc is applied only to decoding the
      	  // response.
      	  OutputStreamWriter out = new OutputStreamWriter(urlResult.getOutputStream(), StringTool.getSystemEnc());
        	out.write(para);
      	out.flush();
        out.close();
     }
    else {  // GET
      // GET sends the parameters in the query string; with no pairs the URL ends in a bare
      // question mark.
      strConnectString = uri + "?" + para;
      Request = new URL(strConnectString);
      urlResult = Request.openConnection();
    }

    InputStream datain = urlResult.getInputStream();
 		Vector vt = new Vector();
 		int lsize=0;
 		int g=0;
 		vt.clear();
 		// Collects the body one byte at a time until end of stream, then copies it into an array
 		// sized by the count.
 		while ( (g=datain.read()) != -1) {
 		  Byte t=new Byte((byte) g);
 		  vt.addElement(t);
 		  lsize++;
 		}

 		byte[] bSrc=new byte[lsize];
 		for (int i=0; i<lsize; i++){
 	   	Byte t=(Byte) vt.get(i);
			bSrc[i]=t.byteValue();
 		}
 		vt=null;
 	  urlResult=null;
 	  Request=null;
 	  return new String(bSrc, enc);
		} catch (MalformedURLException e) {
 		  System.err.println(strConnectString);
      System.err.println(e.getMessage());
 			return "";
		} catch (Exception e) {
			return "";
		}
  }
}
