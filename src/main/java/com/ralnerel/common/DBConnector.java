/*
 * Builds a JDBC connection from a named section of an XML config. A section whose type is "driver"
 * is opened through DriverManager using its dbdriver, dsn, user and pass attributes; any other
 * type looks up its dsn as a JNDI DataSource. The file, path and stream overloads load a
 * UITCXmlDoc, delegate to createConnection(UITCXmlDoc, String) and then close the document. The
 * result is kept in dbCon, returned again by createConnection() and closed by
 * DestoryAndCloseConnection, and failures are printed and yield null.
 */
package com.ralnerel.common;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DBConnector {
	private Connection dbCon = null;//DBAccess for db connection.
	private String defaultCfgFile = "/com/ralnerel/common/config/Dbinfo.xml";
	/**
	 * Section used when no tag name is given, by the path-and-mode, stream and UITCXmlDoc
	 * overloads.
	 */
	private String secName = "conn_default";
	//xml attribs in section
	private String connType = "";
	private String driverType = "";
	private String dsn = "";
	private String id = "";
	private String pwd = "";
	private UITCXmlDoc XmlDoc = null;
	/**
	 * Passed to DriverManager.setLoginTimeout, which sets the timeout for the whole JVM, not only
	 * for this object.
	 */
	private int ConnectionTimeout = 1800;//second, 0:be never timeout
	
	/**
	 * Creates nothing: returns the connection from the last create call, or null before one or
	 * after a failure.
	 */
	public Connection createConnection() {
		return dbCon;
	}
	public Connection createConnection(String tagName) {
		XmlDoc = new UITCXmlDoc();
		XmlDoc.load(defaultCfgFile, true);
		this.dbCon = createConnection(XmlDoc, tagName);
		XmlDoc.close();
		XmlDoc = null;
		return this.dbCon;
	}
	public Connection createConnection(String cfgFile, boolean pathMode) {
		XmlDoc = new UITCXmlDoc();
		XmlDoc.load(cfgFile, pathMode);
		dbCon = createConnection(XmlDoc, secName);
		XmlDoc.close();
		XmlDoc = null;
		return dbCon;
	}
	public Connection createConnection(String cfgFile, boolean pathMode,
			String tagName) {
		XmlDoc = new UITCXmlDoc();
		XmlDoc.load(cfgFile, pathMode);
		dbCon = createConnection(XmlDoc, tagName);
		XmlDoc.close();
		XmlDoc = null;
		return dbCon;		
	}
	public Connection createConnection(InputStream isFile) {
		XmlDoc = new UITCXmlDoc();
		XmlDoc.loadxml(isFile);
		dbCon = createConnection(XmlDoc, secName);
		XmlDoc.close();
		XmlDoc = null;
		return dbCon;		
	}
	public Connection createConnection(InputStream isFile, String tagName) {
		XmlDoc = new UITCXmlDoc();
		XmlDoc.loadxml(isFile);
		dbCon = createConnection(XmlDoc, tagName);
		XmlDoc.close();
		XmlDoc = null;
		return dbCon;		
		
	}		
	public Connection createConnection(UITCXmlDoc xml) {
		return createConnection(xml, secName);
	}
	/**
	 * dbCon is reset first so a failed attempt returns null; a connection held from an earlier
	 * call is no longer referenced and is not closed here.
	 */
	public Connection createConnection(UITCXmlDoc xml, String tagName) {
		dbCon = null;
		if (xml != null) {
			connType = xml.getAttr(tagName, "type");
			dsn = xml.getAttr(tagName, "dsn");
			
			// Only the exact value "driver" selects DriverManager; every other type value goes to
			// the JNDI branch.
			if (connType.equals("driver")) {
				driverType = xml.getAttr(tagName, "dbdriver");
				id = xml.getAttr(tagName, "user");
				pwd = xml.getAttr(tagName, "pass");				
			
				try {
					// Loading the class lets the driver register itself with DriverManager before
					// getConnection.
					Class.forName(driverType);
					DriverManager.setLoginTimeout(this.ConnectionTimeout);
					dbCon = DriverManager.getConnection(dsn, id, pwd);
				} catch (java.sql.SQLException ne) {
					ne.printStackTrace();												
					System.err.println("DBAccess::SQLException createConnection fail");
				} catch (ClassNotFoundException ce) {
					ce.printStackTrace();
					System.err.println("DBAccess::ClassNotFoundException createConnection fail");
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println(e.getMessage());
				}				
			}else {		
				//pooling
				try {
		            Context ctx = new InitialContext();
		            // A bound object that is not a DataSource raises ClassCastException, which is
		            // caught below.
		            javax.sql.DataSource ds = (DataSource)ctx.lookup(dsn);
		            dbCon = ds.getConnection();
				} catch (java.sql.SQLException ne) {
					ne.printStackTrace();												
					System.err.println("DBAccess::SQLException createConnection fail");
		        } catch(NamingException | ClassCastException e) {
		        	e.printStackTrace();
		        	System.err.println("DBAccess::"+e.getMessage());
		        }
			}			
		}
		return this.dbCon;
	}
	/**
	 * Reads DriverManager's global value, which reflects ConnectionTimeout only after a
	 * driver-type connection has set it.
	 */
	public int getConnectionTimeout() {
		return DriverManager.getLoginTimeout();		
	}
	public void destroy() {this.destroy(true);}
	/**
	 * The create overloads already close and clear XmlDoc, so this acts only if a document is
	 * still held.
	 */
	public void destroy(boolean closeXMLDoc) {
      	if (this.XmlDoc != null && closeXMLDoc) {
    		this.XmlDoc.close();
    		this.XmlDoc = null; 		
    	}		
	}
	public void DestoryAndCloseConnection() {this.DestoryAndCloseConnection(true);}
	public void DestoryAndCloseConnection(boolean closeXmlDoc) {
		this.destroy(closeXmlDoc);
		DBToolKit.close(this.dbCon, null);
		this.dbCon = null;
	}	
}
