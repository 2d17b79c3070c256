/*
 * Imports one fixed-length record file into database tables, driven by two XML resources: an SQL
 * config holding the statements and a schema holding the FTP login, the file location and the
 * field layout. doEvent loads both documents, downloads the file over FTP when the login values
 * are complete, and then calls doaction. doaction reads the file one record at a time and turns
 * each record into name/value pairs with buildargv. Each record is then written by a
 * select-then-insert-or-update pass on two statement sets. The outcome is kept in the status and
 * rmsg fields, which getStatus and getMessage return.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.common.DBToolKit;
import com.ralnerel.common.SQLStatement;
import com.ralnerel.common.UITCXmlDoc;
import com.ralnerel.common.charmap.CodeConvert;
import com.ralnerel.common.socket.FTPHandler;
import com.ralnerel.common.utilities.ByteTool;
import com.ralnerel.common.utilities.FileLog;
import com.ralnerel.common.utilities.StringTool;
import com.ralnerel.common.utilities.SysInfo;
import com.ralnerel.schedule.Eventual;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


public class ImpFNDOFIL implements Eventual{
	private static final String EAIConn_Tag = SysInfo.TAG_CONN_EAITXN;
	public static final String CFG_SQL = "/com/ralnerel/common/config/eaiSqlConfig.xml";
	public static final String SchemaXML = "/com/ralnerel/common/config/FNDOFIL.xml";
	
	/**
	 * Set to EventRunning by doEvent and to EventFail by doaction only when it catches an
	 * exception, so a successful run leaves it at EventRunning.
	 */
	private int status = Eventual.NOEvent;
	/**
	 * Holds the second field value of the last record processed.
	 */
	private String rmsg = "";
	/**
	 * One formatter is shared by every instance; udate uses it to hold the creation day as
	 * yyyyMMdd.
	 */
	protected static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");

	private String dt_in_file = "";
	
	UITCXmlDoc xmlconfig = null;
	UITCXmlDoc xmlschema = null;
	
	
	/**
	 * One named value for an SQL parameter: the name comes from a schema field node and the value
	 * from that field's slice of the record.
	 */
	class ArgvPat {
		String name = null;
		String value = null;
	}
	
	/**
	 * Local path of the input file, set by openSchema; while it is null, doaction returns -1
	 * without reading anything.
	 */
	String file = null;
	String ipaddress = null;
	String udate = dateFormatter.format(new Date());

	/**
	 * Holds the last converted record text, which format logs when a value cannot be parsed.
	 */
	String debug1 = "";
	String debug2 = "";
	
	public ImpFNDOFIL() {
		
	}
	
	public int openCFG(String filename) {
		
		
		xmlconfig = new UITCXmlDoc();
		xmlconfig.load(filename, true);
		return 0;
	}
	
	/**
	 * The path is built by joining location and name directly, so location must end with its own
	 * separator; for example "in/" and "f.dat" give "in/f.dat". If the filedef type is not "file",
	 * the path is left unchanged.
	 */
	public int openSchema(String filename) {
		xmlschema = new UITCXmlDoc();
		xmlschema.load(filename, true);

		String filetype = xmlschema.getAttr("filedef", "type");
		if (filetype.equals("file")) {
	        file = xmlschema.getAttr("filedef", "location")+ xmlschema.getAttr("filedef", "name");
		}
		return 0;
	}
	
	/**
	 * Reloads both XML documents on every call, so the instance can run again after destory.
	 */
	public int doEvent(String argv) {
		status = Eventual.EventRunning;
		FileLog.stdDump("ImpFNDOFIL", "ImpFNDOFIL start running...");
		
		openCFG(ImpFNDOFIL.CFG_SQL);
		openSchema(ImpFNDOFIL.SchemaXML);
		
		FTPHandler ftp = new FTPHandler();
		String hostname = xmlschema.getAttr("ftpinfo","hostname").trim();
		String portno = xmlschema.getAttr("ftpinfo","portno").trim();
		String ftpid = xmlschema.getAttr("ftpinfo","id").trim();
		String ftppass = xmlschema.getAttr("ftpinfo","pass").trim();
		String remotePath = xmlschema.getAttr("ftpinfo","path").trim();		
		// Host, port, id and password must all be non-empty after trimming, while the remote path
		// may be empty; otherwise nothing is imported and the event fails.
		if (!hostname.equals("") && !portno.equals("")
				&& !ftpid.equals("") && !ftppass.equals("")) {

			int rtn = 0;
			rtn = ftp.connect(hostname, portno, ftpid, ftppass);
			rtn = ftp.dataType(1);
			rtn = ftp.download(".", "FNDOFIL", remotePath, "FNDOFIL");
			if (ftp.isConnected()) {
				rtn = ftp.disconnect(true);
			}

			FileLog.stdDump("ImpFNDOFIL", "STEP 3");
			// Runs once the FTP steps finish, whatever their return codes were, and reads the path
			// taken from the schema.
			int rc = doaction();
			
			FileLog.stdDump("ImpFNDOFIL", "ImpFNDOFIL ends.");
			// The returned code reflects only doaction's result; the status field is updated
			// separately.
			if (rc < 0) {
				return Eventual.EventFail;
			} else {
				return Eventual.EventFinish;
			}
			
			
		} else {
			FileLog.stdDump("ImpFNDOFIL", "STEP 2");
			return Eventual.EventFail;
		}
	

	}

	public int doaction() {
		String dt = "";
		CodeConvert code = new CodeConvert();
		if (file == null) {
			return -1;
		}
		FileInputStream fin = null;
		
		try {
			fin = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		
		InputStreamReader isr = null;
		if (fin != null) {
			isr = new InputStreamReader(fin);
		} else {
			return -1;
		}
		LineNumberReader lnr = null;
		if (isr != null) {
			lnr = new LineNumberReader(isr);
		} else {
			return -1;
		}
		
		try {
            String filter = xmlschema.getAttr("content", "filter");
            String slen = xmlschema.getAttr("content", "length");
            String stype = xmlschema.getAttr("content", "type");
            String sfnum = xmlschema.getAttr("content", "fieldnum");
            
            NodeList nl = xmlschema.getNodeList("content");
            int fnum = 0;
            int len = 0;
            int type = 0;
            // Values are parsed only when the length attribute is set, and in the order fieldnum,
            // length, type. Any parse failure resets only len to 0. For example, with length "120"
            // and type "x", len is first set to 120 and then reset to 0 in the catch.
            if (slen != null && !slen.equals("")) {
            	try {
	                fnum = Integer.parseInt(sfnum);
	            	len = Integer.parseInt(slen);
	                type = Integer.parseInt(stype);
            	} catch (Exception e) {
            		len = 0;
            	}
            }
			DBToolKit dbtk = new DBToolKit();
			Connection eaicn = dbtk.createConnection(SysInfo.CFG_CONN, true, ImpFNDOFIL.EAIConn_Tag);
			try {
				// With auto-commit on, each insert and update is committed on its own. A failure
				// to set it is ignored.
				eaicn.setAutoCommit(true);
			} catch (SQLException sqle) {
			}
			
			
			SQLStatement querysql = null;
			// The select statements are loaded only when their config value is non-empty, but the
			// insert and update statements are loaded whenever the value is non-null. An empty
			// select leaves querysql null, which sends each record straight to insert.
			if (!xmlconfig.getNodeValue("impfndofilselsql").equals("")) {
	   			querysql = new SQLStatement();
	   			querysql.reloadSQLStatement(xmlconfig, "impfndofilselsql");
			}			
			SQLStatement insertsql = null;
			if (xmlconfig.getNodeValue("impfndofilinssql") != null) {
	   			insertsql = new SQLStatement();
	   			insertsql.reloadSQLStatement(xmlconfig, "impfndofilinssql");
			}
			
			SQLStatement updatesql = null;
			if (xmlconfig.getNodeValue("impfndofilupdsql") != null) {
	   			updatesql = new SQLStatement();
	   			updatesql.reloadSQLStatement(xmlconfig, "impfndofilupdsql");
			}			
			
			SQLStatement querysqlcomp = null;
			if (!xmlconfig.getNodeValue("impfndofilcompselsql").equals("")) {
	   			querysqlcomp = new SQLStatement();
	   			querysqlcomp.reloadSQLStatement(xmlconfig, "impfndofilcompselsql");
			}
			
			SQLStatement insertsqlcomp = null;
			if (xmlconfig.getNodeValue("impfndofilcompinssql") != null) {
	   			insertsqlcomp = new SQLStatement();
	   			insertsqlcomp.reloadSQLStatement(xmlconfig, "impfndofilcompinssql");
			}
			
			SQLStatement updatesqlcomp = null;
			if (xmlconfig.getNodeValue("impfndofilcompupdsql") != null) {
	   			updatesqlcomp = new SQLStatement();
	   			updatesqlcomp.reloadSQLStatement(xmlconfig, "impfndofilcompupdsql");
			}
			
	           
			String sql = null;
			
			Statement stmt = null;
			try {
				stmt = eaicn.createStatement();
			} catch (SQLException e) {
			    e.printStackTrace();
			}
			ResultSet rs = null;
			
			
			ArgvPat[] argv =  null;
			int iseai = -1;
			String cust_id 	= "";


			// dest receives the converted text of a record, and result holds exactly one record of
			// len bytes.
			byte[] dest=new byte[2048];
			String line = "";
			byte[] result = new byte[len];
    		NodeList fldList = xmlschema.getNodeList("field");
            
            int i = 0;
			// Stops at the first short read, so a trailing partial record is not imported.
			while (fin.read(result, 0, len) == len) {

				int check = -1;
				// a blank record is skipped, reading continues with the next one
				record: {
            	/**
            	 * Only type 5 converts the record bytes into line; for other types line is not
            	 * refilled from the record.
            	 */
            	if (type == 5) {
            		line = code.convertString(result, dest, 0);
                	debug1 = line;
                	if (line.trim().equals("")) {
                		break record;
                	}
            	}
            	argv = buildargv(fldList, "", line, len, fnum);
        		
        		if (querysql == null) {
        			check = 0;
        		} else {
	            	sql = this.exesql(querysql, argv);
	            	try {
	                	rs = stmt.executeQuery(sql);
	                	// An existing row and a newly inserted row both set check to -2. A new
	                	// record is therefore inserted here and then updated by the switch below.
	                	// If the query fails, check stays -1 and neither branch runs.
	                	if (rs.next()) {
	                		check = -2;
	                	} else {
	                		sql = this.exesql(insertsql, argv);
	                		stmt.executeUpdate(sql);
	                		check = -2;
	                	}
	            	} catch (SQLException e) {
	            		FileLog.stdDump("ImpFNDOFIL", sql);
	            		e.printStackTrace();
	            	}
        		}
        		
        		/**
        		 * If buildargv returned null, this access throws. The outer catch handles it, and
        		 * the import stops with -1.
        		 */
        		rmsg = argv[1].value;
        		switch (check) {
        		case -2:
                	sql = this.exesql(updatesql, argv);
                	try {
                		stmt.executeUpdate(sql);
                	} catch (SQLException e) {
                		FileLog.stdDump("ImpFNDOFIL", sql);
                		e.printStackTrace();
                	}
        			break;
        		case 0:
                	sql = this.exesql(insertsql, argv);
                	try {
                		stmt.executeUpdate(sql);
                	} catch (SQLException e) {
                		FileLog.stdDump("ImpFNDOFIL", sql);
                		e.printStackTrace();
                	}
        			break;
        		}
        		
        		/**
        		 * check is not reset before this step, so if the query throws, the value left by
        		 * the first pass chooses the branch.
        		 */
        		if (querysqlcomp == null) {
        			check = 0;
        		} else {
	            	sql = this.exesql(querysqlcomp, argv);
	            	try {
	                	rs = stmt.executeQuery(sql);
	                	if (rs.next()) {
	                		check = -2;
	                	} else {
	                		check = 0;
	                	}
	            	} catch (SQLException e) {
	            		FileLog.stdDump("ImpFNDOFIL", sql);
	            		e.printStackTrace();
	            	}
        		}
        		
        		switch (check) {
        		case -2:
                	sql = this.exesql(updatesqlcomp, argv);
                	try {
                		stmt.executeUpdate(sql);
                	} catch (SQLException e) {
                		FileLog.stdDump("ImpFNDOFIL", sql);
                		e.printStackTrace();
                	}
        			break;
        		case 0:
                	sql = this.exesql(insertsqlcomp, argv);
                	try {
                		stmt.executeUpdate(sql);
                	} catch (SQLException e) {
                		FileLog.stdDump("ImpFNDOFIL", sql);
                		e.printStackTrace();
                	}
        			break;
        		}
				}

        		
        		
				// Counts the bytes consumed so far, one record length per loop.
				i += len;
				
			}
			if (rs != null) {
				rs.close();
			}
			stmt.close();
			eaicn.close();
			rs = null;
			stmt = null;
			eaicn = null;
		} catch (IOException e) {
			e.printStackTrace();
			status = Eventual.EventFail;
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			status = Eventual.EventFail;
			return -1;
		}
		
		return 0;

	}
	
	/**
	 * The statements are reused for every record, so their parameters are cleared first; otherwise
	 * the previous record's values could remain. Each value is trimmed before it is set, and the
	 * returned SQL text is executed with a plain Statement.
	 */
	private String exesql(SQLStatement sql, ArgvPat[] argv) {
		
		sql.clearParameter();
		for (int i = 0; i < argv.length; i++) {

	        	sql.setParameter(argv[i].name, argv[i].value.trim());
        	
		}
    	return sql.getSQLString();
	}
	
	/**
	 * With an empty pat, each field is cut from the line's bytes at the node's start and length
	 * attributes and decoded as BIG5. argv is indexed by the node's position in the list, so
	 * argvlength must be larger than the last field node's index. Any exception, including an
	 * out-of-range index or a failed number parse, makes it return null.
	 */
	private ArgvPat[] buildargv(NodeList nl, String pat, String line, int buflen, int argvlength) {
		if (argvlength <= 0) {
			return null;
		}
		byte[] bresult = StringTool.getBytes(line);
	
		ArgvPat[] argv = new ArgvPat[argvlength];
		String[] result = null;
	    try {
			if (pat != null && !pat.equalsIgnoreCase("")) {	
				result = StringTool.split(line, pat);
			}
		    
			String fundid = "";
		    for (int i = 0; i < nl.getLength(); i++) {
		    	i = UITCXmlDoc.getNextElement(nl, i);

                if (i >=0) {
			        Node node = nl.item(i);
		        	argv[i] = new ArgvPat();
			        argv[i].name = UITCXmlDoc.getNodeValue(node);
	        
	            
		        	if (pat != null && !pat.equalsIgnoreCase("")) {
	        			argv[i].value = result[i];
	        		} else {
	        			int start = Integer.parseInt(UITCXmlDoc.getAttr(node, "start"));
			        	int len = Integer.parseInt(UITCXmlDoc.getAttr(node, "length"));
			        	
			        	String type = UITCXmlDoc.getAttr(node, "type");
			        	
			        	byte[] buf = new byte[len];
			        	ByteTool.copyHexArray(bresult, buf, start, len);
			        	
			        	
			        	String rawValue = new String(buf, "BIG5").trim();
			        	
			        	
			        	if (type.equals("")) {
			        		argv[i].value = rawValue;
			        	} else {
			        		argv[i].value = this.format(rawValue, type);
			        	}
			        	
			        	// SEND-FUND-ID must appear before SEND-COMPANY-ID in the field list to be
			        	// available here. The company id is filled from the first two characters
			        	// of the fund id. A fund id shorter than two characters throws, and
			        	// buildargv returns null.
			        	if (argv[i].name.equals("SEND-FUND-ID")) {
			        		fundid = argv[i].value;
			        	}
			        	if (argv[i].name.equals("SEND-COMPANY-ID") && argv[i].value.trim().equals("")) {
			        		argv[i].value = fundid.substring(0, 2);
			        	}
			        	
	        		}

                }
		    
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    return null;
		}
		return argv;
	}
	
	private String[] split(String src, String pat) {
		String[] result = null;
		int i = 0;
		int j = 0;
		int patnum = 0;
		
		i = 0;
		// An occurrence at index 0 returns 0 and ends the count. For example, "a,b,c" with ","
		// finds commas at 1 and 3, giving an array of 3.
		while((i = src.indexOf(pat, i)) > 0) {
			i++;
			patnum++;
		}
		result = new String[patnum+1];
		
		i = 0;
		j = 0;
		patnum = 0;
		while((i = src.indexOf(pat, i)) > 0) {
			result[patnum] = src.substring(j, i-1);
			j = i+1;
			patnum++;
		}
		result[patnum] = src.substring(j);
		return result;
	}
	
	/**
	 * Drops both XML documents but keeps the file path.
	 */
	public int destory() {
		
		xmlconfig = null;
		xmlschema = null;
		return 0;
	}
	/**
	 * Examples: ".99" turns "12345" into "123.45", ".999" gives "12.345", ".9999" gives "1.2345",
	 * "INTEGER" turns "00042" into "42", and "SEND-FUND-COUNTRY" maps "C" to "1" and anything else
	 * to "2". Null, empty input or an unknown format returns raw unchanged. A parse failure logs
	 * debug1 and also returns raw.
	 */
	public String format(String raw, String formatStr) {
		
		try {
		
			if (raw == null || raw.equals("")) {
				return raw;
			} else if (formatStr.equalsIgnoreCase(".99")) {
				return new java.math.BigDecimal(raw).movePointLeft(2).toPlainString();
			} else if (formatStr.equalsIgnoreCase(".999")) {
				return new java.math.BigDecimal(raw).movePointLeft(3).toPlainString();
			} else if (formatStr.equalsIgnoreCase("INTEGER")) {
				return String.valueOf(Integer.parseInt(raw));
			} else if (formatStr.equalsIgnoreCase(".9999")) {
				return new java.math.BigDecimal(raw).movePointLeft(4).toPlainString();
			} else if (formatStr.equalsIgnoreCase("SEND-FUND-COUNTRY")) {
				if (raw.equalsIgnoreCase("C")) {
					return "1";
				} else {
					return "2";
				}
			} else {
				return raw;
			}
		} catch (Exception e) {
			FileLog.stdDump("ImpFNDOFIL", debug1);
			e.printStackTrace();
		}
		
		return raw;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getMessage() {
		return rmsg;
	}
	
	/**
	 * Runs a single import with an empty argument, then releases the XML documents.
	 */
	public static void main(String[] args) {
		
		ImpFNDOFIL imp = new ImpFNDOFIL();
		imp.doEvent("");
		imp.destory();
		System.out.println("FNDOFIL import complete!");
	}

}
