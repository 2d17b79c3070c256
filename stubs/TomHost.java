/*
 * Stand-in for the bank's TOM host gateway (the "EAIService/EaiService" servlet that
 * com.ralnerel.tom.Tom / TomSkt and com.ralnerel.common.tom.Tom / TomSkt send to). The real host
 * can't be had here; this one listens on 127.0.0.1 and answers each request in the SOF format the
 * clients parse, with values computed from the request.
 *
 * Start: java stubs/TomHost.java [port]      (default port 18090; JDK only)
 *
 * Request: GET query or POST form body with TxnData=<SIF>, istom=<n> (and P7 for istom 3):
 *   istom 1 (or none): TxnData is the URL-encoded SIF (Big5);
 *   istom 2: TxnData is the hex of the SIF's Big5 bytes;
 *   istom 3: as 2, with the text of <REVE-VP7> taken out and sent URL-encoded as P7;
 *   istom 4: TxnData is the URL-encoded Base64 of the SIF's Big5 bytes.
 * The SIF's RECORD children are its fields; REVE-CODE names the transaction.
 * Reply: Big5 XML with MSG-ID and SEND-RETN-CODE 0000 and the records of answer(...). A request
 * that can't be decoded gets HTTP 400 with no body, which the clients report as 9990.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TomHost {

	static final Charset BIG5 = Charset.forName("Big5");

	/** One RECORD of the reply. */
	static class Rec {
		final String typeName;
		final Map<String, String> fields = new LinkedHashMap<String, String>();

		Rec(String typeName) {
			this.typeName = typeName;
		}
	}

	/** The transaction part of the reply. */
	static class Reply {
		String retnCode = "0000";
		String retnDesc = "\u4ea4\u6613\u6210\u529f"; // "transaction done"
		final List<Rec> records = new ArrayList<Rec>();
	}

	/** The host's rate board: period ("000" the one in force), EAI currency code, buying and selling rate. */
	static final String[][] RATES = { { "000", "01", "30.50", "31.00" }, { "000", "03", "0.2700", "0.2800" },
			{ "001", "01", "30.40", "30.90" } };

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", TomHost::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("TomHost listening on 127.0.0.1:" + port);
	}

	/**
	 * The records and return code of one transaction, computed from its input fields. Any
	 * transaction without its own case answers one SEND-DETAIL-REC record that gives each REVE-x
	 * field back as SEND-x.
	 */
	static Reply answer(String txn, Map<String, String> in) {
		Reply r = new Reply();
		switch (txn) {
		case "UCPM9523": // the board of buying and selling rates against NT dollars, one record per period and currency
			for (String[] b : RATES) {
				Rec rate = new Rec("SEND-DETAIL-REC");
				rate.fields.put("SEND-PERIOD", b[0]);
				rate.fields.put("SEND-CURRENCY", b[1]);
				rate.fields.put("SEND-BUY", b[2]);
				rate.fields.put("SEND-SELL", b[3]);
				r.records.add(rate);
			}
			break;
		default:
			Rec rec = new Rec("SEND-DETAIL-REC");
			for (Map.Entry<String, String> f : in.entrySet())
				if (f.getKey().startsWith("REVE-") && !f.getKey().equals("REVE-CODE"))
					rec.fields.put("SEND-" + f.getKey().substring(5), f.getValue());
			r.records.add(rec);
		}
		return r;
	}

	static void handle(HttpExchange ex) {
		byte[] out;
		int status = 200;
		try {
			Map<String, String> p = new LinkedHashMap<String, String>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
			String sif = sif(p);
			Map<String, String> in = fields(sif);
			String txn = in.containsKey("REVE-CODE") ? in.get("REVE-CODE") : "";
			System.out.println("TomHost " + ex.getRequestMethod() + " istom=" + p.get("istom") + " " + txn + " " + in);
			out = sof(txn, answer(txn, in)).getBytes(BIG5);
		} catch (Exception e) {
			System.out.println("TomHost bad request: " + e);
			status = 400;
			out = new byte[0];
		}
		try {
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=Big5");
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			System.out.println("TomHost reply failed: " + e);
		}
	}

	/** Adds the form parameters of s (first value of a name wins), values still encoded. */
	static void form(String s, Map<String, String> p) {
		if (s == null)
			return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				p.putIfAbsent(kv.substring(0, eq), kv.substring(eq + 1));
		}
	}

	/** The SIF text, decoded from TxnData as the istom parameter says. */
	static String sif(Map<String, String> p) throws Exception {
		String data = URLDecoder.decode(p.get("TxnData"), BIG5);
		String istom = p.containsKey("istom") ? p.get("istom") : "1";
		switch (istom) {
		case "2":
			return new String(hex(data), BIG5);
		case "3":
			String p7 = p.containsKey("P7") ? URLDecoder.decode(p.get("P7"), BIG5) : "";
			return new String(hex(data), BIG5).replace("<REVE-VP7></REVE-VP7>", "<REVE-VP7>" + p7 + "</REVE-VP7>");
		case "4":
			return new String(Base64.getDecoder().decode(data), BIG5);
		default:
			return data;
		}
	}

	static byte[] hex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** The child elements of the SIF's RECORD elements, by name. */
	static Map<String, String> fields(String sif) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(sif)));
		Map<String, String> in = new LinkedHashMap<String, String>();
		NodeList recs = doc.getElementsByTagName("RECORD");
		for (int i = 0; i < recs.getLength(); i++)
			for (Node n = recs.item(i).getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE)
					in.putIfAbsent(n.getNodeName(), n.getTextContent());
		return in;
	}

	static String sof(String txn, Reply r) {
		StringBuilder s = new StringBuilder("<?xml version='1.0' encoding='Big5'?>\r\n<SEND>\r\n");
		s.append("<TxnID>").append(esc(txn)).append("\r\n");
		s.append("<SEND-CODE>").append(esc(txn)).append("</SEND-CODE>\r\n");
		s.append("<SEND-RETN-CODE>").append(r.retnCode).append("</SEND-RETN-CODE>\r\n");
		s.append("<SEND-RETN-CODE-DESC>").append(esc(r.retnDesc)).append("</SEND-RETN-CODE-DESC>\r\n");
		Map<String, Integer> recno = new LinkedHashMap<String, Integer>();
		for (Rec rec : r.records) {
			int no = recno.merge(rec.typeName, 1, Integer::sum) - 1;
			s.append("<RECORD TYPENAME='").append(rec.typeName).append("' RECNO='").append(no).append("'>\r\n");
			for (Map.Entry<String, String> f : rec.fields.entrySet())
				s.append("<").append(f.getKey()).append(">").append(esc(f.getValue())).append("</").append(f.getKey()).append(">\r\n");
			s.append("</RECORD>\r\n");
		}
		s.append("</TxnID>\r\n<SYSMSG>\r\n<MSG-ID>0000</MSG-ID>\r\n");
		s.append("<MSG-DESC>Transaction done successfully.</MSG-DESC>\r\n</SYSMSG>\r\n</SEND>\r\n");
		return s.toString();
	}

	static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
