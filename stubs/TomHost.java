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
 * Transactions with their own answer: SSOADDUSR, SSOSPDSVC, SSORSMSVC (users kept in memory by
 * REVE-ID-NO and TXNTYPE), FUNTNFNC, FUNTNFND (FUND-ID), FUNTNNET (the host's funds in FUNDS).
 * Reply: Big5 XML with MSG-ID 0000, SEND-RETN-CODE 0000 (unless answer(...) gives another) and the
 * records of answer(...). A request that can't be decoded gets HTTP 400 with no body, which the
 * clients report as 9990.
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

	/** Users of the SSO transactions, by ID number and service: "A" active, "S" suspended. */
	static final Map<String, String> users = new java.util.concurrent.ConcurrentHashMap<String, String>();

	/** The host's funds: id, country (C local, F foreign), currency, names, company, start date, net value. */
	static final String[][] FUNDS = {
			{ "AB0001", "C", "TWD", "\u53f0\u7063\u6210\u9577\u57fa\u91d1", "Taiwan Growth Fund", "\u7532\u4e59\u6295\u4fe1", "19990105", "12.34" },
			{ "AB0002", "F", "USD", "\u5168\u7403\u50b5\u5238\u57fa\u91d1", "Global Bond Fund", "\u7532\u4e59\u6295\u4fe1", "20030610", "10.05" },
			{ "CD0001", "C", "TWD", "\u79d1\u6280\u7cbe\u9078\u57fa\u91d1", "Technology Select Fund", "\u4e19\u4e01\u6295\u4fe1", "20100301", "25.60" } };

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
		String id = in.containsKey("REVE-ID-NO") ? in.get("REVE-ID-NO").trim() : "";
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
		case "SSOADDUSR": // add a user; one it already has is answered PS005
		case "SSOSPDSVC": // suspend a user's service
		case "SSORSMSVC": // resume it
			String key = id + "/" + in.get("TXNTYPE");
			if (id.isEmpty()) {
				r.retnCode = "PS001";
				r.retnDesc = "\u7f3a\u5c11\u8eab\u5206\u8b49\u5b57\u865f"; // "no ID number"
			} else if (txn.equals("SSOADDUSR") && users.containsKey(key)) {
				r.retnCode = "PS005";
				r.retnDesc = "\u4f7f\u7528\u8005\u5df2\u5b58\u5728"; // "user exists"
			} else if (!txn.equals("SSOADDUSR") && !users.containsKey(key)) {
				r.retnCode = "PS004";
				r.retnDesc = "\u67e5\u7121\u4f7f\u7528\u8005"; // "no such user"
			} else
				users.put(key, txn.equals("SSOSPDSVC") ? "S" : "A");
			Rec user = new Rec("SEND-DETAIL-REC");
			user.fields.put("SEND-ID-NO", id);
			user.fields.put("SEND-TXNTYPE", in.get("TXNTYPE"));
			user.fields.put("SEND-STATUS", users.containsKey(key) ? users.get(key) : "");
			r.records.add(user);
			break;
		case "FUNTNFNC": // the list of funds
		case "FUNTNNET": // the net value of each fund today
			String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
			for (String[] g : FUNDS) {
				Rec fund = new Rec("SEND-DETAIL-REC");
				fund.fields.put("SEND-FUND-ID", g[0]);
				if (txn.equals("FUNTNFNC"))
					fund.fields.put("SEND-CN-NAME", g[3]);
				else {
					fund.fields.put("SEND-FUND-AMT", g[7]);
					fund.fields.put("SEND-FUND-AMT-DATE", today);
				}
				r.records.add(fund);
			}
			break;
		case "FUNTNFND": // the details of fund FUND-ID
			String[] fd = null;
			for (String[] g : FUNDS)
				if (g[0].equals(in.get("FUND-ID")))
					fd = g;
			if (fd == null) {
				r.retnCode = "FN001";
				r.retnDesc = "\u67e5\u7121\u6b64\u57fa\u91d1"; // "no such fund"
				break;
			}
			Rec fund = new Rec("SEND-DETAIL-REC");
			fund.fields.put("SEND-FUND-ID", fd[0]);
			fund.fields.put("SEND-FUND-COUNTRY", fd[1]);
			fund.fields.put("SEND-CURRENCY", fd[2]);
			fund.fields.put("SEND-CN-NAME", fd[3]);
			fund.fields.put("SEND-EN-NAME", fd[4]);
			fund.fields.put("SEND-FUND-AREA", fd[1].equals("C") ? "TW" : "GLOBAL");
			fund.fields.put("SEND-COMPANY-ID", fd[0].substring(0, 2));
			fund.fields.put("SEND-COMPANY-NAME", fd[5]);
			fund.fields.put("SEND-STARTED-DATE", fd[6]);
			fund.fields.put("SEND-INIT-PRICE", "10");
			fund.fields.put("SEND-ALLOW-SMALLINV", "Y");
			fund.fields.put("SEND-IS-CLOSED", "N");
			r.records.add(fund);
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
