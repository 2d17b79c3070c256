package com.ralnerel.common.tom;

import com.ralnerel.common.UITCXmlDoc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class TomSkt
{
	/**
	 * Classpath location of the config document; the leading slash makes getResource look from the
	 * classpath root rather than this class's package.
	 */
	private String uri = "/com/ralnerel/common/tom/config/configtom.xml";
	public String URLStatus;
	private Document confDoc;
	public UITCXmlDoc xmlResult;
	public String strResult;
	private String strHost;
	private String strPort;
	private String strURL;
	private String strTimeout;
	public int Blocking;
	public int intTimeOut;
	
	/**
	 ************************************************************************ 
	 * <p>
	 * <h4>建立連接</h4>
	 * </p>
	 * 建立tom連接，建立一個UITCXmlDoc實體
	 * 
	 *
	 */
	public void create()
	{
		// doSend loads each reply into this object, so it must exist before the first send.
		xmlResult = new UITCXmlDoc();
	}

	/**
	 ************************************************************************ 
	 * <p>
	 * <h4>釋放連接</h4>
	 * </p>
	 * 釋放tom連接，釋放UITCXmlDoc實體
	 * 
	 *
	 */
	public void close()
	{
		// After this, doSend cannot load a reply until create() is called again.
		xmlResult = null;
	}

	/**
	 ************************************************************************ 
	 * <p>
	 * <h4>發送tom報文</h4>
	 * </p>
	 * 用Post、Get方式發送tom報文
	 * 
	 * @param RequestSrc
	 *            request報文
	 * @param txnID
	 *            交易代碼
	 * @param connType
	 *            發送類型：Post、Get
	 * @return 是錯誤代碼
	 */
	public int doSend(String RequestSrc, String txnID, String connType)
	{
		CUrlEncoder encoder = new CUrlEncoder();
		String strProtocol = "";
		String strHost = "";
		String strPort = "";
		String strSvc = "";
		String strTimeout = "";
		String strCat = "";
		String strConnectString = "";
		String strParam = "";

		try
		{
			URL Request = null;
			String tid = "";

			Random objRandom = new Random();
			// A fresh random fraction goes out as randomstr on each call, so two sends of the same
			// request still carry different parameters.
			Double dblRandom = new Double(objRandom.nextDouble());

			try
			{
				DOMParser parser = new DOMParser();

				parser.parse(getXMLInputStream(uri));

				confDoc = parser.getDocument();

				// The transaction's category is the key for every connection attribute below; if
				// the config cannot be read, the error is only printed and these strings stay
				// empty.
				tid = "T_" + txnID;
				strCat = UITCXmlDoc.getAttr(confDoc, tid, "category");
				strProtocol = UITCXmlDoc.getAttr(confDoc, strCat, "protocol");
				strHost = UITCXmlDoc.getAttr(confDoc, strCat, "host");
				strPort = UITCXmlDoc.getAttr(confDoc, strCat, "port");
				strSvc = UITCXmlDoc.getAttr(confDoc, strCat, "service");
				strTimeout = UITCXmlDoc.getAttr(confDoc, strCat, "timeout");

				parser = null;
			}
			catch (Exception e)
			{
				System.err.println(e.getMessage());
			}

			// With empty config values this becomes "://:/", which has no protocol, so new URL
			// throws MalformedURLException and doSend returns -1.
			strConnectString = strProtocol + "://" + strHost + ":" + strPort + "/" + strSvc;

			// When the service already carries a query, such as svc?istom=2, the parameters start
			// with & so they extend it; otherwise they open the query with ?.
			if (strSvc.indexOf("?istom=2") >= 0)
			{
				strParam = "&TxnData=" + encoder.encode(RequestSrc, "Big5") + "&randomstr=" + dblRandom.toString() + "&istom=2";
			}
			else if (strSvc.indexOf("?istom=3") >= 0)
			{
				String[] str =
				{ "", "" };
				// str[1] stays empty when the request holds no P7 content, which gives an empty P7
				// parameter.
				getAndremoveP7(RequestSrc, str);
				// P7 goes through the single-argument URLEncoder, while TxnData goes through
				// CUrlEncoder with Big5.
				String P7 = java.net.URLEncoder.encode(str[1]);
				strParam = "&TxnData=" + encoder.encode(str[0], "Big5") + "&P7=" + P7 + "&randomstr=" + dblRandom.toString() + "&istom=3";
			}
			else
				strParam = "?TxnData=" + encoder.encode2(RequestSrc, "Big5") + "&randomstr=" + dblRandom.toString() + "&istom=1";
			
			URLConnection urlResult = null;
			
			try
			{
				if (connType.trim().equals("POST"))
				{
					Request = new URL(strConnectString);
					urlResult = Request.openConnection();
					urlResult.setDoOutput(true);

					OutputStreamWriter out = new OutputStreamWriter(urlResult.getOutputStream(), "Big5");
					// substring(1) drops the leading ? or &, so the POST body starts at TxnData=.
					out.write(strParam.substring(1));
					out.flush();
					out.close();
				}
				else
				{
					// For GET the parameters travel in the URL itself.
					strConnectString = strConnectString + strParam;
					Request = new URL(strConnectString);
					urlResult = Request.openConnection();
				}
				InputStream datain = urlResult.getInputStream();

				int g;
				Byte t;
				Vector<Byte> vt = new Vector<Byte>();
				vt.clear();
				int lsize = 0;
				// Reads one byte at a time until end of stream and counts them, then copies them
				// into an array of exactly that length.
				while ((g = datain.read()) != -1)
				{
					t = new Byte((byte) g);
					vt.addElement(t);
					lsize = lsize + 1;
				}
				byte[] bSrc = new byte[lsize];
				for (int i = 0; i < lsize; i++)
				{
					t = vt.get(i);
					bSrc[i] = t.byteValue();
				}
				
				vt = null;
				urlResult = null;
				Request = null;

				// a reply that does not parse is a failed send: loadxml would keep the earlier reply
				if (xmlResult.loadxml(bSrc) != 0)
					return -3;
				// strResult is set only after the reply parses, and the bytes are decoded as Big5.
				strResult = new String(bSrc, "BIG5");
				return 0;
			}
			catch (MalformedURLException e)
			{
				// -1 means the assembled URL was rejected; the URL is printed so the bad config
				// value can be seen.
				System.err.println(strConnectString);
				System.err.println(e.getMessage());
				return -1;
			}
			
		}
		catch (IOException e)
		{
			// Any other I/O failure while connecting, writing or reading gives -2;
			// MalformedURLException never reaches here because the inner catch handles it first.
			System.err.println(strConnectString);
			System.err.println(e.getMessage());
			return -2;
		}
	}
	
	/**
	 ************************************************************************ 
	 * <p>
	 * <h4>讀取XMLConfig</h4>
	 * </p>
	 * 
	 * @param xmlFile
	 *            Config檔位置
	 * @return Config檔的InputSource
	 */
	private InputSource getXMLInputStream(String xmlFile)
	{
		InputStream returnIS = null;
		URL xmlURL = getClass().getResource(xmlFile);
		// A missing resource yields an empty InputSource, so the parse in doSend fails and is only
		// logged.
		if (xmlURL == null)
		{
			System.err.println(xmlFile + " Not Found!");
			return new InputSource();
		}

		try
		{
			try
			{
				// If opening fails, the InputSource returned below wraps a null stream.
				returnIS = xmlURL.openStream();
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
				System.err.println("Can't open file inputstream:" + xmlFile);
			}
		}
		catch (Throwable e)
		{
			return new InputSource(returnIS);
		}
		return new InputSource(returnIS);
	}

	/**
	 ************************************************************************ 
	 * <p>
	 * <h4>去除P7段位</h4>
	 * </p>
	 * 
	 * @param src
	 *            tom報文
	 * @param parts
	 *            輸出：[0] 去除P7後的報文，[1] P7部份報文
	 * @return 0 成功，-1 失敗
	 */
	public int getAndremoveP7(String src, String[] parts)
	{
		// The open and close tags mark the P7 section; the last two forms are the empty element
		// written as a self-closing tag or as a bare pair.
		String pattern1 = "<REVE-VP7>";
		String pattern2 = "</REVE-VP7>";
		String pattern3 = "<REVE-VP7 />";
		String pattern4 = "<REVE-VP7></REVE-VP7>";
		String noP7 = "";
		String p7 = "";

		// Only the first opening tag and the first closing tag are located, so a single P7 section
		// is handled.
		int hIdx = src.indexOf(pattern1);
		int tIdx = src.indexOf(pattern2);
		int nIdx = src.indexOf(pattern3);
		int nIdx2 = src.indexOf(pattern4);

		// Either empty form leaves the request whole and sets the P7 part to an empty string.
		if (nIdx >= 0 || nIdx2 >= 0)
		{
			parts[0] = src;
			parts[1] = p7;
			return 0;
		}

		try
		{
			// Without an opening tag, parts[1] keeps whatever the caller put there; doSend passes
			// an empty string.
			if (hIdx >= 0)
			{
				// Example: for <A><REVE-VP7>xyz</REVE-VP7></A>, hIdx is 3 and the tag is 10
				// characters long, so parts[0] becomes <A><REVE-VP7></REVE-VP7></A> and parts[1]
				// becomes xyz; CTomService.addP7toSIF later fills that empty pair back in.
				noP7 = src.substring(0, hIdx + pattern1.length()) + src.substring(tIdx);
				p7 = src.substring(hIdx + pattern1.length(), tIdx);
				parts[0] = noP7;
				parts[1] = p7;
			}
			else
				parts[0] = src;
			return 0;
		}
		catch (Exception e)
		{
			// An opening tag with no closing tag makes tIdx -1, so substring throws and -1 is
			// returned with parts unchanged.
			System.err.println("getAndremoveP7():" + e.getMessage());
			return -1;
		}

	}
}
