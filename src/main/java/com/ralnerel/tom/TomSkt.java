/*
 * Sends a request string to a URL over HTTP and keeps the decoded reply text. doSend builds a form
 * parameter string whose TxnData field is encoded according to isTom, sends it as a POST body or a
 * GET query, reads the whole reply into strResult and returns 0, -1 or -2. Mode 3 first calls
 * getAndremoveP7 to split the REVE-VP7 element's content out of the request and send it as a
 * separate P7 parameter.
 */
package com.ralnerel.tom;

import com.ralnerel.common.utilities.StringTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.Vector;

public class TomSkt 
{
	/**
	 * Holds the reply of the last successful doSend; a failing call leaves the previous value in
	 * place.
	 */
	public  String strResult;
	public  String URLStatus; 
        public  int Blocking;
        public  int intTimeOut ;
	
	public TomSkt(){}

   	public void create()
	{
	}

    	public void close()
        {
        }

		
	/**
	 * Returns 0 on success, -1 when the URL is malformed and -2 on any other I/O failure; connType
	 * must be non-null because it is trimmed before comparison.
	 */
	public int doSend(String RequestSrc,String url,String connType,int isTom)
	{
			String strConnectString  =  "" ;
			String strParam = "";


			try	{
				// 產生亂數並一併帶入連線內容中
				Random 	objRandom  		= new Random();
				// The random number is appended as randomstr, so the parameter string differs on
				// each call.
				Double 	dblRandom		= new Double(objRandom.nextDouble());
				// Any isTom value other than 2, 3 or 4 is encoded like mode 1 and also sends
				// istom=1.
				switch (isTom)
				{
					case 1:
						strParam = (new StringBuilder("TxnData=")).append(StringTool.URLEncode(RequestSrc)).append("&randomstr=").append(dblRandom.toString()).append("&istom=1").toString();
						break;
					case 2:
						strParam = (new StringBuilder("TxnData=")).append(StringTool.getHexString(RequestSrc)).append("&randomstr=").append(dblRandom.toString()).append("&istom=2").toString(); 
						break;
					case 3:
						// 將 P7 簽章自報文中取出，另以 P7 參數傳送
						String[] d = new String[2];
						// Both slots are pre-filled with empty strings, so a request without P7
						// content sends an empty P7 parameter.
						d[0] = "";
						d[1] = "";
						this.getAndremoveP7(RequestSrc,d);
						String P7 = StringTool.URLEncode(d[1]);
						strParam = (new StringBuilder("TxnData=")).append(StringTool.getHexString(d[0])).append("&P7=").append(P7).append("&randomstr=").append(dblRandom.toString()).append("&istom=3").toString();
						break;
					case 4:
						// Mode 4 encodes to Base64 first and then URL-encodes the result, because
						// Base64 output can contain characters such as "+" and "/".
						strParam = StringTool.getBASE64(RequestSrc);
						strParam = StringTool.URLEncode(strParam);
						strParam = (new StringBuilder("TxnData=")).append(strParam).append("&randomstr=").append(dblRandom.toString()).append("&istom=4").toString();
						break;
					default :
						strParam = (new StringBuilder("TxnData=")).append(StringTool.URLEncode(RequestSrc)).append("&randomstr=").append(dblRandom.toString()).append("&istom=1").toString();
						break;
				}
	
				URL Request;
				URLConnection	urlResult;

				InputStream    datain ;
				int g;
				byte[] bSrc = null;
				Byte t ;
				Vector vt  ;

				try {

						// Only an exact "POST" after trimming writes the parameters as the body;
						// any other value, including "post", sends them as a GET query.
						if(connType.trim().equals("POST"))
						{
							URL Request1 = new URL(url);
							urlResult = Request1.openConnection();
							urlResult.setDoOutput(true);
							OutputStreamWriter out = new OutputStreamWriter(urlResult.getOutputStream(),StringTool.getSystemEnc());
							//to write string out to URL, use the OutputStreamWriter          
							out.write(strParam);
							out.flush();
							// Important! Flush the output stream.
							out.close(); 	            
						}	
						else
						{
							strConnectString = url + "?" + strParam;
							Request = new URL(strConnectString);

							urlResult = Request.openConnection();
						}
							
						// For POST, the body has already been flushed and closed at this point,
						// because the request is sent before the response stream is opened.
						datain = urlResult.getInputStream();

						int lsize = 0;
						
						// The reply is read one byte at a time into a Vector until end of stream,
						// then copied into an array of exactly lsize bytes and decoded with the
						// same system encoding used for the request.
						vt = new Vector();
						vt.clear();
						// Only end of stream (-1) stops the loop; a data byte of 0xFF is read as 255.
						while((g = datain.read())!=-1)
						{
							t = new Byte((byte)g);
							vt.addElement(t);
							lsize++;
						}		
		
						bSrc = new byte[lsize];
						for(int i=0;i<lsize;i++)
						{
							t=(Byte)vt.get(i);
							bSrc[i]=t.byteValue();
						}
						
						vt = null;
						urlResult = null;
						Request = null;
						
						strResult = new String(bSrc,StringTool.getSystemEnc());
						return(0);
				}
				catch (MalformedURLException e)
				{
					// strConnectString stays empty for POST, so only a GET failure prints the full
					// URL.
					System.err.println(strConnectString);
					System.err.println(e.getMessage());
					return(-1);
				}
			}
			catch (IOException e)
			{
				System.err.println(strConnectString);
				System.err.println(e.getMessage());
				return(-2);
			}
	}	
	
	
	 /**
	  * For "<A><REVE-VP7>XYZ</REVE-VP7></A>", r[0] becomes "<A><REVE-VP7></REVE-VP7></A>" (the
	  * tags stay but are emptied) and r[1] becomes "XYZ". If there is no opening tag, only r[0] is
	  * set. If the closing tag is missing, substring throws, the method returns -1 and r is left
	  * unchanged.
	  */
	 public int getAndremoveP7(String src,String[] r)
        {
	    String pattern1 = "<REVE-VP7>";
	    String pattern2 = "</REVE-VP7>";
	    String pattern3 = "<REVE-VP7 />";
	    String pattern4 = "<REVE-VP7></REVE-VP7>";
	    String noP7 = "";
	    String p7 ="";
	    int hIdx = src.indexOf(pattern1);
	    int tIdx = src.indexOf(pattern2);
	    int nIdx = src.indexOf(pattern3);
	    int nIdx2 = src.indexOf(pattern4);
	    // A self-closing or already empty element means there is nothing to extract, so the source
	    // is returned unchanged with an empty P7.
	    if((nIdx >= 0)||(nIdx2 >= 0))
	    {
		r[0] = src;
		r[1] = p7;
		return 0;
	    }
	    try
	    {
		if(hIdx >= 0)
		{
		    noP7 = src.substring(0,hIdx+pattern1.length()) + src.substring(tIdx);
		    p7 = src.substring(hIdx+pattern1.length(),tIdx);
		    r[0] = noP7;
		    r[1] = p7;
		}
		else
		{
		    r[0] = src;
		}
		return 0;

	    }
	    catch(Exception e)
	    {
		System.err.println("getAndremoveP7():"+e.getMessage());
		return -1;
	    }

	}	
}
