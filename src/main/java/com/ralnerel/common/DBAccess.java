/*
 * Keeps one JDBC connection whose settings come from a section of Dbinfo.xml on the classpath, or
 * from a Dsn, user and password passed in. The url field records the Dsn of the open connection.
 * Each createConnection compares the requested Dsn with it and reuses the connection when they
 * match; otherwise it closes the connection, loads the new settings and connects. Callers create a
 * connection, use it through getConnection, commit or rollback, and finish with closeConnection,
 * which also drops the parsed configuration. Connection failures are printed and show up as a null
 * connection rather than as exceptions.
 */
package com.ralnerel.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DBAccess {

	private Connection dbCon = null;

	private String jndiName = "jdbc/ubsso";

	/**
	 * Replaced by the dbdriver attribute whenever a section is loaded; the Dsn, user and password
	 * overload keeps whichever driver was set last.
	 */
	private String driverType =	"COM.ibm.db2.jdbc.app.DB2Driver";

	private String url;

	private String Id;

	private String Pwd;

	public String xmlConfigFile = "/com/ralnerel/common/Dbinfo.xml";

	public URL xmlConfigURL = null;

	public InputStream xmlConfigIS = null;

	/**
	 * Section used by the overloads that take none; the section overloads replace it when they
	 * reconnect, so later calls keep using that section.
	 */
	private String secName = "default_conn";

	private UITCXmlDoc XmlDoc = null;


	public String ConnectionTimeout;

	public Connection getConnection() {

		if (dbCon == null){

			System.err.println("DBAccess::Connection is null");
		}

		return dbCon;
	}

 /**
  * An autocommit failure is only printed, and the connection is still returned.
  */
 public Connection getConnection(boolean isAutoCommit) {

  if (dbCon == null) {

   System.err.println("DBAccess::Connection is null");
   return dbCon;
  }

  try {
   try {
	   dbCon.setAutoCommit(isAutoCommit);
   } catch (SQLException sqlEx) {
    System.out.println(sqlEx.getMessage());
   }
  } catch (Throwable e) {
  }
  return dbCon;
 }

 public Connection createConnection() {

  	// The connection is rebuilt, the open one closed first, only when the section's Dsn differs
  	// from the current url; closeConnection clears url, so the same Dsn then connects again.
  	if(!getAttValue(secName, "Dsn").equals(url)) {

	   closeDbCon();
	   setAttValue(secName);
	   return buildConnection();

  	}else return getConnection();

 }

 public Connection createConnection(boolean isAutoCommit) {

  	if(!getAttValue(secName, "Dsn").equals(url)) {

	   closeDbCon();
	   setAttValue(secName);
	   return buildConnection(isAutoCommit);

	} else return getConnection(isAutoCommit);

 }

 /**
  * Only the Dsn is compared, so a section with the same Dsn but a different User or Pass keeps the
  * current connection, and secName stays unchanged.
  */
 public Connection createConnection(String Section) {

	 	if ( !getAttValue(Section, "Dsn").equals(url) ) {

	 		closeDbCon();
	 		secName = Section;
	 		setAttValue(secName);
	 		return buildConnection();

	 	}else return getConnection();

 }

 /**
  * InfoFile is only printed; the settings still come from Dbinfo.xml.
  */
 public Connection createConnection(String InfoFile, String Section) {

	 	if ( !getAttValue(Section, "Dsn").equals(url) ) {

	 		closeDbCon();
	 		secName = Section;
	 		System.out.println(InfoFile);
	 		setAttValue(secName);
	 		return buildConnection();

	 	}else return getConnection();

 }

 /**
  * Dsn must not be null, since equals is called on it.
  */
 public Connection createConnection(String Dsn, String User, String Pass) {

	 if(!Dsn.equals(url)){

  		closeDbCon();
  		setAttValue(Dsn, User, Pass);
  		return buildConnection();

 	}else return getConnection();

 }

 /**
  * On failure dbCon stays null, since it was cleared before this call, so callers must check for
  * null; url is cleared, so a later createConnection with the same Dsn tries again.
  */
 private Connection buildConnection() {

	 try {

		 Class.forName(driverType);
		 dbCon = DriverManager.getConnection(url, Id, Pwd);

 	 } catch (SQLException e) {

 		 e.printStackTrace();
 		 System.err.println("DBAccess::SQLException createConnection fail");

 	 } catch (ClassNotFoundException e) {

 		 e.printStackTrace();
 		 System.err.println("DBAccess::ClassNotFoundException createConnection fail");
 	 }

 	 if (dbCon == null) url = null;
 	 return dbCon;
 }

 private Connection buildConnection(boolean isAutoCommit) {

	 try {
		 Class.forName(driverType);
		 dbCon = DriverManager.getConnection(url, Id, Pwd);
		 // If only setAutoCommit fails, dbCon is already set, so the open connection is kept and
		 // returned with its default auto-commit mode.
		 dbCon.setAutoCommit(isAutoCommit);

 	 } catch (SQLException e) {

 		 e.printStackTrace();
 		 System.err.println("DBAccess::SQLException createConnection fail");

 	 } catch (ClassNotFoundException e) {

 		 e.printStackTrace();
 		 System.err.println("DBAccess::ClassNotFoundException createConnection fail");

 	 }

 	 if (dbCon == null) url = null;
 	 return dbCon;
 }

 private Connection buildConnection2() {

	 return dbCon;
 }

 /**
  * Closes the connection, if any, and drops the parsed Dbinfo.xml.
  */
 public void closeConnection() {

   		if (XmlDoc != null) {

   			XmlDoc.close();
   			XmlDoc = null;
   			xmlConfigIS = null;
  		}
   		closeDbCon();
 }

 /**
  * Closes the connection, if any, but keeps the parsed configuration, so createConnection builds
  * the new connection from the same one; url is cleared, so the same Dsn then connects again.
  */
 private void closeDbCon() {

  	try {

   		// If close throws, dbCon and url keep their values, so a later createConnection with the
   		// same Dsn returns that connection.
   		if (dbCon != null) dbCon.close();
   		dbCon = null;
   		url = null;
  	} catch (SQLException e) {

  		e.printStackTrace();
   		System.err.println("DBAccess::dbclose exceptin:" + e.toString());
  	}
 }

 /**
  * Without a connection this does nothing; failures are only printed, so callers are not told.
  */
 public void commit() {

  try {

   if(dbCon != null)	dbCon.commit();
   
  } catch (SQLException e) {

   System.err.println(e.getMessage());
  }
 }

 public void rollback() {

	 try {
		 if (dbCon != null)	dbCon.rollback();
    
	 } catch (SQLException e) { System.err.println(e.getMessage()); }
 }

 /**
  * Reads ApInfo.ini from the working directory on each call and ends the whole JVM if the file
  * cannot be read.
  */
 private String getProperty(String propName) {

	 Properties props = new Properties();
	 String filePath = "ApInfo.ini";

	 try { props.load(new FileInputStream(filePath));

	 } catch (IOException e) {

		 e.printStackTrace();
		 System.err.println("DBAccess::Open xml File Error!");
		 System.exit(1);
	 }

	 String propValue = props.getProperty(propName);
	 
	 return propValue;
 }

 private void setAttValue(String Dsn, String User, String Pass) {

  	url = Dsn;
  	Id = User;
  	Pwd = Pass;
 }

 private void setAttValue(String Section) {

	 // If the load fails, the fields keep their previous values and the next call tries loading
	 // again.
	 if (XmlDoc == null) XmlDoc = loadUITCXmlDoc();

	 if (XmlDoc != null) {

		 driverType = XmlDoc.getAttr(Section, "dbdriver");

		 url = XmlDoc.getAttr(Section, "Dsn");

		 Id = XmlDoc.getAttr(Section, "User");

		 Pwd = XmlDoc.getAttr(Section, "Pass");

	 } else  System.err.println("DBAccess:: Parsing Error. (faile to set Attribute)");
 }

 private String getAttValue(String Section, String Attr) {

	 if (XmlDoc == null) XmlDoc = loadUITCXmlDoc();

	 if (XmlDoc != null)	return XmlDoc.getAttr(Section, Attr);

	 else System.err.println("DBAccess:: Parsing Error. (faile to get attribute)");

	 return "";
 }

   public URL getXmlURL() {

	   // The leading slash makes the path absolute from the classpath root, not relative to this
	   // class's package.
	   URL xmlURL = getClass().getResource(xmlConfigFile);

	   System.out.println("DBAccess =================");

	   if (xmlURL == null) System.err.println(xmlConfigFile + " Not Found!");

	   return xmlURL;
   }

   public InputStream getXMLInputStream() {

	   InputStream is = null;

	   // The URL is found once and kept for the object's life; closeConnection does not clear it.
	   if (xmlConfigURL == null) xmlConfigURL = getXmlURL();

	   if (xmlConfigURL != null) {

		   try { is = xmlConfigURL.openStream();

		   } catch (IOException ioEx) {

			   ioEx.printStackTrace();
			   System.err.println("Can't open file inputstream:" + xmlConfigFile);
		   }
	   }

	   return is;
   }

   /**
    * The input stream is cached in xmlConfigIS until closeConnection drops it with the document,
    * so a load after closeConnection opens Dbinfo.xml again.
    */
   private UITCXmlDoc loadUITCXmlDoc() {

	   UITCXmlDoc uitcXmlDoc = new UITCXmlDoc();

	   if (xmlConfigIS == null) xmlConfigIS = getXMLInputStream();

	   // loadxml must return 0 for success; any other result yields null, which callers report as
	   // a parsing error.
	   return ( uitcXmlDoc.loadxml(xmlConfigIS) == 0 ) ? uitcXmlDoc : null;
   }
}
